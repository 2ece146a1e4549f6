/*
 * Gathers small helpers: clock formatting, Unix seconds, file downloads queued through the system
 * DownloadManager, storing a new push token through DatabaseHelper, tagged debug logging, and a
 * blocking wait on a flag. The flag chkVal is per instance and volatile because progressCnt's
 * worker thread writes it while the calling thread reads it.
 */
package com.brivevik.common;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ComUtils {
    private static final String TAG = "MainActivity";
    /**
     * Nothing in this class sets it back to NO, so a later progressCnt call on the same instance
     * finds YES and returns without waiting.
     */
    volatile String chkVal = "NO";
    public String currentTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(new Date());
    }

    /*
     * 파일 다운로드를 위한 메소드
     */
    public void startDownload(Context context, String url, String userAgent, String contentDisposition, String mimeType) {
        try {
            // The name comes from the Content-Disposition header, the URL or the MIME type, and is
            // used as both the notification title and the saved file's name.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

            DownloadManager.Request  request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            request.addRequestHeader("User-Agent", userAgent);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setTitle(fileName);
            request.setDescription("파일 다운로드중...");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);

            Toast.makeText(context, "다운로드 파일 :" + fileName, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any failure, such as a malformed URL, is only logged, so the caller gets no error
            // signal.
            logMsg("startDownload Error", ""+e.getMessage(), 'Y');
        }
    }

    /*
     * 토큰정보 변경시 업데이트를 위한 메서드
     */
    public void tokenUpdate(String token, Context context) throws NullPointerException {
        // A null token throws here, and an empty token writes nothing.
        if (!token.isEmpty()) {
            DatabaseHelper myDb = new DatabaseHelper(context);
            // Empty strings and zero times tell updateData to leave those columns alone, so only
            // webToken and webSend change.
            myDb.updateData("", token, "NO", 0, 0);
            myDb.close();
        }
    }

    public String progressCnt() {
        Thread thread = new Thread() {
            int cnt = 0;

            @Override
            public void run() {
                try {
                    // Trace: cnt goes 0→1→2→3 over the first three one-second sleeps, and the
                    // fourth wake sees 3 and sets YES, so the wait lasts about four seconds.
                    while (chkVal.equals("NO")) {
                        sleep(1000);

                        if (cnt == 3) {
                            cnt = 0;
                            chkVal = "YES";
                        } else {
                            cnt++;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        thread.start();
        try {
            // join makes the method synchronous; if the worker is interrupted, the exception ends
            // its loop and NO can be returned.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return chkVal;
    }

    /*
     * 로그메시지 출력을 위한 메서드
     */
    public static void logMsg(String mode, String msg, char view){
        // Only 'Y' prints; any other char suppresses the line.
        if(view == 'Y'){
            Log.d(TAG, "mode : "+mode+" / "+msg);
        }
    }

    public long getUnixTime() {
        Calendar cal = Calendar.getInstance();
        // Integer division truncates to whole seconds, e.g. 5999 ms gives 5.
        return cal.getTimeInMillis() / 1000;
    }
}
