/*
 * Holds one sticker pack's row values, set one at a time through setters after the no-argument
 * constructor and read back through getters. Some getters share a field. getName and
 * getStickerPackage both return the package, and getStickerCount and getTotal both return
 * totalSticker. The icon's location comes in two parts: getBaseUrl gives the folder path and
 * getFileName the icon's file name.
 */
package app.data;

import java.io.Serializable;

/**
 * One row of sticker_packs_master. getName is the pack's package, getTitle its display name.
 */
public class StickerPack implements Serializable {

    int stickerAppId;

    String stickerAppName;
    String stickerPackage;
    String stickerWpIcon;
    String stickerAppIcon;
    String stickerIconPath;
    String stickerAppBanner;

    boolean trending;
    boolean forWp;
    boolean free;
    boolean downloaded;

    /**
     * Number of stickers in the pack. It stays 0 until setTotalSticker is called, because an int
     * field starts at 0.
     */
    int totalSticker;

    public StickerPack() {
    }

    /**
     * Returns the numeric pack id. It is 0 until setStickerAppId runs, so a pack built without it
     * cannot be told apart from a real pack with id 0.
     */
    public int getId() {
        return stickerAppId;
    }

    public String getName() {
        return stickerPackage;
    }

    public String getTitle() {
        return stickerAppName;
    }

    public String getStickerPackage() {
        return stickerPackage;
    }

    public int getStickerCount() {
        return totalSticker;
    }

    public int getTotal() {
        return totalSticker;
    }

    /**
     * Returns false until setDownloaded(true) is called, because a boolean field starts as false;
     * nothing in this class changes it by itself.
     */
    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * The icon's file name; null when the row has none.
     */
    public String getFileName() {
        return stickerAppIcon;
    }

    /**
     * The encrypted folder path the icon file name is appended to.
     */
    public String getBaseUrl() {
        return stickerIconPath;
    }

    public void setStickerAppId(int stickerAppId) {
        this.stickerAppId = stickerAppId;
    }

    public void setStickerAppName(String stickerAppName) {
        this.stickerAppName = stickerAppName;
    }

    public void setStickerPackage(String stickerPackage) {
        this.stickerPackage = stickerPackage;
    }

    public void setStickerWpIcon(String stickerWpIcon) {
        this.stickerWpIcon = stickerWpIcon;
    }

    public void setStickerAppIcon(String stickerAppIcon) {
        this.stickerAppIcon = stickerAppIcon;
    }

    public void setStickerIconPath(String stickerIconPath) {
        this.stickerIconPath = stickerIconPath;
    }

    public void setStickerAppBanner(String stickerAppBanner) {
        this.stickerAppBanner = stickerAppBanner;
    }

    public void setTrending(boolean trending) {
        this.trending = trending;
    }

    public void setForWp(boolean forWp) {
        this.forWp = forWp;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setTotalSticker(int totalSticker) {
        this.totalSticker = totalSticker;
    }
}
