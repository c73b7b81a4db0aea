/*
 * Posted when the backup config request throws, which ends the attempt: the login button label is
 * restored and a network fault toast is shown.
 */
package com.daldalia.ksdtip.activity;

import android.widget.Toast;

class NetworkFaultNotifier implements Runnable {
    final ServerConfigTask task;

    NetworkFaultNotifier(ServerConfigTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.activity.loginButton.setText("登  录");
        Toast.makeText(task.listener.activity, "网络故障，请稍后再试.",
                Toast.LENGTH_SHORT).show();
    }
}
