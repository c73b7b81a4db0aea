/*
 * Handles the force-login dialog's negative button by restoring the login button label, so the
 * user stays on the login screen and can try again.
 */
package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;

class ForceLoginCancelListener implements DialogInterface.OnClickListener {
    final ForceLoginDialogRunnable runnable;

    ForceLoginCancelListener(ForceLoginDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.result.listener.activity.loginButton.setText("登  录");
    }
}
