package com.melnetix.nakedking_orcVer;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// This file holds one section of the GameScene class: menu handling, stage setup,
// monster and sprite loading, dialog text reading, and saving and ranking logic.
// The other sections declare the rest of the class.
public class GameScene extends BaseView
{
	static byte gameMode;
	static final int[] unitCountTable;
	static final int[] cooldownTimers;
	static final boolean[] enemyDead;
	Bitmap[] menuImages;
	Bitmap[] battlePngData;
	Bitmap backgroundImage;
	Bitmap[] buttonImages;
	Sprite[] currentTasks;
	char[] scriptText;
	int lineIndex;
	MMain game;
	int inputDelay;
	boolean stageLocked;
	int panelOffsetY;
	byte moveSpeed;
	int posEndScreen;
	int scoreBonus;
	byte stageArea;
	int floorIndex;
	int currentStage;
	byte screenMode;
	byte kingType;
	byte kingLevel;
	byte imageSet;
	int goldCount;
	int animTimer;
	int transitionDelay;
	int selectedSlot;
	int animFrame2;
	int animFrameMax;
	boolean bossActive;
	boolean canSpawn;
	int earnedScore;
	int stageRating;
	int bestStageRating;
	int elapsedTime;
	int lastMenuIndex;
	boolean gameOver;
	byte waveIndex;
	int aquarianInitTimer;
	/** 몬스터 스프라이트 재활용 통 */
	Sprite[][] enemyPool;
	Sprite[][] gridB;
	Sprite[][] gridC;
	byte[] bufferA;
	byte[] bufferB;
	byte[] bufferC;
	int cacheCountA;
	int cacheCountB;
	int cacheCountC;
	int menuStep;
	int activeTurn;
	int turnTimer;
	byte unlockedId;
	int coinCount;
	int towerItemGain;
	char[] textBuffer;
	byte cueType;
	AnimatedSprite[] animations;
	byte[] mapData;
	int spawnCount;
	int boardRow;
	int monsterReach;
	char[] dialogueTx;
	boolean battleStarted;
	byte buildTab;
	int waveTimer;
	boolean bonusShown;
	boolean resultShown;
	boolean bonusDoneA;
	boolean bonusDoneB;
	int activeUnitIndex2;
	int frameIdx;
	int exitIndex;
	int selectedLineIdx;
	int killCount;
	byte lastMove;
	byte monsterRange;
	byte stageStep;
	int boardLeft;
	int boardTop;
	int boardX;
	int boardY;
	AnimatedSprite activePopup;
	int listCount;
	int listScroll;
	int rankLimit;
	ArrayList<String> listItems;
	int posMenu;
	int showBreak;
	boolean closedHelp;
	int textPos;
	int lineLen;
	byte pendingAction;
	byte lastAction2;
	boolean inMenu;
	boolean hasBonus;
	byte menuMode;
	byte kingMoveTarget;
	byte stateFlag;
	int kingEnterCooldown;
	int kingAnim;
	int menuPage;
	byte subMenuCursor;
	int subMenuScroll;
	int resultValue;
	int heroLabelIndex;
	byte keyIndex;
	public byte mode2;
	GameUnit[] units;
	StageManager stageManager;
	GameUnit selectedUnit;
	InfoCard[] effects;
	Bitmap[] bossFrames;
	Bitmap[] effectBitmaps2;
	Bitmap[] bannerBitmaps;
	Bitmap[] frameImages;
	Paint paint2 = new Paint();
	Matrix matrix = new Matrix();
	Bitmap[] frameBitmaps2 = null;
	char[] txLine = null;
	int[] itemCount = new int[6];
	final int[] giftBox = new int[4];
	int[] animDelays = new int[3];
	final byte[] btnList = new byte[6];
	final int[] gageMax = new int[5];
	final byte[] eventKeys = { -1, -1, -1, -1, -1, -1 };
	boolean[] cursorChkList = new boolean[6];
	boolean[] enabledFlags;

