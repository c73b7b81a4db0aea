package com.daldalia.ksdtip.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daldalia.ksdtip.AppController;
import com.daldalia.ksdtip.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ServerStub;

/** The jobs that go through the servers, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ServerStub stub;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        stub = new ServerStub(new File("stubs"));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitForStart(LoginActivity activity, Class<?> screen) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(screen.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    private void signIn(String user, String password, boolean remember) {
        activity = LoginScreenTest.launch();
        activity.agreementCheck.setChecked(true);
        ((CheckBox) activity.findViewById(R.id.rememberpwd)).setChecked(remember);
        activity.usernameInput.setText(user);
        activity.passwordInput.setText(password);
        activity.loginButton.performClick();
    }

    /** Restarts the stand-in with one setting changed; the last sign-in is signed out. */
    private void restartWith(String key, String value) throws IOException {
        stub.stop();
        stub.settings().setProperty(key, value);
        stub.start();
        ((AppController) activity.getApplication()).setLoggedIn(false);
    }

    private void waitForToast(String text) throws InterruptedException {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    private static Object valueOf(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private AlertDialog waitForAlert() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses update on Android 6 to 12, which ask for the storage permission, and answers it. */
    private Dialog startUpdate(int answer) throws InterruptedException {
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(6, request.requestedPermissions, new int[] {answer});
        return progress;
    }

    @Test
    public void signsInAndRemembersThePassword() throws Exception {
        stub.start();
        signIn("demo", "demo123", true);
        assertEquals("正在登录...", activity.loginButton.getText().toString());
        waitForStart(activity, SplashActivity.class);
        assertTrue(activity.isFinishing());

        AppController app = (AppController) activity.getApplication();
        assertTrue(app.isLoggedIn());
        String[] names = {"username", "password", "remainStr", "secMobile", "validityValue", "lineUpdateTime"};
        String[] values = {"demo", "demo123", "30天", "138****0000", "2027-12-31", "2026-12-01 08:00:00"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], values[i], valueOf(app, names[i]));
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(preferences.getBoolean("rememberpwd", false));
        assertEquals("demo", preferences.getString("username", null));
        assertEquals("ZGVtbzEyMw==", preferences.getString("password", null).trim());

        app.setLoggedIn(false);
        signIn("demo", "demo123", false);
        waitForStart(activity, SplashActivity.class);
        assertFalse(preferences.contains("rememberpwd"));
        assertFalse(preferences.contains("password"));
    }

    @Test
    public void sendsNothingWithoutAgreementOrCredentials() {
        activity = LoginScreenTest.launch();
        activity.usernameInput.setText("demo");
        activity.passwordInput.setText("demo123");
        activity.loginButton.performClick();
        assertEquals("请阅读并同意《用户协议和隐私政策》", ShadowToast.getTextOfLatestToast());

        activity.agreementCheck.setChecked(true);
        activity.passwordInput.setText(" ");
        activity.loginButton.performClick();
        assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("登  录", activity.loginButton.getText().toString());
    }

    @Test
    public void refusalsShowTheirReasonAndResetTheButton() throws Exception {
        stub.start();
        String[][] cases = {
                {"demo", "wrong", "密码错误"},
                {"nobody", "x", "用户不存在"},
                {"baduser", "pass0", "用户信息错误"},
                {"noapp", "pass1", "此用户无法使用此APP"},
                {"noline", "pass5", "线路信息错误"},
        };
        for (String[] refusal : cases) {
            signIn(refusal[0], refusal[1], false);
            waitForToast(refusal[2]);
            assertEquals("登  录", activity.loginButton.getText().toString());
            assertFalse(((AppController) activity.getApplication()).isLoggedIn());
        }

        restartWith("port", "");
        signIn("demo", "demo123", false);
        waitForToast("网络异常，请稍后再试");
        assertEquals("登  录", activity.loginButton.getText().toString());
    }

    @Test
    public void fallsBackToTheBackupConfigServer() throws Exception {
        stub.settings().setProperty("mainport", "");
        stub.start();
        signIn("demo", "demo123", false);
        waitForStart(activity, SplashActivity.class);
        assertTrue(ShadowToast.showedToast("网络节点故障，正在登录其它节点..."));
        assertEquals("localhost:18082", ((AppController) activity.getApplication()).getLoginDomain());

        restartWith("bakport", "");
        signIn("demo", "demo123", false);
        waitForToast("网络故障，请稍后再试.");
        assertEquals("登  录", activity.loginButton.getText().toString());
    }

    @Test
    public void refusesAWrongCheckCode() throws Exception {
        stub.settings().setProperty("checkcode", "another");
        stub.start();
        signIn("demo", "demo123", false);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("非法连接已经记录", ShadowToast.getTextOfLatestToast());
        assertEquals("登  录", activity.loginButton.getText().toString());
        assertFalse(((AppController) activity.getApplication()).isLoggedIn());
    }

    @Test
    public void fullConnectionsAskToForceTheLogin() throws Exception {
        stub.start();
        signIn("full", "full123", false);
        AlertDialog dialog = waitForAlert();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登  录", activity.loginButton.getText().toString());
        assertFalse(dialog.isShowing());

        activity.loginButton.performClick();
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForStart(activity, SplashActivity.class);
    }

    @Test
    public void anUpdateMayBePutOffUnlessForced() throws Exception {
        stub.settings().setProperty("version", "2.0");
        stub.start();
        signIn("demo", "demo123", false);
        AlertDialog dialog = waitForAlert();
        assertEquals("最新版: 2.0", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForStart(activity, SplashActivity.class);

        restartWith("forceupdate", "1");
        signIn("demo", "demo123", false);
        dialog = waitForAlert();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // from Android 13 on, the storage permission is always refused: the download starts without it
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void updateDownloadsTheApkAndAsksToInstallIt() throws Exception {
        stub.settings().setProperty("version", "2.0");
        stub.start();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            signIn("demo", "demo123", false);
            Dialog progress = startUpdate(PackageManager.PERMISSION_DENIED);
            assertEquals("没有权限去下载内容", ShadowToast.getTextOfLatestToast());
            assertFalse(progress.isShowing());

            signIn("demo", "demo123", false);
            Dialog download = startUpdate(PackageManager.PERMISSION_GRANTED);
            waitFor(() -> !download.isShowing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // the most recent first: the settings screen is started before the install
        Intent install = shadowOf(activity).getNextStartedActivity();
        Intent unknownSources = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());
        assertEquals("package:com.daldalia.ksdtip", unknownSources.getDataString());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.daldalia.ksdtip.fileprovider", install.getData().getAuthority());

        File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(new File("stubs/update.apk").toPath()), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void agreementLinkLoadsTheConfigAndOpensTheAgreement() throws Exception {
        stub.start();
        activity = LoginScreenTest.launch();
        activity.agreementText.performClick();
        waitForStart(activity, AgreementActivity.class);
        AppController app = (AppController) activity.getApplication();
        waitFor(() -> app.getApkUrl() != null);
        assertEquals("1.0", app.getLatestVersion());
        assertEquals("http://localhost:18082/download/update.apk", app.getApkUrl());
    }
}
