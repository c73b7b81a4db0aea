package com.daldalia.ksdtip;

import android.app.Application;

import com.daldalia.ksdtip.util.LoginSettings;

/**
 * The application: holds the config that the config server gives and the signed-in user's values.
 */
public class AppController extends Application {
    private boolean loggedIn;

    private String latestVersion;
    private String forceUpdate;
    private int intervalTime;
    private int statusTime;
    private String sysDomainName;
    private String sys2DomainName;
    private String sys3DomainName;
    private String webDomainName;
    private String web2DomainName;
    private String wapDomainName;
    private String downloadUrl;
    private String localPublicIp;

    private String username;
    private String password;
    private String remainStr;
    private String secMobile;
    private String validityValue;
    private String lineUpdateTime;

    @Override
    public void onCreate() {
        super.onCreate();
        LoginSettings.init(this);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public void setStatusTime(int statusTime) {
        this.statusTime = statusTime;
    }

    /** The login server's domain, that url_login is pointed at. */
    public String getLoginDomain() {
        return sysDomainName;
    }

    public void setSysDomainName(String sysDomainName) {
        this.sysDomainName = sysDomainName;
    }

    public void setSys2DomainName(String sys2DomainName) {
        this.sys2DomainName = sys2DomainName;
    }

    public void setSys3DomainName(String sys3DomainName) {
        this.sys3DomainName = sys3DomainName;
    }

    public void setWebDomainName(String webDomainName) {
        this.webDomainName = webDomainName;
    }

    public void setWeb2DomainName(String web2DomainName) {
        this.web2DomainName = web2DomainName;
    }

    public void setWapDomainName(String wapDomainName) {
        this.wapDomainName = wapDomainName;
    }

    /** Where the new version's APK is downloaded from. */
    public String getApkUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setLocalPublicIp(String localPublicIp) {
        this.localPublicIp = localPublicIp;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRemainStr(String remainStr) {
        this.remainStr = remainStr;
    }

    public void setSecMobile(String secMobile) {
        this.secMobile = secMobile;
    }

    public void setValidityValue(String validityValue) {
        this.validityValue = validityValue;
    }

    public void setLineUpdateTime(String lineUpdateTime) {
        this.lineUpdateTime = lineUpdateTime;
    }
}
