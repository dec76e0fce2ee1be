/*
 * Holds a set of sprite frames with a position, visibility and fade state, and draws the current
 * frame onto a Canvas through the Draw helpers. Callers place it with the offset and move methods,
 * pick a frame with setFrame, and call draw on each render pass. Animated sprites are drawn
 * mirrored or unmirrored depending on flipped, with an optional highlight overlay. Non-animated
 * sprites fade out by lowering alpha on every draw, and setVisible puts alpha back to 255, so
 * showing the sprite again restarts its fade.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class AnimatedSprite {
   
   public static void doNothing() {
      
   }
   
   Sprite sprites[] = null;
   int frame;
   int speed;
   int tick;
   int width;
   int height;
   int offsetX;
   int offsetY;
   boolean visible;
   boolean animated;
   int right;
   int repeatCount;
   int scrollX, scrollY;
   byte mode;
   Bitmap frames[];
   int frameIndex;
   int fadeSpeed;
   final int fadeSteps = 100;
   boolean fading = false;
   int alpha = 255;
   boolean flipped;
   
   boolean hidden;
   
   int highlightX, highlightY, highlightIndex;
   
   /**
    * Takes the frame size from the first sprite's bitmap, so the array must hold at least one
    * element; right is that width plus size, so a 64-pixel-wide bitmap with size 16 gives 80.
    */
   public AnimatedSprite(Sprite sprites[], int size, boolean visible, 
         int repeatCount, boolean animated, int fadeSpeed) {
      this.sprites = sprites;
      this.setVisible(visible);
      this.repeatCount = repeatCount;
      this.animated = animated;
      this.frame = 0;
      this.width = sprites[0].bitmap.getWidth();
      this.height = sprites[0].bitmap.getHeight();
      this.right = this.width + size;
      this.speed = 20;
      this.tick = 0;
      this.fadeSpeed = fadeSpeed;
      this.alpha = 255;
      
      this.highlightIndex = -1;
   }
   
   /**
    * Leaves fadeSpeed at 0 and alpha at 255, so if animated is later cleared the frame is drawn
    * plainly with no fade.
    */
   public AnimatedSprite(Sprite sprites[], boolean flipped) {
      this.sprites = sprites;
      visible = true;
      animated = true;
      this.flipped = flipped;
      this.highlightIndex = -1;
   }
   
   public void setFrame(int frame) {
      this.frame = frame;
   }
   
   public void setScroll(int x, int y) {
      scrollX = x;
      scrollY = y;
   }
   
   public void draw(Canvas g) {
      // A frame index at or past the end of the array draws nothing instead of throwing.
      if (sprites.length <= frame)
         return;
      Sprite sprite = sprites[frame];
      if (!visible || hidden)
         return;
      
         if (animated) {
            // When flipped is set the frame is drawn unmirrored; otherwise it goes through the
            // mirrored calls. Fading in this branch uses a fixed alpha of 100 rather than the
            // alpha field.
            if (flipped) {
               if (fading)
                  Draw.drawSpriteAlpha(g, offsetX, offsetY, sprite, 100);
               else {
                  Draw.drawSprite(g, offsetX, offsetY, sprite);
                  if (highlightIndex != -1)
                     Draw.drawSpriteHighlight(g, offsetX, offsetY, sprite, highlightIndex, true);
               }
            }
            else {
               if (fading)
                  Draw.drawSpriteMirroredAlpha(g, offsetX, offsetY, sprite, 100);
               else {
                  Draw.drawSpriteMirrored(g, offsetX, offsetY, sprite);
                  if (highlightIndex != -1)
                     Draw.drawSpriteHighlight(g, offsetX, offsetY, sprite, highlightIndex, false);
               }
            }
         }
         else {
            // do fading out
            if (fadeSpeed == 0)
               Draw.drawSprite(g, offsetX, offsetY, sprite);
            else if (fadeSpeed > 0) {
               // Alpha drops by fadeSpeed on every draw call, so the fade runs at the render rate:
               // with fadeSpeed 15 the sprite shows for 16 draws, the last at alpha 15, and then
               // stops drawing. A negative fadeSpeed draws nothing.
               alpha -= fadeSpeed;
               if (alpha > 0)
                  Draw.drawSpriteAlpha(g, offsetX, offsetY, sprite, alpha);
            }
         }
   }
   
   public void setFadeOut(boolean fading) {
      this.fading = fading;
      this.tick = 0;
   }
   
   
   /**
    * Enabling stores index and param for the overlay drawn in draw; disabling sets the index back
    * to -1, which draw treats as no highlight.
    */
   public void setHighlight(boolean flag, int index, int param) {
      if (flag) {
         highlightIndex = index;
         highlightX = param;
      }
      else {
         highlightIndex = -1;
         highlightY = 0;
      }
   }
   
   public int getOffsetX() {
      return offsetX;
   }
   
   public int getOffsetY() {
      return offsetY;
   }
   
   // Top edge of the current frame: the position less the frame's anchor.
   public int getTop() {
      return offsetY - sprites[frame].offsetY;
   }
   
   public Bitmap getCurrentFrame() {
      return frames[frameIndex];
   }
   
   public void setFlipped(boolean flipped) {
      this.flipped = flipped;
   }
   
   public void setFrameIndex(int index) {
      frameIndex = index;
   }
   
   public void scrollByX(int delta) {
      scrollX += delta;
   }
   
   public void scrollByY(int delta) {
      scrollY += delta;
   }
   
   public void setVisible(boolean visible) {
      this.visible = visible;
      alpha = 255;
   }
   
   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }
   
   public void moveX(int move) {
      offsetX += move;
   }
   
   public void moveY(int move) {
      offsetY += move;
   }
   
   public void setOffsetX(int x) {
      offsetX = x;
   }
   
   public void setOffsetY(int y) {
      offsetY = y;
   }
}