	public void addItem(byte type, int amount) {
		itemCount[type] += amount;
		// Item type 4 is counted separately. Other types feed giftBox, which has four entries, so
		// only types 0 to 4 are accepted.
		if (type == 4) {
			towerItemGain += amount;
		}
		else {
			giftBox[type] += amount;
		}
	}

	public boolean canPass(byte key) {
		boolean canSummon = false;
		// Returns true only when the coin count is below heroLabelIndex, the key is valid, and no
		// event key is set for keyIndex.
		if (coinCount >= heroLabelIndex) {
			if (!kingHelpVisible) {
				setKingHelp(10);
			}
		}
		else {
			// Keys 0, 16, 17 and any key of 100 or more cannot be used.
			if (key != 0 && key != 16 && key != 17 && key < 100) {
				if (eventKeys[keyIndex] >= 0) {
					selectedSlot = -1;
				}
				else {
					canSummon = true;
				}
			}
			else {
				if (!kingHelpVisible) {
					setKingHelp(9);
				}
				selectedSlot = -1;
			}
		}
		return canSummon;
	}

	public void startStage(int page) 
	{

		// Only the first flag stays enabled after a stage starts.
		for (int i = 0; i < enabledFlags.length; i++){
			enabledFlags[i] = false;
		}
		enabledFlags[0] = true;

		inMenu = true;
		menuMode = 0;

		this.menuPage = page;

		stateFlag = 0;

		kingAnim = 0;

		kingEnterCooldown = 460;
		kingMoveTarget = screenMode;
		kingHelpVisible = false;
		kingHelpTimer = 0;

		// The collector runs before the 39 interface images are loaded.
		System.gc(); 

		battlePngData = MMain.loadImages("ui_su", 39);

		soundManager.reset();
	}

	public void setMode(byte mode) {
		mode2 = mode;
	}

	@Override
	public void onSpecialKey(int key) {
	}

