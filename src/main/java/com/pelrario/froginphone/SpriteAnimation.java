/*
 * Runs the sprite animation on a canvas. start cuts a sprite sheet into frame cells, loads the
 * hiss sound when both the constructor flag and the setting allow it, and spawns one sprite. Each
 * draw first culls at most one off-canvas sprite and spawns its replacement, so the count stays as
 * start left it. Each spawn schedules a hiss a second later.
 */
package com.pelrario.froginphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.pelrario.froginphone.a.SoundPlayer;
import com.pelrario.froginphone.b.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class SpriteAnimation {

	private Bitmap bitmap;
	private float speed;

	/**
	 * Passed by reference to every sprite, so clearing it in release empties their frame lists
	 * too.
	 */
	private List<Rect> cells = new ArrayList<>();

	private List<AnimatedSprite> sprites = new ArrayList<AnimatedSprite>();
	private boolean soundEnabled = false;
	private SoundPlayer hissSound;
	public SpriteAnimation() {
	}

	public SpriteAnimation(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The setting is read when the message fires, so switching hissing off silences plays
			// that are already scheduled.
			if(SettingsStore.isHissing(context)){
				if (hissSound != null) {
					hissSound.play();
				}
			}

			return true;
		}
	});

	private Context context;


	// Cuts the sprite sheet into countX by countY frame rectangles.
	private void splitBitmap(Context context, int resid, int countX, int countY) {

		// Cells are appended row by row: a 400x300 sheet split 4 by 3 gives twelve 100x100 cells,
		// left to right, then top to bottom.
		bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
		float fullImageWidth = bitmap.getWidth();
		float fullImageHeight = bitmap.getHeight();


		float fragmentWidth = fullImageWidth / countX;
		float fragmentHeight = fullImageHeight / countY;

		int currentFragmentTop;
		int currentFragmentLeft;
		int currentFragmentBottom;
		int currentFragmentRight;


		for (int y = 0; y < countY; y++) {
			for (int x = 0; x < countX; x++) {

				currentFragmentLeft = (int) (x * fragmentWidth);
				currentFragmentTop = (int) (y * fragmentHeight);

				currentFragmentRight = (int) (x * fragmentWidth + fragmentWidth);
				currentFragmentBottom = (int) (y * fragmentHeight + fragmentHeight);

				Rect fragment = new Rect(currentFragmentLeft,
						currentFragmentTop, currentFragmentRight,
						currentFragmentBottom);
				cells.add(fragment);
			}
		}
	}

	private void refresh() {
		removeOutOfBounds();

	}


	private void spawnSprite() {
		AnimatedSprite newSprite = new AnimatedSprite(cells, bounds.width(), bounds.height(),SettingsStore.getSize(context), speed);
		sprites.add(newSprite);
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	private RectF bounds;

	public void removeOutOfBounds() {
		if (GeometryUtils.removeOneOutside(bounds, sprites)) {
			spawnSprite();
		}
	}

	public void start(Context context, int resid, int canvasWidth,
					  int canvasHeight, int columns, int rows, float speed) {
		this.context = context;
		this.speed = speed;
		// bounds and context must be set before spawnSprite, which reads both.
		bounds = new RectF(0, 0, canvasWidth, canvasHeight);
		splitBitmap(context, resid, columns, rows);

		if(SettingsStore.isHissing(context) && soundEnabled){
			hissSound = new SoundPlayer(context, R.raw.hiss);
		}
		spawnSprite();

	}

	public void draw(Canvas c) {
		// Culling before the loop keeps an off-canvas sprite from being drawn and lets its
		// replacement draw this frame.
		refresh();
		for (int i = 0; i < sprites.size(); i++) {
			sprites.get(i).draw(c, bitmap);

		}
	}


	public void onTouch(MotionEvent m) {
	}

	public void release() {
		handler.removeCallbacksAndMessages(null);
		if (hissSound != null) {
			hissSound.stop();
		}
		if (sprites != null) {
			sprites.clear();
		}
		if (cells != null) {
			cells.clear();
		}

		// After recycling, draw must not be called again until start decodes a new bitmap.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}

		System.gc();
	}

}
