/*
 * Shows the main screen and keeps the caller-ID overlay switch in the widget_data preferences as
 * "yes" or "no". Switching it on asks for the overlay and call permissions. A number handed over
 * in the widget-number extra is displayed, and every onCreate re-arms an inexact hourly alarm that
 * broadcasts to AlarmReceiver.
 */
package info.simpleapi.simpleapi;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The app's start: the caller-ID switch, the number that the overlay's "open in app" hands over,
 * and the hourly notification poll.
 */
public class MainActivity extends Activity {

    /**
     * Requested together; from API 33 POST_NOTIFICATIONS is appended to them.
     */
    private static final String[] CALL_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CONTACTS
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The overlay stays off until the user switches it on here.
        final SharedPreferences widgetPrefs = getSharedPreferences("widget_data", MODE_PRIVATE);
        Switch widgetSwitch = findViewById(R.id.widget_switch);
        // A missing value or anything but "yes" shows the switch off.
        widgetSwitch.setChecked("yes".equals(widgetPrefs.getString("widget_enabled", "no")));
        widgetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written before permissions are asked, so it reads "yes" even
                // if the user then refuses them.
                widgetPrefs.edit().putString("widget_enabled", isChecked ? "yes" : "no").apply();
                if (isChecked) {
                    askPermissions();
                }
            }
        });

        String number = getIntent().getStringExtra("widget-number");
        if (number != null) {
            TextView numberView = findViewById(R.id.widget_number);
            numberView.setText(number);
        }

        scheduleNotificationPoll();
    }

    private void askPermissions() {
        // The overlay permission has no runtime dialog, so this package's settings screen is
        // opened; the runtime request below still runs right after.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The base list is copied into an array one slot longer, so POST_NOTIFICATIONS, which
            // exists only from API 33, is asked for with the rest.
            String[] permissions = new String[CALL_PERMISSIONS.length + 1];
            System.arraycopy(CALL_PERMISSIONS, 0, permissions, 0, CALL_PERMISSIONS.length);
            permissions[CALL_PERMISSIONS.length] = Manifest.permission.POST_NOTIFICATIONS;
            requestPermissions(permissions, 1);
        } else {
            requestPermissions(CALL_PERMISSIONS, 1);
        }
    }

    /**
     * Asks AlarmReceiver for a notification about once an hour. The same PendingIntent replaces
     * the alarm on each start.
     */
    private void scheduleNotificationPoll() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent poll = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first trigger is an hour from now; inexact repeating lets the system shift it, so
        // the hour is approximate.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, poll);
    }
}
