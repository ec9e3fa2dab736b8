/*
 * Asks the server for a pending message and shows it as a notification that opens the message's
 * link. onHandleIntent starts a thread that queues a Volley POST to push.php carrying the app's
 * version code. The response listener parses the JSON reply and calls showNotification only when
 * the message is active and its id differs from the lastPushId preference. It then stores that id
 * so the same message is not shown twice. Failed requests and unreadable replies are dropped
 * without notice.
 */
package tools;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallemex.carlovers.G;
import com.zallemex.carlovers.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionCheck extends IntentService {

    public VersionCheck() {
        super("VersionCheck");
    }

    /**
     * Every notification uses id 1 and its pending intent uses request code 0, so a new message
     * replaces the previous notification.
     */
    public void showNotification(String title, String message, String url, final String ticker) {
        Uri uri = Uri.parse(url);
        PendingIntent pendingIntent;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager2 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8.0 and later require a channel. Creating one whose id already exists does not
        // add a second channel, so repeated calls reuse the same one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "4655";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "4655NAME", NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            if (notificationManager2 != null) {
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager2.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder b = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon)
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(/*notification id*/1, b.build());
            }

        } else {

            // Before Android 8.0, the builder without a channel id is used.
            NotificationCompat.Builder b = new NotificationCompat.Builder(this)

                    .setSmallIcon(R.drawable.icon)
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(/*notification id*/1, b.build());
            }

        }


    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = getString(R.string.appURL) + "push.php";
                    StringRequest stringRequest = new StringRequest(Request.Method.POST,
                            url,
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String string) {
                                    Log.i("sdgsdgsfdg", " string = " + string);
                                    try {
                                        // A parse error or missing key ends in the empty catch
                                        // below, so nothing is shown and lastPushId stays as it
                                        // was.
                                        JSONObject jsonObj = new JSONObject(string);
                                        int push_id = jsonObj.getInt("id");
                                        boolean status = jsonObj.getBoolean("status");
                                        String ticker = jsonObj.getString("title_first");
                                        String title = jsonObj.getString("title");
                                        String message = jsonObj.getString("description");
                                        String url = jsonObj.getString("link");
                                        // The stored id defaults to 0, so on first run any active
                                        // message with a nonzero id is shown. Example: with 7
                                        // stored, a reply with id 8 and status true shows the
                                        // notification and stores 8; a later reply with id 8 is
                                        // skipped.
                                        if (status && G.getPreferences().getInt("lastPushId", 0) != push_id) {
                                            showNotification(title, message, url, ticker);
                                            // Stored only after the notification is posted; apply
                                            // writes it asynchronously.
                                            G.getPreferences().edit().putInt("lastPushId", push_id).apply();
                                        }

                                    } catch (Exception e) {
                                    }
                                }
                            },
                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            }
                    ) {


                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();

                            params.put("charset", "utf-8");
                            params.put("action", "push");
                            params.put("version", "" + G.versionCode);
                            return params;

                        }

                    };

                    // The first attempt times out after 10 seconds, with one retry. A backoff
                    // multiplier of 1 makes Volley double the timeout, so the retry waits up to 20
                    // seconds.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                            1,
                            1.0f));
                    G.getInstance().addToRequestQueue(stringRequest, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }
}
