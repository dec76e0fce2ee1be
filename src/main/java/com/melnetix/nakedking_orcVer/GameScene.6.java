package com.melnetix.nakedking_orcVer;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * The main battle scene: per-tick logic for the field, the result and upgrade panels, and modal
 * dialogs.
 */
public class GameScene extends BaseView {
	static byte difficulty;
	/**
	 * One row per difficulty. Column 1 is the base for heroLabelIndex.
	 */
	static final int[][] difficultyStats = {{20, 14, 2}, {30, 19, 3}, {30, 19, 3}, {25, 14, 2}, {30, 19, 3}, {20, 14, 2}};
	static final int[] cooldownTimers;
	static final int[] enemyXOffsets;
	Bitmap[] frameBitmaps;
	Bitmap[] frameBitmaps2;
	Bitmap[] bossFrames;
	Bitmap backgroundImage;
	Bitmap backgroundBitmap;
	Bitmap backgroundBitmap2;
	Bitmap[] bodyBitmaps;
	Bitmap[] bombImages;
	Bitmap badgeBitmap;
	Bitmap frameBitmap;
	Bitmap[] battleBitmaps;
	char[] dialogText;
	int lineIndex;
	MMain game;
	int pendingAction;
	int fadeTimer;
	int shakeTimer;
	boolean autoPlay;
	int panelOffsetY;
	byte moveSpeed;
	int comboCount;
	int animFrame;
	byte levelIndex;
	int bonusCounter2;
	int killCount;
	byte lastAction;
	int phaseStep;
	byte screenMode;
	byte kingType;
	byte hintMode;
	int goldCount;
	int animTimer;
	int actionTimer;
	int selectedSlot;
	byte scrollDirection;
	int baseX2;
	int effectCount;
	int partnerIndex;
	int enemyIndex;
	boolean bossActive;
	boolean finalStage;
	byte[] monsterData;
	int bonusLevel;
	int lineCount;
	boolean isItemSel;
	int subTimer;
	int blinkTimer;
	int cursorCol;
	int cursorRow2;
	int savedCol;
	int savedRow;
	int shakeOffset;
	int baseY;
	boolean gameOver;
	byte lastMove;
	int lastEvent;
	int endTimer;
	int bonusHint;
	int bonusLabelIndex;
	int elapsed;
	int frozenCount;
	byte cueType;
	boolean buffFlag;
	int bannerCounter;
	int debuffTimer;
	int shakeElapsed;
	AnimatedSprite[] blocks;
	byte[] mapData;
	boolean flashing;
	boolean finishedA;
	int flashTimer;
	byte buildTab;
	int dropDelay;
	boolean skipIntro;
	int activeUnitIndex;
	int frameIdx;
	int selectedIndex2;
	int exitIndex;
	byte dialogType;
	AnimatedSprite activePopup;
	byte pendingItem;
	byte lastAction2;
	boolean inMenu;
	boolean panelSkipped;
	byte menuMode;
	byte nextState;
	byte pendingReset;
	int limitTime;
	int elapsed2;
	int focusIndex2;
	byte comboPending;
	int comboTimer;
	int bonusScore;
	Fighter[] defenders;
	byte direction;
	int enemyNum;
	int enemyCount;
	int heroLabelIndex;
	int attackPower;
	int defense;
	Enemy[] enemies;
	BattleUnit[] bullets;
	Enemy bossUnit;
	BattleUnit bonusBoard;
	Joy joy;
	JumpEffect[] barSprites;
	Sprite2 banner;
	Sprite2[] bullets2;
	Sprite2[] auraSprites;
	Effect[] ambientSprites;
	Burst[] counters;
	Particle[] particles;
	Projectile[] bubbles;
	Building[] effects2;
	Bitmap[] buttonImages;
	Bitmap[] digitImages;
	Bitmap[] layerBitmaps;
	Paint paint2 = new Paint();
	Matrix matrix = new Matrix();
	Bitmap[] iconBitmaps = null;
	char[] charBuffer = null;
	/**
	 * The displayed item amounts. They count up toward GameData.items and are written back to it
	 * when a pending action completes.
	 */
	int[] itemAmounts = new int[6];
	final int[] bonusCounts = new int[4];
	/**
	 * A 3-by-3 grid of unit keys, where -1 marks an empty cell.
	 */
	byte[] keyQueue2 = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
	boolean debugLog = false;
	/**
	 * Entries 0 to 5 are player slot cooldowns and 6 to 26 are enemy spawn cooldowns. A value of 0
	 * means idle.
	 */
	final int[] cooldowns = new int[40];
	final byte[] slotKinds = new byte[6];
	final int[] chargeBars = new int[5];
	final int[] chargeProgress = new int[5];
	final byte[] eventKeys = {-1, -1, -1, -1, -1, -1};
	boolean[] activeSlots = new boolean[9];
	boolean[] enabledFlags;

