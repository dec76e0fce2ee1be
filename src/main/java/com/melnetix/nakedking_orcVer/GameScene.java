package com.melnetix.nakedking_orcVer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Main gameplay scene.
 */
public class GameScene extends BaseView {
	static final byte PHASE_READY = 0;
	static final byte PHASE_PLAY = 1;
	static final byte PHASE_END = 2;
	static byte sceneMode;
	static final byte SIDE_RIGHT = 1;
	static final int EFFECT_LIMIT = 50;
	static final byte POPUP_HIDDEN = 0;
	static final byte POPUP_SHOWN = 1;
	static final byte TURN_PLAYER = 0;
	static final byte TURN_ENEMY = 1;
	static final byte DIR_UP = 0;
	static final byte DIR_DOWN = 1;
	static final byte DIR_LEFT = 2;
	static final byte DIR_RIGHT = 3;
	static final byte SIDE_LEFT = 0;
	static final int[][] unitFrameSizes = {{20, 14, 2}, {30, 19, 3}, {30, 19, 3}, {25, 14, 2}, {30, 19, 3}, {20, 14, 2}};
	static final int[] defaultUnitLevels;
	static final int[] stageScores;
	static final int[] stageBonuses;
	static final boolean[] stageCleared;
	static final String[] chargePrompt;
	static final int[] coinPrices;
	static final byte[] unlockLevels;
	static final int[] effectOffsets;
	static final int[] upgradeCostTable;
	Bitmap[] menuFrames;
	Bitmap[] buttonFrames;
	Bitmap[] iconFrames;
	Bitmap[] numberFrames;
	Bitmap titleImage;
	Bitmap panelImage;
	Bitmap frameImage;
	Bitmap[] effectFrames;
	Bitmap[] hitFrames;
	Bitmap[] castleFrames;
	Bitmap[] shopFrames;
	Bitmap groundImage;
	Bitmap cloudImage;
	Bitmap popupImage;
	int bgScrollX;
	Bitmap[] itemIcons;
	Bitmap[] skillIcons;
	Animator[] heroAnimations;
	Animator[] kingAnimations;
	char[] scoreDigits;
	int scoreValue;
	byte[] stageFlags;
	MMain mainActivity;
	int touchX;
	int touchY;
	int touchStartX;
	int touchStartY;
	int dragDistance;
	int frameCounter;
	int stageTimer;
	boolean paused;
	boolean gameOver;
	boolean stageClear;
	boolean soundOn;
	boolean vibrateOn;
	boolean loaded;
	byte menuIndex;
	byte subMenuIndex;
	byte popupType;
	int castleHp;
	int castleMaxHp;
	int enemyCastleHp;
	int enemyCastleMaxHp;
	int mana;
	int maxMana;
	byte manaLevel;
	int manaTimer;
	int manaRegen;
	int killCount;
	byte[] unitLevels;
	int stageNumber;
	int worldNumber;
	int score;
	int bestScore;
	int coins;
	int gems;
	int experience;
	int heroLevel;
	int heroExp;
	int[] heroStats;
	byte heroState;
	int heroX;
	int heroY;
	int goldCount;
	byte heroDir;
	int heroFrame;
	byte attackState;
	byte skillState;
	byte comboState;
	byte dialogIndex;
	byte effectType;
	byte weatherKind;
	int shakeX;
	int shakeY;
	int shakeTimer;
	int selectedSlot;
	int moveX;
	int hintTimer;
	byte hintType;
	int waveNumber;
	int waveTimer;
	int spawnTimer;
	int spawnIndex;
	int bossTimer;
	int bossHp;
	int effectCount;
	int bossMaxHp;
	int rewardGold;
	int rewardExp;
	int rewardItem;
	byte[] rewardItems;
	int resultTimer;
	int resultStep;
	boolean bossAppeared;
	boolean bossDefeated;
	boolean bossReady;
	boolean rewardShown;
	boolean levelUp;
	boolean newRecord;
	byte[] enemyQueue;
	int scrollX;
	int scrollY;
	int scrollMax;
	int cameraX;
	int cameraTarget;
	int cameraSpeed;
	int flashTimer;
	int fadeAlpha;
	boolean fading;
	byte fadeType;
	int loadStep;
	int loadProgress;
	int blinkTimer;
	int messageTimer;
	String messageText;
	String titleText;
	int popupX;
	int popupY;
	int popupWidth;
	int popupHeight;
	int listOffset;
	int listCount;
	int listIndex;
	int pageIndex;
	int pageCount;
	int itemCursor;
	int shopCursor;
	int shopPage;
	int upgradeCursor;
	int upgradeLevel;
	boolean confirmShown;
	byte confirmType;
	byte confirmResult;
	int purchaseIndex;
	int lastEvent;
	int eventTimer;
	Animator[][] allyAnimations;
	Animator[][] enemyAnimations;
	Animator[][] bossAnimations;
	byte[] allyTypes;
	byte[] enemyTypes;
	byte[] bossTypes;
	int spawnDelay;
	int spawnCount;
	int spawnMax;
	int waveMax;
	int waveDelay;
	int lastMenuIndex;
	int lastMove;
	byte tutorialPage;
	byte optionIndex;
	byte optionCount;
	byte optionState;
	int dailyReward;
	int dailyDay;
	int attendance;
	int rageCount;
	int rageGauge;
	int rageMax;
	int rageTimer;
	int skillCooldown;
	int skillTimer;
	int skillIndex;
	int skillCount;
	int skillMax;
	String inputText;
	char[] inputChars;
	char[] codeChars;
	byte inputLength;
	boolean inputActive;
	boolean inputDone;
	int rankIndex;
	int rankScore;
	int rankPage;
	int rankCount;
	Layer[] layers;
	byte[] unlockedUnits;
	int unitCount;
	int unitMax;
	int unitLimit;
	int unitCursor;
	char[] nameChars;
	boolean shopChanged;
	boolean shopOpen;
	int shopScroll;
	int shopTimer;
	boolean upgradeOpen;
	byte limitWarned;
	int warnTimer;
	boolean autoMode;
	boolean fastMode;
	boolean helpShown;
	boolean exitConfirm;
	boolean rankingOpen;
	int itemTimer;
	byte itemType;
	int itemX;
	int itemY;
	boolean itemActive;
	boolean itemCollected;
	int pickUnitId;
	int pickTimer;
	int pickX;
	int pickIndex;
	int pickY;
	byte dragState;
	byte dragSlot;
	byte dropSlot;
	int dragX;
	int dragY;
	int dragStartX;
	int dragStartY;
	int dragOffsetX;
	int dragOffsetY;
	Layer currentLayer;
	Bitmap[] giftFrames;
	int giftIndex;
	int giftTimer;
	int giftCount;
	ArrayList<String> messageList;
	int messageIndex;
	int messageScroll;
	boolean messageShown;
	int bonusTimer;
	int bonusValue;
	int bonusType;
	int bonusStep;
	int bonusCount;
	byte battleState;
	byte turnState;
	byte turnPhase;
	int turnTimer;
	int turnCount;
	boolean victory;
	boolean defeat;
	boolean retry;
	boolean continued;
	byte resultType;
	byte resultRank;
	byte resultStars;
	int resultGold;
	int resultExp;
	int resultBonus;
	Bitmap[] starFrames;
	byte starCount;
	int starX;
	int starY;
	Missile[] missiles;
	int missileCount;
	byte missileType;
	int touchMoveX;
	int touchMoveY;
	int enemyNum;
	int enemyCount;
	int allyCount;
	int bulletCount;
	int towerCount;
	int towerIndex;
	int towerLevel;
	int towerTimer;
	int towerRange;
	byte slotState;
	byte keyIndex;
	boolean slotLocked;
	int rewardTimer;
	int rewardIndex;
	int toastTimer;
	int toastId;
	int toastX;
	int toastY;
	int toastAlpha;
	public byte selectedWorld;
	public byte selectedStage;
	Enemy[] enemies;
	Bullet[] bullets;
	Enemy targetEnemy;
	Bullet targetBullet;
	Hero hero;
	Tower[] towers;
	Structure mainStructure;
	Structure[] allyStructures;
	Structure[] enemyStructures;
	Item[] items;
	Drop[] drops;
	Effect[] effects;
	DamageText[] damageTexts;
	Barrier[] effects2;
	Bitmap[] enemyFrames;
	Bitmap[] allyFrames;
	Bitmap[] bossFrames;
	Bitmap[] towerFrames;
	Bitmap[] itemFrames;
	Paint paint2 = new Paint();
	Matrix matrix = new Matrix();
	Bitmap[] frameBitmaps = null;
	char[] charBuffer = null;
	int[] itemAmounts = new int[6];
	final int[] upgradeCounts = new int[4];
	byte[] pendingSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
	int[] animDelays = new int[3];
	byte[] comboFlags = {-1, -1, -1, -1};
	char[] typedChars = null;
	int spinnerTicks = 0;
	int cursorPosX = 0;
	int cursorPosY = 0;
	boolean debugPrint = false;
	boolean debugLog = false;
	final int[] cooldowns = new int[40];
	final byte[] slotKinds = new byte[6];
	final byte[] savedSlotKinds = {-1, -1, -1, -1, -1, -1};
	final int[] slotTimers = new int[5];
	final int[] slotLevels = new int[5];
	final byte[] eventKeys = {-1, -1, -1, -1, -1, -1};
	int[] rewardTable = null;
	boolean[] slotEnabled = new boolean[9];
	boolean[] slotHighlights = new boolean[6];
	boolean[] tabEnabled;
	boolean zooming;
	float zoomScale;
	float zoomX;
	float zoomY;

