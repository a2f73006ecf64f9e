// Stand-in for the Flutter embedding (io.flutter): the BinaryMessenger interface. The engine's
// messenger is its DartExecutor.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    TaskQueue makeBackgroundTaskQueue();

    interface TaskQueue {}
}
