/*
 * Runs on the UI thread when the backup config server replies with an unrecognised id. This ends
 * the attempt, so it restores the login button label and shows a toast.
 */
package com.daldalia.ksdtip.activity;

import android.widget.Toast;

class NetworkErrorNotifier implements Runnable {
    final ServerConfigTask task;

    NetworkErrorNotifier(ServerConfigTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.activity.loginButton.setText("登  录");
        Toast.makeText(task.listener.activity, "网络问题，请稍后再试",
                Toast.LENGTH_SHORT).show();
    }
}
