// Stand-in for the Flutter embedding (io.flutter): DartExecutor, which is also the engine's messenger.
// It routes by channel name between the platform handlers and the Dart side, which the host plays
// (setDartSide, callPlatform, awaitIdle). Messages pass as objects; nothing is encoded.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Registration> handlers = new ConcurrentHashMap<>();
    private final List<BackgroundTaskQueue> taskQueues = new CopyOnWriteArrayList<>();
    private volatile DartSide dartSide;

    // The Dart side is the host's DartSide: there is no Dart code to start.
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {}

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        BackgroundTaskQueue taskQueue = new BackgroundTaskQueue();
        taskQueues.add(taskQueue);
        return taskQueue;
    }

    // Host hook: the Dart side that receives the platform's calls, key events and back presses.
    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    // Host hook: a method call as Dart sends it. The channel's handler runs on its task queue, or on
    // the main Looper; its answer goes to reply.
    public void callPlatform(String channel, String method, Object arguments, MethodChannel.Result reply) {
        Registration registration = handlers.get(channel);
        if (registration == null) {
            reply.notImplemented();
            return;
        }
        MethodCall call = new MethodCall(method, arguments);
        MethodChannel.Result result = new Reply(reply);
        Runnable task = () -> {
            try {
                registration.handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        };
        if (registration.taskQueue != null) {
            registration.taskQueue.executor.execute(task);
        } else {
            mainHandler.post(task);
        }
    }

    // Host hook: blocks until every task queue has run what was submitted to it before this call.
    public void awaitIdle() {
        for (BackgroundTaskQueue taskQueue : taskQueues) {
            try {
                taskQueue.executor.submit(() -> {}).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Used by MethodChannel.setMethodCallHandler; a null handler unregisters the channel.
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, new Registration(handler, (BackgroundTaskQueue) taskQueue));
        }
    }

    // Used by MethodChannel.invokeMethod.
    public void sendToDart(String channel, String method, Object arguments) {
        mainHandler.post(() -> {
            DartSide side = dartSide;
            if (side != null) side.onMethodCall(channel, method, arguments);
        });
    }

    // Used by KeyEventChannel.sendFlutterKeyEvent.
    public void sendKeyEventToDart(KeyEvent event, boolean isKeyUp, KeyEventChannel.EventResponseHandler responseHandler) {
        mainHandler.post(() -> {
            DartSide side = dartSide;
            responseHandler.onFrameworkResponse(side != null && side.onKeyEvent(event, isKeyUp));
        });
    }

    // Used by FlutterFragment.popSystemNavigator.
    public boolean popRoute() {
        DartSide side = dartSide;
        return side != null && side.popRoute();
    }

    public static final class DartEntrypoint {
        private DartEntrypoint() {}

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }

    // One background thread running its tasks in order.
    private static final class BackgroundTaskQueue implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "flutter-task-queue");
            thread.setDaemon(true);
            return thread;
        });
    }

    private static final class Registration {
        final MethodChannel.MethodCallHandler handler;
        final BackgroundTaskQueue taskQueue;

        Registration(MethodChannel.MethodCallHandler handler, BackgroundTaskQueue taskQueue) {
            this.handler = handler;
            this.taskQueue = taskQueue;
        }
    }

    // The Result given to a platform handler: forwards to the caller's reply, once.
    private static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result reply;
        private final AtomicBoolean submitted = new AtomicBoolean();

        Reply(MethodChannel.Result reply) {
            this.reply = reply;
        }

        private void submit() {
            if (submitted.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
        }

        @Override
        public void success(Object result) {
            submit();
            reply.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit();
            reply.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            submit();
            reply.notImplemented();
        }
    }
}
