package com.daldalia.ksdtip.util;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Counts down on a button, showing the seconds left, then presses it: the login screen's auto login.
 */
public class CountDownButtonTimer extends CountDownTimer {
    private final Button button;

    public CountDownButtonTimer(Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setText((millisUntilFinished + 500) / 1000 + " 秒后自动登录");
    }

    @Override
    public void onFinish() {
        button.setText("登  录");
        button.performClick();
    }
}
