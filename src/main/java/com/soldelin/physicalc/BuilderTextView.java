package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

/**
 * Shows current builder stage with animated scrolling of hint.
 * @param context Passed to superclass constructor.
 * @param attributeSet Passed to superclass constructor.
 */

public final class BuilderTextView extends androidx.appcompat.widget.AppCompatTextView {

    private final String[] hints;
    /** Widths of Strings in hints */
    private final int[] textWidths;
    /** Horizontal offsets to start for each item in hints */
    private final int[] offsets;
    /** Parent BuilderPopupWindow, queried for the current step */
    private BuilderPopupWindow window;
    private int viewWidth;
    private int viewHeight;
    /** Handler with which the animation is controlled */
    private final Handler handler;
    /** Index of the immediate target for scrolling */
    private int targetIndex;
    /**
     * Runnable executed each frame of the animation to update element positions.
     */
    private Runnable frameRunnable = new Runnable() {
        @Override public void run() {
            // The target offset centres the target hint. For example, width 400 and hint width 200
            // give 200 - 100 = 100.
            if (offsets[targetIndex] != (viewWidth / 2) - (textWidths[targetIndex] / 2)) {
                // Eases toward the target by about a fifth of the remaining distance each frame.
                // For example, 100 px remaining gives a step of 100/5 + 1 = 21.
                offsets[targetIndex] +=
                        ((viewWidth / 2) - (textWidths[targetIndex] / 2) - offsets[targetIndex]) / 5 + (offsets[targetIndex] > (viewWidth / 2) - (textWidths[targetIndex] / 2) ? -1 : 1);
                // Re-posts itself every 17 ms, about 60 frames per second, for as long as the
                // target offset differs.
                handler.postDelayed(this, 17);
                int i = 0;
                for (String hint : hints) {
                    if (i < targetIndex) {
                        // Hints before the target keep their centres whole view widths to the left
                        // of the target's centre.
                        offsets[i] = offsets[targetIndex] + (textWidths[targetIndex] - textWidths[i]) / 2
                                - (targetIndex - i) * viewWidth;
                    } else if (i > targetIndex) {
                        // Hints after the target take the target's left offset, shifted by whole
                        // view widths.
                        offsets[i] = offsets[targetIndex] + (i - targetIndex) * viewWidth;
                    }
                    i++;
                }
            } else {
                stop();
            }
            // Invalidates on every run, including the last one, so onDraw shows the final offsets.
            invalidate();
        }
    };

    public BuilderTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.hints = new String[] {
                "First, enter the name of your constant.",
                "Next, type your constant's symbol.",
                "Now, enter units for the constant.",
                "Finally, enter its value."
        };
        this.textWidths = new int[hints.length];
        this.offsets = new int[hints.length];
        // A Handler built with no arguments uses the constructing thread's Looper, so frames run
        // on that thread.
        this.handler = new Handler();
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + "Roboto-Light.ttf"));
    }

    /**
     * Sets this view's parent.
     * @param window parent
     */
    public final void setWindow(@NonNull BuilderPopupWindow window) {
        this.window = window;
    }

    /**
     * Starts or restarts animation of views.
     * Uses BuilderPopupWindow.getStep() to find immediate target and kicks off animation loop.
     */
    public final void start() {
        //noinspection ConstantConditions
        targetIndex = window.getStep();
        // Requires setWindow first, and a getStep() value that is a valid index into hints.
        // Removing pending frames first keeps a restart from running two loops at once.
        handler.removeCallbacks(frameRunnable);
        handler.post(frameRunnable);
    }

    /**
     * Stops animation loop.
     */
    public final void stop() {
        handler.removeCallbacks(frameRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i = 0;
        for (String hint : hints) {
            // Baseline at mid-height plus half the text size roughly centres the text vertically.
            // Hints whose offsets fall outside the view are clipped.
            canvas.drawText(hint, offsets[i], viewHeight/2 + getPaint().getTextSize()/2, getPaint());
            i++;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
        int i = 0;
        for (String hint : hints) {
            textWidths[i] = (int) getPaint().measureText(hint);
            // Resets any animation progress. Hint i is centred i view widths to the right, so only
            // hint 0 is visible. For example, width 400, hint width 200 and i = 1 give 500.
            offsets[i] = viewWidth/2 - textWidths[i]/2 + i*viewWidth;
            i++;
        }
    }
}
