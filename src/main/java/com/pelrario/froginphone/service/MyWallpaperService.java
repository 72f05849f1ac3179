/*
 * Supplies a live wallpaper whose engine draws each frame as a black fill, a background bitmap
 * stretched to the surface, and one or two frog sprites, then reschedules itself on a Handler
 * while visible. The background and sprite choice come from SettingsStore. onSurfaceChanged builds
 * both for the new size, and onVisibilityChanged reloads whichever of them changed in settings
 * before restarting the loop. onSurfaceDestroyed stops the loop and frees the sprites and bitmap.
 */
package com.pelrario.froginphone.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.pelrario.froginphone.R;
import com.pelrario.froginphone.SpriteAnimation;
import com.pelrario.froginphone.b.SettingsStore;

public class MyWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new FrogEngine();
    }

    private class FrogEngine extends Engine {

        int surfaceHeight;
        private int surfaceWidth;
        private final Handler handler = new Handler();
        /**
         * One Runnable is reused for every frame, so removeCallbacks can cancel whichever frame is
         * pending.
         */
        private final Runnable drawLoop = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        private boolean visible = true;
        private int animationCount;
        /**
         * Starts from FrogService's static delay, but the constructor replaces it with the raw
         * stored speed value, which postDelayed uses as milliseconds.
         */
        private long frameDelay = FrogService.animationDelay;
        /**
         * Created empty so the sprite fields are non-null before initAnimation releases and
         * replaces them.
         */
        private SpriteAnimation primarySprite = new SpriteAnimation(), secondarySprite =
                new SpriteAnimation();
        private Bitmap background;
        private int backgroundIndex;
        private RectF screenRect;


        public FrogEngine() {
            super();
            // The first frame may be posted before any surface exists; lockCanvas then returns
            // null, and drawFrame only reschedules.
            handler.post(drawLoop);
            frameDelay = SettingsStore.getSpeed(MyWallpaperService.this);
            loadBackground();
        }

        private void loadBackground() {

            // The previous bitmap is recycled before a new one is decoded, so two full-screen
            // bitmaps are not held at once.
            if (background != null && !background.isRecycled()) {
                background.recycle();
            }

            backgroundIndex = SettingsStore.getWallpaperBackground(MyWallpaperService.this);
            // A stored value of 1, 2 or 3 picks that background; any other value uses the second.
            switch (backgroundIndex) {
                case 1:
                    background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_wallpaper_1);
                    break;
                case 2:
                    background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_wallpaper_2);
                    break;
                case 3:
                    background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_wallpaper_3);
                    break;
                default:
                    background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_wallpaper_2);
                    break;
            }
        }

        private void reloadIfChanged() {

            int currentBackGroundIndex = SettingsStore.getWallpaperBackground(MyWallpaperService.this);
            int currentAnimationCount = SettingsStore.getWallpaperFrogChoice(MyWallpaperService.this);

            // Each part is rebuilt only when its stored setting differs from what is loaded, so
            // becoming visible again with no changes keeps the existing bitmap and sprites.
            if (currentBackGroundIndex != backgroundIndex) {
                loadBackground();
            }

            if (currentAnimationCount != animationCount) {
                initAnimation();
            }

        }

        private void initAnimation() {
            Log.e("km", "init animation");
            if (primarySprite != null) {
                primarySprite.release();
            }
            if (secondarySprite != null) {
                secondarySprite.release();
            }

            // A stored value of 1 shows the first frog sprite, 2 the second, and anything else
            // both. Sprites are sized from surfaceWidth and surfaceHeight, which stay 0 until
            // onSurfaceChanged has run.
            animationCount = SettingsStore.getWallpaperFrogChoice(MyWallpaperService.this);

            if (animationCount == 1) {
                primarySprite = new SpriteAnimation(true);
                primarySprite.start(MyWallpaperService.this, R.drawable.frog2_sprite2, surfaceWidth, surfaceHeight, 5, 5, 0.25f);
            } else if (animationCount == 2) {
                primarySprite = new SpriteAnimation(true);
                primarySprite.start(MyWallpaperService.this, R.drawable.frog_sprite3, surfaceWidth, surfaceHeight, 5, 5, 0.25f);
            } else {
                primarySprite = new SpriteAnimation(true);
                primarySprite.start(MyWallpaperService.this, R.drawable.frog2_sprite2, surfaceWidth, surfaceHeight, 5, 5, 0.25f);
                secondarySprite = new SpriteAnimation(true);
                secondarySprite.start(MyWallpaperService.this, R.drawable.frog_sprite3, surfaceWidth, surfaceHeight, 5, 5, 0.25f);
            }
        }

        private void drawFrame() {
            Canvas c = null;
            final SurfaceHolder holder = getSurfaceHolder();
            try {
                c = holder.lockCanvas();

                if (c != null) {
                    // Black clears the previous frame whenever the background is missing or
                    // recycled.
                    c.drawColor(Color.BLACK);

                        if (background != null && !background.isRecycled() && screenRect != null) {
                        // A null source rect draws the whole bitmap scaled into screenRect, so the
                        // bitmap's aspect ratio is not kept.
                        c.drawBitmap(background, null, screenRect, null);
                    }

                    if (primarySprite != null) {
                        primarySprite.draw(c);
                    }

                    if (secondarySprite != null) {
                        secondarySprite.draw(c);
                    }
                }
            } catch (Exception e) {
            } finally {

                // The canvas is posted only if it was locked, and it is posted even when drawing
                // threw.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
            // Removing pending callbacks first keeps at most one frame queued, even when
            // onVisibilityChanged posts drawLoop while a frame is still waiting.
            handler.removeCallbacks(drawLoop);
            if (visible) {
                handler.postDelayed(drawLoop, frameDelay);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            // Sprites are rebuilt for the new size; screenRect stays null until the first surface
            // change, so earlier frames skip the background.
            initAnimation();
            loadBackground();
            screenRect = new RectF(0, 0, surfaceWidth, surfaceHeight);
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // visible is cleared and the pending frame removed, so drawFrame does not reschedule
            // onto a destroyed surface.
            visible = false;
            handler.removeCallbacks(drawLoop);
            if (primarySprite != null) {
                primarySprite.release();
            }
            if (secondarySprite != null) {
                secondarySprite.release();
            }

            if (background!=null && !background.isRecycled()) {
                background.recycle();
                // Nulling the field makes drawFrame and loadBackground skip the recycled bitmap.
                background = null;
                System.gc();
            }
            System.gc();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.e("km", "visibility changed");
            this.visible = visible;
            if (visible) {
                // Settings may have changed while the wallpaper was hidden, so they are checked
                // again before drawing resumes.
                reloadIfChanged();
                handler.post(drawLoop);
            } else {
                handler.removeCallbacks(drawLoop);
            }
        }
    }

}
