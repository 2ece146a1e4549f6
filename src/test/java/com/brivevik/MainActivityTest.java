/*
 * Checks MainActivity under Robolectric, with the school server replaced by a MockWebServer that
 * setUp points ApiClient at through the server.url property. start queues one reply per expected
 * request, launches the activity and joins its registration thread. Each test can then read the
 * recorded requests in order and the settings row through row(). The tests cover the loaded page,
 * the permission request, back handling, downloads, token sending across two launches and an
 * unknown number.
 */
package com.brivevik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.brivevik.common.ComUtils;
import com.brivevik.common.DatabaseHelper;
import com.brivevik.common.MyFirebaseMessagingService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One reply serves every mode: getUserID reads userId, and the other calls look only at
     * result.
     */
    private static final String OK = "{\"result\":\"OK\",\"userId\":\"u7\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // ApiClient reads this property on each getClient call, so it must be set before any
        // launch.
        System.setProperty("server.url", server.url("/").toString());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
    }

    private MainActivity start(Intent intent, String... replies) throws Exception {
        for (String reply : replies) {
            // MockWebServer answers requests in the order the replies were queued, so the count
            // and order must match the calls registration makes.
            server.enqueue(new MockResponse().setBody(reply));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Joined so that requests and database writes are finished before the test asserts.
        activity.registration.join();
        return activity;
    }

    // idx, webId, webToken, webSend, webTime, tokenTime
    private String[] row() {
        // Values are read as strings, so numeric columns compare as text, with "0" meaning a time
        // not yet stamped.
        try (Cursor cursor = new DatabaseHelper(app).getAllData()) {
            cursor.moveToFirst();
            String[] values = new String[6];
            for (int i = 0; i < 6; i++) {
                values[i] = cursor.getString(i);
            }
            return values;
        }
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void homePageLoadsAndAsksForThePhoneState() {
        // With the permission denied no thread is created, so the activity is built directly
        // rather than through start, which would join a null thread.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("https://m.sample-school.example/", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void tappedPushOpensItsLinkAndReportsTheRead() throws Exception {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("linkUrl", "https://m.sample-school.example/notice/12").putExtra("pushIDX", "12");
        // Three replies cover getUserID, useData and pushData; no sendData happens because the new
        // row reads webSend "YES".
        MainActivity activity = start(intent, OK, OK, OK);

        assertEquals("https://m.sample-school.example/notice/12", shadowOf(webView(activity)).getLastLoadedUrl());
        // The first two requests, getUserID and useData, are skipped to reach pushData.
        server.takeRequest();
        server.takeRequest();
        // The token is empty because no token has arrived in this test.
        assertEquals("mode=pushData&userId=u7&token=&push_idx=12", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void backGoesThroughHistoryThenTwoPressesWithinTwoSecondsExit() throws Exception {
        MainActivity activity = start(new Intent(app, MainActivity.class), OK, OK);
        // After these two entries the current page is /next, so the first back press has a page to
        // return to.
        shadowOf(webView(activity)).pushEntryToHistory("https://m.sample-school.example/");
        shadowOf(webView(activity)).pushEntryToHistory("https://m.sample-school.example/next");

        activity.onBackPressed();
        assertEquals("https://m.sample-school.example/", webView(activity).getUrl());
        assertNull(ShadowToast.getLatestToast());

        // History is used up, so this press reaches BackPressCloseHandler, which only warns with a
        // toast.
        activity.onBackPressed();
        assertEquals("[뒤로] 버튼을 한번 더 누르시면 종료가 됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Waiting 2.1 seconds lets the window run out, so the next press warns again, and a fourth
        // press straight after it finishes the activity.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadLinkQueuesTheFile() throws Exception {
        MainActivity activity = start(new Intent(app, MainActivity.class), OK, OK);
        // Passes a user agent, a content disposition naming plan.pdf, a mime type and a length to
        // the listener the activity installed.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("https://m.sample-school.example/files/plan",
                "SchoolAgent/1", "attachment; filename=\"plan.pdf\"", "application/pdf", 10);

        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        // The page's user agent travels as a request header, the file name is taken from the
        // content disposition, and the toast names the file.
        assertEquals(android.util.Pair.create("User-Agent", "SchoolAgent/1"), shadowOf(request).getRequestHeaders().get(0));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/plan.pdf"));
        assertEquals("다운로드 파일 :plan.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressCntAnswersYesOnceCounted() {
        // A freshly made ComUtils answers "YES".
        assertEquals("YES", new ComUtils().progressCnt());
    }

    @Test
    public void startRegistersTheDeviceAndSendsANewToken() throws Exception {
        // Two replies cover getUserID and useData; with webSend "YES" on the new row, sendData is
        // not called.
        start(new Intent(app, MainActivity.class), OK, OK);
        // getUserID goes out as a GET with a query string, while the other modes send form bodies.
        assertEquals("GET /notiExec.asp?mode=getUserID&mobile=01012345678 HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("mode=useData&userId=u7&token=", server.takeRequest().getBody().readUtf8());
        String[] first = row();
        assertEquals("u7", first[1]);
        // webTime is stamped by the useData step.
        assertNotEquals("0", first[4]);

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("tok-1");
        // The empty second token does not replace tok-1: the row keeps tok-1 with webSend "NO",
        // leaves webTime as it was and keeps tokenTime at 0.
        service.onNewToken("");
        assertArrayEquals(new String[]{"1", "u7", "tok-1", "NO", first[4], "0"}, row());

        // On the second launch the stored id skips getUserID, so the two replies answer sendData
        // and then useData.
        start(new Intent(app, MainActivity.class), OK, OK);
        assertEquals("mode=sendData&mobile=01012345678&userId=u7&token=tok-1&device=android", server.takeRequest().getBody().readUtf8());
        assertEquals("mode=useData&userId=u7&token=tok-1", server.takeRequest().getBody().readUtf8());
        assertEquals("YES", row()[3]);
        // The OK reply to sendData also stamps tokenTime.
        assertNotEquals("0", row()[5]);
    }

    @Test
    public void unknownNumberStoresNothing() throws Exception {
        // The reply has no userId, so registration stops after this single request.
        start(new Intent(app, MainActivity.class), "{\"result\":\"FAIL\"}");

        assertEquals(1, server.getRequestCount());
        // Only the default row remains, with webSend "YES" and both times at 0.
        assertArrayEquals(new String[]{"1", "", "", "YES", "0", "0"}, row());
    }
}
