/*
 * Opens MainActivity with a number passed as an extra and checks that the number is shown. It then
 * switches the caller ID on and checks the stored flag, the permission requests and the hourly
 * poll alarm aimed at AlarmReceiver. Finally it switches the caller ID off again.
 */
package info.simpleapi.simpleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

import stubs.Phone;

/**
 * The main screen switches the caller ID on, shows the number handed over and schedules
 * the notification poll.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theSwitchTurnsTheCallerIdOnAndTheScreenShowsTheNumberAndSchedulesThePoll() {
        // The number travels in the "widget-number" extra, and the screen is expected to copy it
        // into R.id.widget_number unchanged.
        Intent open = new Intent(Phone.app(), MainActivity.class).putExtra("widget-number", "+995555123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();

        assertEquals("+995555123456", ((TextView) main.findViewById(R.id.widget_number)).getText().toString());
        Switch widgetSwitch = main.findViewById(R.id.widget_switch);
        // The first click turns the switch on. The state is kept as the strings "yes" and "no"
        // under "widget_enabled" in "widget_data", not as a boolean, so getString is the matching
        // read.
        widgetSwitch.performClick();
        assertEquals("yes", Phone.app().getSharedPreferences("widget_data", Context.MODE_PRIVATE)
                .getString("widget_enabled", null));
        // Without the overlay permission the screen asks for it, and for the calls' permissions.
        shadowOf(main).getNextStartedActivity();
        // getNextStartedActivity removes what it returns, so the bare call just above drops the
        // first started activity and this one checks the second; the order in which the screen
        // starts them matters here.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));

        // peekNextScheduledAlarm leaves the alarm in place. An interval of INTERVAL_HOUR means a
        // repeating alarm every hour was set when the switch went on.
        ShadowAlarmManager.ScheduledAlarm poll = shadowOf(main.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, poll.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(poll.operation).getSavedIntent().getComponent().getClassName());

        // A second click turns the switch off and the flag becomes "no"; the alarm is not checked
        // after this.
        widgetSwitch.performClick();
        assertEquals("no", Phone.app().getSharedPreferences("widget_data", Context.MODE_PRIVATE)
                .getString("widget_enabled", null));
    }
}
