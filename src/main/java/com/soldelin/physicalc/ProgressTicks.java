/*
 * Draws a row of stage bars separated by gaps, each bar filled with the active or inactive colour
 * from activeSet, plus a two-part gradient highlight over the current stage that can sweep into a
 * neighbouring one. Stage count, position and initial status come from styled attributes in the
 * constructor or from setStages. Then onSizeChanged or setStages runs layoutRects, which positions
 * the rectangles and resets the highlight through updateGradient. animate feeds updateGradient
 * from a ValueAnimator and moves currentPos at the start of a backward sweep or the end of a
 * forward one.
 */
package com.soldelin.physicalc;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom View to display builder stage indicator.
 * Animation between stages uses left and right sections with separate gradients.
 * @param context Passed to superclass constructor.
 * @param attributeSet Passed to superclass constructor.
 */

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public final class ProgressTicks extends View {
    private final Paint activePaint;
    private final Paint inactivePaint;
    private final Paint gapPaint;
    /** Fades from transparent to the highlight colour */
    private final Paint leftPaint;
    /** Fades from the highlight colour to transparent */
    private final Paint rightPaint;
    // Areas covered by leftPaint and rightPaint; updateGradient resizes them on every call.
    private final RectF leftBounds;
    private final RectF rightBounds;
    private final TypedArray typedArray;
    private float stageWidth;
    private float gapWidth;
    /** Currently highlighted position. */
    private int currentPos = 1;
    private int nStages;
    private int nGaps;
    private int gradientColor;
    // Kept at nStages entries, while gapRects keeps nGaps entries, one fewer; layoutRects and
    // onDraw iterate over these arrays, and activeSet is indexed with the same counter.
    private RectF[] stageRects;
    private RectF[] gapRects;
    private Boolean[] activeSet;

    public ProgressTicks(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.activePaint = new Paint();
        this.inactivePaint = new Paint();
        this.gapPaint = new Paint();
        this.leftPaint = new Paint();
        this.leftPaint.setColor(Color.BLUE);
        this.rightPaint = new Paint();
        this.rightPaint.setColor(Color.BLUE);
        this.leftBounds = new RectF();
        this.rightBounds = new RectF();

        Resources.Theme theme = context.getTheme();
        typedArray =
                theme.obtainStyledAttributes(
                        attributeSet, R.styleable.ProgressTicks, 0, 0);
        boolean initialStatus;

        try {
            // Attribute indexes are read positionally: index 2 gives the stage count (default 3),
            // index 1 the start position (default 0), index 0 the initial active status (default
            // true).
            nStages = typedArray.getInt(2, 3);
            currentPos = typedArray.getInt(1, 0);
            initialStatus = typedArray.getBoolean(0, true);
            nGaps = nStages - 1;

            stageRects = new RectF[nStages];
            for (int i = 0; i < nStages; i++) {
                stageRects[i] = new RectF();
            }
            gapRects = new RectF[nGaps];
            for (int i = 0; i < nGaps; i++) {
                gapRects[i] = new RectF();
            }
            activeSet = new Boolean[nStages];
            for (int i = 0; i < nStages; i++) {
                activeSet[i] = initialStatus;
            }
        } finally {
            // Recycling in finally returns the attribute array even if a read throws; the loop
            // results are already copied into fields.
            typedArray.recycle();
        }
    }

    /** Provides default value for inactiveColor */
    public static void setColorsDefault(
            ProgressTicks progressTicks,
            int activeColor,
            int gapColor,
            int gradientColor,
            int inactiveColor,
            int flags,
            Object o) {
        // Bit 8 of flags selects a fixed inactive colour; otherwise the passed value is used
        // unchanged.
        if ((flags & 8) != 0) {inactiveColor = -16777216;}
        progressTicks.setColors(activeColor, gapColor, gradientColor, inactiveColor);
    }

    /** Provides default value for activeStatus */
    public static void setStagesDefault(
            ProgressTicks progressTicks, int stageCount, int currentPosition, boolean status, int flags, Object o) {
        // Bit 4 of flags forces status to true; otherwise the passed status is used.
        if ((flags & 4) != 0) {status = true;}
        progressTicks.setStages(stageCount, currentPosition, status);
    }

    /**
     * Calculates stage and gap sizes and positions. Also calls updateGradient().
     */
    private void layoutRects() {
        // Gaps scale with view height and stages share the remaining width. Example: width 300,
        // height 30 and 3 stages give gapWidth 20 and stageWidth (300 - 2*20)/3 = 86.67.
        gapWidth = (float) getHeight()/1.5f;
        stageWidth = (getWidth() - nGaps*gapWidth)/nStages;

        float i = 0;
        for (RectF stageRect : stageRects) {
            // Stage i starts after i stage-plus-gap pitches: with pitch 106.67, stages span 0 to
            // 86.67, 106.67 to 193.33 and 213.33 to 300.
            stageRect.set(i*(stageWidth + gapWidth),
                    0,
                    stageWidth + i*(stageWidth + gapWidth),
                    getHeight());
            i++;
        }

        i = 0;
        for (RectF gapRect : gapRects) {
            float j = 1 + i;
            // Gap i runs from the right edge of stage i to the left edge of stage i+1, for example
            // 86.67 to 106.67 in the example above.
            gapRect.set(stageWidth + i*(stageWidth + gapWidth),
                    0,
                    j*(stageWidth + gapWidth),
                    getHeight());
            i++;
        }
        // Layout always clears any sweep in progress and redraws the highlight over the current
        // stage.
        updateGradient(currentPos, 0);
    }

    /**
     * Resets both fading gradients to start from solid and end transparent.
     * @param startPos Position from which to reset.
     * @param progress Pass zero to reset.
     */
    public final void updateGradient(int startPos, float progress) {
        float leftX, middleX, rightX;
        leftX = stageRects[startPos].left;
        middleX = stageRects[startPos].right;
        // At the last stage there is no next one, so the right area ends at the current stage's
        // right edge.
        rightX = ((startPos + 1) == stageRects.length) ? stageRects[startPos].right : stageRects[1 + startPos].right;

        // Progress near zero counts as rest: the left area covers the current stage in solid
        // colour and the right area has zero width.
        if (progress < .005) {
            leftBounds.set(leftX, 0, middleX, getHeight());
            rightBounds.set(middleX, 0, middleX, getHeight());
            leftPaint.setShader(
                    new LinearGradient(
                            leftX,
                            0,
                            middleX,
                            0,
                            gradientColor,
                            gradientColor,
                            Shader.TileMode.CLAMP));
            rightPaint.setShader(
                    new LinearGradient(
                            middleX,
                            0,
                            middleX,
                            0,
                            gradientColor,
                            gradientColor,
                            Shader.TileMode.CLAMP));
        } else {
            leftBounds.set(leftX, 0, middleX, getHeight());
            rightBounds.set(middleX, 0, rightX, getHeight());

            // First quarter: the current stage stays solid while a fade grows past its right edge,
            // reaching half a stage width at 0.25. Example: stage width 86.67 and progress 0.2 end
            // the fade at middleX + 34.67.
            if (progress < .25) {
                leftPaint.setShader(
                        new LinearGradient(
                                leftX,
                                0,
                                middleX,
                                0,
                                gradientColor,
                                gradientColor,
                                Shader.TileMode.CLAMP));
                rightPaint.setShader(
                        new LinearGradient(
                                middleX,
                                0,
                                middleX + (stageRects[0].width() * progress * 2),
                                0,
                                gradientColor,
                                0,
                                Shader.TileMode.CLAMP));
            } else if (progress < .5) {
                // Second quarter: the current stage fades in from its left edge, with the solid
                // point moving right to a full stage width at 0.5, while the right fade keeps
                // growing to one stage width.
                leftPaint.setShader(
                        new LinearGradient(
                                leftX,
                                0,
                                (stageRects[0].width() * (progress - .25f) * 4) + leftX,
                                0,
                                0,
                                gradientColor,
                                Shader.TileMode.CLAMP));
                rightPaint.setShader(
                        new LinearGradient(
                                middleX,
                                0,
                                middleX + (stageRects[0].width() * progress * 2),
                                0,
                                gradientColor,
                                0,
                                Shader.TileMode.CLAMP));
            } else if (progress < .75) {
                // Third quarter: the left fade's start slides right, and the right fade's start
                // moves from middleX to one stage width past it by 0.75, toward rightX.
                leftPaint.setShader(
                        new LinearGradient(
                                leftX + (stageRects[0].width() * (progress - .5f) * 2),
                                0,
                                middleX,
                                0,
                                0,
                                gradientColor,
                                Shader.TileMode.CLAMP));
                rightPaint.setShader(
                        new LinearGradient(
                                middleX + (stageRects[0].width() * (progress - .5f) * 4),
                                0,
                                rightX,
                                0,
                                gradientColor,
                                0,
                                Shader.TileMode.CLAMP));
            } else if (progress <= 1) {
                // Last quarter: the right area becomes solid up to rightX, so the next stage is
                // fully lit. Progress above 1 matches no branch and keeps the previous shaders.
                leftPaint.setShader(
                        new LinearGradient(
                                leftX + (stageRects[0].width() * (progress - .5f) * 2),
                                0,
                                middleX,
                                0,
                                0,
                                gradientColor,
                                Shader.TileMode.CLAMP));
                rightPaint.setShader(
                        new LinearGradient(
                                middleX,
                                0,
                                rightX,
                                0,
                                gradientColor,
                                gradientColor,
                                Shader.TileMode.CLAMP));
            }
        }
        invalidate();
    }

    /**
     * Sets all Paint colors.
     * @param active Active segments
     * @param gap Gaps
     * @param gradient Gradient highlighting
     * @param inactive Inactive segments
     */
    public final void setColors(int active, int gap, int gradient, int inactive) {
        activePaint.setColor(active);
        gapPaint.setColor(gap);
        gradientColor = gradient;
        inactivePaint.setColor(inactive);

        // Rebuilds the shaders so the new gradient colour takes effect at once; before layout the
        // rects are still all zero, so the highlight has no size.
        updateGradient(currentPos, 0f);
    }

    /**
     * Sets number of stages.
     * Modifies nStages, currentPos, nGaps, also stageRects, gapRects and activeSet: All are resized,
     * with activeSet populated with activeStatus boolean value. Rects are laid out again if the
     * view already has a width.
     * @param count Set number of stages.
     * @param pos Set current stage.
     * @param activeStatus True is usual value.
     */
    public final void setStages(int count, int pos, boolean activeStatus) {
        // count must be at least 1 so nGaps is not negative, and pos must lie in 0 to count - 1
        // because layoutRects passes it to updateGradient.
        nStages = count;
        currentPos = pos;
        nGaps = nStages - 1;

        stageRects = new RectF[nStages];
        for (int i = 0; i < nStages; i++) {
            stageRects[i] = new RectF();
        }
        gapRects = new RectF[nGaps];
        for (int i = 0; i < nGaps; i++) {
            gapRects[i] = new RectF();
        }
        activeSet = new Boolean[nStages];
        for (int i = 0; i < nStages; i++) {
            activeSet[i] = activeStatus;
        }

        // A view without width yet would give zero-sized rects; onSizeChanged lays them out later.
        if (getWidth() != 0) {
            layoutRects();
        }
    }

    /**
     * Sets one stage active or inactive.
     * @param stage Target stage.
     * @param activeStatus Value of boolean for that stage.
     */
    public final void setActive(int stage, boolean activeStatus) {
        // The change appears on the next draw, since this method does not call invalidate.
        activeSet[stage] = activeStatus;
    }

    /**
     * Transitions progress from current stage to the next or previous one.
     * Method uses ValueAnimator to update current position of gradient. Gradient returned to start
     * in AnimationListener.
     * Calls updateGradient with ValueAnimator.getAnimatedFraction ( = progress) value.
     * @param backward True to move to the previous stage.
     */
    public final void animate(final boolean backward) {
        final int direction = backward ? -1 : 1;

        // Runs only when the target stage exists, so a backward call at stage 0 or a forward call
        // at the last stage does nothing.
        if (currentPos + direction >= 0 && currentPos + direction != stageRects.length) {
            // Progress comes from getAnimatedFraction, 0 to 1 over the 200 ms duration, not from
            // the animated value.
            ValueAnimator posAnimator = ValueAnimator.ofFloat(0, 100);
            posAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    updateGradient(
                            getCurrentPos(),
                            (backward ? 1f - animation.getAnimatedFraction() : animation.getAnimatedFraction()));
                }
            });
            posAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (backward) {
                        // Moving the position first makes every update draw from the earlier
                        // stage, which is where the reversed sweep ends.
                        setCurrentPos(getCurrentPos() + direction);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!backward && getCurrentPos() + direction != stageRects.length) {
                        // Forward advances currentPos only once the sweep has finished, and a
                        // second sweep started before the first ended stops at the last stage.
                        setCurrentPos(getCurrentPos() + direction);
                    }
                    // Resets to the rest state at the new position for both directions.
                    updateGradient(getCurrentPos(), 0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            posAnimator.setDuration(200);
            posAnimator.start();
        }
    }

    public final Boolean[] getActiveSet() {
        // Returns the live array, so callers that change it change what onDraw paints.
        return activeSet;
    }

    public final int getCurrentPos() {
        return currentPos;
    }

    public final RectF[] getGapRects() {
        return gapRects;
    }

    public final float getGapWidth() {
        return gapWidth;
    }

    public final RectF getLeftBounds() {
        return leftBounds;
    }

    public final int getNGaps() {
        return nGaps;
    }

    public final int getNStages() {
        return nStages;
    }

    public final RectF getRightBounds() {
        return rightBounds;
    }

    public final RectF[] getStageRects() {
        return stageRects;
    }

    public final float getStageWidth() {
        return stageWidth;
    }

    public final TypedArray getTypedArray() {
        return typedArray;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw stages
        int i = 0;
        for (RectF rect : stageRects) {
            // activeSet must have at least as many entries as stageRects, since it is indexed by
            // the same counter.
            canvas.drawRect(rect, activeSet[i] ? activePaint : inactivePaint);
            i++;
        }

        // Draw fading gradients over the current and next stages
        canvas.drawRect(leftBounds, leftPaint);
        // Drawn after the stages so the highlight sits over their fill.
        canvas.drawRect(rightBounds, rightPaint);

        // Draw gaps
        for (RectF rect : gapRects) {
            // Gaps are painted last, covering any part of the right gradient that spans the gap
            // between two stages.
            canvas.drawRect(rect, gapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Rects are laid out from the new getWidth and getHeight, so a resize also clears any
        // highlight mid-sweep.
        layoutRects();
        invalidate();
    }

    public final void setActiveSet(Boolean[] activeSet) {
        // Replaces the array without a redraw; its length must still be at least stageRects.length
        // for onDraw.
        this.activeSet = activeSet;
    }

    public final void setCurrentPos(int pos) {
        // Only stores the position; callers such as animate call updateGradient afterwards to move
        // the highlight.
        currentPos = pos;
    }

    public final void setGapRects(RectF[] gapRects) {
        this.gapRects = gapRects;
    }

    public final void setGapWidth(float gapWidth) {
        this.gapWidth = gapWidth;
    }

    public final void setNGaps(int nGaps) {
        this.nGaps = nGaps;
    }

    public final void setNStages(int nStages) {
        // Changes the count alone, without resizing the rect arrays or activeSet; layoutRects
        // divides by this value, so it must match stageRects.length, which setStages keeps in
        // step.
        this.nStages = nStages;
    }

    public final void setStageRects(RectF[] stageRects) {
        this.stageRects = stageRects;
    }

    public final void setStageWidth(float stageWidth) {
        this.stageWidth = stageWidth;
    }
}
