/*
 * Makes the activity close only after two back presses within two seconds: the first press records
 * the time and shows a toast, and a press inside that window finishes the activity.
 */
package com.brivevik.common;

import android.widget.Toast;

import com.brivevik.MainActivity;

public class BackPressCloseHandler {
    private long backKeyPressedTime = 0;
    private Toast toast;

    private MainActivity activity;

    public BackPressCloseHandler(MainActivity context) {
        this.activity = context;
    }

    //'뒤로'버튼 input 처리
    public void onBackPressed() {
        // A press more than 2000 ms after the recorded one counts as a first press and restarts
        // the window; since the field starts at 0, the very first call always lands here.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            showToast();
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            activity.finish();
            // The toast is always set by now, because some earlier call must have taken the first
            // branch.
            toast.cancel();
        }
    }

    // Toast 메시지를 보여주는 메소드
    private void showToast() {
        toast = Toast.makeText(activity, "[뒤로] 버튼을 한번 더 누르시면 종료가 됩니다.", Toast.LENGTH_LONG);
        toast.show();
    }
}
