package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import java.util.ArrayList;

/**
 * Draws the battle, lobby, result and event screens from the fields below. Drawing also advances
 * several counters: typed text, stat bars, score count-up, hint, notice, banner and guide timers.
 * Those animations therefore run at the rate drawContent is called, and they stop while drawing is
 * suspended.
 */
public class GameScene extends GameView {
    /**
     * Compared with 0 and 3 when drawing the king cut-in and the result stars.
     */
    static byte stageType;
    /**
     * Indexed by pad button 0-3 while heroSkillMode is 16. A value of 1 means that button's skill
     * can be used; anything else shows a locked button.
     */
    static final int[] skillUnlocked;
    /**
     * Per pad button; 0 means ready. Drawn as a sweep against unitStats[button + 57][9] * 6.
     */
    static final int[] skillCooldowns;
    /**
     * Per pad button; while true the skill is drawn gray even when its cooldown is 0.
     */
    static final boolean[] skillActive;
    Bitmap[] uiImages;
    Bitmap[] buttonImages;
    Bitmap[] hudImages;
    Bitmap[] lobbyImages;
    Bitmap clearImage;
    Bitmap bonusImage;
    Bitmap bannerImage;
    Bitmap[] countdownImages;
    Bitmap[] popupImages;
    Bitmap[] skillImages;
    Bitmap[] extraImages;
    Bitmap backgroundImage;
    Bitmap frameImage;
    Bitmap overlayImage;
    int loadedCount;
    Bitmap[] kingImages;
    Bitmap[] portraitImages;
    /**
     * Not read in drawContent.
     */
    Actor[] actors;
    char[] textBuffer;
    int textLength;
    byte[] stageInfo;
    MMain main;
    int fadeCounter;
    int introCounter;
    int dropCounter;
    boolean waiting;
    boolean holding;
    boolean costBlink;
    boolean finished;
    int backgroundOffsetY;
    int panelOffsetY;
    byte[] deckSlots;
    int objectCount;
    int animFrame;
    int touchX;
    int touchY;
    int[] orderList;
    byte upgradeLevel;
    int messageIndex;
    int stageId;
    byte shakePattern;
    int shakeStep;
    byte screenMode;
    byte mapMode;
    byte stageNumber;
    byte direction;
    int sceneTimer;
    int resultTimer;
    int outroCounter;
    int selectedSkill;
    int scrollX;
    int kingX;
    int tutorialScrollX;
    int projectileCount;
    int tutorialIndex;
    boolean bossActive;
    boolean showTutorial;
    boolean timedMode;
    boolean specialPressed;
    int targetScore;
    int shownScore;
    int starCount;
    int selectedHero;
    boolean showConfirm;
    int eventType;
    int eventTarget;
    int eventReward;
    int eventTimer;
    String eventDescription;
    String eventHint;
    int itemLock;
    int heroSkillMode;
    int hintTimer;
    int buffCount;
    byte shopTab;
    int lockedUnitId;
    int contentY;
    int guideStep;
    int guideTimer;
    int currentWave;
    int killCount;
    int earnedGold;
    int goldTotal;
    int elapsedSeconds;
    char[] storyText;
    char[] dialogText;
    byte resultType;
    int warningTimer;
    SceneObject[] sceneObjects;
    int cardPage;
    char[] descriptionText;
    boolean upgrading;
    byte cardTab;
    boolean showPurchasePopup;
    boolean itemBought;
    boolean itemEquipped;
    byte bossPortrait;
    int pickupIndex;
    int selectedUnit;
    int textProgress;
    int selectedCard;
    int upgradeProgress;
    byte rankIcon;
    byte lobbyPage;
    int previewX;
    int previewY;
    SceneObject previewObject;
    Bitmap[] upgradeImages;
    int rankingCount;
    int rankingScroll;
    ArrayList<String> rankingEntries;
    int selectedMap;
    int unlockedMaps;
    boolean showStageList;
    byte nextUnit;
    boolean menuOpen;
    boolean menuTransparent;
    boolean showMessage;
    byte optionPage;
    int menuListHeight;
    int menuHeight;
    int menuSelection;
    Bitmap[] menuImages;
    byte upgradeMode;
    int upgradeTime;
    int upgradePoints;
    Fighter[] petFighters;
    int allyCount;
    int enemyCount;
    int money;
    int totalWaves;
    int heroIndex;
    int selectedProduct;
    int noticeTimer;
    int noticeIndex;
    EnemyUnit[] enemies;
    AllyUnit[] allies;
    EnemyUnit enemyKing;
    AllyUnit allyKing;
    Backdrop backdrop;
    BuffIcon[] buffs;
    Effect bossNotice;
    Effect[] hitEffects;
    Effect[] deathEffects;
    Dust[] dusts;
    Smoke[] smokes;
    Decoration[] decorations;
    ItemSprite[] itemSprites;
    Projectile[] projectiles;
    Bitmap[] effectImages;
    Bitmap[] buffImages;
    Bitmap[] itemImages;
    Bitmap[] cardImages;
    Bitmap[] iconImages;
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    /**
     * Null skips the whole battle background. Layer 0 is the far strip and moves at a fifth of
     * scrollX; layer 1 is the ground strip and moves with scrollX.
     */
    Bitmap[] backgroundLayers = null;
    char[] nameBuffer = null;
    /**
     * Slots 0-3 are the counts shown on the four pad buttons and in the shop stock row. Slot 4 is
     * the coin count shown in the lobby, shop and menu. Counts are drawn only when above 0.
     */
    int[] inventory = new int[6];
    /**
     * One amount per reward icon (icons[56] to icons[59]) on the result screen. Zero hides that
     * reward.
     */
    final int[] itemRewards = new int[4];
    /**
     * One entry per lobby unit card. -1 marks a card not placed in the deck; its icon is then
     * drawn gray and it never gets the tutorial pointer.
     */
    byte[] deckCards = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Displayed values of the three lobby stat bars. They climb one step per drawn frame toward
     * the unit's stat and are capped per stat.
     */
    int[] statBars = new int[3];
    int shakeX = 0;
    int shakeY = 0;
    boolean debugLog = false;
    /**
     * drawContent reads only entries 0-5, one per summon slot, and compares them with
     * unitStats[id][9] * 6.
     */
    final int[] slotCooldowns = new int[40];
    /**
     * Ids of 100 and above are items (level read from itemLevels[id - 100]); lower ids are units.
     * The battle bar shows all six entries and treats a negative id as an empty slot. The lobby
     * and the experience screen show only entries 1-5.
     */
    final byte[] slotUnits = new byte[6];
    /**
     * Drawn above each summon slot icon.
     */
    final byte[] slotCounts = {-1, -1, -1, -1, -1, -1};
    /**
     * Experience gained per slot, lined up with slotUnits[1] to slotUnits[5]. The bar's maximum is
     * the same level * 10 + 50 used in the lobby.
     */
    final int[] slotExp = new int[5];
    /**
     * -1 means no buff icon above the slot; otherwise it is an index into buffImages.
     */
    final byte[] slotBuffs = {-1, -1, -1, -1, -1, -1};
    /**
     * Paired with deckCards. The tutorial pointer appears only on a card that is both placed and
     * flagged new.
     */
    boolean[] newCards = new boolean[9];

