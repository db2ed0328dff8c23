/*
 * Click handler for the ad button: opens the ad's target URL through the service, then ends the
 * service.
 */
package info.simpleapi.simpleapi;

import android.view.View;

class AdClickListener implements View.OnClickListener {

    final AdViewUpdater updater;

    AdClickListener(AdViewUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onClick(View v) {
        updater.service.openUrl(updater.ad.url);
        updater.service.stopWidget();
    }
}
