/*
 * Builds one unit's info card and draws it each frame. The constructor turns the level into a
 * table entry, takes that entry's name, help text and stat row from shared tables, and formats the
 * stats into text lines once. draw always paints the card tile with a pulsing glow. When phase
 * equals STATE_SHOWN it also dims the screen and draws a popup at GameView's popup origin with the
 * images, wrapped help text and the stat lines.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class InfoCard {
   static final byte STATE_CLOSING = 2;
   static final byte STATE_HIDDEN = 0;
   static final byte STATE_SHOWN = 1;
   int animFrame;
   Bitmap background;
   String[] description;
   Bitmap glow;
   int index;
   int level;
   Bitmap portrait;
   byte phase;
   String helpText;
   int lineCount;
   String title;
   Bitmap titleImage;
   Bitmap thumbnail;

   public InfoCard(int index, int level, Bitmap thumbnail, Bitmap background, Bitmap glow, Bitmap titleImage, Bitmap portrait) {
      this.index = index;
      this.level = level;
      this.thumbnail = thumbnail;
      this.background = background;
      this.glow = glow;
      this.titleImage = titleImage;
      this.portrait = portrait;
      int entry;
      // Levels below 49 map to entry level-23, others to level-30: level 30 gives entry 7 and
      // level 50 gives entry 20. The same entry indexes g_names, monsterHelpTexts and statTable.
      if (level < 49) {
         entry = level - 23;
      } else {
         entry = level - 30;
      }

      this.title = GameView.g_names[entry];
      this.helpText = GameView.monsterHelpTexts[entry];
      byte[] stats = GameData.statTable[entry];
      this.lineCount = stats.length;
      this.description = new String[this.lineCount];

      for(int k = 0; k < this.lineCount; ++k) {
         int value = stats[k];
         // The first three rows pair the stat name g_unitStat[k] with the label at value+3. Later
         // rows show only the label at value+7, so a fourth-row value of 2 reads g_unitStat[9].
         if(k < 3) {
            this.description[k] = "-" + GameView.g_unitStat[k] + " : " + GameView.g_unitStat[value + 3];
         } else {
            this.description[k] = "-" + GameView.g_unitStat[value + 7];
         }
      }

      this.phase = STATE_HIDDEN;
   }

   /**
    * Each call moves phase one step, from STATE_HIDDEN to STATE_SHOWN to STATE_CLOSING; draw
    * builds the popup only at STATE_SHOWN.
    */
   public void advance() {

      ++this.phase;

   }

   public void draw(Canvas canvas, int posX, int posY) {
      int line;
      int lineX;
      ++this.animFrame;
      Draw.drawImage(canvas, posX, posY, this.background, 1.0F, 0, 0);
      Draw.drawNumber(canvas, posX, posY - 30, this.level, 0, 0.6F, (byte) 0);
      // The scale repeats every 10 frames, rising from 1.0 to 1.045 in steps of 0.005.
      float glowScale = 1.0F + (float)(this.animFrame % 10) * 0.005F;
      Draw.drawImage(canvas, posX, posY, this.glow, glowScale, 0, 0);
      if(this.phase == STATE_SHOWN) {
         int originX = GameView.popupOriginX;
         int originY = GameView.popupOriginY;
         Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216, 100);
         Draw.drawImage(canvas, originX, originY, GameView.icons[55], 1.8F, 0, 0);
         Draw.drawImage(canvas, originX, originY - 200, this.titleImage, 1.3F, 0, 0);
         Draw.drawImage(canvas, originX - 240, originY + 80, this.portrait, 1.5F, 0, 2);
         Draw.drawImage(canvas, originX - 240, originY + 40, this.thumbnail, 1.2F, 0, 2);
         Draw.setTextSize(38);
         Draw.drawText(canvas, originX, originY - 100, this.title, -5096447, 0);
         Draw.drawWrappedText(canvas, this.helpText, originX + 100, originY - 60, 24, -5066063, true);
         Draw.setTextSize(23);

         // Stat lines are laid out in two columns.
         for(line = 0; line < this.lineCount; ++line) {
            lineX = originX - 320 + line % 2 * 360;
            int lineY = originY + 140 + line / 2 * 40;
            Draw.drawText(canvas, lineX, lineY, this.description[line], -1216254, 0);
         }

         originX += 360;
         originY -= 220;
         Draw.drawImage(canvas, originX, originY, GameView.icons[44], 0, 2);
      }

   }
}
