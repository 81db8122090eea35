/*
 * Represents one key on a ButtonGrid. The key is drawn either as two HTML-formatted text labels (a
 * main label and a smaller fade label placed above and to the left) or as a drawable icon. A
 * ShapeDrawable icon marks text mode, and draw and rescale test for it to choose between the
 * labels and the icon. Label text comes from string resources looked up by the key's name, and
 * label font sizes come from textSize, scaled per name. rescale moves the center, scales the path,
 * recomputes text size and padding from grid metrics, then positions the labels and the icon
 * bounds, in that order.
 */
package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextPaint;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class ButtonNode extends GridComponent {
    public ButtonNode(ButtonGrid grid, String type, String name, Context context,
                      float centerX, float centerY, String fadeType, String fadeName,
                      Drawable icon, int color, int fadeColor, float width, float sizeMultiplier,
                      boolean visible, Path path, boolean extraFlag, boolean centered, PointF drawnAnchor) {
        super(grid, context);
        this.type = type;
        this.fadeType = fadeType;
        this.width = width;
        this.sizeMultiplier = sizeMultiplier;
        this.visible = visible;
        this.path = path;
        this.anchor = drawnAnchor;

        // secondaryPaint starts as a copy of primaryPaint, so both share color and typeface;
        // setTextSize later gives each its own size.
        primaryPaint = new TextPaint();
        primaryPaint.setColor(color);
        primaryPaint.setTypeface(grid.getPlain());
        secondaryPaint = new TextPaint(primaryPaint);
        fadePaint = new TextPaint();
        fadePaint.setColor(fadeColor);
        fadePaint.setTypeface(grid.getPlain());
        fadeSubPaint = new TextPaint(fadePaint);
        primaryLabel = new HtmlScriptText("", new PointF(), primaryPaint, secondaryPaint, centered);
        fadeLabel = new HtmlScriptText("", new PointF(), fadePaint, fadeSubPaint, true);

        this.name = "";
        this.fadeName = "";
        setName(name);
        setFadeName(fadeName);
        // padding and textSize are still zero here, so the fade label starts at the center x;
        // updateLabels, called from rescale, moves it later.
        setCenterX(centerX);
        setCenterY(centerY);
        this.color = color;
        this.icon = icon;
    }

    // Each set bit in flags replaces the matching argument with its default value.
    public ButtonNode(ButtonGrid grid, String type, String name, Context context,
                      float centerX, float centerY, String fadeType, String fadeName,
                      Drawable icon, int color, int fadeColor, float width, float sizeMultiplier,
                      boolean visible, Path path, boolean extraFlag, boolean centered, PointF drawnAnchor,
                      int flags, DefaultConstructorMarker marker) {
        // Bits 0x40 to 0x20000 map in order to fadeType through drawnAnchor, and bits below 0x40
        // are not read. For example, flags 0x300 gives an empty ShapeDrawable icon (text mode)
        // with white color, and 0x20000 anchors the key at (centerX, centerY).
        this(grid, type, name, context, centerX, centerY,
                ((flags & 0x40) != 0) ? "" : fadeType,
                ((flags & 0x80) != 0) ? "" : fadeName,
                ((flags & 0x100) != 0) ? new ShapeDrawable() : icon,
                ((flags & 0x200) != 0) ? Color.WHITE : color,
                ((flags & 0x400) != 0) ? Color.GRAY : fadeColor,
                ((flags & 0x800) != 0) ? 1.0f : width,
                ((flags & 0x1000) != 0) ? 1.0f : sizeMultiplier,
                ((flags & 0x2000) != 0) ? true : visible,
                ((flags & 0x4000) != 0) ? null : path,
                ((flags & 0x8000) != 0) ? true : extraFlag,
                ((flags & 0x10000) != 0) ? true : centered,
                ((flags & 0x20000) != 0) ? new PointF(centerX, centerY) : drawnAnchor);
    }

    public void setScale(float scale) { this.scale = scale; }

    /**
     * setTextSize must run before updateLabels and updateIconBounds, because the fade label's y
     * and the icon size both read textSize and padding.
     */
    public void rescale(float multX, float multY) {
        setCenterX(centerX * multX);
        // anchor is the same PointF object passed to the constructor, so scaling it in place
        // changes it for every holder of that object.
        anchor.x *= multX;
        setCenterY(centerY * getGrid().getViewHeight());
        anchor.y *= getGrid().getViewHeight();
        if(path != null) {
            RectF pathBounds = new RectF();
            Matrix matrix = new Matrix();
            // The path is scaled about the origin, and transform without a destination rewrites
            // the stored path in place, so each rescale compounds on the last.
            matrix.setScale(multX, multY, 0.0f, 0.0f);
            Path path = this.path;
            path.transform(matrix);
        }
        // For example, heightMultiplier 0.2, viewHeight 2000 and sizeMultiplier 1 give textSize
        // and padding of 0.2 × 2000 × 1 / 4 = 100.
        setTextSize(getGrid().getHeightMultiplier() * getGrid().getViewHeight() * getSizeMultiplier() / 4.0f);
        setPadding(getGrid().getHeightMultiplier() * getGrid().getViewHeight() * getSizeMultiplier() / 4.0f);
        updateLabels();
        // Only real icons get bounds, since a ShapeDrawable marks a text-only key.
        if(!(icon instanceof ShapeDrawable)) updateIconBounds();
    }

    /**
     * Mask bit 1 keeps the current name and bit 2 keeps the current fade name; a non-null marker
     * is rejected with an exception.
     */
    public static void update$default(ButtonNode buttonNode, String newName, String newFadeName, int mask,
                                      Object marker) {
        if(marker != null) {
            throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, function: update");
        }
        if((mask & 1) != 0) newName = buttonNode.name;
        if((mask & 2) != 0) newFadeName = buttonNode.fadeName;
        buttonNode.setNames(newName, newFadeName);
    }

    public final void setNames(String newName, String newFadeName) {
        setName(newName);
        setFadeName(newFadeName);
        // This re-centers both labels and re-parses their HTML so the new text is laid out before
        // the next draw; font sizes for the new name are applied only when setTextSize runs again.
        updateLabels();
    }

    /**
     * Both primary paints change together so that smaller script parts of the label match the main
     * text.
     */
    public final void setColor(int value) {
        primaryPaint.setColor(value);
        secondaryPaint.setColor(value);
        color = value;
    }

    public void draw(Canvas canvas) {
        Drawable icon = this.icon;
        // A text-mode key draws both labels and never the icon; any other drawable is drawn alone
        // at the bounds set by updateIconBounds.
        if(icon instanceof ShapeDrawable) {
            primaryLabel.draw(canvas);
            fadeLabel.draw(canvas);
        }
        else {
            icon.draw(canvas);
        }
    }

    public final Path getPath() { return path; }
    public final void setPath(Path path) { this.path = path; }
    public final PointF getAnchor() { return anchor; }

    public final Drawable getIcon() { return icon; }
    public final void setIcon(Drawable value) {
        icon = value;
        updateIconBounds();
    }

    public final String getName() { return name; }
    public final void setName(String value) {
        name = value;
        // getIdentifier returns 0 when no string resource named name + "_formatted" exists, and
        // then the raw name is shown; for example, "7" with no "7_formatted" resource displays
        // "7".
        int textId = getGrid().getContext().getResources().getIdentifier(name + "_formatted", "string",
                "com.soldelin.physicalc");
        primaryLabel.updateHtmlString((textId != 0) ? getGrid().getContext().getString(textId) : value);
    }

    public final String getFadeName() { return fadeName; }
    public final void setFadeName(String value) {
        fadeName = value;
        int fadeTextId = getGrid().getContext().getResources().getIdentifier(fadeName + "_formatted", "string",
                "com.soldelin.physicalc");
        // Unlike the primary label there is no raw fallback, so without a matching resource the
        // fade label is empty.
        fadeLabel.updateHtmlString((fadeTextId != 0) ? getGrid().getContext().getString(fadeTextId) : "");
    }
    public final boolean isVisible() { return visible; }
    public final void setVisible(boolean set) { visible = set; }
    public final float getWidth() { return width; }
    public final int getColor() { return color; }

    /**
     * Only the two fade paints hold this color; no field stores it.
     */
    public final void setFadeColor(int newColor) {
        fadePaint.setColor(newColor);
        fadeSubPaint.setColor(newColor);
    }
    public final float getCenterX() { return centerX; }
    public final void setCenterX(float x) {
        centerX = x;
        primaryLabel.getCenter().x = centerX;
        // The fade label sits left of center by 40% of the padding.
        fadeLabel.getCenter().x = centerX - getPadding() * 0.4f;
    }

    public final float getCenterY() { return centerY; }
    public final void setCenterY(float y) {
        centerY = y;
        primaryLabel.getCenter().y = centerY;
        // The fade label's y is the top of the key's text band (center minus half of textSize),
        // lowered by one fade font height. For example, centerY 500, textSize 100 and fade size
        // 35.7 give 485.7.
        fadeLabel.getCenter().y = centerY - getTextSize() / 2.0f + fadePaint.getTextSize();
    }
    public final HtmlScriptText getPrimaryLabel() { return primaryLabel; }
    public final HtmlScriptText getFadeLabel() { return fadeLabel; }
    public final TextPaint getPrimaryPaint() { return primaryPaint; }
    public final TextPaint getSecondaryPaint() { return secondaryPaint; }
    public final TextPaint getFadePaint() { return fadePaint; }
    public final TextPaint getFadeSubPaint() { return fadeSubPaint; }
    public String getFadeType() { return fadeType; }
    public void setFadeType(String fadeType) { this.fadeType = fadeType; }
    public float getTextSize() { return textSize; }
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        float primaryKerning, fadeKerning;
        // The divisor shrinks fonts for listed names, with multi-letter function names shrinking
        // most at 1.8 and unlisted names using 1.0. A null name or fadeName makes the switch throw
        // NullPointerException.
        switch(name) {
            case "powminusone":
            case "powtwo":
            case "tenpow":
            case "im":
            case "ln":
            case "re":
            case "arg":
            case "cos":
            case "exp":
            case "hyp":
            case "log":
            case "pow":
            case "sin":
            case "sto":
            case "tan":
            case "acos":
            case "asin":
            case "atan":
            case "conj":
            case "clear":
                primaryKerning = 1.8f;
                break;
            case "mod":
            case "frac":
            case "bracket":
            case "sqrt":
                primaryKerning = 1.667f;
                break;
            case "e":
            case "i":
            case "pi":
            case "Cut":
            case "SYM":
            case "ans":
            case "deg":
            case "DONE":
            case "Copy":
            case "Paste":
            case "Select all":
            case "mema":
            case "memb":
            case "memc":
            case "memd":
            case "meme":
            case "memf":
                primaryKerning = 1.5f;
                break;
            default:
                primaryKerning = 1.0f;
        }
        switch(fadeName) {
            case "powminusone":
            case "powtwo":
            case "tenpow":
            case "im":
            case "ln":
            case "re":
            case "arg":
            case "cos":
            case "exp":
            case "hyp":
            case "log":
            case "pow":
            case "sin":
            case "sto":
            case "tan":
            case "acos":
            case "asin":
            case "atan":
            case "conj":
            case "clear":
                fadeKerning = 1.8f;
                break;
            case "mod":
            case "frac":
            case "bracket":
            case "sqrt":
                fadeKerning = 1.667f;
                break;
            case "e":
            case "i":
            case "pi":
            case "Cut":
            case "SYM":
            case "ans":
            case "deg":
            case "DONE":
            case "Copy":
            case "Paste":
            case "Select all":
            case "mema":
            case "memb":
            case "memc":
            case "memd":
            case "meme":
            case "memf":
                fadeKerning = 1.5f;
                break;
            default:
                fadeKerning = 1.0f;
        }
        // With textSize 100 and divisor 1.0, the sizes are primary 60.6, secondary 33.7, fade 35.7
        // and fade sub 23.8; for "sin" the primary size is 100 / 1.65 / 1.8 ≈ 33.7.
        primaryPaint.setTextSize(textSize / 1.65f / primaryKerning);
        secondaryPaint.setTextSize(primaryPaint.getTextSize() / 1.8f);
        fadePaint.setTextSize(textSize / 2.8f / fadeKerning);
        fadeSubPaint.setTextSize(fadePaint.getTextSize() / 1.5f);
    }

    public float getPadding() { return padding; }
    public void setPadding(float padding) { this.padding = padding; }
    public float getScale() { return scale; }
    public float getSizeMultiplier() { return sizeMultiplier; }
    public String getType() { return type; }
    public void updateIconBounds() {
        // aspectRatio is height over width. A tall icon is fitted to half of textSize in height,
        // and a wide or square icon to half of padding in width. For example, a 48×24 icon with
        // padding 100 gives aspect 0.5, width 50 and height 25.
        float aspectRatio = icon.getIntrinsicHeight() / (float) icon.getIntrinsicWidth();
        if(aspectRatio > 1.0f) {
            drawHeight = getTextSize() / 2.0f;
            drawWidth = drawHeight / aspectRatio;
        }
        else {
            drawWidth = getPadding() / 2.0f;
            drawHeight = drawWidth * aspectRatio;
        }
        drawWidth *= getSizeMultiplier();
        drawHeight *= getSizeMultiplier();
        // scale records the larger drawn side.
        setScale(Math.max(drawWidth, drawHeight));
        // The bounds are centered on the key and truncated to ints, so with center 300 a width of
        // 25 spans 287 to 312.
        icon.setBounds((int) (centerX - drawWidth / 2.0f), (int) (centerY - drawHeight / 2.0f),
                (int) (centerX + drawWidth / 2.0f), (int) (centerY + drawHeight / 2.0f));
    }

    public void updateLabels() {
        primaryLabel.getCenter().set(centerX, centerY);
        // This offset uses 30% of the padding, and it replaces whatever setCenterX last set.
        fadeLabel.getCenter().set(centerX - getPadding() * 0.3f, centerY - getTextSize() / 2.0f
                + fadePaint.getTextSize());
        primaryLabel.parseHtml();
        fadeLabel.parseHtml();
    }

    private float centerX, centerY;
    private final TextPaint primaryPaint, secondaryPaint, fadePaint, fadeSubPaint;
    /**
     * rescale sets textSize and padding from the same formula.
     */
    private float textSize, padding, scale;
    private final HtmlScriptText primaryLabel, fadeLabel;
    private String name, fadeName;
    private final String type;
    private String fadeType;
    /**
     * These hold the icon size from the last updateIconBounds call, after sizeMultiplier is
     * applied.
     */
    private float drawWidth, drawHeight;
    private float sizeMultiplier;
    private float width;
    private int color;
    private boolean visible;
    private Drawable icon;
    private Path path;
    private final PointF anchor;
}
