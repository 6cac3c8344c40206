package com.brivania.talking;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** Tests that start the app with a quiet mic before each test and stop it after. */
abstract class QuietAppTest {
    ActivityController<MainScreenActivity> controller;
    MainScreenActivity activity;

    @Before
    public void launch() {
        controller = Mic.launch(Mic.QUIET);
        activity = controller.get();
    }

    @After
    public void stop() {
        // Skips tests that already destroyed the activity themselves.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }
}
