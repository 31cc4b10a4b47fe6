/*
 * Background service that, once created, polls outbox.php under the BaseUrl resource with the
 * device's Android ID and turns each returned message into a system notification. onCreate
 * schedules a fixed-rate TimerTask on a static Timer. Each tick starts a new thread for the
 * network call, so requests from successive ticks can overlap. The timer and task are static and
 * shared by every instance, and each start cancels the previous task before scheduling a new one.
 * onHandleIntent is empty; all work happens on these threads.
 */
package id.co.dranofen.arbmobile;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceGetMsg extends IntentService{

    String urlx;
    /**
     * Static, so every service instance shares the same timer thread. Only individual tasks are
     * cancelled here, never the timer itself.
     */
    private static Timer timer = new Timer();
    private static TimerTask task;
    private Context ctx;
    final Handler handler = new Handler();
    private NotificationManager notificationManager;
    private static final int MY_NOTIFICATION_ID=1;
    private Notification myNotification;
    private final String myBlog = "http://android-er.blogspot.com/";
    JSONObject responseObj = null;

    public ServiceGetMsg() {
        super("getmsg");
    }

    public void onCreate() {
        super.onCreate();
        // Polling starts as soon as the service is created, whatever intent it receives.
        ctx = this;
        Startservice();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    // Polls the server for new messages every 5 seconds after a 1 second delay; a new start replaces the running task
    private void Startservice() {
        // Cancelling the old task keeps only one schedule on the shared timer. Without it, each
        // start would add another 5-second poll.
        if (task != null) task.cancel();
        task = new maintask();
        timer.scheduleAtFixedRate(task, 1000, 5000);
    }
    private class maintask extends TimerTask {
        /**
         * Runs on the timer thread and only spawns a worker, so each tick returns immediately and
         * a slow server can leave several requests in flight.
         */
        public void run() {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try{
                        String DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        String urlParameters = "uuid="+DEVICE_ID;
                        // urlx is a field so the catch block can log which base address was used.
                        urlx = getResources().getString(R.string.BaseUrl);
                        URL url = new URL(urlx+"outbox.php");
                        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setDoOutput(true);
                        DataOutputStream dStream = new DataOutputStream(httpConnection.getOutputStream());
                        dStream.writeBytes(urlParameters);
                        dStream.flush();
                        dStream.close();
                        BufferedReader br = new BufferedReader(new InputStreamReader( (httpConnection.getInputStream())));
                        String output;
                        StringBuilder sb= new StringBuilder();
                        while ((output = br.readLine()) != null) {
                            sb.append(output + "\n");
                        }
                        br.close();
                        String content = sb.toString();
                        responseObj = new JSONObject(content);
                        String statuslogin = responseObj.getString("status");
                        // Only status "1" carries messages; any other status is ignored silently.
                        switch (statuslogin){
                            case "1":
                                JSONArray data = responseObj.getJSONArray("data");
                                // Each entry needs an id and a msg. An id that is not an integer
                                // throws, and the catch then skips the rest of the array.
                                for(int i=0;i<data.length();i++){
                                    JSONObject datax = data.getJSONObject(i);
                                    String idsender = datax.getString("id");
                                    String msg = datax.getString("msg");
                                    // The parsed id becomes the notification ID, so two messages
                                    // with id 7 leave a single notification showing the later
                                    // text.
                                    Integer idx = Integer.parseInt(idsender);
                                    Intent myIntent = new Intent(getBaseContext(), inbox.class);
                                    // Request code 0 with an identical intent gives every
                                    // notification an equivalent PendingIntent, so each one opens
                                    // the inbox screen in the same way.
                                    PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0,
                                            myIntent,
                                            0);
                                    //Get a reference to our resources for later use
                                    Resources r = getResources();
                                    //Build the notification
                                    Notification notification = new NotificationCompat.Builder(getBaseContext())
                                            //Set the ticker text of the Notification
                                            .setTicker(r.getString(R.string.notification_title) + "-" +
                                                    r.getString(R.string.app_name))
                                                    //Set the icon of the Notification
                                            .setSmallIcon(R.drawable.navbarlogo)
                                                    //Set the title the notification in the status drawer
                                            .setContentTitle(r.getString(R.string.app_name))
                                                    //When given a string this will be used as the notification content
                                            .setContentText(msg)
                                                    //Attach our PendingIntent to the notification
                                            .setContentIntent(pi)
                                                    //Play the default notification sound
                                            .setDefaults(Notification.DEFAULT_SOUND)
                                                    //Automatically dismiss the notification when it is touched
                                            .setAutoCancel(true)
                                                    //Sets the priority of the notification
                                            .setPriority(Notification.PRIORITY_HIGH)
                                            .build();
                                    //Send our notification to the system
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    //Give our notification an ID. This allows us to update the notification later on.
                                    notificationManager.notify(idx, notification);
                                }
                                break;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        // Logs the base URL on any network or JSON failure, and the next tick
                        // tries again.
                        Log.v("InboxError",urlx);
                    }
                }
            });
            t.start();
        }
    }
}
