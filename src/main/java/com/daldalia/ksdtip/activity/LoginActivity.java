/*
 * Hosts the login screen: it restores remembered credentials and checkbox states, wires the links
 * and gives the login button to LoginClickListener, which drives the config, update and login
 * chain on worker threads. The activity holds the state those helpers share: the view fields,
 * configLoaded and the download progressDialog. When an update is accepted, showDownloadProgress
 * creates the dialog, startApkDownload gets storage permission where needed, and ApkDownloader
 * fetches the APK and passes it to installApk. fetchServerConfig is a silent copy of the config
 * fetch, run before the agreement screen opens.
 */
package com.daldalia.ksdtip.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.daldalia.ksdtip.AppController;
import com.daldalia.ksdtip.R;
import com.daldalia.ksdtip.util.CountDownButtonTimer;
import com.daldalia.ksdtip.util.LoginSettings;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Its label doubles as status: LoginClickListener sets "正在登录..." when a request starts, and
     * every path that ends an attempt puts "登  录" back.
     */
    Button loginButton;
    CheckBox autoLoginCheck;
    TextView registerView;
    TextView forgotView;
    TextView contactView;
    TextView rememberLabel;
    TextView autoLoginLabel;
    EditText usernameInput;
    EditText passwordInput;
    CheckBox agreementCheck;
    TextView agreementText;
    /**
     * Started in onCreate only when auto-login is enabled and no session is active.
     */
    CountDownButtonTimer countDownTimer;


    /**
     * Becomes true once a config reply with id "ok" has been fully stored. It is written from
     * worker threads in fetchServerConfig and ServerConfigTask, and read by ServerConfigTask and
     * LaterClickListener to decide whether login may go ahead. A true value left by an earlier
     * fetch also makes ServerConfigTask skip its backup server.
     */
    boolean configLoaded = false;
    /**
     * Created by showDownloadProgress and shared with ApkDownloader and
     * onRequestPermissionsResult, so it must exist before startApkDownload runs.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the canRequestPackageInstalls result from the last download on API levels above O.
     */
    private boolean installAllowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final AppController application = (AppController) getApplicationContext();
        // finish() only schedules the close, so the setup below still runs; the countdown further
        // down repeats the isLoggedIn check so it does not start for an existing session.
        if (application.isLoggedIn()) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }

        loginButton = findViewById(R.id.btnlogin);

        registerView = findViewById(R.id.btnreg);
        forgotView = findViewById(R.id.btnpass);
        contactView = findViewById(R.id.btncontact);
        usernameInput = findViewById(R.id.uname);
        passwordInput = findViewById(R.id.upass);
        autoLoginCheck = findViewById(R.id.autologinbtn);
        rememberLabel = findViewById(R.id.textViewremember);
        autoLoginLabel = findViewById(R.id.textViewauto);

        agreementCheck = findViewById(R.id.lagreementcheck);
        // The agreement and auto-login states come from LoginSettings, while the remembered
        // credentials below come from the default SharedPreferences that LoginResultRunnable
        // writes.
        agreementCheck.setChecked(LoginSettings.isAgreementAccepted());

        agreementText = findViewById(R.id.lagreementtxt);
        agreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //设置下划线
        autoLoginCheck.setChecked(LoginSettings.isAutoLogin());

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean rememberpwd = preferences.getBoolean("rememberpwd", false);
        // Kept as a final local, not a field, so the label listener and LoginClickListener can
        // reach it.
        final CheckBox rememberCheck = findViewById(R.id.rememberpwd);
        // These three keys are written by LoginResultRunnable after a successful login. The
        // password was stored as Base64 of its bytes, so decoding reverses that, e.g. "YWJj"
        // becomes "abc".
        if (rememberpwd) {
            usernameInput.setText(preferences.getString("username", ""));
            String passbase64 = preferences.getString("password", "");
            byte[] passBytes = Base64.decode(passbase64, Base64.DEFAULT);//进行解码
            String pass = new String(passBytes);//得到解码后的pass字符
            passwordInput.setText(pass);
            rememberCheck.setChecked(true);
        }
        // Each toggle is saved at once, so the stored choice changes even if no login follows.
        autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
                LoginSettings.setAutoLogin(isChecked);
            }
        });
        agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
                LoginSettings.setAgreementAccepted(isChecked);
            }
        });
        countDownTimer = new CountDownButtonTimer(loginButton, 6000, 1000);
        if (!application.isLoggedIn() && LoginSettings.isAutoLogin()) {
            countDownTimer.start();
        }
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a background config fetch and opens the agreement screen right away
                // without waiting for it. The fetch fills AppController and configLoaded without
                // any visible result.
                fetchServerConfig();
                Intent agreementIntent = new Intent(LoginActivity.this, AgreementActivity.class);
                startActivity(agreementIntent);
            }
        });
        rememberLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick toggles the box as a real tap would. The remember box has no change
                // listener and is only read when a login succeeds.
                rememberCheck.performClick();
            }
        });
        autoLoginLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoLoginCheck.performClick();
            }
        });
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ForgotActivity.class);
                startActivity(intent);
            }
        });

        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the chat link only if the handling app's package is found; otherwise a
                // toast says it is not installed.
                if (isAppInstalled(LoginActivity.this, "com.tencent.mobileqq")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789")));
                } else {
                    Toast.makeText(LoginActivity.this, "本机未安装QQ应用",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // All login work starts from this listener. It receives the preferences and the remember
        // box so that LoginResultRunnable can save credentials after a success.
        this.loginButton.setOnClickListener(new LoginClickListener(this,application,preferences,rememberCheck));
    }

    /**
     * Downloads the APK at AppController.getApkUrl() on a worker thread, shows progress in
     * kilobytes on the shared dialog, then starts installation. An IOException is printed and the
     * dialog is dismissed with nothing installed.
     */
    private class ApkDownloader implements Runnable {
        FileOutputStream output;
        InputStream input;
        private String tag;
        private ProgressDialog progressDialog;

        public ApkDownloader(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            final AppController application = (AppController) getApplicationContext();
            String urlStr = application.getApkUrl();
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.connectTimeout(15, TimeUnit.SECONDS);
            builder.readTimeout(15, TimeUnit.SECONDS);
            builder.writeTimeout(15, TimeUnit.SECONDS);
            OkHttpClient okHttpClient = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.get();
            requestBuilder.url(urlStr);
            Request request = requestBuilder.build();
            try {
                // execute() blocks this worker thread. A non-2xx response skips the whole download
                // and falls through to dismissing the dialog.
                Response apkResponse = okHttpClient.newCall(request).execute();
                //响应结果
                if (apkResponse.isSuccessful()) {
                    Log.d(tag, "开始下载apk");
                    // This is the body size in bytes, but the dialog works in KB: a 5,242,880-byte
                    // body gives a max of 5120 and a title of 5.00M.
                    long total = apkResponse.body().contentLength();
                    //设置进度条的最大值
                    progressDialog.setMax((int) total/1024);
                    // The title is set through runOnUiThread, which captures total as an
                    // effectively final local.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            double totalSize = total / 1024L / 1024.0;
                            progressDialog.setTitle("正在下载更新...  (" + String.format("%.2f",totalSize) + "M)");
                        }
                    });
                    // The file is named by the current milliseconds, so each download writes a new
                    // file in the app's external Downloads folder instead of replacing an older
                    // one.
                    File saveApk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), System.currentTimeMillis() + ".apk");
                    output = new FileOutputStream(saveApk);
                    input = apkResponse.body().byteStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    int progress = 0;
                    // Copies the body in 1024-byte chunks. progress counts bytes and is shown in
                    // whole KB, e.g. after 3000 bytes the dialog shows 2.
                    while ((len = input.read(buffer)) != -1) {
                        try {
                            // sleep(0) is the only call in this block that throws
                            // InterruptedException, which the inner catch handles. A failed write
                            // still throws IOException to the outer catch and ends the loop.
                            Thread.sleep(0);
                            output.write(buffer, 0, len);
                            output.flush();
                            progress  += len ;
                            progressDialog.setProgress(progress /1024);
                        }catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                    // Above Android O the user may have to allow package installs. When that is
                    // not allowed, the settings screen is opened first, and every branch ends in
                    // installApk with the saved file.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {//8.0以上设置安装权限提示
                        installAllowed = getPackageManager().canRequestPackageInstalls();
                        if (!installAllowed) {
                            Intent unknownIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName()));
                            unknownIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(unknownIntent);
                            installApk(saveApk);
                        } else {
                            installApk(saveApk);
                        }
                    } else {
                        installApk(saveApk);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (input != null){
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    input = null;
                }
                if (output != null){
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    output = null;
                }
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Repeats ServerConfigTask's main-then-backup config fetch on its own thread, storing the
     * result in AppController and configLoaded. Its failure branches post runnables with empty
     * bodies, so nothing is shown, and no version check or login follows.
     */
    private void fetchServerConfig() {
        final AppController application = (AppController) getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String config_url = getResources().getString(R.string.url_mainnet);
                    connection = (HttpURLConnection) new URL(config_url).openConnection();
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
                    // A leading byte order mark would make the JSON parser reject the text, so it
                    // is removed.
                    if (responseStr != null && responseStr.startsWith("\uFEFF")) {
                        responseStr = responseStr.substring(1);
                    }
                    // getString and getInt throw when a key is missing or cannot be converted,
                    // which lands in the catch. Setters that ran before the failing key keep their
                    // values, while configLoaded stays false.
                    JSONObject configObject = new JSONObject(responseStr);
                    String confId = configObject.getString("id");
                    if (confId.equals("ok")) {
                        application.setLatestVersion(configObject.getString("version"));
                        application.setForceUpdate(configObject.getString("forceupdate"));
                        application.setIntervalTime(configObject.getInt("intervaltime"));
                        application.setStatusTime(configObject.getInt("statustime"));
                        application.setSysDomainName(configObject.getString("sysdomainname"));
                        application.setSys2DomainName(configObject.getString("sys2domainname"));
                        application.setSys3DomainName(configObject.getString("sys3domainname"));
                        application.setWebDomainName(configObject.getString("webdomainname"));
                        application.setWeb2DomainName(configObject.getString("web2domainname"));
                        application.setWapDomainName(configObject.getString("wapdomainname"));
                        application.setDownloadUrl(configObject.getString("urldownload"));
                        application.setLocalPublicIp(configObject.getString("localpublicip"));
                        // Set last, after all twelve setters succeeded, so a true value means
                        // every field was stored.
                        configLoaded = true;
                    } else if (confId.equals("error")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // The backup URL is tried only when the main attempt stored no config, whether the
                // server refused or the request failed.
                if (!configLoaded) {
                    connection = null;
                    try {
                        String baknet_url = getResources().getString(R.string.url_baknet);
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
                            application.setLatestVersion(configObject.getString("version"));
                            application.setForceUpdate(configObject.getString("forceupdate"));
                            application.setIntervalTime(configObject.getInt("intervaltime"));
                            application.setStatusTime(configObject.getInt("statustime"));
                            application.setSysDomainName(configObject.getString("sysdomainname"));
                            application.setSys2DomainName(configObject.getString("sys2domainname"));
                            application.setSys3DomainName(configObject.getString("sys3domainname"));
                            application.setWebDomainName(configObject.getString("webdomainname"));
                            application.setWeb2DomainName(configObject.getString("web2domainname"));
                            application.setWapDomainName(configObject.getString("wapdomainname"));
                            application.setDownloadUrl(configObject.getString("urldownload"));
                            application.setLocalPublicIp(configObject.getString("localpublicip"));
                            configLoaded = true;
                        } else if (confId.equals("error")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    } catch (Exception exx) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the installed versionName, or null if the package lookup fails. Callers guard with
     * TextUtils.isEmpty, which treats null as empty.
     */
    public static String getAppVersion(Context context) {
        String versionName = null;
        //获取包管理器
        PackageManager packageManager = context.getPackageManager();
        //获取包信息
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            //返回版本号
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * A null or empty name returns false without a lookup. Otherwise a NameNotFoundException from
     * the package manager means the app is not installed.
     */
    public boolean isAppInstalled(Context context, String packagename) {
        if (packagename == null || "".equals(packagename)) {
            return false;
        }
        try {
            // MATCH_UNINSTALLED_PACKAGES also matches packages that were removed with their data
            // kept, so those count as installed.
            context.getPackageManager().getApplicationInfo(packagename, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or "" for
     * null or empty input. Each byte is masked to 0..255 and padded to two digits, e.g. byte 5
     * gives "05" and byte -1 gives "ff". LoginRequestTask relies on the fixed 32-character length.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string))
            return "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            StringBuilder result = new StringBuilder();
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result.append(temp);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void finish(){
        super.finish();
    }

    /**
     * Request code 6 matches the one sent by startApkDownload. Only one permission is requested,
     * so grantResults[0] is its answer, and an empty array from an interrupted request takes the
     * denied branch.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 6:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Thread(new ApkDownloader(progressDialog)).start();//下载
                } else {
                    Toast.makeText(this, "没有权限去下载内容", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * From Android N a plain file URI cannot be passed to another app, so the file is shared
     * through FileProvider with a read grant. The authority, packageName + ".fileprovider", must
     * match the provider declared in the manifest. Failures are printed and no installer opens.
     */
    private void installApk(File file) {
        try {
            Uri uri;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
                intent.setAction(Intent.ACTION_VIEW);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Must run on the UI thread. It sets progressDialog before startApkDownload, because the
     * downloader and the permission callback both use it; the number format shows progress and
     * max, which ApkDownloader sets in KB.
     */
    final void showDownloadProgress(){
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("正在下载更新...");
        progressDialog.setProgressNumberFormat("%1d Kb /%2d Kb");//设置ProgressDialog 提示信息格式
        progressDialog.setCancelable(false);
        progressDialog.show();
        startApkDownload();
    }

    /**
     * Only API levels 24 to 32 check the storage permission. If it is missing, the download waits
     * for onRequestPermissionsResult with request code 6; otherwise it starts on a new thread
     * right away.
     */
    private void startApkDownload() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {//判断大于6.0、小于13才去申请权限(13起此权限总被拒绝)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
            } else {
                new Thread(new ApkDownloader(progressDialog)).start();//下载
            }
        } else {
            new Thread(new ApkDownloader(progressDialog)).start();//下载
        }
    }
}