    // Paints the whole scene for the current screen mode: background, battle units, effects, HUD and popups.
    @Override
    protected void drawContent(Canvas canvas) {
        // While suspended nothing is drawn, and none of the counters this method advances move.
        if (!drawingSuspended) {
            if (debugLog) {
                MMain.log("START PAITNING..............");
            }
            // shakePattern -1 turns shaking off. Offsets are stored as x,y pairs, so step 3 reads
            // entries 6 and 7. Only this block writes shakeX and shakeY here.
            if (shakePattern > -1) {
                shakeX = GameData.shakeOffsets[shakePattern][shakeStep * 2];
                shakeY = GameData.shakeOffsets[shakePattern][shakeStep * 2 + 1];
            }
            // The whole screen is cleared before any circle clip is set, so everything outside the
            // circle stays the clear color.
            Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216);
            // circular transitions
            if (screenMode == 5) {
                // Outro circle shrinks as the counter grows: radius (10 - outroCounter) * 30, e.g.
                // 4 gives 180 and 10 gives 0. No clip is set for the first three counts.
                if (outroCounter > 2) {
                    canvas.save();
                    path.reset();
                    path.addCircle(popupOriginX, MMain.screenHeight / 2, (10 - outroCounter) * 30, Path.Direction.CW);
                    canvas.clipPath(path, Region.Op.INTERSECT);
                }
            } else if (screenMode == 0) {
                canvas.save();
                path.reset();
                // Intro circle grows with the counter: radius introCounter * 30, e.g. 5 gives 150.
                path.addCircle(popupOriginX, MMain.screenHeight / 2, introCounter * 30, Path.Direction.CCW);
                canvas.clipPath(path, Region.Op.INTERSECT);
            } else if (fadeCounter > 0) {
                canvas.save();
                path.reset();
                // Fade circle: radius (10 - fadeCounter) * 30, so counter 1 gives 270 and counter
                // 9 gives 30.
                path.addCircle(popupOriginX, MMain.screenHeight / 2, (10 - fadeCounter) * 30, Path.Direction.CW);
                canvas.clipPath(path, Region.Op.INTERSECT);
            } else if (screenMode == 6 && MMain.bonusRewardIndex == -1) {
                canvas.save();
                path.reset();
                // Radius 400 - 2 * sceneTimer, e.g. timer 50 gives 300. It reaches 0 at timer 200,
                // where the mode 6 drawing below also stops.
                path.addCircle(popupOriginX, MMain.screenHeight / 2, identity(400 - sceneTimer * 2), Path.Direction.CW);
                canvas.clipPath(path, Region.Op.INTERSECT);
            }
            // battle background
            int groundShakeX = shakePattern == 3 ? shakeX : 0;
            if (backgroundLayers != null) {
                // Tiles are drawn at scale 2.0, so the step between tiles is twice the scaled
                // width.
                int layerWidth = backgroundLayers[0].getScaledWidth(canvas) * 2;
                for (int tile = 0; tile < 3; tile++) {
                    if (backgroundLayers != null) {
                        // Parallax: the far strip moves at one fifth of the scroll, e.g. scrollX
                        // 500 shifts it 100 while the ground shifts 500. The ground covers more
                        // distance per scroll, so it gets four tiles against three.
                        int tileX = viewLeft + layerWidth * tile + shakeX - scrollX / 5 - 2;
                        int tileY = viewTop + shakeY;
                        Draw.drawImage(canvas, tileX, backgroundOffsetY + tileY, backgroundLayers[0], 2.0F, 1, 1);
                    }
                }
                for (int tile = 0; tile < 4; tile++) {
                    if (backgroundLayers != null) {
                        int tileX = viewLeft + layerWidth * tile - scrollX - groundShakeX - 2;
                        // The ground row is positioned from the bottom of the screen. The far row
                        // is positioned from viewTop; both share backgroundOffsetY.
                        int tileY = MMain.screenHeight + shakeY;
                        Draw.drawImage(canvas, tileX, backgroundOffsetY + tileY, backgroundLayers[1], 2.0F, 1, 2);
                    }
                }
            }
            // projectiles with their trails and owners' effects
            int index;
            for (index = 0; index < projectileCount; index++) {
                // A projectile body appears only once launched. Its trails and its owner's sparks
                // and bullets are drawn whether or not it is launched.
                if (projectiles != null && projectiles[index] != null && projectiles[index].launched) {
                    projectiles[index].draw(canvas);
                }
                // Every projectile has six trail slots; empty ones are null or not visible.
                for (int trail = 0; trail < 6; trail++) {
                    if (projectiles[index] != null && projectiles[index].trails[trail] != null
                            && projectiles[index].trails[trail].visible) {
                        projectiles[index].trails[trail].draw(canvas);
                    }
                }
                if (projectiles != null && projectiles[index] != null) {
                    Fighter owner = projectiles[index].owner;
                    if (owner != null) {
                        if (owner.sparks != null) {
                            // Each Fighter's sparks array has four entries. Here each entry must
                            // be non-null whenever the array is.
                            for (int spark = 0; spark < 4; spark++) {
                                if (owner.sparks[spark].visible) {
                                    owner.sparks[spark].draw(canvas);
                                }
                            }
                        }
                        if (owner.bullets != null) {
                            for (int bullet = 0; bullet < owner.bulletCount; bullet++) {
                                if (owner.bullets[bullet] != null && owner.bullets[bullet].active) {
                                    owner.bullets[bullet].draw(canvas);
                                }
                            }
                        }
                    }
                }
            }
            // Ends the intro/outro circle clip before the HUD is drawn, so the HUD is not cut by
            // the circle. The fade and mode 6 clips stay in place until the later restores.
            if (screenMode == 5 || screenMode == 0) {
                canvas.restore();
            }
            if (screenMode == 2) {
                if (!menuOpen) {
                    Draw.drawImage(canvas, 50, 50, hudImages[13], 1, 0);
                    // costBlink enlarges the money number for exactly one drawn frame; it is
                    // cleared right after use.
                    if (costBlink) {
                        Draw.drawNumber(canvas, 150, 50, money, 1, 0.9F, (byte) 0);
                        costBlink = false;
                    } else {
                        Draw.drawNumber(canvas, 150, 50, money, 1, 0.8F, (byte) 0);
                    }
                    if (hudImages != null) {
                        Draw.drawImage(canvas, 50, 100, hudImages[31], 1, 0);
                    }
                    // Current wave and total waves, with icons[40] placed between them. The same
                    // layout is used for experience, kill count and upgrade points.
                    Draw.drawNumber(canvas, 140, 100, currentWave, 0, 0.7F, (byte) 2);
                    Draw.drawImage(canvas, 130, 90, icons[40], 0.6F, 1, 1);
                    Draw.drawNumber(canvas, 160, 100, totalWaves, 0, 0.7F, (byte) 1);
                }
                // king health bars
                int allyBarX = popupOriginX - 280;
                if (allyKing != null && allyKing.alive) {
                    int hp = allyKing.hp;
                    int maxHp = allyKing.maxHp;
                    Draw.drawImage(canvas, allyBarX, viewTop + 5, hudImages[15], 1.2F, 0, 1);
                    Draw.drawUnitIcon(canvas, allyKing.unitType, allyBarX, viewTop + 15, 0.7F, false);
                    // Fill width is derived from hp against maxHp, with 70 as the full bar. The
                    // clip below then cuts the full-width fill image to that width.
                    int barWidth = MMain.ratio(70, hp, maxHp);
                    canvas.save();
                    // The ally clip is 20 tall; the enemy clip is 10 tall.
                    Draw.clipRect(canvas, allyBarX - 35, viewTop + 100, barWidth, 20);
                    if (barWidth > 0) {
                        // The clip is already set at the shifted left edge. Moving x here aligns
                        // the fill image with it.
                        allyBarX -= 35;
                        Draw.drawImage(canvas, allyBarX, viewTop + 100, hudImages[16], 1, 1);
                    }
                    canvas.restore();
                }
                int enemyBarX = popupOriginX + 280;
                if (enemyKing != null && enemyKing.alive) {
                    int hp = enemyKing.hp;
                    int maxHp = enemyKing.maxHp;
                    Draw.drawImage(canvas, enemyBarX, viewTop + 5, hudImages[15], 1.2F, 0, 1);
                    Draw.drawUnitIcon(canvas, enemyKing.unitType, enemyBarX, viewTop + 15, 0.7F, false);
                    int barWidth = MMain.ratio(70, hp, maxHp);
                    canvas.save();
                    Draw.clipRect(canvas, enemyBarX - 35, viewTop + 100, barWidth, 10);
                    if (barWidth > 0) {
                        enemyBarX -= 35;
                        Draw.drawImage(canvas, enemyBarX, viewTop + 100, hudImages[16], 1, 1);
                    }
                    canvas.restore();
                }
            }
            // Intro mode draws only living enemy bodies: no HUD, units' effects or buffs.
            if (screenMode == 0) {
                int unit;
                for (unit = 0; unit < enemyCount; unit++) {
                    if (enemies != null && enemies[unit] != null && enemies[unit].alive) {
                        enemies[unit].body.draw(canvas);
                    }
                }
                index = unit;
            } else if (screenMode == 1) {
                if (lobbyImages != null) {
                    int centerX = popupOriginX;
                    int centerY = popupOriginY;
                    Draw.drawImage(canvas, centerX, panelOffsetY + centerY, lobbyImages[0], 2.2F, 0, 0);
                }
                if (lobbyPage == 0) {
                    // unit / item tabs
                    if (cardTab == 0) {
                        Draw.drawImage(canvas, popupOriginX - 200, panelOffsetY + 60, lobbyImages[19], 2, 1);
                        Draw.drawImageGray(canvas, popupOriginX - 200, panelOffsetY + 60, lobbyImages[20], 0.95F, 1, 1);
                    } else {
                        Draw.drawImageGray(canvas, popupOriginX - 200, panelOffsetY + 60, lobbyImages[19], 0.95F, 2, 1);
                        Draw.drawImage(canvas, popupOriginX - 200, panelOffsetY + 60, lobbyImages[20], 1, 1);
                    }
                    if (lobbyImages != null) {
                        int previewDrawX = this.previewX - 100;
                        int previewDrawY = previewY - 200 + identity(15);
                        Draw.drawImage(canvas, previewDrawX, panelOffsetY + previewDrawY, lobbyImages[6], 1, 1);
                    }
                    // Details are drawn only once the sliding panel is within 5 px of its resting
                    // place.
                    if (panelOffsetY > -5) {
                        identity(220);
                        int infoY = popupOriginY - 220;
                        if (previewObject == null) {
                            // Advances the typed description by one step per drawn frame. Typing
                            // speed therefore follows the frame rate.
                            this.textProgress++;
                            char[] text = this.descriptionText;
                            int progress = this.textProgress;
                            int textX = popupOriginX - 480;
                            int textY = popupOriginY + 130;
                            Draw.drawTypedText(canvas, text, progress, textX, panelOffsetY + textY, viewWidth / 2 - 60, 34, -1520236);
                        } else {
                            previewObject.draw(canvas);
                            if (cardTab == 0) {
                                int portraitX = this.previewX;
                                int portraitY = popupOriginY - 180;
                                // Unit portraits are indexed by unit id. Item portraits start at
                                // index 21, see the item branch.
                                Draw.drawImage(canvas, portraitX, panelOffsetY + portraitY, portraitImages[selectedUnit], 0, 2);
                                Draw.drawImage(canvas, popupOriginX - 260, panelOffsetY + infoY + 20, icons[42], 1, 0);
                                // Levels are stored from 0 and shown from 1.
                                Draw.drawNumber(canvas, popupOriginX - 200, panelOffsetY + infoY + 20,
                                        GameData.unitLevels[selectedUnit] + 1, 0, 0.7F, (byte) 1);
                                Draw.drawImage(canvas, popupOriginX - 140, panelOffsetY + infoY + 20, lobbyImages[rankIcon + 24], 1, 0);
                                identity(220);
                                this.textProgress++;
                                char[] text = this.descriptionText;
                                int progress = this.textProgress;
                                int textX = popupOriginX - 480;
                                int textY = popupOriginY + 120;
                                Draw.drawTypedText(canvas, text, progress, textX, panelOffsetY + textY, 360, 32, -1520236);
                                int upgradeY = popupOriginY + 80;
                                // -1 means the selected unit has no evolution target, so no evolve
                                // controls are drawn.
                                if (nextUnit != -1) {
                                    if (upgrading) {
                                        // upgradeProgress runs on a 0-100 scale, with 210 as the
                                        // full gauge.
                                        int barWidth = MMain.ratio(210, upgradeProgress, 100);
                                        if (lobbyImages != null) {
                                            int barX = popupOriginX - 500;
                                            int barY = viewTop + upgradeY - 60;
                                            Draw.drawGauge(canvas, barX, panelOffsetY + barY, lobbyImages[12], lobbyImages[15], barWidth);
                                        }
                                        Draw.drawNumber(canvas, popupOriginX - 400, panelOffsetY + upgradeY - 60, upgradeProgress, 0, 0.7F,
                                                (byte) 0);
                                    } else {
                                        // evolveLevels holds two entries per unit starting at unit
                                        // 1, and unit u reads entry (u - 1) * 2 + 1, e.g. unit 3
                                        // reads entry 5. selectedUnit must be at least 1 here, or
                                        // the index is -1. Once the level is reached the button
                                        // pulses: scale 2.5 + (frameCount % 10) * 0.01, i.e. 2.50
                                        // to 2.59.
                                        if (GameData.unitLevels[selectedUnit] >= GameData.evolveLevels[(selectedUnit - 1) * 2 + 1]) {
                                            Draw.drawImage(canvas, this.previewX, panelOffsetY + (upgradeY - 30), lobbyImages[30],
                                                    frameCount % 10 * 0.01F + 2.5F, 0, 0);
                                        } else {
                                            Draw.drawImage(canvas, this.previewX, panelOffsetY + (upgradeY - 30), lobbyImages[5], 2.5F, 0, 0);
                                        }
                                        int arrowX = popupOriginX - 40;
                                        Draw.drawImage(canvas, popupOriginX - 260, panelOffsetY + upgradeY - 35, icons[42], 1, 0);
                                        // Required level shown 1-based, like the current level
                                        // above.
                                        Draw.drawNumber(canvas, popupOriginX - 200, panelOffsetY + upgradeY - 35,
                                                GameData.evolveLevels[(selectedUnit - 1) * 2 + 1] + 1, 0, 0.7F, (byte) 1);
                                        Draw.drawImage(canvas, arrowX - 60, upgradeY + panelOffsetY, lobbyImages[8], 1.0F, 0, 0);
                                        Draw.drawUnitIcon(canvas, nextUnit, arrowX - 60, panelOffsetY + upgradeY - 40, 0.8F, false);
                                    }
                                }
                            } else {
                                int portraitX = this.previewX;
                                int portraitY = popupOriginY + 50;
                                // Item portraits start at index 21, after the unit portraits.
                                Draw.drawImage(canvas, portraitX, panelOffsetY + portraitY, portraitImages[selectedCard + 21], 0, 2);
                                Draw.drawImage(canvas, popupOriginX - 260, panelOffsetY + infoY + 20, icons[42], 1, 0);
                                Draw.drawNumber(canvas, popupOriginX - 200, panelOffsetY + infoY + 20,
                                        GameData.itemLevels[selectedCard] + 1, 0, 0.7F, (byte) 1);
                                Draw.drawImage(canvas, popupOriginX - 140, panelOffsetY + infoY + 20, lobbyImages[27], 1, 0);
                                int boxX = popupOriginX - 480;
                                int boxY = popupOriginY + 60;
                                Draw.fillRect(canvas, boxX, panelOffsetY + boxY, 540, 80, -16777216, 200);
                                Draw.drawWrappedText(canvas, itemDescriptions[selectedCard], popupOriginX - 220,
                                        popupOriginY + 110 + panelOffsetY, 21, -9211021, false);
                                // A count of 0 means the item is not owned, so the gem and cash
                                // purchase buttons are shown.
                                if (GameData.itemCounts[selectedCard] == 0) {
                                    // After buying or equipping, the gem price is replaced by
                                    // popupImages[9] pulsing between scale 1.0 and 1.045.
                                    if (!itemBought && !itemEquipped) {
                                        int buyX = popupOriginX + 170;
                                        int buyY = popupOriginY + 100;
                                        Draw.drawImage(canvas, buyX, panelOffsetY + buyY, lobbyImages[21], 0, 0);
                                        int gemX = popupOriginX + 130;
                                        int gemY = popupOriginY + 80;
                                        Draw.drawImage(canvas, gemX, panelOffsetY + gemY, icons[30], 0.7F, 0, 0);
                                        Draw.setTextSize(25);
                                        int priceX = popupOriginX + 160;
                                        int priceY = popupOriginY + 90;
                                        Draw.drawText(canvas, priceX, panelOffsetY + priceY,
                                                Integer.toString(GameData.itemPrices[selectedCard]), -10080512, 0);
                                        int labelX = popupOriginX + 170;
                                        int labelY = popupOriginY + 120;
                                        Draw.drawText(canvas, labelX, panelOffsetY + labelY, labelTexts[5], -13421773, 2);
                                    } else {
                                        int buyX = popupOriginX + 170;
                                        int buyY = popupOriginY + 100;
                                        Draw.drawImage(canvas, buyX, panelOffsetY + buyY, popupImages[9],
                                                frameCount % 10 * 0.005F + 1.0F, 0, 0);
                                    }
                                    int cashX = popupOriginX + 370;
                                    int cashY = popupOriginY + 100;
                                    Draw.drawImage(canvas, cashX, panelOffsetY + cashY, lobbyImages[22], 0, 0);
                                    int cashPriceX = popupOriginX + 370;
                                    int cashPriceY = popupOriginY + 90;
                                    // Cash prices for items start at priceTexts[4]. Entries 0-3
                                    // are the coin packs, and 10 and 11 are used by the purchase
                                    // popup.
                                    Draw.drawText(canvas, cashPriceX, panelOffsetY + cashPriceY, priceTexts[selectedCard + 4], -16777216, 2);
                                    int cashLabelX = popupOriginX + 370;
                                    int cashLabelY = popupOriginY + 120;
                                    Draw.drawText(canvas, cashLabelX, panelOffsetY + cashLabelY, labelTexts[6], -13421773, 2);
                                }
                            }
                        }
                    }
                    // stat bars
                    int statX = popupOriginX - 260;
                    int statY = popupOriginY - 180;
                    for (int stat = 0; stat < statBars.length; stat++) {
                        int statIndex = 0;
                        int statMax = 0;
                        if (stat == 0) {
                            statIndex = 0;
                            if (GameData.unitStats[selectedUnit][10] == 2) {
                                statMax = 50;
                            } else {
                                statMax = 20;
                            }
                        } else if (stat == 1) {
                            statIndex = 3;
                            statMax = 15;
                        } else if (stat == 2) {
                            statIndex = 5;
                            statMax = 15;
                        }
                        // One step per frame, e.g. a bar at 0 reaches a stat of 12 after 12
                        // frames.
                        if (statBars[stat] < GameData.unitStats[selectedUnit][statIndex]) {
                            statBars[stat]++;
                        }
                        if (statBars[stat] > statMax) {
                            statBars[stat] = statMax;
                        }
                        int barWidth = MMain.ratio(210, statBars[stat], statMax);
                        int barY = viewTop + statY + panelOffsetY;
                        // Rows are statY / 5 apart, so spacing depends on popupOriginY. For
                        // example, popupOriginY 360 gives statY 180 and 36 px between rows.
                        Draw.drawGauge(canvas, statX + 100, statY / 5 * stat + barY, lobbyImages[12], lobbyImages[stat + 13], barWidth);
                        Draw.drawImage(canvas, statX, viewTop + statY + panelOffsetY + statY / 5 * stat, lobbyImages[stat + 16], 1, 1);
                    }
                    // experience bar
                    int expY = popupOriginY - 40;
                    int expMax;
                    int exp;
                    if (cardTab == 0) {
                        int unitExp = GameData.unitExp[selectedUnit];
                        // Experience needed is level * 10 + 50, e.g. level 3 needs 80. The result
                        // screen's slot bars use the same formula.
                        expMax = GameData.unitLevels[selectedUnit] * 10 + 50;
                        exp = unitExp;
                    } else {
                        int itemExp = GameData.itemExp[selectedCard];
                        expMax = GameData.itemLevels[selectedCard] * 10 + 50;
                        exp = itemExp;
                    }
                    int expWidth = MMain.ratio(220, exp, expMax);
                    Draw.drawImage(canvas, statX, expY + panelOffsetY, lobbyImages[32], 1, 1);
                    Draw.drawGauge(canvas, statX + 100, expY + panelOffsetY, lobbyImages[12], lobbyImages[31], expWidth);
                    Draw.drawImage(canvas, statX + 175, panelOffsetY + (expY - 20), icons[40], 0.5F, 1, 1);
                    Draw.drawNumber(canvas, statX + 180, panelOffsetY + (expY - 15), exp, 0, 0.6F, (byte) 2);
                    Draw.drawNumber(canvas, statX + 200, panelOffsetY + (expY - 15), expMax, 0, 0.6F, (byte) 1);
                    // card grid
                    int cardWidth = identity(112);
                    int cardHeight = identity(142);
                    int cardGap = identity(18);
                    int gridX = popupOriginX + 80;
                    int gridY = popupOriginY - 320;
                    // The unit tab shows nine cards, in three rows of three; the item tab shows
                    // six.
                    int cardTotal = cardTab == 0 ? 9 : 6;
                    for (int card = 0; card < cardTotal; card++) {
                        // Card n sits in column n % 3 and row n / 3. For example, card 4 is column
                        // 1, row 1.
                        int cardX = gridX + (cardWidth + cardGap) * (card % 3);
                        int rowY = (cardHeight + cardGap) * (card / 3) + gridY;
                        int cardY = panelOffsetY + rowY;
                        if (cardTab == 0) {
                            byte unitId = GameData.deck[card];
                            // Ids of 0 or less show an empty slot with hudImages[2] instead of a
                            // unit.
                            if (unitId > 0) {
                                Draw.drawImage(canvas, cardX, cardY, hudImages[6], 1, 1);
                                // Summon cost is unitStats[id][8] * 25 + 75, e.g. column value 2
                                // gives 125. The battle bar uses the same cost to decide
                                // affordability.
                                Draw.drawNumber(canvas, cardX + cardWidth / 2, cardY + 15, GameData.unitStats[unitId][8] * 25 + 75, 1,
                                        0.5F, (byte) 0);
                                if (deckCards[card] != -1) {
                                    Draw.drawUnitIcon(canvas, unitId, cardX + cardWidth / 2, cardHeight / 2 + cardY - 20,
                                            card == selectedCard ? 0.9F : 0.8F, false);
                                } else {
                                    Draw.drawUnitIcon(canvas, unitId, cardX + cardWidth / 2, cardHeight / 2 + cardY - 20, 0.8F, true);
                                }
                            } else {
                                Draw.drawImage(canvas, cardX, cardY, hudImages[6], 1, 1);
                                Draw.drawImage(canvas, cardX + cardWidth / 2, cardWidth / 2 + cardY + 30, hudImages[2], 2.0F, 0, 0);
                            }
                        } else {
                            // Item cards use ids 100 and up, so unitStats must have rows for them.
                            int itemId = card + 100;
                            Draw.drawImage(canvas, cardX, cardY, hudImages[6], 1, 1);
                            Draw.drawNumber(canvas, cardX + cardWidth / 2, cardY + 15, GameData.unitStats[itemId][8] * 25 + 75, 1, 0.5F,
                                    (byte) 0);
                            if (GameData.itemCounts[card] > 0) {
                                // lockedUnitId holds an item id in the 100+ range. That item's
                                // icon is hidden while it is owned.
                                if (lockedUnitId != card + 100) {
                                    Draw.drawUnitIcon(canvas, itemId, cardX + cardWidth / 2, cardHeight / 2 + cardY - 20,
                                            card == selectedCard ? 0.9F : 0.8F, false);
                                }
                            } else {
                                Draw.drawUnitIcon(canvas, itemId, cardX + cardWidth / 2, cardHeight / 2 + cardY - 20, 0.8F, true);
                            }
                        }
                        if (card == selectedCard) {
                            Draw.drawImage(canvas, cardX + cardWidth / 2, cardWidth / 2 + cardY + 30, hudImages[animFrame % 3 + 3], 1.2F,
                                    0, 0);
                        }
                    }
                    // tutorial pointer on a newly added card
                    if (MMain.tutorialStep > 0 && MMain.tutorialStep < 5 && -1 < selectedCard && selectedCard < deckCards.length - 1
                            && deckCards[selectedCard] != -1 && newCards[selectedCard]) {
                        // Blinks by showing hudImages[24] for 8 of every 10 frames and
                        // hudImages[25] for the other 2.
                        if (frameCount % 10 < 8) {
                            int hintX = (cardWidth + cardGap) * (selectedCard % 3) + gridX;
                            Draw.drawImage(canvas, cardWidth / 2 + hintX,
                                    (cardHeight + cardGap) * (selectedCard / 3) + gridY + panelOffsetY + cardWidth + 80, hudImages[24], 0,
                                    2);
                        } else {
                            int hintX = (cardWidth + cardGap) * (selectedCard % 3) + gridX;
                            Draw.drawImage(canvas, cardWidth / 2 + hintX,
                                    (cardHeight + cardGap) * (selectedCard / 3) + gridY + panelOffsetY + cardWidth + 80, hudImages[25], 0,
                                    2);
                        }
                    }
                    // equipped slots
                    int slotX = popupOriginX - 320;
                    int slotY = popupOriginY + 200;
                    // The lobby shows slots 1-5, 130 px apart starting at slotX. Slot 0 is not
                    // shown here.
                    for (index = 1; index < 6; index++) {
                        // Ids 100 and above get the item frame; positive lower ids get the unit
                        // frame.
                        if (slotUnits[index] > 0) {
                            if (slotUnits[index] >= 100) {
                                Draw.drawImage(canvas, slotX + (index - 1) * 130, slotY + panelOffsetY, lobbyImages[35], 1, 1);
                            } else {
                                Draw.drawImage(canvas, slotX + (index - 1) * 130, slotY + panelOffsetY, lobbyImages[9], 1, 1);
                            }
                            Draw.drawUnitIcon(canvas, slotUnits[index], (index - 1) * 130 + slotX + 60, panelOffsetY + slotY + 15, 0.9F,
                                    false);
                        } else {
                            Draw.drawImage(canvas, slotX + (index - 1) * 130, slotY + panelOffsetY, lobbyImages[10], 1, 1);
                        }
                    }
                    int buttonY = popupOriginY + 320;
                    int centerX = popupOriginX;
                    int bottomY = viewTop + buttonY - 150;
                    Draw.drawImage(canvas, centerX, panelOffsetY + bottomY, lobbyImages[11], 2.0F, 0, 0);
                    // cardPage above 1 selects lobbyImages[1] for the right-hand button, otherwise
                    // lobbyImages[2].
                    if (cardPage > 1) {
                        Draw.drawImage(canvas, popupOriginX + 420, buttonY + panelOffsetY, lobbyImages[1], 2.5F, 0, 2);
                    } else {
                        Draw.drawImage(canvas, popupOriginX + 420, buttonY + panelOffsetY, lobbyImages[2], 2.5F, 0, 2);
                    }
                    Draw.drawImage(canvas, popupOriginX - 420, buttonY + panelOffsetY, lobbyImages[4], 2.5F, 0, 2);
                    if (MMain.showHint) {
                        Draw.drawImage(canvas, popupOriginX - 400, panelOffsetY + buttonY - 70, lobbyImages[37], 1.0F, 0, 2);
                    }
                    Draw.drawImage(canvas, popupOriginX - 640, popupOriginY - 360, GameView.icons[53], 1, 1);
                    Draw.drawImage(canvas, popupOriginX - 400, 30, icons[31], 0.9F, 0, 0);
                    if (inventory[4] > 0) {
                        Draw.drawNumber(canvas, popupOriginX - 320, 30, inventory[4], 1, 0.8F, (byte) 0);
                    }
                    Draw.drawImage(canvas, popupOriginX - 160, 30, icons[30], 0.9F, 0, 0);
                    if (MMain.gems > 0) {
                        Draw.drawNumber(canvas, popupOriginX - 80, 30, MMain.gems, 1, 0.8F, (byte) 0);
                    }
                    // The popup dims the whole lobby first, so it sits above every lobby element
                    // drawn before it.
                    if (showPurchasePopup) {
                        Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216, 150);
                        Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[55], 2.0F, 0, 0);
                        Draw.fillRect(canvas, popupOriginX - 340, popupOriginY - 270, 680, 280, -16777216, 200);
                        Draw.drawImage(canvas, popupOriginX, popupOriginY, lobbyImages[38], 1.0F, 0, 2);
                        Draw.drawImage(canvas, popupOriginX + 400, popupOriginY - 270, icons[44], 1.0F, 0, 0);
                        Draw.setTextSize(37);
                        Draw.drawText(canvas, popupOriginX, popupOriginY + 60, labelTexts[7], -1460469, 2);
                        Draw.setTextSize(27);
                        Draw.drawText(canvas, popupOriginX, popupOriginY + 120, labelTexts[8], -1, 2);
                        Draw.drawImage(canvas, popupOriginX, popupOriginY + 200, lobbyImages[22], 1.0F, 0, 0);
                        Draw.setTextSize(30);
                        Draw.drawText(canvas, popupOriginX, popupOriginY + 185, priceTexts[11], -10921639, 2);
                        Draw.fillRect(canvas, popupOriginX - 60, popupOriginY + 171, 120, 2, -10921639);
                        Draw.fillRect(canvas, popupOriginX - 60, popupOriginY + 175, 120, 2, -10921639);
                        Draw.setTextSize(35);
                        Draw.drawText(canvas, popupOriginX, popupOriginY + 225, priceTexts[10], -1, 2);
                    }
                } else if (lobbyPage == 2) {
                    identity(90);
                    if (lobbyImages != null) {
                        int centerX = popupOriginX;
                        int panelY = popupOriginY + 170;
                        Draw.drawImage(canvas, centerX, panelOffsetY + panelY, lobbyImages[11], 2.0F, 0, 0);
                    }
                    identity(180);
                    identity(30);
                    identity(40);
                    identity(20);
                    identity(80);
                    if (shopTab == 0) {
                        int product;
                        for (product = 0; product < 4; product++) {
                            int gap = identity(20);
                            int rowY = popupOriginY - 160;
                            // Four 180 px cells centered on the popup origin: cell p starts (180 +
                            // gap) * p past center - 2 cells, plus 90 to reach its middle. With a
                            // gap of 20, product 0 is at center - 300 and product 3 at center +
                            // 300.
                            int productX = (180 + gap) * product + (popupOriginX + gap / 2 - (180 + gap) * 2) + 90;
                            int productY = rowY + panelOffsetY;
                            if (product == selectedProduct) {
                                Draw.drawImage(canvas, productX, productY, lobbyImages[7], 1.5F, 0, 0);
                            } else {
                                Draw.drawImage(canvas, productX, productY, lobbyImages[8], 1.5F, 0, 0);
                            }
                            if (product == selectedProduct) {
                                Draw.drawImage(canvas, productX, productY - 10, this.itemSprites[product].frames[0], 1.2F, 0, 0);
                            } else {
                                Draw.drawImage(canvas, productX, productY - 10, this.itemSprites[product].frames[0], 1.1F, 0, 0);
                            }
                            productY += 40;
                            // productAmounts holds three entries per product; p * 3 + 1 is the
                            // amount shown.
                            Draw.drawNumber(canvas, productX, productY, GameData.productAmounts[product * 3 + 1], 1, 0.8F, (byte) 0);
                            int slotWidth = identity(120);
                            int slotGap = identity(10);
                            int stockY = popupOriginY + 250;
                            // The stock row uses the same centering with 120 px slots.
                            int stockX = (slotGap + slotWidth) * product + (popupOriginX + slotGap / 2 - (slotWidth + slotGap) * 2)
                                    + slotWidth / 2;
                            int stockDrawY = stockY + panelOffsetY;
                            if (lobbyImages != null) {
                                Draw.drawImage(canvas, stockX, stockDrawY, lobbyImages[9], 0, 0);
                            }
                            if (this.itemSprites != null) {
                                Draw.drawImage(canvas, stockX, stockDrawY, this.itemSprites[product].frames[0], 0, 0);
                            }
                            if (inventory[product] > 0) {
                                stockDrawY += 30;
                                Draw.drawNumber(canvas, stockX, stockDrawY, inventory[product], 0, 0.6F, (byte) 0);
                            }
                        }
                        index = product;
                    }
                    identity(200);
                    if (shopTab == 0) {
                        int boxX = popupOriginX - 400;
                        int boxY = popupOriginY - 40;
                        Draw.fillRect(canvas, boxX, panelOffsetY + boxY, 800, 70, -15331835);
                        Draw.setTextSize(25);
                        int centerX = popupOriginX;
                        int centerY = popupOriginY;
                        Draw.drawText(canvas, centerX, panelOffsetY + centerY, productDescriptions[selectedProduct], -1520236, 2);
                        int buyX = popupOriginX + 320;
                        int buyY = popupOriginY + 100;
                        // altLanguage switches between lobbyImages[33] and lobbyImages[34].
                        Draw.drawImage(canvas, buyX, panelOffsetY + buyY, lobbyImages[MMain.altLanguage ? 33 : 34], 2.0F, 0, 0);
                        if (MMain.showHint) {
                            Draw.drawImage(canvas, popupOriginX + 320, popupOriginY + 100 + panelOffsetY - 40, lobbyImages[37],
                                    frameCount % 10 * 0.01F + 1.0F, 0, 2);
                        }
                    } else if (shopTab == 2) {
                        int product;
                        for (product = 0; product < 4; product++) {
                            int gap = identity(20);
                            int rowY = popupOriginY - 160;
                            int productX = (180 + gap) * product + (popupOriginX + gap / 2 - (180 + gap) * 2) + 90;
                            int productY = rowY + panelOffsetY;
                            Draw.drawImage(canvas, productX, productY, lobbyImages[10], 1.2F, 0, 0);
                            for (int coin = 0; coin < product + 1; coin++) {
                                Draw.drawImage(canvas, coin * 30 + (productX - product * 15), panelOffsetY + productY - 20,
                                        this.itemSprites[4].frames[(frameCount + product) % 3], 0, 0);
                            }
                            Draw.drawNumber(canvas, productX + 10, panelOffsetY + productY + 40, GameData.packAmounts[product], 1, 0.8F,
                                    (byte) 0);
                            Draw.drawImage(canvas, productX, panelOffsetY + productY + 110, lobbyImages[21], 0.7F, 0, 0);
                            Draw.drawText(canvas, productX, panelOffsetY + productY + 120, priceTexts[product], -16777216, 2);
                        }
                        index = product;
                    }
                    if (MMain.showHint) {
                        Draw.setTextSize(30);
                        // The hint text shows for 15 of every 20 frames.
                        if (frameCount % 20 < 15) {
                            Draw.drawText(canvas, popupOriginX, 100, hintTexts[0], -208895, 2);
                        }
                    }
                    int coinX = popupOriginX - 100;
                    int coinY = popupOriginY + 120;
                    Draw.drawImage(canvas, coinX, panelOffsetY + coinY, this.itemSprites[4].frames[animFrame % 3], 0, 0);
                    int goldX = popupOriginX - 70;
                    int goldY = popupOriginY + 120;
                    Draw.drawNumber(canvas, goldX, panelOffsetY + goldY, inventory[4], 1, 1.0F, (byte) 1);
                    if (lobbyImages != null) {
                        if (cardPage > 1) {
                            int arrowX = popupOriginX + 420;
                            int arrowY = popupOriginY + 320;
                            Draw.drawImage(canvas, arrowX, panelOffsetY + arrowY, lobbyImages[1], 2.5F, 0, 2);
                        } else {
                            int arrowX = popupOriginX + 420;
                            int arrowY = popupOriginY + 320;
                            Draw.drawImage(canvas, arrowX, panelOffsetY + arrowY, lobbyImages[2], 2.5F, 0, 2);
                        }
                        int backX = popupOriginX - 420;
                        int backY = popupOriginY + 320;
                        Draw.drawImage(canvas, backX, panelOffsetY + backY, lobbyImages[3], 2.5F, 0, 2);
                    }
                }
            } else if (screenMode == 2 || screenMode == 11 || screenMode == 3 || screenMode == 6) {
                // Fixed counts: 10 dusts and 10 smokes. Every element must be non-null, since only
                // the shown flag is checked.
                for (int dust = 0; dust < 10; dust++) {
                    if (dusts[dust].shown) {
                        dusts[dust].draw(canvas);
                    }
                }
                for (int object = 0; object < objectCount; object++) {
                    if (sceneObjects[object] != null && sceneObjects[object].present) {
                        sceneObjects[object].draw(canvas);
                    }
                }
                for (int smoke = 0; smoke < 10; smoke++) {
                    if (smokes[smoke].shown) {
                        smokes[smoke].draw(canvas);
                    }
                }
                // allied units
                for (int ally = 0; ally < allyCount; ally++) {
                    if (allies[ally] != null) {
                        for (int layer = 0; layer < 3; layer++) {
                            if (allies[ally].frontEffects[layer] != null && allies[ally].frontEffects[layer].visible) {
                                allies[ally].frontEffects[layer].draw(canvas);
                            }
                            if (allies[ally].backEffects[layer] != null && allies[ally].backEffects[layer].visible) {
                                allies[ally].backEffects[layer].draw(canvas);
                            }
                        }
                        if (allies[ally].hasFighters) {
                            // Every fighter below fighterCount must be non-null.
                            for (int fighterIndex = 0; fighterIndex < allies[ally].fighterCount; fighterIndex++) {
                                Fighter fighter = allies[ally].fighters[fighterIndex];
                                if (fighter.bullets != null) {
                                    for (int bullet = 0; bullet < fighter.bulletCount; bullet++) {
                                        if (fighter.bullets[bullet] != null && fighter.bullets[bullet].active) {
                                            fighter.bullets[bullet].draw(canvas);
                                        }
                                    }
                                }
                                if (fighter.sparks != null) {
                                    for (int spark = 0; spark < 4; spark++) {
                                        if (fighter.sparks[spark] != null && fighter.sparks[spark].visible) {
                                            fighter.sparks[spark].draw(canvas);
                                        }
                                    }
                                }
                            }
                        }
                        if (allies[ally] != null && allies[ally].alive) {
                            AllyUnit unit = allies[ally];
                            // floating damage numbers
                            for (int line = 0; line < 3; line++) {
                                // Each row is {age, value, x}. A number rises 7 px and loses 25
                                // alpha per age, e.g. age 4 is 28 px up at alpha 155. The -30
                                // shift spaces the three rows at x - 30, x and x + 30.
                                int age = unit.damageTexts[line][0];
                                int value = unit.damageTexts[line][1];
                                int textX = unit.damageTexts[line][2];
                                if (age > 0) {
                                    textX -= 30;
                                    Draw.drawDamage(canvas, textX + line * 30, unit.getY() - unit.height - age * 7, value, 0, (byte) 0,
                                            255 - age * 25, 0.6F);
                                }
                            }
                            byte buffType = allies[ally].buffType;
                            if (allies[ally].buffed && buffType > -1) {
                                // A buffType beyond buffImages throws
                                // ArrayIndexOutOfBoundsException. It is caught here so the rest of
                                // the frame still draws. The enemy loop does no such catch.
                                try {
                                    if (buffImages[buffType] != null) {
                                        int iconY = allies[ally].getY() - allies[ally].height - 50;
                                        int unitX = allies[ally].getX();
                                        // Types 6 and 7 add a health bar: a 74 px dark frame with
                                        // a 70 px fill inset by 2 px.
                                        if (buffType == 6 || buffType == 7) {
                                            Draw.fillRect(canvas, unitX - 37, iconY + 10, 74, 12, -16777216, 200);
                                            Draw.fillRect(canvas, unitX - 37 + 2, iconY + 12,
                                                    MMain.ratio(70, allies[ally].hp, allies[ally].maxHp), 8, -3664894);
                                        }
                                        if (buffType == 2) {
                                            // Type 2 fades in: its alpha follows buffTime until
                                            // 150 and then stays at 150.
                                            if (allies[ally].buffTime < 150) {
                                                Draw.drawImageAlpha(canvas, unitX - identity(7), iconY, buffImages[buffType],
                                                        allies[ally].buffTime);
                                            } else {
                                                Draw.drawImageAlpha(canvas, unitX - identity(7), iconY, buffImages[buffType], 150);
                                            }
                                        } else if (buffType == 5) {
                                            Draw.drawGlow(canvas, unitX, iconY, frameCount, 1.0F, 250, buffImages[buffType], true);
                                        } else {
                                            Draw.drawImageAlpha(canvas, unitX, iconY, buffImages[buffType], 200);
                                        }
                                        // In state 4 a second copy fades out: alpha 150 -
                                        // stateTimer * 10, e.g. timer 5 gives 100.
                                        if (allies[ally].state == 4) {
                                            Draw.drawImageAlpha(canvas, unitX, iconY, buffImages[buffType],
                                                    150 - allies[ally].stateTimer * 10);
                                        }
                                    }
                                } catch (ArrayIndexOutOfBoundsException exception) {
                                    exception.printStackTrace();
                                }
                            }
                            // Unit type 16 in phase 1 gets a marker at groundY - 200. Its scale
                            // pulses from 1.0 to 1.057.
                            if (allies[ally].unitType == 16 && allies[ally].phase == 1) {
                                Draw.drawImageAlpha(canvas, allies[ally].getX(), BattleField.groundY - 200, icons[39],
                                        frameCount % 20 * 0.003F + 1.0F, 250);
                            }
                        }
                    }
                }
                // enemy units
                for (int enemy = 0; enemy < enemyCount; enemy++) {
                    if (enemies[enemy] != null) {
                        for (int layer = 0; layer < 3; layer++) {
                            // Same draw order as the ally loop. Enemies are drawn after allies, so
                            // they overlap them.
                            if (enemies[enemy].frontEffects[layer] != null && enemies[enemy].frontEffects[layer].visible) {
                                enemies[enemy].frontEffects[layer].draw(canvas);
                            }
                            if (enemies[enemy].backEffects[layer] != null && enemies[enemy].backEffects[layer].visible) {
                                enemies[enemy].backEffects[layer].draw(canvas);
                            }
                        }
                        if (enemies[enemy].hasFighters) {
                            for (int fighterIndex = 0; fighterIndex < enemies[enemy].fighterCount; fighterIndex++) {
                                Fighter fighter = enemies[enemy].fighters[fighterIndex];
                                if (fighter.bullets != null) {
                                    for (int bullet = 0; bullet < fighter.bulletCount; bullet++) {
                                        if (fighter.bullets[bullet] != null && fighter.bullets[bullet].active) {
                                            fighter.bullets[bullet].draw(canvas);
                                        }
                                    }
                                }
                                if (fighter.sparks != null) {
                                    for (int spark = 0; spark < 4; spark++) {
                                        if (fighter.sparks[spark] != null && fighter.sparks[spark].visible) {
                                            fighter.sparks[spark].draw(canvas);
                                        }
                                    }
                                }
                            }
                        }
                        if (enemies[enemy] != null && enemies[enemy].alive) {
                            EnemyUnit unit = enemies[enemy];
                            for (int line = 0; line < 3; line++) {
                                int age = unit.damageTexts[line][0];
                                int value = unit.damageTexts[line][1];
                                int textX = unit.damageTexts[line][2];
                                if (age > 0) {
                                    // Boss numbers are full size, 50 px apart, start 100 px lower
                                    // and rise 10 px per age.
                                    if (unit.isBoss) {
                                        textX -= 50;
                                        Draw.drawDamage(canvas, textX + line * 50, unit.getY() - unit.height + 100 - age * 10, value, 0,
                                                (byte) 0, 255 - age * 25, 1.0F);
                                    } else {
                                        textX -= 30;
                                        Draw.drawDamage(canvas, textX + line * 30, unit.getY() - unit.height - age * 7, value, 0,
                                                (byte) 0, 255 - age * 25, 0.6F);
                                    }
                                }
                            }
                            byte buffType = enemies[enemy].buffType;
                            if (enemies[enemy].buffed && buffType > -1 && buffImages[buffType] != null) {
                                if (buffType == 5) {
                                    Draw.drawGlow(canvas, enemies[enemy].getX(), enemies[enemy].getY() - enemies[enemy].height - 50,
                                            frameCount, 1.0F, 250, buffImages[buffType], true);
                                } else {
                                    Draw.drawImageAlpha(canvas, enemies[enemy].getX(),
                                            enemies[enemy].getY() - enemies[enemy].height - identity(20), buffImages[buffType], 150);
                                }
                            }
                            if (enemies[enemy].isBoss) {
                                // The boss gauge and hp number sit above the body's top edge,
                                // shifted up by the unit height.
                                int barY = enemies[enemy].body.getTop() - enemies[enemy].height;
                                int barWidth = MMain.ratio(130, unit.hp, unit.maxHp);
                                Draw.drawBarGauge(canvas, unit.getX(), barY - 15, hudImages[0], hudImages[1], barWidth);
                                Draw.drawNumber(canvas, unit.getX(), barY - 36, unit.hp, 2, 0.6F, (byte) 0);
                            }
                            // bossNotice is drawn once for each living enemy with a positive
                            // bossGauge while bossActive is set.
                            if (bossActive && enemies[enemy].bossGauge > 0 && bossNotice != null) {
                                bossNotice.draw(canvas);
                            }
                        }
                    }
                }
                // Fixed counts: 6 item sprites, 3 pets, 10 hit and death effects, 20 particles.
                // Hit effects, death effects, smokes and particles need every element non-null.
                for (int sprite = 0; sprite < 6; sprite++) {
                    if (this.itemSprites[sprite] != null && this.itemSprites[sprite].running) {
                        this.itemSprites[sprite].draw(canvas);
                    }
                }
                for (int pet = 0; pet < 3; pet++) {
                    Fighter fighter = petFighters[pet];
                    if (fighter != null && fighter.sparks != null) {
                        for (int spark = 0; spark < 4; spark++) {
                            if (fighter.sparks[spark] != null && fighter.sparks[spark].visible) {
                                fighter.sparks[spark].draw(canvas);
                            }
                        }
                    }
                }
                for (int effect = 0; effect < 10; effect++) {
                    if (hitEffects[effect].active) {
                        hitEffects[effect].draw(canvas);
                    }
                    if (deathEffects[effect].active) {
                        deathEffects[effect].draw(canvas);
                    }
                    if (smokes[effect].shown) {
                        smokes[effect].draw(canvas);
                    }
                }
                for (int particle = 0; particle < 20; particle++) {
                    if (particles[particle].active) {
                        particles[particle].draw(canvas);
                    }
                }
                identity(56);
                int margin = identity(5);
                int hudLeft = viewLeft + 5;
                int hudBottom = viewTop + viewHeight - margin;
                // stage label
                if (bossActive) {
                    Draw.drawImage(canvas, popupOriginX, viewTop + 15, hudImages[39], 0, 1);
                } else if (stageId > 99) {
                    Draw.drawImage(canvas, popupOriginX + 80, viewTop + 5, hudImages[19], 2, 1);
                    Draw.drawNumber(canvas, popupOriginX + 110, viewTop + 26, stageNumber + 1, 2, 1.0F, (byte) 1);
                    Draw.drawImage(canvas, popupOriginX + 140, viewTop + 26, hudImages[18], 1, 0);
                    Draw.drawNumber(canvas, popupOriginX + 190, viewTop + 26, stageInfo[1] + 1, 2, 1.0F, (byte) 1);
                } else {
                    Draw.drawImage(canvas, popupOriginX, viewTop + 7, hudImages[17], 2, 1);
                    Draw.drawNumber(canvas, popupOriginX + 20, viewTop + 30, stageNumber + 1, 2, 1.0F, (byte) 1);
                    Draw.drawImage(canvas, popupOriginX + 60, viewTop + 30, hudImages[18], 1, 0);
                    Draw.drawNumber(canvas, popupOriginX + 110, viewTop + 30, stageInfo[1] + 1, 2, 1.0F, (byte) 1);
                }
                if (timedMode) {
                    if (eventType == 1) {
                        // Remaining time is clamped at 0, e.g. target 60 with 75 s elapsed shows
                        // 0.
                        int remaining = eventTarget - elapsedSeconds < 0 ? 0 : eventTarget - elapsedSeconds;
                        Draw.drawTime(canvas, popupOriginX - 60, viewTop + 80, remaining, 0.5F, 0);
                    } else if (eventType == 2) {
                        Draw.drawImage(canvas, popupOriginX, 90, icons[40], 0.5F, 0, 2);
                        Draw.drawNumber(canvas, popupOriginX - 20, 80, killCount, 0, 0.6F, (byte) 2);
                        Draw.drawNumber(canvas, popupOriginX + 20, 80, eventTarget, 0, 0.6F, (byte) 1);
                    }
                }
                int slotsX = popupOriginX - 560;
                int slotsY = MMain.screenHeight - 18;
                int cornerY;
                int cornerX;
                // Mode 11 hides the summon slots and the pad. The hint icon then uses a fixed
                // corner offset of 112, 18 from the bottom right.
                if (screenMode != 11) {
                    // summon slots
                    for (int slot = 0; slot < 6; slot++) {
                        // Slots are 130 px apart; +56 reaches the middle of a slot.
                        byte unitId = slotUnits[slot];
                        if (unitId >= 0) {
                            Draw.drawImage(canvas, slotsX + slot * 130, slotsY, hudImages[6], 1, 2);
                            int cost = GameData.unitStats[unitId][8] * 25 + 75;
                            // Cooldown length is unitStats[id][9] * 6, e.g. 5 gives 30.
                            int cooldown = GameData.unitStats[unitId][9] * 6;
                            Draw.drawNumber(canvas, slotsX + 56 + slot * 130, slotsY - hudImages[6].getHeight() + 20, cost, 1, 0.5F,
                                    (byte) 0);
                            // Any counter that yields a non-zero height draws the cover. The ready
                            // glow is drawn only when the cover height is 0 and money covers the
                            // cost.
                            int coverHeight = MMain.ratio(110, slotCooldowns[slot], cooldown);
                            if (coverHeight > 0) {
                                canvas.save();
                                Draw.clipRect(canvas, slotsX + 3 + slot * 130, slotsY - coverHeight - 3, 106, coverHeight);
                                Draw.drawImage(canvas, slot * 130 + slotsX + 56, slotsY - 3, hudImages[10], 0, 2);
                                canvas.restore();
                            } else if (money >= cost) {
                                // Slot 5 uses its own ready glow image.
                                if (slot == 5) {
                                    Draw.drawImage(canvas, slot * 130 + slotsX + 56, slotsY - 2, hudImages[40], 0, 2);
                                } else {
                                    Draw.drawImage(canvas, slot * 130 + slotsX + 56, slotsY - 2, hudImages[22], 0, 2);
                                }
                            }
                            int readyTime = GameData.unitStats[unitId][9] * 6;
                            // Flashes while the counter is within 3 below readyTime, e.g. 27, 28
                            // and 29 for a cooldown of 30. hudImages[11] is added at readyTime -
                            // 2, here 28.
                            if (readyTime - 4 < slotCooldowns[slot] && slotCooldowns[slot] < readyTime && hudImages != null) {
                                Draw.drawImage(canvas, slot * 130 + slotsX + 56, slotsY - 56, hudImages[12], 0, 0);
                                int current = slotCooldowns[slot];
                                readyTime -= 2;
                                if (current == readyTime) {
                                    Draw.drawImage(canvas, slot * 130 + slotsX + 56, slotsY - 56, hudImages[11], 0, 0);
                                }
                            }
                            // A slot is grayed when money is short. Units 16 and 17 are also
                            // grayed while a hero skill mode is set. Items 100-106 are also grayed
                            // while itemLock is not -1.
                            boolean disabled = money < cost;
                            if (unitId != 16 && unitId != 17) {
                                if (100 <= unitId && unitId <= 106 && itemLock != -1) {
                                    disabled = true;
                                }
                            } else if (heroSkillMode != -1) {
                                disabled = true;
                            }
                            Draw.drawUnitIcon(canvas, unitId, slot * 130 + slotsX + 56, slotsY - 112 + 10, 0.9F, disabled);
                            Draw.drawNumber(canvas, slot * 130 + slotsX + 56, slotsY - 56 - 30, slotCounts[slot], 0, 0.6F, (byte) 2);
                            if (slotBuffs[slot] >= 0 && buffImages != null) {
                                Draw.drawImage(canvas, slotsX + 2 + slot * 130 + 56, slotsY - 112 - identity(20),
                                        buffImages[slotBuffs[slot]], 0, 0);
                            }
                        } else if (hudImages != null) {
                            Draw.drawImage(canvas, slotsX + slot * 130, slotsY, hudImages[7], 1, 2);
                            Draw.drawImage(canvas, slot * 130 + slotsX + 56, slotsY - 56, hudImages[2], 2.0F, 0, 0);
                        }
                    }
                    // item / skill pad
                    int padX = popupOriginX + 400;
                    int padY = popupOriginY + 250;
                    if (hudImages != null) {
                        Draw.drawImage(canvas, padX, padY, hudImages[21], 0, 0);
                    }
                    // Pad layout: button 0 above, 2 below, 1 left and 3 right, at ±60 vertically
                    // and ±120 horizontally.
                    for (int button = 0; button < 4; button++) {
                        int buttonY;
                        int buttonX;
                        if (button != 0 && button != 2) {
                            buttonY = padY;
                            buttonX = button == 1 ? padX - 120 : padX + 120;
                        } else {
                            buttonY = button == 0 ? padY - 60 : padY + 60;
                            buttonX = padX;
                        }
                        // heroSkillMode -1 shows items with counts; 16 shows four hero skills; 17
                        // shows a single special button over the pad.
                        if (heroSkillMode == -1) {
                            if (button == selectedSkill) {
                                Draw.drawImage(canvas, buttonX, buttonY, hudImages[20], 0, 0);
                            } else {
                                Draw.drawImage(canvas, buttonX, buttonY, hudImages[8], 0, 0);
                            }
                            if (inventory[button] > 0 && this.itemSprites != null) {
                                Draw.drawImage(canvas, buttonX, buttonY, this.itemSprites[button].frames[0], 0, 0);
                                buttonX += 25;
                                buttonY += 10;
                                Draw.drawNumber(canvas, buttonX, buttonY, inventory[button], 0, 0.6F, (byte) 0);
                            }
                        } else if (heroSkillMode == 16) {
                            if (hudImages != null) {
                                if (skillUnlocked[button] == 1) {
                                    // A skill is ready when it is unlocked, off cooldown and not
                                    // active, and the hero is not in phase 2. allies[heroIndex]
                                    // must be non-null here.
                                    if (skillCooldowns[button] == 0 && !skillActive[button] && allies[heroIndex].phase != 2) {
                                        Draw.drawImage(canvas, buttonX, buttonY, hudImages[20], 0, 0);
                                        Draw.drawImage(canvas, buttonX, buttonY, skillImages[button], 0, 0);
                                    } else {
                                        Draw.drawImage(canvas, buttonX, buttonY, hudImages[8], 0, 0);
                                        Draw.drawImageGray(canvas, buttonX, buttonY, skillImages[button], 1.0F, 0, 0);
                                        // Skill cooldowns come from unitStats rows 57-60, e.g.
                                        // button 2 reads row 59. The sweep is in degrees: a sweep
                                        // of 90 starts the arc at 0 and covers 270.
                                        int cooldown = GameData.unitStats[button + 57][9] * 6;
                                        int sweep = MMain.ratio(360, skillCooldowns[button], cooldown);
                                        if (sweep > 0) {
                                            Draw.drawArc(canvas, buttonX, buttonY, 80, (sweep + 270) % 360, 360 - sweep, -1344414243);
                                        }
                                    }
                                } else {
                                    Draw.drawImage(canvas, buttonX, buttonY, hudImages[8], 0, 0);
                                    Draw.drawImage(canvas, buttonX, buttonY, hudImages[2], 2.0F, 0, 0);
                                }
                            }
                        } else if (heroSkillMode == 17) {
                            if (specialPressed) {
                                Draw.drawImageGray(canvas, padX, padY, hudImages[32], 1.0F, 0, 0);
                            } else {
                                Draw.drawImage(canvas, padX, padY, hudImages[32], 1.05F, 0, 0);
                            }
                        }
                    }
                    identity(40);
                    cornerY = padY;
                    cornerX = padX;
                } else {
                    cornerY = 18;
                    cornerX = 112;
                }
                // pause button, blinking while a notice asks for it
                if (bannerVisible && bannerType == 10) {
                    if (frameCount % 10 < 5) {
                        Draw.drawImage(canvas, popupOriginX + 560, 20, hudImages[14], 2, 1);
                    }
                } else if (noticeTimer > 0 && noticeIndex == 8) {
                    if (frameCount % 10 < 5) {
                        Draw.drawImage(canvas, popupOriginX + 560, 20, hudImages[14], 2, 1);
                    }
                } else {
                    Draw.drawImage(canvas, popupOriginX + 560, 20, hudImages[14], 2, 1);
                }
                int listIndex;
                // Buff icons run right to left, 150 px apart from center + 580. State 2 hides an
                // icon but keeps its place.
                for (listIndex = 0; listIndex < buffCount; listIndex++) {
                    if (buffs[listIndex] != null && buffs[listIndex].state != 2) {
                        buffs[listIndex].draw(canvas, popupOriginX + 580 - listIndex * 150, popupOriginY - 220);
                    }
                }
                if (warningTimer > 0) {
                    // warningTimer runs on a 0-100 scale, with 270 as the full gauge.
                    int barWidth = MMain.ratio(270, warningTimer, 100);
                    if (popupImages != null) {
                        Draw.drawGauge(canvas, popupOriginX - 143, popupOriginY - 30, popupImages[1], popupImages[2], barWidth);
                    }
                    if (hudImages != null) {
                        Draw.drawImage(canvas, popupOriginX, popupOriginY + 80, hudImages[animFrame % 2 + 24], 0, 2);
                    }
                }
                if (hintTimer > 0) {
                    if (hudImages != null) {
                        Draw.drawImage(canvas, viewLeft + viewWidth - cornerX, viewTop + viewHeight - cornerY,
                                hudImages[animFrame / 3 % 2 + 24], 0, 0);
                    }
                    // Counted per drawn frame; the hint clears itself after 50 frames.
                    hintTimer++;
                    if (hintTimer > 50) {
                        hintTimer = 0;
                    }
                }
                // in-game menu
                if (menuOpen) {
                    if (!menuTransparent) {
                        Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216, 200);
                    }
                    if (MMain.soundOn) {
                        Draw.drawImage(canvas, popupOriginX + 360, popupOriginY - 330, optionIcons[0], 1.0F, 0, 1);
                    } else {
                        Draw.drawImageGray(canvas, popupOriginX + 360, popupOriginY - 330, optionIcons[0], 1.0F, 0, 1);
                    }
                    if (MMain.musicOn) {
                        Draw.drawImage(canvas, popupOriginX + 360 + 110, popupOriginY - 330, optionIcons[1], 1.0F, 0, 1);
                    } else {
                        Draw.drawImageGray(canvas, popupOriginX + 360 + 110, popupOriginY - 330, optionIcons[1], 1.0F, 0, 1);
                    }
                    if (MMain.vibrateOff) {
                        Draw.drawImageGray(canvas, popupOriginX + 360 + 220, popupOriginY - 330, optionIcons[2], 1.0F, 0, 1);
                    } else {
                        Draw.drawImage(canvas, popupOriginX + 360 + 220, popupOriginY - 330, optionIcons[2], 1.0F, 0, 1);
                    }
                    canvas.save();
                    // The background is clipped to menuHeight, so the menu opens as menuHeight
                    // grows. The rows below use the same clip.
                    Draw.clipRect(canvas, popupOriginX - 250, popupOriginY - menuHeight / 2, 500, menuHeight);
                    Draw.drawImage(canvas, popupOriginX, popupOriginY, menuImages[8], 0, 0);
                    canvas.restore();
                    // Four rows share menuListHeight equally. The selected row uses the image four
                    // places later.
                    int rowHeight = menuListHeight / 4;
                    if (optionPage == 0) {
                        canvas.save();
                        Draw.clipRect(canvas, popupOriginX - 250, popupOriginY - menuHeight / 2, 500, menuHeight);
                        for (listIndex = 0; listIndex < 4; listIndex++) {
                            if (menuImages != null) {
                                if (menuSelection == listIndex) {
                                    Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + rowHeight * listIndex + 50,
                                            menuImages[listIndex + 4], 0, 0);
                                } else {
                                    Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + rowHeight * listIndex + 50,
                                            menuImages[listIndex], 0, 0);
                                }
                            }
                        }
                        canvas.restore();
                    } else if (optionPage == 5) {
                        // Level 4 shows one column. Lower levels show the current and next level
                        // 200 px apart. Values are (level + i) * 4 + 14 and (level + i) * 500 +
                        // 4000, e.g. level 1 gives 18 and 22, then 4500 and 5000.
                        if (upgradeLevel != 4) {
                            for (listIndex = 0; listIndex < 2; listIndex++) {
                                if (upgradeImages != null) {
                                    Draw.drawImage(canvas, 200 * listIndex + (popupOriginX - 100), popupOriginY - menuHeight / 2 + 30,
                                            upgradeImages[0], 1.0F, 0, 1);
                                    Draw.drawImage(canvas, 200 * listIndex + (popupOriginX - 100), popupOriginY - menuHeight / 2 + 140,
                                            upgradeImages[upgradeLevel + 1 + listIndex], 1.0F, 0, 2);
                                }
                                Draw.drawNumber(canvas, popupOriginX - 100 + 200 * listIndex - 20, popupOriginY - menuHeight / 2 + 200,
                                        (upgradeLevel + listIndex) * 4 + 14, 0, 0.5F, (byte) 1);
                                Draw.drawNumber(canvas, popupOriginX - 100 + 200 * listIndex - 20, popupOriginY - menuHeight / 2 + 230,
                                        (upgradeLevel + listIndex) * 500 + 4000, 0, 0.5F, (byte) 1);
                                Draw.drawImage(canvas, 200 * listIndex + (popupOriginX - 100), popupOriginY - menuHeight / 2 + 30 - 5,
                                        upgradeImages[upgradeLevel + 6 + listIndex], 0.8F, 0, 2);
                            }
                            // Mode 1 shows progress of upgradeTime out of 100. Mode 0 shows points
                            // toward level * 50 + 150 and a coin price of level * 300 + 400, e.g.
                            // level 2 needs 250 points and 1000 coins.
                            if (upgradeMode == 1) {
                                if (upgradeImages != null && animFrame % 10 > 4) {
                                    int centerX = popupOriginX;
                                    int topY = popupOriginY - menuHeight / 2;
                                    Draw.drawImage(canvas, centerX, identity(60) + topY, upgradeImages[11], 0, 0);
                                }
                                int centerX = popupOriginX;
                                int topY = popupOriginY - menuHeight / 2;
                                Draw.drawImage(canvas, centerX, identity(60) + topY, upgradeImages[11], 0, 0);
                                int barWidth = MMain.ratio(200, upgradeTime, 100);
                                Draw.drawImage(canvas, popupOriginX, popupOriginY + 60, upgradeImages[12], 0, 1);
                                if (barWidth > 0) {
                                    canvas.save();
                                    Draw.clipRect(canvas, popupOriginX - 100, popupOriginY + 64, barWidth, 12);
                                    Draw.drawImage(canvas, popupOriginX, popupOriginY + 64, upgradeImages[14], 0, 1);
                                    canvas.restore();
                                }
                                Draw.drawNumber(canvas, popupOriginX, popupOriginY + 70, upgradeTime, 0, 0.5F, (byte) 2);
                            } else if (upgradeMode == 0) {
                                Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + 80, upgradeImages[11], 2.0F, 0, 0);
                                int barWidth = MMain.ratio(200, upgradePoints, upgradeLevel * 50 + 150);
                                Draw.drawImage(canvas, popupOriginX, popupOriginY + 60, upgradeImages[12], 0, 1);
                                if (barWidth > 0) {
                                    canvas.save();
                                    Draw.clipRect(canvas, popupOriginX - 100, popupOriginY + 60 + 4, barWidth, 12);
                                    Draw.drawImage(canvas, popupOriginX, popupOriginY + 64, upgradeImages[14], 0, 1);
                                    canvas.restore();
                                }
                                Draw.drawNumber(canvas, popupOriginX, popupOriginY + 70, upgradePoints, 0, 0.5F, (byte) 2);
                                Draw.drawImage(canvas, popupOriginX, popupOriginY + 60, icons[40], 0.4F, 1, 1);
                                Draw.drawNumber(canvas, popupOriginX + 20, popupOriginY + 70, upgradeLevel * 50 + 150, 0, 0.5F, (byte) 1);
                                Draw.drawImage(canvas, popupOriginX - 40, popupOriginY + menuHeight / 2 - 110,
                                        this.itemSprites[4].frames[0], 0, 0);
                                Draw.drawNumber(canvas, popupOriginX, popupOriginY + menuHeight / 2 - 110, upgradeLevel * 300 + 400, 1,
                                        0.7F, (byte) 1);
                                Draw.drawImage(canvas, popupOriginX, popupOriginY + menuHeight / 2 - 50, upgradeImages[13], 2.0F, 0, 0);
                            }
                        } else {
                            Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + 30, upgradeImages[0], 1.0F, 0, 1);
                            Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + 140, upgradeImages[upgradeLevel + 1],
                                    1.0F, 0, 2);
                            Draw.drawNumber(canvas, popupOriginX - 20, popupOriginY - menuHeight / 2 + 200, upgradeLevel * 4 + 14, 0,
                                    0.5F, (byte) 1);
                            Draw.drawNumber(canvas, popupOriginX - 20, popupOriginY - menuHeight / 2 + 230, upgradeLevel * 500 + 4000, 0,
                                    0.5F, (byte) 1);
                            Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + 30 - 5, upgradeImages[upgradeLevel + 6],
                                    0, 2);
                        }
                    } else if (optionPage == 1) {
                        // ranking
                        Draw.drawImage(canvas, popupOriginX, popupOriginY, menuImages[8], 1.5F, 0, 0);
                        Draw.drawImage(canvas, popupOriginX, popupOriginY - 330, menuImages[7], 1.0F, 0, 1);
                        Draw.fillRect(canvas, popupOriginX - 240, popupOriginY - 180, 480, 450, -1355868925);
                        Draw.setTextSize(25);
                        Draw.drawText(canvas, popupOriginX - 230, popupOriginY - 200,
                                new StringBuilder(String.valueOf(infoTexts[1])).append(MMain.playerName).toString(), -668660, 0);
                        Draw.drawText(canvas, popupOriginX + 120, popupOriginY - 200,
                                new StringBuilder(String.valueOf(infoTexts[2])).append(MMain.bestScore).toString(), -668660, 0);
                        // Null leaves the player number line out.
                        if (MMain.userNumber != null) {
                            Draw.drawText(canvas, popupOriginX, popupOriginY + 320, "No:" + MMain.userNumber, -5142414, 2);
                        }
                        canvas.save();
                        Draw.clipRect(canvas, popupOriginX - 240, popupOriginY - 180 + 5, 480, 440);
                        int rank;
                        // Always 50 rows, 100 px apart, shifted by rankingScroll and clipped to
                        // the list box. Only the first rankingCount rows get a name and score.
                        for (rank = 0; rank < 50; rank++) {
                            int rowY = popupOriginY - 120 + rank * 100 + rankingScroll;
                            Draw.drawImage(canvas, popupOriginX, rowY, hudImages[34], 1.0F, 0, 0);
                            if (rank < 3) {
                                Draw.drawNumber(canvas, popupOriginX - 165, rowY, rank + 1, 1, 0.9F, (byte) 0);
                            } else {
                                Draw.drawNumber(canvas, popupOriginX - 165, rowY, rank + 1, 0, 0.7F, (byte) 0);
                            }
                            if (rankingCount > rank) {
                                // rankingEntries is a flat list of three strings per entry: name
                                // at rank * 3 + 1, score at rank * 3 + 2. rankingCount must not
                                // exceed the list size / 3.
                                String entryName = rankingEntries.get(rank * 3 + 1);
                                // The player's own name is drawn in a different color.
                                if (entryName.equals(MMain.playerName)) {
                                    Draw.drawText(canvas, popupOriginX - 130, rowY + 10, entryName, -7167, 0);
                                } else {
                                    Draw.drawText(canvas, popupOriginX - 130, rowY + 10, entryName, -1, 0);
                                }
                                // A score that is not a plain integer throws NumberFormatException
                                // and ends the frame here.
                                int score = Integer.parseInt(rankingEntries.get(rank * 3 + 2));
                                int scoreX = popupOriginX + 210;
                                rowY += 20;
                                Draw.drawNumber(canvas, scoreX, rowY, score, 0, 0.5F, (byte) 2);
                            }
                        }
                        canvas.restore();
                        listIndex = rank;
                    } else if (optionPage == 2) {
                        // world map
                        Draw.drawImageAlpha(canvas, popupOriginX, popupOriginY, mapImages[0], 2.0F, showStageList ? 100 : 255);
                        int mapCount;
                        // Boss maps always show 6 entries. Normal maps show the unlocked count,
                        // capped at 7.
                        if (mapMode == 1) {
                            mapCount = 6;
                        } else {
                            int unlocked = this.unlockedMaps;
                            mapCount = unlocked > 7 ? 7 : unlocked;
                        }
                        int map;
                        for (map = 0; map < mapCount; map++) {
                            if (mapImages != null) {
                                if (mapMode == 1) {
                                    int centerX = popupOriginX;
                                    // mapPositions row 1 holds boss map offsets and row 0 normal
                                    // map offsets, as x,y pairs from the popup origin.
                                    int mapX = GameData.mapPositions[1][map * 2] + centerX;
                                    int centerY = popupOriginY;
                                    int mapY = GameData.mapPositions[1][map * 2 + 1] + centerY;
                                    float scale;
                                    if (selectedMap == map) {
                                        scale = 1.2F;
                                    } else {
                                        scale = 1.0F;
                                    }
                                    // Boss stages already cleared are drawn gray.
                                    if (MMain.clearedBossStages > map) {
                                        Draw.drawImageGray(canvas, mapX, mapY, mapImages[3], scale, 0, 0);
                                    } else {
                                        Draw.drawImage(canvas, mapX, mapY, mapImages[3], scale, 0, 0);
                                    }
                                    if (selectedMap == map) {
                                        Draw.drawImage(canvas, mapX, mapY - 20, mapImages[4], 1.0F, 0, 0);
                                        // Boss map names start at stageNames[7]; normal maps use
                                        // stageNames[map]. The label reads like "3.Name".
                                        Draw.drawText(canvas, mapX, mapY - 20,
                                                new StringBuilder(String.valueOf(map + 1)).append(".")
                                                .append(stageNames[map + 7]).toString(), -11922678, 2);
                                        if (MMain.clearedBossStages > map) {
                                            mapY -= 80;
                                            Draw.drawImage(canvas, mapX, mapY, hudImages[30], 0, 0);
                                        }
                                    }
                                } else {
                                    int centerX = popupOriginX;
                                    int mapX = GameData.mapPositions[0][map * 2] + centerX;
                                    int mapY = popupOriginY + GameData.mapPositions[0][map * 2 + 1];
                                    float scale;
                                    if (selectedMap == map) {
                                        scale = 1.2F;
                                    } else {
                                        scale = 1.0F;
                                    }
                                    if (selectedMap == map) {
                                        Draw.drawImage(canvas, mapX, mapY - 20, mapImages[4], 1.0F, 0, 0);
                                        Draw.drawText(canvas, mapX, mapY - 20,
                                                new StringBuilder(String.valueOf(map + 1)).append(".").append(stageNames[map])
                                                .toString(), -11922678, 2);
                                        if (GameData.stageCleared[map] > 0 && !showStageList) {
                                            Draw.drawImage(canvas, mapX, mapY - 80, hudImages[30], 0, 0);
                                        }
                                    } else if (GameData.stageCleared[map] > 0) {
                                        Draw.drawImageGray(canvas, mapX, mapY, mapImages[2], scale, 0, 0);
                                    } else {
                                        Draw.drawImage(canvas, mapX, mapY, mapImages[2], scale, 0, 0);
                                    }
                                }
                            }
                        }
                        if (mapMode == 0) {
                            Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 160, mapImages[6], 1.0F, 0, 0);
                            Draw.drawImageGray(canvas, popupOriginX + 250, popupOriginY + 230, mapImages[6], 1.0F, 0, 0);
                            Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 160, mapImages[7], 1.1F, 0, 0);
                            Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 230, mapImages[8], 1.0F, 0, 0);
                        } else {
                            Draw.drawImageGray(canvas, popupOriginX + 250, popupOriginY + 160, mapImages[6], 1.0F, 0, 0);
                            Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 230, mapImages[6], 1.0F, 0, 0);
                            Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 160, mapImages[7], 1.0F, 0, 0);
                            Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 230, mapImages[8], 1.1F, 0, 0);
                        }
                        int enemyIcon;
                        if (mapMode == 1) {
                            Draw.drawImage(canvas, popupOriginX - 320, popupOriginY + 200, hudImages[8], 1.2F, 0, 0);
                            // The boss icon appears only when selectedMap <= clearedBossStages. It
                            // reads the first enemy of stageEnemies[selectedMap + 7].
                            if (selectedMap <= MMain.clearedBossStages) {
                                Draw.drawUnitIcon(canvas, GameData.stageEnemies[selectedMap + 7][0], popupOriginX - 320, popupOriginY + 170,
                                        0.65F, false);
                            }
                            Draw.setTextSize(32);
                            Draw.drawText(canvas, popupOriginX - 240, popupOriginY + 240, bossDescriptions[selectedMap], -5503792, 0);
                            // Assigned only to carry a count into the list index bookkeeping
                            // below.
                            enemyIcon = map;
                        } else {
                            for (enemyIcon = 0; enemyIcon < GameData.stageEnemies[selectedMap].length; enemyIcon++) {
                                Draw.drawImage(canvas, enemyIcon * 100 + (popupOriginX - 360), popupOriginY + 200, hudImages[8], 0, 0);
                                Draw.drawUnitIcon(canvas, GameData.stageEnemies[selectedMap][enemyIcon], enemyIcon * 100 + (popupOriginX - 360),
                                        popupOriginY + 170, 0.65F, false);
                            }
                        }
                        if (showStageList) {
                            int stageTotal;
                            // Map 0 has 10 stages and every other map 15. The last stage of a map
                            // uses mapImages[3].
                            if (selectedMap == 0) {
                                stageTotal = 10;
                            } else {
                                stageTotal = 15;
                            }
                            int stage;
                            for (stage = 0; stage < stageTotal; stage++) {
                                int listLeft = popupOriginX - 340;
                                int stageX = stage % 5 * 170 + listLeft;
                                int listTop = popupOriginY - 200;
                                int stageY = stage / 5 * 120 + listTop;
                                Draw.drawImage(canvas, stageX, stageY, mapImages[stage < stageTotal - 1 ? 2 : 3], 1.5F, 0, 0);
                                Draw.drawNumber(canvas, stageX + 10, stageY - 40, stage + 1, 2, 1.0F, (byte) 0);
                                byte stars;
                                if (selectedMap == 0) {
                                    stars = GameData.stageStars[stage];
                                } else {
                                    // Stars are stored flat: map 0 uses indices 0-9, and map m
                                    // starts at (m - 1) * 15 + 10. For example, map 2 stage 4 is
                                    // index 29.
                                    stars = GameData.stageStars[(selectedMap - 1) * 15 + 10 + stage];
                                }
                                for (int star = 0; star < stars; star++) {
                                    // Stars are centered over the stage: star k is at x - (n - 1)
                                    // * 25 + 50k. Three stars give -50, 0 and +50.
                                    Draw.drawImage(canvas, star * 50 + (stageX - (stars - 1) * 25), stageY - 100, icons[30], 0.7F, 0, 0);
                                }
                            }
                            listIndex = stage;
                        } else {
                            listIndex = enemyIcon;
                        }
                    }
                    if (optionPage == 0 || optionPage == 5) {
                        Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2, menuImages[9], 0, 2);
                        int centerX = popupOriginX;
                        int centerY = popupOriginY;
                        Draw.drawImage(canvas, centerX, menuHeight / 2 + centerY, menuImages[10], 0, 1);
                    }
                    if (optionPage == 0) {
                        Draw.drawImage(canvas, popupOriginX - 620, popupOriginY + 270, hudImages[28], 1, 1);
                        Draw.drawImage(canvas, popupOriginX + 620, popupOriginY + 270, hudImages[29], 2, 1);
                    } else {
                        Draw.drawImage(canvas, popupOriginX - 620, popupOriginY + 270, hudImages[33], 1, 1);
                    }
                    Draw.drawImage(canvas, 100, 10, this.itemSprites[4].frames[frameCount % 3], 1, 1);
                    Draw.drawNumber(canvas, 150, 28, inventory[4], 1, 0.8F, (byte) 1);
                }
                // Ends a clip still in place from the fade or mode 6 circle. Banner, notices and
                // effects drawn later are then not cut by it.
                canvas.restore();
                index = listIndex;
            }
            // Reset each frame; mode 3 may then move it along the zoom curve.
            this.contentY = popupOriginY;
            if (screenMode == 3) {
                if (stageInfo[4] > 0) {
                    if (stageType == 0) {
                        int kingDrawX;
                        // Past maxKingX the king is pinned 180 px from the right edge of the view.
                        if (kingX > MMain.maxKingX) {
                            kingDrawX = viewLeft + viewWidth - 180;
                        } else {
                            kingDrawX = kingX - 100;
                        }
                        // Follows zoomCurves[1] for as many frames as the curve has entries. After
                        // that contentY becomes 0.
                        this.contentY = sceneTimer < GameData.zoomCurves[1].length
                                ? this.contentY + identity(GameData.zoomCurves[1][sceneTimer]) : 0;
                        if (kingImages != null) {
                            if (sceneTimer > 10) {
                                // Glow grows from 1.0 at timer 10 to 2.0 at timer 20, e.g. 15
                                // gives 1.5.
                                float glowScale = sceneTimer > 20 ? 2.0F : 1.0F + (sceneTimer - 10) * 0.1F;
                                Draw.drawGlow(canvas, kingDrawX, BattleField.groundY, frameCount, glowScale, 200, icons[51], true);
                            }
                            Draw.drawImage(canvas, kingDrawX, BattleField.groundY, kingImages[0], 0, 2);
                            if (sceneTimer > 20) {
                                Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[52], 1, 2);
                                int boxWidth = icons[52].getScaledWidth(canvas) - 100;
                                int boxHeight = icons[52].getScaledHeight(canvas) - 50;
                                // Typing starts at 0 when the dialog box appears at timer 20.
                                Draw.drawTypedText(canvas, dialogText, sceneTimer - 20, popupOriginX + 50,
                                        popupOriginY - boxHeight + boxHeight / 6, boxWidth, boxHeight / 5, -16777216);
                            }
                        }
                    }
                } else if (kingImages != null && pickupIndex > -1) {
                    if (sceneTimer > 10) {
                        float glowScale = sceneTimer > 20 ? 2.0F : 1.0F + (sceneTimer - 10) * 0.1F;
                        Draw.drawGlow(canvas, popupOriginX, popupOriginY, frameCount, glowScale, 200, icons[51], true);
                    }
                    Draw.drawImage(canvas, popupOriginX, popupOriginY, kingImages[0], 0, 0);
                    Draw.fillRect(canvas, popupOriginX - 150, popupOriginY + 100, 300, 50, -1358954496);
                    Draw.setTextSize(30);
                    Draw.drawText(canvas, popupOriginX, popupOriginY + 140, pickupTexts[pickupIndex], -6356481, 2);
                } else {
                    // The dim layer gains 5 alpha per frame up to 100. The clear image grows 1.0 +
                    // 0.1t for the first 5 frames, then stays at 1.5.
                    int alpha = sceneTimer > 20 ? 100 : sceneTimer * 5;
                    Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216, alpha);
                    float scale = sceneTimer < 5 ? 1.0F + sceneTimer * 0.1F : 1.5F;
                    Draw.drawImage(canvas, popupOriginX, popupOriginY - 50, clearImage, scale, 0, 0);
                }
            } else if (screenMode == 4) {
                Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216, 180);
                int titleOffset = identity(100);
                canvas.save();
                if (resultTimer < 6) {
                    matrix.reset();
                    matrix.postScale(resultTimer % 11 * 0.2F, resultTimer % 11 * 0.2F, popupOriginX, popupOriginY);
                    canvas.setMatrix(matrix);
                }
                canvas.restore();
                float scale;
                // The popup grows 0.2 per frame up to 2.0 at timer 5, then stays at 2.2.
                if (resultTimer > 5) {
                    scale = 2.2F;
                } else {
                    scale = 1.0F + resultTimer * 0.2F;
                }
                Draw.drawImage(canvas, popupOriginX, popupOriginY, popupImages[0], scale, 0, 0);
                if (resultType == 0) {
                    if (kingImages != null) {
                        if (bossActive) {
                            Draw.drawGlow(canvas, popupOriginX, popupOriginY + 100, frameCount, scale, 150, icons[51], true);
                            Draw.setTextSize(22);
                            // Stage 6 gets its own boss text. Other stages name the next stage,
                            // stageNames[stageNumber + 1].
                            if (stageNumber == 6) {
                                Draw.drawText(canvas, popupOriginX, this.contentY - titleOffset / 3 - 10, bossTexts[0], -2171941, 2);
                            } else {
                                Draw.drawText(canvas, popupOriginX, this.contentY - titleOffset / 3 - 10,
                                        new StringBuilder(String.valueOf(bossTexts[1])).append("- ").append(stageNames[stageNumber + 1])
                                        .toString(), -2171941, 2);
                            }
                            int centerX = popupOriginX;
                            int currentY = this.contentY;
                            Draw.drawImage(canvas, centerX, titleOffset / 4 + currentY, kingImages[0], 0, 1);
                        } else {
                            int textOffset = identity(80);
                            Draw.setTextSize(25);
                            if (frameCount % 10 > 4) {
                                Draw.drawText(canvas, popupOriginX, this.contentY - textOffset - 40, bossTexts[2], -2171941, 2);
                            }
                            if (kingImages != null) {
                                Draw.drawGlow(canvas, popupOriginX - 160, popupOriginY, frameCount, scale, 200, icons[51], true);
                                Draw.drawImage(canvas, popupOriginX - 160, popupOriginY, kingImages[0], 0, 0);
                                Draw.drawImage(canvas, popupOriginX, this.contentY - textOffset / 2, portraitImages[bossPortrait], 1, 2);
                            }
                            if (storyText != null) {
                                Draw.drawTypedText(canvas, storyText, sceneTimer, popupOriginX - 240, popupOriginY + 100, 460, 30,
                                        -2039584);
                            }
                            if (sceneTimer <= 20) {
                                float zoom = 1.0F + (sceneTimer - 10) * 0.1F;
                            }
                        }
                    }
                } else if (resultType == 4) {
                    identity(70);
                    Draw.setTextSize(25);
                    if (showConfirm) {
                        if (storyText != null) {
                            Draw.drawTypedText(canvas, storyText, storyText.length, popupOriginX - 200, popupOriginY - 160, 400, 32, -1);
                        }
                        Draw.drawImage(canvas, GameView.popupOriginX - 150, GameView.popupOriginY + 160,
                                GameView.icons[MMain.altLanguage ? 49 : 47], 0, 2);
                        Draw.drawImage(canvas, GameView.popupOriginX + 150, GameView.popupOriginY + 160,
                                GameView.icons[MMain.altLanguage ? 50 : 48], 0, 2);
                    } else {
                        Draw.drawText(canvas, popupOriginX, popupOriginY - 120, infoTexts[8], -2171941, 2);
                        if (kingImages != null) {
                            // Hero 16 highlights the left choice; any other value highlights the
                            // right one.
                            if (selectedHero == 16) {
                                Draw.drawImageAlpha(canvas, popupOriginX - 160, popupOriginY - 50, portraitImages[16], 1.2F, 255);
                                Draw.drawImageAlpha(canvas, popupOriginX + 160, popupOriginY - 50, portraitImages[17], 1.0F, 200);
                                Draw.drawImage(canvas, popupOriginX - 160, popupOriginY + 150, kingImages[0], 1.1F, 0, 2);
                                Draw.drawImageGray(canvas, popupOriginX + 160, popupOriginY + 150, kingImages[1], 1.0F, 0, 2);
                            } else {
                                Draw.drawImageAlpha(canvas, popupOriginX - 160, popupOriginY - 50, portraitImages[16], 1.0F, 200);
                                Draw.drawImageAlpha(canvas, popupOriginX + 160, popupOriginY - 50, portraitImages[17], 1.2F, 255);
                                Draw.drawImageGray(canvas, popupOriginX - 160, popupOriginY + 150, kingImages[0], 1.0F, 0, 2);
                                Draw.drawImage(canvas, popupOriginX + 160, popupOriginY + 150, kingImages[1], 1.1F, 0, 2);
                            }
                        }
                    }
                } else if (resultType == 1) {
                    // score count-up and rewards
                    if (resultTimer > 10) {
                        // Counts up in steps of 500, then 100, then 10 while the gap is larger
                        // than the step. It stops up to 10 below the target. For example, target
                        // 1234 goes 500, 1000, 1100, 1200, 1210, 1220, 1230 and stays at 1230.
                        if (shownScore + 500 < targetScore) {
                            shownScore += 500;
                        } else if (shownScore + 100 < targetScore) {
                            shownScore += 100;
                        } else if (shownScore + 10 < targetScore) {
                            shownScore += 10;
                        }
                        Draw.setTextSize(32);
                        Draw.drawText(canvas, popupOriginX, popupOriginY - 160,
                                new StringBuilder(String.valueOf(infoTexts[2])).append(shownScore).toString(), -1, 2);
                        Draw.drawText(canvas, popupOriginX - 240, popupOriginY - 100, infoTexts[3], -1, 2);
                        Draw.drawTime(canvas, popupOriginX - 240 + 80, popupOriginY - 100 - 10, elapsedSeconds, 0.6F, 2);
                    }
                    // Lines appear in stages: score and time after 10 frames, kills after 20,
                    // rewards after 30.
                    if (resultTimer > 20) {
                        Draw.drawText(canvas, popupOriginX + 80, popupOriginY - 100,
                                new StringBuilder(String.valueOf(infoTexts[4])).append(killCount).toString(), -1, 2);
                    }
                    if (resultTimer > 30) {
                        Draw.drawImageAlpha(canvas, popupOriginX - 240, popupOriginY, icons[31], 1.5F, 255);
                        Draw.drawNumber(canvas, popupOriginX - 240, popupOriginY + 40, earnedGold, 1, 0.7F, (byte) 0);
                        for (int reward = 0; reward < 4; reward++) {
                            if (itemRewards[reward] > 0) {
                                Draw.drawImageAlpha(canvas, reward * 120 + (popupOriginX - 120), popupOriginY, icons[reward + 56], 1.5F,
                                        255);
                                Draw.drawNumber(canvas, reward * 120 + (popupOriginX - 120), popupOriginY + 40, itemRewards[reward], 0,
                                        0.7F, (byte) 0);
                            }
                        }
                    }
                    for (int star = 0; star < 3; star++) {
                        Draw.drawImage(canvas, 150 * star + (popupOriginX - 150), popupOriginY + 150, hudImages[26], 0, 0);
                        // For stage type 3, stars already stored for this stage are drawn gray
                        // beneath the ones earned now.
                        if (stageType == 3 && stageId < GameData.stageStars.length && GameData.stageStars[stageId] > star) {
                            Draw.drawImageGray(canvas, 150 * star + (popupOriginX - 150), popupOriginY + 150, hudImages[27], 1.0F, 0, 0);
                        }
                    }
                    // The first star pops in whenever the timer passes 15, whatever starCount is.
                    // Its scale eases from 2.0 toward 1.5 and then drops to 1.0 at timer 21. The
                    // second and third follow 5 frames apart when starCount allows.
                    if (resultTimer > 15) {
                        float starScale = resultTimer > 20 ? 1.0F : 2.0F - (resultTimer - 15) * 0.1F;
                        Draw.drawImageAlpha(canvas, popupOriginX - 150, popupOriginY + 150, hudImages[27], starScale, 255);
                    }
                    if (resultTimer > 20 && starCount > 1) {
                        float starScale = resultTimer > 25 ? 1.0F : 2.0F - (resultTimer - 20) * 0.1F;
                        Draw.drawImageAlpha(canvas, popupOriginX, popupOriginY + 150, hudImages[27], starScale, 255);
                    }
                    if (resultTimer > 25 && starCount > 2) {
                        float starScale = resultTimer > 30 ? 1.0F : 2.0F - (resultTimer - 25) * 0.1F;
                        Draw.drawImageAlpha(canvas, popupOriginX + 150, popupOriginY + 150, hudImages[27], starScale, 255);
                    }
                    if (dropCounter > 0) {
                        // The reward image rises 3 px and loses 8 alpha per count, e.g. 10 is 30
                        // px up at alpha 175.
                        Draw.drawImageAlpha(canvas, popupOriginX, popupOriginY - dropCounter * 3, popupImages[MMain.rewardIndex + 5], 2.0F,
                                255 - dropCounter * 8);
                    }
                    Draw.drawImage(canvas, popupOriginX - 200, 30, icons[31], 0.9F, 0, 0);
                    int goldX = popupOriginX - 120;
                    int bonusGold = GameData.bonusValues[4];
                    // The shown gold adds bonusValues[4] to goldTotal.
                    Draw.drawNumber(canvas, goldX, 30, goldTotal + bonusGold, 1, 0.8F, (byte) 0);
                    Draw.drawImage(canvas, popupOriginX + 40, 30, icons[30], 0.9F, 0, 0);
                    if (MMain.gems > 0) {
                        Draw.drawNumber(canvas, popupOriginX + 120, 30, MMain.gems, 1, 0.8F, (byte) 0);
                    }
                } else if (resultType == 2) {
                    // experience gained per slot
                    for (int slot = 0; slot < 5; slot++) {
                        // Rows for slots 1-5, 90 px apart; negative ids leave their row empty.
                        byte unitId = slotUnits[slot + 1];
                        if (unitId >= 0) {
                            int rowX = popupOriginX - 180;
                            int rowY = slot * 90 + (popupOriginY - 180);
                            Draw.drawImage(canvas, rowX, rowY, hudImages[23], 1.0F, 0, 0);
                            Draw.drawUnitIcon(canvas, unitId, rowX, rowY - 33, 0.65F, false);
                            int level;
                            if (unitId >= 100) {
                                level = GameData.itemLevels[unitId - 100];
                            } else {
                                level = GameData.unitLevels[unitId];
                            }
                            int barWidth = MMain.ratio(70, slotExp[slot], level * 10 + 50);
                            if (popupImages != null) {
                                Draw.drawGauge(canvas, popupOriginX - 80, rowY, popupImages[3], popupImages[4], barWidth);
                            }
                            Draw.drawImage(canvas, popupOriginX + 160, rowY, icons[42], 1, 1);
                            int levelX = popupOriginX + 230;
                            rowY += 20;
                            Draw.drawNumber(canvas, levelX, rowY, level + 1, 0, 0.7F, (byte) 1);
                        }
                    }
                    if (dropCounter > 0) {
                        Draw.drawImageAlpha(canvas, popupOriginX, popupOriginY - dropCounter * 3, popupImages[MMain.rewardIndex + 5], 2.0F,
                                255 - dropCounter * 8);
                    }
                } else if (resultType == 3) {
                    if (mapImages != null && mapImages[0] != null) {
                        Draw.drawImage(canvas, popupOriginX, popupOriginY, mapImages[0], 2.0F, 0, 0);
                    }
                    // Shows stageNumber + 2 map points, e.g. stage 1 shows 3. The newest point is
                    // drawn normally and earlier ones gray.
                    int reached = stageNumber + 2;
                    for (int map = 0; map < reached; map++) {
                        if (map == reached - 1) {
                            int centerX = popupOriginX;
                            Draw.drawImage(canvas, GameData.mapPositions[0][map * 2] + centerX,
                                    popupOriginY + GameData.mapPositions[0][map * 2 + 1] + 20, mapImages[2], 1.0F, 0, 2);
                        } else {
                            int centerX = popupOriginX;
                            int mapX = GameData.mapPositions[0][map * 2] + centerX;
                            int centerY = popupOriginY;
                            Draw.drawImageGray(canvas, mapX, GameData.mapPositions[0][map * 2 + 1] + centerY, mapImages[2], 0.9F, 0, 2);
                        }
                    }
                    Draw.setTextSize(32);
                    Draw.drawText(canvas, popupOriginX, popupOriginY + 220,
                            String.format(getResources().getString(com.melnetix.nakedking_orcVer.R.string.found_item),
                            stageNames[stageNumber + 1]), -11922678, 2);
                } else if (resultType == 5 && MMain.rewardIndex != -1) {
                    Draw.drawImage(canvas, popupOriginX, popupOriginY - 150, popupImages[MMain.rewardIndex + 5], 1.0F, 0, 0);
                    Draw.drawWrappedText(canvas, rewardTexts[MMain.rewardIndex], popupOriginX, popupOriginY - 50, 30, -1, false);
                    Draw.drawImage(canvas, popupOriginX - 200, popupOriginY + 100, popupImages[9], 1.0F, 0, 0);
                    Draw.drawImage(canvas, popupOriginX + 200, popupOriginY + 100, popupImages[10], 1.0F, 0, 0);
                    Draw.drawImage(canvas, popupOriginX + 560, 20, popupImages[11], 2, 1);
                }
                canvas.restore();
            } else if (screenMode == 6) {
                // Timeline: the bonus image for the first 50 frames, then one countdown image per
                // 30 frames. The index is (t - 50) / 30, e.g. t 110 shows image 2. Since t stays
                // below 200, indices 0-4 are used. Each image hides for the last 2 frames of its
                // 30.
                if (sceneTimer < 200) {
                    if (MMain.bonusRewardIndex == -1) {
                        if (sceneTimer > 50) {
                            if (sceneTimer % 30 < 28 && countdownImages != null) {
                                Draw.drawImage(canvas, popupOriginX, popupOriginY - 20, countdownImages[(sceneTimer - 50) / 30], 2.0F, 0, 2);
                            }
                            Draw.drawImage(canvas, popupOriginX, popupOriginY, hudImages[29], 0, 1);
                        } else if (bonusImage != null) {
                            Draw.drawImage(canvas, popupOriginX, this.contentY, bonusImage, 0, 2);
                        }
                    } else {
                        Draw.drawImage(canvas, popupOriginX - 640, popupOriginY - 360, GameView.icons[53], 1, 1);
                        if (bonusImage != null) {
                            Draw.drawImage(canvas, popupOriginX, this.contentY, bonusImage, 0, 2);
                        }
                        if (sceneTimer > 20) {
                            Draw.drawImage(canvas, popupOriginX, popupOriginY, popupImages[0], 2.2F, 0, 0);
                            Draw.drawWrappedText(canvas, rewardTexts[MMain.bonusRewardIndex], popupOriginX, popupOriginY - 50, 30, -1,
                                    false);
                            Draw.drawImage(canvas, popupOriginX - 200, popupOriginY + 100, popupImages[9], 1.0F, 0, 0);
                            Draw.drawImage(canvas, popupOriginX + 200, popupOriginY + 100, popupImages[10], 1.0F, 0, 0);
                        }
                    }
                }
            } else if (screenMode != 5) {
                if (screenMode == 0) {
                    int slideY;
                    // The title slides down from -20 to 0 over the first 20 intro frames, e.g.
                    // counter 5 gives -15.
                    if (introCounter > 20) {
                        slideY = 0;
                    } else {
                        slideY = introCounter - 20;
                    }
                    if (stageId > 99) {
                        Draw.drawImage(canvas, popupOriginX, viewTop + 5 + slideY, hudImages[19], 2, 1);
                        Draw.drawNumber(canvas, popupOriginX + 20, viewTop + 27 + slideY, stageNumber + 1, 2, 1.0F, (byte) 1);
                        Draw.drawImage(canvas, popupOriginX + 60, viewTop + 30 + slideY, hudImages[18], 1, 0);
                        Draw.drawNumber(canvas, popupOriginX + 110, viewTop + 27 + slideY, stageInfo[1] + 1, 2, 1.0F, (byte) 1);
                    } else {
                        Draw.drawImage(canvas, popupOriginX, viewTop + 5 + slideY, hudImages[17], 2, 1);
                        Draw.drawNumber(canvas, popupOriginX + 20, viewTop + 27 + slideY, stageNumber + 1, 2, 1.0F, (byte) 1);
                        Draw.drawImage(canvas, popupOriginX + 60, viewTop + 30 + slideY, hudImages[18], 1, 0);
                        Draw.drawNumber(canvas, popupOriginX + 110, viewTop + 27 + slideY, stageInfo[1] + 1, 2, 1.0F, (byte) 1);
                    }
                    if (showTutorial) {
                        // The tutorial bubble waits until the scroll reaches tutorialScrollX.
                        // Texts are stored three lines per tutorial index.
                        if (scrollX >= tutorialScrollX) {
                            Draw.drawImage(canvas, popupOriginX + 100, viewTop + 30, icons[52], 0, 1);
                            Draw.setTextSize(26);
                            for (int line = 0; line < 3; line++) {
                                int lineX = popupOriginX + 100;
                                int lineY = viewTop + 10 + icons[52].getHeight() / 2 - 15;
                                Draw.drawText(canvas, lineX, identity(30) * line + lineY, tutorialTexts[tutorialIndex * 3 + line],
                                        -16777216, 2);
                            }
                        }
                    } else if (showMessage) {
                        Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216, 200);
                        Draw.setTextSize(26);
                        Draw.drawWrappedText(canvas, stageMessages[messageIndex], popupOriginX, popupOriginY - 100, 30, -4277621, false);
                    }
                } else if (screenMode == 11) {
                    this.contentY = popupOriginY;
                    if (popupImages != null) {
                        // The popup grows 0.1 per frame from 1.0 to 1.5.
                        float scale = eventTimer > 5 ? 1.5F : 1.0F + eventTimer * 0.1F;
                        Draw.drawImage(canvas, popupOriginX, this.contentY, popupImages[0], scale, 0, 0);
                    }
                    Draw.setTextSize(32);
                    Draw.drawText(canvas, popupOriginX, popupOriginY - 100, infoTexts[9], -3355444, 2);
                    Draw.setTextSize(28);
                    Draw.drawText(canvas, popupOriginX, popupOriginY - 40, eventTitles[eventType], -1, 2);
                    Draw.drawText(canvas, popupOriginX, popupOriginY + 30, eventDescription, -3355444, 2);
                    // Adding index only shifts the coin's animation phase.
                    Draw.drawImage(canvas, popupOriginX - 20, popupOriginY + 90, this.itemSprites[4].frames[(frameCount + index) % 3], 0, 0);
                    Draw.drawNumber(canvas, popupOriginX + 30, popupOriginY + 90, eventReward, 0, 0.7F, (byte) 1);
                    Draw.fillRect(canvas, 0, MMain.screenHeight - 100, MMain.screenWidth, 100, -1358954496);
                    Draw.setTextSize(23);
                    Draw.drawImage(canvas, popupOriginX - 630, MMain.screenHeight - 10, icons[54], 1, 2);
                    Draw.drawText(canvas, popupOriginX, MMain.screenHeight - 20, eventHint, -4013374, 2);
                }
            }
            // The pause overlay covers the scene but sits below the banner, notices and effects.
            if (paused) {
                Draw.drawPauseOverlay(canvas);
            }
            // sliding banner
            if (bannerVisible) {
                int bannerOffset = 0;
                // Banner slide: step 0 off to the left by half the view, step 1 at -50, steps 2-24
                // centered. Step 25 moves right by half the view and hides the banner. In mode 12
                // it stays centered and nothing here hides it.
                if (screenMode != 12) {
                    if (bannerStep == 25) {
                        bannerOffset = viewWidth / 2;
                        bannerVisible = false;
                        // Closing the banner while a warning is running calls setKingHelp(6).
                        if (warningTimer > 0 && !bannerVisible) {
                            setKingHelp(6);
                        }
                    } else if (bannerStep < 1) {
                        bannerOffset = -viewWidth / 2;
                    } else if (bannerStep < 2) {
                        bannerOffset = identity(-50);
                    } else if (bannerStep < 25) {
                        bannerOffset = 0;
                    }
                }
                Draw.drawBanner(canvas, bannerOffset + popupOriginX, viewTop + 30);
                // Advanced per drawn frame, so the slide timing follows the frame rate.
                bannerStep++;
            }
            if (noticeTimer > 0) {
                noticeTimer++;
                if (noticeTimer > 40) {
                    noticeTimer = 0;
                } else {
                    // Notices last 40 frames and rise 1 px per frame. Alpha stays 250 until 25 and
                    // then drops 15 per frame, e.g. 30 gives 175 and 40 gives 25.
                    int alpha = noticeTimer < 25 ? 250 : 250 - (noticeTimer - 25) * 15;
                    Draw.drawFadingText(canvas, popupOriginX, popupOriginY - noticeTimer, noticeTexts[noticeIndex], -1, 24, alpha);
                }
            }
            for (int effect = 0; effect < 20; effect++) {
                if (effects[effect].running) {
                    effects[effect].draw(canvas);
                }
            }
            // guide overlay pointing at a control
            if (guideTimer > 0) {
                // Counts up every frame and is never reset here. The overlay appears after 10
                // frames and stays until the timer is cleared elsewhere.
                guideTimer++;
                if (guideTimer > 10) {
                    Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216, 100);
                    // Each guide step redraws the control it points at above the dim layer: a
                    // card, the next button, a slot, the money readout or the first item button.
                    // The returns only skip the rest of this guide block, since it is the last
                    // drawing step.
                    if (guideStep == 0) {
                        int cardX = popupOriginX + 80;
                        int cardY = popupOriginY - 320;
                        Draw.drawImage(canvas, cardX, cardY, hudImages[6], 1, 1);
                        Draw.drawUnitIcon(canvas, 1, cardX + 56, cardY + 71 - 20, 0.8F, false);
                        // The pointer alternates like the lobby tutorial pointer: hudImages[24]
                        // for 8 of 10 frames, hudImages[25] for 2.
                        if (frameCount % 10 < 8) {
                            Draw.drawImage(canvas, cardX + 56, cardY + 200, hudImages[24], 0, 2);
                        } else {
                            Draw.drawImage(canvas, cardX + 56, cardY + 200, hudImages[25], 0, 2);
                        }
                        Draw.drawWrappedText(canvas, guideTexts[guideStep], cardX, cardY + 60, 24, -1, false);
                        return;
                    }
                    if (guideStep == 1) {
                        int buttonX = popupOriginX + 420;
                        int buttonY = popupOriginY + 320;
                        Draw.drawImage(canvas, buttonX, buttonY, lobbyImages[1], 2.5F, 0, 2);
                        if (frameCount % 10 < 8) {
                            Draw.drawImage(canvas, buttonX, buttonY + 40, hudImages[24], 0, 2);
                        } else {
                            Draw.drawImage(canvas, buttonX, buttonY + 40, hudImages[25], 0, 2);
                        }
                        Draw.drawWrappedText(canvas, guideTexts[guideStep], buttonX, buttonY - 120, 24, -1, false);
                        return;
                    }
                    if (guideStep == 2) {
                        int slotX = popupOriginX - 500;
                        int slotY = popupOriginY + 200;
                        Draw.drawImage(canvas, slotX - 60, slotY, hudImages[6], 1, 1);
                        Draw.drawUnitIcon(canvas, 0, slotX, slotY + 51, 0.9F, false);
                        if (frameCount % 10 < 8) {
                            Draw.drawImage(canvas, slotX, slotY + 160, hudImages[24], 0, 2);
                        } else {
                            Draw.drawImage(canvas, slotX, slotY + 160, hudImages[25], 0, 2);
                        }
                        Draw.drawWrappedText(canvas, guideTexts[guideStep], slotX, slotY - 20, 24, -1, false);
                        return;
                    }
                    if (guideStep == 3) {
                        if (frameCount % 10 < 8) {
                            Draw.drawImage(canvas, 50, 50, hudImages[13], 1, 0);
                        }
                        Draw.drawWrappedText(canvas, guideTexts[guideStep], popupOriginX - 400, 60.0F, 24, -1, false);
                        return;
                    }
                    if (guideStep == 4) {
                        int buttonX = popupOriginX + 400;
                        int buttonY = popupOriginY + 190;
                        Draw.drawImage(canvas, buttonX, buttonY, hudImages[20], 0, 0);
                        Draw.drawImage(canvas, buttonX, buttonY, this.itemSprites[0].frames[0], 0, 0);
                        Draw.drawWrappedText(canvas, guideTexts[guideStep], buttonX - 100, buttonY - 50, 24, -1, false);
                    }
                    return;
                }
            }
            return;
        }
    }
}