	static {
		// This gives default levels of {1, 1, 0, 0}.
		int[] levels = new int[4];
		levels[0] = 1;
		levels[1] = 1;
		defaultUnitLevels = levels;
		stageScores = new int[4];
		int[] bonuses = new int[4];
		bonuses[2] = 1;
		bonuses[3] = 3;
		stageBonuses = bonuses;
		stageCleared = new boolean[4];
		chargePrompt = new String[]{"\ucf54\uc778\uc744 \ucda9\uc804\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c? \ud604\uae08",
				"\uc6d0\uc774 \uacb0\uc81c\ub429\ub2c8\ub2e4."};
		coinPrices = new int[]{7000, 15000, 30000, 100000, 3000, 6000, 10000, 30000};
		unlockLevels = new byte[]{3, 7, 10, 12, 15, 16, 18, 19, 20};
		// The 86 entries default to 0, and only the listed indexes have an offset.
		int[] offsets = new int[86];
		offsets[0] = -30;
		offsets[5] = -40;
		offsets[6] = -40;
		offsets[7] = -40;
		offsets[8] = -10;
		offsets[9] = -10;
		offsets[10] = -10;
		offsets[11] = -30;
		offsets[12] = -40;
		offsets[16] = -30;
		offsets[17] = -30;
		offsets[18] = -60;
		offsets[19] = -80;
		offsets[21] = -30;
		offsets[25] = -10;
		offsets[26] = -10;
		offsets[27] = -10;
		offsets[28] = -40;
		offsets[29] = -40;
		offsets[30] = -10;
		offsets[31] = -30;
		offsets[32] = -30;
		offsets[36] = -30;
		offsets[37] = -30;
		offsets[38] = -60;
		offsets[39] = -80;
		offsets[40] = -80;
		offsets[42] = 100;
		offsets[43] = 100;
		offsets[44] = 200;
		offsets[45] = 100;
		offsets[46] = 100;
		offsets[47] = 150;
		offsets[48] = 150;
		offsets[57] = 250;
		offsets[58] = 250;
		offsets[59] = 250;
		offsets[60] = 250;
		offsets[61] = 250;
		offsets[62] = 250;
		offsets[63] = 100;
		offsets[64] = 200;
		offsets[67] = 250;
		offsets[68] = -50;
		effectOffsets = offsets;
		// This gives the rows {0, 2, 5, 1, 0, 4, 3, 1, 2, 0}, which spawnBackgroundSprites
		// multiplies by 100.
		int[] rows = new int[10];
		rows[1] = 2;
		rows[2] = 5;
		rows[3] = 1;
		rows[5] = 4;
		rows[6] = 3;
		rows[7] = 1;
		rows[8] = 2;
		upgradeCostTable = rows;
	}

