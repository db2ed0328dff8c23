/*
 * Swaps the overlay's caller content for an ad when the result holds both an image and a URL. It
 * shows the image, wires the ad button to AdClickListener, hides the open and info rows, and
 * reveals the ad layout. The service's ad task posts it to the main looper because it touches
 * views.
 */
package info.simpleapi.simpleapi;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class AdViewUpdater implements Runnable {

    final OverlayShowingService service;
    final OverlayShowingService.AdResult ad;

    AdViewUpdater(OverlayShowingService service, OverlayShowingService.AdResult ad) {
        this.service = service;
        this.ad = ad;
    }

    @Override
    public void run() {
        // A result missing either field leaves the overlay exactly as it was.
        if (this.ad.image != null && this.ad.url != null) {
            ImageView adImageView = service.widgetView.findViewById(R.id.adImage);
            adImageView.setImageBitmap(this.ad.image);
            RelativeLayout adButton = service.widgetView.findViewById(R.id.widget_open_ad);
            adButton.setOnClickListener(new AdClickListener(this));
            RelativeLayout openRow = service.widgetView.findViewById(R.id.widget_open);
            openRow.setVisibility(View.GONE);
            View infoRow = service.widgetView.findViewById(R.id.widget_info);
            infoRow.setVisibility(View.GONE);
            View adLayout = service.widgetView.findViewById(R.id.adLayout);
            adLayout.setVisibility(View.VISIBLE);
            adButton.setVisibility(View.VISIBLE);
        }
    }
}