	@Override
	public void onPreUpdate() {
	    if(debugLog) MMain.log("START RUN..............");
	       
	    animFrame++;
	    if(!inMenu)
	    {
		    if(!gameOver) {
			    if(direction != -1)
			        scroll();
	
			    if(screenMode == 0) {
			        fadeTimer++;
			        // Equality fires once, on the tenth tick of the opening screen.
			        if(fadeTimer == 10) {
			            direction = 1;
			        }
			        for(int i = 0; i < enemyCount; i++) {
			            if(enemies[i] != null && enemies[i].active)
			                enemies[i].update();
			        }
			    } else if(screenMode == 11) {
			        subTimer++;
			    } else if(screenMode == 1) {
			        if(moveSpeed == 3) {
			            // Halves the offset toward zero each tick. Integer division stops short of
			            // zero (-1/2 is 0), so the > -5 test ends the slide: -100 goes to -50,
			            // -25, -13, -7, -4, and stops.
			            panelOffsetY += -(panelOffsetY/2);
			            if(panelOffsetY > -5) {
			                moveSpeed = -1;
			                soundManager.play(29, false);
			                if(MMain.tutorialMode == 0) {
			                    if(slotKinds[1] == -1) {
			                        activeSlots[0] = true;
			                        setTurnState(true, 0);
			                    }
			                }
			            }
			        } else if(moveSpeed == 2) {
			            // The panel slides out by a quarter of menuState per tick, runs a little
			            // past the end, then snaps to -menuState. With 400 it moves in steps of
			            // 100, crosses -600 on the sixth tick, and rests at -400.
			            panelOffsetY -= (menuState/4);
			            if(panelOffsetY <= -(menuState*6/4)) {
			                panelOffsetY = -(menuState);
			                if(autoPlay) {
			                    if(finalStage) {
			                        setState2((byte) 11);
			                    }else{ 
			                        // The threshold 150 + 50*level matches the exp taken on
			                        // level-up in the menu branch. Level 2 needs 250.
			                        if(levelIndex < 4 &&MMain.exp >= levelIndex*50+150) {
			                            setSmogString(8);
			                        }
			                        startTurn();
			                        setTimer(0);
			                    }
			                } else {
			                    moveSpeed = 3;
			                    
			                    if(dialogType == 0) {
			                    	dialogType = 2;
			                    	savedCol = cursorCol;
			                        savedRow = cursorRow2;
			                        cursorCol = 0;
			                        cursorRow2 = 0;
			                        selectedIndex2 = 0;
			
			                        selectedSlot = -1;
			                        lastAction2 = -1;
			                        lastMove = 0;
			                    } else {
			                        dialogType = 0;
			
			                        cursorCol = savedCol;
			                        cursorRow2 = savedRow;
			                        // The grid is three columns wide, so row 1, column 2 gives
			                        // index 5, matching the 9-entry keyQueue2.
			                        selectedIndex2 = (cursorRow2*3)+cursorCol;
			
			                        for(int i=0;i<activeSlots.length; i++)
			                            activeSlots[i] = false;
			                    }
			                }
			            }
			
			        }
			
			        if(dialogType == 0) {
			            if(finishedA)  {
			                exitIndex++;
			                // The swap is applied 100 ticks after it was chosen.
			                if(exitIndex >= 100) {
			                    exitIndex = 0;
			                    finishedA = false;
			
			                    // An empty grid key means the unit is in the slot bar. The old
			                    // unit's entry is replaced there, and slot 0 is skipped.
			                    if(keyQueue2[selectedIndex2] == -1) {
			                        for(int i=1; i < slotKinds.length ; i++) {
			                            if(slotKinds[i] == activeUnitIndex) {
			                                slotKinds[i] = pendingItem;
			                                break;
			                            }
			                        }
			                    } else {
			                        keyQueue2[selectedIndex2] = pendingItem;
			                    }
			                    GameData.slotUnits[selectedIndex2] = pendingItem;
			                    // The new unit takes over the old unit's level. pendingItem must
			                    // already be a valid index here, since it is used before the check
			                    // below.
			                    GameData.unitLevels[pendingItem] = GameData.unitLevels[activeUnitIndex];
			                    if(pendingItem > -1) {
			                        // unitSoundIds holds three entries per unit. The first is
			                        // played, and a negative value means no sound.
			                        if(GameData.unitSoundIds[pendingItem*3] >= 0) {
			                            soundManager.play(GameData.unitSoundIds[pendingItem*3], false);
			                        }
			                    } 
			                    loadMonsterData();
			                    saveGameData();
			                    setSmogString(9);
			                } 
			            }
			            
			            if(panelOffsetY > -5 && activePopup != null) {
			                frameIdx++;
			                // Frame lists end with -1. frameIdx is advanced before the test, so
			                // after the last frame the list wraps to its first entry.
			                if(mapData[frameIdx] == -1) {
			                    frameIdx = 0;
			                }
			
			                activePopup.setFrame(mapData[frameIdx]);
			
			                if(buildTab == 1) {
			                    switch(selectedIndex2) {
			                        case 0:
			                            if(frameIdx == 17) soundManager.play(26, false);
			                            break;
			                        case 1:
			                            if(frameIdx == 4) soundManager.play(26, false);
			                            break;
			                        case 2:
			                            if(frameIdx == 8 || frameIdx == 14
			                            || frameIdx == 21 || frameIdx == 27) {
			                                soundManager.play(69, false);
			                            } else if(frameIdx == 38)   {
			                                soundManager.play(66, false);
			                            }
			                            break;
			                        case 3:
			                            if(frameIdx == 48) soundManager.play(17, false);
			                            break;
			                        case 4:
			                            if(frameIdx == 22) soundManager.play(23, false);
			                            break;
			                        case 5:
			                            if(frameIdx == 26 || frameIdx == 41)
			                                soundManager.play(66, false);
			                            else if(frameIdx == 48) soundManager.play(35, false);
			                            break;
			                    }
			                }
			            }
			        }else{
			
			            if(flashing) {
			                flashTimer++;
			                if(flashTimer >= 15) {
			                    flashing = false;
			                    flashTimer = 0;
			                }
			            }
			        }
			
			        // 표시 금액을 실제 금액까지 단계적으로 올림
			        int i = itemAmounts[4];
			        if(i < GameData.items[4]) {
			            flashTimer++;
			            if(i + 900 < GameData.items[4])
			                itemAmounts[4] += 900;
			            else if(i + 90 < GameData.items[4])
			                itemAmounts[4] += 90;
			            else {
			                i = i + 9;
			                if(i < GameData.items[4]) {
			                    itemAmounts[4] += 9;
			                } else {
			                    itemAmounts[4]++;
			                }
			            }
			        }
			
			    } else if(screenMode == 4) {
			        if(cueType == 1) {
			            if(animTimer > 30) {
			                if(bonusLabelIndex < bonusHint) 
			                    bonusLabelIndex++;
			                if(MMain.eventActive) {
			                    if(animTimer == 40 && shakeTimer == 0) {
			                        if(MMain.eventType == 0) {
			                            addStat((byte) 4, bonusHint);
			                            shakeTimer = 1;
			                        } else if(MMain.eventType == 2) {
			                            // The result indexes bonusCounts, which has four entries,
			                            // so it must fall within 0..3.
			                            int dice = MMain.random(4);
			                            bonusCounts[dice] += 2;
			                            shakeTimer = 1;
			
			                            addStat((byte) dice, 1);
			                        }
			                    }
			                }
			            } 
			            // These equality tests each fire on one tick only, because animTimer rises
			            // by exactly one per tick below. Changing that step could skip rewards or
			            // give them twice.
			            if(difficulty == 0) {
			                if(animTimer == 16)
			                    MMain.rewardCount++;
			                if(animTimer == 21 && bonusLevel > 1)
			                    MMain.rewardCount++;
			                if(animTimer == 26 && bonusLevel > 2)
			                    MMain.rewardCount++;
			
			                if(animTimer == 31 && MMain.eventActive && MMain.eventType == 3) {
			                    MMain.rewardCount++;
			                    shakeTimer = 1;
			                }
			            } else if(difficulty == 3) {
			                if(animTimer == 16)
			                    MMain.rewardCount++;
			                if(animTimer == 21 && bonusLevel > 1 && lineCount < 2)
			                    MMain.rewardCount++;
			                if(animTimer == 31 && bonusLevel > 2 && lineCount < 3)
			                    MMain.rewardCount++;
			            }
			
			            // Runs shakeTimer from 1 to 30 and then back to 0, which lets the next
			            // event trigger start it again.
			            if(shakeTimer > 0) {
			                shakeTimer++;
			                if(shakeTimer > 30) {
			                    shakeTimer = 0;
			                }
			            }
			
			        } else if(cueType == 2) {
			            for(int i = 1; i < slotKinds.length; i++) {
			                byte len = slotKinds[i];
			                if(len == -1) continue;   //비워져 있으면 패스함.
			                int chargeTime;
			                if(len >= 100) {
			                    chargeTime = GameData.mercenaryLevels[len-100];
			                } else {
			                    chargeTime = GameData.unitLevels[len];
			                }
			
			                // A charge bar drains into progress: one per tick, or a fifth of the
			                // bar once it holds more than 5. A bar of 30 moves 6. A level is
			                // gained at 50 + level*10 progress (80 at level 3), and progress
			                // restarts at 0, so any excess is lost. Levels of 34 and up no longer
			                // charge.
			                if(chargeBars[i-1] > 0) {
			                    if(chargeTime < 34) {
			                        int steps = 1;
			                        if(chargeBars[i-1] > 5) {
			                            steps = chargeBars[i-1]/5;
			                        }
			                        chargeBars[i-1] -= steps;
			                        chargeProgress[i-1] += steps;
			
			                        if(chargeProgress[i-1] >= 50+chargeTime*10) {
			                            chargeProgress[i-1] = 0;
			                            if(len >= 100)
			                                GameData.mercenaryLevels[len-100]++;
			                            else
			                                GameData.unitLevels[len]++;
			                        }
			                    }
			                }
			            }
			
			            if(MMain.eventActive) { 
			                if(MMain.eventType == 1) {
			                    if(shakeTimer == 0) {
			                        shakeTimer = 1;
			                    } else if(shakeTimer > 0){
			                        shakeTimer++;
			                        if(shakeTimer > 30) {
			                            // Setting -1 rather than 0 stops the check above from
			                            // restarting the run, so this event plays once per result
			                            // screen.
			                            shakeTimer = -1; 
			                        }
			                    }
			                }
			            }
			        }
			    }else if(screenMode == 2 || screenMode == 3 || screenMode == 6) {
			        if(debugLog) MMain.log("RUN CHK 0");
			
			        if(screenMode == 2) {
			            setTimer(1);
			            if(MMain.tutorialMode == 0) {
			                if(elapsed == 1 && endTimer != 1) {
			                    setTurnState(true, 2);
			                }
			            }
			
			            if(elapsed > dropDelay) {
			                if(!skipIntro)
			                    playStartSound(0);
			            }
			
			            boolean firstCursor = false;
			            for(int i = 0; i < 6; i++) {
			                if(cooldowns[i] > 0) {
			                    cooldowns[i] = cooldowns[i]+attackPower;
			                    // A player slot spawns its unit once the cooldown, raised by
			                    // attackPower each tick, reaches stat 9 times 6. A stat of 10
			                    // needs 60.
			                    if(cooldowns[i] >= GameData.unitStats[slotKinds[i]][9]*6) {
			                        cooldowns[i] = 0;
			
			                        addUnit(slotKinds[i], eventKeys[i], -1, -1);
			
			                        if(i > 0) {
			                            int uState = 0;
			                            if(i == 5) {
			                                // Slot 5 reads its level through lastEvent, not
			                                // slotKinds, so lastEvent must be 100 or more whenever
			                                // slot 5 is charging.
			                                uState = GameData.mercenaryLevels[lastEvent-100];
			                            } else {
			                                uState = GameData.unitLevels[slotKinds[i]];
			                            }
			                            // The cap is checked before adding, so a bar can end up as
			                            // high as 211.
			                            if(uState < 34 && chargeBars[i-1] < 200) {
			                                if(difficulty == 0 || difficulty == 2) {
			                                    if(MMain.eventActive && MMain.eventType == 1) {
			                                        chargeBars[i-1] += 12;
			                                    } else {
			                                        chargeBars[i-1] += 6;
			                                    }
			                                } else {
			                                    chargeBars[i-1] += 3;
			                                }
			                            }
			                        }
			                        // Clears the key used for this spawn so the next spawn from
			                        // the slot does not reuse it.
			                        eventKeys[i] = -1;
			                    }
			                    // True while any player slot is still cooling down. It drives the
			                    // trigger flag of the partner building.
			                    firstCursor = true;
			                }
			            }
			
			            for(int i = 0; i < 4; i++) {
			                if(cooldownTimers[i] > 0) {
			                    cooldownTimers[i] = cooldownTimers[i] + 1;
			                    // These four timers use unitStats rows 57 to 60. They only count
			                    // back to zero and spawn nothing.
			                    if(cooldownTimers[i] >= GameData.unitStats[57+i][9]*6) {
			                        cooldownTimers[i] = 0;
			                    }
			                }
			            }
			            effects2[partnerIndex].triggered = firstCursor;
			
			            if(bannerCounter > 0) {
			                shakeElapsed++;
			                if(shakeElapsed > 150)
			                    bannerCounter = 0;
			                else {
			                    if(buffFlag) {
			                        // Every fifth tick brings back one defender, cycling 0, 1, 2
			                        // and stepping the x position by 30. The post-increment test
			                        // ends the run once the counter passes 50.
			                        if((debuffTimer % 5) == 0) {
			                            int iter = (debuffTimer / 5) % 3;
			                            if(!defenders[iter].active) {
			                                defenders[iter].reset(baseY + identity(debuffTimer / 5 * 30), -MMain.random(5)*20, false);
			                            }
			                        }
			                        if(debuffTimer++ > 50) { 
			                            buffFlag = false;
			                            bannerCounter = 0;
			                        }
			                    }
			                    
			                }
			            }
			
			            for(int i = 0; i < 3; i++) {
			                Fighter iter = defenders[i];
			                if(iter.active) {
			                    iter.update();
			                }
			
			                if(iter.effects != null) {
			                    for(int i2 = 0; i2 < iter.effectCount; i2++) {
			                    	iter.effects[i2].update();
			                    }
			                }
			
			                if(iter.particles != null) {
			                    for(int i2 = 0; i2 < 4; i2++) {
			                    	if(iter.particles[i2] != null && iter.particles[i2].visible) {
			                    		iter.particles[i2].update();
			                        }
			                    }
			                }
			            }
			
			        }
			
			        if(debugLog) MMain.log("RUN CHK 1");
			        if(screenMode == 2) {
			            boolean firstCursor = false;
			            if(monsterData != null) {
			                advanceWave();
			
			                for(int i = 6; i < 27; i++) {
			                    if(cooldowns[i] > 0) {
			                        // Enemy slots 6 to 26 map to unitStats rows i + 15, so slot 6
			                        // uses row 21 and slot 26 uses row 41. enemyXOffsets is
			                        // indexed by that same row.
			                        int pos = (i+21)-6;
			
			                        cooldowns[i] = cooldowns[i]+defense;
			                        // Enemies spawn once the cooldown reaches stat 9 times 6, less
			                        // frozenCount, so a larger frozenCount spawns them sooner.
			                        if(cooldowns[i] >= GameData.unitStats[pos][9]*6-frozenCount) {              //스폰.
			                            // Spawn rows repeat every five enemies, spaced identity(4)
			                            // apart below cfgLoBi.
			                            int y = GameConstants.cfgLoBi + ((enemyCount)%5) * identity(4);
			                            addEnemy((byte)pos, i, baseX2-(enemyXOffsets[pos]*3), y);
			                        }
			                        firstCursor = true;
			                    }
			                }
			            }
			
			            effects2[enemyIndex].triggered = firstCursor;
			        } else if(screenMode == 3 || screenMode == 6) {
			            goldCount++;
			
			            if(screenMode == 6) {
			                if(difficulty == 1) {
			                    if(goldCount == 20) {
			                        soundManager.play(15, false);
			                        // Returning right after finishGame keeps the rest of this tick
			                        // from updating the scene.
			                        MMain.finishGame(gameInstance.activity, -1);
			                        return;
			                    }
			                } else {
			                    if(goldCount == 200) {
			                        soundManager.stopAll();
			                        MMain.finishGame(gameInstance.activity, 2);
			                        return;
			                    } else if(goldCount == 50) {
			                        soundManager.play(15, true);
			                    }
			                }
			            } else if(screenMode == 3) {
			                if(goldCount > 80) {
			                    // Waits each tick past 80 until dataPending clears before moving
			                    // to state 4.
			                    if(!dataPending) {
			                        setState2((byte) 4);
			                    }
			                } else if(goldCount == 10) {
			                    if(difficulty == 0 && bossActive)
			                        soundManager.play(56, false);
			                } else if(goldCount == 50) {
			                    soundManager.play(14, false);
			                }
			            }
			        }
			
			        if(debugLog) MMain.log("RUN CHK 3 tot partner : " + (enemyNum));
			        for(int i = 0; i < enemyNum; i++) {
			            if(bullets != null && bullets[i] != null) {
			                if(bullets[i].active) {
			                    bullets[i].update();
			                }
			
			                for(int m = 0; m < 3; m++) {
			                    if(bullets[i].hitEffects[m].visible) {
			                    	bullets[i].hitEffects[m].update();
			                    }
			                    if(bullets[i].trailEffects[m].visible) {
			                    	bullets[i].trailEffects[m].update();
			                    }
			                }
			
			                if(bullets[i].hasShots) {
			                    try{
			                        for(int m=0;m< bullets[i].shotCount;m++) {
			                        	Fighter iter = bullets[i].shots[m];
			                            if(iter != null) {
			                                 if(iter.active) {
			                                	 iter.update();
			                                 }
			                                 if(iter.effects != null) {
			                                	 for(int m2 = 0; m2 < iter.effectCount; m2++) {
			                                		 if(iter.effects[m2] != null) 
			                                			 iter.effects[m2].update();
			                                	 }
			                                 }
			                                 if(iter.particles != null) {
			                                	 for(int m2 = 0; m2 < 4; m2++) {
			                                		 if(iter.particles[m2] != null && iter.particles[m2].visible) {
			                                			 iter.particles[m2].update();
			                                		 }
			                                	 }
			                                 }
			                            }
			                        }
			                    }catch(Exception er) {
			                        MMain.log("MSL EXEP : " + er);
			                    }
			                }
			
			                for(int m = 0; m < bullets[i].missileCount; m++) {
			                    if(bullets[i].missiles[m] != null && bullets[i].missiles[m].active) {
			                    	bullets[i].missiles[m].update();
			                    }
			                }
			            }
			        }
			
			        if(debugLog) MMain.log("RUN CHK 4 tot enemy : " + enemyCount);
			        for(int i = 0; i < enemyCount; i++) {
			            if(enemies != null && enemies[i] != null) {
			                if(enemies[i].active) {
			                    enemies[i].update();
			
			                    if(bossActive){
			                        if(enemies[i].specialTimer > 0) {
			                            banner.update();
			                        }
			                    }
			                }
			                for(int m = 0; m < 3; m++) {
			                    if(enemies[i].hitEffects[m].visible)   {
			                    	enemies[i].hitEffects[m].update();
			                    }
			                    if(enemies[i].trailEffects[m].visible) {
			                        enemies[i].trailEffects[m].update();
			                    }
			                }
			
			                if(enemies[i].hasShots) {
			                    for(int m=0;m< enemies[i].shotCount;m++) {
			                        Fighter iter = enemies[i].shots[m];
			                        if(iter != null) {
			                            if(iter.active) {
			                                iter.update();
			                            }
			                            if(iter.effects != null) { 
			                                for(int m2 = 0; m2 < iter.effectCount; m2++) {
			                                    if(iter.effects[m2] != null && iter.effects[m2].active) {
			                                    	iter.effects[m2].update();
			                                    }
			                                }
			                            }
			
			                            if(iter.particles != null) {
			                                for(int m2 = 0; m2 < 4; m2++) {
			                                    if(iter.particles[m2] != null && iter.particles[m2].visible) {
			                                    	iter.particles[m2].update();
			                                    }
			                                }
			                            }
			                        }
			                    }
			                }
			
			                for(int m = 0; m < enemies[i].missileCount; m++) {
			                    if(enemies[i].missiles[m] != null && enemies[i].missiles[m].active) {
			                        enemies[i].missiles[m].update();
			                    }
			                }
			            }
			        }
			
			        if(debugLog) MMain.log("RUN CHK 5");
			        for(int i = 0; i < 6; i++) {
			            if(bubbles != null && bubbles[i] != null) {
			                if(bubbles[i].active) {
			                    bubbles[i].tick();
			                }
			            }
			        } 
			
			        if(debugLog) MMain.log("RUN CHK 6");
			        for(int i = 0; i < effectCount; i++) {
			            if(effects2 != null && effects2[i] != null) {
			                if(effects2[i].active)
			                    effects2[i].tick();
			                if(effects2[i].effect != null && effects2[i].effect.active) {
			                    effects2[i].effect.update();
			                }
			                for(int m = 0; m < 6; m++) {
			                    if(effects2[i].decorations[m] != null && effects2[i].decorations[m].visible) {
			                        effects2[i].decorations[m].update();
			                    }
			                }
			
			                if(effects2[i].fighter != null) {
			                    Fighter iter = effects2[i].fighter;
			                    if(iter != null) {
			                        if(iter.active) {
			                            iter.update();
			                        }
			                        if(iter.effects != null) {
			                            for(int m2 = 0; m2 < iter.effectCount; m2++) {
			                                if(iter.effects[m2] != null) 
			                                	iter.effects[m2].update();
			                            }
			                        }
			                        if(iter.particles != null) {
			                            for(int m2 = 0; m2 < 4; m2++) {
			                                if(iter.particles[m2].visible) {
			                                	iter.particles[m2].update();
			                                }
			                            }
			                        }
			                    }
			                }
			            }
			        }
			
			        for(int i = 0; i < 10; i++) {
			            if(ambientSprites[i].active) {
			                ambientSprites[i].update();
			            }
			
			            if(bullets2[i].active) {
			                bullets2[i].update();
			            }
			
			            if(auraSprites[i].active) {
			                auraSprites[i].update();
			            }
			            
			            if(counters[i].active) {
			                counters[i].advance();
			            }
			        }
			
			        // 슬롯 목록 스크롤 애니메이션
			        if(scrollDirection == 1) {
			            // Each slot change takes 10 ticks. The offset moves 10 per tick to -50,
			            // wraps to +50 while selectedSlot moves on cyclically within 0..4, then
			            // returns to 0, where the scroll stops.
			            shakeOffset -= 10;
			            if(shakeOffset <= -50) {
			                shakeOffset = 50; 
			                if(selectedSlot == 4) {
			                    selectedSlot = 0;
			                } else {
			                    selectedSlot = selectedSlot+1;
			                }
			            } else if(shakeOffset == 0){
			                scrollDirection = -1;
			            }
			        } else if(scrollDirection == 0) {
			            shakeOffset += 10;
			
			            if(shakeOffset >= 50) {
			                shakeOffset = -50;
			                if(selectedSlot == 0) {
			                    selectedSlot = 4;
			                } else {
			                    selectedSlot = selectedSlot-1;
			                }
			            } else if(shakeOffset == 0){
			                scrollDirection = -1;
			            }
			        }
			
			        if(lastAction > -1) {
			            phaseStep++;
			            // effectFrames holds two entries per animation step, so its length halved
			            // is the step count.
			            if ( phaseStep >= GameData.effectFrames[lastAction].length/2) {
			                lastAction = -1;
			            }
			        }
			
			        if(hintMode != -1) {
			            // Launches an attacker on every tenth tick while a hint is shown.
			            if(stateTicks%10 == 0)
			            	launchAttacker();
			        }
			
			        for(int i = 0; i < 20; i++) {
			            if(snowSprites[i].active) {
			            	snowSprites[i].update();
			            }
			        }
			        
			        // Sorting runs after every update so draw order uses this tick's positions.
			        sortHSprites();
			        sortGSprites();
			        sortByDistance();
			    }
			
			    if(animTimer > 0) {
			        animTimer++;
			    }
			
			    if(actionTimer > 0) {
			        actionTimer++;
			        // Acts only on tick 11 of actionTimer, which is cleared after tick 20.
			        if(actionTimer == 11) {
			            if(difficulty ==2 || difficulty == 4) {
			                // bonusCounter2 stops at 100. From then on the remainder test below is
			                // always 0, so each later pass takes the ending branch.
			                if(bonusCounter2 < 100) 
			                    bonusCounter2++;
			                if(bonusCounter2%10 == 0) {
			                    if(difficulty == 2) {
			                        if(MMain.clearCount < 6) {
			                            MMain.clearCount++;
			                            saveResults();
			                            MMain.finishGame(gameInstance.activity, 2);
			                        } else {
			                            setPendingSave(16, (byte) 0);
			                            saveResults();
			                        }
			                    } else {
			                        saveResults();
			                        MMain.finishGame(gameInstance.activity, 2);
			                    }
			                } else {
			                    saveResults();
			                    resetArrays();
			                    processKeys();
			                    initLevel();
			                }
			            } else {
			                killCount++;
			                saveResults();
			                // The run finishes after the hundredth completed round. Returning
			                // skips the level reset that would follow.
			                if(killCount == 100) {
			                    MMain.finishGame(gameInstance.activity, 1);
			                    return;
			                } 
			                resetArrays();
			                processKeys();
			                initLevel();
			            }
			        } else if(actionTimer > 20) {
			            actionTimer = 0;
			        }
			    }
			
			    if(pendingAction > 0) {
			        pendingAction++;
			        // The sequence runs: sound on tick 2, looping sound on tick 11, and on tick 12
			        // the shown amounts are committed to GameData.items and saved before the level
			        // restarts.
			        if(pendingAction >= 12) {
			            for(int i = 0; i < itemAmounts.length; i++) {
			                GameData.items[i] = itemAmounts[i];
			            }
			            writeItemData(true);
			            
			            resetArrays();
			            processKeys();
			            initLevel();
			            pendingAction = 0;
			        } else if(pendingAction == 11){  
			            soundManager.play(15, true);
			        } else if(pendingAction == 2) {
			            soundManager.play(35, false);
			        }
			    }
			
			    if(blinkTimer > 0) {
			        blinkTimer++;
			        if(blinkTimer > 15) {
			            blinkTimer = 0;
			        }
			    }
			    
			    for(int i = 0; i < 20; i++) {
			        if(popupItems[i].active) {
			            popupItems[i].update();
			        }
			    }
			    setRepaint(this);
			    
			    if(debugLog) MMain.log("END RUN..............");
			    
	    	}
	    } else {
	    	if(paused) {
		        if(currentText == null) {
		            // With no answer yet, these dialogs time out after 30 ticks.
		            if(mode == 6 || mode == 7 || mode == 2) {
		                battleTurn++;
		                if(battleTurn > 30) { 
		                    paused = false;
		                    currentText = null;
		                    battleTurn = 0;
		                    setPendingSave(19, (byte) 0);
		                }
		            } 
		            return;
		        }else {
		            boolean flag = true;
		            if(mode == 6) {
		                // An answer of "1" is taken as yes, and any other text as no.
		                if(currentText.equals("1")) {   // YES
		                    setPendingSave(28, (byte) 1);
		                } else {
		                    setPendingSave(27, (byte) 0);
		                }
		            } else if(mode == 7) {
		                if(MMain.userName == null) {
		                    if(currentText.equals("1")) {
		                        MMain.userName = MMain.pendingUserName;
		                        gameInstance.saveString("username2", MMain.pendingUserName);
		                        gameInstance.startTask((byte) 2, new String[] {null, null, null});
		                        // Keeps the dialog paused while the started task runs.
		                        flag = false;
		                    } else {
		                        MMain.pendingUserName = null;
		                        setPendingSave(29, (byte) 0);
		                    }
		                } else {
		                    if(currentText.equals("1")) {
		                        gameInstance.startTask((byte) 2, new String[] {null, null, null});
		                        flag = false;
		                    } else {
		                        setPendingSave(29, (byte) 0);
		                    }
		                }
		            } else if(mode == 2) {
		                if(!currentText.equals("0")) {
		                    loadRanking();
		                } else {
		                    setPendingSave(29, (byte) 0);
		                }
		            }
		            if(flag) paused = false;
		            battleTurn = 0;
		        }
		        return;
		    } 
		    
		    if(pendingReset == 0) {
		        // The panel opens in steps of a fifth of limitTime and closes in steps of a half,
		        // stopping at -limitTime/4. With 100 it closes from 100 to 50, 0, then -25.
		        elapsed2 += limitTime/5;
		        if(elapsed2 >= limitTime) {
		            elapsed2 = limitTime;
		            pendingReset = -1;
		        }
		    } else if(pendingReset == 1) {
		        elapsed2 -= limitTime/2;
		        if(elapsed2 <= -limitTime/4) {
		            elapsed2 =  -limitTime/4;
		            pendingReset = -1;
		
		            if(panelSkipped) {
		                for(int i = 0; i < enabledFlags.length; i++) {
		                    enabledFlags[i] = false;
		                }
		                enabledFlags[0] = true;
		                inMenu = false;
		                screenMode = nextState;
		                setTimer(3);
		                panelSkipped = false;
		            } else {
		                if(focusIndex2 == 0) {
		                    setStateDone();
		                } else if(focusIndex2 == 1) {
		                    initBattle();
		                } else if(focusIndex2 == 2) {
		                    loadRanking();
		                }
		            }
		        }
		    } else if(menuMode == 5) {
		        if(comboPending == 1) {
		            comboTimer++;
		            if(comboTimer >= 100) {
		                comboTimer = 0;
		                comboPending = 0;
		
		                // A level-up costs 400 + 300*level gold and 150 + 50*level exp. At level 2
		                // that is 1000 and 250.
		                itemAmounts[4] -= (400+300*levelIndex);
		                bonusScore -= (150 + 50*levelIndex);
		
		                levelIndex++;
		                soundManager.play(22, false);
		                MMain.level = levelIndex;
		                MMain.exp = bonusScore;
		                writeGameData(true);
		
		                // The label index is the difficulty's base plus 4 per level. Difficulty 1
		                // at level 2 gives 19 + 8 = 27.
		                heroLabelIndex = difficultyStats[difficulty][1]+(levelIndex*4);
		                effects2[0].spawnParticles(MMain.loadBitmap(SpriteTables.buildingFrames[levelIndex]));
		            }
		        }
		    }
		    setRepaint(this);
    	}
	}
}
