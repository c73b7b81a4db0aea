package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;

class ForceLoginCancelListener implements DialogInterface.OnClickListener {
    final ForceLoginDialogRunnable dialog;

    ForceLoginCancelListener(ForceLoginDialogRunnable resultRunnable) {
        this.dialog = resultRunnable;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        dialog.result.listener.activity.loginButton.setText("登  录");
    }
}
