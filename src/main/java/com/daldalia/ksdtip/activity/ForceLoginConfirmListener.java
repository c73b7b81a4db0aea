/*
 * Handles the force-login dialog's positive button by opening SplashActivity and finishing the
 * login activity. LoginResultRunnable already stored the session values in AppController before
 * the dialog appeared.
 */
package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;
import android.content.Intent;

class ForceLoginConfirmListener implements DialogInterface.OnClickListener {
    final ForceLoginDialogRunnable runnable;

    ForceLoginConfirmListener(ForceLoginDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(runnable.result.listener.activity, SplashActivity.class);
        runnable.result.listener.activity.startActivity(intent);
        runnable.result.listener.activity.finish();
    }
}
