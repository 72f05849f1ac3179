/*
 * Covers the wallpaper feature under Robolectric from three sides: the screen that opens the
 * system chooser and the settings, the settings screen that shows and saves the frog and
 * background choices, and the wallpaper engine's drawing. For drawing, a fake surface records the
 * centre pixel and destination of each bitmap drawn in the latest frame, and the test injects it
 * into the engine and advances the main looper a few milliseconds per frame. The first bitmap
 * drawn is taken as the background and the rest as frogs.
 */
package com.pelrario.froginphone.wallpaper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.NavUtils;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.android.internal.view.BaseSurfaceHolder;
import com.pelrario.froginphone.MainActivity;
import com.pelrario.froginphone.MainActivityTest;
import com.pelrario.froginphone.R;
import com.pelrario.froginphone.b.SettingsStore;
import com.pelrario.froginphone.service.MyWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    /**
     * Centre pixels of the two frog bitmaps; BACKGROUNDS holds the centre pixels of backgrounds 1
     * to 3, in that order.
     */
    private static final int FROG_A = 0xFF43A047;
    private static final int FROG_B = 0xFF827717;
    private static final int[] BACKGROUNDS = {0xFF0D47A1, 0xFF4E342E, 0xFF4A148C};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wallpaperScreenOpensTheChooserAndTheSettings() {
        WallpaperActivity screen = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        // The chooser intent must name this app's MyWallpaperService as the live wallpaper to
        // offer.
        screen.onClickEnableWallpaper(null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", chooser.getAction());
        assertEquals(new ComponentName(app, MyWallpaperService.class),
                chooser.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));

        screen.onClickSettings(null);
        assertEquals(WallpaperSettingActivity.class.getName(), MainActivityTest.nextScreen(screen));

        // Robolectric leaves out the phone's side of navigating up, so this checks the way up.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        // The parent declared for this screen must be the main activity.
        assertEquals(MainActivity.class.getName(),
                NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
    }

    /**
     * Gives the resource id that the ImageView's drawable was created from, so a test can tell a
     * selected image from a normal one.
     */
    private static int shownImage(WallpaperSettingActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsShowAndSaveTheFrogsAndBackground() {
        // Stored before the screen opens, so the screen must show frog 2 and background 3 as
        // selected from the start.
        SettingsStore.setWallpaperFrogChoice(app, 2);
        SettingsStore.setWallpaperBackground(app, 3);
        WallpaperSettingActivity settings = Robolectric.buildActivity(WallpaperSettingActivity.class).setup().get();
        assertEquals(R.drawable.btn_frogb_selected, shownImage(settings, R.id.imageview_lizard2));
        assertEquals(R.drawable.btn_froga_normal, shownImage(settings, R.id.imageview_lizard1));
        assertTrue(((RadioButton) settings.findViewById(R.id.radio3)).isChecked());

        settings.findViewById(R.id.imageview_lizard_both).performClick();
        settings.findViewById(R.id.radio1).performClick();
        assertEquals(R.drawable.btn_bothfrogs_selected, shownImage(settings, R.id.imageview_lizard_both));
        assertEquals(R.drawable.btn_frogb_normal, shownImage(settings, R.id.imageview_lizard2));
        // Clicking alone only changes what is shown; the frog choice is stored only by the save.
        assertFalse(SettingsStore.getWallpaperFrogChoice(app) == 3);

        // Saving stores the clicked frogs (3) and background (1), then finishes the screen.
        settings.OnClickSave(null);
        assertEquals(3, SettingsStore.getWallpaperFrogChoice(app));
        assertEquals(1, SettingsStore.getWallpaperBackground(app));
        assertTrue(settings.isFinishing());
    }

    /** The phone's wallpaper surface: a bitmap of a given size that remembers what was drawn. */
    private static class Surface extends BaseSurfaceHolder {
        final int width;
        final int height;
        /**
         * Centre pixel of each bitmap drawn in the current frame, in drawing order; places holds
         * their destination rectangles at the same indexes.
         */
        final List<Integer> colours = new ArrayList<>();
        final List<RectF> places = new ArrayList<>();

        Surface(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Canvas lockCanvas() {
            // Cleared on every lock, so the lists always describe the latest frame only.
            colours.clear();
            places.clear();
            return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                    colours.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
                    places.add(new RectF(dst));
                    super.drawBitmap(bitmap, src, dst, paint);
                }
            };
        }

        /**
         * Nothing is posted; the drawn bitmap is simply dropped, and the lists are all that remain
         * of it.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public void onUpdateSurface() {
        }

        @Override
        public void onRelayoutContainer() {
        }

        @Override
        public boolean onAllowLockCanvas() {
            // Returning true lets every lock go ahead.
            return true;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        Set<Integer> frogs() {
            // Skips the first draw, taken as the background, and keeps the distinct colours of the
            // rest; with no draws at all, subList(1, 0) throws.
            return new HashSet<>(colours.subList(1, colours.size()));
        }
    }

    private static void nextFrame() {
        // Runs what the main looper has due within the next 5 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    @Test
    public void engineDrawsTheChosenBackgroundAndFrogsAndPicksUpChanges() {
        SettingsStore.setWallpaperFrogChoice(app, 1);
        SettingsStore.setWallpaperBackground(app, 3);
        MyWallpaperService service = Robolectric.buildService(MyWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        Surface surface = new Surface(300, 500);
        // The engine keeps its surface holder in this field, so setting it makes the engine draw
        // on the fake surface.
        ReflectionHelpers.setField(engine, "mSurfaceHolder", surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 300, 500);
        nextFrame();

        assertEquals(BACKGROUNDS[2], (int) surface.colours.get(0));
        // The background is drawn first and fills the whole 300 × 500 surface.
        assertEquals(new RectF(0, 0, 300, 500), surface.places.get(0));
        Set<Integer> frogs = new HashSet<>();
        frogs.add(FROG_B);
        // Frog choice 1 draws only FROG_B.
        assertEquals(frogs, surface.frogs());

        // Each pass hides the engine, changes the settings and shows it again; choice 7 draws the
        // same background as choice 2.
        int[] choices = {1, 2, 7};
        int[] shown = {BACKGROUNDS[0], BACKGROUNDS[1], BACKGROUNDS[1]};
        for (int i = 0; i < choices.length; i++) {
            engine.onVisibilityChanged(false);
            SettingsStore.setWallpaperBackground(app, choices[i]);
            SettingsStore.setWallpaperFrogChoice(app, 3);
            engine.onVisibilityChanged(true);
            nextFrame();
            assertEquals(shown[i], (int) surface.colours.get(0));
        }
        frogs.add(FROG_A);
        // After the frog choice becomes 3, both frog colours are drawn.
        assertEquals(frogs, surface.frogs());
    }
}
