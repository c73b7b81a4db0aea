/*
 * Shows the version dialog on the UI thread with the server's version and the installed one. The
 * update button always appears. A "later" button is added only when forceupdate is "0"; any other
 * value makes the dialog non-cancelable, so the update button is the only way to close it. However
 * the dialog closes, the login button label is restored.
 */
package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.daldalia.ksdtip.R;

class UpdateDialogRunnable implements Runnable {
    final ServerConfigTask task;

    UpdateDialogRunnable(ServerConfigTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(task.listener.activity);
        AlertDialog dialog = builder.create();
        dialog.setIcon(R.mipmap.ic_launcher);

        dialog.setTitle("最新版: " + task.listener.controller.getLatestVersion());
        dialog.setMessage("当前版本: " + LoginActivity.getAppVersion(task.listener.activity) + " 是否现在更新?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "立即更新", new UpdateConfirmListener(this));
        if (task.listener.controller.getForceUpdate().equals("0")) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "下次再说", new LaterClickListener(this));
        } else {
            dialog.setCancelable(false);
        }
        dialog.setOnDismissListener(new UpdateDismissListener(this));
        dialog.show();
    }
}
