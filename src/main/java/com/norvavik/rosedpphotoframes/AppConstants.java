package com.norvavik.rosedpphotoframes;

import android.graphics.Color;
import android.graphics.Shader;
import android.os.Build;

/**
 * Settings shared through static fields; values left without an initializer stay null or 0 until
 * something assigns them.
 */
public class AppConstants {
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Height-to-width factor used for frame cells, so a height is the width times 1.7777.
     */
    public static double aspectRatio = 1.7777;
    public static int photoMarginDp = 160;
    public static int stickerCount;
    public static String categoryName;

    public static String categoryTag;

    public static String packageName;

    public static String packageTitle;

    public static String selectedStickerPath;

    public static String framePath;
    /**
     * Used in hidden cache paths as "/." plus packageId, so it must be set before any frame is
     * bound.
     */
    public static int packageId;
    public static String framesPerRequest = "5";
    public static String stickersPerRequest = "20";

    public static int screenHeight;

    public static String frameName;

    public static String stickerPackName;

    public static String stickerPackId;

    public static String fileProviderSuffix = ".fileprovider";
    public static String stickerPackage;

    public static Shader gradientShader = null;

    public static int textColor = Color.parseColor("#f37735");
    public static int screenWidth;

    public static int categoryId;

    /**
     * Index of the chosen font in the font list; the second font until one is chosen.
     */
    public static int fontIndex = 1;

    public static String notificationChannelName = "SampleStudioNotifications";

    public static String dpTopic = "fdf_dp";

    public static String wallpaperTopic = "fdf_wallpaper";

    public static String stickerPackTopic = "fdf_sticker_pack";
}
