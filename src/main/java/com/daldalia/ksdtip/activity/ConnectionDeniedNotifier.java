/*
 * Runs on the UI thread when the main config server replies with id "error". It restores the login
 * button label and shows a toast, and the backup server is still tried afterwards.
 */
package com.daldalia.ksdtip.activity;

import android.widget.Toast;

class ConnectionDeniedNotifier implements Runnable {
    final ServerConfigTask task;

    ConnectionDeniedNotifier(ServerConfigTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.activity.loginButton.setText("登  录");
        Toast.makeText(task.listener.activity, "非法连接已经记录",
                Toast.LENGTH_SHORT).show();
    }
}
