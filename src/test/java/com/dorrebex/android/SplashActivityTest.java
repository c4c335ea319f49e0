package com.dorrebex.android;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.dorrebex.android.activity.MainActivity;
import com.dorrebex.android.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetDatabase();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launcherStartsSplashScreen() {
        Intent launch = AppTestSupport.launcherIntent(app);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertNotNull(controller.get().findViewById(R.id.text_progress));
    }
}