	public GameScene(Context context) {
		super(context);
		boolean[] flags = new boolean[5];
		// Only the first of the five tabs starts enabled.
		flags[0] = true;
		tabEnabled = flags;
		zooming = false;
		zoomScale = 0.0F;
		zoomX = 0.0F;
		zoomY = 0.0F;
	}

	/**
	 * Starts the first inactive falling sprite, either rising from the floor or dropping from the top.
	 */
	private void spawnFallingSprite() {
		int index = 0;
		while (index < 20) {
			// Only the first inactive slot of the 20 is started per call, and nothing happens if
			// all are active.
			if (fallingSprites[index].active) {
				index++;
				continue;
			}
			int r1 = MMain.random(10);
			int r2 = MMain.random(5);
			int x;
			int y;
			int speedY;
			// Weather kinds 1 and 3 drop from above the screen with a positive speedY. Any other
			// kind rises from just above the floor with a negative speedY.
			if (weatherKind != 1 && weatherKind != 3) {
				// index * 2 shifts sprites that draw the same r1 so they don't overlap.
				x = popupOriginX - 400 + r1 * 70 + index * 2;
				y = Screen.floorY - 20 - r1 * 2;
				speedY = -(r2 + 1);
			} else {
				x = popupOriginX - 500 + r1 * 120;
				y = -r1 * 10;
				speedY = r2 + 4;
			}
			// For example, r1 7 and r2 3 give (10 % 7) - 3 = 0, which means no sideways drift.
			int speedX = (r1 + r2) % 7 - 3;
			fallingSprites[index].spawn(x, y, speedX, speedY, weatherKind);
			break;
		}
	}

