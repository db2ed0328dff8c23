package info.simpleapi.simpleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;
import stubs.Servers;

/**
 * The poll that MainActivity schedules, fired as the alarm manager fires it, asks the
 * stubs/ server's notify.php (stubs/data/stubs/data.json) and posts the custom notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPollTest {
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        notificationManager = Phone.app().getSystemService(NotificationManager.class);
        // Booting first matters: the server must be up and AsyncTasks must run inline before the
        // activity schedules the alarm that the tests fire.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopServers() {
        // Servers.start returns at once while a server runs, so without this the next test would
        // reuse the running one.
        Servers.stop();
    }

    @Test
    public void theAlarmPostsTheServersNotificationOnceOnTheUrgentChannel() {
        Phone.fireAlarm();

        Notification notification = shadowOf(notificationManager).getNotification(0);
        // contentView is a RemoteViews; applying it into a throwaway FrameLayout inflates the
        // layout so the text it sets can be read back.
        TextView text = notification.contentView.apply(Phone.app(), new FrameLayout(Phone.app())).findViewById(R.id.text);
        assertEquals("New: see who called while you were away", text.getText().toString());
        assertEquals(R.layout.notification_custom, notification.contentView.getLayoutId());
        assertEquals("CHANNEL_01", notification.getChannelId());
        assertEquals(Uri.parse("https://service.example/news/7"),
                shadowOf(notification.contentIntent).getSavedIntent().getData());

        // The same id is not shown again.
        notificationManager.cancelAll();
        // cancelAll empties the shade, so a null at id 0 after this second poll shows that the app
        // chose not to post the same server notification again, not that the old one stayed.
        Phone.fireAlarm();
        assertNull(shadowOf(notificationManager).getNotification(0));
    }

    @Test
    public void soundOffForcesTheQuietChannelAndNightModeTheDarkLayout() {
        // Night mode is switched on before the alarm fires, and commit() writes the preference
        // synchronously, so both are in place when the poll runs. "no" for notify_sound is
        // expected to give CHANNEL_02 and the dark layout.
        RuntimeEnvironment.setQualifiers("+night");
        notifyPrefs().edit().putString("notify_sound", "no").commit();

        Phone.fireAlarm();

        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("CHANNEL_02", notification.getChannelId());
        assertEquals(R.layout.notification_custom_dark, notification.contentView.getLayoutId());
    }

    @Test
    public void notificationsOffOrNoServerShowNothingUntilAPollGetsThrough() throws Exception {
        // With notify_enabled "no", nothing is posted even though the server is up and has a
        // notification.
        notifyPrefs().edit().putString("notify_enabled", "no").commit();
        Phone.fireAlarm();
        assertNull(shadowOf(notificationManager).getNotification(0));

        notifyPrefs().edit().putString("notify_enabled", "yes").commit();
        // With the server stopped, the app's connection fails with ConnectException, and the poll
        // must end quietly with nothing posted.
        Servers.stop();
        Phone.fireAlarm();
        assertNull(shadowOf(notificationManager).getNotification(0));

        // Once the server is back, the next poll posts. Neither the disabled poll nor the failed
        // one has used up the server's notification.
        Servers.start();
        Phone.fireAlarm();
        assertNotNull(shadowOf(notificationManager).getNotification(0));
    }

    private static SharedPreferences notifyPrefs() {
        // Values in this file are the strings "yes" and "no", as the tests write them.
        return Phone.app().getSharedPreferences("notify_data", Context.MODE_PRIVATE);
    }
}
