/*
 * Animates two concentric circles drawn with one paint: the outer circle grows to the target
 * radius, and then an inner circle widens each frame. When the inner circle reaches the target
 * radius, the effect stops growing, sets fadeMode to -1 and calls removeSelf. Later frames fade
 * the alpha by 10 until it is 0.
 */
package com.soldelin.physicalc;

import android.graphics.Canvas;

public class PulsingCircleNode extends RippleEffect {
   private float innerRadius;

   public final float getInnerRadius() {
      return this.innerRadius;
   }

   public final void setInnerRadius(float innerRadius) {
      this.innerRadius = innerRadius;
   }

   public PulsingCircleNode(float x, float y, float radius, float innerRadius, int color, ButtonNode buttonNode, int fadeMode, boolean growing, boolean persistant) {
      super(x, y, radius, color, buttonNode, fadeMode, growing, persistant);
      this.innerRadius = innerRadius;
   }

   // Applies the default values for the arguments flagged in mask.
   public PulsingCircleNode(float x, float y, float radius, float innerRadius, int color, ButtonNode buttonNode, int fadeMode, boolean growing, boolean persistant, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this(x, y, radius, innerRadius, color, buttonNode, fadeMode,
            (mask & 128) != 0 ? true : growing,
            (mask & 256) != 0 ? true : persistant);
   }

   @Override
   public boolean stepAnimation() {
      if (this.isGrowing()) {
         if (this.getRadius() >= this.getTargetRadius()) {
            if (this.getFadeMode() == -1) {
               this.setGrowing(false);
            }

            // Grows by a twentieth of the target per frame once the outer circle is full: target
            // 100 adds 5, so an inner radius of 0 fills in 20 frames.
            this.innerRadius = this.innerRadius + this.getTargetRadius() / 20.0F;
         } else {
            this.setRadius(this.getRadius() + this.getTargetRadius() / 13.3F);
         }

         // Once the inner ring reaches full size the effect removes itself.
         if (this.innerRadius >= this.getTargetRadius()) {
            this.setGrowing(false);
            this.setFadeMode(-1);
            // Hands the long press of the owning button to its grid, whatever the earlier fadeMode.
            this.removeSelf();
         }
      } else {
         if (this.getFadeMode() == -1) {
            this.getPaint().setAlpha(Math.max(this.getPaint().getAlpha() - 10, 0));
         }

         // Returns true only after growth has ended and alpha is 0; alpha 255 takes 26 fading
         // frames.
         if (this.getPaint().getAlpha() == 0) {
            return true;
         }
      }

      return false;
   }

   @Override
   public void draw(Canvas canvas) {
      canvas.drawCircle(this.getX(), this.getY(), this.getRadius(), this.getPaint());
      canvas.drawCircle(this.getX(), this.getY(), this.innerRadius, this.getPaint());
   }

   /**
    * Only notifies the grid; stepAnimation clears growing just before calling it, so one animation
    * calls this once unless growing is set again.
    */
   public void removeSelf() {
      this.getButtonNode().getGrid().onNodeLongPress(this.getButtonNode());
   }
}
