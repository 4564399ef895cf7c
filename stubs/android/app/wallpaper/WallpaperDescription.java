// Stand-in for Android 16's WallpaperDescription: Robolectric 4.18.1's WallpaperManager shadow
// refers to it and fails at SDK 35 without it. Tests' class path only.
package android.app.wallpaper;

public class WallpaperDescription {
}
