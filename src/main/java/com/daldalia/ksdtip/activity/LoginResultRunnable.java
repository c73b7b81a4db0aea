/*
 * Applies a login reply on the UI thread. With id "ok" it saves or clears the remembered
 * credentials and copies the session values into AppController. It then continues to
 * SplashActivity, or, when exceedSim is "1", shows the force-login dialog first. Every other id
 * restores the login button label and shows a toast chosen by the code.
 */
package com.daldalia.ksdtip.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import com.daldalia.ksdtip.AppController;

class LoginResultRunnable implements Runnable {
    final LoginClickListener listener;
    final String resultCode;
    final String remainStr;
    final String secMobile;
    final String validityValue;
    final String exceedSim;
    final String lineUpdateTime;

    LoginResultRunnable(LoginClickListener listener, String resultCode, String remainStr, String secMobile, String validityValue, String exceedSim, String lineUpdateTime) {
        this.listener = listener;
        this.resultCode = resultCode;
        this.remainStr = remainStr;
        this.secMobile = secMobile;
        this.validityValue = validityValue;
        this.exceedSim = exceedSim;
        this.lineUpdateTime = lineUpdateTime;
    }

    @Override
    public void run() {
        if (resultCode.equals("ok")) {
            // Credentials are read again from the input fields here rather than taken from the
            // request, so any edits made while the request ran are what gets stored.
            String usName = listener.activity.usernameInput.getText().toString().trim();
            String usPsw = listener.activity.passwordInput.getText().toString().trim();
            SharedPreferences.Editor editor = listener.preferences.edit();
            if (listener.rememberCheck.isChecked()) {
                editor.putBoolean("rememberpwd", true);
                editor.putString("username", usName);
                String passBase64 = Base64.encodeToString(usPsw.getBytes(), Base64.DEFAULT);
                editor.putString("password", passBase64);
            } else {
                // clear() removes every key in the default preferences file, not only rememberpwd,
                // username and password.
                editor.clear();
            }
            editor.apply();
            AppController application = (AppController) listener.activity.getApplicationContext();
            application.setUsername(listener.activity.usernameInput.getText().toString().trim());
            application.setPassword(listener.activity.passwordInput.getText().toString().trim());
            application.setRemainStr(remainStr);
            application.setSecMobile(secMobile);
            application.setValidityValue(validityValue);
            if(exceedSim.equals("1")) {
                // This already runs on the UI thread, so runOnUiThread runs the dialog runnable
                // immediately.
                listener.activity.runOnUiThread(new ForceLoginDialogRunnable(this));
            }else {
                Intent intent = new Intent(listener.activity, SplashActivity.class);
                listener.activity.startActivity(intent);
                listener.activity.finish();
            }
            // Runs after either branch, so the session is marked as logged in even while the
            // force-login dialog is still open.
            application.setLoggedIn(true);
            application.setLineUpdateTime(lineUpdateTime);
        } else {
            // Codes "0" to "5" each have their own message; any other id gets the generic failure
            // toast.
            if (resultCode.equals("0")) {
                listener.activity.loginButton.setText("登  录");
                Toast.makeText(listener.activity, "用户信息错误", Toast.LENGTH_SHORT).show();
            } else if (resultCode.equals("1")) {
                listener.activity.loginButton.setText("登  录");
                Toast.makeText(listener.activity, "此用户无法使用此APP", Toast.LENGTH_SHORT).show();
            } else if (resultCode.equals("2")) {
                listener.activity.loginButton.setText("登  录");
                Toast.makeText(listener.activity, "密码错误", Toast.LENGTH_SHORT).show();
            } else if (resultCode.equals("3")) {
                listener.activity.loginButton.setText("登  录");
                Toast.makeText(listener.activity, "用户不存在", Toast.LENGTH_SHORT).show();
            } else if (resultCode.equals("4")) {
                listener.activity.loginButton.setText("登  录");
                Toast.makeText(listener.activity, "信息校验错误", Toast.LENGTH_SHORT).show();
            } else if (resultCode.equals("5")) {
                listener.activity.loginButton.setText("登  录");
                Toast.makeText(listener.activity, "线路信息错误", Toast.LENGTH_SHORT).show();
            } else {
                listener.activity.loginButton.setText("登  录");
                Toast.makeText(listener.activity, "登录失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
