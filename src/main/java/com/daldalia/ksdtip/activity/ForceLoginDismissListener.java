/*
 * Restores the login button label whenever the force-login dialog closes, whether by either button
 * or by the back key.
 */
package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;

class ForceLoginDismissListener implements DialogInterface.OnDismissListener {
    final ForceLoginDialogRunnable runnable;

    ForceLoginDismissListener(ForceLoginDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        runnable.result.listener.activity.loginButton.setText("登  录");
    }
}
