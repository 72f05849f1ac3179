/*
 * Checks that a fresh application, with nothing stored, reads back the default of each of seven
 * settings through SettingsStore's static getters.
 */
package com.pelrario.froginphone.b;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void unsetSettingsHaveTheirDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1, SettingsStore.getPrankFrogChoice(context));
        assertEquals(1, SettingsStore.getWallpaperFrogChoice(context));
        assertEquals(1, SettingsStore.getWallpaperBackground(context));
        assertFalse(SettingsStore.isHissing(context));
        assertTrue(SettingsStore.isNotification(context));
        assertEquals(1, SettingsStore.getSpeed(context));
        // Size is the only number here whose default is 2; the other four numbers default to 1,
        // hissing is off and notification is on.
        assertEquals(2, SettingsStore.getSize(context));
    }
}