	public void saveResults() {
		if (gameMode == 0) {
			if (currentStage > MMain.highestStage) {
				MMain.highestStage = (byte)currentStage;
			}

			if (bossActive) {
				// A boss clear fills only the first reward slot not yet set to 1.
				for (int i = 0; i < gameData.rewardSlots.length; i++) {
					if (gameData.rewardSlots[i] != 1) {
						gameData.rewardSlots[i] = 1;
						break;
					}
				}
			}

			// 점수 저장
			MMain.totalScore += earnedScore;
		}
		else if (gameMode == 2) {

			// The best floor is saved only on multiples of 5. Floor 15 is stored, but floor 17 is
			// not.
			if (floorIndex % 5 == 0) {
				MMain.bestFloor = (byte)floorIndex;
			}

			// 점수 저장
			MMain.totalScore += earnedScore;
		}

		// Ratings are updated only in modes 0 and 3. Mode 4 adds a tenth of the earned score
		// instead.
		if (gameMode != 0 && gameMode != 3){
			if (gameMode == 4) {
				MMain.totalScore += earnedScore / 10;
			}
		}
		else if (stageRating > bestStageRating) {
			// Stages are numbered from 1, so stage 1 is stored at index 0. Ratings are only
			// raised, never lowered.
			gameData.stageRatings[currentStage - 1] = (byte)stageRating;

			if (gameMode == 3) {
				// The score is divided before it is multiplied. For example, earned 500 with
				// rating 3 over a best of 1 gives 500 / 5 × 2 = 200.
				MMain.totalScore += earnedScore / 5 * (stageRating - bestStageRating);
			}
		}

		MMain.savedArea = stageArea;
		MMain.savedResult = resultValue;

		for (int i = 0; i < itemCount.length; i++) {
			gameData.items[i] = itemCount[i];
		}
		MMain.log("RESULT=================2===========" + itemCount[4]);

		// Slot 0 is skipped because initStage always sets it to 0. The gauge for slot i is read
		// from gageMax[i - 1].
		for (int i = 1; i < btnList.length; i++) {
			int btnType = btnList[i];

			if (btnType > 0) {
				// the last slot stores its value in the special list, offset by 100
				if (i == btnList.length - 1) {
					gameData.specialGauges[btnType - 100] = gageMax[i - 1];
				}
				else {
					gameData.unitGauges[btnType] = gageMax[i - 1];
				}
			}
		}

		// gameData must be filled before it is written, so these calls stay last.
		saveGameData();

		writeItemData(true);

	}
	public boolean onMenuKey(byte key)
	{
		boolean canSummon = false;

		if (key != 0 && key != 16 && key != 17 && key < 100) {
			if (eventKeys[keyIndex] >= 0) {
				selectedSlot = -1;
			}
			else {
				canSummon = canSummon(key);
			}
		}
		else if (!kingHelpVisible) {
			// Key 0 presses are counted while no help is shown. The fifth press shows help 12, and
			// every other press shows help 9.
			if (key == 0) {	
				aquarianInitTimer++;
			}
			if (aquarianInitTimer == 5) {
				setKingHelp(12);
			}
			else {
				setKingHelp(9);
			}
			selectedSlot = -1;
		}

		return canSummon;
	}
	protected void initStage() {
		// DESCRIPTION battle 전역변수 초기화
		screenMode = 1;

		stageStep = 0;

		lastAction2 = -1;

		waveIndex = 0;
		waveTimer = 0;
		buildTab = 0;

		panelOffsetY = -menuState;

		moveSpeed = 3;

		stageLocked = false;
		battleStarted = false;
		bonusShown = false;
		resultShown = false;

		bonusDoneA = false;
		bonusDoneB = false;

		lastMove = -1;

		activeUnitIndex2 = 0;
		frameIdx = 0;

		killCount = 0;
		spawnCount = 0;
		turnTimer = 0;
		activeTurn = -1;

		// The multiplication comes first to keep precision. For example, 600 × 5 / 6 = 500.
		boardLeft = frameCounter * 5 / 6;
		boardTop = menuState * 7 / 8;

		boardX = popupOriginX - 380;

		btnList[0] = 0;

		boardRow = 4;

		// Items are copied from gameData here and written back in saveResults.
		for (int i = 0; i < itemCount.length; i++) {
			itemCount[i] = gameData.items[i];
		}

		// This must come after buildTab, boardX and itemCount are set, because the load reads
		// them.
		loadMonsterData();

		MMain.cleanUp();
	}

