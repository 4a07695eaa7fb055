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
    public static int baseDensity = 160;
    public static int retryCount;
    public static String shareUrl;

    public static String privacyPolicyUrl;

    public static String appStoreUrl;

    public static String baseUrl;

    public static String stickerBaseUrl;

    public static String imageBaseUrl;
    /**
     * Used in hidden cache paths as "/." plus folderId, so it must be set before any frame is
     * bound.
     */
    public static int folderId;
    public static String imageQuality = "5";
    public static String imageQualityLow = "20";

    public static int pageSize;

    public static String dataKey;

    public static String contentType;

    public static String authToken;

    public static String fileProviderSuffix = ".fileprovider";
    public static String apiKey;

    public static Shader gradientShader = null;

    public static int accentColor = Color.parseColor("#f37735");
    public static int itemCountLimit;

    public static int cacheLimit;

    /**
     * Defaults to a single column.
     */
    public static int gridColumns = 1;

    public static String notificationChannelName = "SampleStudioNotifications";

    public static String dpPrefix = "fdf_dp";

    public static String wallpaperPrefix = "fdf_wallpaper";

    public static String stickerPackPrefix = "fdf_sticker_pack";
}
