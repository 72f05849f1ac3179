/*
 * Draws up to two sprite animations on a plain View and keeps them moving. startSprites builds one
 * or two SpriteAnimation objects sized to the given width and height. onDraw paints each sprite
 * that exists and schedules the next redraw, and onTouchEvent passes every touch to each sprite.
 * The two sprite fields are the only state; stopSprites releases the sprites without clearing the
 * fields.
 */
package com.pelrario.froginphone;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrario.froginphone.b.SettingsStore;
import com.pelrario.froginphone.service.FrogService;

public class CustomAnimationView
        extends View {
    /**
     * Set only by startSprites and null until then, which is why onDraw and onTouchEvent test each
     * field before use.
     */
    private SpriteAnimation  firstSprite;
    /**
     * Assigned only in the branch for prank choices other than 1 and 2.
     */
    private SpriteAnimation  secondSprite;

    public CustomAnimationView(Context context)
    {
        super(context);
    }

    public CustomAnimationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomAnimationView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomAnimationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Releases each sprite that exists; the fields keep their references, and only a later
     * startSprites replaces them.
     */
    public void stopSprites()
    {
        if (firstSprite != null) {
            firstSprite.release();
        }
        if (secondSprite != null) {
            secondSprite.release();
        }
    }

    /**
     * Choice 1 or 2 starts one sprite with a different sheet; any other choice, including 0, starts
     * both sheets. Earlier sprites are replaced without being released, so call stopSprites first.
     */
    public void startSprites(int width, int height)
    {
        // The prank choice is read from SettingsStore again for each comparison rather than once.
        if (SettingsStore.getPrankFrogChoice(getContext()) == 1) {
            this.firstSprite = new SpriteAnimation(true);
            this.firstSprite.start(getContext(), R.drawable.frog_sprite3, width, height, 5, 5, 0.25F);
        } else if (SettingsStore.getPrankFrogChoice(getContext()) == 2) {
            this.firstSprite = new SpriteAnimation(true);
            this.firstSprite.start(getContext(), R.drawable.frog2_sprite2, width, height, 5, 5, 0.25F);
        } else {
            this.firstSprite = new SpriteAnimation(true);
            this.firstSprite.start(getContext(), R.drawable.frog2_sprite2, width, height, 5, 5, 0.25F);


            this.secondSprite = new SpriteAnimation(true);
            this.secondSprite.start(getContext(), R.drawable.frog_sprite3, width, height, 5, 5, 0.25F);
        }
        // Requests the first onDraw, which then keeps rescheduling itself.
        invalidate();
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (this.firstSprite != null) {
            this.firstSprite.draw(canvas);
        }
        if (this.secondSprite != null) {
            this.secondSprite.draw(canvas);
        }
        // Posting another invalidate from inside onDraw turns drawing into a loop: every frame
        // schedules the next one after FrogService.animationDelay milliseconds.
        postInvalidateDelayed(FrogService.animationDelay);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        if (this.firstSprite != null) {
            this.firstSprite.onTouch(event);
        }
        if (this.secondSprite != null) {
            this.secondSprite.onTouch(event);
        }
        // Returning true claims the whole gesture, so the move and up events after a down keep
        // coming here, even when no sprite has been started.
        return true;
    }
}