	@Override
	public void onKeyCode(int keyCode) {

		if (redrawNeeded) {
			return;
		}
		// Volume keys skip the input and transition delays. The value is kept between 0 and the
		// stream maximum.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 볼륨을 높인다 -최고치 일 경우 변동없음
			int currVolume = AudioControl.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (currVolume < AudioControl.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
				currVolume++;
			}
			AudioControl.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, currVolume,
					AudioManager.FLAG_SHOW_UI);
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 볼륨을 뚝 내린다
			int currVolume = AudioControl.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (currVolume > 0) {
				currVolume--;
			}
			AudioControl.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, currVolume,
					AudioManager.FLAG_SHOW_UI);
		}
		else if (inputDelay <= 1 && transitionDelay <= 1) {
			if (inMenu) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back closes the pending data first, then the help, and only then leaves the
					// menu or returns to page menuMode - 1.
					if (dataPending) {
						dataPending = false;
					}
					else if (closedHelp) {
						closedHelp = false;
					}
					else {
						switch (menuMode){
							case 0:
								inMenu = false;
								break;
							default:
								startStage(menuMode - 1);
								break;
						}
					}
				}
			}
			else if (screenMode == 6) {
				if (keyCode == KeyEvent.KEYCODE_MENU && goldCount > 50) {
					if (gameMode == 1) {
						MMain.showScreen(gameInstance.resultScene, -1);
					}
					else {
						setState2((byte)7);
					}
				}
			}
			else if (screenMode == 3) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (dataPending) {
						for (int i = 0; i < enabledFlags.length; i++) {
							enabledFlags[i] = false;
						}
						enabledFlags[0] = true;
						if (goldCount > 70) {
							dataPending = false; 
						}
					}
					else {
						if (currentStage == 36) {
							tryBuyUpgrade(13, 0);
						}
					}
				}
			}
			else if (screenMode == 4) {
				// Each press needs animTimer to reach 20, then resets it to 1. Cues advance 0 → 3
				// (boss with kingLevel below 6) → 1 → 2 → exit.
				if (keyCode == KeyEvent.KEYCODE_MENU && animTimer >= 20) {
					if (cueType == 0) {
						if (bossActive && kingLevel < 6) {
							cueType = 3;
						}
						else {
							cueType = 1;
						}
						animTimer = 1;
						menuStep = 0;
					}
					else if (cueType == 3) {
						cueType = 1;
						animTimer = 1;
						menuStep = 0;
					}
					else if (cueType == 1) {
						cueType = 2;
						animTimer = 1;
						menuStep = 0;
					}
					else if (cueType == 2) {
						if (MMain.bonusEnabled) {
							// the roll is made, but either outcome shows the bonus
							boolean showBonus;
							if (MMain.random(10) < 3) {
								showBonus = true;
							}
							else {
								showBonus = true;
							}
							if (showBonus) {
								MMain.bonusActive = false;
								MMain.bonusType = -1;
								if (gameMode != 0 && gameMode != 2) {
									gameInstance.setStep(0);
									setState2((byte)5);
								}
								else {
									cueType = 5;
									MMain.bonusType = MMain.random(4);
								}
							}
							else {
								gameInstance.setStep(0);
								setState2((byte)5);
							}
						}
						else {
							setState2((byte)5);
						}
					}
				}
			}
			else if (screenMode == 0) {
				if (animFrame2 >= animFrameMax && keyCode == KeyEvent.KEYCODE_MENU) {
					if (hasBonus) {
						canSpawn = true;
					}
					else {
						canSpawn = true;
					}
				}
			}
			else if (screenMode == 11) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					startTurn();
					setTimer(0);
				}
			}
			else if (screenMode == 1) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (dataPending) {
						dataPending = false; 
					}
					else {
						// Each tutorial runs once per stage, marked by bonusDoneA or bonusDoneB.
						// It reloads the monster panel and ends the key handling.
						if (gameData.tutorialFlags[0] == 0 && !bonusDoneA) {
							tryBuyUpgrade(3, 0);
							bonusDoneA = true;
							buildTab = 1;
							selectedLineIdx = 0;
							for (int i = 0; i < cursorChkList.length; i++) {
								cursorChkList[i] = false;
							}
							loadMonsterData();
							return;
						}
						if (gameData.tutorialFlags[1] == 0 && !bonusDoneB) {
							if (MMain.highestStage > 21) {

								tryBuyUpgrade(22, 0);
								bonusDoneB = true;
								buildTab = 1;
								selectedLineIdx = 1;
								for (int i = 0; i < cursorChkList.length; i++) {
									cursorChkList[i] = false;
								}
								loadMonsterData();
								return;
							}
							tryBuyUpgrade(20, 1);
						}
						else {
							tryBuyUpgrade(20, 1);
						}
					}
				}
			}
			else {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// After game over, Back closes only the open card. Otherwise it returns to
					// stage page 0.
					if (gameOver) {
						effects[lastMenuIndex].phase = 0;
						gameOver = false;
					}
					else{
						startStage(0);
						setTimer(2);

						setTurnState(false, 2);
					}
				}
			}
		}
	}

	protected void loadPlayerImages() {
		// The array is made once and refilled on each call. Each image set has two player images.
		if (frameBitmaps2 == null) {
			frameBitmaps2 = new Bitmap[2];
		}
		for (int i = 0; i < 2; i++) {
			frameBitmaps2[i] = MMain.loadImage(ResourceTable.playerImageNames[imageSet][i]);
		}
	}

	public boolean unlock(int level) { 

		boolean flag1, flag2, flag3;

		flag1 = (unitCountTable[level] == 1);

		// 활성화한 적 없음
		flag2 = (cooldownTimers[level] == 0);

		// 0~1은 항상 통과
		flag3 = (level < 2) ? true : !enemyDead[level];

		// Each level can be unlocked once, since both flags are set on success. Levels 0 and 1
		// ignore the enemyDead check.
		if (flag1 && flag2 && flag3) {
			cooldownTimers[level] = 1;
			enemyDead[level] = true;
			// The id is offset by 57, so level 3 gives 60.
			unlockedId = (byte)(57 + level);

			return true;
		}
		else {
			return false;
		}
	}

	public char[] getCurDlg() {
		char[] line = null;
		txLine = null;
		System.gc();
		lineLen = 0;
		lineIndex = 0;
		// a line ends at '\n'; '@' at the line start marks the end of the script
		while (scriptText[textPos + lineLen] != '\n') {
			if (scriptText[textPos] == '@') {
				return line;
			}
			lineLen++;
		}
		txLine = new char[lineLen];
		System.arraycopy(scriptText, textPos, txLine, 0, lineLen);
		textPos += lineLen + 1;
		line = txLine;
		return line;
	}

	public Sprite[] loadSpriteSet(byte type, int index) {
		Sprite[] frames;

		Sprite[][] arrEnemyLoad = enemyPool;
		byte[] bufferA2 = bufferA;
		int cacheCountA2 = cacheCountA;
		// The scan covers one slot past the filled entries. New sprites go into slot cacheCountA.
		// Entries are never evicted, so the arrays need room for every distinct index used in a
		// stage.
		for (int i = 0; i < cacheCountA2 + 1; i++) {
			if (bufferA2[i] == index) {
				frames = arrEnemyLoad[i];
				return frames;
			}
		}

		frames = MMain.loadSprite("msl" + index);
		arrEnemyLoad[cacheCountA2] = frames;
		bufferA2[cacheCountA2] = (byte)index;

		cacheCountA++;
		return frames;
	}

	public byte toDirection(int arrow) {
		byte currentDir;
		if (arrow == KeyEvent.KEYCODE_DPAD_UP) {
			currentDir = 2;
		}
		else if (arrow == KeyEvent.KEYCODE_DPAD_DOWN) {
			currentDir = 3;
		}
		else if (arrow == KeyEvent.KEYCODE_DPAD_LEFT) {
			currentDir = 1;
		}
		else {
			// Any key that is not up, down or left, including right, maps to 0.
			currentDir = 0;
		}

		return currentDir;
	}

	public void loadMonsterData() {
		exitIndex = 0;
		int monsterIndex;

		if (buildTab == 0) { 
			// buildTab 0 reads a regular unit from the slot list. Other tabs use special entries,
			// which are numbered from 100.
			monsterIndex = (byte)(activeUnitIndex2 = gameData.unitSlots[selectedLineIdx]);
			boardY = popupOriginY;
		}
		else {
			monsterIndex = activeUnitIndex2 = selectedLineIdx + 100;
			boardY = popupOriginY;
		}

		pendingAction = -1;

		try {
			if (monsterIndex > 0)
			{
				if (buildTab == 0)
					pendingAction = gameData.monsterPairs[(monsterIndex - 1) * 2];

				// The old frames are released before the collector runs, so they can be reclaimed
				// before the new animation is loaded.
				mapData = null;
				currentTasks = null;
				activePopup = null;
				System.gc();

				for (int i = 0; i < animDelays.length; i++) {
					animDelays[i] = 0;
				}

				if (buildTab == 0) {
					// mapData를 모조리 -1로 채운다
					mapData = new byte[10 * 10];
					for (int i = 0; i < mapData.length; i++) {
						mapData[i] = -1;
					}
					byte[] buffer;

					// row 1 repeated four times, then row 0, then row 2 if present
					byte[][] buffer2 = gameData.mapPatterns[monsterIndex];
					int gap = 0;
					buffer = buffer2[1];
					for (int i = 0; i < buffer.length * 4; i++) {
						mapData[gap] = buffer[i % buffer.length];
						gap++;
					}

					buffer = buffer2[0];
					for (int i = 0; i < buffer.length; i++) {
						mapData[gap] = buffer[i];
						gap++;
					}
					buffer = buffer2[2];
					if (buffer[0] != -1) {
						for (int i = 0; i < buffer.length; i++) {
							mapData[gap] = buffer[i];
							
							gap++;
						}
					}

					dialogueTx = dialogueStrings[monsterIndex - 1].toCharArray();

				}
				else {
					mapData = gameData.specialMaps[monsterIndex - 100];
				}

				frameIdx = 0;

				if (monsterIndex == 19 && gameData.skinFlags[0]==1) {
					currentTasks = MMain.loadAnimation(ResourceTable.skinNames[0], gameData.skinFrames[0],
							gameData.monsterStats[monsterIndex][1]);
				}
				else if (monsterIndex == 20 && gameData.skinFlags[1]==1) {
					currentTasks = MMain.loadAnimation(ResourceTable.skinNames[1], gameData.skinFrames[1],
							gameData.monsterStats[monsterIndex][1]);
				}
				else if (monsterIndex == 12 && gameData.skinFlags[2]==1) {
					currentTasks = MMain.loadAnimation(ResourceTable.skinNames[2], gameData.skinFrames[2],
							gameData.monsterStats[monsterIndex][1]);
				}
				else if (monsterIndex == 8 && gameData.skinFlags[3]==1) {
					currentTasks = MMain.loadAnimation(ResourceTable.skinNames[3], gameData.skinFrames[3],
							gameData.monsterStats[monsterIndex][1]);
				}
				else if (monsterIndex == 10&& gameData.skinFlags[3]==1) {
					currentTasks = MMain.loadAnimation(ResourceTable.skinNames[4], gameData.skinFrames[4],
							gameData.monsterStats[monsterIndex][1]);
				}
				else if (monsterIndex == 7 && gameData.skinFlags[4]==1) {
					currentTasks = MMain.loadAnimation(ResourceTable.skinNames[5], gameData.skinFrames[5],
							gameData.monsterStats[monsterIndex][1]);
				}
				else {
					currentTasks = MMain.loadAnimation("mon_m" + monsterIndex + "_", gameData.monsterFrames[monsterIndex],
							gameData.monsterStats[monsterIndex][1]);
				}

				activePopup = new AnimatedSprite( 
						currentTasks, 
						0, true, 0, false, 0);

				if (buildTab == 0)
					activePopup.setOffsetX(boardX - 10);
				else 
				{
					if (monsterIndex == 104) {
						activePopup.setOffsetX(boardX + 80);
					}
					else {
						activePopup.setOffsetX(boardX + 10);
					}
				}
				activePopup.setOffsetY(boardY - 30);
			}
			else {
				// An index of 0 or below is an empty slot: no popup is shown, and dialog entry 20
				// is used.
				activePopup = null; 
				dialogueTx = dialogueStrings[20].toCharArray();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		// This also runs after an index error was caught above, so the stats row must exist for
		// every positive index.
		if (monsterIndex > 0) {
			monsterRange = gameData.monsterStats[monsterIndex][12];
			// Reach grows by 25 per point of stat 8, starting from 75. For example, a stat of 2
			// gives 2 × 25 + 75 = 125.
			monsterReach = gameData.monsterStats[monsterIndex][8] * 25 + 75;
		}
	}

	public Bitmap[] getBitmaps(byte type) {
		Bitmap[] images;
		switch (type) {
			case 0:
				images = bossFrames;
				break;
			case 1:
				images = effectBitmaps2;

				break;
			case 2:
				images = bannerBitmaps;
				break;
			case 3:
				images = frameImages;
				break;
			default:
				images = null;
		}
		return images;
	}

	public Sprite[] getMonsterSprite(byte position, int msgId) {

		Sprite[] frames = null;

		/** 몬스터 스프라이트 재활용 통 */
		Sprite[][] arrEnemyLoad = null;

		byte[] bufferB2 = null;

		int cacheCountB2 = 0;

		// Only positions 1 and 2 have a cache, so position must be one of those two. Each position
		// keeps its own array and its own count.
		if (position == 1) {
			arrEnemyLoad = gridB;
			bufferB2 = bufferB;
			cacheCountB2 = cacheCountB;
		}
		else if (position == 2) {
			arrEnemyLoad = gridC;
			bufferB2 = bufferC;
			cacheCountB2 = cacheCountC;
		}

		for (int i = 0; i < cacheCountB2 + 1; i++) {
			if (bufferB2[i] == msgId) {
				frames = arrEnemyLoad[i];
				return frames;
			}
		}

		int unlockIndex = msgId;

		if (unlockIndex == 19 && gameData.skinFlags[0] == 1) {
			frames = MMain.loadAnimation(ResourceTable.skinNames[0], gameData.skinFrames[0],
					gameData.monsterStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else if (unlockIndex == 20 && gameData.skinFlags[1]==1) {
			frames = MMain.loadAnimation(ResourceTable.skinNames[1], gameData.skinFrames[1],
					gameData.monsterStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else if (unlockIndex == 12 && gameData.skinFlags[2]==1) {
			frames = MMain.loadAnimation(ResourceTable.skinNames[2], gameData.skinFrames[2],
					gameData.monsterStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else if (unlockIndex == 8 && gameData.skinFlags[3]==1) {
			frames = MMain.loadAnimation(ResourceTable.skinNames[3], gameData.skinFrames[3],
					gameData.monsterStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else if (unlockIndex == 10&& gameData.skinFlags[3]==1) {
			frames = MMain.loadAnimation(ResourceTable.skinNames[4], gameData.skinFrames[4],
					gameData.monsterStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else if (unlockIndex == 7 && gameData.skinFlags[4]==1) {
			frames = MMain.loadAnimation(ResourceTable.skinNames[5], gameData.skinFrames[5],
					gameData.monsterStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else {
			frames = MMain.loadAnimation("mon_m" + msgId + "_", gameData.monsterFrames[msgId],
					gameData.monsterStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}

		bufferB2[cacheCountB2] = (byte)msgId;

		if (position == 1) {
			cacheCountB++;
		}
		else if (position == 2) {
			cacheCountC++;
		}

		return frames;
	}

	public void openSubMenu() {
		menuMode = 5;
		subMenuCursor = 0;
		stateFlag = 0;
		subMenuScroll = 0;
	}

	public void setList() {
		menuMode = 1;
		listScroll = 0;
		listCount = 0;
		listItems = null;
		listItems = new ArrayList<String>();
		try {
			JSONObject jsonObj = new JSONObject(currentText); // string -> json
			JSONArray json_array = jsonObj.getJSONArray("rank"); // json 불러오기

			for(int i=0; i<json_array.length(); i++){
				listItems.add(json_array.getString(i));
			}

			// Each ranking row uses three strings of the flat "rank" array. For example, 9 strings
			// make 3 rows. If parsing fails, the list stays empty with a count of 0.
			listCount = json_array.length()/3;
			rankLimit = 4600;
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void addScore(int effGiftB) {
		gameData.items[4] += effGiftB;
		writeItemData(true); 
	}
	public Bitmap getImage(int idx) {
		// Any index outside the array gives null instead of an image.
		if (idx<0 || idx>=buttonImages.length) {
			return null;
		}
		return buttonImages[idx];
	}
	public void initBattle() {
		menuMode = 2;
		// Modes 2 and 4 use king type 1, and every other mode uses 0.
		boolean flag3 = (gameMode == 2 || gameMode == 4)? true : false;
		kingType = (byte)(flag3 ? 1 : 0);
		posMenu = posEndScreen = 0;	
		showBreak = 0; 
		closedHelp = false;	
		// showBreak counts the reward slots that are not zero.
		for (int i = 0; i < gameData.rewardSlots.length; i++) {
			if (gameData.rewardSlots[i] != 0x00) {
				showBreak++;
			}
		}
	}
}
