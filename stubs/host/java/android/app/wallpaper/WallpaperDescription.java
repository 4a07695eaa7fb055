// Stand-in for the platform class android.app.wallpaper.WallpaperDescription (API 36), absent from
// the API 35 android-all jar: Robolectric's ShadowWallpaperManager names it in its own members, so
// WallpaperManager.getInstance fails to load without it. Nothing calls it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
