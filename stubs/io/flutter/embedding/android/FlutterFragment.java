// Stand-in for the Flutter engine (io.flutter, not served on Maven Central): a plain Fragment that
// shows "Flutter UI attached" in place of the Flutter view of its cached engine.
package io.flutter.embedding.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterFragment extends Fragment {
    private static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";
    private static final String ARG_TRANSPARENCY_MODE = "flutterview_transparency_mode";
    private static final String ARG_RENDER_MODE = "flutterview_render_mode";

    public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
        return new CachedEngineFragmentBuilder(engineId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String engineId = requireArguments().getString(ARG_CACHED_ENGINE_ID);
        if (!FlutterEngineCache.getInstance().contains(engineId)) {
            throw new IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '" + engineId + "'");
        }
        // Unlike Flutter's FlutterFragment, which returns a FlutterView attached to the cached
        // engine, this stub returns a TextView.
        TextView view = new TextView(inflater.getContext());
        view.setText("Flutter UI attached (" + engineId + ")");
        view.setGravity(Gravity.CENTER);
        if (TransparencyMode.opaque.name().equals(requireArguments().getString(ARG_TRANSPARENCY_MODE))) {
            view.setBackgroundColor(Color.WHITE);
        }
        return view;
    }

    // The activity callbacks below go to the engine's plugins in Flutter; the stand-in has none.
    public void onNewIntent(Intent intent) {
    }

    public void onPostResume() {
    }

    public void onTrimMemory(int level) {
    }

    public void onUserLeaveHint() {
    }

    public void onBackPressed() {
    }

    public static class CachedEngineFragmentBuilder {
        private final Bundle args = new Bundle();

        CachedEngineFragmentBuilder(String engineId) {
            args.putString(ARG_CACHED_ENGINE_ID, engineId);
        }

        public CachedEngineFragmentBuilder transparencyMode(TransparencyMode transparencyMode) {
            args.putString(ARG_TRANSPARENCY_MODE, transparencyMode.name());
            return this;
        }

        /**
         * The render mode is stored but never read in this stub, whereas Flutter uses it to pick a
         * surface, texture or image view.
         */
        public CachedEngineFragmentBuilder renderMode(RenderMode renderMode) {
            args.putString(ARG_RENDER_MODE, renderMode.name());
            return this;
        }

        @NonNull
        public FlutterFragment build() {
            FlutterFragment fragment = new FlutterFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
