/*
 * Handles "later" in the optional update dialog by going ahead with the login, using the
 * credentials ServerConfigTask captured, but only if a config fetch has stored a config.
 */
package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;

class LaterClickListener implements DialogInterface.OnClickListener {
    final UpdateDialogRunnable runnable;

    LaterClickListener(UpdateDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (runnable.task.listener.activity.configLoaded) {
            runnable.task.listener.startLogin(runnable.task.username, runnable.task.password);
        }
    }
}
