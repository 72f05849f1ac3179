/*
 * Moves one frame-animated sprite straight across a canvas. The constructor sizes it from the
 * canvas height, parks it just outside a random edge, and gets a step vector and matching rotation
 * from GeometryUtils. Each draw advances the frame, steps the rect whenever the frame list wraps,
 * and paints it rotated about its centre.
 */
package com.pelrario.froginphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.List;

public class AnimatedSprite {
	private final int variant;
	private List<Rect> frames;
	private int frameIndex;
	private RectF rect;			
	private PointF offset;
	private float speed;
	private RectF bounds;
	private float angle;

	public int edge;
	public AnimatedSprite(List<Rect> frames, float canvasWidth, float canvasHeight, int variant, float speed) {

		this.speed = speed;
		this.variant = variant;
		this.bounds = new RectF(0, 0, canvasWidth, canvasHeight);
		this.frames = frames;
		// Field initializers run before the constructor body, so scale is already 1 here.
		rect = new RectF(0, 0, scale*this.frames.get(0).width(), scale*this.frames.get(0).height());	
		placeOnEdge();
		prepare();
		settle();
	}
	float scale = 1;

	private void prepare() {
		switch (variant){
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
		}

	}

	private void settle() {
		switch (variant){
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
		}
	}

	private void placeOnEdge() {
		edge = GeometryUtils.randomSide();
		// Must run first, because placement and the spawn vector both read the rect's size.
		scaleByVariant();
		rect = GeometryUtils.placeOutside(rect, edge, bounds);
		offset = GeometryUtils.spawnPosition(edge, 8, rect, bounds);
		// Taken before rescaling, which keeps the direction anyway.
		angle = GeometryUtils.angleDegrees(offset);
		offset =GeometryUtils.pointAtDistance(offset.x, offset.y, speed);
		rect.offset(offset.x, offset.y);
		Log.e("rect",rect.toString());
	}

	private void scaleByVariant() {
		float width;
		switch (variant){
			case 0:
				width = bounds.height() * 0.4f;
				break;
			case 1:
				width = bounds.height() * 0.4f;
				break;
			case 2:
				width = bounds.height() * 0.4f;
				break;
			case 3:
				width = bounds.height() * 0.4f;
				break;
			default:
				width = bounds.height() * 0.4f;
				break;
		}

		float ratio = rect.height() / rect.width();
		rect.set(0, 0, scale * width, scale * (width * ratio));
		// Speed is a fraction of width: a 1920-high canvas gives width 768, so speed 0.1 becomes
		// 76.8 px per step.
		speed = rect.width()*speed;
	}

	private void advanceFrame() {
		// The rect steps only on wrap, so with 4 frames it moves once every 4 draws.
		if (frameIndex == frames.size() - 1) {
			frameIndex = 0;
			rect.offset(offset.x, offset.y);				
		} else {
			frameIndex++;
		}

	}

	public RectF getRect() {
		return rect;
	}

	public void draw(Canvas c, Bitmap frame) {
		advanceFrame();
		c.save();
		c.rotate(angle, rect.centerX(), rect.centerY());
		c.drawBitmap(frame, frames.get(frameIndex), rect, null);
		c.restore();
	}

	public float getAngle() {
		return angle;
	}
}
