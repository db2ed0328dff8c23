/*
 * The start, as README.md runs it: the app on Robolectric (the Android host here) with the
 * stubs/ servers. It opens MainActivity, switches the caller ID on, rings with the number given as
 * -Dnumber, runs the service that the call starts and prints what the overlay shows; then ends the
 * call and prints the ad; then fires the notification poll and prints the notification.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import info.simpleapi.simpleapi.MainActivity;
import info.simpleapi.simpleapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Phone.boot();
        String number = System.getProperty("number", "+995555123456");
        // The phone has a browser, and the user grants what the app asks for when the caller ID
        // is switched on.
        shadowOf(Phone.app().getPackageManager()).installPackage(browser());
        // The overlay permission and the three runtime permissions are set directly on the shadows
        // before the switch is clicked, so no settings screen or permission dialog ever appears,
        // unlike on a device.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.widget_switch).performClick();
        System.out.println("main screen: caller ID switched on");

        Phone.ring(number);
        View overlay = Phone.overlay();
        if (overlay == null) {
            System.out.println("incoming call from " + number + ": no overlay");
        } else {
            System.out.println("incoming call from " + number + ", the overlay shows:");
            System.out.println("  name:  " + text(overlay, R.id.w_text_1));
            if (overlay.findViewById(R.id.w_extra).getVisibility() == View.VISIBLE) {
                System.out.println("  extra: " + text(overlay, R.id.w_text_2));
            }
            System.out.println("  photo: " + (overlay.findViewById(R.id.imageViewPhotoContainer)
                    .getVisibility() == View.VISIBLE ? "shown" : "none"));
        }

        Phone.hangUp();
        overlay = Phone.overlay();
        if (overlay == null || overlay.findViewById(R.id.adLayout).getVisibility() != View.VISIBLE) {
            System.out.println("call ended: overlay closed, no ad");
        } else {
            overlay.findViewById(R.id.widget_open_ad).performClick();
            Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
            System.out.println("call ended: the overlay shows the ad; a tap opens " + opened.getData());
        }
        Phone.settle();

        Phone.fireAlarm();
        NotificationManager notifications = Phone.app().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(0);
        if (notification == null) {
            System.out.println("notification poll: nothing to show");
        } else {
            View content = notification.contentView.apply(Phone.app(), new FrameLayout(Phone.app()));
            System.out.println("notification poll: \"" + text(content, R.id.text) + "\" on channel "
                    + notification.getChannelId() + ", a tap opens "
                    + shadowOf(notification.contentIntent).getSavedIntent().getData());
        }
    }

    private static PackageInfo browser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.android.chrome";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.enabled = true;
        return browser;
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
