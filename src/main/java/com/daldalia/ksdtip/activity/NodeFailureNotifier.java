/*
 * Posted when the main config server replies with an unrecognised id. It only shows a toast and
 * leaves the button label alone, since the backup server is tried next.
 */
package com.daldalia.ksdtip.activity;

import android.widget.Toast;

class NodeFailureNotifier implements Runnable {
    final ServerConfigTask task;

    NodeFailureNotifier(ServerConfigTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.listener.activity, "网络节点故障，正在登录其它节点...",
                Toast.LENGTH_SHORT).show();
    }
}
