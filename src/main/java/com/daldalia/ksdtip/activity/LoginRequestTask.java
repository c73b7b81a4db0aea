/*
 * Sends the login form on a worker thread and passes the parsed reply to
 * LoginClickListener.onLoginResponse. The URL comes from the login string resource with its
 * sys_domainname token replaced by AppController's login domain. The body carries the username,
 * the password and a secstr derived from the username. Any exception, including a non-JSON reply,
 * posts NetworkExceptionToast instead.
 */
package com.daldalia.ksdtip.activity;

import com.daldalia.ksdtip.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

class LoginRequestTask implements Runnable {
    final LoginClickListener listener;
    final String username;
    final String password;

    LoginRequestTask(LoginClickListener listener, String username, String password) {
        this.listener = listener;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // Takes characters 6 to 11 of the username's 32-character MD5 hex, hashes those six
            // characters again and keeps characters 8 to 13, giving six hex characters. The
            // username is non-empty here because LoginClickListener rejects blank input; md5 of ""
            // returns "" and the substring call would throw.
            final String secstr = LoginActivity.md5(LoginActivity.md5(username).substring(6, 12)).substring(8, 14);
            String login_url = listener.activity.getResources().getString(R.string.url_login).replace("sys_domainname", listener.controller.getLoginDomain());
            connection = (HttpURLConnection) new URL(login_url).openConnection();
            connection.setRequestMethod("POST");//请求方法为POST
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);//读取超时
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");//表单格式提交参数
            StringBuilder sb = new StringBuilder();
            sb.append("UserID=").append(URLEncoder.encode(username, "utf-8"));
            sb.append("&").append("Upassword=").append(URLEncoder.encode(password, "utf-8"));
            sb.append("&").append("secstr=").append(URLEncoder.encode(secstr, "utf-8"));
            String params = sb.toString();
            // The character count equals the byte count sent below, because every value is
            // URL-encoded to ASCII.
            connection.setRequestProperty("Content-Length", String.valueOf(params.length()));
            connection.setDoOutput(true);
            connection.getOutputStream().write(params.getBytes());
            InputStream inStream = connection.getInputStream();//获取到服务器返回的数据
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            String responseStr = response.toString();
            if (responseStr != null && responseStr.startsWith("\uFEFF")) {
                responseStr = responseStr.substring(1);
            }
            JSONObject jsonObject = new JSONObject(responseStr);
            // For any id other than "ok" the five detail fields stay empty strings;
            // LoginResultRunnable then reads only resultCode.
            String resultCode = jsonObject.getString("id");
            String remainStr = "";
            String secMobile = "";
            String exceedSim = "";
            String validityValue = "";
            String lineUpdateTime = "";
            if (resultCode.equals("ok")) {
                remainStr = jsonObject.getString("remainstr");
                secMobile = jsonObject.getString("secmobile");
                exceedSim = jsonObject.getString("exceedsim");
                validityValue = jsonObject.getString("validityvalue");
                lineUpdateTime = jsonObject.getString("lineupdatetime");
            }
            listener.onLoginResponse(resultCode, remainStr, secMobile, validityValue, lineUpdateTime, exceedSim);
        } catch (Exception ex) {
            listener.activity.runOnUiThread(new NetworkExceptionToast(this));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
