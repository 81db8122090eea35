/*
 * Animates one filled circle frame by frame on top of RippleEffect's state. While growing, the
 * radius climbs towards the target radius. Afterwards, when fadeMode is -1, the circle either
 * eases down to a smaller radius if settling is set, or fades its alpha to zero. draw paints it as
 * a single circle at its current radius.
 */
package com.soldelin.physicalc;

import android.graphics.Canvas;

public class FadingCircleNode extends RippleEffect {
   // When set, the circle settles towards a smaller radius instead of fading out.
   private boolean settling;

   public final boolean isSettling() {
      return this.settling;
   }

   public final void setSettling(boolean settling) {
      this.settling = settling;
   }

   public FadingCircleNode(float x, float y, float radius, int color, ButtonNode buttonNode, int fadeMode, boolean growing, boolean persistant, boolean settle) {
      super(x, y, radius, color, buttonNode, fadeMode, growing, persistant);
      this.settling = settle;
   }

   // Applies the default values for the arguments flagged in mask.
   public FadingCircleNode(float x, float y, float radius, int color, ButtonNode buttonNode, int fadeMode, boolean growing, boolean persistant, boolean settle, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this(x, y, radius, color, buttonNode, fadeMode,
            (mask & 64) != 0 ? true : growing,
            (mask & 128) != 0 ? true : persistant,
            (mask & 256) != 0 ? true : settle);
   }

   /**
    * Advances one frame and returns true only after the growing phase, once the paint's alpha is
    * 0; a settling circle never lowers alpha here.
    */
   @Override
   public boolean stepAnimation() {
      if (this.isGrowing()) {
         if (this.getRadius() >= this.getTargetRadius()) {
            if (this.getFadeMode() == -1) {
               this.setGrowing(false);
            }
         } else {
            // Each frame adds a fixed share of the target: with target 133 the radius rises by 10
            // per frame.
            this.setRadius(this.getRadius() + this.getTargetRadius() / 13.3F);
         }
      } else {
         if (this.settling && this.getFadeMode() == -1) {
            // Settles towards target/1.65, closing a third of the gap per frame until within 5.
            // Target 165 gives 100, so radius 165 goes to 143.3, then 128.9.
            if (this.getRadius() - this.getTargetRadius() / 1.65F > 5.0F) {
               this.setRadius(this.getRadius() + (this.getTargetRadius() / 1.65F - this.getRadius()) / 3.0F);
            }
         } else if (this.getFadeMode() == -1) {
            this.getPaint().setAlpha(Math.max(this.getPaint().getAlpha() - 10, 0));
         }

         if (this.getPaint().getAlpha() == 0) {
            return true;
         }
      }

      return false;
   }

   @Override
   public void draw(Canvas canvas) {
      canvas.drawCircle(this.getX(), this.getY(), this.getRadius(), this.getPaint());
   }
}
