package com.melnetix.nakedking_orcVer;
import android.graphics.Paint;

public class GameScene extends BaseView {
    static byte difficulty;
    MMain game;
    int activeCount, dataCount;
    int bonusCounter2;
    byte screenMode;
    int animFrame2, baseX, baseX2, animFrameMax, effectCount, bossX;
    boolean flagA, canSpawn;
    byte[] monsterData;
    int bitmapMeta;
    byte mode3, cycleIndex, cycleCount;
    int frozenCount, hitTimer;
    AnimatedSprite[] blocks;
    int distance;
    boolean hasBonus;
    int swipeDirTimer;
    // 1 = scrolling forward, 0 = scrolling back, -1 = stopped
    byte direction;
    Paint paint2 = new Paint();
    int cycleLength, pass, cursor;
    BattleUnit[] bullets;
    Enemy bossUnit;
    BattleUnit bonusBoard;
    InfoCard[] effects;
    Sprite2 banner;
    Sprite2[] bullets2, auraSprites;
    Effect[] ambientSprites;
    Burst[] counters;
    Building[] effects2;
    int[] cycleSequence = null;

    public void computePosition() {
        // For example, mode3 2 passes 110.
        frozenCount = MMain.computeOffset(mode3 * 20 + 70, hitTimer, baseX2);
    }

    public void sortByDistance() {
        for(int i = 0; i < dataCount - 1; i++) {
            for(int j = i + 1; j < dataCount; j++) {
                // Only a visible entry at i is swapped into place, so hidden entries can stay out
                // of ascending offsetY order.
                if(blocks[i].visible && blocks[i].getOffsetY() > blocks[j].getOffsetY()) {
                    AnimatedSprite temp = blocks[i];
                    blocks[i] = blocks[j];
                    blocks[j] = temp;
                }
            }
        }
    }

    public void scroll() {
        int i = 0;
        if(screenMode == 2) {
            // Step size depends on screen mode: mode 2 moves a twentieth of the screen width per
            // call (480 wide gives 24), mode 0 moves frameCounter / 20, and any other mode moves
            // 0.
            int j = MMain.screenWidth / 20;
            swipeDirTimer++;
            i = j;
        } else if(screenMode == 0) {
            i = frameCounter / 20;
        }
        if(direction == 1) {
            if(i >= 0) {
                if(animFrame2 > animFrameMax) {
                    if(screenMode == 0) {
                        // On difficulty 2, every tenth bonusCounter2 first sets hasBonus and
                        // clears canSpawn, so the turn back waits for a later call that finds
                        // canSpawn set again.
                        if(difficulty == 2 && bonusCounter2 % 10 == 0) {
                            if(hasBonus) {
                                if(canSpawn) {
                                    direction = 0;
                                    hasBonus = false;
                                }
                            } else {
                                hasBonus = true;
                                canSpawn = false;
                            }
                        } else if(canSpawn) {
                            direction = 0;
                        }
                    }
                    return;
                }
                animFrame2 += i;
                // Everything shifts opposite to the scroll so it keeps its place in the world,
                // while distance tracks the total scrolled.
                baseX -= i;
                baseX2 -= i;
                bossX -= i;
                distance += i;
                for(int i2 = 0; i2 < effectCount; i2++)
                    if(effects2[i2].visible)
                        effects2[i2].moveX(-i);
                for(int i2 = 0; i2 < activeCount; i2++)
                    if(blocks[i2] != null && blocks[i2].visible)
                        blocks[i2].moveX(-i);
                // The four sprite arrays need at least 10 slots each.
                for(int i2 = 0; i2 < 10; i2++) {
                    if(ambientSprites[i2].active)
                        ambientSprites[i2].translate(-i, 0);
                    if(bullets2[i2].alive)
                        bullets2[i2].move(-i, 0);
                    if(auraSprites[i2].alive)
                        auraSprites[i2].move(-i, 0);
                    if(counters[i2].active)
                        counters[i2].translate(-i, 0);
                }
            } else {
                // A negative step stops scrolling in either direction.
                direction = -1;
            }
        } else if(direction == 0) {
            if(i >= 0) {
                // Scrolling back runs while animFrame2 is at least the screen width, and after
                // that only mode 0 restarts the stage.
                if(MMain.screenWidth <= animFrame2) {
                    animFrame2 -= i;
                    baseX += i;
                    baseX2 += i;
                    distance -= i;
                    bossX += i;
                    for(int i2 = 0; i2 < effectCount; i2++)
                        if(effects2[i2].visible)
                            effects2[i2].moveX(i);
                    for(int i2 = 0; i2 < activeCount; i2++)
                        if(blocks[i2] != null && blocks[i2].visible)
                            blocks[i2].moveX(i);
                    for(int i2 = 0; i2 < 10; i2++) {
                        if(ambientSprites[i2].active)
                            ambientSprites[i2].translate(i, 0);
                        if(bullets2[i2].alive)
                            bullets2[i2].move(i, 0);
                        if(auraSprites[i2].alive)
                            auraSprites[i2].move(i, 0);
                        if(counters[i2].active)
                            counters[i2].translate(i, 0);
                    }
                } else if(screenMode == 0)
                    initStage();
            } else {
                direction = -1;
            }
        }
    }

    public void advanceWave() {
        int st;
        if(cycleLength > pass) {
            if(cycleIndex == 0 && flagA)
                pass = cycleLength;
            else {
                if(tryBuyUpgrade(cycleSequence[cursor], 1)) {
                    pass++;
                    // The cursor advances and wraps even when the purchase fails (cycleLength 3
                    // gives 0, 1, 2, 0), but pass counts only successes.
                    cursor = cursor == cycleLength - 1 ? 0 : cursor + 1;
                } else
                    cursor = cursor == cycleLength - 1 ? 0 : cursor + 1;
            }
        } else {
            // cycleIndex wraps within 1..cycleCount, so monsterData must hold at least cycleCount
            // * 5 bytes.
            if(cycleIndex >= cycleCount)
                cycleIndex = 1;
            else
                cycleIndex++;
            // each pattern entry takes 5 bytes: two header bytes and three data bytes
            st = (cycleIndex - 1) * 5;
            System.gc();
            byte[] temp = new byte[3];
            MMain.log("st : " + st + " / monCrtData.length : " + monsterData.length);
            System.arraycopy(monsterData, st + 2, temp, 0, 3);
            setupPattern(cycleIndex, monsterData[st], monsterData[st + 1], temp);
        }
    }
}
