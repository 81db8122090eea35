/*
 * Draws a circle with one or two labels, loaded from string resources named after its function
 * names, inside a LayoutBuilderOverlay. Each node keeps a drawn position and a target position.
 * dragTo picks the target by snapping to grid lines, keeping a radius inside the bounds and
 * resting against any overlapped node from the overlay's list. animateToTarget eases the drawn
 * position and the label centres towards the target on each call. setScale sets radius to size
 * times scale and re-lays the labels; highlighting lays out a label box and adds a swap button to
 * the overlay, and swapFuncNames exchanges the two names.
 */
package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextPaint;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FuncNode {
   private final LayoutBuilderOverlay overlay;
   private float displayX;
   private float displayY;
   /**
    * Where the node should end up; dragTo, copyPositionFrom and the collision and fit checks all
    * work on these, not on the drawn position.
    */
   private float targetX;
   private float targetY;
   /**
    * Unscaled base size: setScale sets radius to size times scale, while the stroke widths, swap
    * button and label box are derived from size alone.
    */
   private float size;
   private FuncNode parent;
   private final Paint fillPaint;
   private final Paint selectedPaint;
   private final int fillColor;
   private final Paint strokePaint;
   private final Paint connectorPaint;
   private final int strokeColor;
   private boolean pinned;
   private boolean highlighted;
   private boolean hasSecondText;
   private String funcName;
   private String secondFuncName;
   private float radius;
   private boolean manual;
   private boolean locked;
   private final HtmlScriptText primaryLabel;
   private final HtmlScriptText secondaryLabel;
   private final TextPaint titlePaint;
   private final TextPaint subtitlePaint;
   private final int labelResId;
   private final int secondLabelResId;
   /**
    * Vertical offsets of the two label centres from the drawn centre, set by layoutLabels.
    */
   private float labelOffsetY;
   private float secondLabelOffsetY;
   private final ButtonNode swapButton;
   /**
    * Label box below the target position, filled by updateLabelBounds and drawn only while
    * showHighlight is set.
    */
   private final RectF labelBounds;
   private float scale;
   private float weight;
   private boolean showHighlight;
   /**
    * Text size stays at size/2 whatever the scale, so the label box width does not follow scale.
    */
   private final TextPaint measurePaint;

   public FuncNode(LayoutBuilderOverlay builderOverlay, float displayX, float displayY, float size, int fillColor, int strokeColor, String funcName, String secondFuncName, boolean manual, float targetX, float targetY, boolean pinned, float scale, float weight) {
      this.overlay = builderOverlay;
      this.displayX = displayX;
      this.displayY = displayY;
      this.size = size;
      this.fillColor = fillColor;
      this.strokeColor = strokeColor;
      this.funcName = funcName;
      this.secondFuncName = secondFuncName;
      this.manual = manual;
      this.targetX = targetX;
      this.targetY = targetY;
      this.weight = weight;
      this.scale = scale;
      // Radius and text sizes follow size times scale: size 40 at scale 1.5 gives radius 60, title
      // text 30 and subtitle text about 17.1.
      this.radius = this.size * this.scale;
      Paint paint = new Paint();
      paint.setColor(this.fillColor);
      this.fillPaint = paint;
      paint = new Paint();
      paint.setColor(this.strokeColor);
      this.selectedPaint = paint;
      paint = new Paint();
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(this.size / (float)10);
      paint.setColor(this.strokeColor);
      this.strokePaint = paint;
      paint = new Paint();
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(this.size / (float)30);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setColor(this.strokeColor);
      this.connectorPaint = paint;
      // A second label exists only when secondFuncName is non-empty.
      this.hasSecondText = this.secondFuncName.length() > 0;
      TextPaint textPaint = new TextPaint();
      textPaint.setTextSize(this.radius / (float)2);
      textPaint.setColor(-16777216);
      this.titlePaint = textPaint;
      textPaint = new TextPaint();
      textPaint.setTextSize(this.radius / 3.5F);
      textPaint.setColor(-16777216);
      this.subtitlePaint = textPaint;
      Context context = this.overlay.getContext();
      // The resource name is the function name plus _formatted; getIdentifier returns 0 when no
      // such string exists, and the label text is then empty.
      this.labelResId = context.getResources().getIdentifier(this.funcName + "_formatted", "string", "com.soldelin.physicalc");
      String labelText;
      if (this.labelResId != 0) {
         labelText = this.overlay.getContext().getString(this.labelResId);
      } else {
         labelText = "";
      }

      PointF primaryCenter = new PointF();
      this.primaryLabel = new HtmlScriptText(labelText, primaryCenter, this.titlePaint, this.subtitlePaint, true);
      context = this.overlay.getContext();
      this.secondLabelResId = context.getResources().getIdentifier(this.secondFuncName + "_formatted", "string", "com.soldelin.physicalc");
      labelText = "";
      if (this.secondLabelResId != 0) {
         labelText = this.overlay.getContext().getString(this.secondLabelResId);
      }

      PointF secondaryCenter = new PointF();
      this.secondaryLabel = new HtmlScriptText(labelText, secondaryCenter, this.titlePaint, this.subtitlePaint, true);
      LayoutBuilderOverlay buttonOverlay = this.overlay;
      context = buttonOverlay.getContext();
      ButtonNode buttonNode = new ButtonNode(buttonOverlay, "swapFuncs", ">>", context, 0.0F, 0.0F, null, null, null, this.strokeColor, 0, 0.7F, 0.7F, false, null, false, false, null, 255424, null);
      buttonNode.setTextSize(this.size);
      buttonNode.setPadding(this.size);
      this.swapButton = buttonNode;
      this.labelBounds = new RectF();
      textPaint = new TextPaint();
      textPaint.setTextSize(this.size / (float)2);
      textPaint.setColor(-16777216);
      this.measurePaint = textPaint;
      // Must run last: it needs both labels, the radius and the display position already set.
      this.layoutLabels();
   }

   // Applies the default values for the arguments flagged in mask.
   public FuncNode(LayoutBuilderOverlay builderOverlay, float displayX, float displayY, float size, int fillColor, int strokeColor, String funcName, String secondFuncName, boolean manual, float targetX, float targetY, boolean pinned, float scale, float weight, int mask, DefaultConstructorMarker marker) {
      // Defaults are no second name, not manual, a target equal to the display position, pinned,
      // and weight 1. Scale defaults to 0, which leaves radius and text sizes at 0 until setScale
      // is called.
      this(builderOverlay, displayX, displayY, size, fillColor, strokeColor, funcName,
            (mask & 128) != 0 ? "" : secondFuncName,
            (mask & 256) != 0 ? false : manual,
            (mask & 512) != 0 ? displayX : targetX,
            (mask & 1024) != 0 ? displayY : targetY,
            (mask & 2048) != 0 ? true : pinned,
            (mask & 4096) != 0 ? 0.0F : scale,
            (mask & 8192) != 0 ? 1.0F : weight);
   }

   /**
    * Parses both label strings and centres them on the drawn position. With two labels the primary
    * sits half a radius above and the secondary half a radius below, so radius 60 gives offsets
    * -30 and +30. With one label the secondary offset keeps its last value.
    */
   private final void layoutLabels() {
      this.primaryLabel.parseHtml();
      if (this.hasSecondText) {
         this.secondaryLabel.parseHtml();
         this.labelOffsetY = -this.radius / (float)2;
         this.secondLabelOffsetY = this.radius / (float)2;
      } else {
         this.labelOffsetY = 0.0F;
      }

      this.primaryLabel.getCenter().set(this.displayX, this.displayY + this.labelOffsetY);
      this.secondaryLabel.getCenter().set(this.displayX, this.displayY + this.secondLabelOffsetY);
   }

   /**
    * Squared distance from the target position rather than the drawn one, avoiding a square root
    * when only comparing.
    */
   public final float distanceSquaredTo(float x, float y) {
      float dx = (float)Math.pow((double)(this.targetX - x), (double)2);
      float dy = (float)Math.pow((double)(this.targetY - y), (double)2);
      return dx + dy;
   }

   public final PointF snapToGrid(float x, float y, boolean snap, float[] gridXs, float[] gridYs) {
      float resultX = x;
      float resultY = y;
      if (snap) {
         float bestDistX = this.radius * 1.25F;
         int bestYIndex = -1;
         int bestXIndex = -1;
         for (int i = 0; i < gridXs.length; i++) {
            if (bestDistX > Math.abs(x - gridXs[i])) {
               bestDistX = Math.abs(x - gridXs[i]);
               bestXIndex = i;
            }
         }

         float bestDistY = this.radius * 1.25F;
         for (int i = 0; i < gridYs.length; i++) {
            if (bestDistY > Math.abs(y - gridYs[i])) {
               bestDistY = Math.abs(y - gridYs[i]);
               bestYIndex = i;
            }
         }

         // An index of -1 remains only when the best distance stayed at the limit, and the strict
         // test then keeps the raw coordinate.
         resultX = bestDistX < this.radius * 1.25F ? gridXs[bestXIndex] : x;
         resultY = bestDistY < this.radius * 1.25F ? gridYs[bestYIndex] : y;
      }

      return new PointF(resultX, resultY);
   }

   public final void setRadius(float radius) {
      this.radius = radius;
      this.titlePaint.setTextSize(radius / (float)2);
      this.subtitlePaint.setTextSize(this.radius / 3.5F);
   }

   public static void dragToDefault$default(FuncNode node, float x, float y, boolean snap, float[] gridXs, float[] gridYs, RectF bounds, boolean direct, int mask, Object marker) {
      if ((mask & 64) != 0) {
         direct = false;
      }

      node.dragTo(x, y, snap, gridXs, gridYs, bounds, direct);
   }

   /**
    * A direct call sets the target as given; otherwise the point is snapped, kept a radius inside
    * bounds, and checked against every other node in the overlay's list.
    */
   public final void dragTo(float x, float y, boolean snap, float[] gridXs, float[] gridYs, RectF bounds, boolean direct) {
      if (direct) {
         this.targetX = x;
         this.targetY = y;
         return;
      }

      PointF snapped = this.snapToGrid(x, y, snap, gridXs, gridYs);
      float snappedX = snapped.x;
      float snappedY = snapped.y;
      float clampedX;
      // A centre within one radius of an edge, on either side, is pushed to exactly one radius
      // inside it: with left 0 and radius 40, x 25 becomes 40.
      if (Math.abs(bounds.left - snappedX) < this.radius) {
         clampedX = bounds.left + this.radius;
      } else if (Math.abs(bounds.right - snappedX) < this.radius) {
         clampedX = bounds.right - this.radius;
      } else {
         clampedX = snappedX;
      }

      float clampedY;
      if (Math.abs(bounds.top - snappedY) < this.radius) {
         clampedY = bounds.top + this.radius;
      } else if (Math.abs(bounds.bottom - snappedY) < this.radius) {
         clampedY = bounds.bottom - this.radius;
      } else {
         clampedY = snappedY;
      }

      // Find the nearest other node that the dragged position would overlap.
      Iterator<FuncNode> iterator = this.overlay.getFuncNodes().iterator();
      FuncNode closestNode = this;
      float bestDx = 1.0E8F;
      float bestDy = 1.0E8F;
      while (iterator.hasNext()) {
         FuncNode node = iterator.next();
         float dx = (float)Math.pow((double)(clampedX - node.targetX), (double)2);
         float dy = (float)Math.pow((double)(clampedY - node.targetY), (double)2);
         if (node != this) {
            float distance = dx + dy;
            // Overlap means the squared distance is below the square of the summed radii; among
            // overlapping nodes the nearest wins, tracked by bestDx + bestDy.
            if (distance < (float)Math.pow((double)(node.radius + this.radius), (double)2) && distance < bestDx + bestDy) {
               closestNode = node;
               bestDx = dx;
               bestDy = dy;
            }
         }
      }

      if (closestNode != this) {
         // Place this node against the edge of the overlapped node, towards the touch point.
         float angle = (float)Math.atan2((double)(y - closestNode.targetY), (double)(x - closestNode.targetX));
         float targetOffsetX = closestNode.targetX + (closestNode.radius + this.radius) * (float)Math.cos((double)angle);
         float targetOffsetY = closestNode.targetY + (closestNode.radius + this.radius) * (float)Math.sin((double)angle);
         // That placement is kept only if it lies at least a radius from every edge; otherwise the
         // target is left where it was.
         if (!(Math.abs(bounds.right - targetOffsetX) < this.radius) && !(Math.abs(bounds.left - targetOffsetX) < this.radius) && !(Math.abs(bounds.top - targetOffsetY) < this.radius) && !(Math.abs(bounds.bottom - targetOffsetY) < this.radius)) {
            for (FuncNode node : this.overlay.getFuncNodes()) {
               float dx = (float)Math.pow((double)(targetOffsetX - node.targetX), (double)2);
               float dy = (float)Math.pow((double)(targetOffsetY - node.targetY), (double)2);
               if (node != closestNode && node != this && dx + dy < (float)Math.pow((double)(node.radius + this.radius), (double)2)) {
                  // If the placement would overlap any third node, the target stays unchanged.
                  return;
               }
            }

            this.targetX = targetOffsetX;
            this.targetY = targetOffsetY;
         }

         // Returns whether or not the target moved, so the clamping and button snap below only
         // apply when nothing overlaps.
         return;
      }

      float newX;
      if (Math.abs(bounds.right - snappedX) < this.radius) {
         newX = bounds.right - this.radius;
      } else if (Math.abs(bounds.left - snappedX) < this.radius) {
         newX = bounds.left + this.radius;
      } else {
         newX = snappedX;
      }

      // With no overlap, the target takes the snapped point, clamped into bounds the same way as
      // above.
      this.targetX = newX;
      float newY;
      if (Math.abs(bounds.top - snappedY) < this.radius) {
         newY = bounds.top + this.radius;
      } else if (Math.abs(bounds.bottom - snappedY) < this.radius) {
         newY = bounds.bottom - this.radius;
      } else {
         newY = snappedY;
      }

      this.targetY = newY;
      // Snap onto the centre of the third node in the overlay's list when close enough.
      float dx = (float)Math.pow((double)(snappedX - ((ButtonNode)this.overlay.getNodeList().get(2)).getCenterX()), (double)2);
      float dy = (float)Math.pow((double)(snappedY - ((ButtonNode)this.overlay.getNodeList().get(2)).getCenterY()), (double)2);
      // Within one radius of that centre, the centre replaces the clamped target.
      if (dx + dy < this.radius * this.radius) {
         this.targetX = ((ButtonNode)this.overlay.getNodeList().get(2)).getCenterX();
         this.targetY = ((ButtonNode)this.overlay.getNodeList().get(2)).getCenterY();
      }
   }

   public final void draw(Canvas canvas) {
      float centerX;
      float centerY;
      float circleRadius;
      Paint paint;
      // A node with a parent is drawn at 80% of its radius, filled with the stroke colour.
      if (this.parent == null) {
         centerX = this.displayX;
         centerY = this.displayY;
         circleRadius = this.radius;
         paint = this.fillPaint;
      } else {
         centerX = this.displayX;
         centerY = this.displayY;
         circleRadius = this.radius * 0.8F;
         paint = this.selectedPaint;
      }

      canvas.drawCircle(centerX, centerY, circleRadius, paint);
      // Two labels get a divider across the middle, reaching 0.8 radius to each side of the
      // centre.
      if (this.hasSecondText) {
         float lineX = this.displayX;
         float lineRadius = this.radius;
         float lineY = this.displayY;
         canvas.drawLine(lineX - lineRadius * 0.8F, lineY, lineX + lineRadius * 0.8F, lineY, this.connectorPaint);
         this.secondaryLabel.draw(canvas);
      }

      this.primaryLabel.draw(canvas);
      // While showHighlight is set, adds an outline ring and the label box, then draws the labels
      // a second time after the box.
      if (this.showHighlight) {
         canvas.drawCircle(this.displayX, this.displayY, this.radius, this.strokePaint);
         canvas.drawRect(this.labelBounds, this.fillPaint);
         this.primaryLabel.draw(canvas);
         if (this.hasSecondText) {
            this.secondaryLabel.draw(canvas);
         }
      }
   }

   /**
    * Copies only the target and scale; the drawn position then animates towards the copied target.
    */
   public final void copyPositionFrom(FuncNode otherNode) {
      this.targetX = otherNode.targetX;
      this.targetY = otherNode.targetY;
      this.setScale(otherNode.scale);
   }

   /**
    * Marks the node as having a second label whatever the name, even when no formatted resource
    * exists and the text becomes empty, then re-lays both labels.
    */
   public final void setSecondFuncName(String secondFuncName) {
      this.secondFuncName = secondFuncName;
      Context context = this.overlay.getContext();
      int formattedId = context.getResources().getIdentifier(secondFuncName + "_formatted", "string", "com.soldelin.physicalc");
      HtmlScriptText label = this.secondaryLabel;
      String text;
      if (formattedId != 0) {
         text = this.overlay.getContext().getString(formattedId);
      } else {
         text = "";
      }

      label.updateHtmlString(text);
      this.hasSecondText = true;
      this.layoutLabels();
   }

   public final void setManual(boolean manual) {
      this.manual = manual;
   }

   public final boolean isAtTarget() {
      return this.displayX == this.targetX && this.displayY == this.targetY;
   }

   /**
    * Tests the target circle, not the drawn one, against bounds with a tolerance of 0.025 on each
    * side.
    */
   public final boolean fitsWithin(RectF bounds) {
      return this.targetY - this.radius >= bounds.top - 0.025F && this.targetY + this.radius <= bounds.bottom + 0.025F && this.targetX - this.radius >= bounds.left - 0.025F && this.targetX + this.radius <= bounds.right + 0.025F;
   }

   public final float distanceSquaredToTarget() {
      return this.distanceSquaredFrom(this.targetX, this.targetY);
   }

   public final float distanceSquaredFrom(float x, float y) {
      float dx = (float)Math.pow((double)(this.displayX - x), (double)2);
      float dy = (float)Math.pow((double)(this.displayY - y), (double)2);
      return dx + dy;
   }

   /**
    * Size 40 at scale 0.5 gives radius 20, title text 10 and subtitle text about 5.7.
    */
   public final void setScale(float scale) {
      this.scale = scale;
      this.setRadius(this.size * scale);
      this.layoutLabels();
   }

   public final void setParent(FuncNode parent) {
      this.parent = parent;
   }

   public final void setShowHighlight(boolean showHighlight) {
      this.showHighlight = showHighlight;
      if (showHighlight) {
         this.showSwapButton();
      } else {
         this.removeSwapButton();
      }
   }

   public final float getTargetX() {
      return this.targetX;
   }

   public final void setPinned(boolean pinned) {
      this.pinned = pinned;
   }

   public final float getTargetY() {
      return this.targetY;
   }

   public final void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
   }

   public final FuncNode getParent() {
      return this.parent;
   }

   public final void setLocked(boolean locked) {
      this.locked = locked;
   }

   public final boolean isPinned() {
      return this.pinned;
   }

   public final boolean isHighlighted() {
      return this.highlighted;
   }

   public final float getRadius() {
      return this.radius;
   }

   public final String getFuncName() {
      return this.funcName;
   }

   public final String getSecondFuncName() {
      return this.secondFuncName;
   }

   public final boolean hasSecondLabel() {
      return this.hasSecondText;
   }

   public final boolean isLocked() {
      return this.locked;
   }

   public final RectF getLabelBounds() {
      return this.labelBounds;
   }

   public final float getScale() {
      return this.scale;
   }

   public final float getWeight() {
      return this.weight;
   }

   public final void removeSwapButton() {
      this.overlay.getNodeList().remove(this.swapButton);
   }

   public final boolean isManual() {
      return this.manual;
   }

   public final boolean isShowHighlight() {
      return this.showHighlight;
   }

   /**
    * Width is the longer raw label string, measured at the fixed measurePaint size, plus size,
    * plus size again with a second label. Height is 1.5 size, plus size with a second label, and
    * the top sits 1.5 size below the target. Size 40 and text width 100 with one label give a box
    * 140 wide, spanning targetY + 60 to targetY + 120.
    */
   public final void updateLabelBounds() {
      float primaryWidth = this.measurePaint.measureText(this.primaryLabel.getHtmlString());
      float secondWidth = this.measurePaint.measureText(this.secondaryLabel.getHtmlString());
      float maxWidth = Math.max(primaryWidth, this.hasSecondText ? secondWidth : primaryWidth);
      float boxWidth = maxWidth + this.size + (this.hasSecondText ? this.size : 0.0F);
      float boxHeight = this.size * 1.5F + (this.hasSecondText ? this.size : 0.0F);
      float offsetY = this.size * 1.5F;
      this.labelBounds.set(this.targetX - boxWidth / (float)2, this.targetY + offsetY, this.targetX + boxWidth / (float)2, this.targetY + offsetY + boxHeight);
      // Keep the label box inside the horizontal margins of the overlay.
      while (this.labelBounds.right > (float)this.overlay.getWidth() * 0.9625F) {
         this.labelBounds.offset(-1.0F, 0.0F);
      }

      while (this.labelBounds.left < (float)this.overlay.getWidth() * 0.0375F) {
         this.labelBounds.offset(1.0F, 0.0F);
      }

      float labelStart = this.labelBounds.left;
      if (this.hasSecondText) {
         this.measurePaint.getTextSize();
      }

      this.measurePaint.getTextSize();
      // The swap button sits half a size in from the box's right edge, centred vertically.
      this.swapButton.setCenterX(this.labelBounds.right - this.size / (float)2);
      this.swapButton.setCenterY(this.labelBounds.centerY());
      this.swapButton.updateLabels();
   }

   /**
    * Recomputes the box first so the button is placed against it; the button is added only when
    * there is a second label to swap with.
    */
   public final void showSwapButton() {
      this.updateLabelBounds();
      if (this.hasSecondText) {
         this.overlay.addNode(this.swapButton);
      }
   }

   /**
    * Exchanges the two html strings and the two names through temporaries, then reruns
    * layoutLabels and updateLabelBounds because the parsed labels and the box width depend on the
    * texts.
    */
   public final void swapFuncNames() {
      String primary = this.secondaryLabel.getHtmlString();
      String secondary = this.secondFuncName;
      this.secondaryLabel.setHtmlString(this.primaryLabel.getHtmlString());
      this.secondFuncName = this.funcName;
      this.primaryLabel.setHtmlString(primary);
      this.funcName = secondary;
      this.layoutLabels();
      this.updateLabelBounds();
   }

   /**
    * Moves the drawn position a fifth of the remaining gap per call, so a gap of 100 shrinks to
    * 80, then 64. Once the squared gap is 10 or less, about 3.2 units, it jumps exactly onto the
    * target, which lets isAtTarget's exact comparison become true.
    */
   public final void animateToTarget() {
      float newY;
      if (this.distanceSquaredToTarget() > (float)10) {
         this.displayX = this.displayX + (this.targetX - this.displayX) / (float)5;
         newY = this.displayY + (this.targetY - this.displayY) / (float)5;
      } else {
         this.displayX = this.targetX;
         newY = this.targetY;
      }

      this.displayY = newY;
      this.primaryLabel.getCenter().set(this.displayX, this.displayY + this.labelOffsetY);
      this.secondaryLabel.getCenter().set(this.displayX, this.displayY + this.secondLabelOffsetY);
   }
}
