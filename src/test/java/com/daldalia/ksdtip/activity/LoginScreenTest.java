package com.daldalia.ksdtip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.daldalia.ksdtip.AppController;
import com.daldalia.ksdtip.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ServerStub;

/** The login screen's own jobs, as the host launches LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void showsTheFormAndSkipsItWhenLoggedIn() throws Exception {
        LoginActivity activity = launch();
        assertEquals("登  录", ((Button) activity.findViewById(R.id.btnlogin)).getText().toString());
        int[] views = {R.id.uname, R.id.upass, R.id.rememberpwd, R.id.autologinbtn, R.id.lagreementcheck,
                R.id.lagreementtxt, R.id.btnreg, R.id.btnpass, R.id.btncontact};
        for (int id : views) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertFalse(activity.isFinishing());

        ((AppController) RuntimeEnvironment.getApplication()).setLoggedIn(true);
        activity = launch();
        SignInTest.waitForStart(activity, MainActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remembersThePasswordOnlyWhenAsked() {
        LoginActivity activity = launch();
        assertEquals("", activity.usernameInput.getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.rememberpwd)).isChecked());

        rememberDemo(activity);
        activity = launch();
        assertEquals("demo", activity.usernameInput.getText().toString());
        assertEquals("demo123", activity.passwordInput.getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.rememberpwd)).isChecked());
    }

    @Test
    public void autoLoginCountsDownThenSignsInWithTheRememberedUser() throws Exception {
        LoginActivity activity = launch();
        activity.findViewById(R.id.autologinbtn).performClick();
        activity.agreementCheck.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("no countdown while auto login is off", "登  录", activity.loginButton.getText().toString());
        rememberDemo(activity);

        ServerStub stub = new ServerStub(new File("stubs")).start();
        try {
            activity = launch();
            assertTrue(activity.autoLoginCheck.isChecked());
            assertEquals("6 秒后自动登录", activity.loginButton.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals("1 秒后自动登录", activity.loginButton.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("正在登录...", activity.loginButton.getText().toString());
            SignInTest.waitForStart(activity, SplashActivity.class);
        } finally {
            stub.stop();
        }
    }

    @Test
    public void keepsTheAgreementTickAcrossLaunches() {
        LoginActivity activity = launch();
        assertFalse(activity.agreementCheck.isChecked());
        activity.agreementCheck.performClick();
        assertTrue(launch().agreementCheck.isChecked());
        launch().agreementCheck.performClick();
        assertFalse(launch().agreementCheck.isChecked());
    }

    @Test
    public void labelsToggleTheirBoxes() {
        LoginActivity activity = launch();
        CheckBox remember = activity.findViewById(R.id.rememberpwd);
        activity.findViewById(R.id.textViewremember).performClick();
        assertTrue(remember.isChecked());
        activity.findViewById(R.id.textViewauto).performClick();
        assertTrue(activity.autoLoginCheck.isChecked());
        activity.findViewById(R.id.textViewremember).performClick();
        activity.findViewById(R.id.textViewauto).performClick();
        assertFalse(remember.isChecked());
        assertFalse(activity.autoLoginCheck.isChecked());
    }

    @Test
    public void linksOpenRegisterAndForgot() throws Exception {
        LoginActivity activity = launch();
        activity.findViewById(R.id.btnreg).performClick();
        SignInTest.waitForStart(activity, RegisterActivity.class);
        activity.findViewById(R.id.btnpass).performClick();
        SignInTest.waitForStart(activity, ForgotActivity.class);
    }

    @Test
    public void contactOpensQqChatOnlyWhereQqIsInstalled() {
        LoginActivity activity = launch();
        TextView contact = activity.findViewById(R.id.btncontact);
        contact.performClick();
        assertEquals("本机未安装QQ应用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        shadowOf(activity.getPackageManager()).installPackage(qq);
        contact.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("mqqwpa", chat.getData().getScheme());
    }

    /** What LoginResultRunnable saves after a sign-in with "remember password" ticked. */
    private static void rememberDemo(LoginActivity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("rememberpwd", true)
                .putString("username", "demo")
                .putString("password", Base64.encodeToString("demo123".getBytes(), Base64.DEFAULT)).apply();
    }
}
