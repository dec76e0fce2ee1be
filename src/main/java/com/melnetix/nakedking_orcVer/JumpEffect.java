/*
 * Moves a short-lived image through one of several fixed vertical offset tables and fades it out
 * as it goes. init picks the table, the horizontal speed and its sign from a single random value,
 * update advances one step per call, and draw renders the current frame using life as the alpha.
 * Type 4 effects move until they reach GameConstants.GROUND_Y, then switch frame, shrink and fade
 * in place.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class JumpEffect {
   int life, posX, posY, length;
   Bitmap[] frames;
   int[] offsets;
   int random, velocity;
   byte type, frame, frameStep;
   float scale;
   boolean visible, goingUp;
   int tick;
   /**
    * Each row is a sequence of per-tick vertical offsets, where negative values move up and
    * positive ones move down; init uses rows 0 to 2 for ordinary effects and rows 6 to 8 for type
    * 4.
    */
   static final int[][] jumpTables = {
      {-20, -10, -5, 0, 5, 10, 30},
      {-30, -15, -10, -5, 0, 5, 10, 30},
      {-24, -12, -6, -3, 0, 5, 10, 15, 20, 30},
      {-20, -15, -10, -5, 0, 5, 10, 15, 30},
      {-15, -8, -4, -2, 0, 2, 5, 10, 20},
      {-35, -25, -15, -8, -4, -2, 0, 2, 5, 10, 15, 20, 30},
      {-40, -30, -20, -10, 0, 10, 20, 30, 60, 100},
      {-50, -30, -20, -10, 0, 10, 20, 30, 40, 60, 100},
      {-60, -40, -20, -10, -4, 0, 4, 10, 30, 40, 60, 80}
   };
   
   public JumpEffect(Bitmap[] frames) {
      this.frames = frames;
   }
   
   public void update() {
      tick++;
      if (type == 4) {
         // Type 4 reads offsets[tick - 1], and tick is capped at the last index, so once the row
         // runs out the effect keeps the row's second-to-last offset.
         if (tick >= offsets.length - 1)
            tick = offsets.length - 1;
         int offset = offsets[tick - 1];
         // go up
         if (offset < 0) {
            move(velocity, offset);
            frame = 0;
         }
         else {
            if (posY < GameConstants.GROUND_Y) {
               move(velocity, offset);
               frame = 0;
            }
            else {
               // After landing, life drops by 10 per update, so from 255 the effect goes invisible
               // on the 26th landed update.
               frame = frameStep;
               life -= 10;
               scale -= 0.01f;
               if (life <= 0)
                  visible = false;
            }
         }
      }
      else {
         // tick is already 1 on the first update, so offsets[0] is skipped; with a 7-entry row the
         // effect hides at tick 6, after six moves.
         move(velocity, offsets[tick]);
         if (tick >= length - 1)
            visible = false;
         life -= 20;
      }
   }
   
   public void setFrame(byte frame) {
      this.frame = frame;
   }
   
   public void init(int x, int y, byte type, byte count) {
      random = MMain.random(10);
      this.visible = true;
      tick = 0;
      posX = x;
      posY = y;
      this.type = type;
      scale = 1.0f;

      if (this.type == 4) {
         // For a non-negative random value, frameStep is 1 or 2 and the row is one of the last
         // three tables.
         frameStep = (byte)((random % 2) + 1);
         offsets = jumpTables[6 + random % 3];
      }
      else
         offsets = jumpTables[(random + count) % 3];
      life = 255;
      length = offsets.length;
      // Even random values set goingUp and give velocity 2 + 2r, so random 4 gives 10; odd values
      // give -(1 + 2r), so random 3 gives -7. update applies velocity to x only.
      goingUp = (random % 2) == 0 ? true : false;
      velocity = (goingUp ? (2 + random * 2) : (-(1 + random * 2)));
   }
   
   public void draw(Canvas g) {
      if (this.type == 4)
         Draw.drawImageAlpha(g, posX, posY,
               frames[frame], scale, life);
      else
         Draw.drawImageAlpha(g, posX, posY,
            frames[frame], 0, 0, life);
   }
   
   public void move(int x, int y) {
      posX += x;
      posY += y;
   }
}
