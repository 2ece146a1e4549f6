/*
 * Receives push messages and turns each data message into a notification that opens MainActivity.
 * onMessageReceived copies the payload into instance fields, makes sure the channel exists and
 * calls showNotification. That method picks sound or vibration, puts the link and push index on
 * the launch intent, and builds custom collapsed and expanded views with layouts chosen by SDK
 * level. A new push token goes to the local database through ComUtils.tokenUpdate, and
 * notification ids come from createID through a static field shared by every instance in the
 * process.
 */
package com.brivevik.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brivevik.MainActivity;
import com.brivevik.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * The same id names the channel created and the channel each builder posts to, so the two must
     * match.
     */
    private String CHANNEL_ID = "normal";
    private String title = "";
    private String body = "";
    private String getUrl = "";
    private String imageUrl = "";
    /**
     * Only "1" (sound) or "2" (vibrate) is ever stored here.
     */
    private String vibration = "1";
    private String push_idx = "";
    private Bitmap largeIcon = null;
    private boolean largeType = false;
    private ComUtils utils;
    /**
     * Per instance, starting at 1 and rising with each notification shown; it is used as the
     * notification's number.
     */
    private int badgCnt = 1;

    /**
     * A link must contain this text to be handed to MainActivity.
     */
    private static final String chkUrl = "m.sample-school.example";
    /**
     * Static, so each new id is compared with the last one issued anywhere in the process; it
     * starts at 0.
     */
    private static int lastId;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // An empty token leaves the database unchanged.
        new ComUtils().tokenUpdate(token, this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        utils     = new ComUtils();

        // A message whose data map is empty produces no notification here.
        if (remoteMessage.getData().size() > 0) {
            // A missing key yields null, which showNotification checks for the link, push index,
            // image path and body.
            title      = remoteMessage.getData().get("title");
            body       = remoteMessage.getData().get("contents");
            imageUrl   = remoteMessage.getData().get("imageUrl");
            getUrl     = remoteMessage.getData().get("getUrl");

            String getVib = remoteMessage.getData().get("vibration");
            // Each data message must carry a "vibration" key, since a null value throws before any
            // notification is built. Each message sets it anew: "2" vibrates, any other value sounds.
            vibration = getVib.equals("2") ? "2" : "1";
            push_idx = remoteMessage.getData().get("push_idx");

            // The channel must exist before notify on Android O and later; creating it again with
            // the same id does not make a second channel.
            createNotificationChannel();
            showNotification(title, body, getUrl, imageUrl, push_idx);

            ComUtils.logMsg("remoteMessage", remoteMessage.getData()+"", 'Y');
        }
    }

    private void showNotification(String title, String body, String getUrl, String largePath, String push_idx) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_message);
        // The post-increment shows 1 on the first notification, then 2, and so on.
        builder.setNumber(badgCnt++);
        builder.setAutoCancel(true);
        builder.setOngoing(false);

        //사운드 출력 여부
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(vibration.equals("1")) {
            builder.setSound(soundUri);
        } else {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_MESSAGE)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        //사이트 주소가 포함된 링크만 앱으로 전달
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears any existing task, so MainActivity starts fresh and
        // reads these extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(getUrl != null) {
            // countMatches above zero just means the text occurs; a link to any other address is
            // dropped, and the activity gets no linkUrl.
            if (StringUtils.countMatches(getUrl, chkUrl) > 0) {
                intent.putExtra("linkUrl", getUrl);
            }
        }

        if(push_idx != null) {
            intent.putExtra("pushIDX", push_idx);
        }
        // The notification's id is the request code, so each notification keeps its own
        // PendingIntent with its own linkUrl and pushIDX.
        int nId = createID();
        builder.setContentIntent(PendingIntent.getActivity(this, nId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        StringBuilder sb = new StringBuilder();
        // A null or empty body gives empty expanded text.
        if(body == null || body.equals("")){
            sb = new StringBuilder(body == null ? "" : body);
        } else {
            // Each "<br>" becomes a newline and a newline follows every piece, e.g. "a<br>b" gives
            // "a\nb\n".
            String[] arrText = body.split("<br>");
            if (arrText.length >= 1) {
                for (int i = 0; i < arrText.length; i++) {
                    sb.append(arrText[i] + "\n");
                }
            }
        }

        RemoteViews contentView;
        // API levels above M get the decorated custom style; the collapsed view shows the body as
        // received, the expanded view the line-broken text.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            builder.setShowWhen(true);

            contentView = new RemoteViews(getPackageName(), R.layout.activity_expand);
            RemoteViews customLayout = new RemoteViews(getPackageName(), R.layout.activity_notification);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            customLayout.setTextViewText(R.id.txtTitle, this.title);
            customLayout.setImageViewResource(R.id.imgLogo, R.drawable.ic_push_logo);
            if(body != null && !body.equals("")) {
                customLayout.setTextViewText(R.id.txtContents, body);
            }
            contentView.setTextViewText(R.id.txtTitle, title);
            contentView.setImageViewResource(R.id.imgLogo, R.drawable.ic_push_logo);
            contentView.setTextViewText(R.id.txtContents, sb);
            builder.setCustomContentView(customLayout);
        } else {
            // Older levels show a clock time from currentTime and only the title in the collapsed
            // view.
            RemoteViews customLayout = new RemoteViews(getPackageName(), R.layout.activity_noti_title);
            contentView = new RemoteViews(getPackageName(), R.layout.activity_noti_detail);

            customLayout.setTextViewText(R.id.txtTime, utils.currentTime());
            customLayout.setImageViewResource(R.id.imgLogo, R.drawable.ic_push_logo);
            customLayout.setTextViewText(R.id.txtTitle, this.title);
            builder.setCustomContentView(customLayout);

            contentView.setTextViewText(R.id.txtTime, utils.currentTime());
            contentView.setTextViewText(R.id.txtTitle, title);
            contentView.setTextViewText(R.id.txtContents, sb);

        }

        if(largePath != null) {
            try {
                // Picasso's get() loads synchronously, which works here because onMessageReceived
                // runs off the main thread; a failed load leaves the image out and the
                // notification still posts.
                contentView.setImageViewBitmap(R.id.imgBig, Picasso.get().load(Uri.parse(largePath)).get());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        builder.setCustomBigContentView(contentView);
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // The notification id equals the PendingIntent's request code, so each has its own intent.
        manager.notify(nId, builder.build());
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Users see this name and description in the system notification settings.
            String ntTitle = "메세지 서비스";
            String description = "메세지 서비스 입니다.";

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, ntTitle, importance);
            notificationChannel.setDescription(description);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private int createID(){
        Date now = new Date();
        // "ddHHmmss" gives e.g. 31235959, which fits in an int. A message in the same second as
        // the last takes the next id, so each notification keeps its own.
        int id = Integer.parseInt(new SimpleDateFormat("ddHHmmss").format(now));
        // When the clock gives a smaller value, e.g. day 01 of a new month after a message on day
        // 31, the id still climbs from lastId instead of starting over.
        lastId = Math.max(id, lastId + 1);
        return lastId;
    }
}
