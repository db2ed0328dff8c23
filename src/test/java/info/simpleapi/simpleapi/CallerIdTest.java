/*
 * Drives calls through Phone and Servers under Robolectric and checks the overlay's views, the
 * call history in SharedPreferences, and the service and activities the app starts. Every test
 * begins with a booted phone, overlay drawing allowed and the widget switched on, and the servers
 * are stopped after every test. The tests rest on a number the servers know (KNOWN) and one they
 * do not (UNKNOWN).
 */
package info.simpleapi.simpleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import stubs.Phone;
import stubs.Servers;

/**
 * Call broadcasts through the manifest's CallReceiver to OverlayShowingService,
 * with the stubs/ servers answering (stubs/data/stubs/data.json).
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {
    /**
     * As the assertions expect, KNOWN comes back with a name, a place, a photo and an ad, while
     * UNKNOWN gives "Nothing found" unless a contact supplies a name.
     */
    private static final String KNOWN = "+995555123456";
    private static final String UNKNOWN = "+10000000000";
    /**
     * The look-up path; removing it from the server makes the look-up fail with error #1.
     */
    private static final String INFO = "/apps/numbers-info/info.php";

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        ShadowSettings.setCanDrawOverlays(true);
        // commit writes synchronously, so the switch is on before the test's first call.
        prefs("widget_data").edit().putString("widget_enabled", "yes").commit();
    }

    @Test
    public void incomingCallShowsTheLookedUpCallerAndStoresTheCall() {
        // The system rings once without the number, then with it.
        Phone.ring(null);
        Phone.ring(KNOWN);

        // KNOWN has a photo, so its container is shown and the plain imageView hidden.
        View overlay = Phone.overlay();
        assertEquals("Nino Beridze", text(overlay, R.id.w_text_1));
        assertEquals("Tbilisi, Georgia", text(overlay, R.id.w_text_2));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.imageViewPhotoContainer).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.w_extra_icon).getVisibility());
        // Each call is stored as number, direction and contact name joined by "[split]", with
        // "empty" when no contact matched; its key also indexes the thumbnail preferences.
        Map.Entry<String, ?> call = onlyEntry("callerid-last-numbers");
        assertEquals(KNOWN + "[split]incoming[split]empty", call.getValue());
        assertEquals("https://service.example/images/photo.png", prefs("callerid-last-numbers-thumb").getString(call.getKey(), null));
        // The ongoing notification of the foreground service opens the main screen.
        Intent open = shadowOf(shadowOf(Phone.service(OverlayShowingService.class)).getLastForegroundNotification()
                .contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void outgoingCallShowsTheOverlayAndItsOffHookAnswersNothing() {
        // Dialling is followed by off-hook from idle, and the overlay must survive it, because
        // that is not an answered call.
        Phone.dial("+995322000000");

        assertEquals("City Taxi", text(Phone.overlay(), R.id.w_text_1));
        // This number has no photo, so its container is gone.
        assertEquals(View.GONE, Phone.overlay().findViewById(R.id.imageViewPhotoContainer).getVisibility());
        assertEquals("+995322000000[split]outgoing[split]empty", onlyEntry("callerid-last-numbers").getValue());
    }

    @Test
    public void aCallFromAContactIsStoredWithTheContactsName() {
        // Registers Contacts under the contacts authority, so every number looks up as Ana.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        Phone.ring(UNKNOWN);

        assertEquals(UNKNOWN + "[split]incoming[split]Ana", onlyEntry("callerid-last-numbers").getValue());
    }

    @Test
    public void lookUpFailuresShowTheirErrorAndReloadLooksUpAgain() throws Exception {
        // Three failures in turn: an unknown number, the info path missing (#1) and the server
        // down (#2). Each call is answered and hung up so the next ring starts a fresh overlay.
        Phone.ring(UNKNOWN);
        assertEquals("Nothing found", text(Phone.overlay(), R.id.w_text_1));
        answerAndHangUp();

        Servers.server().removeContext(INFO);
        Phone.ring(KNOWN);
        assertEquals("Internet issue (#1)", text(Phone.overlay(), R.id.w_text_1));
        answerAndHangUp();

        Servers.stop();
        Phone.ring(KNOWN);
        assertEquals("Internet issue (#2)", text(Phone.overlay(), R.id.w_text_1));
        assertEquals(View.VISIBLE, Phone.overlay().findViewById(R.id.action_widget_reload).getVisibility());

        // With the server back, the reload button repeats the look-up for the same call.
        Servers.start();
        Phone.overlay().findViewById(R.id.action_widget_reload).performClick();
        Phone.settle();
        assertEquals("Nino Beridze", text(Phone.overlay(), R.id.w_text_1));
    }

    @Test
    public void answeringClosesTheOverlay() {
        Phone.ring(KNOWN);
        // Answering removes both the overlay and the foreground service.
        Phone.answer();

        assertNull(Phone.overlay());
        assertNull(Phone.service(OverlayShowingService.class));
    }

    @Test
    public void aCallEndedShowsTheAdWhoseTapOpensItsLinkAndCloses() {
        Phone.ring(KNOWN);
        // Hanging up after ringing without answering still ends the call.
        Phone.hangUp();

        View overlay = Phone.overlay();
        // After the call the ad layout is shown and the info layout hidden.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.adLayout).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.widget_info).getVisibility());
        overlay.findViewById(R.id.widget_open_ad).performClick();
        Phone.settle();
        // The ad tap starts an activity for its link and closes the overlay.
        assertEquals(Uri.parse("https://ads.example/go/1"), shadowOf(Phone.app()).getNextStartedActivity().getData());
        assertNull(Phone.overlay());
    }

    @Test
    public void aCallEndedClosesTheOverlayForPremiumOrWithoutAnAd() {
        // Premium "yes" closes the overlay at call end; premium "no" with the ads path removed
        // does the same.
        prefs("premium").edit().putString("isPremium", "yes").commit();
        Phone.ring(KNOWN);
        Phone.hangUp();
        assertNull(Phone.overlay());

        prefs("premium").edit().putString("isPremium", "no").commit();
        Servers.server().removeContext("/api/ads/");
        Phone.ring(KNOWN);
        Phone.hangUp();
        assertNull(Phone.overlay());
    }

    @Test
    public void closeIconSwipeAndHomeCloseTheOverlay() {
        // Three ways to close, each followed by a hang-up so the next call starts clean: the title
        // icon, a sideways drag of 240 pixels, and the home-key close-system-dialogs broadcast.
        Phone.ring(KNOWN);
        Phone.overlay().findViewById(R.id.widget_title_icon).performClick();
        Phone.settle();
        assertNull(Phone.overlay());
        Phone.hangUp();

        Phone.ring(KNOWN);
        drag(10, 10, 250, 10);
        Phone.settle();
        assertNull(Phone.overlay());
        Phone.hangUp();

        Phone.ring(KNOWN);
        Phone.broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertNull(Phone.overlay());
    }

    @Test
    public void dragMovesTheOverlayAndSavesItsTop() {
        Phone.ring(KNOWN);
        drag(10, 20, 40, 400);

        // The top follows the finger: raw y 400, less the touch point's 20 inside, less 50.
        assertEquals(330, prefs("widget_data").getInt("position_top", -1));
        // A mostly vertical drag moves the overlay without closing it, unlike the sideways one.
        assertNotNull(Phone.overlay());
    }

    @Test
    public void openInAppHandsTheNumberToTheMainScreen() {
        Phone.ring(KNOWN);
        // The number reaches MainActivity in the widget-number extra, which its onCreate shows.
        Phone.overlay().findViewById(R.id.widget_open).performClick();
        Phone.settle();

        Intent main = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(KNOWN, main.getStringExtra("widget-number"));
        assertNull(Phone.overlay());
    }

    @Test
    public void theColourSettingPicksTheShape() {
        // widget_color 3 selects widget_shape_3 as the body background.
        prefs("widget_data").edit().putInt("widget_color", 3).commit();
        Phone.ring(KNOWN);

        assertEquals(R.drawable.widget_shape_3,
                shadowOf(Phone.overlay().findViewById(R.id.widget_body).getBackground()).getCreatedFromResId());
    }

    @Test
    public void settingsAndNumbersThatKeepTheOverlayAway() {
        // Four cases with no overlay: both directions turned off; all settings cleared, so
        // widget_enabled reads as off; a dialled service code; and no overlay permission.
        prefs("widget_data").edit().putString("incomingEnabled", "no").putString("outgoingEnabled", "no").commit();
        Phone.ring(KNOWN);
        Phone.hangUp();
        Phone.dial(KNOWN);
        Phone.hangUp();
        assertNull(Phone.overlay());

        prefs("widget_data").edit().clear().commit();
        Phone.ring(KNOWN);
        Phone.hangUp();
        assertNull(Phone.overlay());

        prefs("widget_data").edit().putString("widget_enabled", "yes").commit();
        Phone.dial("*100#");
        Phone.hangUp();
        assertNull(Phone.overlay());

        // Without the overlay permission the call is still stored.
        ShadowSettings.setCanDrawOverlays(false);
        Phone.ring(KNOWN);
        assertNull(Phone.overlay());
        // The single entry also shows that none of the earlier calls in this test were stored.
        assertEquals(KNOWN + "[split]incoming[split]empty", onlyEntry("callerid-last-numbers").getValue());
    }

    @Test
    public void theTrackerPageLoadsOnceADayAndTheDayIsStoredOnItsCount() {
        Phone.ring(KNOWN);
        // The tracker page loads on the first overlay of the day.
        WebView tracker = Phone.overlay().findViewById(R.id.trackerWebView);
        assertEquals("https://service.example/apps/numbers-info/web/tracker.php?source=widget",
                shadowOf(tracker).getLastLoadedUrl());
        // A request for count.php through the page's client is what stores today's date, as
        // yyyy-MM-dd in the default locale.
        shadowOf(tracker).getWebViewClient().shouldInterceptRequest(tracker, "https://service.example/apps/numbers-info/web/count.php");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals(today, prefs("tracker_data").getString("last-visit-date", null));
        answerAndHangUp();

        Phone.ring(KNOWN);
        // With today's date already stored, the next overlay loads no tracker page.
        assertNull(shadowOf((WebView) Phone.overlay().findViewById(R.id.trackerWebView)).getLastLoadedUrl());
    }

    @After
    public void stopServers() {
        // Runs after every test, including the one that stops and restarts the servers.
        Servers.stop();
    }

    /**
     * Ends a call and its overlay, so that the next call starts a new overlay.
     */
    private static void answerAndHangUp() {
        Phone.answer();
        Phone.hangUp();
    }

    private static SharedPreferences prefs(String name) {
        return Phone.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static Map.Entry<String, ?> onlyEntry(String prefsName) {
        // Fails unless exactly one key is stored, so the tests also check that a call is stored
        // only once.
        Map<String, ?> all = prefs(prefsName).getAll();
        assertEquals(1, all.size());
        return all.entrySet().iterator().next();
    }

    private static CharSequence text(View overlay, int id) {
        // Returns a String, so assertEquals compares it with the expected String by equals.
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    /**
     * A finger on the overlay from (x, y) to (toX, toY), then lifted.
     */
    private static void drag(float x, float y, float toX, float toY) {
        View overlay = Phone.overlay();
        // All three events share one time; only the action and position differ.
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * The phone's contacts, knowing every number as Ana.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Columns come from the query's projection, and the row holds three values (1, the
            // Uri's last path segment and "Ana"), so a projection of any other length makes addRow
            // throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, uri.getLastPathSegment(), "Ana"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The write methods change nothing and report nothing done.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
