/*
 * Checks that SpriteAnimation cuts a sheet into a grid of source cells and steps through them one
 * cell per draw. Drawing through a recording canvas for one full cycle collects every cell, and
 * the cells must tile the whole bitmap row by row even when its size does not divide evenly.
 */
package com.pelrario.froginphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteAnimationTest {

    @Test
    public void sheetIsCutIntoCellsThatTileItRowByRow() {
        // talking0 is 120x150, which 7 columns and 4 rows do not divide evenly.
        SpriteAnimation animation = new SpriteAnimation();
        // The arguments 7 and 4 are the column and row counts asserted below.
        animation.start(RuntimeEnvironment.getApplication(), R.drawable.talking0, 320, 480, 7, 4, 0.25f);
        List<Rect> drawn = new ArrayList<>();
        // super is not called, so nothing is drawn; the canvas only records source rects.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                // A copy is stored so that later changes to the same Rect object cannot alter
                // recorded entries.
                drawn.add(new Rect(src));
            }
        };
        // 28 draws are one full cycle of 7 × 4 cells.
        for (int i = 0; i < 28; i++) {
            animation.draw(canvas);
        }

        // Each draw shows the next cell, starting after the first and wrapping back to it.
        drawn.add(0, drawn.remove(27));
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 7; x++) {
                Rect cell = drawn.get(y * 7 + x);
                // Each cell starts where its left neighbour ends, so the cells leave no gaps or
                // overlaps.
                assertEquals(x == 0 ? 0 : drawn.get(y * 7 + x - 1).right, cell.left);
                assertEquals(y == 0 ? 0 : drawn.get((y - 1) * 7 + x).bottom, cell.top);
                // Inner edges are truncated, e.g. 120 × 1 / 7 = 17.1 gives 17 and 120 × 6 / 7 =
                // 102.9 gives 102, while the last column always ends at 120, so it is 18 px wide.
                assertEquals(x == 6 ? 120 : (int) ((x + 1) * 120f / 7), cell.right);
                // Rows are treated the same way: 150 / 4 = 37.5 gives 37, then 75 and 112, and the
                // last row ends at 150.
                assertEquals(y == 3 ? 150 : (int) ((y + 1) * 150f / 4), cell.bottom);
            }
        }
    }
}