	/**
	 * Moves the picked unit into the first free slot, or warns when the slot limit is reached.
	 */
	private void equipPickedUnit() {
		if (GameData.slotUnits[pickIndex] > 0 && pendingSlots[pickIndex] != -1) {
			if (unitCount <= unitLimit) {
				// The search starts at 1 because slotKinds[0] is not filled from here. If no slot
				// is free, the unit stays pending without any message.
				for (int slot = 1; slot < slotKinds.length; slot++) {
					if (slotKinds[slot] == -1) {
						slotKinds[slot] = (byte) pickUnitId;
						pendingSlots[pickIndex] = -1;
						unitCount++;
						// unitInfo holds three bytes per unit, and the first is the sound to play.
						// A negative value means silence.
						byte sound = GameData.unitInfo[pickUnitId * 3];
						if (sound >= 0) {
							soundManager.play(sound, false);
						}
						if (MMain.tutorialStep == 0) {
							setTurnState(true, 1);
						}
						return;
					}
				}
				return;
			}
			// Over the limit, toast 39 shows every time. Only the first time does it clear the
			// pick, clear the highlights and reload monster data.
			setSmogString(39);
			if (limitWarned == 0) {
				limitWarned = 1;
				pickIndex = 0;
				for (int i = 0; i < slotHighlights.length; i++) {
					slotHighlights[i] = false;
				}
				loadMonsterData();
				return;
			}
		}
	}

