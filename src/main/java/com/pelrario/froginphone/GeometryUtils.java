/*
 * Geometry helpers for the sprites: choosing a spawn side, placing a rect outside the canvas,
 * building and rescaling a travel vector, turning it into a rotation angle, and culling sprites
 * whose rotated bounds have left the canvas. placeOutside and spawnPosition share edge numbers: 0
 * top, 1 bottom, 2 left, 3 right.
 */
package com.pelrario.froginphone;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;
import java.util.Random;

public class GeometryUtils {

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
	}

	public static float angleDegrees(PointF speedVector) {
		// Multiplying by 100 keeps the direction. The result is angleOf minus 180, so a rightward
		// vector (1, 0) gives 360 - 180 = 180.
		return (float) angleOf(new PointF(speedVector.x * 100, speedVector.y * 100)) - 180;
	}

	public static int randomSide() {
		return new Random().nextInt(4);
	}

	public static PointF pointAtDistance(float x, float y, float distance) {
		PointF finalSpeedVector = new PointF();

		float actualDistance = distance(0, 0, x, y);
		// (x, y) must be non-zero. Example: (3, 4) with distance 10 has length 5 and ratio 2,
		// giving (6, 8).
		float ratio = distance / actualDistance;
		finalSpeedVector.set(ratio * x, ratio * y);

		return finalSpeedVector;
	}


	// Movement vector from the item towards a random point past the opposite edge, scaled by ratio.
	public static PointF spawnPosition(int edge, float ratio, RectF itemRect, RectF canvasRect) {

		PointF p = new PointF();
		Random r = new Random();
		// The target lies on the half opposite the item's centre. An exactly centred item, as
		// placeOutside leaves it, goes to the right or lower half. The delta is divided by height
		// / ratio (width for edges 2 and 3): on a 1080x1920 canvas with ratio 8, a target 260 px
		// right of centre gives x = 260 / 240 ≈ 1.08. Each canvas centre coordinate must be at
		// least 1 for nextInt.
		switch (edge) {
			case 0:
				float posXtop;
				if (itemRect.centerX() > canvasRect.centerX()) {
					posXtop = r.nextInt((int)canvasRect.centerX());				
				} else
				{
					posXtop = canvasRect.centerX() + r.nextInt((int)canvasRect.centerX());
				}
				float posYtop = canvasRect.height() + itemRect.height();
				p.x = (posXtop - itemRect.centerX()) / (canvasRect.height() / ratio);
				p.y = (posYtop - itemRect.bottom) / (canvasRect.height() / ratio);
				break;
			case 1:
				float posXBottom;
				if (itemRect.centerX() > canvasRect.centerX()) {
					posXBottom = r.nextInt((int)canvasRect.centerX());				
				} else
				{
					posXBottom = canvasRect.centerX() + r.nextInt((int)canvasRect.centerX());
				}
				float posYBottom = -itemRect.height();
				p.x = (posXBottom - itemRect.centerX()) / (canvasRect.height() / ratio);
				p.y = (posYBottom - itemRect.bottom) / (canvasRect.height() / ratio);
				break;
			case 2:
				float posXLeft = canvasRect.width() + itemRect.width();		
				float posYLeft;
				if (itemRect.centerY() > canvasRect.centerY()) {
					posYLeft = r.nextInt((int)canvasRect.centerY());				
				} else
				{
					posYLeft = canvasRect.centerY() + r.nextInt((int)canvasRect.centerY());
				}
				p.x = (posXLeft - itemRect.centerX()) / (canvasRect.width() / ratio);
				p.y = (posYLeft - itemRect.bottom) / (canvasRect.width() / ratio);
				break;
			case 3:
				float posXRight = -canvasRect.width();
				float posYRight;
				if (itemRect.centerY() > canvasRect.centerY()) {
					posYRight = r.nextInt((int)canvasRect.centerY());				
				} else
				{
					posYRight = canvasRect.centerY() + r.nextInt((int)canvasRect.centerY());
				}
				p.x = (posXRight - itemRect.centerX()) / (canvasRect.width() / ratio);
				p.y = (posYRight - itemRect.bottom) / (canvasRect.width() / ratio);
				break;
		}
		return p;
	}

	// Moves the item just outside the given canvas edge.
	public static RectF placeOutside(RectF item, int edge, RectF canvas) {
		float canvasCenterX = canvas.centerX();
		float canvasCenterY = canvas.centerY();

		switch (edge) {
			case 0:
				// Edges 0 and 1 centre the item horizontally only when it starts at x = 0, since
				// they subtract its current centre. Edge 0 puts its top at -(half width + half
				// height).
				item.offsetTo(canvasCenterX - item.centerX(), -(item.centerX()) - (item.centerY()));
				break;
			case 1:
				item.offsetTo(canvasCenterX - item.centerX(), canvas.height() + (item.centerX() - (item.centerY())));
				break;
			case 2:
				item.offsetTo(-item.width(), canvasCenterY - item.centerY());
				break;
			case 3:
				item.offsetTo(canvas.width(), canvasCenterY - item.centerY());
				break;
		}
		return item;
	}

	/**
	 * Scratch objects shared by every call and overwritten on each loop pass.
	 */
	private static Matrix m = new Matrix();
	private static RectF dstRect = new RectF();

	// Removes the first item whose rotated bounds no longer touch the canvas; returns whether one was removed.
	public static boolean removeOneOutside(RectF canvas, List<AnimatedSprite> items) {
		for (int i = 0; i < items.size(); i++) {


			m.reset();
			// This is the same rotation AnimatedSprite.draw applies, so mapRect yields the
			// axis-aligned bounds of the drawn sprite.
			m.postRotate(items.get(i).getAngle(), items.get(i).getRect().centerX(), items.get(i).getRect().centerY());
			m.mapRect(dstRect, items.get(i).getRect());


			if (!dstRect.intersects(canvas.left, canvas.top, canvas.right, canvas.bottom)) {
				items.remove(i);
				return true;
			}
		}
		return false;
	}

	public static double angleOf(PointF p1) {
		double xDiff = p1.x - 0;
		double yDiff = p1.y - 0;
		// Negating y makes screen-down negative. The next line turns this into a clockwise angle
		// in (0, 360]: (0, 1), pointing down the screen, gives 90, and (1, 0) gives 360.
		double ang = Math.atan2(-yDiff, xDiff);
		ang = ang < 0 ? Math.abs(ang) : 2 * Math.PI - ang;
		return Math.toDegrees(ang);
	}

}
