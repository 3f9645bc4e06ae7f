package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startsWithTheAppThemeOnTheBundledPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.ElradexTheme, activity.getApplicationInfo().theme);
        assertEquals(MainActivity.APP_URL, shadowOf(activity.web).getLastLoadedUrl());
    }
}
