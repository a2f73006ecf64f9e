// Stand-in for the Flutter embedding (io.flutter): KeyEventChannel, sending key events to the Dart side
// (DartSide.onKeyEvent) and handing its answer to the response handler.
package io.flutter.embedding.engine.systemchannels;

import android.view.KeyEvent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

public class KeyEventChannel {
    private final DartExecutor messenger;

    public KeyEventChannel(BinaryMessenger binaryMessenger) {
        this.messenger = (DartExecutor) binaryMessenger;
    }

    public void sendFlutterKeyEvent(FlutterKeyEvent keyEvent, boolean isKeyUp, EventResponseHandler responseHandler) {
        messenger.sendKeyEventToDart(keyEvent.event, isKeyUp, responseHandler);
    }

    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }

    public static class FlutterKeyEvent {
        public final KeyEvent event;

        public FlutterKeyEvent(KeyEvent keyEvent) {
            this.event = keyEvent;
        }
    }
}
