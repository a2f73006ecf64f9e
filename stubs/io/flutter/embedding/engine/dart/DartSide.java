// Stand-in for the Flutter embedding (io.flutter): the Dart app's side of the engine, which the host
// (the start program or a test) plays. Set it with DartExecutor.setDartSide. Each method runs on the
// main Looper.
package io.flutter.embedding.engine.dart;

import android.view.KeyEvent;

public interface DartSide {
    // A MethodChannel.invokeMethod from the platform.
    Object onMethodCall(String channel, String method, Object arguments);

    // A key event sent through KeyEventChannel; returns whether the framework handled it.
    boolean onKeyEvent(KeyEvent event, boolean isKeyUp);

    // A back press offered to the Flutter navigator; returns whether a route was popped.
    boolean popRoute();
}
