/*
 * Starts a login when the button is tapped and links the steps that follow. A ServerConfigTask
 * thread fetches the config and then calls startLogin, which runs LoginRequestTask on another
 * thread; its result comes back through onLoginResponse to LoginResultRunnable on the UI thread.
 * The fields give those helpers the activity, AppController, preferences and remember box.
 */
package com.daldalia.ksdtip.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.daldalia.ksdtip.AppController;

class LoginClickListener implements View.OnClickListener {
    final SharedPreferences preferences;
    final CheckBox rememberCheck;
    final AppController controller;
    final LoginActivity activity;
    LoginClickListener(LoginActivity activity, AppController controller, SharedPreferences preferences, CheckBox rememberCheck) {
        this.activity = activity;
        this.controller = controller;
        this.preferences = preferences;
        this.rememberCheck = rememberCheck;
    }

    final void startLogin(final String user, final String pass) {
        new Thread(new LoginRequestTask(this, user, pass)).start();
    }

    /**
     * The parameter order differs from LoginResultRunnable's constructor, which takes exceedSim
     * before lineUpdateTime, so this call swaps the last two to match.
     */
    final void onLoginResponse(String resultCode, String remainStr, String secMobile, String validityValue, String lineUpdateTime, String exceedSim) {
        activity.runOnUiThread(new LoginResultRunnable(this, resultCode, remainStr, secMobile, validityValue, exceedSim, lineUpdateTime));
    }

    @Override
    public void onClick(View view) {
        // The agreement check comes first, so empty fields are reported only once it is accepted.
        // Inputs are trimmed, so whitespace-only input counts as empty.
        if (!activity.agreementCheck.isChecked()) {
            Toast.makeText(activity, "请阅读并同意《用户协议和隐私政策》", Toast.LENGTH_SHORT).show();
            activity.agreementCheck.requestFocus();
            return;
        }
        String uname = activity.usernameInput.getText().toString().trim();
        String upass = activity.passwordInput.getText().toString().trim();
        if (uname.length() > 0 && upass.length() > 0) {
            activity.loginButton.setText("正在登录...");
            new Thread(new ServerConfigTask(this, uname, upass)).start();
        } else {
            Toast.makeText(activity, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
            activity.passwordInput.requestFocus();
        }
    }
}
