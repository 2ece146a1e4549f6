/*
 * Launches the app once under Robolectric with inputs taken from system properties and prints what
 * each step left behind instead of asserting. A first launch registers the device. A token and a
 * data message then go through MyFirebaseMessagingService, and a second plain launch shows what
 * registration makes of the stored row. An optional download and two back presses come last. Each
 * launch goes through start, which waits for the registration thread so the printed settings row
 * reflects the finished requests, and properties that are not set are simply left out.
 */
package com.brivevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevik.common.DatabaseHelper;
import com.brivevik.common.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The app's start in its host, Robolectric, doing only the host's part; README gives the command.
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Picasso takes its context from this provider, which has to be set up before the service
        // loads a notification picture.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Granted up front so onCreate registers at once instead of requesting the permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The mobile property becomes the number getLine1Number returns, and with it the key sent
        // to getUserID.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(System.getProperty("mobile"));

        Intent intent = new Intent(app, MainActivity.class);
        // Only extras whose properties are set are added, so a missing one stays null as on an
        // ordinary launch.
        for (String key : new String[]{"linkUrl", "pushIDX"}) {
            if (System.getProperty(key) != null) {
                intent.putExtra(key, System.getProperty(key));
            }
        }
        start(intent, "first start");

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Falls back to an empty token; MainActivityTest shows that an empty token leaves the
        // stored row unchanged.
        service.onNewToken(System.getProperty("token", ""));
        RemoteMessage.Builder message = new RemoteMessage.Builder("app");
        for (String key : new String[]{"title", "contents", "imageUrl", "getUrl", "vibration", "push_idx"}) {
            if (System.getProperty(key) != null) {
                message.addData(key, System.getProperty(key));
            }
        }
        // Delivered on a worker thread because Picasso refuses the main one; the join makes sure
        // the notification is posted before it is read below.
        Thread worker = new Thread(() -> service.onMessageReceived(message.build()));
        worker.start();
        worker.join();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The expanded layout is inflated into a throwaway FrameLayout so its title, contents
            // and picture views can be read back.
            View big = n.bigContentView.apply(app, new FrameLayout(app));
            System.out.println("notification on " + n.getChannelId() + ": "
                    + ((TextView) big.findViewById(R.id.txtTitle)).getText() + " / "
                    + ((TextView) big.findViewById(R.id.txtContents)).getText() + " / picture "
                    + ((ImageView) big.findViewById(R.id.imgBig)).getDrawable() + " / tap extras "
                    + shadowOf(n.contentIntent).getSavedIntent().getExtras());
        }

        // No extras this time: the stored member id skips getUserID, and a token marked "NO" by
        // onNewToken is sent with sendData.
        MainActivity activity = start(new Intent(app, MainActivity.class), "next start");
        WebView webView = activity.findViewById(R.id.webView);
        if (System.getProperty("download") != null) {
            // The listener gets an empty content disposition, a null mime type and length 0;
            // getRequest(0) is the first download queued in this run.
            shadowOf(webView).getDownloadListener().onDownloadStart(System.getProperty("download"), "Android", "", null, 0);
            System.out.println("download to " + shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0))
                    .getDestination() + ", toast " + ShadowToast.getTextOfLatestToast());
        }
        // With no WebView history to go back through, the press reaches BackPressCloseHandler, and
        // the two printouts show whether the first press only warned and the second one finished
        // the activity.
        activity.onBackPressed();
        System.out.println("back: toast " + ShadowToast.getTextOfLatestToast() + ", finishing " + activity.isFinishing());
        activity.onBackPressed();
        System.out.println("back again: finishing " + activity.isFinishing());
    }

    private static MainActivity start(Intent intent, String name) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waiting here means the settings row and the server calls are complete before printing;
        // permission was granted above, so the thread exists.
        activity.registration.join();
        // A fresh DatabaseHelper reads the same database the activity just wrote.
        try (Cursor row = new DatabaseHelper(activity).getAllData()) {
            System.out.println(name + ": page " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl()
                    + ", settings " + DatabaseUtils.dumpCursorToString(row));
        }
        return activity;
    }
}
