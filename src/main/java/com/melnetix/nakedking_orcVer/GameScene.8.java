package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;

public class GameScene extends BaseView {

	Bitmap[] frameBitmaps;
	Bitmap[] bodyFrames;
	Bitmap[] effectBitmaps;
	Bitmap[] bombImages;
	Bitmap backgroundBitmap;
	Bitmap frameBitmap;
	Sprite[] sprites;
	char[] dialogText;
	int lineIndex;
	byte[] equipSlots;
	MMain game;
	int pendingAction;
	boolean autoPlay;
	byte moveSpeed;
	byte[] unitQueue;
	int animFrame;
	int animTimer;
	int[] comboValues;
	byte levelIndex;
	int bonusCounter2;
	int killCount;
	byte screenMode;
	byte kingType;
	int bonusCounter;
	int selectedSlot;
	int baseX;
	boolean bossReady;
	boolean ended;
	int lastKey;
	boolean flagB;
	int activeCardSlot;
	int cursorPosX;
	int cursorPosY;
	int baseY;
	int messageCount;
	int lastMenuIndex;
	boolean gameOver;
	byte lastMove;
	int lastEvent;
	int pendingCommand;
	char[] messageChars;
	byte cueType;
	boolean buffFlag;
	int bannerCounter;
	int debuffTimer;
	AnimatedSprite[] blocks;
	int energy;
	boolean finishedA;
	byte buildTab;
	int costValue;
	boolean confirmPending;
	boolean confirmShown;
	boolean bonusDoneA;
	boolean bonusDoneB;
	boolean canRetry;
	int activeUnitIndex;
	int selectedIndex2;
	int exitIndex;
	byte dialogType;
	AnimatedSprite banner;
	int listScroll;
	int rankLimit;
	int focusIndex;
	int activeCount2;
	boolean closedHelp;
	byte upgradeSlot;
	boolean inMenu;
	byte menuMode;
	byte pendingReset;
	int focusIndex2;
	byte comboPending;
	int comboTimer;
	int bonusScore;
	int swipeDirTimer;
	byte direction;
	int touchStartX;
	int touchMoves;
	int heroIndex;
	int selectedBuildIndex;
	BattleUnit[] bullets;
	InfoCard[] effects;
	Sprite2 cursorSprite;
	Sprite2[] bullets2;
	Sprite2[] auraSprites;
	Bitmap[] battleBitmaps;
	Bitmap[] bodyBitmaps;
	Bitmap[] effectFrames;
	Bitmap[] bossFrames;
	Paint paint2 = new Paint();
	Matrix matrix = new Matrix();
	Bitmap[] frameBitmaps2 = null;
	int[] itemAmounts = new int[6];
	byte[] keyQueue2 = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	int effectX = 0;
	int effectY = 0;
	final byte[] slotKinds = new byte[6];
	boolean[] activeSlots = new boolean[9];
	boolean[] checkedUnits = new boolean[6];
	boolean[] enabledFlags;
	boolean pauseFlag;
	float scaleX2;
	float scaleY2;
	float scaleAlpha;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a redraw is pending every touch is consumed and ignored.
		if (redrawNeeded == true) {
			return true;
		}
		pauseFlag = true;
		// Map the touch position to the game's base resolution
		final float x = event.getX() * MMain.baseWidth / MMain.screenWidth;
		final float y = event.getY() * MMain.baseWidth / MMain.screenWidth;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Raw screen pixels, not base coordinates, are kept for the swipe and drag thresholds
			// below, so those thresholds are in device pixels.
			scaleX2 = event.getX();
			scaleY2 = event.getY();
			touchStartX = (int) scaleX2;
			touchMoves = 0;
			if(inMenu == true) {
				// Menu taps return true at the end of this block; only the sound toggle here and
				// the setting buttons below return early.
				if (MMain.isInside(SpriteTables.frameRects[21], x, y)) {
					if(MMain.soundOn) MMain.soundOn = false;
					else {
						MMain.soundOn = true;
						soundManager.play(20, false);
					}
					refreshMenu();
					return true;
				} else if (MMain.isInside(SpriteTables.frameRects[44], x, y)) {
					if (menuMode == 0) {
						inMenu = false;
						// The track to restart depends on bossReady and canRetry, so resuming
						// music keeps the same choice as the first start.
						if(bossReady && canRetry) {				
							playStartSound(1);
						}
						else {
							playStartSound(0);
						}

					}
					else onKeyCode(4);
				} else if (MMain.isInside(SpriteTables.frameRects[43], x, y)) {
					pendingAction = 1;
					inMenu=false;
				}
				else {
					for(int i=0;i<3;i++) {
						// Three setting buttons share rect 22 and sit 110 base pixels apart; i 0
						// toggles sound, 1 music, 2 vibration.
						if (MMain.isInside(SpriteTables.frameRects[22], x-i*110, y)) {
							if(i==0) MMain.soundOn = MMain.soundOn?false:true;
							else if(i==1) {
								if(MMain.musicOn)
								{
									MMain.musicOn = false;
									soundManager.stopAll();
								}
								else {
									MMain.musicOn = true;
									if(bossReady && canRetry) {
										playStartSound(1);
									}
									else {
										playStartSound(0);
									}
								}
							} else MMain.vibrationOn = MMain.vibrationOn?false:true;
							refreshMenu();
							return true;
						}
					}
				}
				// An open dialog takes over the remaining menu handling; rect 52 carries out its
				// action and rect 53 only dismisses it.
				if (dataPending == true) {
					if (pendingIndex == 20) {
						if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
							soundManager.stopAll();
							inMenu = false;
							dataPending = false;
							MMain.changeScreen(gameInstance.activity, 2);
							if(!MMain.promptShown && MMain.progress > 20) {
								gameInstance.showPrompt();
							}
						}
						else if (MMain.isInside(SpriteTables.frameRects[53], x, y)) {
							dataPending = false;
						}
					} else if (pendingIndex == 25) {
						if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
							dataPending = false;
							gameInstance.showMessage(popupMessages[25], (byte) 0);
						}
						else if (MMain.isInside(SpriteTables.frameRects[53], x, y)) {
							dataPending = false;
						}
					} else if (pendingIndex == 28) {
						if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
							dataPending = false;
							// Cards come from slotKinds[1..4] into deck[0..3], with each card's
							// level stored four entries later. Slots with zero or negative kinds
							// leave the deck entry unchanged.
							for ( byte b1=0 ; b1<4; b1++ ) {
								byte cardValue = slotKinds[b1+1]; 
								if (cardValue > 0) {
									MMain.deck[b1] = cardValue;
									MMain.deck[b1+4] = GameData.unitLevels[MMain.deck[b1]];
								}
							}
							gameInstance.changeState((byte) 7, new String[]{null, null, null});
						}
						else if (MMain.isInside(SpriteTables.frameRects[53], x, y)) {
							dataPending = false;
							MMain.tradeOffer = null;
							gameInstance.showMessage(popupMessages[25], (byte) 0);
						}
					}
					else if (pendingIndex == 36) {
						if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
							inMenu = false;
							dataPending = false;
							// The mode is set before resetArrays, processKeys and initLevel run,
							// in that order.
							setGameMode( (byte)4);
							// For example, focusIndex 2 gives 20.
							bonusCounter2 = focusIndex * 10;
							soundManager.stopAll();
							resetArrays();
							processKeys();
							initLevel();
						}
						else if (MMain.isInside(SpriteTables.frameRects[53], x, y)) {
							dataPending = false;
						}
					}

					else if (MMain.isInside(SpriteTables.frameRects[54], x, y)) {
						dataPending = false;
					}
				}
				else if (menuMode == 0) {
					for(int i=0;i<4;i++){
						// Four entries are stacked 115 pixels apart. The first tap only focuses an
						// entry and a second tap activates it; entries 0 and 1 then set
						// pendingReset.
						if (MMain.isInside(SpriteTables.frameRects[41], x, y-i*115)) {
							if(focusIndex2 == i)
								if(focusIndex2 == 3) showDialog(20, (byte) 1);
								else if (focusIndex2==2) {
									if (MMain.tradeData != null) {
										for(int j=0;j<4;j++)
										{
											byte cardValue = slotKinds[j+1]; 
											if (cardValue > 0) {
												MMain.deck[j] = cardValue;
												MMain.deck[j+4] = GameData.unitLevels[MMain.deck[j]];
											}
										}
										gameInstance.changeState((byte) 7, new String[]{null, null, null});
									}
									else {
										// Without trade data, dialog 30 is shown below progress 40
										// and dialog 25 from 40 on.
										if (MMain.progress < 40){
											showDialog(30, (byte) 0);
										} else {
											showDialog(25, (byte) 1);
										}
									}
								} else pendingReset = 1;
							focusIndex2=i;
						}
					}
				}
				else if (menuMode == 5) {
					if(comboPending == 0) {
						if (dataPending == true) {
							for (int i=0;i<enabledFlags.length;i++) enabledFlags[i] = false;
							enabledFlags[0] = true;
							dataPending=false;
						}
						else if (MMain.isInside(SpriteTables.frameRects[46], x, y)) {
							// Checks run in this order: the level cap, then the score, then the
							// item amount. For levelIndex 2 that needs a bonusScore of 250 and
							// 1000 of item 4.
							if(levelIndex <4) {
								if(bonusScore >= 150+50*levelIndex) {
									if(itemAmounts[4] >= 400+300*levelIndex) {
										comboPending=1;
										comboTimer=0;
									} else showDialog(11, (byte) 0); 
								} else showDialog(6, (byte) 0); 
							} else showDialog(18, (byte) 0);
						}
					}
				}
				else if (menuMode == 2) {
					if (kingType==1) {
						if (MMain.isInside(SpriteTables.frameRects[33], x, y))
						{
							kingType=0;
							closedHelp = false;
							focusIndex=0;
						}
						else for(int i=0;i<6;i++)
						{
							int xD = GameData.menuPositions[1][i*2];
							int yD = GameData.menuPositions[1][i*2+1];
							// The upper box starts the entry that is already focused, not entry i,
							// and only when focusIndex is below unlockedCount. The lower box moves
							// focus.
							if (MMain.isInside( new int[] { xD-40, yD-120, 80, 80 }, x, y)) {
								if(focusIndex <= MMain.unlockedCount-1) showDialog(36, (byte) 1);
							}
							else if (MMain.isInside( new int[] { xD-40, yD-40, 80, 80 }, x, y)) {
								focusIndex=i;
							}
						};
					}
					else {
						if (MMain.isInside(SpriteTables.frameRects[34], x, y)){
							if (MMain.progress > 99) {
								kingType=1;
								closedHelp = false;
								focusIndex=0;
							}
							else setSmogString(0);
						}
						else {
			            if (closedHelp) {
			            	int xD,yD;
			            	// Stages sit in a grid five columns wide, 170 by 120 pixels per cell.
			            	// World 0 has 10 stages and later worlds have 15.
			            	int count = focusIndex == 0 ? 10 : 15;
			            	for(int i=0;i<count;i++) {
			            		xD=i%5;
			            		yD=i/5;
				            	if (MMain.isInside(SpriteTables.frameRects[35], x-170*xD, y-120*yD)){
				    				inMenu = false;
				    				setGameMode( (byte)3);	
				    				if(focusIndex == 0)
				    					killCount=(byte)i;
				    				else
				    					killCount=(byte)(GameData.stageOffsets[(focusIndex-1)*2]+i+1);
				    				resetArrays();
				    				processKeys();
				    	    		initLevel();
			            		}
			            	}
			            } 
			            else {
			            	int xD, yD;
			            	// No more than seven world icons are hit-tested, however many are
			            	// active.
			            	int count = this.activeCount2 > 7 ? 7 : this.activeCount2;
			            	for (int i=0; i<count; i++) {
				            
			            		xD=GameData.menuPositions[0][i*2];
			            		yD=GameData.menuPositions[0][i*2+1];
			            		if (MMain.isInside( new int[] { xD-75, yD-160, 120, 120 }, x, y)) {
									// A second tap on the focused world opens its stage grid only
									// if worldOpen marks it open.
									if((focusIndex == i) && (GameData.worldOpen[focusIndex] > 0)) {
										closedHelp = true;
										return true;
									}
			            		} else if (MMain.isInside( new int[] { xD-75, yD-40, 150, 150 }, x, y)) {
			            			focusIndex = i;
			            		}
			            	}
				        }
						}
            }
				}
				return true;
			}
			else {
				// Inside a battle, any tap on a dialog is consumed; unknown dialog ids close on
				// any tap.
				if (dataPending == true) {
					if (pendingIndex == 16) {
						if (MMain.isInside(SpriteTables.frameRects[54], x, y)) {
							dataPending = false;
							MMain.changeScreen(gameInstance.activity, 2);
						}
					}
					else if (pendingIndex == 20) {
						if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
							soundManager.stopAll();
							inMenu = false;
							dataPending = false;
							MMain.changeScreen(gameInstance.activity, 2);
							if(!MMain.promptShown && MMain.progress > 20) {
								gameInstance.showPrompt();
							}
						}
						else if (MMain.isInside(SpriteTables.frameRects[53], x, y)) {
							dataPending = false;
						}
					} else if (pendingIndex == 8) {
						if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
							startStage(0);
							dataPending = false;
						}
						else if (MMain.isInside(SpriteTables.frameRects[53], x, y)) {
							dataPending = false;
						};
					} else if (pendingIndex == 37) {
						if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
							// costValue was set when dialog 37 was offered, so the same price is
							// charged here.
							MMain.gold -= costValue;
							gameInstance.unlockUnit(selectedIndex2,  (byte)1);
							dataPending = false;
						}
						else if (MMain.isInside(SpriteTables.frameRects[53], x, y)) {
							dataPending = false;
						}
					}
					else dataPending = false;
					return true;
				}
				else if (screenMode == 6) {
					if (MMain.endlessRecord  != -1) {
						if (MMain.isInside(SpriteTables.frameRects[57], x, y)) {
							gameInstance.openPage(2);
						} else if (MMain.isInside(SpriteTables.frameRects[58], x, y)) {
							 setState2((byte) 7);
						} else if (MMain.isInside(SpriteTables.frameRects[4], x, y)) {
							soundManager.stopAll();
							MMain.changeScreen(gameInstance.activity, 2);
							return true;
						} else if (MMain.isInside(SpriteTables.frameRects[45], x, y)) {
							if(MMain.shopEnabled) {
								pendingCommand = 11;
								gameInstance.shop.buy(pendingCommand);
							}
						}
					}
					else {
						onKeyCode(82);
					}
				} else if (screenMode == 3) {
					onKeyCode(82);
				} else if (screenMode == 4) {
					if (cueType == 4) {
						if(flagB) {
							if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
								// The chained assignment stores the chosen key, 16 or 17, in both
								// keyQueue2 and GameData.keySlots at slot 5.
								keyQueue2[5] = GameData.keySlots[5] = (byte)lastKey;
								cueType=1;
							} else if (MMain.isInside(SpriteTables.frameRects[53], x, y)) {
								flagB=false;
							}
						} else {
							if(MMain.isInside(SpriteTables.frameRects[25], x, y)) {
								lastKey=16;
								messageChars=unitTips[4].toCharArray();
								flagB=true;
							} else if(MMain.isInside(SpriteTables.frameRects[26], x, y)) {
								lastKey=17;
								messageChars=unitTips[8].toCharArray();
								flagB=true;
							}
						}
					} else if (cueType == 2) {
						onKeyCode(82);
					}
					else if (cueType == 5) {
						if (MMain.stageRecord != -1) {
							if (MMain.isInside(SpriteTables.frameRects[57], x, y)) {
								gameInstance.openPage(1);
							} else if (MMain.isInside(SpriteTables.frameRects[58], x, y)) {
								setState2((byte) 5);
				            } else if (MMain.isInside(SpriteTables.frameRects[45], x, y)) {
								if(MMain.shopEnabled) {
									pendingCommand = 11;
									gameInstance.shop.buy(pendingCommand);
								}
							}
						}
					}
					else {
						onKeyCode(82);
					}
				} else if (screenMode == 0) {
					onKeyCode(82);
				} else if (screenMode == 12) {
					onKeyCode(82);
				} else if (screenMode == 11) {
					onKeyCode(82);
				} else if (screenMode == 1) {
					if (confirmPending) {
						if (MMain.isInside(SpriteTables.frameRects[47], x, y)) {
							confirmPending = false;
							// Shop commands 0 to 3 are items, selectedIndex2 + 4 are units, and 10
							// and 11 are fixed purchases.
							pendingCommand = selectedIndex2 + 4;
							gameInstance.shop.buy(pendingCommand);
						} else if (MMain.isInside(SpriteTables.frameRects[56], x, y)) {
							confirmPending = false; 
							pendingCommand = 10;
							gameInstance.shop.buy(pendingCommand);
						}
					} else if (finishedA) { 
						return true;
					} else {
						if(dataPending==false && MMain.isInside(SpriteTables.frameRects[4], x, y)) {
							onKeyCode(4);
						}
						if (dialogType==0) {
							if (MMain.isInside(SpriteTables.frameRects[17], x, y)) {
								// Starting requires more than one unit of energy.
								if(energy > 1) {
								moveSpeed = 2;
								autoPlay = true;
								setBusy(true);
								if(MMain.progress == 0) setTurnState(false, 2);
								}
							} else if (MMain.isInside(SpriteTables.frameRects[18], x, y)) {
								moveSpeed=2;
							} else {

								for(int i=0;i<5;i++) {
									if (MMain.isInside(SpriteTables.frameRects[19], x-i*130, y)) {
										// Five slots sit 130 pixels apart. The first four release
										// units; the fifth clears a pending build and sets
										// slotKinds[5] back to -1.
										if(i<4) {
											if(buildTab==1) {
											for ( int j=0 ; j<activeSlots.length ; j++ ) {
												activeSlots[j] = false;
											};
											buildTab=0;
											selectedIndex2=0;
											loadMonsterData();
											}
											releaseUnit(i);
										}

										else {
											if(lastEvent != -1) {
												if(buildTab==0) {
												for ( int j=0 ; j<activeSlots.length ; j++ ) {
													activeSlots[j] = false;
												};
												buildTab=1;
												selectedIndex2=0;
												loadMonsterData();
												}
												lastEvent = -1;
												slotKinds[5] = -1;
											}
										}
									}
								};
							}
							if(buildTab==0) {
								if (MMain.isInside(SpriteTables.frameRects[23], x, y)) {
									// (activeUnitIndex-1)*2+1 > 0 holds only for activeUnitIndex
									// of at least 1, so upgradeCosts is never read at index -1.
									if (upgradeSlot != -1
											&& (activeUnitIndex-1)*2+1 > 0) {
										if (GameData.unitLevels[activeUnitIndex] 
												>= GameData.upgradeCosts[(activeUnitIndex-1)*2+1]) {
											exitIndex = 0;
											finishedA = true;
										} else showDialog(5, (byte) 0); 
									}

								} else if (MMain.isInside(SpriteTables.frameRects[49], x, y)) {
									for ( int j=0 ; j<activeSlots.length ; j++ ) {
										activeSlots[j] = false;
									};
									buildTab=1;
									selectedIndex2=0;
									loadMonsterData();
								} else {
									for(int i=0;i<9;i++){
										// A 3 by 3 grid at 130 by 160 pixels. The first tap
										// selects a cell and clears the others; tapping the
										// selected cell places the unit.
										if(MMain.isInside(SpriteTables.frameRects[8], x-130*(i%3), y-160*(i/3))) {
											if(!activeSlots[i]) {
												for ( int j=0 ; j<activeSlots.length ; j++ ) {
													activeSlots[j] = false;
												};
												activeSlots[i]=true;
												cursorPosX=0;
												cursorPosY=0;
												selectedIndex2=i;
												soundManager.play(31, false);
												loadMonsterData();
											} else {
												placeUnit();
											}
										}
									};
								}
							} else if(buildTab==1) {
								if (MMain.isInside(SpriteTables.frameRects[48], x, y)) {
									for ( int j=0 ; j<activeSlots.length ; j++ ) {
										activeSlots[j] = false;
									};
									buildTab=0;
									selectedIndex2=0;
									loadMonsterData();
								} else if (MMain.isInside(SpriteTables.frameRects[50], x, y)) {
									if(bonusDoneA) {
										gameInstance.openPage(3);
										gameInstance.unlockUnit(0, (byte)1);
										bonusDoneA = false;
									} else if(bonusDoneB) {
										gameInstance.openPage(3);
										gameInstance.unlockUnit(1, (byte)1);
										bonusDoneB = false;
									}
								
									else if (GameData.unitState[selectedIndex2] == 0) {
										costValue = GameData.unitPrices[selectedIndex2];
										int cost = costValue;
										if(MMain.gold >= cost) showDialog(37,(byte)1);
										else setSmogString(38);
									}			
							
								} 
								else if (MMain.isInside(SpriteTables.frameRects[51], x, y)) {
									if (GameData.unitState[selectedIndex2] == 0) {
										// Only the first buy tap asks for confirmation; after that
										// confirmShown stays set and later taps buy at once.
										if(confirmShown) {
											pendingCommand = selectedIndex2 + 4;
											gameInstance.shop.buy(pendingCommand);
										} else {
											confirmPending = true;
											confirmShown = true;
										}
									}
								} else {
									for(int i=0;i<6;i++){
										// The six unit cards reuse the same grid over two rows. A
										// second tap on an owned unit stores i + 100, which is 100
										// to 105 and fits in a byte.
										if(MMain.isInside(SpriteTables.frameRects[8], x-130*(i%3), y-160*(i/3))) {
											if(!checkedUnits[i]) {
												for ( int j=0 ; j<checkedUnits.length ; j++ ) {
													checkedUnits[j] = false;
												};
												checkedUnits[i]=true;
												cursorPosX=0;
												cursorPosY=0;
												selectedIndex2=i;
												soundManager.play(31, false);
												loadMonsterData();
											} else {
												if (GameData.unitState[i] == 0) {
													setSmogString(38);
												} else {
													lastEvent = i+100;
													slotKinds[5] = (byte)lastEvent;
												}
											}
										}
									};
								}
							}
						} else if (dialogType==2) {
							if (MMain.isInside(SpriteTables.frameRects[17], x, y)) {
								if(energy >1) {
									moveSpeed=2;
									autoPlay = true;
									setBusy(true);
								}
							} else if (MMain.isInside(SpriteTables.frameRects[18], x, y)) {
								if(lastMove==2) lastMove=0;
								else {
									moveSpeed=2;
									setBusy(true);
								}
							}
							if (lastMove == 0) {
								for(int i=0;i<4;i++){
									// Four items sit 210 pixels apart; tapping the selected item
									// again purchases it.
									if(MMain.isInside(SpriteTables.frameRects[5], x-210*i, y)) {
										if(i == selectedBuildIndex) purchaseItem((byte)i);
										selectedBuildIndex = i;
									}
								};
								if(MMain.isInside(SpriteTables.frameRects[6], x, y))	lastMove = 2;
							} else if (lastMove == 2) {
								for(int i=0;i<4;i++){
									if(MMain.isInside(SpriteTables.frameRects[5], x-210*i, y)) {
										pendingCommand = i;
										gameInstance.shop.buy(pendingCommand);
										break ;
									}
								};
							}
						}
					} 
				}
				else if(inMenu==false) {
					if (gameOver) {
						if (MMain.isInside(SpriteTables.frameRects[39], x, y)) {
							effects[lastMenuIndex].phase = 2;
							gameOver = false;
						}
					} else {
						if(MMain.isInside(SpriteTables.frameRects[45],x, y)) startStage(0);
						else
						for(int i=0;i<messageCount;i++){
							// Cards sit to the left of rect 10, 150 pixels apart, so the offset is
							// added. Only a card in phase 0 opens, and gameOver stays set until
							// rect 39 moves that card to phase 2.
							if (MMain.isInside(SpriteTables.frameRects[10], x+i*150, y)) {
								if(effects[i] != null && effects[i].phase == 0) {
									effects[i].phase = 1;
									lastMenuIndex=i;
									gameOver = true;
									break;
								}
							}
						}
						for(int i=0;i<6;i++){
							if(MMain.isInside(SpriteTables.frameRects[24], x-i*130, y)) {
								setUnitCreate(i);
							}
						}
						// Each tap adds 5, so the counter reaches exactly 101 only when it started
						// at a value that is 1 more than a multiple of 5; from 1 that takes 20
						// taps. Any tap during the banner also cancels a pending swipe direction.
						if (bannerCounter>0) {
							bannerCounter+=5;
							if(bannerCounter == 101) {
								buffFlag=true;
								debuffTimer=0;
								effectX=0;
								effectY=0;
								baseY = baseX;
							}
							direction = -1;
						} else {
							if (direction!=-1) {
								direction=-1;
							}
						};
						if (activeCardSlot != -1) {
							if (activeCardSlot==16) {
								for(int i=0;i<4;i++){
									if (MMain.isInside(SpriteTables.frameRects[29+i], x, y)) {
										// The hero acts only in state 1 and only if unlock accepts
										// slot i.
										if(bullets[heroIndex].state == 1) {
											if(unlock(i)) {
												bullets[heroIndex].trigger();
											}
										}
									}
								}
							} else if (activeCardSlot==17) {
								if (MMain.isInside(SpriteTables.frameRects[2], x, y))	{
									// The trigger fires on every tap of rect 2, not only the first
									// one.
									if(!ended) ended = true;
									bullets[heroIndex].trigger();
								};

							}
						}
						else for(int i=0;i<4;i++){
							if (MMain.isInside(SpriteTables.frameRects[29+i], x, y)) {
								// Tapping the selected slot deselects it; an empty slot can never
								// be selected.
								if(selectedSlot == i) { 
									selectedSlot = -1;
								} else {
									if (itemAmounts[i]>0)	selectedSlot = i;
								}
								if(MMain.progress == 0) setTurnState(false, 2);
							}
						}
					}
				}
			}
		} 
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			scaleAlpha = event.getX();
			// A swipe counts only on screen 2, with fewer than 15 move events and more than 20 raw
			// pixels of horizontal travel. Moving right gives direction 0 and moving left gives 1.
			if ((screenMode==2)
				&& (touchMoves < 15)
				&& (Math.abs(scaleX2 - scaleAlpha) > 20)) {
				if (MMain.isInside(SpriteTables.frameRects[3], x, y)) {
					if (scaleX2 < scaleAlpha) {
						direction = 0;
						swipeDirTimer = 0;
					} else if(scaleX2 > scaleAlpha) {
						direction = 1;
						swipeDirTimer = 0;
					}
				}
			}
		} 
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if(inMenu==true) {
				if (menuMode == 1) {
					if (MMain.isInside(SpriteTables.frameRects[16], x, y)) {
						// Integer division: a 1920-pixel-high screen over a 960 base gives 2 * 10
						// = 20. Any screen shorter than the base gives 0.
						int d = MMain.screenHeight/MMain.baseHeight*10;
						if(scaleY2 != (int)event.getY()) {
							int v = (int)(scaleY2 - event.getY());
							// Drags under 10 pixels are ignored, and scaleY2 moves only when a
							// scroll is applied, so small moves add up. Bounds are checked before
							// each step, so one step can pass -rankLimit or 0.
							if(10 < v) {
								if(-rankLimit < listScroll) {
									listScroll -= d+v;
									scaleY2 = (int)event.getY();
								}
							} else if(-10 > v) {
								if(0 > listScroll) {
								listScroll -= v-d;
								scaleY2 = (int)event.getY();
								}
							}
						}
					}
				}
			}
			else {
				touchMoves++;
				if(touchStartX != (int)event.getX()) {
					// Drags over 20 pixels scroll the view by half the distance, and touchStartX
					// is then moved up to the finger.
					int v = (int)(touchStartX - event.getX());
					if(20 < v) {
						scrollView(v/2, (byte)1);
						touchStartX = (int)event.getX();
					} else if(-20 > v) {
						scrollView(-v/2, (byte)0);
						touchStartX = (int)event.getX();
					}
				}
			}
		}
		pauseFlag = false;
		return true;
	}
}
