// Stand-in for the Flutter embedding (io.flutter): FlutterInjector, giving the loader that names the
// app's Flutter assets. Nothing is loaded.
package io.flutter;

public final class FlutterInjector {
    private static final FlutterInjector instance = new FlutterInjector();
    private final FlutterLoader flutterLoader = new FlutterLoader();

    private FlutterInjector() {}

    public static FlutterInjector instance() {
        return instance;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }

    public static final class FlutterLoader {
        // Flutter packs the app's assets under flutter_assets/ in the APK's assets.
        public String getLookupKeyForAsset(String asset) {
            return "flutter_assets/" + asset;
        }
    }
}
