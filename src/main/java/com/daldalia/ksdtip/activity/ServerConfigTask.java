/*
 * Runs on a worker thread after a login tap. It fetches the app config from the main server, falls
 * back to the backup server when none was stored, then compares the reported version with the
 * installed one. Config values go into AppController, and success sets the activity's
 * configLoaded. Each failure posts a notifier to the UI thread: main-server failures only warn,
 * while backup failures also reset the button. A different version shows UpdateDialogRunnable; a
 * matching one starts the login through the listener.
 */
package com.daldalia.ksdtip.activity;

import android.text.TextUtils;

import com.daldalia.ksdtip.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

class ServerConfigTask implements Runnable {
    final LoginClickListener listener;
    final String username;
    final String password;

    ServerConfigTask(LoginClickListener listener, String username, String password) {
        this.listener = listener;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // The main server URL comes from a string resource. The request is a form POST with a
            // single checkcode field and 4000 ms connect and read timeouts.
            String config_url = listener.activity.getResources().getString(R.string.url_mainnet);
            connection = (HttpURLConnection) new URL(config_url).openConnection();
            connection.setRequestMethod("POST");//请求方法为POST
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);//读取超时
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");//表单格式提交参数
            String params = "checkcode=" + URLEncoder.encode("YOUR_CHECK_CODE", "utf-8");
            // The character count equals the byte count sent below, because the URL-encoded form
            // is ASCII.
            connection.setRequestProperty("Content-Length", String.valueOf(params.length()));
            connection.setDoOutput(true);
            connection.getOutputStream().write(params.getBytes());
            InputStream inStream = connection.getInputStream();//获取到服务器返回的数据
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, which only removes whitespace between JSON tokens.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            String responseStr = response.toString();
            // A leading byte order mark would make the JSON parser reject the text, so it is
            // removed.
            if (responseStr != null && responseStr.startsWith("\uFEFF")) {
                responseStr = responseStr.substring(1);
            }
            // A non-JSON body, or a missing or non-integer field, throws into the catch below.
            // Setters that already ran keep their values, but configLoaded stays false, so the
            // backup is tried.
            JSONObject configObject = new JSONObject(responseStr);
            String confId = configObject.getString("id");
            if (confId.equals("ok")) {
                listener.controller.setLatestVersion(configObject.getString("version"));
                listener.controller.setForceUpdate(configObject.getString("forceupdate"));
                listener.controller.setIntervalTime(configObject.getInt("intervaltime"));
                listener.controller.setStatusTime(configObject.getInt("statustime"));
                listener.controller.setSysDomainName(configObject.getString("sysdomainname"));
                listener.controller.setSys2DomainName(configObject.getString("sys2domainname"));
                listener.controller.setSys3DomainName(configObject.getString("sys3domainname"));
                listener.controller.setWebDomainName(configObject.getString("webdomainname"));
                listener.controller.setWeb2DomainName(configObject.getString("web2domainname"));
                listener.controller.setWapDomainName(configObject.getString("wapdomainname"));
                listener.controller.setDownloadUrl(configObject.getString("urldownload"));
                listener.controller.setLocalPublicIp(configObject.getString("localpublicip"));
                // Written last, so a true value means all twelve values above were stored.
                listener.activity.configLoaded = true;
            } else if (confId.equals("error")) {
                // Both "error" and an unknown id still fall through to the backup attempt; only
                // the notifier differs, and ConnectionDeniedNotifier also resets the button label.
                listener.activity.runOnUiThread(new ConnectionDeniedNotifier(this));
            } else {
                listener.activity.runOnUiThread(new NodeFailureNotifier(this));
            }
        } catch (Exception ex) {
            listener.activity.runOnUiThread(new NodeFailureToast(this));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Skipped when the main server succeeded, or when configLoaded was already true from an
        // earlier run on this activity, since this task never sets it back to false.
        if (!listener.activity.configLoaded) {
            connection = null;
            try {
                String baknet_url = listener.activity.getResources().getString(R.string.url_baknet);
                connection = (HttpURLConnection) new URL(baknet_url).openConnection();
                connection.setRequestMethod("POST");//请求方法为POST
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);//读取超时
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");//表单格式提交参数
                String params = "checkcode=" + URLEncoder.encode("YOUR_CHECK_CODE", "utf-8");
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
                JSONObject configObject = new JSONObject(responseStr);
                String confId = configObject.getString("id");
                if (confId.equals("ok")) {
                    listener.controller.setLatestVersion(configObject.getString("version"));
                    listener.controller.setForceUpdate(configObject.getString("forceupdate"));
                    listener.controller.setIntervalTime(configObject.getInt("intervaltime"));
                    listener.controller.setStatusTime(configObject.getInt("statustime"));
                    listener.controller.setSysDomainName(configObject.getString("sysdomainname"));
                    listener.controller.setSys2DomainName(configObject.getString("sys2domainname"));
                    listener.controller.setSys3DomainName(configObject.getString("sys3domainname"));
                    listener.controller.setWebDomainName(configObject.getString("webdomainname"));
                    listener.controller.setWeb2DomainName(configObject.getString("web2domainname"));
                    listener.controller.setWapDomainName(configObject.getString("wapdomainname"));
                    listener.controller.setDownloadUrl(configObject.getString("urldownload"));
                    listener.controller.setLocalPublicIp(configObject.getString("localpublicip"));
                    listener.activity.configLoaded = true;
                } else if (confId.equals("error")) {
                    listener.activity.runOnUiThread(new IllegalConnectionNotifier(this));
                } else {
                    listener.activity.runOnUiThread(new NetworkErrorNotifier(this));
                }
            } catch (Exception exx) {
                listener.activity.runOnUiThread(new NetworkFaultNotifier(this));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // The version check runs whether or not a config loaded, so getLatestVersion may hold a
        // value from an earlier fetch. The versions are compared as strings, so any difference,
        // such as "1.2" against "1.3", shows the update dialog.
        String newVersion = listener.controller.getLatestVersion();
        // If either version is null or empty, neither branch runs, so no login starts and no
        // update dialog appears.
        if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(LoginActivity.getAppVersion(listener.activity))) {
            if (!newVersion.equals(LoginActivity.getAppVersion(listener.activity))) {
                listener.activity.runOnUiThread(new UpdateDialogRunnable(this));
            } else if (listener.activity.configLoaded) {
                // The credentials are the trimmed values captured when the button was tapped.
                listener.startLogin(username, password);
            }
        }
    }
}
