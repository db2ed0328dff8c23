/*
 * On each broadcast, builds a query from the device's Android ID, the current hour and the stored
 * premium flag. An AsyncTask then fetches a JSON notice off the main thread, downloads its
 * thumbnail and posts it as a custom-layout notification that opens the notice's link. The inner
 * task reads the Context that onReceive stores in a field for preferences, resources and the
 * notification service. The "notify_data" preferences gate the path: "notify_enabled" switches
 * fetching on or off, "notify_sound" decides whether the server's urgency flag is used, and
 * "last_notify_id" stops one notice from showing twice.
 */
package info.simpleapi.simpleapi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Set in onReceive and read later by the inner task on both the worker and the main thread, so
     * it must be assigned before execute is called.
     */
    private Context context;

    /**
     * Returns the stored string as it is, or "no" when unset, and that value goes straight into
     * the query.
     */
    private String readPremium(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("premium", Context.MODE_PRIVATE);
        return sharedPreferences.getString("isPremium", "no");
    }

    /**
     * Filled only by parseNotification, when text, url and image are all present; urgent holds
     * "no" or whatever notify_urgent the server sent.
     */
    private class NotificationData {
        private String text, url, urgent;
        private Bitmap image;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Stays empty if the Android ID lookup throws, so the request is still sent with an empty
        // device_id.
        String deviceId = "";
        final Calendar calendar = Calendar.getInstance();
        // Ranges from 0 to 23, e.g. 14 at 2:35 PM, and is sent so the server can vary its answer
        // by local hour.
        int hour24 = calendar.get(Calendar.HOUR_OF_DAY);

        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        FetchNotificationTask fetchNotificationTask = new FetchNotificationTask();
        // noCache carries the current time in milliseconds, so each request URL differs and no
        // cached reply is reused.
        fetchNotificationTask.execute("https://service.example/apps/numbers-info/notify.php?" +
                "device_id=" + deviceId +
                "&hour24=" + hour24 +
                "&premium=" + readPremium(context) +
                "&noCache=" + calendar.getTimeInMillis());
    }

    /**
     * doInBackground does the network and parsing work on a worker thread; onPostExecute then
     * posts the result on the main thread, where null means nothing to show.
     */
    public class FetchNotificationTask extends AsyncTask<String, Integer, NotificationData> {
        @Override
        protected NotificationData doInBackground(String... params) {
            return parseNotification(params);
        }

        @Override
        protected void onPostExecute(NotificationData notificationData) {
            showNotification(notificationData);
        }

        protected void showNotification(NotificationData notificationData) {
            if (notificationData != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String CHANNEL_ID;

                // Urgent notices use their own channel so their sound and vibration stay apart
                // from the silent channel.
                if (notificationData.urgent.equals("yes")) {
                    CHANNEL_ID = "CHANNEL_01";
                } else {
                    CHANNEL_ID = "CHANNEL_02";
                }

                int importance;
                // From Android 8.0 on, sound and vibration come from the channel rather than the
                // builder; creating a channel whose id already exists keeps the sound and
                // vibration it was first given.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Nomrebi", importance);

                    if (notificationData.urgent.equals("yes")) {
                        mChannel.enableVibration(true);
                    } else {
                        mChannel.enableVibration(false);
                        // Clearing the sound keeps CHANNEL_02 silent even though its importance is
                        // high.
                        mChannel.setSound(null, null);
                    }

                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(mChannel);
                    }
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

                Intent resultIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(notificationData.url));
                PendingIntent pendingIntent;
                // FLAG_IMMUTABLE exists only from API 23, hence the check; with request code 0 and
                // FLAG_UPDATE_CURRENT one PendingIntent is reused and takes the latest link.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }


                int customNotification = R.layout.notification_custom;
                try {
                    // Picks the dark layout when the device is in night mode; any failure here
                    // leaves the light layout.
                    int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                        customNotification = R.layout.notification_custom_dark;
                    }
                }catch (Exception e) {
                }

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), customNotification);
                // The same RemoteViews serves as both the collapsed and the expanded view, so both
                // show the same thumbnail and text.
                remoteViews.setBitmap(R.id.image, "setImageBitmap", notificationData.image);
                remoteViews.setTextViewText(R.id.text, notificationData.text);


                builder
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(remoteViews)
                        .setCustomBigContentView(remoteViews)
                        .setContentIntent(pendingIntent);

                // These builder settings take effect only below Android 8.0. The pattern means
                // wait 0 ms, vibrate 250, pause 250, vibrate 250.
                if (notificationData.urgent.equals("yes")) {
                    builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                    builder.setVibrate(new long[]{0, 250, 250, 250});
                } else {
                    builder.setSound(null);
                }
                builder.setPriority(NotificationCompat.PRIORITY_MAX);

                if (notificationManager != null) {
                    // The fixed id 0 makes each new notice replace the one before instead of
                    // stacking.
                    notificationManager.notify(0, builder.build());
                }
            }
        }

        /**
         * Returns null unless every step passes: notifications enabled, a non-empty reply, "res"
         * equal to "yes", a notify_id unlike the stored one, a non-empty thumbnail URL that
         * downloads, and non-empty text and url. Any JSON or network exception is logged and also
         * yields null.
         */
        protected NotificationData parseNotification(String... params) {
            NotificationData notificationData = null;

            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("notify_data", Context.MODE_PRIVATE);

                String notifyEnabled = sharedPreferences.getString("notify_enabled", "yes");

                if (notifyEnabled != null && notifyEnabled.equals("yes")) {
                    String text = fetchText(params[0]);
                    if (text != null && !TextUtils.isEmpty(text)) {
                        JSONObject jsonObject = new JSONObject(text);
                        if (jsonObject.getString("res").equals("yes")) {
                            JSONObject obj = jsonObject.getJSONObject("notify");

                            String notify_id = sharedPreferences.getString("last_notify_id", "0");
                            String id = obj.getString("notify_id");

                            // E.g. a stored "41" and a received "42" pass; receiving "41" again
                            // stops here, so each id is shown at most once.
                            if (!id.equals(notify_id)) {
                                String imgUrl = obj.getString("notify_thumb");

                                if (!TextUtils.isEmpty(imgUrl)) {
                                    Bitmap bitmap = downloadThumbnail(imgUrl);
                                    if (bitmap != null) {

                                        // The id is saved as soon as the thumbnail downloads,
                                        // before text and url are checked, so a notice with empty
                                        // text is still marked as seen and is not tried again.
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("last_notify_id", id);
                                        editor.apply();

                                        String ntext = obj.getString("notify_text");
                                        String nurl = obj.getString("notify_url");
                                        // With sound turned off, urgent stays "no" and
                                        // notify_urgent is never read, so the notice goes to the
                                        // silent channel.
                                        String soundNotifyEnabled = sharedPreferences.getString("notify_sound", "yes");
                                        String urgent = "no";
                                        if (soundNotifyEnabled != null && soundNotifyEnabled.equals("yes")) {
                                            urgent = obj.getString("notify_urgent");
                                        }

                                        if (!TextUtils.isEmpty(ntext) && !TextUtils.isEmpty(nurl)) {
                                            notificationData = new NotificationData();
                                            notificationData.text = ntext;
                                            notificationData.url = nurl;
                                            notificationData.urgent = urgent;
                                            notificationData.image = bitmap;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return notificationData;
        }


        /**
         * Uses a 10 s connect and a 20 s read timeout and decodes the whole stream into one
         * bitmap; an IOException is logged and gives null.
         */
        private Bitmap downloadThumbnail(String src) {
            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                // Scales the image until it covers 140x110, then crops the centre; e.g. 280x280 is
                // scaled to 140x140 and cut to 140x110.
                return ThumbnailUtils.extractThumbnail(myBitmap, 140, 110);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Only status 200 or 201 returns a body; other codes and exceptions return null. Each line
         * gets a trailing newline, and a 200 with an empty body returns "", which
         * parseNotification treats like no reply.
         */
        private String fetchText(String Url) {
            BufferedReader reader = null;
            StringBuilder output = new StringBuilder();

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(Url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(20000);
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                    reader.close();
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every path, including the early return for other status codes, so the
                // connection is always released.
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return output.toString();
        }
    }
}
