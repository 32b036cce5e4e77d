package com.lordevel.tvquiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ConsoleGuardTest {
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test public void launcherStartsGuardWhenPinSet() {
        new SettingsStore(app).setPin("1234");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(QuizOverlayService.ACTION_START, svc.getAction());
        QuizOverlayService s = Robolectric.buildService(QuizOverlayService.class, svc).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(QuizOverlayService.isRunning());
        assertNotNull(shadowOf(s).getLastForegroundNotification());
    }
}
