/*
 * Drives MyFirebaseMessagingService.onMessageReceived with data messages and inspects the
 * notifications that Robolectric's NotificationManager records. receive builds a message with a
 * title, contents, picture URL, link, vibration flag and push index. It delivers the message on a
 * worker thread and joins it, so each notification is posted before the helpers read it. latest,
 * tap and expanded give the last notification, the intent its tap would send and its inflated
 * expanded layout. The tests cover the picture and link, a failed picture with a foreign link,
 * separate taps for two notifications, and vibration on Android 7.
 */
package com.brivevik.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevik.MainActivity;
import com.brivevik.R;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final MockWebServer server = new MockWebServer();
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        // Picasso takes its context from this provider, which the service needs before it loads
        // any picture.
        Robolectric.setupContentProvider(PicassoProvider.class);
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    // FCM hands data messages over on a worker thread; Picasso refuses the main one.
    private void receive(String pushIdx, String getUrl, String imageUrl, String vibration) throws Exception {
        RemoteMessage message = new RemoteMessage.Builder("app").addData("title", "Notice " + pushIdx)
                .addData("contents", "Line one<br>Line two").addData("imageUrl", imageUrl)
                .addData("getUrl", getUrl).addData("vibration", vibration).addData("push_idx", pushIdx).build();
        // The join makes the posted notification visible to the assertions that follow.
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        worker.join();
    }

    private Notification latest() {
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Gives the most recently posted notification; it throws if nothing was posted.
        return all.get(all.size() - 1);
    }

    private static Intent tap(Notification notification) {
        // The Intent held by the PendingIntent, which is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private View expanded(Notification notification) {
        // Inflates the expanded layout into a throwaway parent so its views can be read back.
        return notification.bigContentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void dataMessagePostsTheNotificationWithItsPictureAndLink() throws Exception {
        // The app's own logo resource is served as the picture, so decoding it succeeds.
        server.enqueue(new MockResponse().setBody(new Buffer().readFrom(app.getResources().openRawResource(R.drawable.ic_push_logo))));
        receive("12", "https://m.sample-school.example/notice/12", server.url("/p.png").toString(), "1");

        Notification notification = latest();
        // A message with vibration "1" is posted on the "normal" channel.
        assertEquals("normal", notification.getChannelId());
        View view = expanded(notification);
        assertEquals("Notice 12", ((TextView) view.findViewById(R.id.txtTitle)).getText().toString());
        // Each <br> becomes a line break, and a trailing one follows the last line.
        assertEquals("Line one\nLine two\n", ((TextView) view.findViewById(R.id.txtContents)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.imgBig)).getDrawable());
        assertEquals(MainActivity.class.getName(), tap(notification).getComponent().getClassName());
        assertEquals("https://m.sample-school.example/notice/12", tap(notification).getStringExtra("linkUrl"));
        assertEquals("12", tap(notification).getStringExtra("pushIDX"));
    }

    @Test
    public void offSiteLinkIsDroppedAndAFailedPictureStillPosts() throws Exception {
        // A 404 makes the picture load fail; the notification must still be posted, just without a
        // picture.
        server.enqueue(new MockResponse().setResponseCode(404));
        receive("13", "https://elsewhere.example/x", server.url("/gone.png").toString(), "1");

        assertNull(((ImageView) expanded(latest()).findViewById(R.id.imgBig)).getDrawable());
        // The link points off the school's site, so no linkUrl is set and a tap opens
        // MainActivity's home page; pushIDX is kept so the read is still reported.
        assertNull(tap(latest()).getStringExtra("linkUrl"));
        assertEquals("13", tap(latest()).getStringExtra("pushIDX"));
    }

    @Test
    public void eachNotificationKeepsItsOwnTap() throws Exception {
        // An empty imageUrl posts without a picture.
        receive("1", "https://m.sample-school.example/1", "", "1");
        receive("2", "https://m.sample-school.example/2", "", "1");

        Set<String> links = new HashSet<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            links.add(tap(notification).getStringExtra("pushIDX") + " " + tap(notification).getStringExtra("linkUrl"));
        }
        // If both notifications shared one tap intent, the second one's extras would replace the
        // first one's; the set expects both pairs to survive.
        assertEquals(Set.of("1 https://m.sample-school.example/1", "2 https://m.sample-school.example/2"), links);
    }

    @Test
    public void vibrationIsSetByEachMessage() throws Exception {
        // From Android 8 the channel decides sound and vibration, so the builder's choice shows on 7.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        // Vibration "2" sets the default-vibrate flag with no sound, while "1" leaves that flag
        // clear and sets a sound.
        receive("1", "", "", "2");
        assertEquals(Notification.DEFAULT_VIBRATE, latest().defaults & Notification.DEFAULT_VIBRATE);
        assertNull(latest().sound);

        // Clearing the first notification makes latest() return the one posted for the second
        // message.
        manager.cancelAll();
        receive("2", "", "", "1");
        assertEquals(0, latest().defaults & Notification.DEFAULT_VIBRATE);
        assertNotNull(latest().sound);
    }
}
