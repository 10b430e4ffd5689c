// Stand-in for the Flutter engine (io.flutter, not served on Maven Central).
package io.flutter.embedding.android;

public enum TransparencyMode {
    opaque,
    transparent
}
