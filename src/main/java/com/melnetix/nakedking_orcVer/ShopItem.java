/*
 * Models one purchasable shop row. The constructor takes its title and label from
 * GameView.postTexts, apply adds the grant selected by kind to GameData and saves both data files,
 * and draw paints the row at its row slot, greyed once purchased.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Canvas;

public class ShopItem {
    final static byte KIND_FIRST = 0;
    final static byte KIND_SECOND = 1;
    final static byte KIND_THIRD = 2;
    public int index;
    public int nameIndex;
    public int amount;
    public int kind;
    public int row;
    boolean purchased = false;
    public String title;
    public String label;

    public ShopItem(int index, int nameIndex, int kind, int amount, int row)
    {
        this.index = index;
        this.nameIndex = nameIndex;
        this.kind = kind;
        this.amount = amount;
        this.row = row;
        // Titles start at postTexts index 1 and labels at index 5, so nameIndex and kind must keep
        // both inside the array; for example, kind 2 reads index 7.
        title = GameView.postTexts[1 + nameIndex];
        label = GameView.postTexts[5 + kind];
    }

    public void apply()
    {
        // purchased only changes how draw paints the row. Each call to apply grants the amount
        // again.
        purchased = true;
        if(kind == KIND_FIRST) {
            GameData.g_itemCounts[4] += amount;
            GameView.layoutPopups();
        }
        else if(kind == KIND_SECOND) {
            // KIND_SECOND adds the amount to each of the first four item counts.
            for(int i = 0; i < 4; i++)
                GameData.g_itemCounts[i] += amount;

        }
        else if(kind == KIND_THIRD)
            MMain.bonusAmount = amount;
        // Both saves run for every kind, including a kind that no branch matches.
        GameView.writeGameData(true);
        GameView.writeItemData(true);
    }

    public void draw(Canvas canvas)
    {
        int color = 0xffffffff;
        if(purchased)
            color = 0xffc0c0c0;
        // Rows are 70 pixels apart below the popup origin. For example, row 2 draws its text at
        // popupOriginY + 74.
        Draw.drawText(canvas, GameView.popupOriginX - 300, GameView.popupOriginY - 66 + row * 70, title, color, 0);
        Draw.drawText(canvas, GameView.popupOriginX - 20, GameView.popupOriginY - 66 + row * 70, (new StringBuilder(String.valueOf(label))).append(" X ").append(amount).toString(), color, 0);
        if(purchased) {
            Draw.drawImageFaded(canvas, GameView.popupOriginX + 285, (GameView.popupOriginY - 70) + row * 70, GameView.icons[46], 0.8F, 0, 2);
        }
        else {
            Draw.drawImage(canvas, GameView.popupOriginX + 285, GameView.popupOriginY - 70 + row * 70, GameView.icons[46], 1.0F, 0, 2);
        }
    }

}
