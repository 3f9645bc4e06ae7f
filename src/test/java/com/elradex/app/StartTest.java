/*
 * Checks what starting MainActivity does. The app theme is set, the web view loads APP_URL, and in
 * the shared-pdf cache folder a file last modified 25 hours earlier is deleted while a new one is
 * kept.
 */
package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startsWithTheAppThemeOnTheBundledPageAndPrunesOldPdfs() throws Exception {
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared-pdf");
        assertTrue(shared.mkdirs());
        File old = new File(shared, "old.pdf");
        File fresh = new File(shared, "fresh.pdf");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // 25 × 60 × 60 × 1000 = 90,000,000 ms back, so this file counts as stale, while the fresh
        // file keeps its creation time and must survive.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60L * 60L * 1000L));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.ElradexTheme, activity.getApplicationInfo().theme);
        assertEquals(MainActivity.APP_URL, shadowOf(activity.web).getLastLoadedUrl());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
