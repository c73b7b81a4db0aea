/*
 * Posted by LoginRequestTask when the login request throws; it restores the login button label and
 * shows a network error toast.
 */
package com.daldalia.ksdtip.activity;

import android.widget.Toast;

class NetworkExceptionToast implements Runnable {
    final LoginRequestTask task;

    NetworkExceptionToast(LoginRequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.activity.loginButton.setText("登  录");
        Toast.makeText(task.listener.activity, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
    }
}
