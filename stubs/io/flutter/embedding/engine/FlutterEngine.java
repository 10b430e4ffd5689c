// Stand-in for the Flutter engine (io.flutter, not served on Maven Central): no Dart VM runs; its
// DartExecutor's BinaryMessenger lets a test or a run play the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
