// Stand-in for the Flutter embedding (io.flutter): how a FlutterFragment's view is drawn over what lies
// beneath it.
package io.flutter.embedding.android;

public enum TransparencyMode {
    transparent,
    opaque
}
