/*
 * Holds one set of ad and feature settings. AppDatabaseHelper.getAdConfig builds it from the
 * single stored ad-settings row by calling each setter, turning the stored 1 or 0 values into
 * Booleans. The object carries no logic of its own; callers read the flags through the getters.
 */
package app.data;

import java.io.Serializable;

// active_admob ,  admob_app_id ,  is_admob_banner , is_admob_inter, is_admob_mrect , is_admob_rewarded , tiny_url, auto_time, failed_request, my_update_time, is_admob_native ,is_online_frames_available

public class AdConfig implements Serializable {

    /**
     * Key of the stored row. The database code always saves it as 1, so a filled object normally
     * carries 1 here.
     */
    int adsId;
    Boolean activeAdmob;
    String admobAppId = "";

    Boolean admobBanner;
    Boolean admobInter;
    Boolean admobMrect;
    Boolean admobNative;
    Boolean admobRewarded;

    String tinyUrl;

    /**
     * Both integers are copied as stored in the auto_time and failed_request columns. No range is
     * checked here or when they are saved.
     */
    int autoTime;
    int failedRequest;
    /**
     * Text passed by the caller of saveAdConfig rather than read from the JSON. It stays null on
     * an object that was never filled.
     */
    String updateTime;

    Boolean onlineFramesAvailable;


    /**
     * Boxed Booleans default to null, so every flag is set to false here. The getters of an object
     * that is never filled from the database then return false rather than null.
     */
    public AdConfig() {

        activeAdmob = false;
        admobBanner = false;
        admobInter = false;
        admobMrect = false;
        admobNative = false;
        admobRewarded = false;

        onlineFramesAvailable = false;

    }


    public Boolean getActiveAdmob() {
        return activeAdmob;
    }

    public int getAutoTime() {
        return autoTime;
    }

    public int getFailedRequest() {
        return failedRequest;
    }

    public Boolean getAdmobBanner() {
        return admobBanner;
    }

    public Boolean getAdmobInter() {
        return admobInter;
    }

    public Boolean getAdmobNative() {
        return admobNative;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getTinyUrl() {
        return tinyUrl;
    }

    public void setActiveAdmob(Boolean activeAdmob) {
        this.activeAdmob = activeAdmob;
    }

    public void setAdmobAppId(String admobAppId) {
        this.admobAppId = admobAppId;
    }

    public void setAdsId(int adsId) {
        this.adsId = adsId;
    }

    public void setAutoTime(int autoTime) {
        this.autoTime = autoTime;
    }

    public void setFailedRequest(int failedRequest) {
        this.failedRequest = failedRequest;
    }

    public void setAdmobBanner(Boolean admobBanner) {
        this.admobBanner = admobBanner;
    }

    public void setAdmobInter(Boolean admobInter) {
        this.admobInter = admobInter;
    }

    public void setAdmobMrect(Boolean admobMrect) {
        this.admobMrect = admobMrect;
    }

    public void setAdmobNative(Boolean admobNative) {
        this.admobNative = admobNative;
    }

    public void setAdmobRewarded(Boolean admobRewarded) {
        this.admobRewarded = admobRewarded;
    }

    public void setOnlineFramesAvailable(Boolean onlineFramesAvailable) {
        this.onlineFramesAvailable = onlineFramesAvailable;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setTinyUrl(String tinyUrl) {
        this.tinyUrl = tinyUrl;
    }
}
