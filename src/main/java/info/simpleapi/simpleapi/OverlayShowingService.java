/*
 * Runs a foreground service that takes a phone number from start intents, draws a
 * caller-information overlay over other apps, and fills it from a network lookup; a later command
 * can replace that content with an ad. onCreate sets up the persistent notification, the
 * preferences and a system-dialog receiver. onStartCommand filters commands and, on the first
 * start that carries a number, launches CallerInfoTask and records the call locally.
 * CallerInfoTask attaches the overlay before its request and fills it afterwards, while a
 * "showads" start runs AdFetchTask, which either shows the ad through AdViewUpdater or ends the
 * service. Every close action shown here goes through stopWidget, and onDestroy detaches the
 * overlay and drops any open connection.
 */
package info.simpleapi.simpleapi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class OverlayShowingService extends Service {

    /**
     * Notification channel id shared by createChannel and the API 26+ notification builder; the
     * channel must exist before startForeground posts a notification to it.
     */
    private String channelId = "channel_0505";

    /**
     * Inner card of the overlay that the drag handler slides and fades; it is assigned in
     * onPreExecute, so it stays null until a lookup starts.
     */
    private RelativeLayout widgetBody;

    /**
     * The last accepted number and call type persist across start commands and are reused by the
     * retry button and the open-in-app action.
     */
    private String number = null;
    private String callType = null;

    private LinearLayout container;

    private WindowManager windowManager;
    /**
     * Window parameters of the overlay; the drag handler edits y in place and then pushes the
     * change with updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Package-visible so AdViewUpdater and AdClickListener can reach the overlay's child views;
     * null until the first lookup attaches it.
     */
    View widgetView;

    private SharedPreferences widgetPrefs;
    private SharedPreferences premiumPrefs;
    private SharedPreferences trackerPrefs;
    /**
     * Read once in onCreate; the lookup sends them only when both are non-empty.
     */
    private String userNumber;
    private String userToken;

    /**
     * Shared by CallerInfoTask and AdFetchTask, and disconnected from onDestroy and the retry
     * button; each task reassigns it before opening a request.
     */
    private HttpURLConnection connection = null;

    /**
     * Left padding of widget_main in pixels, used as the resting x position of widgetBody whenever
     * a drag snaps back.
     */
    private float defaultPadding = 0;
    private DisplayMetrics displayMetrics;

    /**
     * Extra request headers sent with the tracker page and with every navigation inside it.
     */
    private Map headers = new HashMap();

    private CloseDialogReceiver receiver;

    /**
     * Today's date as yyyy-MM-dd, computed in onPreExecute and stored as the last visit once the
     * tracker page makes a counting request.
     */
    private String lastVisitDate;

    /**
     * Counts start commands. The lookup and the call record happen only while it is zero, so later
     * commands only update number and callType.
     */
    private int launchCount = 0;
    /**
     * Guards stopWidget so it stops the service once even when several close paths fire.
     */
    private boolean stopping = false;
    /**
     * Set when a lookup starts. A "showads" command fetches an ad only while this is true and
     * otherwise closes the service.
     */
    private boolean isChecking = false;

    Context appContext;
    private NotificationManager notificationManager;

    /**
     * Downloads and decodes an image synchronously with 10-second connect and read timeouts, so it
     * blocks; it is called only from the background steps of the two tasks. It returns null on an
     * I/O failure, and BitmapFactory also yields null for bytes it cannot decode, so callers test
     * for null.
     */
    public static Bitmap fetchBitmap(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /******************************************************************************************************/
    /*************************************************** ON CREATE ****************************************/
    /******************************************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();


        // Relaxes the thread policy for the main thread so that disk or network calls made on it
        // are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        appContext = getApplicationContext();

        // window manager
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Display metrics are captured once here; dpToPx and the default overlay position both
        // read this snapshot from creation time.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        this.displayMetrics = displayMetrics;


        // notification - used to execute the service in foreground
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(appContext, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags;
        // FLAG_IMMUTABLE exists only from API 23, so older releases pass FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, flags);
        Notification notification;
        // From API 26 a notification must name an existing channel, so createChannel runs before
        // the builder is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
            Notification.Builder builder = new Notification.Builder(appContext, channelId)
                    .setContentTitle("Nomrebi")
                    .setContentText("Caller ID")
                    .setSmallIcon(R.drawable.ic_notification_logo)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);
            notification = builder.build();
            // From API 29 the foreground service type is passed explicitly, here the phone-call
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(5000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(5000, notification);
            }
        } else {
            // Before API 26 the compat builder is used without a channel id; low priority keeps
            // the ongoing notification quiet.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(appContext)
                            .setContentTitle("Nomrebi")
                            .setContentText("Caller ID")
                            .setSmallIcon(R.drawable.ic_notification_logo)
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .setOngoing(true)
                            .setContentIntent(pendingIntent);
            notification = builder.build();
            startForeground(5000, notification);
        }

        // prefs
        widgetPrefs = getSharedPreferences("widget_data", Context.MODE_PRIVATE);
        premiumPrefs = getSharedPreferences("premium", Context.MODE_PRIVATE);
        trackerPrefs = getSharedPreferences("tracker_data", Context.MODE_PRIVATE);
        // Both default to empty strings; doInBackground checks each for emptiness before adding it
        // to the request.
        userNumber = premiumPrefs.getString("number", "");
        userToken = premiumPrefs.getString("token", "");

        // register receiver
        receiver = new CloseDialogReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(receiver, intentFilter);

    }

    /******************************************************************************************************/
    /*************************************************** ON DESTROY ***************************************/
    /******************************************************************************************************/
    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister, remove, etc
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // The overlay is attached only after a lookup starts, so removeView can fail for a missing
        // or unattached view, and that failure is ignored.
        try {
            windowManager.removeView(widgetView);
        } catch (Exception e) {
        }
        try {
            // Cuts short a request that a task may still be running on the shared connection.
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception e) {
        }
        isChecking = false;
    }

    /******************************************************************************************************/
    /************************************************** START COMMAND *************************************/
    /******************************************************************************************************/
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start first rechecks the enable switch; any value other than "yes", including a
        // missing one, ends the service before any command is handled.
        String widget_enabled = widgetPrefs.getString("widget_enabled", "no");
        if (widget_enabled == null || !widget_enabled.equals("yes")) {
            stopWidget();
            return START_NOT_STICKY;
        }
        // Extras are checked in order: destroy comes first, then showads, and only a start
        // carrying neither updates number and callType.
        if (intent != null && intent.getExtras() != null) {
            if (intent.hasExtra("destroy")) {
                stopWidget();
            } else if (intent.hasExtra("showads")) {
                if (isChecking) {
                    requestAdCheck();
                } else {
                    // widget is close
                    stopWidget();
                }
            } else {

                if (intent.hasExtra("number")) {
                    // get number
                    String num = intent.getStringExtra("number");
                    // A number containing * or # is ignored, which leaves any earlier number in
                    // place.
                    if (num != null && !num.contains("*") && !num.contains("#")) {
                        this.number = num;
                    }
                }

                if (intent.hasExtra("callType")) {
                    // get call type
                    String callType = intent.getStringExtra("callType");
                    if (callType != null) {
                        this.callType = callType;
                    }
                }
            }
        }
        // Only the first start does the lookup and the record; e.g. a second start that carries a
        // new number only stores it for the open-in-app and retry actions.
        if (launchCount == 0) {
            if (this.number != null) {
                // Seconds since the epoch, e.g. 5,000,999 ms becomes 5000. It keys the call record
                // below and travels through the lookup so the thumbnail is stored under the same
                // key.
                Long currentTimestamp = System.currentTimeMillis() / 1000L;

                // look up caller info when overlays are allowed
                try {
                    // Without overlay permission no lookup or overlay is started, but the call is
                    // still recorded below.
                    if (canDrawOverlays()) {
                        // execute runs onPreExecute at once on this main thread, so the overlay is
                        // attached before onStartCommand returns.
                        isChecking = true;
                        new CallerInfoTask().execute(this.number, this.callType, String.valueOf(currentTimestamp));
                    }
                } catch (Exception e) {
                }

                // add detected number to the last numbers
                try {
                    // A call is recorded only when its call type is known.
                    if (this.callType != null) {
                        String name = null;
                        // PhoneLookup matches the number against the device contacts; only the
                        // display name from the first matching row is used.
                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                        String mPhoneNumberProjection[] = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
                        Cursor cursor = appContext.getContentResolver().query(uri, mPhoneNumberProjection, null, null, null);
                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                                if (nameIndex >= 0) {
                                    name = cursor.getString(nameIndex);
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        // Each record maps the timestamp to the number, call type and name joined
                        // by the literal [split] marker, with the word empty when no contact
                        // matched; e.g. number 555 of type t with no match stores
                        // 555[split]t[split]empty.
                        if (name == null) {
                            SharedPreferences.Editor lastNumbersPrefs = appContext.getSharedPreferences("callerid-last-numbers", Context.MODE_PRIVATE).edit();
                            lastNumbersPrefs.putString(String.valueOf(currentTimestamp), number + "[split]" + this.callType + "[split]empty");
                            lastNumbersPrefs.apply();
                        } else {
                            // store with the contact name
                            SharedPreferences.Editor lastNumbersPrefs = appContext.getSharedPreferences("callerid-last-numbers", Context.MODE_PRIVATE).edit();
                            lastNumbersPrefs.putString(String.valueOf(currentTimestamp), number + "[split]" + this.callType + "[split]" + name);
                            lastNumbersPrefs.apply();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        // Incremented on every start that passes the enable check, including starts that looked
        // nothing up.
        launchCount++;
        return START_NOT_STICKY;
    }

    /******************************************************************************************************/
    /*************************************************** CALLER INFO TASK *********************************/
    /******************************************************************************************************/
    private class CallerInfoTask extends AsyncTask<String, Void, CallerInfo> {

        /**
         * Runs on the main thread before the request. It builds the overlay window from the saved
         * position and colour, attaches it, wires the drag, close and open actions, and loads the
         * tracker page when one is due.
         */
        @Override
        protected void onPreExecute() {

            int screenHeight = displayMetrics.heightPixels;
            int widgetHeight = dpToPx(90);
            // Below API 26 the overlay uses TYPE_PHONE; from API 26 onward apps must use
            // TYPE_APPLICATION_OVERLAY for windows drawn over others.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        widgetHeight,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        widgetHeight,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );
            }

            // -1 means no saved position. The default centres the window vertically; e.g. a 1920
            // px screen and a 180 px widget give y = 960 - 90 = 870, measured from the top because
            // of the TOP gravity.
            int widget_position_top = widgetPrefs.getInt("position_top", -1);
            if (widget_position_top == -1) {
                layoutParams.y = (screenHeight / 2) - (widgetHeight / 2);
            } else {
                layoutParams.y = widget_position_top;
            }

            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

            // Consumes back-key releases so the key does not act through the overlay; every other
            // key event passes on unchanged.
            container = new LinearLayout(appContext) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            container.setFocusable(true);

            // When a root is given, View.inflate returns that root, so widgetView is the container
            // itself, now holding the call_widget layout.
            widgetView = View.inflate(appContext, R.layout.call_widget, container);
            widgetBody = widgetView.findViewById(R.id.widget_body);

            // widget color
            int widget_color = widgetPrefs.getInt("widget_color", 1);
            int shape = R.drawable.widget_shape_1;
            switch (widget_color) {
                case 2:
                    shape = R.drawable.widget_shape_2;
                    break;
                case 3:
                    shape = R.drawable.widget_shape_3;
                    break;
                case 4:
                    shape = R.drawable.widget_shape_4;
                    break;
                case 5:
                    shape = R.drawable.widget_shape_5;
                    break;
            }
            widgetBody.setBackground(ContextCompat.getDrawable(appContext, shape));

            View widgetMain = widgetView.findViewById(R.id.widget_main);
            defaultPadding = widgetMain.getPaddingLeft();
            // Attaching here, before doInBackground runs, shows the overlay while the lookup is
            // still in flight.
            windowManager.addView(widgetView, layoutParams);

            // widget move
            widgetView.setOnTouchListener(new View.OnTouchListener() {
                private float dragX = 0;
                private float downX;
                private float downY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The touch offset inside the view is kept so the window can follow
                            // the finger without jumping.
                            downY = event.getY();
                            downX = event.getX();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Only rightward motion counts; moving left of the touch point resets
                            // dragX to 0.
                            if (event.getX() > downX) {
                                dragX = (int) event.getX() - (int) downX;
                            } else {
                                dragX = 0;
                            }
                            if (dragX > 80) {
                                widgetBody.setAlpha(0.5f);
                                widgetBody.setX(dragX);
                            } else {
                                widgetBody.setAlpha(0.9f);
                                widgetBody.setX(defaultPadding);
                            }
                            // While not swiping, the window's top follows the finger; e.g. rawY
                            // 600 with a touch 40 px into the view gives y = 600 - 40 - 50 = 510.
                            if (dragX < 80) {
                                layoutParams.y = (int) event.getRawY() - (int) downY - 50;
                            }
                            windowManager.updateViewLayout(widgetView, layoutParams);
                            return true;
                        case MotionEvent.ACTION_UP:
                            // A swipe past 200 px closes the service; anything shorter snaps the
                            // card back to full opacity at its resting position.
                            if (dragX > 200) {
                                stopWidget();
                            } else {
                                widgetBody.setAlpha(0.9f);
                                widgetBody.setX(defaultPadding);
                            }
                            // The final y is saved even when the swipe closes the service, so the
                            // next overlay opens where this one was.
                            SharedPreferences.Editor widgetPrefsEditor = widgetPrefs.edit();
                            widgetPrefsEditor.putInt("position_top", layoutParams.y);
                            widgetPrefsEditor.apply();
                            return true;
                    }
                    return false;
                }
            });

            // action close
            ImageView action_close = widgetView.findViewById(R.id.widget_title_icon);
            action_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopWidget();
                }
            });

            // action "open in app"
            RelativeLayout open_in_app = widgetView.findViewById(R.id.widget_open);
            // Opens the main screen with the current number as the widget-number extra, then
            // closes the overlay; NEW_TASK is needed because a service, not an activity, starts
            // it.
            open_in_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent widgetIntent = new Intent(appContext, MainActivity.class);
                    widgetIntent.putExtra("widget-number", number);
                    widgetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(widgetIntent);
                    stopWidget();
                }
            });

            // analytics
            try {
                // The tracker page loads when the stored date is the placeholder or differs from
                // today. The date is stored only after the page makes a counting request, so until
                // then every new overlay loads the page again.
                String last_date = trackerPrefs.getString("last-visit-date", "0000-00-00");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                lastVisitDate = simpleDateFormat.format(new Date());
                if (last_date == null || last_date.equals("0000-00-00") || !lastVisitDate.equals(last_date)) {
                    WebView trackerWebView = widgetView.findViewById(R.id.trackerWebView);
                    headers.put("X-Requested-With", "wv");
                    trackerWebView.getSettings().setJavaScriptEnabled(true);
                    trackerWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    trackerWebView.loadUrl("https://service.example/apps/numbers-info/web/tracker.php?source=widget", headers);
                    trackerWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            // Every navigation stays inside this WebView and is reloaded with the
                            // same extra headers.
                            view.loadUrl(request.getUrl().toString(), headers);
                            return true;
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url, headers);
                            return true;
                        }

                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                            return interceptUrl(url);
                        }

                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                            return interceptUrl(request.getUrl().toString());
                        }

                        // Returning null lets the WebView fetch each request itself. The hook only
                        // watches for URLs containing /analytics or /count and then records today
                        // as the last visit.
                        private WebResourceResponse interceptUrl(String url) {
                            if (url.contains("/analytics") || url.contains("/count")) {
                                try {
                                    SharedPreferences.Editor trackerPrefsEditor = trackerPrefs.edit();
                                    trackerPrefsEditor.putString("last-visit-date", lastVisitDate);
                                    trackerPrefsEditor.apply();
                                } catch (Exception e) {
                                }
                            }
                            return null;
                        }
                    });
                }
            } catch (Exception e) {
            }
        }

        /**
         * Runs on a worker thread. params hold the number, call type and timestamp in that order,
         * and the timestamp is copied straight into the result so the main thread can key its
         * writes.
         */
        @Override
        protected CallerInfo doInBackground(String... params) {
            CallerInfo callerInfo = new CallerInfo();
            callerInfo.timestamp = params[2];

            // Stays empty when the secure id cannot be read; it goes into the query string as is.
            String deviceId = "";
            try {
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }

            try {

                // The device id goes in the URL, while the number and the credentials go in the
                // POST body.
                String url = "https://service.example/apps/numbers-info/info.php" +
                        "?source=widget&device_id=" + deviceId + "&noCache=123";

                String USER_AGENT = "";
                try {
                    // Maker, model and release are combined, e.g. "Maker Model (13)".
                    USER_AGENT = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.VERSION.RELEASE + ")";
                } catch (Exception e) {
                }

                try {
                    URL obj = new URL(url);
                    connection = (HttpURLConnection) obj.openConnection();
                    // Redirects are not followed, so a 3xx reply counts as a non-200 response and
                    // ends in the #1 error.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("User-Agent", USER_AGENT);
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);

                    // The body is form-encoded and appendQueryParameter encodes each value, e.g.
                    // +123 becomes %2B123; u_number and u_token are added only when both are
                    // non-empty.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("number", params[0])
                            .appendQueryParameter("callType", params[1]);
                    if (!TextUtils.isEmpty(userNumber) && !TextUtils.isEmpty(userToken)) {
                        builder = builder
                                .appendQueryParameter("u_number", userNumber)
                                .appendQueryParameter("u_token", userToken);
                    }
                    String query = builder.build().getEncodedQuery();

                    // Writing the body opens the connection, so the later connect() call does
                    // nothing.
                    OutputStream outputStream = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    connection.connect();

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        // Lines are rejoined with newlines, and the JSON parser ignores the added
                        // whitespace.
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder result = new StringBuilder();

                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            result.append(inputLine);
                            result.append("\n");
                        }
                        in.close();

                        String responseJSON = result.toString();

                        JSONObject jsonObject = new JSONObject(responseJSON);
                        // getString throws when res or info_name is missing; the catch below then
                        // turns even an already-set success into the #2 error.
                        if (jsonObject.getString("res").equals("yes")) {
                            callerInfo.status = "success";
                            String infoName = jsonObject.getString("info_name");
                            if (!TextUtils.isEmpty(infoName)) {
                                callerInfo.name = infoName;
                            }

                            // The image is downloaded here on the worker thread; the photo and its
                            // URL are kept only when decoding succeeds.
                            if (jsonObject.has("info_image")) {
                                String infoImage = jsonObject.getString("info_image");
                                if (!TextUtils.isEmpty(infoImage)) {
                                    Bitmap photo = fetchBitmap(infoImage);
                                    if (photo != null) {
                                        callerInfo.photo = photo;
                                        callerInfo.imageUrl = infoImage;
                                    }
                                }
                            }

                            if (jsonObject.has("info_extra")) {
                                String infoExtra = jsonObject.getString("info_extra");
                                if (!TextUtils.isEmpty(infoExtra)) {
                                    callerInfo.extra = infoExtra;
                                }
                            }

                            if (jsonObject.has("info_extra_icon")) {
                                String infoExtraIcon = jsonObject.getString("info_extra_icon");
                                if (!TextUtils.isEmpty(infoExtraIcon)) {
                                    // The icon stays a Base64 string here and is decoded on the
                                    // main thread in onPostExecute.
                                    callerInfo.extraIcon = infoExtraIcon;
                                }
                            }
                        } else {
                            // A reply other than "yes" shows the not-found text. Transport
                            // failures show the internet text with a suffix: #1 for a non-200
                            // status, #2 for an exception during the exchange and #3 for one
                            // outside it.
                            callerInfo.status = "error";
                            callerInfo.name = getResources().getString(R.string.nothing_found);
                        }
                    } else {
                        callerInfo.status = "error";
                        callerInfo.name = getResources().getString(R.string.internet_issue) + " (#1)";
                    }

                } catch (Exception e) {
                    callerInfo.status = "error";
                    callerInfo.name = getResources().getString(R.string.internet_issue) + " (#2)";
                } finally {
                    // Disconnects after success or failure so the shared connection does not stay
                    // open.
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                    }
                }

            } catch (Exception e) {
                callerInfo.status = "error";
                callerInfo.name = getResources().getString(R.string.internet_issue) + " (#3)";
            }

            // Each path that returns sets status to success or error, so onPostExecute can compare
            // it directly.
            return callerInfo;
        }

        /**
         * This already runs on the main thread; posting to the main looper defers each update to a
         * later pass of its queue.
         */
        @Override
        protected void onPostExecute(final CallerInfo info) {
            if (info.status.equals("error")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (info.name != null) {
                            TextView textBox1 = widgetView.findViewById(R.id.w_text_1);
                            textBox1.setText(info.name);
                            ImageView imageView = widgetView.findViewById(R.id.imageView);
                            imageView.setVisibility(View.GONE);
                            // On error, the placeholder image gives way to a reload button that
                            // retries the same lookup.
                            ImageView reloadButton = widgetView.findViewById(R.id.action_widget_reload);
                            reloadButton.setVisibility(View.VISIBLE);
                            reloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The retry's onPreExecute builds and attaches a fresh
                                        // overlay, so the current one is removed first to keep a
                                        // single window.
                                        windowManager.removeView(widgetView);
                                    } catch (Exception e) {
                                    }
                                    try {
                                        if (connection != null) {
                                            connection.disconnect();
                                        }
                                    } catch (Exception e) {
                                    }
                                    try {
                                        // The retry keeps the original timestamp, so it keeps
                                        // writing under the same last-numbers key.
                                        new CallerInfoTask().execute(number, callType, info.timestamp);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }
                });
            }
            if (info.status.equals("success")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        TextView textBox1 = widgetView.findViewById(R.id.w_text_1);
                        if (info.name != null) {
                            textBox1.setText(info.name);
                        }
                        if (info.photo != null) {
                            ImageView imageView = widgetView.findViewById(R.id.imageView);
                            // The placeholder image is hidden and the downloaded photo is shown in
                            // its card.
                            imageView.setVisibility(View.GONE);
                            ImageView imageViewPhoto = widgetView.findViewById(R.id.imageViewPhoto);
                            imageViewPhoto.setImageBitmap(info.photo);
                            CardView cardView = widgetView.findViewById(R.id.imageViewPhotoContainer);
                            cardView.setVisibility(View.VISIBLE);

                            // Stored under the same timestamp key as the call record, which pairs
                            // the photo URL with that entry.
                            if (info.imageUrl != null) {
                                // store a thumbnail
                                SharedPreferences.Editor lastNumbersThumbPrefs = appContext.getSharedPreferences("callerid-last-numbers-thumb", Context.MODE_PRIVATE).edit();
                                lastNumbersThumbPrefs.putString(info.timestamp, info.imageUrl);
                                lastNumbersThumbPrefs.apply();
                            }
                        }
                        if (info.extra != null) {
                            // When an extra line is present, the name text shrinks to 18 sp to
                            // make room.
                            textBox1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            LinearLayout w_extra = widgetView.findViewById(R.id.w_extra);
                            w_extra.setVisibility(View.VISIBLE);
                            TextView textBox2 = widgetView.findViewById(R.id.w_text_2);
                            textBox2.setText(info.extra);
                            if (info.extraIcon != null) {
                                try {
                                    // Base64.decode throws on malformed input and decodeByteArray
                                    // returns null for undecodable bytes; in both cases no icon is
                                    // shown.
                                    byte[] iconBytes = Base64.decode(info.extraIcon, Base64.DEFAULT);
                                    Bitmap icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                                    if (icon != null) {
                                        ImageView w_extra_icon = widgetView.findViewById(R.id.w_extra_icon);
                                        w_extra_icon.setVisibility(View.VISIBLE);
                                        w_extra_icon.setImageBitmap(icon);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Result of one lookup. timestamp is the lookup's time in seconds, as a string. status is
     * "success" or "error". Any other field may be null.
     */
    class CallerInfo {
        String timestamp = null;
        String status = null;
        String name = null;
        String extra = null;
        String extraIcon = null;
        String imageUrl = null;
        Bitmap photo = null;
    }

    /******************************************************************************************************/
    /*************************************************** AD FETCH TASK ************************************/
    /******************************************************************************************************/
    class AdFetchTask extends AsyncTask<String, Void, AdResult> {

        @Override
        protected void onPreExecute() {
        }

        protected AdResult doInBackground(String... urls) {
            return fetchAd(urls);
        }

        /**
         * Sends a GET to urls[0] with 5-second timeouts. status stays null unless the reply has
         * res "yes" and an ad with both image and url, and the image downloads and decodes; any
         * failure, including a JSON error, returns the empty result.
         */
        protected AdResult fetchAd(String... urls) {
            AdResult result = new AdResult();
            result.status = null;
            result.image = null;
            result.url = null;

            String USER_AGENT = "";
            try {
                USER_AGENT = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.VERSION.RELEASE + ")";
            } catch (Exception e) {
            }

            String response;
            try {
                URL obj = new URL(urls[0]);
                connection = (HttpURLConnection) obj.openConnection();
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder result_sb = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        result_sb.append(inputLine);
                        result_sb.append("\n");
                    }
                    in.close();
                    response = result_sb.toString();
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("res").equals("yes") && jsonObject.has("ad")) {
                        JSONObject ad = jsonObject.getJSONObject("ad");
                        if (ad.has("image") && ad.has("url")) {
                            String adImageUrl = ad.getString("image");
                            String adUrl = ad.getString("url");
                            // Only the image URL is tested for emptiness, and url is stored as
                            // received.
                            if (!TextUtils.isEmpty(adImageUrl)) {
                                Bitmap adImageBitmap = fetchBitmap(adImageUrl);
                                if (adImageBitmap != null) {
                                    result.status = "success";
                                    result.image = adImageBitmap;
                                    result.url = adUrl;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                }
            }
            return result;
        }

        protected void onPostExecute(AdResult adResult) {
            showAd(adResult);
        }

        /**
         * A successful ad is drawn by AdViewUpdater and any other outcome closes the service, so
         * each ad check ends with either an ad on screen or shutdown.
         */
        protected void showAd(final AdResult adResult) {
            if (adResult.status != null && adResult.status.equals("success")) {
                new Handler(Looper.getMainLooper()).post(new AdViewUpdater(OverlayShowingService.this, adResult));
            } else {
                stopWidget();
            }
        }
    }

    /**
     * Outcome of an ad fetch; status is "success" only when image and url were set together.
     */
    class AdResult {
        String status = null;
        String url = null;
        Bitmap image = null;
    }

    /******************************************************************************************************/
    /*************************************************** FUNCTIONS ****************************************/
    /******************************************************************************************************/

    private void createChannel() {
        // Called only on API 26 and later, where NotificationChannel exists; the channel is
        // created once, with low importance, no sound and no vibration, and reused after that.
        NotificationChannel channel;
        if (notificationManager.getNotificationChannel(channelId) == null) {
            channel = new NotificationChannel(channelId, "Nomrebi", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the package's enabled flag, or false when the package is not installed.
     */
    public boolean isAppEnabled(String packageName) {
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(packageName, 0);
            return ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the package manager knows the package, false when the lookup throws
     * NameNotFoundException.
     */
    public boolean isAppInstalled(String packageName) {
        try {
            appContext.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the ad fetch; the result returns to AdFetchTask.showAd on the main thread.
     */
    public void requestAdCheck() {
        new AdFetchTask().execute("https://ads.example/api/ads/?ajax=check&project_id=1&space_id=8");
    }

    /**
     * Prefers the browser package named in the checks when it is both installed and enabled, and
     * otherwise sends a plain VIEW intent for the system to resolve.
     */
    public void openUrl(String url) {
        // if Chrome is installed and enabled, use Chrome by default.
        if (isAppInstalled("com.android.chrome") && isAppEnabled("com.android.chrome")) {
            try {
                // Explicitly use com.android.chrome if it's available
                Intent intentCh = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intentCh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentCh.setPackage("com.android.chrome");
                appContext.startActivity(intentCh);
                return;
            } catch (ActivityNotFoundException ex) {
                // Chrome could not be started, so let the user choose instead
                final Intent intentCh = new Intent(Intent.ACTION_VIEW);
                intentCh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentCh.setData(Uri.parse(url));
                startActivity(intentCh);
            }
        } else {
            final Intent intentCh = new Intent(Intent.ACTION_VIEW);
            intentCh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentCh.setData(Uri.parse(url));
            startActivity(intentCh);
        }
    }

    /**
     * stopSelf leads to onDestroy, which detaches the overlay; the stopping flag keeps the many
     * close paths from repeating this.
     */
    public void stopWidget() {
        if (!stopping) {
            stopping = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passing true also removes the ongoing notification.
                stopForeground(true);
            }
            stopSelf();
        }
    }

    public Boolean canDrawOverlays() {
        // Below API 23 there is no runtime overlay permission to check, so the answer is always
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.canDrawOverlays(appContext);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, using scaledDensity from the
     * snapshot taken at creation; e.g. 90 dp at 2.75 gives 247.5 + 0.5 = 248 px.
     */
    public int dpToPx(int dp) {
        float density = displayMetrics.scaledDensity;
        return (int) (dp * density + 0.5f);
    }

    /******************************************************************************************************/
    /************************************************** RECEIVER ******************************************/
    /******************************************************************************************************/
    class CloseDialogReceiver extends BroadcastReceiver {
        /**
         * System-dialog dismissals carry a reason extra; only home and recent-apps presses close
         * the overlay, while other reasons and a missing reason are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra("reason");
                // user press "home" or "recent apps" buttons
                if (reason != null) {
                    if (reason.equals("homekey") || reason.equals("recentapps")) {
                        stopWidget();
                    }
                }
            }
        }
    }

}
