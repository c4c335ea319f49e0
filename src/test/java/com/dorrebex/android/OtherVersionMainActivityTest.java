/*
 * Builds MainActivity from this package through Robolectric's full setup, then checks that it is a
 * FlutterActivity and that setup did not leave it finishing.
 */
package com.dorrebex.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.android.FlutterActivity;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionMainActivityTest {

    @Test
    public void otherVersionsMainActivityStartsOnTheFlutterStandIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main instanceof FlutterActivity);
        assertTrue(!main.isFinishing());
    }
}
