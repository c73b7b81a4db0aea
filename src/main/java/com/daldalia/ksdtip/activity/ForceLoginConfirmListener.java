package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;
import android.content.Intent;

class ForceLoginConfirmListener implements DialogInterface.OnClickListener {
    final ForceLoginDialogRunnable dialog;

    ForceLoginConfirmListener(ForceLoginDialogRunnable resultRunnable) {
        this.dialog = resultRunnable;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        Intent intent = new Intent(dialog.result.listener.activity, SplashActivity.class);
        dialog.result.listener.activity.startActivity(intent);
        dialog.result.listener.activity.finish();
    }
}
