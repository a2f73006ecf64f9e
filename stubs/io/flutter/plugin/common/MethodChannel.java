// Stand-in for the Flutter embedding (io.flutter): MethodChannel, registering a platform handler with the
// engine's messenger (its DartExecutor) and sending calls to the Dart side (DartSide.onMethodCall).
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
    private final DartExecutor messenger;
    private final String name;
    private final BinaryMessenger.TaskQueue taskQueue;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE, null);
    }

    /**
     * Ignores the codec and requires a DartExecutor, while Flutter's channel encodes with the
     * codec over any BinaryMessenger.
     */
    public MethodChannel(BinaryMessenger messenger, String name, StandardMethodCodec codec, BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = (DartExecutor) messenger;
        this.name = name;
        this.taskQueue = taskQueue;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler, taskQueue);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(name, method, arguments);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
