// Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, for tests only: Robolectric 4.18's WallpaperManager
// shadow names it in its methods, and without it WallpaperManager cannot load on the Android 15 framework the tests run.
package android.app.wallpaper;

/** 仅供测试：Android 15 中没有此类，Robolectric 的壁纸管理器替身引用了它。 */
public final class WallpaperDescription {
}
