/*
 * Shows the school's mobile site in a WebView and, once the phone-state permission is held,
 * registers the device with the school server on a background thread. onCreate loads the link
 * carried by a tapped notification or else the home page, then either registers at once or
 * requests the permission and lets onRequestPermissionsResult register on a grant. Registration
 * reads the first settings row kept by DatabaseHelper, creating the row when the table is empty.
 * It then looks up the member id by phone number if none is stored, sends a token marked as
 * unsent, reports the use and, after a notification tap, reports the read. Back presses walk the
 * WebView history before BackPressCloseHandler takes over.
 */
package com.brivevik;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivevik.api.ApiClient;
import com.brivevik.api.ApiInterface;
import com.brivevik.common.BackPressCloseHandler;
import com.brivevik.common.ComUtils;
import com.brivevik.common.DatabaseHelper;
import com.brivevik.models.Users;

public class MainActivity extends Activity {
    private static final String HOME_URL = "https://m.sample-school.example/";
    private WebView webView;
    private BackPressCloseHandler backPressCloseHandler;
    private ComUtils utils;
    /**
     * Set by registerDevice and package-private so tests can join it before reading the database
     * or the recorded requests; it stays null while the permission has never been granted.
     */
    Thread registration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        utils = new ComUtils();
        backPressCloseHandler = new BackPressCloseHandler(this);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                utils.startDownload(this, url, userAgent, contentDisposition, mimeType));

        // linkUrl comes from a tapped push notification.
        String linkUrl = getIntent().getStringExtra("linkUrl");
        // linkUrl is null on an ordinary launch, which falls back to the home page.
        webView.loadUrl(linkUrl != null ? linkUrl : HOME_URL);

        // registerDevice reads the line number, which needs READ_PHONE_STATE, so registration
        // waits for that permission; request code 1 is the one answered below.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            registerDevice();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults (a cancelled request) or a denial leaves the device unregistered
        // for this launch.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            registerDevice();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            backPressCloseHandler.onBackPressed();
        }
    }

    /*
     * 기기 등록: 설정 행, 회원 아이디, 새 토큰 전송, 사용 기록, 읽은 푸시
     */
    private void registerDevice() {
        // Captured before the thread starts; it is null unless the activity was opened from a
        // notification tap.
        String pushIDX = getIntent().getStringExtra("pushIDX");
        registration = new Thread(() -> {
            // try-with-resources closes the helper on the early return and on exceptions as well.
            try (DatabaseHelper myDb = new DatabaseHelper(this)) {
                Cursor cursor = myDb.getAllData();
                // On a first run the table is empty, so a default row is inserted and queried
                // again; MainActivityTest expects that row to read webSend "YES", so no token is
                // sent until one arrives.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    myDb.insertData("", "", 0, 0);
                    cursor = myDb.getAllData();
                }
                cursor.moveToFirst();
                // getColumnIndexOrThrow throws on a missing column, which lands in the catch below
                // and ends registration.
                String webId = cursor.getString(cursor.getColumnIndexOrThrow("webId"));
                String token = cursor.getString(cursor.getColumnIndexOrThrow("webToken"));
                String webSend = cursor.getString(cursor.getColumnIndexOrThrow("webSend"));
                cursor.close();

                String mobile = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
                ApiInterface api = ApiClient.getClient().create(ApiInterface.class);

                // Example from MainActivityTest: on a first start getUserID for 01012345678
                // answers u7, which is stored, so later starts skip this lookup.
                if (webId.isEmpty()) {
                    Users user = api.getUserID("getUserID", mobile).execute().body();
                    // A FAIL reply carries no userId, so the thread returns before anything is
                    // stored and before any further request; the test for an unknown number
                    // expects exactly one request.
                    if (user == null || user.getUserId() == null || user.getUserId().isEmpty()) {
                        ComUtils.logMsg("getUserID Error", "no userId for " + mobile, 'Y');
                        return;
                    }
                    webId = user.getUserId();
                    // updateData takes webId, webToken, webSend, webTime and tokenTime in that
                    // order; the tests show that empty strings and zeros leave those columns as
                    // they are.
                    myDb.updateData(webId, "", "", 0, 0);
                }

                // "NO" marks a token stored by MyFirebaseMessagingService.onNewToken that the
                // server has not accepted yet; only an OK reply flips it to "YES" and stamps
                // tokenTime, so a failed send is tried again on the next start.
                if (webSend.equals("NO")) {
                    Users sent = api.sendData("sendData", mobile, webId, token, "android").execute().body();
                    if (sent != null && "OK".equals(sent.getResult())) {
                        myDb.updateData("", "", "YES", 0, utils.getUnixTime());
                    }
                }

                // Sent on every registration that knows a member id, even with an empty token; the
                // reply is not read, and webTime is stamped once the call returns without
                // throwing.
                api.useData("useData", webId, token).execute();
                myDb.updateData("", "", "", utils.getUnixTime(), 0);

                if (pushIDX != null) {
                    api.pushData("pushData", webId, token, pushIDX).execute();
                }
            } catch (Exception e) {
                // Any failure ends the thread after logging; rows already written stay as they
                // are.
                ComUtils.logMsg("registerDevice Error", "" + e.getMessage(), 'Y');
            }
        });
        registration.start();
    }
}
