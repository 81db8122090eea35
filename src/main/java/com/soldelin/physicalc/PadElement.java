/*
 * Base for every node of the expression tree shown on a WindowPad or SumView: each element keeps
 * its parent, children, bounds, a Paint and a topBottom pair with the highest and lowest y it
 * reaches. layout() places an element after its earlier siblings, registers cursor nodes with the
 * pad and pushes its extent to the parent through cascadeTopBottom. attachTo moves a subtree under
 * a new parent and recomputes height, font and bounds for each element in it. The static $default
 * helpers fill in arguments chosen by mask bits.
 */
package com.soldelin.physicalc;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public abstract class PadElement {
    public PadElement drawnElement;
    private ArrayList<PadElement> elements = new ArrayList<>();
    private boolean visible = true;
    private RectF bounds = new RectF();
    private PadContext parent;
    private WindowPad pad;
    private SumView sumView;
    private PadLayout style;
    private float height;
    /**
     * x is the top (smallest y) and y the bottom (largest y); resets use large opposite sentinels
     * so any real value replaces them.
     */
    private final PointF topBottom;
    private Paint paint;
    private float textHeight;

    /**
     * Inherits pad, sum view, style and height from the parent; a null parent gives height 0 and
     * no typeface.
     */
    public PadElement(PadContext parent) {
        this.parent = parent;
        AssetManager manager = null;
        this.pad = parent != null ? parent.getPad() : null;
        this.sumView = parent != null ? parent.getSumView() : null;
        style = parent != null ? parent.getStyle() : null;
        height = parent != null ? parent.getHeight() : 0.0F;
        topBottom = new PointF(999999.0F, -999999.0F);
        Paint paint = new Paint();
        // The font comes from the pad's context assets when a pad exists, otherwise from the sum
        // view's.
        if (this.pad != null || this.sumView != null) {
            View padView = this.pad;
            Context context;
            AssetManager assets;
            if (padView != null && (context = padView.getContext()) != null && (assets = context.getAssets()) != null) {
                manager = assets;
            } else {
                Button sumButton = this.sumView;
                if (sumButton != null) {
                    Context sumContext = sumButton.getContext();
                    if (sumContext != null) {
                        manager = sumContext.getAssets();
                    }
                }
            }
            paint.setTypeface(Typeface.createFromAsset(manager, "fonts/Roboto-Light.ttf"));
        }
        this.paint = paint;
        // bounds is still empty here, so textHeight starts at 0 until setFontSize runs.
        textHeight = bounds.height();
    }

    // Default-argument helpers: a set bit in mask selects the default value
    public static int getFractionDepth$default(PadElement padElement, PadContext parent, int count, int mask, Object marker) {
        // All five helpers throw when the trailing marker is non-null.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getFractionDepth");
        }
        // Mask bit 2 replaces count with 0.
        return padElement.countFractionDepth(parent, (mask & 2) != 0 ? 0 : count);
    }

    public static void paintInit$default(PadElement padElement, float scale, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: paintInit");
        }
        // Mask bit 1 uses the element's own getScale().
        padElement.setFontSize((mask & 1) != 0 ? padElement.getScale() : scale);
    }

    public static void cascadeTopBottomDefault$default(PadElement padElement, PointF newTopBottom, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: cascadeTopBottom");
        }
        // Mask bit 1 cascades the element's own topBottom.
        padElement.cascadeTopBottom((mask & 1) != 0 ? padElement.topBottom : newTopBottom);
    }

    public static void reqReDrawDefault$default(PadElement padElement, boolean async, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: reqReDraw");
        }
        // Mask bit 1 makes the redraw asynchronous.
        padElement.reqReDraw((mask & 1) != 0 ? true : async);
    }

    public static void setBoundsCentredDefault$default(PadElement padElement, float centreY, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setBoundsCentred");
        }
        // Mask bit 1 centres on the parent's vertical centre, or on y 0 without a parent.
        if ((mask & 1) != 0) {
            PadElement parent = padElement.parent;
            if (parent != null) {
                RectF parentBounds = parent.getBounds();
                if (parentBounds != null) {
                    centreY = parentBounds.centerY();
                } else {
                    centreY = 0.0F;
                }
            } else {
                centreY = 0.0F;
            }
        }
        padElement.setBoundsCentred(centreY);
    }

    /**
     * Walks up until an element that is its own parent, adding one for each FractionElement above
     * the argument, which itself is not counted; for X under fraction F under root R,
     * countFractionDepth(X, 0) returns 1.
     */
    public final int countFractionDepth(PadContext padElement, int count) {
        PadContext parent = padElement.getParent();
        if (parent != padElement) {
            if (parent instanceof FractionElement) {
                count++;
            }
            count = countFractionDepth(parent, count);
        }
        return count;
    }

    public final PadElement getElement(int index) {
        return elements.get(index);
    }

    /**
     * Adds a cursor node at the left edge and vertical centre, tagged -3 and linked to this
     * element alone; nothing happens without a pad.
     */
    public void addLeftNode() {
        WindowPad pad = this.pad;
        if (pad != null) {
            ArrayList<CursorNode> nodeList = pad.getNodeList();
            if (nodeList != null) {
                nodeList.add(new CursorNode(bounds.left, bounds.centerY(), -3, kotlin.collections.CollectionsKt.arrayListOf(new PadElement[]{this})));
            }
        }
    }

    /**
     * Scale 1 and height 100 give text size 20 and textHeight about 14.27; textHeight is read
     * after updateFont, so it follows any size change made there.
     */
    protected final void setFontSize(float newSize) {
        paint.setTextSize(newSize * height / 5);
        updateFont();
        textHeight = paint.getTextSize() * 0.71371F;
    }

    public abstract void draw(Canvas canvas);

    /**
     * Only widens the parent's extent. A SquareRootKey or ConjugateElement parent passes the
     * change one level higher with the top raised by a tenth of its text height or a sixth of its
     * text size; other parents stop it. An element that is its own parent is the root and ends the
     * walk.
     */
    public final void cascadeTopBottom(PointF newTopBottom) {
        if (parent == this) {
            return;
        }
        if (newTopBottom.x < parent.getTopBottom().x) {
            parent.getTopBottom().x = newTopBottom.x;
            if (parent instanceof SquareRootKey) {
                parent.cascadeTopBottom(new PointF(newTopBottom.x - parent.getTextHeight() / 10.0F, newTopBottom.y));
            } else if (parent instanceof ConjugateElement) {
                parent.cascadeTopBottom(new PointF(newTopBottom.x - parent.getPaint().getTextSize() / 6.0F, newTopBottom.y));
            }
        }
        if (newTopBottom.y > parent.getTopBottom().y) {
            parent.getTopBottom().y = newTopBottom.y;
            if (parent instanceof SquareRootKey) {
                parent.cascadeTopBottom(new PointF(newTopBottom.x - parent.getTextHeight() / 10.0F, newTopBottom.y));
            } else if (parent instanceof ConjugateElement) {
                parent.cascadeTopBottom(new PointF(newTopBottom.x - parent.getPaint().getTextSize() / 6.0F, newTopBottom.y));
            }
        }
    }

    public final void setSumView(SumView sumView) {
        this.sumView = sumView;
    }

    public final void setPad(WindowPad pad) {
        this.pad = pad;
    }

    public final void setDrawnElement(PadElement drawnElement) {
        this.drawnElement = drawnElement;
    }

    public final void setStyle(PadLayout style) {
        this.style = style;
    }

    /**
     * Height is set first because paintInit uses it, and bounds last because they use textHeight.
     * An IndicesPad with markCursors takes half the parent height and centres on the top of the
     * parent's first element; a FractionPad sits 4/5 of its text height above the parent centre
     * when markCursors is true, below otherwise (centre 300 and textHeight 20 give 284 or 316).
     * Children are then re-attached under this element.
     */
    public void attachTo(PadContext newParent) {
        parent = newParent;
        style = newParent.getStyle();
        pad = newParent.getPad();
        float centreY;
        if (this instanceof IndicesPad) {
            IndicesPad indicesPad = (IndicesPad) this;
            float newHeight;
            if (indicesPad.markCursors()) {
                newHeight = newParent.getHeight() / 2;
            } else {
                newHeight = newParent.getHeight();
            }
            height = newHeight;
            setSpacing(newHeight / 15.0F);
            paintInit$default(this, 0.0F, 1, null);
            centreY = indicesPad.markCursors() ? newParent.getElement(0).topBottom.x : newParent.getBounds().centerY();
            setBoundsCentred(centreY);
        } else if (!(this instanceof FractionPad)) {
            height = newParent.getHeight();
            paintInit$default(this, 0.0F, 1, null);
            setBoundsCentredDefault$default(this, 0.0F, 1, null);
        } else {
            height = getFractionDepth$default(this, newParent, 0, 2, null) == 0 ? newParent.getHeight() : newParent.getHeight() / 2;
            paintInit$default(this, 0.0F, 1, null);
            centreY = newParent.getBounds().centerY() + (((FractionPad) this).markCursors() ? -1 : 1) * 4 * textHeight / 5;
            setBoundsCentred(centreY);
        }
        for (PadElement element : elements) {
            element.attachTo((PadContext) this);
        }
    }

    /**
     * Prefers rebuilding the pad's nodes, falls back to invalidating the sum view, and does
     * nothing with neither.
     */
    public final void reqReDraw(boolean async) {
        if (pad != null) {
            pad.rebuildNodes(async);
        } else if (sumView != null) {
            sumView.invalidate();
        }
    }

    public void addRightNode() {
        WindowPad pad = this.pad;
        if (pad != null) {
            ArrayList<CursorNode> nodeList = pad.getNodeList();
            if (nodeList != null) {
                nodeList.add(new CursorNode(bounds.right, bounds.centerY(), -1, kotlin.collections.CollectionsKt.arrayListOf(new PadElement[]{this})));
            }
        }
    }

    /**
     * A zero-width box of textHeight; layout fills in left and right later.
     */
    protected final void setBoundsCentred(float centreY) {
        bounds.set(0.0F, centreY - textHeight / 2, 0.0F, centreY + textHeight / 2);
    }

    public final void setParent(PadContext parent) {
        this.parent = parent;
    }

    /**
     * Adds this element to the pad's error list at most once, only when the flag is true, so the
     * pad must be set then.
     */
    public final void addErrorElement(boolean fractionError) {
        if (fractionError && !pad.getMErrorElements$app_release().contains(this)) {
            pad.getMErrorElements$app_release().add(this);
        }
    }

    public abstract String getLabel();

    public abstract void setSpacing(float newSpacing);

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final PadElement getDrawnElement() {
        return drawnElement;
    }

    public final void setHeight(float height) {
        this.height = height;
    }

    public abstract String getKey();

    /**
     * Height 100 gives 5.
     */
    public final float getUnit() {
        return height / 20;
    }

    public final RectF getBounds() {
        return bounds;
    }

    public final PadLayout getStyle() {
        return style;
    }

    public abstract PadType getPadType();

    public final ArrayList<PadElement> getElements() {
        return elements;
    }

    public final float getHeight() {
        return height;
    }

    public final Paint getPaint() {
        return paint;
    }

    public abstract float getScale();

    public final PadContext getParent() {
        return parent;
    }

    public final SumView getSumView() {
        return sumView;
    }

    public final float getTextHeight() {
        return textHeight;
    }

    public abstract float getWidth();

    public final WindowPad getPad() {
        return pad;
    }

    public abstract String getText();

    public final PointF getTopBottom() {
        return topBottom;
    }

    public final boolean isVisible() {
        return visible;
    }

    public abstract void updateFont();

    /**
     * Left edge is parent left plus half its padding plus the widths of each earlier sibling: left
     * 10, padding 4 and widths 30 and 20 give 62. Children are not laid out here, and an element
     * missing from the parent's list gets index -1 and sits first.
     */
    public void layout() {
        topBottom.set(99999.0F, -99999.0F);
        int index = parent.getElements().indexOf(this);
        // IndicesPad and SquareRootKey keep their current vertical bounds; all others are
        // recentred on the parent.
        if (!(this instanceof IndicesPad) && !(this instanceof SquareRootKey)) {
            setBoundsCentredDefault$default(this, 0.0F, 1, null);
        }
        bounds.left = parent.getBounds().left + parent.getPadding() / 2.0F;
        for (int i = 0; i < index; i++) {
            bounds.left = bounds.left + parent.getElements().get(i).getWidth();
        }
        bounds.right = bounds.left + getWidth();
        addLeftNode();
        addRightNode();
        // The element's own bounds become its extent before being pushed into the parent.
        topBottom.set(bounds.top, bounds.bottom);
        cascadeTopBottomDefault$default(this, null, 1, null);
    }
}
