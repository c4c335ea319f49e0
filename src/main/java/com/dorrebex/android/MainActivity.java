/*
 * Android activity hosting the Flutter UI, adding nothing to FlutterActivity's inherited behavior.
 */
package com.dorrebex.android;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
