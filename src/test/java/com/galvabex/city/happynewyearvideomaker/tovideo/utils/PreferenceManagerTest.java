/*
 * Checks under Robolectric that the application class is PreferenceManager and that its static
 * setters and getters go through shared preferences, with defaults when nothing is stored.
 */
package com.galvabex.city.happynewyearvideomaker.tovideo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {

    @Test
    public void appStartOpensTheSettings() {
        // Robolectric builds the application class declared for the app, and setCounter is
        // expected to write the counter key of the preferences file named below.
        assertTrue(RuntimeEnvironment.getApplication() instanceof PreferenceManager);
        PreferenceManager.setCounter(3);
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("Diwalivideomaker", 0).getInt("counter", 0));
    }

    @Test
    public void settingsReadBackWhatWasSetAndDefaultsOtherwise() {
        // Defaults expected in a fresh store: black background, square mode, index id 0, an empty
        // user name and music off.
        assertEquals(Color.BLACK, PreferenceManager.getBackgroundColor());
        assertEquals("square", PreferenceManager.getImageMode());
        assertEquals(0, PreferenceManager.getIndexId());
        assertEquals("", PreferenceManager.getInstaUsername());
        assertFalse(PreferenceManager.getMusic());

        // Each value is then expected to read back exactly as it was set.
        PreferenceManager.setBackgroundColor(Color.RED);
        PreferenceManager.setIndexId(9);
        PreferenceManager.setInstaUsername("ann");
        PreferenceManager.setMusic(true);
        assertEquals(Color.RED, PreferenceManager.getBackgroundColor());
        assertEquals(9, PreferenceManager.getIndexId());
        assertEquals("ann", PreferenceManager.getInstaUsername());
        assertTrue(PreferenceManager.getMusic());
    }
}
