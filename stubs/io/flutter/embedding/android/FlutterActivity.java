/*
 * Stand-in for the Flutter engine's FlutterActivity (stubs/), which the other version's
 * com.dorrebex.android.MainActivity extends: a plain Activity that hosts nothing.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
