/*
 * Checks the geometry helpers that move the frog sprites. Angles are measured clockwise from the
 * positive x axis, and speeds are rescaled without changing direction. Each sprite is placed just
 * outside one of four edges and must cross the 320×480 canvas and leave it again. Sprites are
 * removed from the list only once they lie outside the canvas.
 */
package com.pelrario.froginphone;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeometryUtilsTest {

    /**
     * The same canvas size that the sprites in these tests are built with.
     */
    private final RectF canvas = new RectF(0, 0, 320, 480);

    @Test
    public void anglesRunClockwiseFromTheRight() {
        // A vector pointing right gives 360 rather than 0, so angleOf returns values above 0 up to
        // 360.
        assertEquals(360, GeometryUtils.angleOf(new PointF(1, 0)), 1e-6);
        assertEquals(90, GeometryUtils.angleOf(new PointF(0, 1)), 1e-6);
        assertEquals(180, GeometryUtils.angleOf(new PointF(-1, 0)), 1e-6);
        assertEquals(270, GeometryUtils.angleOf(new PointF(0, -1)), 1e-6);
        // angleDegrees gives the opposite sign to angleOf for the same downward direction: -90
        // where angleOf gives 90.
        assertEquals(-90, GeometryUtils.angleDegrees(new PointF(0, 2)), 1e-4);
    }

    @Test
    public void speedIsRescaledKeepingTheDirection() {
        // The vector (3, 4) has length 5; scaled to length 10 it becomes (6, 8).
        PointF step = GeometryUtils.pointAtDistance(3, 4, 10);
        assertEquals(6, step.x, 1e-5);
        assertEquals(8, step.y, 1e-5);
    }

    @Test
    public void spritesStartOutsideEachEdgeAndCrossTheCanvas() {
        for (int edge = 0; edge < 4; edge++) {
            RectF sprite = GeometryUtils.placeOutside(new RectF(0, 0, 60, 60), edge, canvas);
            assertFalse("edge " + edge, RectF.intersects(sprite, canvas));
            // The returned point is used only as a direction and is scaled to 10 px per step
            // below.
            PointF direction = GeometryUtils.spawnPosition(edge, 8, sprite, canvas);
            PointF step = GeometryUtils.pointAtDistance(direction.x, direction.y, 10);

            boolean entered = false;
            // Steps until the sprite has entered and then left the canvas, stopping after 200
            // steps (2000 px) if it never does.
            for (int i = 0; i < 200 && (!entered || RectF.intersects(sprite, canvas)); i++) {
                sprite.offset(step.x, step.y);
                entered |= RectF.intersects(sprite, canvas);
            }
            assertTrue("edge " + edge, entered);
            assertFalse("edge " + edge, RectF.intersects(sprite, canvas));
        }
        // Edges 0 to 3 put the sprite above, below, left of and right of the canvas, in that
        // order.
        assertTrue(GeometryUtils.placeOutside(new RectF(0, 0, 60, 60), 0, canvas).bottom <= 0);
        assertTrue(GeometryUtils.placeOutside(new RectF(0, 0, 60, 60), 1, canvas).top >= canvas.height());
        assertTrue(GeometryUtils.placeOutside(new RectF(0, 0, 60, 60), 2, canvas).right <= 0);
        assertTrue(GeometryUtils.placeOutside(new RectF(0, 0, 60, 60), 3, canvas).left >= canvas.width());
    }

    @Test
    public void onlyASpriteThatLeftIsRemoved() {
        List<Rect> frames = Collections.singletonList(new Rect(0, 0, 50, 50));
        AnimatedSprite gone = new AnimatedSprite(frames, 320, 480, 2, 0.25f);
        AnimatedSprite staying = new AnimatedSprite(frames, 320, 480, 2, 0.25f);
        List<AnimatedSprite> sprites = new ArrayList<>();
        sprites.add(staying);
        sprites.add(gone);
        // Both sprites start inside the canvas, so nothing is removed.
        assertFalse(GeometryUtils.removeOneOutside(canvas, sprites));

        // getRect returns the sprite's live rect, so offsetting it moves the sprite itself.
        gone.getRect().offset(2000, 2000);
        assertTrue(GeometryUtils.removeOneOutside(canvas, sprites));
        // Only the sprite outside was removed, and the one that stays keeps its place.
        assertEquals(Collections.singletonList(staying), sprites);
    }
}
