package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;

class ForceLoginDismissListener implements DialogInterface.OnDismissListener {
    final ForceLoginDialogRunnable dialog;

    ForceLoginDismissListener(ForceLoginDialogRunnable resultRunnable) {
        this.dialog = resultRunnable;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog.result.listener.activity.loginButton.setText("登  录");
    }
}
