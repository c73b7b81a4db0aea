/*
 * Handles "update now" in the version dialog: it restores the login button label and starts the
 * APK download through showDownloadProgress, without logging in.
 */
package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
    final UpdateDialogRunnable runnable;

    UpdateConfirmListener(UpdateDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.task.listener.activity.loginButton.setText("登  录");
        runnable.task.listener.activity.showDownloadProgress();
    }
}