	/**
	 * Show game launch page (Collab)
	 */
	private static Intent buildLaunchIntent(Context context, String id) {
		PackageManager pm = context.getPackageManager();
		Intent intent = null;
		// The result is null when there is no package manager, the package is not installed, or
		// the lookup throws.
		if (pm != null) {
			try {
				intent = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
			} catch (Exception ignored) {
			}
			if (intent != null) {
				// 536870912 is Intent.FLAG_ACTIVITY_SINGLE_TOP.
				intent.addFlags(536870912);
				intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
				intent.setAction("COLLAB_ACTION");
				// For example, id "123" sends the bytes of "PRODUCT_VIEW/123/0" in the platform
				// default charset.
				intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + id + "/0").getBytes());
				intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
			}
		}
		return intent;
	}

	private void setTurnState(boolean lock, int type) {
		// lastMove is 1 when locking and -1 otherwise.
		lastMove = lock ? 1 : -1;
		this.lastMenuIndex = type;
	}

	/**
	 * Try shopping
	 */
	private void purchaseItem(byte itemId) {
		// shopTable holds three bytes per item: the price at offset 1 and the required level at
		// offset 2. Both are bytes, so they can be at most 127.
		byte price = GameData.shopTable[itemId * 3 + 1];
		byte requiredLevel = GameData.shopTable[itemId * 3 + 2];
		int gold = itemAmounts[4];

		// The level is checked before the price, so a player below the level gets toast 3 even
		// with enough gold.
		if (goldCount < requiredLevel) {
			setSmogString(3);
		} else if (gold >= price) {
			// The in-scene counts and GameData.savedItems are changed together so they stay equal.
			// For example, gold 50 and price 20 leave 30 in both.
			itemAmounts[itemId]++;
			GameData.savedItems[itemId]++;
			itemAmounts[4] = gold - price;
			GameData.savedItems[4] = itemAmounts[4];
			shopChanged = true;
			shopTimer = 0;
			soundManager.play(28, false);
		} else {
			setSmogString(11);
		}
	}

	/**
	 * Build background twinkle stars
	 */
	public static void spawnBackgroundSprites(int baseY) {
		for (int index = 0; index < 20; ++index) {
			int r1 = MMain.random(10);
			int r2 = MMain.random(10);
			// The random numbers are drawn even for active sprites, which are left untouched.
			if (!twinkleSprites[index].active) {
				int x = popupOriginX - 450 + r1 * 100;
				// The row height comes from upgradeCostTable by index % 10. For example, index 12
				// reads entry 2, which is 5, so y is baseY - 500.
				int y = baseY - upgradeCostTable[index % 10] * 100;
				int speedX = (r1 + r2) % 10 - 5;
				int speedY = r2 % 5 * 5 + 10;
				twinkleSprites[index].spawn(x, y, speedX, speedY, index % 5);
			}
		}
	}

	/**
	 * Returns the unit in the given slot to its pending list.
	 */
	private void releaseUnit(int slot) {
		// Slot numbers are zero-based here, while slotKinds keeps entry 0 apart, so slot 0 maps to
		// slotKinds[1].
		byte kind = this.slotKinds[slot + 1];
		if (kind != -1) {
			if (slot < 100) {
				for (int i = 0; i < this.pendingSlots.length; ++i) {
					// The unit goes back to the first pending entry whose GameData.slotUnits kind
					// matches, and unitCount drops only if one matches.
					if (kind == GameData.slotUnits[i]) {
						this.pendingSlots[i] = (byte) kind;
						this.slotKinds[slot + 1] = -1;
						--unitCount;
						break;
					}
				}
			} else {
				// Slot numbers of 100 or more clear slotKinds[5] and reset lastEvent, and
				// unitCount is left unchanged.
				lastEvent = -1;
				this.slotKinds[5] = -1;
			}
		}
	}

	/**
	 * Show smog message
	 */
	private void setSmogString(int id) {
		// Restarting the timer at 1 replaces any toast already showing.
		toastTimer = 1;
		this.toastId = id;
	}

	private void setUnitCreate(int ik) {
		keyIndex = (byte) ik;
		byte kind = slotKinds[keyIndex];
		// A selectedSlot above -1 means an item is armed. Using it consumes one unit of it, and
		// the slot's cooldown decides which check applies.
		if (selectedSlot > -1) {
			// keyIndex indexes slotKinds directly, without the +1 shift used by releaseUnit.
			if (cooldowns[keyIndex] == 0) {
				if (onMenuKey(kind)) {
					itemAmounts[selectedSlot]--;
					GameData.savedItems[selectedSlot]--;
					if (selectedSlot == 3) {
						// Item 3 raises by unitStats[kind][9] * 6 - 4. For example, 2 gives 8.
						tryBuyUpgrade((int) kind, GameData.unitStats[kind][9] * 6 - 4);
					} else {
						tryBuyUpgrade((int) kind, 1);
						eventKeys[keyIndex] = (byte) selectedSlot;
					}
					updateSlots(true);
					selectedSlot = -1;
				}
			} else if (canPass(kind)) {
				itemAmounts[selectedSlot]--;
				GameData.savedItems[selectedSlot]--;
				eventKeys[keyIndex] = (byte) selectedSlot;
				updateSlots(true);
				selectedSlot = -1;
			}
			// moveX counts every attempt with an armed item, whether or not the item was used.
			moveX++;
		}
		else if (canSummon(kind)) {
			tryBuyUpgrade((int) kind, 1);
			// During tutorial step 0, summoning advances the tutorial turn state.
			if (MMain.tutorialStep == 0) {
				if (kind == 0) {
					setTurnState(false, 2);
				} else if (kind == 1 && lastMenuIndex < 4) {
					if (rageCount < 3) {
						setTurnState(true, 3);
					} else {
						setTurnState(false, 3);
					}
				}
			}
		}

	}

	/**
	 * Find enemy/boss target distance
	 */
	public int findTarget(int xx, byte cc, byte hp, int minRange, int maxRange) {
		// Returns the distance to the first target found in range, or -1 if none qualifies. The
		// loops stop at the first match in array order, so this is not necessarily the nearest
		// target. A cc other than 0 or 1 always gives -1.
		int minDist = -1;

		// Side 0 looks to the right of xx. Barriers on side 2 or 3 are checked before any enemy,
		// so a barrier in range hides enemies behind it.
		if (cc == 0) {
			// Barriers first
			boolean bossOK = false;
			for (int index = 0; index < effectCount; ++index) {
				if (effects2[index].active && effects2[index].hp > 0 && (effects2[index].side == 2 || effects2[index].side == 3)) {
					// While bossReady is set, barriers of kind 0 are passed over; otherwise any
					// live barrier counts.
					if (bossReady) {
						if (effects2[index].kind != 0) {
							// The barrier's left edge is the one facing this side. For example, x
							// 300 and width 40 give an edge at 280.
							int edgeX = effects2[index].x - effects2[index].width / 2;
							// Attackers 18 and 58 never stop at barriers and always fall through
							// to the enemy search.
							if (edgeX <= xx + maxRange && hp != 18 && hp != 58) {
								bossOK = true;
								minDist = Math.abs(edgeX - xx);
								break;
							}
						}
					} else {
						int edgeX = effects2[index].x - effects2[index].width / 2;
						if (edgeX <= xx + maxRange && hp != 18 && hp != 58) {
							bossOK = true;
							minDist = Math.abs(edgeX - xx);
							break;
						}
					}
				}
			}
			// Then enemies
			if (!bossOK) {
				for (int index = 0; index < enemyCount; ++index) {
					if (enemies[index] != null && enemies[index].alive) {
						// Enemy kind 21 is never a target on this side.
						if (enemies[index].kind != 21) {
							int targetX = enemies[index].getPosX();
							// The far limit gets an extra 45 pixels beyond maxRange. For example,
							// xx 100, minRange 10 and maxRange 60 accept targets from 110 to 205.
							if (xx + minRange <= targetX && targetX <= xx + maxRange + 45) {
								byte targetKind = enemies[index].kind;
								// Attacker 18 marks a kind 71 enemy as targeted and stops. For any
								// other kind, the -1 below only holds unless a later rule in this
								// pass sets a distance.
								if (hp == 18) {
									if (enemies[index].kind == 71) {
										enemies[index].setTargeted(true);
										minDist = Math.abs(targetX - xx);
										break;
									}
									// Resetting to -1 here means an earlier candidate's distance
									// never survives a rejection.
									minDist = -1;
								}
								// Kinds 53 and 72 can only be hit by attacker 58 or while their
								// mode is 1.
								if (targetKind != 53 && targetKind != 72) {
									if (targetKind == 55) {
										if (hp == 18 || hp == 19 || hp == 59) {
											minDist = Math.abs(targetX - xx);
											break;
										}
										minDist = -1;
									} else if (targetKind == 52) {
										if (hp == 5 || hp == 6 || hp == 7 || hp == 19 || hp == 57 || hp == 59 || hp == 100) {
											minDist = Math.abs(targetX - xx);
											break;
										}
										minDist = -1;
									} else if (enemies[index].airborne) {
										if (hp == 58 || hp == 59) {
											minDist = Math.abs(targetX - xx);
											break;
										}
										minDist = -1;
									} else if (hp != 13 && hp != 14 && hp != 15) {
										// Attacker 102 only hits enemies with moveType 2 or
										// actionState 9. Attackers 13 to 15, in the branch below,
										// only hit enemies whose moveType is not 2.
										if (hp == 102) {
											if (enemies[index].moveType == 2 || enemies[index].actionState == 9) {
												minDist = Math.abs(targetX - xx);
												break;
											}
										} else {
											minDist = Math.abs(targetX - xx);
											break;
										}
									} else if (enemies[index].moveType != 2) {
										minDist = Math.abs(targetX - xx);
										break;
									}
								} else if (hp == 58) {
									minDist = Math.abs(targetX - xx);
									break;
								} else if (enemies[index].mode == 1) {
									minDist = Math.abs(targetX - xx);
									break;
								} else {
									minDist = -1;
								}
							}
						}
					}
				}
			}
		} else if (cc == 1) {
			// Barriers first
			boolean bossOK = false;
			// Side 1 looks to the left. It uses barriers on side 1 or 3 and their right edge.
			// Unlike side 0, barrier hp is not checked here.
			for (int index = 0; index < effectCount; ++index) {
				if (effects2[index].active && (effects2[index].side == 1 || effects2[index].side == 3)) {
					int edgeX = effects2[index].x + effects2[index].width / 2;
					// These attacker kinds ignore barriers and go straight to the unit search.
					if (xx - maxRange <= edgeX && hp != 38 && hp != 71 && hp != 49 && hp != 52 && hp != 55 && hp != 80) {
						bossOK = true;
						minDist = Math.abs(edgeX - xx);
						break;
					}
				}
			}
			// Then the player's units
			if (!bossOK) {
				// The search covers the first enemyNum entries of bullets, which hold the player's
				// units.
				for (int index = 0; index < enemyNum; ++index) {
					if (bullets[index] != null && bullets[index].alive) {
						int targetX = bullets[index].getPosX();
						// This mirrors the side 0 window, with the extra 45 pixels on the left.
						// For example, xx 500, minRange 10 and maxRange 60 accept positions from
						// 395 to 490.
						if (xx - maxRange - 45 <= targetX && targetX <= xx - minRange) {
							byte targetKind = bullets[index].kind;
							// Unit kind 0 can only be hit by attacker 71.
							if (targetKind == 0) {
								if (hp == 71) {
									minDist = Math.abs(targetX - xx);
									break;
								}
							} else if (hp == 53 || hp == 72) {
								if (targetKind == 16 || targetKind == 102) {
									minDist = -1;
								} else if (targetKind != 17) {
									if (57 <= targetKind && targetKind <= 60) {
										minDist = -1;
									} else {
										minDist = Math.abs(targetX - xx);
										break;
									}
								} else if (!bullets[index].airborne) {
									minDist = Math.abs(targetX - xx);
									break;
								}
							} else if (hp == 51) {
								if (16 <= targetKind && targetKind <= 19) {
									if (!bullets[index].airborne) {
										minDist = Math.abs(targetX - xx);
										break;
									}
								}
							} else if (!bullets[index].airborne) {
								minDist = Math.abs(targetX - xx);
								break;
							} else {
								minDist = -1;
							}
						}
					}
				}
			}
		}
		return minDist;
	}

}
