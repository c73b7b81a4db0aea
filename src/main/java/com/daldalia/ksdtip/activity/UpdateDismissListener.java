/*
 * Restores the login button label whenever the version dialog closes, including after either
 * button, since an AlertDialog dismisses itself on a button click.
 */
package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;

class UpdateDismissListener implements DialogInterface.OnDismissListener {
    final UpdateDialogRunnable runnable;

    UpdateDismissListener(UpdateDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        runnable.task.listener.activity.loginButton.setText("登  录");
    }
}
