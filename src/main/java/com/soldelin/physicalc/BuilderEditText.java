package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

/**
 * EditText that displays builder view title while empty.
 * @param context Passed onto superclass constructor.
 * @param attributeSet Passed onto superclass constructor.
 *
 */

public final class BuilderEditText extends androidx.appcompat.widget.AppCompatTextView {

    private final Paint hintPaint;
    /** Text to be shown when empty */
    private String emptyText;
    /** Width of emptyText */
    private int textWidth;

    public BuilderEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Copies the view's own paint so the hint keeps the same text size, while its typeface and
        // colour changes leave the real text untouched.
        hintPaint = new Paint(getPaint());
        hintPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + "Roboto-Light.ttf"));
        // The cast requires a MainActivity context. Any other context throws ClassCastException.
        hintPaint.setColor(((MainActivity) context).getPrimaryColor());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // setEmptyText must have run before the first draw with empty text, because emptyText and
        // textWidth are set only there.
        if (getText().toString().length() == 0) {
            canvas.drawText(
                    emptyText,
                    getWidth() / 2 - textWidth / 2,
                    getHeight() / 2 + hintPaint.getTextSize() / 2,
                    hintPaint);
        }
    }

    /**
     * The width is measured with hintPaint, the paint the hint is drawn with, so the centring in
     * onDraw matches the drawn text.
     */
    public final void setEmptyText(@NonNull String text) {
        this.emptyText = text;
        this.textWidth = (int) (hintPaint.measureText(text));
    }
}
