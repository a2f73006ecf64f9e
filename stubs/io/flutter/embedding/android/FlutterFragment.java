// Stand-in for the Flutter embedding (io.flutter): FlutterFragment, showing a FlutterView for an engine
// taken from FlutterEngineCache, and offering back presses to the Dart side (DartSide.popRoute).
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterFragment extends Fragment {
    private static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";
    private FlutterEngine flutterEngine;

    public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
        return new CachedEngineFragmentBuilder(engineId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String engineId = getArguments().getString(ARG_CACHED_ENGINE_ID);
        flutterEngine = FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            throw new IllegalStateException("No FlutterEngine in FlutterEngineCache under the id '" + engineId + "'");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FlutterView(requireContext());
    }

    /**
     * In Flutter's fragment this method is called when the Dart side asks to pop the system
     * navigator; this stub instead offers a route pop to the Dart side and returns its answer.
     */
    public boolean popSystemNavigator() {
        return flutterEngine.getDartExecutor().popRoute();
    }

    public static class CachedEngineFragmentBuilder {
        private final String engineId;

        CachedEngineFragmentBuilder(String engineId) {
            this.engineId = engineId;
        }

        // The stand-in's FlutterView draws nothing, so the mode changes nothing.
        public CachedEngineFragmentBuilder transparencyMode(TransparencyMode transparencyMode) {
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            FlutterFragment fragment = new FlutterFragment();
            Bundle arguments = new Bundle();
            arguments.putString(ARG_CACHED_ENGINE_ID, engineId);
            fragment.setArguments(arguments);
            return (T) fragment;
        }
    }
}
