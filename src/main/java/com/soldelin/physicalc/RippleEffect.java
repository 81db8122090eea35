/*
 * Animates a filled circle over a ButtonNode. Each advance call first eases the centre toward the
 * node's anchor, then stepAnimation either grows the radius toward targetRadius or fades the
 * paint's alpha. While growing, advance always returns false. Once growing stops, it returns true
 * when alpha reaches zero, and a caller can then discard the ripple. Growth turns into fading only
 * when fadeMode is -1. Otherwise the circle holds its size or alpha until setGrowing or
 * setFadeMode changes it.
 */
package com.soldelin.physicalc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A class for creating render ripple effects on a ButtonNode.
 */
public class RippleEffect {
    private float x;
    private float y;
    private float radius;
    private final float targetRadius;
    private final ButtonNode buttonNode;
    /**
     * Set once an axis snaps to the anchor; that axis then stops tracking, even if the anchor
     * moves later.
     */
    private boolean xReached;
    private boolean yReached;
    private final int color;
    private final Paint paint;

    private boolean growing;

    private boolean persistent;

    private int fadeMode;

    /**
     * The target radius depends on whether the ButtonNode's icon is a ShapeDrawable or not.
     */
    public RippleEffect(float x, float y, float radius, int fadeMode, ButtonNode buttonNode, int color, boolean growing, boolean persistent) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.fadeMode = fadeMode;
        this.buttonNode = buttonNode;
        this.color = color;
        this.growing = growing;
        this.persistent = persistent;
        // ShapeDrawable icons size from getTextSize divided by 1.5; others use getScale divided
        // by 1.8. Width 100 and scale 0.9 give 90 / 1.8 = 50.
        boolean withText = buttonNode.getIcon() instanceof ShapeDrawable;
        float sv = withText ? buttonNode.getWidth() * buttonNode.getTextSize() : buttonNode.getWidth() * buttonNode.getScale();
        float f = withText ? 1.5f : 1.8f;
        this.targetRadius = sv / f;
        // setColor also sets the alpha, so fading starts from the colour's own alpha rather than
        // from 255.
        Paint paint = new Paint();
        paint.setColor(color);
        this.paint = paint;
    }

    /**
     * Bit 64 of mask defaults growing to true and bit 128 defaults persistent to true.
     */
    public /* synthetic */ RippleEffect(float x, float y, float radius, int fadeMode, ButtonNode buttonNode, int color, boolean growing, boolean persistent, int mask, DefaultConstructorMarker marker) {
        this(x, y, radius, fadeMode, buttonNode, color, (mask & 64) != 0 ? true : growing, (mask & 128) != 0 ? true : persistent);
    }

    /**
     * While growing, moves the centre a fifth of the way towards the button's anchor each step.
     */
    private final void moveTowardTarget() {
        if(this.growing) {
            if(!this.xReached) {
                float delta = this.buttonNode.getAnchor().x - this.x;
                // Within 2 units the axis snaps exactly to the anchor. Otherwise a fifth of the
                // gap is covered each step, so x moving from 0 toward 100 goes 20, 36, 48.8 and so
                // on.
                if(Math.abs(delta) > 2.0f) {
                    this.x += delta / 5.0f;
                } else {
                    this.x = buttonNode.getAnchor().x;
                    this.xReached = true;
                }
            }
            if(!this.yReached) {
                float delta2 = this.buttonNode.getAnchor().y - this.y;
                if(Math.abs(delta2) > 2.0f) {
                    this.y += delta2 / 5.0f;
                } else {
                    this.y = buttonNode.getAnchor().y;
                    this.yReached = true;
                }
            }
        }
    }

    public final ButtonNode getButtonNode() {
        return this.buttonNode;
    }

    public final void setRadius(float f) {
        this.radius = f;
    }

    public final void setFadeMode(int f) {
        this.fadeMode = f;
    }

    public void draw(Canvas canvas) {
        canvas.drawCircle(this.x, this.y, this.radius, this.paint);
    }

    public final void setGrowing(boolean isGro) {
        this.growing = isGro;
    }

    public final void setPersistent(boolean onoff) {
        this.persistent = onoff;
    }

    public final boolean isGrowing() {
        return this.growing;
    }

    public final Paint getPaint() {
        return this.paint;
    }

    public final int getFadeMode() {
        return this.fadeMode;
    }

    public final boolean isPersistent() {
        return this.persistent;
    }

    public final float getRadius() {
        return this.radius;
    }

    public final float getTargetRadius() {
        return this.targetRadius;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    public final boolean advance() {
        moveTowardTarget();
        return stepAnimation();
    }

    /**
     * Modifies the ripple effect over time. Growing effects grow until the target radius.
     * Other effects fade to zero when the fade mode is -1; returns true once fully transparent.
     */
    public boolean stepAnimation() {
        if(this.growing) {
            float radius = this.radius;
            float targetRadius = this.targetRadius;
            if(radius >= targetRadius) {
                if(this.fadeMode == -1) {
                    this.growing = false;
                }
            } else {
                // The radius grows by a fixed 1/13.3 of the target with no clamp, so from 0 it
                // takes 14 steps and, for a target of 50, ends near 52.6.
                this.radius = radius + targetRadius / 13.3f;
            }
        } else {
            // Alpha falls by 10 per step, floored at 0, so from 255 it reaches 0 after 26 steps.
            if(this.fadeMode == -1) {
                Paint fading = this.paint;
                fading.setAlpha(Math.max(fading.getAlpha() - 10, 0));
            }
            // Without fadeMode -1 the alpha never changes here, so this is true only for a colour
            // that was already transparent.
            if(this.paint.getAlpha() == 0) {
                return true;
            }
        }
        return false;
    }
}
