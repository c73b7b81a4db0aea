/*
 * Builds and shows the dialog that LoginResultRunnable raises when the login reply has exceedsim
 * "1". Cancel keeps the user on the login screen, and force login continues to SplashActivity. The
 * dismiss listener resets the button label after either button too, because an AlertDialog closes
 * itself on a button click.
 */
package com.daldalia.ksdtip.activity;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.daldalia.ksdtip.R;

class ForceLoginDialogRunnable implements Runnable {
    final LoginResultRunnable result;
    ForceLoginDialogRunnable(LoginResultRunnable result) {
        this.result = result;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(result.listener.activity);
        AlertDialog dialog = builder.create();
        dialog.setIcon(R.mipmap.ic_launcher);
        // Only outside touches are blocked; the back key can still cancel the dialog, which also
        // reaches the dismiss listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("登录提醒: ");
        dialog.setMessage("连接数已满，请先断开其他终端后再试，也可新增购买后再连接；如是异常卡线请稍等几分钟后再试；强制登陆可能无法连接成功。");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消登录", new ForceLoginCancelListener(this));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "强制登录", new ForceLoginConfirmListener(this));
        dialog.setOnDismissListener(new ForceLoginDismissListener(this));
        dialog.show();
    }
}
