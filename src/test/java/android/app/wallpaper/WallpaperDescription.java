/*
 * Robolectric 4.18.1's wallpaper shadow names this Android 16 class in its method signatures, and
 * the Android 15 runtime lacks it, so WallpaperManager fails to load under SDK 35. This empty class
 * lets the shadow load; nothing uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
