package com.soldelin.physicalc;

import android.graphics.Canvas;

/**
 * A pad element that carries a Complex with an error code and an origin. It draws nothing,
 * returns empty text, key and label, and its width stays 0.
 */
public final class ValueNode extends PadElement {
   private final String errorCode;
   private final String origin;
   private Complex expression;
   private final String label;
   private final PadType kind;
   private final float size;
   private float width;

   public final String getErrorCode() {
      return this.errorCode;
   }

   public final String getOrigin() {
      return this.origin;
   }

   public final Complex getExpression() {
      return this.expression;
   }

   public ValueNode(Complex value, String errorCode, String origin) {
      // Passes null to the superclass.
      super(null);
      this.expression = value;
      this.errorCode = errorCode;
      this.origin = origin;
      this.label = "";
      this.kind = PadType.VALUEELEMENT;
      // getScale always reports 2 for this element.
      this.size = 2.0F;
   }

   // Applies the default error code when flagged in mask.
   public ValueNode(Complex value, String errorCode, String origin, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
      // The value is only dereferenced when mask bit 2 is set. In that case a valid value gets an
      // empty code and an invalid one gets "maths".
      this(value, (mask & 2) != 0 ? (value.isValid() ? "" : "maths") : errorCode, origin);
   }

   @Override
   public String getText() {
      return this.label;
   }

   @Override
   public String getKey() {
      return "";
   }

   @Override
   public String getLabel() {
      return "";
   }

   @Override
   public PadType getPadType() {
      return this.kind;
   }

   @Override
   public float getWidth() {
      return this.width;
   }

   @Override
   public float getScale() {
      return this.size;
   }

   @Override
   public void updateFont() {
   }

   @Override
   public void setSpacing(float newSpacing) {
   }

   @Override
   public void addRightNode() {
   }

   @Override
   public void addLeftNode() {
   }

   @Override
   public void draw(Canvas canvas) {
   }
}
