// Stand-in for the Flutter embedding (io.flutter): a method call received on a MethodChannel.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    // The value under key when the arguments are a Map; null when there are no arguments.
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
