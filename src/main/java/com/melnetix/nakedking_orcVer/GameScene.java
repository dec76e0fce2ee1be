package com.melnetix.nakedking_orcVer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main gameplay scene.
 */
public class GameScene extends BaseView {
	static final byte PHASE_READY = 0;
	static final byte PHASE_PLAY = 1;
	static final byte PHASE_END = 2;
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
    /**
     * Indexed by pad button 0-3 while activeHeroKind is 16. A value of 1 means that button's skill
     * can be used; anything else shows a locked button.
     */
	static final int[] skillUnlocked;
	static final String[] chargePrompt;
	static final int[] coinPrices;
	static final byte[] unlockLevels;
	static final int[] starRowOffsets;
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
	char[] scoreDigits;
	int scoreValue;
	byte[] stageFlags;
	MMain mainActivity;
	int touchX;
	int touchY;
	int touchStartX;
	int touchStartY;
	int dragDistance;
	int stageTimer;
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
	int currentStage;
	byte[] unitLevels;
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
	int modeTimer;
	byte heroDir;
	int heroFrame;
	byte attackState;
	byte skillState;
	byte comboState;
	byte effectType;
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
	int buildingCount;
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
	boolean confirmShown;
	byte confirmType;
	byte confirmResult;
	int purchaseIndex;
	int lastEvent;
	int eventTimer;
	byte[] allyTypes;
	byte[] enemyTypes;
	byte[] bossTypes;
	int spawnDelay;
	int spawnCount;
	int spawnMax;
	int waveMax;
	int waveDelay;
	int lastMenuIndex;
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
	byte[] unlockedUnits;
	int unitMax;
	int unitLimit = 4;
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
	int pickTimer;
	int pickX;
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
	int starX;
	int starY;
	int missileCount;
	byte missileType;
	int touchMoveX;
	int touchMoveY;
	int allyCount;
	int enemyCount;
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
	int toastX;
	int toastY;
	int toastAlpha;
	public byte selectedWorld;
	public byte selectedStage;
	BattleItem[] itemSprites;
	Bitmap[] enemyFrames;
	Bitmap[] allyFrames;
	Bitmap[] bossFrames;
	Bitmap[] towerFrames;
	Bitmap[] itemFrames;
	Paint paint2 = new Paint();
	Matrix matrix = new Matrix();
    /**
     * Slots 0-3 are the counts shown on the four pad buttons and in the shop stock row. Slot 4 is
     * the coin count shown in the lobby, shop and menu. Counts are drawn only when above 0.
     */
	/**
	 * The displayed item amounts. They count up toward GameData.items and are written back to it
	 * when a pending action completes.
	 */
	int[] itemAmounts = new int[6];
	byte[] comboFlags = {-1, -1, -1, -1};
	char[] typedChars = null;
	int spinnerTicks = 0;
	boolean debugPrint = false;
	boolean debugLog = false;
    /**
     * drawContent reads only entries 0-5, one per summon slot, and compares them with
     * unitStats[id][9] * 6.
     */
	/**
	 * Entries 0 to 5 are player slot cooldowns and 6 to 26 are enemy spawn cooldowns. A value of 0
	 * means idle.
	 */
	final int[] cooldowns = new int[40];
    /**
     * Ids of 100 and above are items (level read from GameData.heroLevels[id - 100]); lower ids are units.
     * The battle bar shows all six entries and treats a negative id as an empty slot. The lobby
     * and the experience screen show only entries 1-5.
     */
	final byte[] slotKinds = new byte[6];
    /**
     * -1 means no buff icon above the slot; otherwise it is an index into buffImages.
     */
	final byte[] eventKeys = {-1, -1, -1, -1, -1, -1};
    /**
     * Compared with 0 and 3 when drawing the king cut-in and the result stars.
     */
	/**
	 * Static, so it is shared by every GameScene instance.
	 */
  static byte gameMode;
  Bitmap backgroundImage;
  Bitmap[] bodyBitmaps;
  byte[] equipSlots;
  MMain game;
  int pendingAction;
  byte levelIndex;
  int parTime;
  byte screenMode;
  byte kingType;
  int animTimer;
  int actionTimer;
  int scrollOffset;
  int enemyBaseX;
  int baseTargetX;
  boolean bossActive;
  int bonusBase;
  int scoreDisplay;
  int bonusLevel;
  int hitTimer;
  boolean rewardClaimed;
  byte subState;
  int hintKind;
  int subTimer;
  String timeText;
  String footerText;
  int bitmapMeta;
	/** 몬스터 스프라이트 재활용 통 */
  Sprite[][] missileFrameCache;
  Sprite[][] allyFrameCache;
  Sprite[][] enemyFrameCache;
  byte[] missileFrameIds;
  byte[] allyFrameKinds;
  byte[] enemyFrameKinds;
  int missileFrameCount;
  int allyFrameCount;
  int enemyFrameCount;
  byte cycleIndex;
  byte lastDir;
  int tallyStep;
  int tallyTimer;
  int lastHitX;
  int unlockIndex;
  int bonusPoints;
  byte fullBonus;
  int cycleLength;
  int pass;
  int cursor;
  Enemy[] enemies;
  BattleUnit[] allies;
  Enemy lastHitEnemy;
  BattleUnit lastHitAlly;
  InfoCard[] monsterCards;
  Sprite2 banner;
  Building[] buildings;
    /**
     * One entry per lobby unit card. -1 marks a card not placed in the deck; its icon is then
     * drawn gray and it never gets the tutorial pointer.
     */
	/**
	 * A 3-by-3 grid of unit keys, where -1 marks an empty cell.
	 */
  byte[] deckCards = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
  int[] cycleSequence = null;
    Bitmap[] uiImages;
    Bitmap[] buttonImages;
    Bitmap[] hudImages;
    Bitmap[] lobbyImages;
    Bitmap clearImage;
    Bitmap bonusImage;
    Bitmap bannerImage;
    Bitmap[] popupImages;
    Bitmap[] skillImages;
    Bitmap[] extraImages;
    Bitmap overlayImage;
    int loadedCount;
    Bitmap[] kingImages;
    Bitmap[] portraitImages;
    /**
     * Not read in drawContent.
     */
    Sprite[] actors;
    char[] textBuffer;
    int textLength;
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
    int animFrame;
    int[] orderList;
    int stageId;
    byte shakePattern;
    int shakeStep;
    byte mapMode;
    byte stageNumber;
    // 1 = scrolling forward, 0 = scrolling back, -1 = stopped
    byte direction;
    int sceneTimer;
    int outroCounter;
    int selectedSkill;
    int kingX;
    int tutorialScrollX;
    int tutorialIndex;
    boolean showTutorial;
    boolean timedMode;
    boolean specialPressed;
    int targetScore;
    int shownScore;
    int starCount;
    int selectedHero;
    boolean showConfirm;
    int eventTarget;
    int eventReward;
    String eventDescription;
    String eventHint;
    int itemLock;
    int heroSkillMode;
    int buffCount;
    byte shopTab;
    int lockedUnitId;
    int contentY;
    int guideStep;
    int guideTimer;
    int currentWave;
    int enemyKills;
    int earnedGold;
    int goldTotal;
    char[] storyText;
    int warningTimer;
    int cardPage;
    char[] descriptionText;
    boolean showPurchasePopup;
    boolean itemBought;
    boolean itemEquipped;
    byte bossPortrait;
    int pickupIndex;
    int textProgress;
    int selectedCard;
    byte rankIcon;
    byte lobbyPage;
    int previewX;
    int previewY;
    Bitmap[] upgradeImages;
    int selectedMap;
    int unlockedMaps;
    boolean showStageList;
    boolean showMessage;
    int menuHeight;
    Bitmap[] menuImages;
    byte upgradeMode;
    int upgradeTime;
    int upgradePoints;
    int totalWaves;
    int heroIndex;
    int selectedProduct;
    int noticeTimer;
    int noticeIndex;
    Bitmap[] effectImages;
    Bitmap[] buffImages;
    Bitmap[] itemImages;
    Bitmap[] cardImages;
    Bitmap[] iconImages;
    /**
     * Displayed values of the three lobby stat bars. They climb one step per drawn frame toward
     * the unit's stat and are capped per stat.
     */
    int[] statBars = new int[3];
    int shakeX = 0;
    int shakeY = 0;
    // Per gameMode: starting hero value, unit limit, attack power
	/**
	 * One row per gameMode. Column 1 is the base for heroLabelIndex.
	 */
    static final int[][] modeStats = {{20, 14, 2}, {30, 19, 3}, {30, 19, 3}, {25, 14, 2}, {30, 19, 3}, {20, 14, 2}};
    /**
     * Per pad button; 0 means ready. Drawn as a sweep against unitStats[button + 57][9] * 6.
     */
    static final int[] skillCooldowns;
    /**
     * Per pad button; while true the skill is drawn gray even when its cooldown is 0.
     */
    static final boolean[] skillActive;
    static final int[] enemyXOffsets;
    Bitmap[] monsterImages;
    Bitmap[] slotBitmaps;
    Bitmap[] specialItemImages;
    Bitmap badgeBitmap;
    Sprite[] spriteSet;
    Sprite[] loadedFrames;
    int dialogIndex;
    int fadeTimer;
    int scoreCounter;
    int comboCounter;
    boolean bossAlive;
    boolean introDone;
    byte[] dataBuffer;
    int comboCount;
    int blockCapacity;
    int blockCount;
    int stepCounter;
    int hitCounter;
    int missCounter;
    int cursorRow;
    int dungeonStage;
    byte stageVariant;
    byte kingLevel;
    byte hintMode;
    byte imageSet;
    byte weatherType;
    int actionCount;
    int actionStep;
    int moveY;
    int playerBaseX;
    int baseX3;
    int bossX;
    int playerCastleIndex;
    int enemyCastleIndex;
    int slotSpacing;
    byte[] slotTypes;
    int rewardCount;
    int bossRow;
    boolean bonusTaken;
    boolean canSpawn;
    boolean bossBattleFlag;
    boolean ended;
    byte[] monsterData;
    int bonusCoins;
    int bonusProgress;
    boolean isPaused;
    int activeHeroKind;
    int activeItemKind;
    int battleTime;
    int monsterCount;
    byte resourceMode;
    byte lastMove;
    int comboTimer;
    int menuStep;
    int finalCardType;
    byte cycleCount;
    int summonedCount;
    int useCount;
    int eventStep;
    int orderCount;
    int frozenCount;
    char[] messageChars;
    char[] lineBuf;
    boolean rareFlag;
    boolean buffFlag;
    int bannerCounter;
    int debuffTimer;
    int shakeElapsed;
    int zoneCount;
    AnimatedSprite[] blocks;
    byte panelIndex;
    int bonusItem;
    int dropDelay;
    boolean canRetry;
    boolean skipIntro;
    AnimatedSprite activePopup;
    int distance;
    int itemTotal;
    byte lastAction2;
    byte nextStage;
    int waitTime;
    int lastTime;
    boolean stageCleared;
    int elapsed;
    byte pendingSlot;
    int gold;
    int heroLabelIndex;
    int maxHp;
    int attackPower;
    int defense;
    boolean upgraded;
    int spawnCooldown;
    Actor cursor2;
    Sprite2[] auraSprites;
    Bitmap[] effectBitmaps2;
    /**
     * One amount per reward icon (icons[56] to icons[59]) on the result screen. Zero hides that
     * reward.
     */
    final int[] unitCounts = new int[4];
    /**
     * Drawn above each summon slot icon.
     */
    final byte[] slotCharges = {-1, -1, -1, -1, -1, -1};
    final int[] chargeBars = new int[5];
    /**
     * Experience gained per slot, lined up with slotKinds[1] to slotKinds[5]. The bar's maximum is
     * the same level * 10 + 50 used in the lobby.
     */
    final int[] chargeProgress = new int[5];
	char[] scriptText;
	int lineIndex;
	int inputDelay;
	boolean stageLocked;
	byte moveSpeed;
	int posEndScreen;
	int scoreBonus;
	byte stageArea;
	int transitionDelay;
	int scrollOffsetMax;
	int earnedScore;
	int bestStageRating;
	int elapsedTime;
	byte waveIndex;
	int aquarianInitTimer;
	int activeTurn;
	byte skillUnitKind;
	int towerItemGain;
	byte cueType;
	byte[] mapData;
	int boardRow;
	int monsterReach;
	boolean battleStarted;
	byte buildTab;
	boolean bonusShown;
	boolean resultShown;
	boolean bonusDoneA;
	boolean bonusDoneB;
	int frameIdx;
	int exitIndex;
	byte monsterRange;
	byte stageStep;
	int boardLeft;
	int boardTop;
	int boardX;
	int boardY;
	int listScroll;
	int rankLimit;
	ArrayList<String> listItems;
	int posMenu;
	int showBreak;
	boolean closedHelp;
	int textPos;
	int lineLen;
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
	public byte mode2;
	Bitmap[] bannerBitmaps;
	Bitmap[] frameImages;
    /**
     * Null skips the whole battle background. Layer 0 is the far strip and moves at a fifth of
     * scrollX; layer 1 is the ground strip and moves with scrollX.
     */
	Bitmap[] backgroundLayers = null;
	char[] txLine = null;
	boolean[] cursorChkList = new boolean[6];
	boolean[] enabledFlags;
	Bitmap[] frameBitmaps;
	Bitmap backgroundBitmap;
	Bitmap backgroundBitmap2;
	Bitmap frameBitmap;
	Bitmap[] battleBitmaps;
	boolean autoPlay;
	byte shakeType;
	int shakeFrame;
	byte scrollDirection;
	boolean finalStage;
	int lineCount;
	boolean isItemSel;
	int cursorCol;
	int cursorRow2;
	int savedCol;
	int savedRow;
	int shakeOffset;
	int baseY;
	int endTimer;
	int bonusHint;
	int bonusLabelIndex;
	boolean flashing;
	boolean finishedA;
	int selectedUnit;
	int cardCursor;
	byte dialogType;
	byte pendingItem;
	boolean panelSkipped;
	byte nextState;
	byte pendingReset;
	int limitTime = 460; // full height of the in-game menu panel: its four rows sit 115 apart
	int focusIndex2;
	byte comboPending;
	int bonusScore;
	Sprite2[] bullets2;
	Particle[] ambientSprites;
	Spark[] sparks;
	Bitmap[] digitImages;
	Bitmap[] layerBitmaps;
    /**
     * Paired with deckCards. The tutorial pointer appears only on a card that is both placed and
     * flagged new.
     */
	boolean[] activeSlots = new boolean[9];
    boolean flagA;
    int swipeDirTimer;
	Bitmap[] bodyFrames;
	Sprite[] sprites;
	byte[] unitQueue;
	int[] comboValues;
	int bonusCounter;
	int lastKey;
	boolean flagB;
	int cursorPosX;
	int cursorPosY;
	int pendingCommand;
	int unitCount;
	int costValue;
	boolean confirmPending;
	int focusIndex;
	int touchMoves;
	int selectedBuildIndex;
	boolean pauseFlag;
	float scaleX2;
	float scaleY2;
	float scaleAlpha;
	byte[] flags;

	int timerStart;
	int timerMark;
	int timerPaused; // 전체 타이머에서 일시중지되어있는 시간의 양
	Stage[] defenders;
	public byte netData;
	InfoCard[] infoCards;
	
	final static int MASS_ENEMY = 0x64; 
	static final int[] skillUnlockThresholds;
	int lCount;
	int bonusState;
	int kingHelp;
	byte difficultyLevel;
	int cardCount;
	int basicUnitCount;
	// Key state of the previous screen mode; setScreenMode clears it on every mode change.
	boolean keyHeld, keyPressed;
	int keyTimer;
	// Flying enemies of kind 71 keep this height, as high as the kind 55 flyers of addEnemy.
	static final int flyHeight = GameConstants.GROUND_Y - 200;

	static {
		// This gives default levels of {1, 1, 0, 0}.
		int[] levels = new int[4];
		levels[0] = 1;
		levels[1] = 1;
		skillUnlocked = levels;
		skillCooldowns = new int[4];
		int[] bonuses = new int[4];
		bonuses[2] = 1;
		bonuses[3] = 3;
		skillUnlockThresholds = bonuses;
		skillActive = new boolean[4];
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
		enemyXOffsets = offsets;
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
		starRowOffsets = rows;
	}

	public GameScene(Context context) {
		super(context);
		boolean[] flags = new boolean[5];
		// Only the first of the five tabs starts enabled.
		flags[0] = true;
		enabledFlags = flags;
		pauseFlag = false;
		scaleX2 = 0.0F;
		scaleY2 = 0.0F;
		scaleAlpha = 0.0F;
	}

	/**
	 * Starts the first inactive falling sprite, either rising from the floor or dropping from the top.
	 */
	private void spawnFallingSprite() {
		int index = 0;
		while (index < 20) {
			// Only the first inactive slot of the 20 is started per call, and nothing happens if
			// all are active.
			if (p_sp_snow[index].alive) {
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
			if (weatherType != 1 && weatherType != 3) {
				// index * 2 shifts sprites that draw the same r1 so they don't overlap.
				x = popupOriginX - 400 + r1 * 70 + index * 2;
				y = GameConstants.GROUND_Y - 20 - r1 * 2;
				speedY = -(r2 + 1);
			} else {
				x = popupOriginX - 500 + r1 * 120;
				y = -r1 * 10;
				speedY = r2 + 4;
			}
			// For example, r1 7 and r2 3 give (10 % 7) - 3 = 0, which means no sideways drift.
			int speedX = (r1 + r2) % 7 - 3;
			p_sp_snow[index].spawn(x, y, speedX, speedY, weatherType);
			break;
		}
	}

	/**
	 * Moves the picked unit into the first free slot, or warns when the slot limit is reached.
	 */
	private void equipPickedUnit() {
		if (GameData.g_units[cardCursor] > 0 && deckCards[cardCursor] != -1) {
			if (unitCount <= unitLimit) {
				// The search starts at 1 because slotKinds[0] is not filled from here. If no slot
				// is free, the unit stays pending without any message.
				for (int slot = 1; slot < slotKinds.length; slot++) {
					if (slotKinds[slot] == -1) {
						slotKinds[slot] = (byte) selectedUnit;
						deckCards[cardCursor] = -1;
						unitCount++;
						// GameData.unitSoundIds holds three bytes per unit, and the first is the sound to play.
						// A negative value means silence.
						byte sound = GameData.unitSoundIds[selectedUnit * 3];
						if (sound >= 0) {
							soundManager.play(sound, false);
						}
						if (MMain.stageProgress == 0) {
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
				cardCursor = 0;
				for (int i = 0; i < cursorChkList.length; i++) {
					cursorChkList[i] = false;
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
		// The guide overlay of step type shows while guideTimer counts up from 1; -1 hides it.
		guideTimer = lock ? 1 : -1;
		this.guideStep = type;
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

		// The level is the king level (the area), drawn as kingLevel + 1 on the lobby's stage
		// label. It is checked before the price, so a player below the level gets toast 3 even
		// with enough gold.
		if (kingLevel + 1 < requiredLevel) {
			setSmogString(3);
		} else if (gold >= price) {
			// The in-scene counts and GameData.g_itemCounts are changed together so they stay equal.
			// For example, gold 50 and price 20 leave 30 in both.
			itemAmounts[itemId]++;
			GameData.g_itemCounts[itemId]++;
			itemAmounts[4] = gold - price;
			GameData.g_itemCounts[4] = itemAmounts[4];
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
			if (!p_sp[index].alive) {
				int x = popupOriginX - 450 + r1 * 100;
				// The row height comes from starRowOffsets by index % 10. For example, index 12
				// reads entry 2, which is 5, so y is baseY - 500.
				int y = baseY - starRowOffsets[index % 10] * 100;
				int speedX = (r1 + r2) % 10 - 5;
				int speedY = r2 % 5 * 5 + 10;
				p_sp[index].spawn(x, y, speedX, speedY, index % 5);
			}
		}
	}

	/**
	 * Returns the unit in the given slot to its pending list.
	 */
	private void releaseUnit(int slot) {
		// Slot numbers are zero-based here, while slotKinds keeps entry 0 apart, so slot 0 maps to
		// slotKinds[1]; slot numbers of 100 or more read slotKinds[5].
		byte kind = slot < 100 ? this.slotKinds[slot + 1] : this.slotKinds[5];
		if (kind != -1) {
			if (slot < 100) {
				for (int i = 0; i < this.deckCards.length; ++i) {
					// The unit goes back to the first pending entry whose GameData.g_units kind
					// matches, and unitCount drops only if one matches.
					if (kind == GameData.g_units[i]) {
						this.deckCards[i] = kind;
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
		noticeTimer = 1;
		this.noticeIndex = id;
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
					GameData.g_itemCounts[selectedSlot]--;
					if (selectedSlot == 3) {
						// Item 3 raises by unitStats[kind][9] * 6 - 4. For example, 2 gives 8.
						tryQueueSummon((int) kind, GameData.unitStats[kind][9] * 6 - 4);
					} else {
						tryQueueSummon((int) kind, 1);
						eventKeys[keyIndex] = (byte) selectedSlot;
					}
					writeItemData(true);
					selectedSlot = -1;
				}
			} else if (canPass(kind)) {
				itemAmounts[selectedSlot]--;
				GameData.g_itemCounts[selectedSlot]--;
				eventKeys[keyIndex] = (byte) selectedSlot;
				writeItemData(true);
				selectedSlot = -1;
			}
			// moveX counts every attempt with an armed item, whether or not the item was used.
			moveX++;
		}
		else if (canSummon(kind)) {
			tryQueueSummon((int) kind, 1);
			// During tutorial step 0, summoning advances the tutorial turn state.
			if (MMain.stageProgress == 0) {
				if (kind == 0) {
					setTurnState(false, 2);
				} else if (kind == 1 && guideStep < 4) {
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
			for (int index = 0; index < buildingCount; ++index) {
				if (buildings[index].visible && buildings[index].hp > 0 && (buildings[index].side == 2 || buildings[index].side == 3)) {
					// While bossReady is set, barriers of kind 0 are passed over; otherwise any
					// live barrier counts.
					if (bossReady) {
						if (buildings[index].type != 0) {
							// The barrier's left edge is the one facing this side. For example, x
							// 300 and width 40 give an edge at 280.
							int edgeX = buildings[index].posX - buildings[index].width / 2;
							// Attackers 18 and 58 never stop at barriers and always fall through
							// to the enemy search.
							if (edgeX <= xx + maxRange && hp != 18 && hp != 58) {
								bossOK = true;
								minDist = Math.abs(edgeX - xx);
								break;
							}
						}
					} else {
						int edgeX = buildings[index].posX - buildings[index].width / 2;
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
							int targetX = enemies[index].getX();
							// The far limit gets an extra 45 pixels beyond maxRange. For example,
							// xx 100, minRange 10 and maxRange 60 accept targets from 110 to 205.
							if (xx + minRange <= targetX && targetX <= xx + maxRange + 45) {
								byte targetKind = enemies[index].kind;
								// Attacker 18 marks a kind 71 enemy as targeted and stops. For any
								// other kind, the -1 below only holds unless a later rule in this
								// pass sets a distance.
								if (hp == 18) {
									if (enemies[index].kind == 71) {
										enemies[index].setLocked(true);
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
											if (enemies[index].attackMode == 2 || enemies[index].weaponType == 9) {
												minDist = Math.abs(targetX - xx);
												break;
											}
										} else {
											minDist = Math.abs(targetX - xx);
											break;
										}
									} else if (enemies[index].attackMode != 2) {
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
			for (int index = 0; index < buildingCount; ++index) {
				if (buildings[index].visible && (buildings[index].side == 1 || buildings[index].side == 3)) {
					int edgeX = buildings[index].posX + buildings[index].width / 2;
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
				// The search covers the first allyCount entries of allies, which hold the player's
				// units.
				for (int index = 0; index < allyCount; ++index) {
					if (allies[index] != null && allies[index].alive) {
						int targetX = allies[index].getX();
						// This mirrors the side 0 window, with the extra 45 pixels on the left.
						// For example, xx 500, minRange 10 and maxRange 60 accept positions from
						// 395 to 490.
						if (xx - maxRange - 45 <= targetX && targetX <= xx - minRange) {
							byte targetKind = allies[index].kind;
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
								} else if (!allies[index].airborne) {
									minDist = Math.abs(targetX - xx);
									break;
								}
							} else if (hp == 51) {
								if (16 <= targetKind && targetKind <= 19) {
									if (!allies[index].airborne) {
										minDist = Math.abs(targetX - xx);
										break;
									}
								}
							} else if (!allies[index].airborne) {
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

  // Applies an attack from a unit or a missile in the given direction and returns the x of what was hit, or -1.
  // Directions 0/2 hit enemies, 1/3 hit battle units, 4/5 latch onto a building.
  public int dealDamage(Actor attacker, Stage missile, int range, int rangeY, byte direction, int damage)
    {
    int result = -1;
    boolean absorbed = false;
    AnimatedSprite body = null;
    if (attacker != null)
      {
      body = attacker.sprite;
      }
    else if (missile != null)
      {
      body = missile.body;
      }
    // If both attacker and missile are null, body stays null and this line throws, so callers must
    // pass at least one of them.
    int x = body.getOffsetX();
    int y = body.getOffsetY();
    int width = body.width;
    int hitX;
    // Directions 0 and 1 stop at the first target hit, while 2 and 3 keep going through every
    // target in range. Because of this, the returned x is the last one hit.
    if (direction != 0 && direction != 2)
      {
      if (direction != 1 && direction != 3)
        {
        // Directions 4 and 5 latch the body onto a kind-3 building instead of dealing damage. A
        // free building (side 0) is claimed for side 1 or 2, and one building takes at most 3
        // latches. The body x is snapped to the building centre.
        if (direction == 4)
          {
          for (int n = 0; n < buildingCount; n++)
            {
            if (buildings[n].type == 3 && (buildings[n].side == 0 || buildings[n].side == 1))
              {
              int buildingX = buildings[n].posX;
              int buildingWidth = buildings[n].width;
              if (width / 2 + x + identity(range) >= buildingX - buildingWidth / 2
                  && buildingWidth / 2 + buildingX >= x - width / 2 - identity(range) && buildings[n].visible
                  && buildings[n].hitCount < 3)
                {
                // The first building in reach wins, so earlier entries of buildings take
                // precedence.
                body.setOffsetX(buildingX);
                buildings[n].side = 1;
                buildings[n].hitCount++;
                return buildingX;
                }
              }
            }
          return result;
          }
        if (direction == 5)
          {
          for (int n = 0; n < buildingCount; n++)
            {
            if (buildings[n].type == 3 && (buildings[n].side == 0 || buildings[n].side == 2))
              {
              int buildingX = buildings[n].posX;
              int buildingWidth = buildings[n].width;
              if (width / 2 + x + identity(range) >= buildingX - buildingWidth / 2
                  && buildingWidth / 2 + buildingX >= x - width / 2 - identity(range) && buildings[n].visible
                  && buildings[n].hitCount < 3)
                {
                body.setOffsetX(buildingX);
                buildings[n].side = 2;
                buildings[n].hitCount++;
                return buildingX;
                }
              }
            }
          }
        return result;
        }
      int n = 0;
      while (true)
        {
        if (n >= allyCount)
          {
          hitX = result;
          break;
          }
        if (allies[n] != null && allies[n].alive && !allies[n].sprite.hidden)
          {
          hitX = allies[n].getX();
          int targetY = allies[n].getY();
          // This mirrors the enemy window the other way. The unit's edge may trail up to range
          // plus 30 (both scaled) behind the attacker's back edge, and its centre must not be past
          // x plus the scaled range.
          if (allies[n].sprite.width / 2 + hitX >= x - width / 2 - identity(range) - identity(30) && identity(range) + x >= hitX
              && y - rangeY < targetY && targetY < y + rangeY)
            {
            byte type = allies[n].kind;
            if (attacker != null)
              {
              // Attacker type 71 only damages type-0 units and never reaches buildings. Every
              // other attacker ignores type-0 units.
              if (attacker.kind == 71)
                {
                if (type == 0)
                  {
                  allies[n].hit(damage, 2);
                  absorbed = true;
                  hitX = result;
                  break;
                  }
                }
              else if (type != 0)
                {
                // attackMode 7 only halts the first unit in range, without damage. absorbed is
                // left as it was, so buildings may still be hit.
                if (attacker.attackMode == 7)
                  {
                  allies[n].stopMoving();
                  break;
                  }
                if (attacker.attackMode == 8)
                  {
                  allies[n].hit(damage, 2);
                  allies[n].setStunned(true, 5);
                  result = hitX;
                  }
                else if (!allies[n].shielded)
                  {
                  if (allies[n].invincible)
                    {
                    allies[n].hit(0, 2);
                    }
                  else
                    {
                    allies[n].hit(damage, 2);
                    }
                  absorbed = true;
                  lastHitAlly = allies[n];
                  if (attacker.kind == 63 && MMain.random(10) < 3)
                    {
                    allies[n].setBurning(true, 15);
                    }
                  if (direction == 1)
                    {
                    absorbed = true;
                    break;
                    }
                  result = hitX;
                  }
                }
              }
            else if (missile != null && type != 0)
              {
              if (allies[n].invincible)
                {
                allies[n].hit(0, 2);
                }
              else if (allies[n].shielded)
                {
                // A shielded unit is only opened by missile kinds 3, 11 or 8, and only while
                // GameData.upgrades[5] is not 1. Other missiles leave it untouched.
                if ((missile.moveType == 3 || missile.moveType == 11 || missile.moveType == 8) && GameData.upgrades[5] != 1)
                  {
                  allies[n].setShield(false, 0);
                  allies[n].hit(damage, 2);
                  }
                }
              else
                {
                int unitDamage = damage;
                if (missile.effect == 0)
                  {
                  allies[n].setBurning(true, 10);
                  }
                else if (missile.effect == 2)
                  {
                  if (MMain.random(15) < 1)
                    {
                    allies[n].setBurning(true, 8);
                    }
                  }
                else if (missile.effect == 3)
                  {
                  if (missile.power > 0)
                    {
                    allies[n].setSlowed(true, 3);
                    }
                  }
                else if (missile.effect == 4)
                  {
                  allies[n].setSlowed(true, 3);
                  }
                else if (missile.effect == 5)
                  {
                  if (MMain.random(3) < 1)
                    {
                    allies[n].stopMoving();
                    allies[n].knockDown();
                    }
                  }
                else if (missile.effect == 6)
                  {
                  if (MMain.random(3) < 1)
                    {
                    allies[n].setConfused(true);
                    }
                  }
                else if (missile.moveType == 15)
                  {
                  unitDamage = damage / 3;
                  }
                allies[n].hit(unitDamage, 2);
                }
              // these missile kinds pass through instead of stopping at the first target
              absorbed = missile.moveType != 4 && missile.moveType != 12 && missile.moveType != 1;
              lastHitAlly = allies[n];
              if (direction == 1)
                {
                break;
                }
              result = hitX;
              }
            }
          }
        n++;
        }
      // Buildings on this side are only hit when no unit took the blow. Side 3 buildings are
      // reachable from both directions, and side 1 only from directions 1 and 3.
      if (!absorbed)
        {
        for (int k = 0; k < buildingCount; k++)
          {
          if (buildings[k].visible && (buildings[k].side == 1 || buildings[k].side == 3))
            {
            result = buildings[k].posX;
            int buildingWidth = buildings[k].width;
            boolean inRange = false;
            if (attacker != null && width / 2 + x + identity(range) >= result - buildingWidth / 2
                && buildingWidth / 2 + result >= x - width / 2 - identity(range) && attacker.kind != 71)
              {
              inRange = true;
              }
            if (missile != null)
              {
              if (missile.moveType != 3 && missile.moveType != 11)
                {
                // Missile kinds 9 and 15 never hit buildings on this side. Kinds 3 and 11 also
                // need enough height to clear the building.
                if (missile.moveType != 9 && missile.moveType != 15 && width / 2 + x + identity(range) >= result - buildingWidth / 2
                    && buildingWidth / 2 + result >= x - width / 2 - identity(range))
                  {
                  inRange = true;
                  }
                }
              else if (width / 2 + x + identity(range) >= result - buildingWidth / 2
                  && buildingWidth / 2 + result >= x - width / 2 - identity(range)
                  && missile.getScreenY() > GameConstants.GROUND_Y - buildings[k].height)
                {
                inRange = true;
                }
              }
            if (inRange)
              {
              // Against buildings, melee weaponType 4 triples damage on this path but only doubles
              // it on the enemy path, and missile kind 8 doubles it, once for each building.
              int buildingDamage = damage;
              if (attacker != null)
                {
                if (attacker.weaponType == 4)
                  {
                  buildingDamage = damage * 3;
                  }
                }
              else if (missile != null && missile.moveType == 8)
                {
                buildingDamage = damage * 2;
                }
              buildings[k].takeDamage(buildingDamage, 2);
              if (direction == 1)
                {
                return result;
                }
              hitX = result;
              }
            }
          }
        return hitX;
        }
      }
    else
      {
      int n = 0;
      while (true)
        {
        if (n >= enemyCount)
          {
          hitX = result;
          break;
          }
        // Type 21 is never targeted. Hidden or dead enemies are also skipped, and null slots are
        // allowed anywhere below enemyCount.
        if (enemies[n] != null && enemies[n].alive && enemies[n].kind != 21 && !enemies[n].sprite.hidden)
          {
          int enemyX = enemies[n].getX();
          int enemyY = enemies[n].getY();
          int enemyWidth = enemies[n].sprite.width;
          // The enemy window is one-sided. The target centre must be at or beyond x minus the
          // scaled range, and its near edge may reach a further scaled 30 past the attacker's
          // front edge. The vertical test is strict on both ends, so a target exactly rangeY away
          // is missed.
          if (width / 2 + x + identity(range) >= enemyX - enemyWidth / 2 - identity(30) && enemyX >= x - identity(range)
              && y - rangeY < enemyY && enemyY < y + rangeY)
            {
            byte type = enemies[n].kind;
            // Each enemy is judged on its own: an earlier hit stays the result only if this one
            // is not hit.
            int earlierHit = result;
            result = -1;
            // Types 53 and 72 in mode 0 can only be hit by attacker types 17 or 58. In any other
            // mode they take every hit.
            if (type != 53 && type != 72)
              {
              // Type 55 only reacts to missile kinds 3 and 11, and type 52 only to missile kinds
              // 0, 3, 11 and 15.
              if (type == 55)
                {
                if (missile != null && (missile.moveType == 3 || missile.moveType == 11))
                  {
                  result = enemyX;
                  }
                }
              else if (type == 52)
                {
                if (missile != null && (missile.moveType == 0 || missile.moveType == 3 || missile.moveType == 15 || missile.moveType == 11))
                  {
                  result = enemyX;
                  }
                }
              else if (type != 36 && type != 37)
                {
                if (type == 68)
                  {
                  if (missile != null && (missile.moveType == 3 || missile.moveType == 11))
                    {
                    enemies[n].setShield(false, 0);
                    result = enemyX;
                    }
                  else
                    {
                    result = enemyX;
                    }
                  }
                else if (type == 71)
                  {
                  if (attacker != null && attacker.attackMode == 6)
                    {
                    enemies[n].setActive(true);
                    result = enemyX;
                    }
                  }
                else if (attacker != null)
                  {
                  // attackMode 6 is meant for type 71. Against any other live enemy in range it
                  // abandons the whole attack with -1, but hits already applied to earlier enemies
                  // stay applied.
                  if (attacker.attackMode == 6)
                    {
                    return -1;
                    }
                  // Attacker type 102 only hits enemies with weaponType 9 or attackMode 2.
                  if (attacker.kind == 102)
                    {
                    if (enemies[n].weaponType != 9 && enemies[n].attackMode != 2)
                      {
                      result = -1;
                      }
                    else
                      {
                      result = enemyX;
                      }
                    }
                  else
                    {
                    result = enemyX;
                    }
                  }
                else
                  {
                  result = enemyX;
                  }
                }
              else if (enemies[n].shielded)
                {
                if (missile != null)
                  {
                  if (missile.moveType == 3 || missile.moveType == 11)
                    {
                    enemies[n].setShield(false, 0);
                    result = enemyX;
                    }
                  }
                else if (attacker != null && (attacker.kind == 17 || attacker.kind == 58))
                  {
                  enemies[n].setShield(false, 0);
                  result = enemyX;
                  }
                }
              else
                {
                result = enemyX;
                }
              }
            else if (enemies[n].mode == 0)
              {
              if (attacker != null && (attacker.kind == 17 || attacker.kind == 58))
                {
                if (attacker.kind == 58)
                  {
                  absorbed = false;
                  result = enemyX;
                  }
                else if (attacker.kind == 17)
                  {
                  result = enemyX;
                  }
                }
              }
            else
              {
              result = enemyX;
              }
            if (result != -1)
              {
              if (missile != null)
                {
                // Missile kind 1 does not absorb the blow, so buildings behind the enemy are still
                // checked.
                absorbed = missile.moveType != 1;
                int roll = MMain.random(15);
                if (missile.effect == 0)
                  {
                  enemies[n].setBurning(true, 10);
                  }
                else if (missile.effect == 2)
                  {
                  if (roll < 1)
                    {
                    enemies[n].setBurning(true, 8);
                    }
                  }
                else if (missile.effect == 1 && roll < 1)
                  {
                  enemies[n].setStunned(true, 5);
                  }
                if (type == 42)
                  {
                  if (missile.moveType == 1)
                    {
                    enemies[n].setBurning(true, 10);
                    }
                  }
                else if (type == 46)
                  {
                  if (missile.moveType == 11)
                    {
                    enemies[n].heal(50);
                    BaseView.setKingHelp(15);
                    }
                  }
                else if (type == 75 && (missile.moveType == 1 || missile.moveType == 11))
                  {
                  enemies[n].knockDown();
                  }
                }
              else
                {
                absorbed = true;
                }
              enemies[n].hit(damage, 2);
              // The last enemy struck is kept in lastHitEnemy, and its x in lastHitX.
              lastHitEnemy = enemies[n];
              lastHitX = enemyX;
              if (direction == 0)
                {
                hitX = result;
                break;
                }
              }
            else
              {
              result = earlierHit;
              }
            }
          }
        n++;
        }
      // For directions 0 and 2, the buildings checked are those on side 2 or side 3.
      if (!absorbed)
        {
        for (int k = 0; k < buildingCount; k++)
          {
          if (buildings[k].visible && (buildings[k].side == 2 || buildings[k].side == 3))
            {
            result = buildings[k].posX;
            int buildingWidth = buildings[k].width;
            boolean inRange = false;
            if (missile != null)
              {
              if (missile.moveType == 3)
                {
                if (width / 2 + x + identity(range) >= result - buildingWidth / 2
                    && buildingWidth / 2 + result >= x - width / 2 - identity(range)
                    && missile.getScreenY() > GameConstants.GROUND_Y - buildings[k].height)
                  {
                  inRange = true;
                  }
                }
              else if (width / 2 + x + identity(range) >= result - buildingWidth / 2
                  && buildingWidth / 2 + result >= x - width / 2 - identity(range))
                {
                inRange = true;
                }
              }
            if (attacker != null && attacker.kind != 18 && width / 2 + x + identity(range) >= result - buildingWidth / 2
                && buildingWidth / 2 + result >= x - width / 2 - identity(range))
              {
              inRange = true;
              }
            if (inRange)
              {
              int buildingDamage = damage;
              if (attacker != null && attacker.weaponType == 4)
                {
                buildingDamage = damage * 2;
                }
              buildings[k].takeDamage(buildingDamage, 2);
              if (direction == 0)
                {
                return result;
                }
              hitX = result;
              }
            }
          }
        return hitX;
        }
      }
    return hitX;
    }

  // Distance from x to the nearest building (when asked) or else to the nearest battle unit in range; -1 if none.
  public int findTargetDistance(boolean checkBuildings, int x, int minRange, int maxRange)
    {
    boolean found = false;
    int distance = -1;
    if (checkBuildings)
      {
      for (int n = 0; n < buildingCount; n++)
        {
        if (buildings[n].visible && (buildings[n].side == 1 || buildings[n].side == 3))
          {
          int edge = buildings[n].posX + buildings[n].width / 2;
          if (x - maxRange <= edge)
            {
            distance = Math.abs(edge - x);
            found = true;
            break;
            }
          }
        }
      }
    if (!found)
      {
      for (int n = 0; n < allyCount; n++)
        {
        if (allies[n] != null && allies[n].alive && allies[n].kind != 0)
          {
          int unitX = allies[n].getX();
          // The unit window runs from x-maxRange-60 to x-minRange, so only units on the low-x side
          // are found. When buildings were requested, only unit types 18 and 19 count here.
          if (x - maxRange - 60 <= unitX && unitX <= x - minRange)
            {
            if (!checkBuildings)
              {
              return Math.abs(unitX - x);
              }
            if (allies[n].kind == 18 || allies[n].kind == 19)
              {
              return Math.abs(unitX - x);
              }
            }
          }
        }
      return distance;
      }
    return distance;
    }

  public void resetFrameCaches()
    {
    missileFrameCount = 0;
    allyFrameCount = 0;
    enemyFrameCount = 0;
    // A -1 in each buffer marks an empty slot. The pools hold 20, 15 and 20 rows, and each buffer
    // matches its pool in size.
    missileFrameCache = new Sprite[20][];
    missileFrameIds = new byte[20];
    for (int n = 0; n < 20; n++)
      {
      missileFrameIds[n] = -1;
      }
    allyFrameCache = new Sprite[15][];
    allyFrameKinds = new byte[15];
    for (int n = 0; n < 15; n++)
      {
      allyFrameKinds[n] = -1;
      }
    enemyFrameCache = new Sprite[20][];
    enemyFrameKinds = new byte[20];
    for (int n = 0; n < 20; n++)
      {
      enemyFrameKinds[n] = -1;
      }
    }

  protected void setScreenMode(byte screenMode)
    {
    // Re-entering the current mode does nothing, so repeated calls neither reset input state nor
    // replay sounds.
    if (this.screenMode != screenMode)
      {
      this.screenMode = screenMode;
      keyHeld = false;
      keyPressed = false;
      keyTimer = 0;
      modeTimer = 0;
      if (screenMode == 5)
        {
        actionTimer = 1;
        }
      else if (screenMode == 7)
        {
        pendingAction = 1;
        soundManager.play(35, false);
        }
      else
        {
        if (screenMode == 3)
          {
          for (int n = 0; n < enemyCount; n++)
            {
            if (enemies[n] != null && enemies[n].alive)
              {
              enemies[n].onBattleEnd();
              }
            }
          // The full bonus is lost if enemyBaseX has not reached baseTargetX when the battle is won.
          if (enemyBaseX < baseTargetX)
            {
            fullBonus = 0;
            }
          if (levelIndex < 4)
            {
            bonusScore += MMain.random(3) + 10;
            }
          actionTimer = 0;
          animTimer = 0;
          setVib((byte) 4);
          soundManager.stopAll();
          return;
          }
        if (screenMode == 6)
          {
          for (int n = 0; n < allyCount; n++)
            {
            if (allies[n] != null && allies[n].alive)
              {
              allies[n].onBattleEnd();
              }
            }
          bodyBitmaps = MMain.loadImages(SpriteTables.bonusEffectFrames, 0, 5);
          animTimer = 0;
          setVib((byte) 4);
          // Item counts are copied back into GameData.g_itemCounts before save(true), so the saved record holds
          // the amounts from this run.
          for (int n = 0; n < itemAmounts.length; n++)
            {
            GameData.g_itemCounts[n] = itemAmounts[n];
            }
          if (levelIndex < 4)
            {
            bonusScore += MMain.random(3) + 3;
            }
          saveResults();
          writeGameData(true);
          soundManager.stopAll();
          // MMain.bonusType is reset first and stays -1 unless events are enabled, a coin flip passes,
          // and the gameMode is 0 or 2.
          MMain.bonusType = -1;
          if (MMain.bonusEnabled && MMain.random(2) == 0)
            {
            if (gameMode == 0)
              {
              MMain.bonusType = MMain.random(3) + 4;
              return;
              }
            if (gameMode == 2)
              {
              MMain.bonusType = MMain.random(4) + 4;
              return;
              }
            }
          return;
          }
        if (screenMode == 4)
          {
          cueType = 1;
          animTimer = 1;
          shownScore = 0;
          // Worked example: elapsed 200 and stage 2 give (300-200)*3 = 300 plus
          // (2*100+100)*3+500 = 1400, so earnedScore is 1700. The time part drops to 0 from 300
          // seconds on.
          earnedScore = (elapsed >= 300 ? 0 : (300 - elapsed) * 3) + ((MMain.stageProgress * 100 + 100) * 3 + 500);
          if (earnedScore < 500)
            {
            earnedScore = 500;
            }
          tallyTimer = 0;
          tallyStep = 0;
          int count;
          if (gameMode == 0)
            {
            // On gameMode 0 the effect count follows the bonus: 1700 gives 17, and it is capped
            // at 30.
            count = earnedScore / 100;
            if (count > 30)
              {
              count = 30;
              }
            }
          else
            {
            count = MMain.random(3) + 5;
            }
          startEffect((byte) 4, count);
          bonusLevel = 1;
          if (bossReady)
            {
            if (elapsed < 300)
              {
              bonusLevel = 3;
              }
            else if (elapsed < 360)
              {
              bonusLevel = 2;
              }
            }
          else if (elapsed < currentStage / 2 + 90)
            {
            bonusLevel = 3;
            }
          else if (elapsed <= currentStage / 2 + 120)
            {
            bonusLevel = 2;
            }
          if (gameMode == 0)
            {
            byte reward = equipSlots[4];
            if (reward > 0)
              {
              // Reward id 16 is handled as a special reward with its own timer. Any other positive
              // id is recorded at the slot after its GameData.rankedIds index. deckCards holds 9 entries,
              // so a match must sit at index 7 or lower.
              if (reward != 16)
                {
                cueType = 0;
                animTimer = 1;
                for (int n = 0; n < GameData.rankedIds.length; n++)
                  {
                  if (GameData.rankedIds[n] == equipSlots[4])
                    {
                    // Returning here skips the unlock branch below, which only runs for
                    // modes 2 and 4.
                    deckCards[n + 1] = GameData.g_units[n + 1] = equipSlots[4];
                    return;
                    }
                  }
                return;
                }
              cueType = 4;
              animTimer = 1;
              hitTimer = 16;
              rewardClaimed = false;
              }
            else if (bossActive)
              {
              cueType = 0;
              animTimer = 1;
              soundManager.play(22, false);
              }
            }
          else if ((gameMode == 2 || gameMode == 4) && bonusItem > -1)
            {
            GameData.upgrades[bonusItem] = 1;
            writeGameData(true);
            }
          }
        else if (screenMode == 11)
          {
          subState = 0;
          subTimer = 0;
          if (hintKind == 1)
            {
            // Seconds are not zero-padded, so 125 seconds shows as "2 : 5".
            timeText = scoreLabels[3] + Integer.toString(elapsed / 60) + " : "
                + Integer.toString(elapsed % 60);
            }
          else if (hintKind == 0)
            {
            timeText = scoreLabels[2] + Integer.toString(elapsed);
            }
          else
            {
            timeText = scoreLabels[4] + Integer.toString(elapsed);
            }
          footerText = "TIP : " + tipTexts[MMain.random(tipTexts.length)];
          }
        }
      }
    }

  // Builds a sequence of baseLength (plus a random extra) values taken in turn from the first three pattern entries.
  public void setupPattern(byte cycleIndex, byte baseLength, byte extraRange, byte[] pattern)
    {
    int length = baseLength;
    this.cycleIndex = cycleIndex;
    lastDir = -1;
    pass = 0;
    cursor = 0;
    // The old sequence is dropped before System.gc() so its memory can be reclaimed before the new
    // array is allocated.
    cycleSequence = null;
    System.gc();
    // The random extra is only added when extraRange is above 1. Otherwise the length is exactly
    // baseLength.
    cycleLength = extraRange > 1 ? length + MMain.random(extraRange) : length;
    cycleSequence = new int[cycleLength];
    int offset = MMain.random(3);
    for (int n = 0; n < cycleSequence.length; n++)
      {
      // The values rotate through the first three pattern entries from a random start, offset by
      // 21. For example, pattern {1,2,3} with offset 1 gives 23, 24, 22, 23, and so on. pattern
      // must hold at least 3 entries.
      cycleSequence[n] = pattern[(n + offset) % 3] + 21;
      }
    }

	/**
	 * Draws the battle, lobby, result and event screens from the fields below. Drawing also advances
	 * several counters: typed text, stat bars, score count-up, hint, notice, banner and guide timers.
	 * Those animations therefore run at the rate drawContent is called, and they stop while drawing is
	 * suspended.
	 */

    // Paints the whole scene for the current screen mode: background, battle units, effects, HUD and popups.
    @Override
    protected void drawContent(Canvas canvas) {
        // While suspended nothing is drawn, and none of the counters this method advances move.
        if (!pauseFlag) {
            if (debugLog) {
                MMain.log("START PAITNING..............");
            }
            // shakeType -1 turns shaking off. Offsets are stored as x,y pairs, so step 3 reads
            // entries 6 and 7. Only this block writes shakeX and shakeY here.
            if (shakeType > -1) {
                shakeX = GameData.shakeOffsets[shakeType][shakeFrame * 2];
                shakeY = GameData.shakeOffsets[shakeType][shakeFrame * 2 + 1];
            }
            // The whole screen is cleared before any circle clip is set, so everything outside the
            // circle stays the clear color.
            Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216);
            // circular transitions
            if (screenMode == 5) {
                // Outro circle shrinks as the counter grows: radius (10 - actionTimer) * 30, e.g.
                // 4 gives 180 and 10 gives 0. No clip is set for the first three counts.
                if (actionTimer > 2) {
                    canvas.save();
                    path.reset();
                    path.addCircle(popupOriginX, MMain.screenHeight / 2, (10 - actionTimer) * 30, Path.Direction.CW);
                    canvas.clipPath(path, Region.Op.INTERSECT);
                }
            } else if (screenMode == 0) {
                canvas.save();
                path.reset();
                // Intro circle grows with the counter: radius fadeTimer * 30, e.g. 5 gives 150.
                path.addCircle(popupOriginX, MMain.screenHeight / 2, fadeTimer * 30, Path.Direction.CCW);
                canvas.clipPath(path, Region.Op.INTERSECT);
            } else if (pendingAction > 0) {
                canvas.save();
                path.reset();
                // Fade circle: radius (10 - pendingAction) * 30, so counter 1 gives 270 and counter
                // 9 gives 30.
                path.addCircle(popupOriginX, MMain.screenHeight / 2, (10 - pendingAction) * 30, Path.Direction.CW);
                canvas.clipPath(path, Region.Op.INTERSECT);
            } else if (screenMode == 6 && MMain.bonusType == -1) {
                canvas.save();
                path.reset();
                // Radius 400 - 2 * modeTimer, e.g. timer 50 gives 300. It reaches 0 at timer 200,
                // where the mode 6 drawing below also stops.
                path.addCircle(popupOriginX, MMain.screenHeight / 2, identity(400 - modeTimer * 2), Path.Direction.CW);
                canvas.clipPath(path, Region.Op.INTERSECT);
            }
            // battle background
            int groundShakeX = shakeType == 3 ? shakeX : 0;
            if (backgroundLayers != null) {
                // Tiles are drawn at scale 2.0, so the step between tiles is twice the scaled
                // width.
                int layerWidth = backgroundLayers[0].getScaledWidth(canvas) * 2;
                for (int tile = 0; tile < 3; tile++) {
                    if (backgroundLayers != null) {
                        // Parallax: the far strip moves at one fifth of the scroll, e.g. scrollOffset
                        // 500 shifts it 100 while the ground shifts 500. The ground covers more
                        // distance per scroll, so it gets four tiles against three.
                        int tileX = BaseView.baseAreaLeft + layerWidth * tile + shakeX - scrollOffset / 5 - 2;
                        int tileY = viewTop + shakeY;
                        Draw.drawImage(canvas, tileX, backgroundOffsetY + tileY, backgroundLayers[0], 2.0F, 1, 1);
                    }
                }
                for (int tile = 0; tile < 4; tile++) {
                    if (backgroundLayers != null) {
                        int tileX = BaseView.baseAreaLeft + layerWidth * tile - scrollOffset - groundShakeX - 2;
                        // The ground row is positioned from the bottom of the screen. The far row
                        // is positioned from viewTop; both share backgroundOffsetY.
                        int tileY = MMain.screenHeight + shakeY;
                        Draw.drawImage(canvas, tileX, backgroundOffsetY + tileY, backgroundLayers[1], 2.0F, 1, 2);
                    }
                }
            }
            // projectiles with their trails and owners' effects
            int index;
            for (index = 0; index < buildingCount; index++) {
                // A projectile body appears only once launched. Its trails and its owner's sparks
                // and allies are drawn whether or not it is launched.
                if (buildings != null && buildings[index] != null && buildings[index].visible) {
                    buildings[index].draw(canvas);
                }
                // Every projectile has six trail slots; empty ones are null or not visible.
                for (int trail = 0; trail < 6; trail++) {
                    if (buildings[index] != null && buildings[index].particles[trail] != null
                            && buildings[index].particles[trail].visible) {
                        buildings[index].particles[trail].draw(canvas);
                    }
                }
                if (buildings != null && buildings[index] != null) {
                    Stage owner = buildings[index].effect;
                    if (owner != null) {
                        if (owner.particles != null) {
                            // Each owner's particles array has four entries. Here each entry must
                            // be non-null whenever the array is.
                            for (int spark = 0; spark < 4; spark++) {
                                if (owner.particles[spark].visible) {
                                    owner.particles[spark].draw(canvas);
                                }
                            }
                        }
                        if (owner.effects != null) {
                            for (int bullet = 0; bullet < owner.effectCount; bullet++) {
                                if (owner.effects[bullet] != null && owner.effects[bullet].alive) {
                                    owner.effects[bullet].draw(canvas);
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
                if (!inMenu) {
                    Draw.drawImage(canvas, 50, 50, hudImages[13], 1, 0);
                    // costBlink enlarges the money number for exactly one drawn frame; it is
                    // cleared right after use.
                    if (costBlink) {
                        Draw.drawNumber(canvas, 150, 50, gold, 1, 0.9F, (byte) 0);
                        costBlink = false;
                    } else {
                        Draw.drawNumber(canvas, 150, 50, gold, 1, 0.8F, (byte) 0);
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
                if (lastHitAlly != null && lastHitAlly.alive) {
                    int hp = lastHitAlly.hp;
                    int maxHp = lastHitAlly.maxHp;
                    Draw.drawImage(canvas, allyBarX, viewTop + 5, hudImages[15], 1.2F, 0, 1);
                    Draw.drawUnitIcon(canvas, lastHitAlly.kind, allyBarX, viewTop + 15, 0.7F, false);
                    // Fill width is derived from hp against maxHp, with 70 as the full bar. The
                    // clip below then cuts the full-width fill image to that width.
                    int barWidth = MMain.percent(70, hp, maxHp);
                    canvas.save();
                    // Both clips are 20 tall, the height of the shared fill image.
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
                if (lastHitEnemy != null && lastHitEnemy.alive) {
                    int hp = lastHitEnemy.hp;
                    int maxHp = lastHitEnemy.maxHp;
                    Draw.drawImage(canvas, enemyBarX, viewTop + 5, hudImages[15], 1.2F, 0, 1);
                    Draw.drawUnitIcon(canvas, lastHitEnemy.kind, enemyBarX, viewTop + 15, 0.7F, false);
                    int barWidth = MMain.percent(70, hp, maxHp);
                    canvas.save();
                    Draw.clipRect(canvas, enemyBarX - 35, viewTop + 100, barWidth, 20);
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
                        enemies[unit].sprite.draw(canvas);
                    }
                }
                index = unit;
            } else if (screenMode == 1) {
                if (lobbyImages != null) {
                    int centerX = popupOriginX;
                    int centerY = popupOriginY;
                    Draw.drawImage(canvas, centerX, panelOffsetY + centerY, lobbyImages[0], 2.2F, 0, 0);
                }
                if (dialogType == 0) {
                    // unit / item tabs
                    if (buildTab == 0) {
                        Draw.drawImage(canvas, popupOriginX - 200, panelOffsetY + 60, lobbyImages[19], 2, 1);
                        Draw.drawImageGray(canvas, popupOriginX - 200, panelOffsetY + 60, lobbyImages[20], 0.95F, 1, 1);
                    } else {
                        Draw.drawImageGray(canvas, popupOriginX - 200, panelOffsetY + 60, lobbyImages[19], 0.95F, 2, 1);
                        Draw.drawImage(canvas, popupOriginX - 200, panelOffsetY + 60, lobbyImages[20], 1, 1);
                    }
                    if (lobbyImages != null) {
                        int previewDrawX = this.boardX - 100;
                        int previewDrawY = boardY - 200 + identity(15);
                        Draw.drawImage(canvas, previewDrawX, panelOffsetY + previewDrawY, lobbyImages[6], 1, 1);
                    }
                    // Details are drawn only once the sliding panel is within 5 px of its resting
                    // place.
                    if (panelOffsetY > -5) {
                        identity(220);
                        int infoY = popupOriginY - 220;
                        if (activePopup == null) {
                            // Advances the typed description by one step per drawn frame. Typing
                            // speed therefore follows the frame rate.
                            this.textProgress++;
                            char[] text = this.descriptionText;
                            int progress = this.textProgress;
                            int textX = popupOriginX - 480;
                            int textY = popupOriginY + 130;
                            Draw.drawTypedText(canvas, text, progress, textX, panelOffsetY + textY, baseAreaWidth / 2 - 60, 34, -1520236);
                        } else {
                            activePopup.draw(canvas);
                            if (buildTab == 0) {
                                int portraitX = this.boardX;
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
                                if (pendingItem != -1) {
                                    if (finishedA) {
                                        // exitIndex runs on a 0-100 scale, with 210 as the
                                        // full gauge.
                                        int barWidth = MMain.percent(210, exitIndex, 100);
                                        if (lobbyImages != null) {
                                            int barX = popupOriginX - 500;
                                            int barY = viewTop + upgradeY - 60;
                                            Draw.drawGauge(canvas, barX, panelOffsetY + barY, lobbyImages[12], lobbyImages[15], barWidth);
                                        }
                                        Draw.drawNumber(canvas, popupOriginX - 400, panelOffsetY + upgradeY - 60, exitIndex, 0, 0.7F,
                                                (byte) 0);
                                    } else {
                                        // evolveLevels holds two entries per unit starting at unit
                                        // 1, and unit u reads entry (u - 1) * 2 + 1, e.g. unit 3
                                        // reads entry 5. selectedUnit must be at least 1 here, or
                                        // the index is -1. Once the level is reached the button
                                        // pulses: scale 2.5 + (frameCount % 10) * 0.01, i.e. 2.50
                                        // to 2.59.
                                        if (GameData.unitLevels[selectedUnit] >= GameData.evolveLevels[(selectedUnit - 1) * 2 + 1]) {
                                            Draw.drawImage(canvas, this.boardX, panelOffsetY + (upgradeY - 30), lobbyImages[30],
                                                    frameCount % 10 * 0.01F + 2.5F, 0, 0);
                                        } else {
                                            Draw.drawImage(canvas, this.boardX, panelOffsetY + (upgradeY - 30), lobbyImages[5], 2.5F, 0, 0);
                                        }
                                        int arrowX = popupOriginX - 40;
                                        Draw.drawImage(canvas, popupOriginX - 260, panelOffsetY + upgradeY - 35, icons[42], 1, 0);
                                        // Required level shown 1-based, like the current level
                                        // above.
                                        Draw.drawNumber(canvas, popupOriginX - 200, panelOffsetY + upgradeY - 35,
                                                GameData.evolveLevels[(selectedUnit - 1) * 2 + 1] + 1, 0, 0.7F, (byte) 1);
                                        Draw.drawImage(canvas, arrowX - 60, upgradeY + panelOffsetY, lobbyImages[8], 1.0F, 0, 0);
                                        Draw.drawUnitIcon(canvas, pendingItem, arrowX - 60, panelOffsetY + upgradeY - 40, 0.8F, false);
                                    }
                                }
                            } else {
                                int portraitX = this.boardX;
                                int portraitY = popupOriginY + 50;
                                // Item portraits start at index 21, after the unit portraits.
                                Draw.drawImage(canvas, portraitX, panelOffsetY + portraitY, portraitImages[cardCursor + 21], 0, 2);
                                Draw.drawImage(canvas, popupOriginX - 260, panelOffsetY + infoY + 20, icons[42], 1, 0);
                                Draw.drawNumber(canvas, popupOriginX - 200, panelOffsetY + infoY + 20,
                                        GameData.heroLevels[cardCursor] + 1, 0, 0.7F, (byte) 1);
                                Draw.drawImage(canvas, popupOriginX - 140, panelOffsetY + infoY + 20, lobbyImages[27], 1, 0);
                                int boxX = popupOriginX - 480;
                                int boxY = popupOriginY + 60;
                                Draw.fillRect(canvas, boxX, panelOffsetY + boxY, 540, 80, -16777216, 200);
                                Draw.drawWrappedText(canvas, helpTexts[cardCursor], popupOriginX - 220,
                                        popupOriginY + 110 + panelOffsetY, 21, -9211021, false);
                                // A count of 0 means the item is not owned, so the gem and cash
                                // purchase buttons are shown.
                                if (GameData.heroOwned[cardCursor] == 0) {
                                    // While an item offer (bonusDoneA or bonusDoneB) is open, the gem price is
                                    // replaced by popupImages[9], the ad button, pulsing between scale 1.0 and 1.045.
                                    if (!bonusDoneA && !bonusDoneB) {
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
                                                Integer.toString(GameData.heroPrices[cardCursor]), -10080512, 0);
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
                                    Draw.drawText(canvas, cashPriceX, panelOffsetY + cashPriceY, priceTexts[cardCursor + 4], -16777216, 2);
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
                        int barWidth = MMain.percent(210, statBars[stat], statMax);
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
                    if (buildTab == 0) {
                        int unitExp = GameData.unitExps[selectedUnit];
                        // Experience needed is level * 10 + 50, e.g. level 3 needs 80. The result
                        // screen's slot bars use the same formula.
                        expMax = GameData.unitLevels[selectedUnit] * 10 + 50;
                        exp = unitExp;
                    } else {
                        int itemExp = GameData.heroExps[cardCursor];
                        expMax = GameData.heroLevels[cardCursor] * 10 + 50;
                        exp = itemExp;
                    }
                    int expWidth = MMain.percent(220, exp, expMax);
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
                    int cardTotal = buildTab == 0 ? 9 : 6;
                    for (int card = 0; card < cardTotal; card++) {
                        // Card n sits in column n % 3 and row n / 3. For example, card 4 is column
                        // 1, row 1.
                        int cardX = gridX + (cardWidth + cardGap) * (card % 3);
                        int rowY = (cardHeight + cardGap) * (card / 3) + gridY;
                        int cardY = panelOffsetY + rowY;
                        if (buildTab == 0) {
                            byte unitId = GameData.g_units[card];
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
                                            card == cardCursor ? 0.9F : 0.8F, false);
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
                            if (GameData.heroOwned[card] > 0) {
                                // lastEvent holds the item id (100+) placed in slot 5. That item's
                                // icon is hidden in the grid while it is there.
                                if (lastEvent != card + 100) {
                                    Draw.drawUnitIcon(canvas, itemId, cardX + cardWidth / 2, cardHeight / 2 + cardY - 20,
                                            card == cardCursor ? 0.9F : 0.8F, false);
                                }
                            } else {
                                Draw.drawUnitIcon(canvas, itemId, cardX + cardWidth / 2, cardHeight / 2 + cardY - 20, 0.8F, true);
                            }
                        }
                        if (card == cardCursor) {
                            Draw.drawImage(canvas, cardX + cardWidth / 2, cardWidth / 2 + cardY + 30, hudImages[animFrame % 3 + 3], 1.2F,
                                    0, 0);
                        }
                    }
                    // tutorial pointer on a newly added card
                    if (MMain.stageProgress > 0 && MMain.stageProgress < 5 && -1 < cardCursor && cardCursor < deckCards.length
                            && deckCards[cardCursor] != -1 && activeSlots[cardCursor]) {
                        // Blinks by showing hudImages[24] for 8 of every 10 frames and
                        // hudImages[25] for the other 2.
                        if (frameCount % 10 < 8) {
                            int hintX = (cardWidth + cardGap) * (cardCursor % 3) + gridX;
                            Draw.drawImage(canvas, cardWidth / 2 + hintX,
                                    (cardHeight + cardGap) * (cardCursor / 3) + gridY + panelOffsetY + cardWidth + 80, hudImages[24], 0,
                                    2);
                        } else {
                            int hintX = (cardWidth + cardGap) * (cardCursor % 3) + gridX;
                            Draw.drawImage(canvas, cardWidth / 2 + hintX,
                                    (cardHeight + cardGap) * (cardCursor / 3) + gridY + panelOffsetY + cardWidth + 80, hudImages[25], 0,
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
                        if (slotKinds[index] > 0) {
                            if (slotKinds[index] >= 100) {
                                Draw.drawImage(canvas, slotX + (index - 1) * 130, slotY + panelOffsetY, lobbyImages[35], 1, 1);
                            } else {
                                Draw.drawImage(canvas, slotX + (index - 1) * 130, slotY + panelOffsetY, lobbyImages[9], 1, 1);
                            }
                            Draw.drawUnitIcon(canvas, slotKinds[index], (index - 1) * 130 + slotX + 60, panelOffsetY + slotY + 15, 0.9F,
                                    false);
                        } else {
                            Draw.drawImage(canvas, slotX + (index - 1) * 130, slotY + panelOffsetY, lobbyImages[10], 1, 1);
                        }
                    }
                    int buttonY = popupOriginY + 320;
                    int centerX = popupOriginX;
                    int bottomY = viewTop + buttonY - 150;
                    Draw.drawImage(canvas, centerX, panelOffsetY + bottomY, lobbyImages[11], 2.0F, 0, 0);
                    // unitCount above 1 selects lobbyImages[1] for the right-hand button, otherwise
                    // lobbyImages[2].
                    if (unitCount > 1) {
                        Draw.drawImage(canvas, popupOriginX + 420, buttonY + panelOffsetY, lobbyImages[1], 2.5F, 0, 2);
                    } else {
                        Draw.drawImage(canvas, popupOriginX + 420, buttonY + panelOffsetY, lobbyImages[2], 2.5F, 0, 2);
                    }
                    Draw.drawImage(canvas, popupOriginX - 420, buttonY + panelOffsetY, lobbyImages[4], 2.5F, 0, 2);
                    if (MMain.eventActive) {
                        Draw.drawImage(canvas, popupOriginX - 400, panelOffsetY + buttonY - 70, lobbyImages[37], 1.0F, 0, 2);
                    }
                    Draw.drawImage(canvas, popupOriginX - 640, popupOriginY - 360, GameView.icons[53], 1, 1);
                    Draw.drawImage(canvas, popupOriginX - 400, 30, icons[31], 0.9F, 0, 0);
                    if (itemAmounts[4] > 0) {
                        Draw.drawNumber(canvas, popupOriginX - 320, 30, itemAmounts[4], 1, 0.8F, (byte) 0);
                    }
                    Draw.drawImage(canvas, popupOriginX - 160, 30, icons[30], 0.9F, 0, 0);
                    if (MMain.rewardCount > 0) {
                        Draw.drawNumber(canvas, popupOriginX - 80, 30, MMain.rewardCount, 1, 0.8F, (byte) 0);
                    }
                    // The popup dims the whole lobby first, so it sits above every lobby element
                    // drawn before it.
                    if (confirmPending) {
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
                } else if (dialogType == 2) {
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
                    if (lastMove == 0) {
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
                            if (product == selectedBuildIndex) {
                                Draw.drawImage(canvas, productX, productY, lobbyImages[7], 1.5F, 0, 0);
                            } else {
                                Draw.drawImage(canvas, productX, productY, lobbyImages[8], 1.5F, 0, 0);
                            }
                            if (product == selectedBuildIndex) {
                                Draw.drawImage(canvas, productX, productY - 10, this.itemSprites[product].frames[0], 1.2F, 0, 0);
                            } else {
                                Draw.drawImage(canvas, productX, productY - 10, this.itemSprites[product].frames[0], 1.1F, 0, 0);
                            }
                            productY += 40;
                            // productAmounts holds three entries per product; p * 3 + 1 is the
                            // amount shown.
                            Draw.drawNumber(canvas, productX, productY, GameData.shopTable[product * 3 + 1], 1, 0.8F, (byte) 0);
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
                            if (itemAmounts[product] > 0) {
                                stockDrawY += 30;
                                Draw.drawNumber(canvas, stockX, stockDrawY, itemAmounts[product], 0, 0.6F, (byte) 0);
                            }
                        }
                        index = product;
                    }
                    identity(200);
                    if (lastMove == 0) {
                        int boxX = popupOriginX - 400;
                        int boxY = popupOriginY - 40;
                        Draw.fillRect(canvas, boxX, panelOffsetY + boxY, 800, 70, -15331835);
                        Draw.setTextSize(25);
                        int centerX = popupOriginX;
                        int centerY = popupOriginY;
                        Draw.drawText(canvas, centerX, panelOffsetY + centerY, productDescriptions[selectedBuildIndex], -1520236, 2);
                        int buyX = popupOriginX + 320;
                        int buyY = popupOriginY + 100;
                        // altLanguage switches between lobbyImages[33] and lobbyImages[34].
                        Draw.drawImage(canvas, buyX, panelOffsetY + buyY, lobbyImages[MMain.isKorean ? 33 : 34], 2.0F, 0, 0);
                        if (MMain.eventActive) {
                            Draw.drawImage(canvas, popupOriginX + 320, popupOriginY + 100 + panelOffsetY - 40, lobbyImages[37],
                                    frameCount % 10 * 0.01F + 1.0F, 0, 2);
                        }
                    } else if (lastMove == 2) {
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
                    if (MMain.eventActive) {
                        Draw.setTextSize(30);
                        // The hint text shows for 15 of every 20 frames.
                        if (frameCount % 20 < 15) {
                            Draw.drawText(canvas, popupOriginX, 100, g_flow[0], -208895, 2);
                        }
                    }
                    int coinX = popupOriginX - 100;
                    int coinY = popupOriginY + 120;
                    Draw.drawImage(canvas, coinX, panelOffsetY + coinY, this.itemSprites[4].frames[animFrame % 3], 0, 0);
                    int goldX = popupOriginX - 70;
                    int goldY = popupOriginY + 120;
                    Draw.drawNumber(canvas, goldX, panelOffsetY + goldY, itemAmounts[4], 1, 1.0F, (byte) 1);
                    if (lobbyImages != null) {
                        if (unitCount > 1) {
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
                    if (ambientSprites[dust].active) {
                        ambientSprites[dust].draw(canvas);
                    }
                }
                for (int object = 0; object < blockCount; object++) {
                    if (blocks[object] != null && blocks[object].visible) {
                        blocks[object].draw(canvas);
                    }
                }
                for (int smoke = 0; smoke < 10; smoke++) {
                    if (sparks[smoke].active) {
                        sparks[smoke].draw(canvas);
                    }
                }
                // allied units
                for (int ally = 0; ally < allyCount; ally++) {
                    if (allies[ally] != null) {
                        for (int layer = 0; layer < 3; layer++) {
                            if (allies[ally].hitEffects[layer] != null && allies[ally].hitEffects[layer].visible) {
                                allies[ally].hitEffects[layer].draw(canvas);
                            }
                            if (allies[ally].trailEffects[layer] != null && allies[ally].trailEffects[layer].visible) {
                                allies[ally].trailEffects[layer].draw(canvas);
                            }
                        }
                        if (allies[ally].hasShots) {
                            // Every fighter below fighterCount must be non-null.
                            for (int fighterIndex = 0; fighterIndex < allies[ally].subUnitCount; fighterIndex++) {
                                Stage fighter = allies[ally].subUnits[fighterIndex];
                                if (fighter.effects != null) {
                                    for (int bullet = 0; bullet < fighter.effectCount; bullet++) {
                                        if (fighter.effects[bullet] != null && fighter.effects[bullet].alive) {
                                            fighter.effects[bullet].draw(canvas);
                                        }
                                    }
                                }
                                if (fighter.particles != null) {
                                    for (int spark = 0; spark < 4; spark++) {
                                        if (fighter.particles[spark] != null && fighter.particles[spark].visible) {
                                            fighter.particles[spark].draw(canvas);
                                        }
                                    }
                                }
                            }
                        }
                        if (allies[ally] != null && allies[ally].alive) {
                            BattleUnit unit = allies[ally];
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
                                                    MMain.percent(70, allies[ally].hp, allies[ally].maxHp), 8, -3664894);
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
                            if (allies[ally].kind == 16 && allies[ally].phase == 1) {
                                Draw.drawImageAlpha(canvas, allies[ally].getX(), GameConstants.GROUND_Y - 200, icons[39],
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
                            if (enemies[enemy].hitEffects[layer] != null && enemies[enemy].hitEffects[layer].visible) {
                                enemies[enemy].hitEffects[layer].draw(canvas);
                            }
                            if (enemies[enemy].trailEffects[layer] != null && enemies[enemy].trailEffects[layer].visible) {
                                enemies[enemy].trailEffects[layer].draw(canvas);
                            }
                        }
                        if (enemies[enemy].hasShots) {
                            for (int fighterIndex = 0; fighterIndex < enemies[enemy].subUnitCount; fighterIndex++) {
                                Stage fighter = enemies[enemy].subUnits[fighterIndex];
                                if (fighter.effects != null) {
                                    for (int bullet = 0; bullet < fighter.effectCount; bullet++) {
                                        if (fighter.effects[bullet] != null && fighter.effects[bullet].alive) {
                                            fighter.effects[bullet].draw(canvas);
                                        }
                                    }
                                }
                                if (fighter.particles != null) {
                                    for (int spark = 0; spark < 4; spark++) {
                                        if (fighter.particles[spark] != null && fighter.particles[spark].visible) {
                                            fighter.particles[spark].draw(canvas);
                                        }
                                    }
                                }
                            }
                        }
                        if (enemies[enemy] != null && enemies[enemy].alive) {
                            Enemy unit = enemies[enemy];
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
                                int barY = enemies[enemy].sprite.getTop() - enemies[enemy].height;
                                int barWidth = MMain.percent(130, unit.hp, unit.maxHp);
                                Draw.drawGauge(canvas, unit.getX(), barY - 15, hudImages[0], hudImages[1], barWidth);
                                Draw.drawNumber(canvas, unit.getX(), barY - 36, unit.hp, 2, 0.6F, (byte) 0);
                            }
                            // bossNotice is drawn once for each living enemy with a positive
                            // bossGauge while bossActive is set.
                            if (bossActive && enemies[enemy].bossGauge > 0 && banner != null) {
                                banner.draw(canvas);
                            }
                        }
                    }
                }
                // Fixed counts: 6 item sprites, 3 pets, 10 hit and death effects, 20 particles.
                // Hit effects, death effects, smokes and particles need every element non-null.
                for (int sprite = 0; sprite < 6; sprite++) {
                    if (this.itemSprites[sprite] != null && this.itemSprites[sprite].active) {
                        this.itemSprites[sprite].draw(canvas);
                    }
                }
                for (int pet = 0; pet < 3; pet++) {
                    Stage fighter = defenders[pet];
                    if (fighter != null && fighter.particles != null) {
                        for (int spark = 0; spark < 4; spark++) {
                            if (fighter.particles[spark] != null && fighter.particles[spark].visible) {
                                fighter.particles[spark].draw(canvas);
                            }
                        }
                    }
                }
                for (int effect = 0; effect < 10; effect++) {
                    if (bullets2[effect].alive) {
                        bullets2[effect].draw(canvas);
                    }
                    if (auraSprites[effect].alive) {
                        auraSprites[effect].draw(canvas);
                    }
                    if (sparks[effect].active) {
                        sparks[effect].draw(canvas);
                    }
                }
                for (int particle = 0; particle < 20; particle++) {
                    if (p_sp_snow[particle].alive) {
                        p_sp_snow[particle].draw(canvas);
                    }
                }
                identity(56);
                int margin = identity(5);
                int hudLeft = baseAreaLeft + 5;
                int hudBottom = viewTop + baseAreaHeight - margin;
                // stage label
                if (bossActive) {
                    Draw.drawImage(canvas, popupOriginX, viewTop + 15, hudImages[39], 0, 1);
                } else if (currentStage > 99) {
                    Draw.drawImage(canvas, popupOriginX + 80, viewTop + 5, hudImages[19], 2, 1);
                    Draw.drawNumber(canvas, popupOriginX + 110, viewTop + 26, kingLevel + 1, 2, 1.0F, (byte) 1);
                    Draw.drawImage(canvas, popupOriginX + 140, viewTop + 26, hudImages[18], 1, 0);
                    Draw.drawNumber(canvas, popupOriginX + 190, viewTop + 26, equipSlots[1] + 1, 2, 1.0F, (byte) 1);
                } else {
                    Draw.drawImage(canvas, popupOriginX, viewTop + 7, hudImages[17], 2, 1);
                    Draw.drawNumber(canvas, popupOriginX + 20, viewTop + 30, kingLevel + 1, 2, 1.0F, (byte) 1);
                    Draw.drawImage(canvas, popupOriginX + 60, viewTop + 30, hudImages[18], 1, 0);
                    Draw.drawNumber(canvas, popupOriginX + 110, viewTop + 30, equipSlots[1] + 1, 2, 1.0F, (byte) 1);
                }
                if (timedMode) {
                    if (MMain.eventType == 1) {
                        // Remaining time is clamped at 0, e.g. target 60 with 75 s elapsed shows
                        // 0.
                        int remaining = eventTarget - elapsed < 0 ? 0 : eventTarget - elapsed;
                        Draw.drawTime(canvas, popupOriginX - 60, viewTop + 80, remaining, 0.5F, 0);
                    } else if (MMain.eventType == 2) {
                        Draw.drawImage(canvas, popupOriginX, 90, icons[40], 0.5F, 0, 2);
                        Draw.drawNumber(canvas, popupOriginX - 20, 80, enemyKills, 0, 0.6F, (byte) 2);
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
                        byte unitId = slotKinds[slot];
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
                            int coverHeight = MMain.percent(110, cooldowns[slot], cooldown);
                            if (coverHeight > 0) {
                                canvas.save();
                                Draw.clipRect(canvas, slotsX + 3 + slot * 130, slotsY - coverHeight - 3, 106, coverHeight);
                                Draw.drawImage(canvas, slot * 130 + slotsX + 56, slotsY - 3, hudImages[10], 0, 2);
                                canvas.restore();
                            } else if (gold >= cost) {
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
                            if (readyTime - 4 < cooldowns[slot] && cooldowns[slot] < readyTime && hudImages != null) {
                                Draw.drawImage(canvas, slot * 130 + slotsX + 56, slotsY - 56, hudImages[12], 0, 0);
                                int current = cooldowns[slot];
                                readyTime -= 2;
                                if (current == readyTime) {
                                    Draw.drawImage(canvas, slot * 130 + slotsX + 56, slotsY - 56, hudImages[11], 0, 0);
                                }
                            }
                            // A slot is grayed when money is short. Units 16 and 17 are also
                            // grayed while a hero skill mode is set. Items 100-106 are also grayed
                            // while activeHeroKind is not -1.
                            boolean disabled = gold < cost;
                            if (unitId != 16 && unitId != 17) {
                                if (100 <= unitId && unitId <= 106 && activeHeroKind != -1) {
                                    disabled = true;
                                }
                            } else if (activeHeroKind != -1) {
                                disabled = true;
                            }
                            Draw.drawUnitIcon(canvas, unitId, slot * 130 + slotsX + 56, slotsY - 112 + 10, 0.9F, disabled);
                            Draw.drawNumber(canvas, slot * 130 + slotsX + 56, slotsY - 56 - 30, slotCharges[slot], 0, 0.6F, (byte) 2);
                            if (eventKeys[slot] >= 0 && buffImages != null) {
                                Draw.drawImage(canvas, slotsX + 2 + slot * 130 + 56, slotsY - 112 - identity(20),
                                        buffImages[eventKeys[slot]], 0, 0);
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
                        // activeHeroKind -1 shows items with counts; 16 shows four hero skills; 17
                        // shows a single special button over the pad.
                        if (activeHeroKind == -1) {
                            if (button == selectedSlot) {
                                Draw.drawImage(canvas, buttonX, buttonY, hudImages[20], 0, 0);
                            } else {
                                Draw.drawImage(canvas, buttonX, buttonY, hudImages[8], 0, 0);
                            }
                            if (itemAmounts[button] > 0 && this.itemSprites != null) {
                                Draw.drawImage(canvas, buttonX, buttonY, this.itemSprites[button].frames[0], 0, 0);
                                buttonX += 25;
                                buttonY += 10;
                                Draw.drawNumber(canvas, buttonX, buttonY, itemAmounts[button], 0, 0.6F, (byte) 0);
                            }
                        } else if (activeHeroKind == 16) {
                            if (hudImages != null) {
                                if (skillUnlocked[button] == 1) {
                                    // A skill is ready when it is unlocked, off cooldown and not
                                    // active, and the hero is not in phase 2. allies[heroIndex]
                                    // must be non-null here.
                                    if (skillCooldowns[button] == 0 && !skillActive[button] && allies[heroIndex].phase != 2) {
                                        Draw.drawImage(canvas, buttonX, buttonY, hudImages[20], 0, 0);
                                        Draw.drawImage(canvas, buttonX, buttonY, specialItemImages[button], 0, 0);
                                    } else {
                                        Draw.drawImage(canvas, buttonX, buttonY, hudImages[8], 0, 0);
                                        Draw.drawImageGray(canvas, buttonX, buttonY, specialItemImages[button], 1.0F, 0, 0);
                                        // Skill cooldowns come from unitStats rows 57-60, e.g.
                                        // button 2 reads row 59. The sweep is in degrees: a sweep
                                        // of 90 starts the arc at 0 and covers 270.
                                        int cooldown = GameData.unitStats[button + 57][9] * 6;
                                        int sweep = MMain.percent(360, skillCooldowns[button], cooldown);
                                        if (sweep > 0) {
                                            Draw.drawArc(canvas, buttonX, buttonY, 80, (sweep + 270) % 360, 360 - sweep, -1344414243);
                                        }
                                    }
                                } else {
                                    Draw.drawImage(canvas, buttonX, buttonY, hudImages[8], 0, 0);
                                    Draw.drawImage(canvas, buttonX, buttonY, hudImages[2], 2.0F, 0, 0);
                                }
                            }
                        } else if (activeHeroKind == 17) {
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
                for (listIndex = 0; listIndex < monsterCount; listIndex++) {
                    if (monsterCards[listIndex] != null && monsterCards[listIndex].phase != InfoCard.STATE_CLOSING) {
                        monsterCards[listIndex].draw(canvas, popupOriginX + 580 - listIndex * 150, popupOriginY - 220);
                    }
                }
                if (bannerCounter > 0) {
                    // bannerCounter runs on a 0-100 scale, with 270 as the full gauge.
                    int barWidth = MMain.percent(270, bannerCounter, 100);
                    if (popupImages != null) {
                        Draw.drawGauge(canvas, popupOriginX - 143, popupOriginY - 30, popupImages[1], popupImages[2], barWidth);
                    }
                    if (hudImages != null) {
                        Draw.drawImage(canvas, popupOriginX, popupOriginY + 80, hudImages[animFrame % 2 + 24], 0, 2);
                    }
                }
                if (hintTimer > 0) {
                    if (hudImages != null) {
                        Draw.drawImage(canvas, baseAreaLeft + baseAreaWidth - cornerX, viewTop + baseAreaHeight - cornerY,
                                hudImages[animFrame / 3 % 2 + 24], 0, 0);
                    }
                    // Counted per drawn frame; the hint clears itself after 50 frames.
                    hintTimer++;
                    if (hintTimer > 50) {
                        hintTimer = 0;
                    }
                }
                // in-game menu
                if (inMenu) {
                    if (!panelSkipped) {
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
                    // Four rows share limitTime equally. The selected row uses the image four
                    // places later.
                    int rowHeight = limitTime / 4;
                    if (menuMode == 0) {
                        canvas.save();
                        Draw.clipRect(canvas, popupOriginX - 250, popupOriginY - menuHeight / 2, 500, menuHeight);
                        for (listIndex = 0; listIndex < 4; listIndex++) {
                            if (menuImages != null) {
                                if (focusIndex2 == listIndex) {
                                    Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + rowHeight * listIndex + 50,
                                            menuImages[listIndex + 4], 0, 0);
                                } else {
                                    Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + rowHeight * listIndex + 50,
                                            menuImages[listIndex], 0, 0);
                                }
                            }
                        }
                        canvas.restore();
                    } else if (menuMode == 5) {
                        // Level 4 shows one column. Lower levels show the current and next level
                        // 200 px apart. Values are (level + i) * 4 + 14 and (level + i) * 500 +
                        // 4000, e.g. level 1 gives 18 and 22, then 4500 and 5000.
                        if (levelIndex != 4) {
                            for (listIndex = 0; listIndex < 2; listIndex++) {
                                if (upgradeImages != null) {
                                    Draw.drawImage(canvas, 200 * listIndex + (popupOriginX - 100), popupOriginY - menuHeight / 2 + 30,
                                            upgradeImages[0], 1.0F, 0, 1);
                                    Draw.drawImage(canvas, 200 * listIndex + (popupOriginX - 100), popupOriginY - menuHeight / 2 + 140,
                                            upgradeImages[levelIndex + 1 + listIndex], 1.0F, 0, 2);
                                }
                                Draw.drawNumber(canvas, popupOriginX - 100 + 200 * listIndex - 20, popupOriginY - menuHeight / 2 + 200,
                                        (levelIndex + listIndex) * 4 + 14, 0, 0.5F, (byte) 1);
                                Draw.drawNumber(canvas, popupOriginX - 100 + 200 * listIndex - 20, popupOriginY - menuHeight / 2 + 230,
                                        (levelIndex + listIndex) * 500 + 4000, 0, 0.5F, (byte) 1);
                                Draw.drawImage(canvas, 200 * listIndex + (popupOriginX - 100), popupOriginY - menuHeight / 2 + 30 - 5,
                                        upgradeImages[levelIndex + 6 + listIndex], 0.8F, 0, 2);
                            }
                            // Mode 1 shows progress of comboTimer out of 100. Mode 0 shows points
                            // toward level * 50 + 150 and a coin price of level * 300 + 400, e.g.
                            // level 2 needs 250 points and 1000 coins.
                            if (comboPending == 1) {
                                if (upgradeImages != null && animFrame % 10 > 4) {
                                    int centerX = popupOriginX;
                                    int topY = popupOriginY - menuHeight / 2;
                                    Draw.drawImage(canvas, centerX, identity(60) + topY, upgradeImages[11], 0, 0);
                                }
                                int centerX = popupOriginX;
                                int topY = popupOriginY - menuHeight / 2;
                                Draw.drawImage(canvas, centerX, identity(60) + topY, upgradeImages[11], 0, 0);
                                int barWidth = MMain.percent(200, comboTimer, 100);
                                Draw.drawImage(canvas, popupOriginX, popupOriginY + 60, upgradeImages[12], 0, 1);
                                if (barWidth > 0) {
                                    canvas.save();
                                    Draw.clipRect(canvas, popupOriginX - 100, popupOriginY + 64, barWidth, 12);
                                    Draw.drawImage(canvas, popupOriginX, popupOriginY + 64, upgradeImages[14], 0, 1);
                                    canvas.restore();
                                }
                                Draw.drawNumber(canvas, popupOriginX, popupOriginY + 70, comboTimer, 0, 0.5F, (byte) 2);
                            } else if (comboPending == 0) {
                                Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + 80, upgradeImages[11], 2.0F, 0, 0);
                                int barWidth = MMain.percent(200, bonusScore, levelIndex * 50 + 150);
                                Draw.drawImage(canvas, popupOriginX, popupOriginY + 60, upgradeImages[12], 0, 1);
                                if (barWidth > 0) {
                                    canvas.save();
                                    Draw.clipRect(canvas, popupOriginX - 100, popupOriginY + 60 + 4, barWidth, 12);
                                    Draw.drawImage(canvas, popupOriginX, popupOriginY + 64, upgradeImages[14], 0, 1);
                                    canvas.restore();
                                }
                                Draw.drawNumber(canvas, popupOriginX, popupOriginY + 70, bonusScore, 0, 0.5F, (byte) 2);
                                Draw.drawImage(canvas, popupOriginX, popupOriginY + 60, icons[40], 0.4F, 1, 1);
                                Draw.drawNumber(canvas, popupOriginX + 20, popupOriginY + 70, levelIndex * 50 + 150, 0, 0.5F, (byte) 1);
                                Draw.drawImage(canvas, popupOriginX - 40, popupOriginY + menuHeight / 2 - 110,
                                        this.itemSprites[4].frames[0], 0, 0);
                                Draw.drawNumber(canvas, popupOriginX, popupOriginY + menuHeight / 2 - 110, levelIndex * 300 + 400, 1,
                                        0.7F, (byte) 1);
                                Draw.drawImage(canvas, popupOriginX, popupOriginY + menuHeight / 2 - 50, upgradeImages[13], 2.0F, 0, 0);
                            }
                        } else {
                            Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + 30, upgradeImages[0], 1.0F, 0, 1);
                            Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + 140, upgradeImages[levelIndex + 1],
                                    1.0F, 0, 2);
                            Draw.drawNumber(canvas, popupOriginX - 20, popupOriginY - menuHeight / 2 + 200, levelIndex * 4 + 14, 0,
                                    0.5F, (byte) 1);
                            Draw.drawNumber(canvas, popupOriginX - 20, popupOriginY - menuHeight / 2 + 230, levelIndex * 500 + 4000, 0,
                                    0.5F, (byte) 1);
                            Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2 + 30 - 5, upgradeImages[levelIndex + 6],
                                    0, 2);
                        }
                    } else if (menuMode == 1) {
                        // ranking
                        Draw.drawImage(canvas, popupOriginX, popupOriginY, menuImages[8], 1.5F, 0, 0);
                        Draw.drawImage(canvas, popupOriginX, popupOriginY - 330, menuImages[7], 1.0F, 0, 1);
                        Draw.fillRect(canvas, popupOriginX - 240, popupOriginY - 180, 480, 450, -1355868925);
                        Draw.setTextSize(25);
                        Draw.drawText(canvas, popupOriginX - 230, popupOriginY - 200,
                                new StringBuilder(String.valueOf(infoTexts[1])).append(MMain.userName).toString(), -668660, 0);
                        Draw.drawText(canvas, popupOriginX + 120, popupOriginY - 200,
                                new StringBuilder(String.valueOf(infoTexts[2])).append(MMain.totalScore).toString(), -668660, 0);
                        // Null leaves the player number line out.
                        if (MMain.userId != null) {
                            Draw.drawText(canvas, popupOriginX, popupOriginY + 320, "No:" + MMain.userId, -5142414, 2);
                        }
                        canvas.save();
                        Draw.clipRect(canvas, popupOriginX - 240, popupOriginY - 180 + 5, 480, 440);
                        int rank;
                        // Always 50 rows, 100 px apart, shifted by rankingScroll and clipped to
                        // the list box. Only the first rankingCount rows get a name and score.
                        for (rank = 0; rank < 50; rank++) {
                            int rowY = popupOriginY - 120 + rank * 100 + listScroll;
                            Draw.drawImage(canvas, popupOriginX, rowY, hudImages[34], 1.0F, 0, 0);
                            if (rank < 3) {
                                Draw.drawNumber(canvas, popupOriginX - 165, rowY, rank + 1, 1, 0.9F, (byte) 0);
                            } else {
                                Draw.drawNumber(canvas, popupOriginX - 165, rowY, rank + 1, 0, 0.7F, (byte) 0);
                            }
                            if (listCount > rank) {
                                // rankingEntries is a flat list of three strings per entry: name
                                // at rank * 3 + 1, score at rank * 3 + 2. rankingCount must not
                                // exceed the list size / 3.
                                String entryName = listItems.get(rank * 3 + 1);
                                // The player's own name is drawn in a different color.
                                if (entryName.equals(MMain.userName)) {
                                    Draw.drawText(canvas, popupOriginX - 130, rowY + 10, entryName, -7167, 0);
                                } else {
                                    Draw.drawText(canvas, popupOriginX - 130, rowY + 10, entryName, -1, 0);
                                }
                                // A score that is not a plain integer throws NumberFormatException
                                // and ends the frame here.
                                int score = Integer.parseInt(listItems.get(rank * 3 + 2));
                                int scoreX = popupOriginX + 210;
                                rowY += 20;
                                Draw.drawNumber(canvas, scoreX, rowY, score, 0, 0.5F, (byte) 2);
                            }
                        }
                        canvas.restore();
                        listIndex = rank;
                    } else if (menuMode == 2) {
                        // world map
                        Draw.drawImageAlpha(canvas, popupOriginX, popupOriginY, mapImages[0], 2.0F, closedHelp ? 100 : 255);
                        int mapCount;
                        // Boss maps always show 6 entries. Normal maps show the unlocked count,
                        // capped at 7.
                        if (kingType == 1) {
                            mapCount = 6;
                        } else {
                            int unlocked = this.showBreak;
                            mapCount = unlocked > 7 ? 7 : unlocked;
                        }
                        int map;
                        for (map = 0; map < mapCount; map++) {
                            if (mapImages != null) {
                                if (kingType == 1) {
                                    int centerX = popupOriginX;
                                    // mapPositions row 1 holds boss map offsets and row 0 normal
                                    // map offsets, as x,y pairs from the popup origin.
                                    int mapX = GameData.mapPositions[1][map * 2] + centerX;
                                    int centerY = popupOriginY;
                                    int mapY = GameData.mapPositions[1][map * 2 + 1] + centerY;
                                    float scale;
                                    if (focusIndex == map) {
                                        scale = 1.2F;
                                    } else {
                                        scale = 1.0F;
                                    }
                                    // Boss stages already cleared are drawn gray.
                                    if (MMain.bossCleared > map) {
                                        Draw.drawImageGray(canvas, mapX, mapY, mapImages[3], scale, 0, 0);
                                    } else {
                                        Draw.drawImage(canvas, mapX, mapY, mapImages[3], scale, 0, 0);
                                    }
                                    if (focusIndex == map) {
                                        Draw.drawImage(canvas, mapX, mapY - 20, mapImages[4], 1.0F, 0, 0);
                                        // Boss map names start at stageNames[7]; normal maps use
                                        // stageNames[map]. The label reads like "3.Name".
                                        Draw.drawText(canvas, mapX, mapY - 20,
                                                new StringBuilder(String.valueOf(map + 1)).append(".")
                                                .append(stageNames[map + 7]).toString(), -11922678, 2);
                                        if (MMain.bossCleared > map) {
                                            mapY -= 80;
                                            Draw.drawImage(canvas, mapX, mapY, hudImages[30], 0, 0);
                                        }
                                    }
                                } else {
                                    int centerX = popupOriginX;
                                    int mapX = GameData.mapPositions[0][map * 2] + centerX;
                                    int mapY = popupOriginY + GameData.mapPositions[0][map * 2 + 1];
                                    float scale;
                                    if (focusIndex == map) {
                                        scale = 1.2F;
                                    } else {
                                        scale = 1.0F;
                                    }
                                    if (focusIndex == map) {
                                        Draw.drawImage(canvas, mapX, mapY - 20, mapImages[4], 1.0F, 0, 0);
                                        Draw.drawText(canvas, mapX, mapY - 20,
                                                new StringBuilder(String.valueOf(map + 1)).append(".").append(stageNames[map])
                                                .toString(), -11922678, 2);
                                        if (GameData.g_missionR[map] > 0 && !closedHelp) {
                                            Draw.drawImage(canvas, mapX, mapY - 80, hudImages[30], 0, 0);
                                        }
                                    } else if (GameData.g_missionR[map] > 0) {
                                        Draw.drawImageGray(canvas, mapX, mapY, mapImages[2], scale, 0, 0);
                                    } else {
                                        Draw.drawImage(canvas, mapX, mapY, mapImages[2], scale, 0, 0);
                                    }
                                }
                            }
                        }
                        if (kingType == 0) {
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
                        if (kingType == 1) {
                            Draw.drawImage(canvas, popupOriginX - 320, popupOriginY + 200, hudImages[8], 1.2F, 0, 0);
                            // The boss icon appears only when focusIndex <= clearedBossStages. It
                            // reads the first enemy of stageEnemies[focusIndex + 7].
                            if (focusIndex <= MMain.bossCleared) {
                                Draw.drawUnitIcon(canvas, GameData.stageEnemies[focusIndex + 7][0], popupOriginX - 320, popupOriginY + 170,
                                        0.65F, false);
                            }
                            Draw.setTextSize(32);
                            Draw.drawText(canvas, popupOriginX - 240, popupOriginY + 240, g_bossName[focusIndex], -5503792, 0);
                            // Assigned only to carry a count into the list index bookkeeping
                            // below.
                            enemyIcon = map;
                        } else {
                            for (enemyIcon = 0; enemyIcon < GameData.stageEnemies[focusIndex].length; enemyIcon++) {
                                Draw.drawImage(canvas, enemyIcon * 100 + (popupOriginX - 360), popupOriginY + 200, hudImages[8], 0, 0);
                                Draw.drawUnitIcon(canvas, GameData.stageEnemies[focusIndex][enemyIcon], enemyIcon * 100 + (popupOriginX - 360),
                                        popupOriginY + 170, 0.65F, false);
                            }
                        }
                        if (closedHelp) {
                            int stageTotal;
                            // Map 0 has 10 stages and every other map 15. The last stage of a map
                            // uses mapImages[3].
                            if (focusIndex == 0) {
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
                                if (focusIndex == 0) {
                                    stars = GameData.stageStars[stage];
                                } else {
                                    // Stars are stored flat: map 0 uses indices 0-9, and map m
                                    // starts at (m - 1) * 15 + 10. For example, map 2 stage 4 is
                                    // index 29.
                                    stars = GameData.stageStars[(focusIndex - 1) * 15 + 10 + stage];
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
                    if (menuMode == 0 || menuMode == 5) {
                        Draw.drawImage(canvas, popupOriginX, popupOriginY - menuHeight / 2, menuImages[9], 0, 2);
                        int centerX = popupOriginX;
                        int centerY = popupOriginY;
                        Draw.drawImage(canvas, centerX, menuHeight / 2 + centerY, menuImages[10], 0, 1);
                    }
                    if (menuMode == 0) {
                        Draw.drawImage(canvas, popupOriginX - 620, popupOriginY + 270, hudImages[28], 1, 1);
                        Draw.drawImage(canvas, popupOriginX + 620, popupOriginY + 270, hudImages[29], 2, 1);
                    } else {
                        Draw.drawImage(canvas, popupOriginX - 620, popupOriginY + 270, hudImages[33], 1, 1);
                    }
                    Draw.drawImage(canvas, 100, 10, this.itemSprites[4].frames[frameCount % 3], 1, 1);
                    Draw.drawNumber(canvas, 150, 28, itemAmounts[4], 1, 0.8F, (byte) 1);
                }
                // Ends a clip still in place from the fade or mode 6 circle. Banner, notices and
                // effects drawn later are then not cut by it.
                canvas.restore();
                index = listIndex;
            }
            // Reset each frame; mode 3 may then move it along the zoom curve.
            this.contentY = popupOriginY;
            if (screenMode == 3) {
                if (equipSlots[4] > 0) {
                    if (gameMode == 0) {
                        int kingDrawX;
                        // Past maxKingX the king is pinned 180 px from the right edge of the view.
                        if (enemyBaseX > MMain.maxKingX) {
                            kingDrawX = baseAreaLeft + baseAreaWidth - 180;
                        } else {
                            kingDrawX = enemyBaseX - 100;
                        }
                        // Follows zoomCurves[1] for as many frames as the curve has entries. After
                        // that contentY becomes 0.
                        this.contentY = modeTimer < GameData.zoomCurves[1].length
                                ? this.contentY + identity(GameData.zoomCurves[1][modeTimer]) : 0;
                        if (kingImages != null) {
                            if (modeTimer > 10) {
                                // Glow grows from 1.0 at timer 10 to 2.0 at timer 20, e.g. 15
                                // gives 1.5.
                                float glowScale = modeTimer > 20 ? 2.0F : 1.0F + (modeTimer - 10) * 0.1F;
                                Draw.drawGlow(canvas, kingDrawX, GameConstants.GROUND_Y, frameCount, glowScale, 200, icons[51], true);
                            }
                            Draw.drawImage(canvas, kingDrawX, GameConstants.GROUND_Y, kingImages[0], 0, 2);
                            if (modeTimer > 20) {
                                Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[52], 1, 2);
                                int boxWidth = icons[52].getScaledWidth(canvas) - 100;
                                int boxHeight = icons[52].getScaledHeight(canvas) - 50;
                                // Typing starts at 0 when the dialog box appears at timer 20.
                                Draw.drawTypedText(canvas, lineBuf, modeTimer - 20, popupOriginX + 50,
                                        popupOriginY - boxHeight + boxHeight / 6, boxWidth, boxHeight / 5, -16777216);
                            }
                        }
                    }
                } else if (kingImages != null && bonusItem > -1) {
                    if (modeTimer > 10) {
                        float glowScale = modeTimer > 20 ? 2.0F : 1.0F + (modeTimer - 10) * 0.1F;
                        Draw.drawGlow(canvas, popupOriginX, popupOriginY, frameCount, glowScale, 200, icons[51], true);
                    }
                    Draw.drawImage(canvas, popupOriginX, popupOriginY, kingImages[0], 0, 0);
                    Draw.fillRect(canvas, popupOriginX - 150, popupOriginY + 100, 300, 50, -1358954496);
                    Draw.setTextSize(30);
                    Draw.drawText(canvas, popupOriginX, popupOriginY + 140, g_kingsItem[bonusItem], -6356481, 2);
                } else {
                    // The dim layer gains 5 alpha per frame up to 100. The clear image grows 1.0 +
                    // 0.1t for the first 5 frames, then stays at 1.5.
                    int alpha = modeTimer > 20 ? 100 : modeTimer * 5;
                    Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216, alpha);
                    float scale = modeTimer < 5 ? 1.0F + modeTimer * 0.1F : 1.5F;
                    Draw.drawImage(canvas, popupOriginX, popupOriginY - 50, clearImage, scale, 0, 0);
                }
            } else if (screenMode == 4) {
                Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216, 180);
                int titleOffset = identity(100);
                canvas.save();
                if (animTimer < 6) {
                    matrix.reset();
                    matrix.postScale(animTimer % 11 * 0.2F, animTimer % 11 * 0.2F, popupOriginX, popupOriginY);
                    canvas.setMatrix(matrix);
                }
                canvas.restore();
                float scale;
                // The popup grows 0.2 per frame up to 2.0 at timer 5, then stays at 2.2.
                if (animTimer > 5) {
                    scale = 2.2F;
                } else {
                    scale = 1.0F + animTimer * 0.2F;
                }
                Draw.drawImage(canvas, popupOriginX, popupOriginY, popupImages[0], scale, 0, 0);
                if (cueType == 0) {
                    if (kingImages != null) {
                        if (bossActive) {
                            Draw.drawGlow(canvas, popupOriginX, popupOriginY + 100, frameCount, scale, 150, icons[51], true);
                            Draw.setTextSize(22);
                            // Stage 6 gets its own boss text. Other stages name the next stage,
                            // stageNames[kingLevel + 1].
                            if (kingLevel == 6) {
                                Draw.drawText(canvas, popupOriginX, this.contentY - titleOffset / 3 - 10, bossTexts[0], -2171941, 2);
                            } else {
                                Draw.drawText(canvas, popupOriginX, this.contentY - titleOffset / 3 - 10,
                                        new StringBuilder(String.valueOf(bossTexts[1])).append("- ").append(stageNames[kingLevel + 1])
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
                                Draw.drawImage(canvas, popupOriginX, this.contentY - textOffset / 2, portraitImages[panelIndex], 1, 2);
                            }
                            if (messageChars != null) {
                                Draw.drawTypedText(canvas, messageChars, modeTimer, popupOriginX - 240, popupOriginY + 100, 460, 30,
                                        -2039584);
                            }
                            if (modeTimer <= 20) {
                                float zoom = 1.0F + (modeTimer - 10) * 0.1F;
                            }
                        }
                    }
                } else if (cueType == 4) {
                    identity(70);
                    Draw.setTextSize(25);
                    if (flagB) {
                        if (messageChars != null) {
                            Draw.drawTypedText(canvas, messageChars, messageChars.length, popupOriginX - 200, popupOriginY - 160, 400, 32, -1);
                        }
                        Draw.drawImage(canvas, GameView.popupOriginX - 150, GameView.popupOriginY + 160,
                                GameView.icons[MMain.isKorean ? 49 : 47], 0, 2);
                        Draw.drawImage(canvas, GameView.popupOriginX + 150, GameView.popupOriginY + 160,
                                GameView.icons[MMain.isKorean ? 50 : 48], 0, 2);
                    } else {
                        Draw.drawText(canvas, popupOriginX, popupOriginY - 120, infoTexts[8], -2171941, 2);
                        if (kingImages != null) {
                            // Hero 16 highlights the left choice; any other value highlights the
                            // right one.
                            if (lastKey == 16) {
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
                } else if (cueType == 1) {
                    // score count-up and rewards
                    if (animTimer > 10) {
                        // Counts up in steps of 500, then 100, then 10 while the gap is larger
                        // than the step, then shows the target. For example, target 1234 goes
                        // 500, 1000, 1100, 1200, 1210, 1220, 1230 and 1234.
                        if (shownScore + 500 < earnedScore) {
                            shownScore += 500;
                        } else if (shownScore + 100 < earnedScore) {
                            shownScore += 100;
                        } else if (shownScore + 10 < earnedScore) {
                            shownScore += 10;
                        } else {
                            shownScore = earnedScore;
                        }
                        Draw.setTextSize(32);
                        Draw.drawText(canvas, popupOriginX, popupOriginY - 160,
                                new StringBuilder(String.valueOf(infoTexts[2])).append(shownScore).toString(), -1, 2);
                        Draw.drawText(canvas, popupOriginX - 240, popupOriginY - 100, infoTexts[3], -1, 2);
                        Draw.drawTime(canvas, popupOriginX - 240 + 80, popupOriginY - 100 - 10, elapsed, 0.6F, 2);
                    }
                    // Lines appear in stages: score and time after 10 frames, kills after 20,
                    // rewards after 30.
                    if (animTimer > 20) {
                        Draw.drawText(canvas, popupOriginX + 80, popupOriginY - 100,
                                new StringBuilder(String.valueOf(infoTexts[4])).append(enemyKills).toString(), -1, 2);
                    }
                    if (animTimer > 30) {
                        Draw.drawImageAlpha(canvas, popupOriginX - 240, popupOriginY, icons[31], 1.5F, 255);
                        Draw.drawNumber(canvas, popupOriginX - 240, popupOriginY + 40, earnedGold, 1, 0.7F, (byte) 0);
                        for (int reward = 0; reward < 4; reward++) {
                            if (unitCounts[reward] > 0) {
                                Draw.drawImageAlpha(canvas, reward * 120 + (popupOriginX - 120), popupOriginY, icons[reward + 56], 1.5F,
                                        255);
                                Draw.drawNumber(canvas, reward * 120 + (popupOriginX - 120), popupOriginY + 40, unitCounts[reward], 0,
                                        0.7F, (byte) 0);
                            }
                        }
                    }
                    for (int star = 0; star < 3; star++) {
                        Draw.drawImage(canvas, 150 * star + (popupOriginX - 150), popupOriginY + 150, hudImages[26], 0, 0);
                        // For stage type 3, stars already stored for this stage are drawn gray
                        // beneath the ones earned now.
                        if (gameMode == 3 && currentStage < GameData.stageStars.length && GameData.stageStars[currentStage] > star) {
                            Draw.drawImageGray(canvas, 150 * star + (popupOriginX - 150), popupOriginY + 150, hudImages[27], 1.0F, 0, 0);
                        }
                    }
                    // The first star pops in whenever the timer passes 15, whatever bonusLevel is.
                    // Its scale eases from 2.0 toward 1.5 and then drops to 1.0 at timer 21. The
                    // second and third follow 5 frames apart when bonusLevel allows.
                    if (animTimer > 15) {
                        float starScale = animTimer > 20 ? 1.0F : 2.0F - (animTimer - 15) * 0.1F;
                        Draw.drawImageAlpha(canvas, popupOriginX - 150, popupOriginY + 150, hudImages[27], starScale, 255);
                    }
                    if (animTimer > 20 && bonusLevel > 1) {
                        float starScale = animTimer > 25 ? 1.0F : 2.0F - (animTimer - 20) * 0.1F;
                        Draw.drawImageAlpha(canvas, popupOriginX, popupOriginY + 150, hudImages[27], starScale, 255);
                    }
                    if (animTimer > 25 && bonusLevel > 2) {
                        float starScale = animTimer > 30 ? 1.0F : 2.0F - (animTimer - 25) * 0.1F;
                        Draw.drawImageAlpha(canvas, popupOriginX + 150, popupOriginY + 150, hudImages[27], starScale, 255);
                    }
                    if (shakeTimer > 0) {
                        // The reward image rises 3 px and loses 8 alpha per count, e.g. 10 is 30
                        // px up at alpha 175.
                        Draw.drawImageAlpha(canvas, popupOriginX, popupOriginY - shakeTimer * 3, popupImages[MMain.bonusType + 5], 2.0F,
                                255 - shakeTimer * 8);
                    }
                    Draw.drawImage(canvas, popupOriginX - 200, 30, icons[31], 0.9F, 0, 0);
                    int goldX = popupOriginX - 120;
                    int bonusGold = GameData.g_itemCounts[4];
                    // The shown gold adds bonusValues[4] to goldTotal.
                    Draw.drawNumber(canvas, goldX, 30, goldTotal + bonusGold, 1, 0.8F, (byte) 0);
                    Draw.drawImage(canvas, popupOriginX + 40, 30, icons[30], 0.9F, 0, 0);
                    if (MMain.rewardCount > 0) {
                        Draw.drawNumber(canvas, popupOriginX + 120, 30, MMain.rewardCount, 1, 0.8F, (byte) 0);
                    }
                } else if (cueType == 2) {
                    // experience gained per slot
                    for (int slot = 0; slot < 5; slot++) {
                        // Rows for slots 1-5, 90 px apart; negative ids leave their row empty.
                        byte unitId = slotKinds[slot + 1];
                        if (unitId >= 0) {
                            int rowX = popupOriginX - 180;
                            int rowY = slot * 90 + (popupOriginY - 180);
                            Draw.drawImage(canvas, rowX, rowY, hudImages[23], 1.0F, 0, 0);
                            Draw.drawUnitIcon(canvas, unitId, rowX, rowY - 33, 0.65F, false);
                            int level;
                            if (unitId >= 100) {
                                level = GameData.heroLevels[unitId - 100];
                            } else {
                                level = GameData.unitLevels[unitId];
                            }
                            int barWidth = MMain.percent(70, chargeProgress[slot], level * 10 + 50);
                            if (popupImages != null) {
                                Draw.drawGauge(canvas, popupOriginX - 80, rowY, popupImages[3], popupImages[4], barWidth);
                            }
                            Draw.drawImage(canvas, popupOriginX + 160, rowY, icons[42], 1, 1);
                            int levelX = popupOriginX + 230;
                            rowY += 20;
                            Draw.drawNumber(canvas, levelX, rowY, level + 1, 0, 0.7F, (byte) 1);
                        }
                    }
                    if (shakeTimer > 0) {
                        Draw.drawImageAlpha(canvas, popupOriginX, popupOriginY - shakeTimer * 3, popupImages[MMain.bonusType + 5], 2.0F,
                                255 - shakeTimer * 8);
                    }
                } else if (cueType == 3) {
                    if (mapImages != null && mapImages[0] != null) {
                        Draw.drawImage(canvas, popupOriginX, popupOriginY, mapImages[0], 2.0F, 0, 0);
                    }
                    // Shows kingLevel + 2 map points, e.g. stage 1 shows 3. The newest point is
                    // drawn normally and earlier ones gray.
                    int reached = kingLevel + 2;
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
                            stageNames[kingLevel + 1]), -11922678, 2);
                } else if (cueType == 5 && MMain.bonusType != -1) {
                    Draw.drawImage(canvas, popupOriginX, popupOriginY - 150, popupImages[MMain.bonusType + 5], 1.0F, 0, 0);
                    Draw.drawWrappedText(canvas, g_reward[MMain.bonusType], popupOriginX, popupOriginY - 50, 30, -1, false);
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
                if (modeTimer < 200) {
                    if (MMain.bonusType == -1) {
                        if (modeTimer > 50) {
                            if (modeTimer % 30 < 28 && bodyBitmaps != null) {
                                Draw.drawImage(canvas, popupOriginX, popupOriginY - 20, bodyBitmaps[(modeTimer - 50) / 30], 2.0F, 0, 2);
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
                        if (modeTimer > 20) {
                            Draw.drawImage(canvas, popupOriginX, popupOriginY, popupImages[0], 2.2F, 0, 0);
                            Draw.drawWrappedText(canvas, g_reward[MMain.bonusType], popupOriginX, popupOriginY - 50, 30, -1,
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
                    if (fadeTimer > 20) {
                        slideY = 0;
                    } else {
                        slideY = fadeTimer - 20;
                    }
                    if (currentStage > 99) {
                        Draw.drawImage(canvas, popupOriginX, viewTop + 5 + slideY, hudImages[19], 2, 1);
                        Draw.drawNumber(canvas, popupOriginX + 20, viewTop + 27 + slideY, kingLevel + 1, 2, 1.0F, (byte) 1);
                        Draw.drawImage(canvas, popupOriginX + 60, viewTop + 30 + slideY, hudImages[18], 1, 0);
                        Draw.drawNumber(canvas, popupOriginX + 110, viewTop + 27 + slideY, equipSlots[1] + 1, 2, 1.0F, (byte) 1);
                    } else {
                        Draw.drawImage(canvas, popupOriginX, viewTop + 5 + slideY, hudImages[17], 2, 1);
                        Draw.drawNumber(canvas, popupOriginX + 20, viewTop + 27 + slideY, kingLevel + 1, 2, 1.0F, (byte) 1);
                        Draw.drawImage(canvas, popupOriginX + 60, viewTop + 30 + slideY, hudImages[18], 1, 0);
                        Draw.drawNumber(canvas, popupOriginX + 110, viewTop + 27 + slideY, equipSlots[1] + 1, 2, 1.0F, (byte) 1);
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
                                Draw.drawText(canvas, lineX, identity(30) * line + lineY, g_tutorial[tutorialIndex * 3 + line],
                                        -16777216, 2);
                            }
                        }
                    } else if (showMessage) {
                        Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216, 200);
                        Draw.setTextSize(26);
                        Draw.drawWrappedText(canvas, v_mission[messageIndex], popupOriginX, popupOriginY - 100, 30, -4277621, false);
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
                    Draw.drawText(canvas, popupOriginX, popupOriginY - 40, eventTitles[MMain.eventType], -1, 2);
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
                        bannerOffset = baseAreaWidth / 2;
                        bannerVisible = false;
                        // Closing the banner while a warning is running calls setKingHelp(6).
                        if (bannerCounter > 0 && !bannerVisible) {
                            setKingHelp(6);
                        }
                    } else if (bannerStep < 1) {
                        bannerOffset = -baseAreaWidth / 2;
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
                if (popupItems[effect].visible) {
                    popupItems[effect].draw(canvas);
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

    // The popup of showPopup is drawn over whatever drawContent drew.
    @Override
    protected void drawOverlay(Canvas canvas) {
        if (dataPending) {
            Draw.drawPopup(canvas);
        }
    }

    public void drawSpinner(Canvas canvas, int x, int y) {
        if (hudImages != null) {
            int centerX = MMain.screenWidth / 2 - hudImages[30].getWidth() / 2 + identity(140);
            int centerY = MMain.screenHeight / 2 - hudImages[30].getHeight() / 2;
            spinnerTicks++;
            int phase = frameCount % 12;
            for (int i = 0; i < 6; i++) {
                // Save and restore keep the rotation matrix from carrying over into later drawing.
                canvas.save();
                matrix.reset();
                // Copies sit 60 degrees apart and drift 5 degrees per frame; after 12 frames the
                // drift reaches 60 degrees, which lines up with the next copy, so the loop has no
                // visible jump.
                matrix.postRotate(i * 60 + phase * 5, x, y);
                canvas.setMatrix(matrix);
                Draw.drawImageAlpha(canvas, identity(20) + x, y - hudImages[30].getHeight() / 2, hudImages[30], 200);
                canvas.restore();
            }
            return;
        }
    }

    public void updateStage(boolean isActive) {
        if (isActive) {
            if (!soundOn) {
                soundOn = true;
            }
        } else {
            // lastAction2 moves from -1 to 0, then to 1 once an hour has passed or to 3 otherwise;
            // state 1 does nothing here, and states 2 and 3 both return to -1.
            switch (lastAction2) {
                case -1:
                    lastAction2 = 0;
                    nextStage = 0;
                    break;
                case 0:
                    // One hour has to pass before the next reward
                    if (lastTime >= MMain.lastRewardTime + 3600) {
                        lastAction2 = 1;
                        // The reward is a multiple of 10, starting at 10.
                        waitTime = MMain.random(5) * 10 + 10;
                        break;
                    }
                    lastAction2 = 3;
                    nextStage = 2;
                    break;
                case 1:
                    break;
                case 2:
                    MMain.lastRewardTime = (int) (System.currentTimeMillis() / 1000);
                    // Stat 4 grows by the amount rolled in state 0, and the round is started and
                    // ended at once.
                    addStat((byte) 4, waitTime);
                    startRound();
                    endRound();
                    lastAction2 = -1;
                    lastMove = 0;
                    break;
                default:
                    lastAction2 = -1;
                    lastMove = 0;
                    break;
            }
        }
    }

    /**
     * With z set, one use is counted and one unit is freed from the limit canSummon checks. Every
     * slot holding kind loses a charge, so duplicate kinds are all decremented.
     */
    public void decrementCharges(boolean z, byte kind) {
        if (z) {
            useCount++;
            summonedCount--;
        }
        // On the first play the turn state is forced while finalCardType is below 4.
        if (MMain.stageProgress == 0 && finalCardType < 4) {
            setTurnState(true, 4);
        }
        for (int i = 0; i < slotCharges.length; i++) {
            if (slotKinds[i] == kind) {
                slotCharges[i]--;
            }
        }
    }

    public void addBlock(Sprite[] spriteArr, int i, boolean z, boolean z2, int i2) {
        // When all blockCapacity blocks are used the sprite is dropped without notice, and callers
        // reading blocks[blockCount - 1] get the previous block.
        if (blockCount < blockCapacity) {
            blocks[blockCount] = new AnimatedSprite(spriteArr, i, z, blockCount, z2, i2);
            blockCount++;
        }
    }

    protected void initLevel() {
        screenMode = 0;
        soundManager.stopAll();
        fadeTimer = 0;
        comboCount = 0;
        // Zeroed here and raised to 800 only after the stage data is read, so no block can be
        // added in between.
        blockCapacity = 0;
        stepCounter = 0;
        blockCount = 0;
        hitCounter = 0;
        missCounter = 0;
        scoreCounter = 0;
        comboCounter = 0;
        rageCount = 0;
        bonusProgress = 0;
        bestStageRating = 0;
        if (gameMode == 3) {
            bestStageRating = GameData.stageStars[currentStage];
        }
        eventTimer = 0;
        eventStep = 0;
        shakeTimer = 0;
        bossAlive = false;
        introDone = false;
        paused = false;
        stageCleared = false;
        ended = false;
        shakeFrame = 0;
        actionCount = 0;
        actionStep = 0;
        zoneCount = 0;
        rewardCount = 0;
        distance = 0;
        battleTime = 0;
        activeItemKind = -1;
        activeHeroKind = -1;
        spawnCooldown = -10;
        selectedSlot = -1;
        orderCount = 0;
        moveX = 0;
        moveY = 0;
        earnedScore = 0;
        comboTimer = 0;
        lastHitAlly = null;
        lastHitEnemy = null;
        System.gc();
        if (resourceMode == 0) {
            // Each mode starts with 700 in total; any other resourceMode keeps the previous gold
            // and gems.
            gold = 400;
            gems = 300;
        } else if (resourceMode == 1) {
            gold = 350;
            gems = 350;
        } else if (resourceMode == 2) {
            gold = 300;
            gems = 400;
        }
        enemyCount = 0;
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }
        for (int i = 0; i < skillCooldowns.length; i++) {
            skillCooldowns[i] = 0;
        }
        for (int i = 0; i < skillActive.length; i++) {
            skillActive[i] = false;
        }
        for (int i = 0; i < 20; i++) {
            p_sp_snow[i].alive = false;
        }
        shakeType = -1;
        if (gameMode != 2 && gameMode != 4) {
            equipSlots = MMain.loadStageData(currentStage, 0);
        } else {
            equipSlots = MMain.loadStageData(dungeonStage, 1);
        }
        // equipSlots holds: 0 king level, 1 hint mode, 2 image set, 3 monster table or -1, 4 panel
        // monster, 5 slot type list, 6 extra pattern or -1.
        cursorRow = kingLevel = equipSlots[0];
        hintMode = equipSlots[1];
        imageSet = equipSlots[2];
        if (equipSlots[3] != -1) {
            byte tableIndex = equipSlots[3];
            monsterData = GameData.monsterTables[tableIndex];
            // Monster table entries are five bytes each, so a 20-byte table gives 4 cycles. When
            // slot 3 is -1, monsterData and cycleCount keep their earlier values.
            cycleCount = (byte) (monsterData.length / 5);
        }
        blockCapacity = 800;
        blocks = new AnimatedSprite[blockCapacity];
        enemies = new Enemy[100];
        allies = new BattleUnit[100];
        loadPlayerImages();
        int missileType;
        if (imageSet != 3 && imageSet != 5 && imageSet != 6) {
            if (imageSet == 4) {
                missileType = 25;
            } else {
                missileType = 23;
            }
        } else {
            missileType = 24;
        }
        defenders = new Stage[3];
        for (int i = 0; i < 3; i++) {
            addBlock(MMain.loadCenteredSprite("msl" + missileType), 0, false, false, 0);
            // Each fighter is bound to the block just added, so this relies on addBlock having
            // room; with blocks full it would get an older block.
            defenders[i] = new Stage(this, blocks[blockCount - 1], GameData.itemInfo[missileType], GameData.itemTypes[missileType], getBitmaps(GameData.itemInfo[missileType][5]), GameData.itemInfo[missileType][2]);
        }
        weatherType = -1;
        for (int i = 0; i < 20; i++) {
            p_sp_snow[i].alive = false;
        }
        if (imageSet == 1) {
            weatherType = 0;
        } else if (imageSet != 4 && imageSet != 6 && imageSet != 11) {
            if (imageSet == 7) {
                weatherType = 2;
            } else if (imageSet == 9) {
                weatherType = 3;
            }
        } else {
            weatherType = 1;
        }
        slotTypes = GameData.slotTypeLists[equipSlots[5]];
        buildingCount = 0;
        // This first pass only sizes buildings; buildingCount is then reset and reused as the fill
        // index.
        for (int i = 0; i < slotTypes.length; i++) {
            if (slotTypes[i] != -1) {
                buildingCount++;
            }
        }
        buildings = new Building[buildingCount];
        playerCastleIndex = 0;
        enemyCastleIndex = buildingCount - 1;
        buildingCount = 0;
        slotSpacing = 426;
        int posX = 0;
        for (int slot = 0; slot < slotTypes.length; slot++) {
            if (slotTypes[slot] != -1) {
                int slotType = slotTypes[slot];
                // The first slot and type 5 depend on the king type
                if (slot == 0 || slotType == 5) {
                    // Adding kingType picks among consecutive config entries, one per king type.
                    slotType = slotTypes[slot] + kingType;
                }
                byte[] config = GameData.slotConfigs[slotType];
                badgeBitmap = MMain.loadBitmap(SpriteTables.buildingFrames[config[3]]);
                if (config[0] == 0) {
                    if (config[1] == 1) {
                        posX = playerBaseX = slotSpacing * slot + 240;
                    } else if (config[1] == 2) {
                        // Longer layouts place the enemy base by screen width: baseX3 at two
                        // widths and enemyBaseX half a width further, both shifted a quarter width
                        // right in modes 2 and 4.
                        if (slotTypes.length > 7) {
                            if (gameMode != 2 && gameMode != 4) {
                                scrollOffsetMax = baseX3 = MMain.screenWidth * 2;
                                posX = MMain.screenWidth * 2 + MMain.screenWidth / 2;
                                enemyBaseX = posX;
                            } else {
                                scrollOffsetMax = baseX3 = MMain.screenWidth * 2 + MMain.screenWidth / 4;
                                posX = MMain.screenWidth * 2 + MMain.screenWidth / 4 + MMain.screenWidth / 2;
                                enemyBaseX = posX;
                            }
                        } else {
                            // With seven or fewer slots the enemy base sits on its own slot; slot
                            // 6 gives baseX3 2556 and enemyBaseX 2316.
                            scrollOffsetMax = baseX3 = slotSpacing * slot;
                            posX = slotSpacing * slot - 240;
                            enemyBaseX = posX;
                        }
                        if (gameMode != 0 && gameMode != 3 && gameMode != 1) {
                            // Modes other than 0, 1 and 3 fix the boss at 7 * 426 - 100 = 2882.
                            bossX = slotSpacing * 7 - 100;
                        } else {
                            bossX = enemyBaseX - 100;
                        }
                    }
                } else {
                    posX = slotSpacing * slot;
                    if (config[0] == 5) {
                        bossX = posX - 100;
                    }
                }
                buildings[buildingCount++] = new Building(this, badgeBitmap, config, posX, effectBitmaps2, (byte) slotType);
                // The Building receives the bitmap; the field is cleared so it does not keep the
                // last badge.
                badgeBitmap = null;
                byte missileId = config[4];
                if (missileId >= 0) {
                    loadedFrames = loadSpriteSet((byte) 0, missileId);
                    buildings[buildingCount - 1].attachStage(loadedFrames, GameData.itemInfo[missileId], GameData.itemTypes[missileId], getBitmaps(GameData.itemInfo[missileId][5]));
                }
            }
            posX++;
        }
        cameraX = MMain.screenWidth;
        pendingSlot = -1;
        bossActive = false;
        canSpawn = true;
        bossReady = false;
        if (gameMode != 2 && gameMode != 4) {
            // bossPairs is a flat list of stage and boss type pairs; the pair index becomes the
            // boss row, and only the first match spawns.
            for (int i = 0; i < GameData.bossPairs.length / 2; i++) {
                if (GameData.bossPairs[i * 2] == currentStage) {
                    bossActive = true;
                    bossReady = true;
                    spawnBoss(GameData.bossPairs[i * 2 + 1], i);
                    break;
                }
            }
            monsterCount = 0;
            monsterCards = null;
            System.gc();
            int i = 0;
            byte[] monsterList;
            while (true) {
                // With no matching entry, monsterCount stays 0 and monsterCards stays null, so the card
                // loop below does nothing.
                if (i >= GameData.monsterIds.length) {
                    monsterList = null;
                    break;
                }
                if (currentStage == GameData.monsterIds[i]) {
                    monsterList = GameData.monsterLists[i];
                    monsterCount = monsterList.length;
                    monsterCards = new InfoCard[monsterCount];
                    break;
                }
                i++;
            }
            for (int j = 0; j < monsterCount; j++) {
                byte monsterId = monsterList[j];
                // Every card uses hudImages 35 to 38, so those frames must be loaded by this
                // point.
                monsterCards[j] = new InfoCard(j, monsterId, MMain.loadBitmap("mon_m" + (int) monsterId + "_0"), hudImages[35], hudImages[36], hudImages[37], hudImages[38]);
            }
        } else if ((dungeonStage + 1) % 10 == 0) {
            // Every tenth stage of these modes ends with a boss
            bossReady = true;
            // cursorRow values 0 to 5 pick the boss type and rows 7 to 12; any other value leaves
            // bossReady set with no boss.
            switch (cursorRow) {
                case 0:
                    spawnBoss((byte) 63, 7);
                    break;
                case 1:
                    spawnBoss((byte) 64, 8);
                    break;
                case 2:
                    spawnBoss((byte) 67, 9);
                    break;
                case 3:
                    spawnBoss((byte) 68, 10);
                    break;
                case 4:
                    spawnBoss((byte) 81, 11);
                    break;
                case 5:
                    spawnBoss((byte) 82, 12);
                    break;
                default:
                    break;
            }
        }
        byte[] pattern;
        if (equipSlots[6] != -1) {
            byte patternIndex = equipSlots[6];
            pattern = GameData.extraPatterns[patternIndex];
        } else {
            pattern = null;
        }
        if (pattern != null) {
            int count = pattern.length - 2;
            // pattern[0] splits the distance between the two bases into equal steps and must be
            // nonzero; bases at 240 and 2316 with pattern[0] = 4 give steps of 519. pattern[1] is
            // the step the first enemy starts on.
            int step = (enemyBaseX - playerBaseX) / pattern[0];
            for (int i = 0; i < count; i++) {
                // Raw entries are offset by 49; type 49 goes into five staggered air rows, type 71
                // flies at flyHeight, and the rest stand on the ground with a 3-pixel stagger
                // repeating every five.
                byte type = (byte) (pattern[i + 2] + 49);
                int posY = type == 49 ? identity(i % 5 * 20 + 100) : type == 71 ? flyHeight : GameConstants.GROUND_Y + i % 5 * 3;
                addEnemy(type, -1, playerBaseX + pattern[1] * step + step * i + MMain.random(5) * 10, posY);
            }
        }
        bossBattleFlag = false;
        if (v_helpKingTxt != null) {
            v_helpKingTxt = null;
        }
        loadedFrames = null;
        System.gc();
    }

    /**
     * The boss always takes enemies[0] and stops further spawning; its sprite block is added
     * first, and a missile gets a block of its own afterward.
     */
    public void spawnBoss(byte type, int bossRow) {
        byte[] stats = GameData.unitStats[type];
        loadedFrames = MMain.loadSpriteFrames("mon_m" + (int) type + "_", GameData.monsterFrameCounts[type], stats[1]);
        addBlock(loadedFrames, 0, false, true, 0);
        enemies[0] = new Enemy(this, blocks[blockCount - 1], GameData.unitTypes[type], bossFrames, type, stats, bossRow);
        if (stats[2] >= 0) {
            // Types 81 and 82 get a built-in special attack in place of a missile even though
            // stats[2] is non-negative.
            if (type == 81) {
                enemies[0].setSpecialAttack(0);
            } else if (type == 82) {
                enemies[0].setSpecialAttack(1);
            } else {
                byte missileId = stats[2];
                byte[] missileConfig = GameData.itemInfo[missileId];
                loadedFrames = loadSpriteSet((byte) 0, missileId);
                addBlock(loadedFrames, 0, false, true, 1);
                enemies[0].loadAssets(loadedFrames, missileConfig, GameData.itemTypes[missileId], getBitmaps(missileConfig[5]));
            }
        }
        if (type == 68) {
            // Type 68 enters from three screen widths out at ground level; every other boss starts
            // 200 left of the enemy base and 20 scaled units lower.
            enemies[0].startMove(MMain.screenWidth * 3, GameConstants.GROUND_Y, type);
        } else {
            enemies[0].startMove(baseX3 - 200, GameConstants.GROUND_Y + identity(20), type);
        }
        enemies[0].makeBoss();
        canSpawn = false;
        this.bossRow = bossRow;
        banner = new Sprite2(MMain.loadBitmap("ef5"), (byte) 5);
        enemyCount++;
    }

    public void playStartSound(int i) {
        if (i == 0) {
            if (bossReady) {
                if (gameMode != 2 && gameMode != 4) {
                    if (kingLevel < 4) {
                        soundManager.playMusic(49, true, 0.4F);
                    } else {
                        soundManager.playMusic(51, true, 0.4F);
                    }
                } else {
                    soundManager.playMusic(52, true, 0.4F);
                }
            } else if (MMain.random(10) < 5) {
                soundManager.playMusic(44, true, 0.4F);
            } else {
                soundManager.playMusic(GameData.bgmIds[imageSet], true, 0.4F);
            }
            skipIntro = true;
        } else {
            soundManager.stopAll();
            soundManager.playMusic(MMain.random(2) + 53, true, 0.4F);
            canRetry = true;
        }
    }

    public void addEffect(int x, int y, byte type) {
        // Only 10 aura sprites exist; when all are active the effect is dropped.
        for (int i = 0; i < 10; i++) {
            if (!auraSprites[i].alive) {
                auraSprites[i].spawnTyped(x, y, type);
                break;
            }
        }
    }

    public void drawFrame(Canvas canvas) {
        Paint paint = new Paint();
        // -65536 is opaque red; alpha 150 of 255 makes the rectangles semi-transparent.
        paint.setColor(-65536);
        paint.setAlpha(150);
        for (int i = 24; i < 29; i++) {
            int left = SpriteTables.frameRects[i][0];
            if (!MMain.wideScreen) {
                // Rectangles are laid out for a width of 800; when wideScreen is off they are
                // shifted by half the extra width to stay centered.
                left += (MMain.screenWidth - 800) / 2;
            }
            int top = SpriteTables.frameRects[i][1];
            // Table entries hold width and height, turned here into right and bottom edges.
            int right = SpriteTables.frameRects[i][2] + left;
            int bottom = SpriteTables.frameRects[i][3] + top;
            int scaledLeft = BaseView.identity(left);
            int scaledTop = BaseView.identity(top);
            int scaledRight = BaseView.identity(right);
            int scaledBottom = BaseView.identity(bottom);
            canvas.drawRect(new RectF(scaledLeft, scaledTop, scaledRight, scaledBottom), paint);
        }
    }

    /**
     * Checks run in a fixed order and only the first failure shows its help, and only when no help
     * is already visible.
     */
    public boolean canSummon(byte b) {
        if (b < 0) {
            return false;
        }
        if (summonedCount >= maxHp) {
            if (!kingHelpVisible) {
                setKingHelp(10);
            }
            return false;
        } else if (cooldowns[keyIndex] > 0) {
            if (!kingHelpVisible) {
                setKingHelp(7);
            }
            return false;
        } else if (gold < GameData.unitStats[b][8] * 25 + 75) {
            if (!kingHelpVisible) {
                setKingHelp(8);
            }
            return false;
        } else if ((b == 16 || b == 17) && activeItemKind != -1) {
            if (!kingHelpVisible) {
                setKingHelp(4);
            }
            return false;
        } else if (b != 16 && b != 17 && 100 <= b && b < 106 && activeHeroKind != -1) {
            if (!kingHelpVisible) {
                setKingHelp(4);
            }
            return false;
        } else {
            // During the first five plays this hint appears for non-zero kinds until rageCount
            // reaches 3, yet the summon still goes ahead.
            if (MMain.stageProgress < 5 && b != 0 && rageCount < 3 && !kingHelpVisible) {
                setKingHelp(19);
            }
            return true;
        }
    }

    public boolean tryQueueSummon(int type, int cooldown) {
        boolean bought = false;
        // Types 21 to 99 are paid in gems and have their own cooldown slot
        int funds;
        if (type >= 21 && type < 100) {
            funds = gems;
        } else {
            funds = gold;
        }
        int slot;
        if (type >= 21 && type < 100) {
            // Gem-paid types map to cooldown slot type - 15, so type 21 uses slot 6 and type 54
            // uses slot 39; from type 55 on the slot is past the 40 entries and the method returns
            // false without charging.
            slot = type + 6 - 21;
        } else {
            slot = keyIndex;
        }
        if (slot <= cooldowns.length - 1) {
            if (funds >= GameData.unitStats[type][8] * 25 + 75 && cooldowns[slot] == 0) {
                cooldowns[slot] = cooldown;
                int rest = funds - (GameData.unitStats[type][8] * 25 + 75);
                if (type >= 21 && type < 100) {
                    gems = rest;
                } else {
                    gold = rest;
                    // Only gold purchases count toward the unit limit that canSummon compares with
                    // maxHp.
                    summonedCount++;
                }
                bought = true;
            } else {
                bought = false;
            }
        }
        return bought;
    }

    protected void startTurn() {
        soundManager.play(40, false);
        screenMode = 2;
        heroIndex = heroLabelIndex = modeStats[gameMode][0];
        // The unit limit grows by 4 per king type; gameMode 1 with kingType 2 gives 19 + 8 = 27.
        maxHp = modeStats[gameMode][1] + kingType * 4;
        attackPower = modeStats[gameMode][2];
        defense = 2;
        // Only one bonus type applies, and the flag is cleared at the end of this method, so a
        // bonus lasts one turn.
        if (MMain.bonusActive) {
            if (MMain.bonusType == 5) {
                heroIndex += 5;
            } else if (MMain.bonusType == 6) {
                maxHp = modeStats[gameMode][1] + 5 + kingType * 4;
            } else if (MMain.bonusType == 7) {
                attackPower = modeStats[gameMode][2] + 1;
            }
        }
        if (activePopup != null) {
            activePopup = null;
        }
        if (specialItemImages != null) {
            for (int i = 0; i < specialItemImages.length; i++) {
                specialItemImages[i] = null;
            }
        }
        System.gc();
        earnedGold = 0;
        if (slotCharges != null) {
            for (int i = 0; i < slotCharges.length; i++) {
                // Charges reset to 0 here, replacing the initial -1.
                slotCharges[i] = 0;
            }
        }
        if (chargeBars != null) {
            for (int i = 0; i < chargeBars.length; i++) {
                chargeBars[i] = 0;
            }
        }
        // Slot 0 is skipped; chargeProgress[i] follows slot i + 1 for slots 1 to 4, and
        // chargeProgress[4] is set apart from slot 5 only for kinds 100 and up.
        for (int i = 0; i < chargeProgress.length - 1; i++) {
            if (slotKinds[i + 1] != -1) {
                chargeProgress[i] = GameData.unitExps[slotKinds[i + 1]];
            }
        }
        for (int i = 0; i < unitCounts.length; i++) {
            unitCounts[i] = 0;
        }
        if (slotKinds[5] >= 100) {
            chargeProgress[4] = GameData.heroExps[slotKinds[5] - 100];
        }
        elapsed = MMain.currentSeconds();
        for (int i = 0; i < slotKinds.length; i++) {
            if (slotKinds[i] == 16) {
                specialItemImages = MMain.loadBitmaps("tt", 4);
                break;
            }
        }
        allyCount = 0;
        summonedCount = 0;
        useCount = 0;
        bonusCount = 0;
        cycleIndex = 0;
        lastDir = -1;
        panelIndex = 0;
        frozenCount = 0;
        bonusTaken = false;
        canRetry = false;
        skipIntro = false;
        upgraded = false;
        int i;
        for (i = 0; i < eventKeys.length; i++) {
            eventKeys[i] = -1;
        }
        direction = -1;
        blinkTimer = 0;
        rareFlag = MMain.random(100) < 50;
        buffFlag = false;
        bannerCounter = 0;
        debuffTimer = 0;
        shakeElapsed = 0;
        hitTimer = 0;
        bonusItem = -1;
        addUnit((byte) 0, (byte) -1, -1, -1);
        // The pattern level rises by one every ten stages and is capped at 15.
        int patternLevel = MMain.random(3) + 2 + currentStage / 10;
        setupPattern((byte) 0, (byte) (patternLevel > 15 ? 15 : patternLevel), (byte) 0, new byte[3]);
        int spawnX = enemyBaseX - identity(enemyXOffsets[21]);
        int groundY = GameConstants.GROUND_Y;
        // After the eventKeys loop i equals 6, so this enemy stands at groundY + 6 % 5 * 4, which
        // is groundY + 4.
        addEnemy((byte) 21, 6, spawnX, i % 5 * 4 + groundY);
        if (gameMode == 0) {
            if (bossActive) {
                kingImages = new Bitmap[1];
                if (kingLevel == 6) {
                    kingImages[0] = MMain.loadBitmap(SpriteTables.keyItemFrames[1]);
                } else {
                    kingImages[0] = MMain.loadBitmap(SpriteTables.keyItemFrames[0]);
                }
            } else {
                int monsterId = equipSlots[4];
                panelIndex = (byte) monsterId;
                if (monsterId > 0) {
                    if (monsterId != 16) {
                        kingImages = new Bitmap[1];
                        kingImages[0] = MMain.loadBitmap("mon_m" + monsterId + "_0");
                        int rank = 0;
                        // Monsters missing from rankedIds fall back to the rank 0 texts.
                        while (true) {
                            if (rank >= GameData.rankedIds.length) {
                                rank = 0;
                                break;
                            }
                            if (GameData.rankedIds[rank] == monsterId) {
                                break;
                            }
                            rank++;
                        }
                        if (thanksTexts != null && rank < thanksTexts.length) {
                            lineBuf = thanksTexts[rank].toCharArray();
                        }
                        if (unitTips != null && rank < unitTips.length) {
                            messageChars = unitTips[rank].toCharArray();
                        }
                    } else {
                        // Monster 16 is shown together with monster 17 and uses text index 4.
                        kingImages = new Bitmap[2];
                        kingImages[0] = MMain.loadBitmap("mon_m" + monsterId + "_0");
                        Bitmap[] bitmaps = kingImages;
                        monsterId++;
                        bitmaps[1] = MMain.loadBitmap("mon_m" + monsterId + "_0");
                        lineBuf = thanksTexts[4].toCharArray();
                        messageChars = unitTips[4].toCharArray();
                    }
                    menuStep = 0;
                }
            }
        } else if ((gameMode == 2 || gameMode == 4) && bossReady) {
            int roll = MMain.random(100);
            // rareTable holds three entries per ten stages: item, percent chance and required unit
            // kind; stage 19 uses entries 3 to 5.
            int itemId = GameData.rareTable[dungeonStage / 10 * 3];
            int chance = GameData.rareTable[dungeonStage / 10 * 3 + 1];
            int requiredKind = GameData.rareTable[dungeonStage / 10 * 3 + 2];
            boolean dropsItem = false;
            // The item drops only if the player brought the matching unit
            if (roll < chance && GameData.upgrades[itemId] == 0) {
                if (itemId == 5) {
                    // Slot 0 is not searched; item 5 accepts kind 16 or 17.
                    for (int j = 1; j < slotKinds.length; j++) {
                        if (slotKinds[j] == 16 || slotKinds[j] == 17) {
                            dropsItem = true;
                            break;
                        }
                    }
                } else {
                    for (int j = 1; j < slotKinds.length; j++) {
                        if (slotKinds[j] == requiredKind) {
                            dropsItem = true;
                            break;
                        }
                    }
                }
            }
            if (dropsItem) {
                bonusItem = itemId;
                kingImages = new Bitmap[1];
                kingImages[0] = MMain.loadBitmap("ditem" + itemId);
            }
        }
        if (kingLevel == 6) {
            // King level 6 waits much longer before the drop, from 80 instead of from 10.
            dropDelay = MMain.random(5) * 2 + 80;
        } else {
            dropDelay = MMain.random(5) * 2 + 10;
        }
        if (MMain.bonusActive && MMain.bonusType == 4) {
            buildings[0].raiseMaxHp();
        }
        MMain.bonusActive = false;
    }

	public void addStat(byte type, int amount) {
		itemAmounts[type] += amount;
		// Item type 4 is counted separately. Other types feed unitCounts, which has four entries, so
		// only types 0 to 4 are accepted.
		if (type == 4) {
			earnedGold += amount;
		}
		else {
			unitCounts[type] += amount;
		}
	}

	public boolean canPass(byte key) {
		boolean canSummon = false;
		// Returns true only when the coin count is below heroLabelIndex, the key is valid, and no
		// event key is set for keyIndex.
		if (summonedCount >= heroLabelIndex) {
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
		v_kingHelpPos = 0;

		// The collector runs before the 39 interface images are loaded.
		System.gc(); 

		lobbyImages = MMain.loadBitmaps("ui_su", 39);

		soundManager.stopAll();
	}

	public void setMode(byte mode) {
		mode2 = mode;
	}

	@Override
	public void onSpecialKey(int key) {
	}

	public void saveResults() {
		if (gameMode == 0) {
			if (currentStage > MMain.stageProgress) {
				MMain.stageProgress = (byte)currentStage;
			}

			if (bossActive) {
				// A boss clear fills only the first reward slot not yet set to 1.
				for (int i = 0; i < GameData.g_missionR.length; i++) {
					if (GameData.g_missionR[i] != 1) {
						GameData.g_missionR[i] = 1;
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
			if (dungeonStage % 5 == 0) {
				MMain.v_dungeonStage = (byte)dungeonStage;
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
		else if (bonusLevel > bestStageRating) {
			// Stages are numbered from 1, so stage 1 is stored at index 0. Ratings are only
			// raised, never lowered.
			GameData.stageStars[currentStage - 1] = (byte)bonusLevel;

			if (gameMode == 3) {
				// The score is divided before it is multiplied. For example, earned 500 with
				// rating 3 over a best of 1 gives 500 / 5 × 2 = 200.
				MMain.totalScore += earnedScore / 5 * (bonusLevel - bestStageRating);
			}
		}

		MMain.savedArea = stageArea;
		MMain.savedResult = resultValue;
		MMain.v_exp = bonusScore;

		for (int i = 0; i < itemAmounts.length; i++) {
			GameData.g_itemCounts[i] = itemAmounts[i];
		}
		MMain.log("RESULT=================2===========" + itemAmounts[4]);

		// Slot 0 is skipped because initStage always sets it to 0. The gauge for slot i is read
		// from gageMax[i - 1].
		for (int i = 1; i < slotKinds.length; i++) {
			int btnType = slotKinds[i];

			if (btnType > 0) {
				// the last slot stores its value in the special list, offset by 100
				if (i == slotKinds.length - 1) {
					GameData.heroExps[btnType - 100] = chargeProgress[i - 1];
				}
				else {
					GameData.unitExps[btnType] = chargeProgress[i - 1];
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

		dialogType = 0;

		lastAction2 = -1;

		waveIndex = 0;
		waveTimer = 0;
		buildTab = 0;

		panelOffsetY = -baseAreaHeight;

		moveSpeed = 3;

		stageLocked = false;
		battleStarted = false;
		bonusShown = false;
		resultShown = false;

		bonusDoneA = false;
		bonusDoneB = false;

		lastMove = -1;

		selectedUnit = 0;
		frameIdx = 0;

		enemyKills = 0;
		spawnCount = 0;
		turnTimer = 0;
		activeTurn = -1;

		// The multiplication comes first to keep precision. For example, 600 × 5 / 6 = 500.
		boardLeft = baseAreaWidth * 5 / 6;
		boardTop = baseAreaHeight * 7 / 8;

		boardX = popupOriginX - 380;

		slotKinds[0] = 0;

		boardRow = 4;

		// Items are copied from gameData here and written back in saveResults.
		for (int i = 0; i < itemAmounts.length; i++) {
			itemAmounts[i] = GameData.g_itemCounts[i];
		}

		// This must come after buildTab, boardX and itemCount are set, because the load reads
		// them.
		loadMonsterData();

		MMain.cleanUp();
	}

	@Override
	public void onKeyCode(int keyCode) {

		if (v_waitDraw) {
			return;
		}
		// Volume keys skip the input and transition delays. The value is kept between 0 and the
		// stream maximum.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 볼륨을 높인다 -최고치 일 경우 변동없음
			int currVolume = SoundPlayer.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (currVolume < SoundPlayer.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
				currVolume++;
			}
			SoundPlayer.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, currVolume,
					AudioManager.FLAG_SHOW_UI);
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 볼륨을 뚝 내린다
			int currVolume = SoundPlayer.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (currVolume > 0) {
				currVolume--;
			}
			SoundPlayer.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, currVolume,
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
				if (keyCode == KeyEvent.KEYCODE_MENU && modeTimer > 50) {
					if (gameMode == 1) {
						MMain.switchScreen(gameInstance.stageScreen, -1);
					}
					else {
						setScreenMode((byte)7);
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
						if (modeTimer > 70) {
							dataPending = false; 
						}
					}
					else {
						if (currentStage == 36) {
							tryQueueSummon(13, 0);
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
									gameInstance.showInterstitial(0);
									setScreenMode((byte)5);
								}
								else {
									cueType = 5;
									MMain.bonusType = MMain.random(4);
								}
							}
							else {
								gameInstance.showInterstitial(0);
								setScreenMode((byte)5);
							}
						}
						else {
							setScreenMode((byte)5);
						}
					}
				}
			}
			else if (screenMode == 0) {
				if (scrollOffset >= scrollOffsetMax && keyCode == KeyEvent.KEYCODE_MENU) {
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
						if (GameData.heroOwned[0] == 0 && !bonusDoneA) {
							tryQueueSummon(3, 0);
							bonusDoneA = true;
							buildTab = 1;
							cardCursor = 0;
							for (int i = 0; i < cursorChkList.length; i++) {
								cursorChkList[i] = false;
							}
							loadMonsterData();
							return;
						}
						if (GameData.heroOwned[1] == 0 && !bonusDoneB) {
							if (MMain.stageProgress > 21) {

								tryQueueSummon(22, 0);
								bonusDoneB = true;
								buildTab = 1;
								cardCursor = 1;
								for (int i = 0; i < cursorChkList.length; i++) {
									cursorChkList[i] = false;
								}
								loadMonsterData();
								return;
							}
							tryQueueSummon(20, 1);
						}
						else {
							tryQueueSummon(20, 1);
						}
					}
				}
			}
			else {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// After game over, Back closes only the open card. Otherwise it returns to
					// stage page 0.
					if (gameOver) {
						monsterCards[lastMenuIndex].phase = InfoCard.STATE_HIDDEN;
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
		if (backgroundLayers == null) {
			backgroundLayers = new Bitmap[2];
		}
		for (int i = 0; i < 2; i++) {
			backgroundLayers[i] = MMain.loadBitmap(SpriteTables.bgMapFrames[imageSet][i]);
		}
	}

	public boolean tryUseSkill(int level) { 

		boolean flag1, flag2, flag3;

		flag1 = (skillUnlocked[level] == 1);

		// 활성화한 적 없음
		flag2 = (skillCooldowns[level] == 0);

		// 0~1은 항상 통과
		flag3 = (level < 2) ? true : !skillActive[level];

		// Each level can be unlocked once, since both flags are set on success. Levels 0 and 1
		// ignore the skillActive check.
		if (flag1 && flag2 && flag3) {
			skillCooldowns[level] = 1;
			skillActive[level] = true;
			// The id is offset by 57, so level 3 gives 60.
			skillUnitKind = (byte)(57 + level);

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
		return txLine;
	}

	public Sprite[] loadSpriteSet(byte type, int index) {
		Sprite[] frames;

		Sprite[][] arrEnemyLoad = missileFrameCache;
		byte[] bufferA2 = missileFrameIds;
		int cacheCountA2 = missileFrameCount;
		// The scan covers one slot past the filled entries. New sprites go into slot missileFrameCount.
		// Entries are never evicted, so the arrays need room for every distinct index used in a
		// stage.
		for (int i = 0; i < cacheCountA2 + 1; i++) {
			if (bufferA2[i] == index) {
				return arrEnemyLoad[i];
			}
		}

		frames = MMain.loadCenteredSprite("msl" + index);
		arrEnemyLoad[cacheCountA2] = frames;
		bufferA2[cacheCountA2] = (byte)index;

		missileFrameCount++;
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
			monsterIndex = (byte)(selectedUnit = GameData.g_units[cardCursor]);
			boardY = popupOriginY;
		}
		else {
			monsterIndex = selectedUnit = cardCursor + 100;
			boardY = popupOriginY;
		}

		pendingItem = -1;

		try {
			if (monsterIndex > 0)
			{
				if (buildTab == 0)
					pendingItem = GameData.evolveLevels[(monsterIndex - 1) * 2];

				// The old frames are released before the collector runs, so they can be reclaimed
				// before the new animation is loaded.
				mapData = null;
				loadedFrames = null;
				activePopup = null;
				System.gc();

				for (int i = 0; i < statBars.length; i++) {
					statBars[i] = 0;
				}

				if (buildTab == 0) {
					// mapData를 모조리 -1로 채운다
					mapData = new byte[10 * 10];
					for (int i = 0; i < mapData.length; i++) {
						mapData[i] = -1;
					}
					byte[] buffer;

					// row 1 repeated four times, then row 0, then row 2 if present
					byte[][] buffer2 = GameData.unitTypes[monsterIndex];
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

					descriptionText = g_unitDialog[monsterIndex - 1].toCharArray();

				}
				else {
					mapData = GameData.heroFrames[monsterIndex - 100];
				}

				frameIdx = 0;

				if (monsterIndex == 19 && GameData.upgrades[0]==1) {
					loadedFrames = MMain.loadSpriteFrames(SpriteTables.skinNames[0], SpriteTables.monsterMoveFrames[0].length,
							GameData.unitStats[monsterIndex][1]);
				}
				else if (monsterIndex == 20 && GameData.upgrades[1]==1) {
					loadedFrames = MMain.loadSpriteFrames(SpriteTables.skinNames[1], SpriteTables.monsterMoveFrames[1].length,
							GameData.unitStats[monsterIndex][1]);
				}
				else if (monsterIndex == 12 && GameData.upgrades[2]==1) {
					loadedFrames = MMain.loadSpriteFrames(SpriteTables.skinNames[2], SpriteTables.monsterMoveFrames[2].length,
							GameData.unitStats[monsterIndex][1]);
				}
				else if (monsterIndex == 8 && GameData.upgrades[3]==1) {
					loadedFrames = MMain.loadSpriteFrames(SpriteTables.skinNames[3], SpriteTables.monsterMoveFrames[3].length,
							GameData.unitStats[monsterIndex][1]);
				}
				else if (monsterIndex == 10&& GameData.upgrades[3]==1) {
					loadedFrames = MMain.loadSpriteFrames(SpriteTables.skinNames[4], SpriteTables.monsterMoveFrames[4].length,
							GameData.unitStats[monsterIndex][1]);
				}
				else if (monsterIndex == 7 && GameData.upgrades[4]==1) {
					loadedFrames = MMain.loadSpriteFrames(SpriteTables.skinNames[5], SpriteTables.monsterMoveFrames[5].length,
							GameData.unitStats[monsterIndex][1]);
				}
				else {
					loadedFrames = MMain.loadSpriteFrames("mon_m" + monsterIndex + "_", GameData.monsterFrameCounts[monsterIndex],
							GameData.unitStats[monsterIndex][1]);
				}

				activePopup = new AnimatedSprite( 
						loadedFrames, 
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
				descriptionText = g_unitDialog[20].toCharArray();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		// This also runs after an index error was caught above, so the stats row must exist for
		// every positive index.
		if (monsterIndex > 0) {
			rankIcon = GameData.unitStats[monsterIndex][12];
			// Reach grows by 25 per point of stat 8, starting from 75. For example, a stat of 2
			// gives 2 × 25 + 75 = 125.
			monsterReach = GameData.unitStats[monsterIndex][8] * 25 + 75;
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
			arrEnemyLoad = allyFrameCache;
			bufferB2 = allyFrameKinds;
			cacheCountB2 = allyFrameCount;
		}
		else if (position == 2) {
			arrEnemyLoad = enemyFrameCache;
			bufferB2 = enemyFrameKinds;
			cacheCountB2 = enemyFrameCount;
		}

		for (int i = 0; i < cacheCountB2 + 1; i++) {
			if (bufferB2[i] == msgId) {
				return arrEnemyLoad[i];
			}
		}

		int unlockIndex = msgId;

		if (unlockIndex == 19 && GameData.upgrades[0] == 1) {
			frames = MMain.loadSpriteFrames(SpriteTables.skinNames[0], SpriteTables.monsterMoveFrames[0].length,
					GameData.unitStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else if (unlockIndex == 20 && GameData.upgrades[1]==1) {
			frames = MMain.loadSpriteFrames(SpriteTables.skinNames[1], SpriteTables.monsterMoveFrames[1].length,
					GameData.unitStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else if (unlockIndex == 12 && GameData.upgrades[2]==1) {
			frames = MMain.loadSpriteFrames(SpriteTables.skinNames[2], SpriteTables.monsterMoveFrames[2].length,
					GameData.unitStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else if (unlockIndex == 8 && GameData.upgrades[3]==1) {
			frames = MMain.loadSpriteFrames(SpriteTables.skinNames[3], SpriteTables.monsterMoveFrames[3].length,
					GameData.unitStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else if (unlockIndex == 10&& GameData.upgrades[3]==1) {
			frames = MMain.loadSpriteFrames(SpriteTables.skinNames[4], SpriteTables.monsterMoveFrames[4].length,
					GameData.unitStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else if (unlockIndex == 7 && GameData.upgrades[4]==1) {
			frames = MMain.loadSpriteFrames(SpriteTables.skinNames[5], SpriteTables.monsterMoveFrames[5].length,
					GameData.unitStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}
		else {
			frames = MMain.loadSpriteFrames("mon_m" + msgId + "_", GameData.monsterFrameCounts[msgId],
					GameData.unitStats[msgId][1]);
			arrEnemyLoad[cacheCountB2] = frames;
		}

		bufferB2[cacheCountB2] = (byte)msgId;

		if (position == 1) {
			allyFrameCount++;
		}
		else if (position == 2) {
			enemyFrameCount++;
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
		GameData.g_itemCounts[4] += effGiftB;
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
		kingType = (byte)(gameMode == 2 || gameMode == 4 ? 1 : 0);
		posMenu = posEndScreen = 0;	
		showBreak = 0; 
		closedHelp = false;	
		// showBreak counts the reward slots that are not zero.
		for (int i = 0; i < GameData.g_missionR.length; i++) {
			if (GameData.g_missionR[i] != 0x00) {
				showBreak++;
			}
		}
	}

	/**
	 * The main battle scene: per-tick logic for the field, the result and upgrade panels, and modal
	 * dialogs.
	 */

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
			                if(MMain.stageProgress == 0) {
			                    if(slotKinds[1] == -1) {
			                        activeSlots[0] = true;
			                        setTurnState(true, 0);
			                    }
			                }
			            }
			        } else if(moveSpeed == 2) {
			            // The panel slides out by a quarter of baseAreaHeight per tick, runs a little
			            // past the end, then snaps to -baseAreaHeight. With 400 it moves in steps of
			            // 100, crosses -600 on the sixth tick, and rests at -400.
			            panelOffsetY -= (baseAreaHeight/4);
			            if(panelOffsetY <= -(baseAreaHeight*6/4)) {
			                panelOffsetY = -(baseAreaHeight);
			                if(autoPlay) {
			                    if(finalStage) {
			                        setScreenMode((byte) 11);
			                    }else{ 
			                        // The threshold 150 + 50*level matches the exp taken on
			                        // level-up in the menu branch. Level 2 needs 250.
			                        if(levelIndex < 4 &&MMain.v_exp >= levelIndex*50+150) {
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
			                        cardCursor = 0;
			
			                        selectedSlot = -1;
			                        lastAction2 = -1;
			                        lastMove = 0;
			                    } else {
			                        dialogType = 0;
			
			                        cursorCol = savedCol;
			                        cursorRow2 = savedRow;
			                        // The grid is three columns wide, so row 1, column 2 gives
			                        // index 5, matching the 9-entry deckCards.
			                        cardCursor = (cursorRow2*3)+cursorCol;
			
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
			                    if(deckCards[cardCursor] == -1) {
			                        for(int i=1; i < slotKinds.length ; i++) {
			                            if(slotKinds[i] == selectedUnit) {
			                                slotKinds[i] = pendingItem;
			                                break;
			                            }
			                        }
			                    } else {
			                        deckCards[cardCursor] = pendingItem;
			                    }
			                    GameData.g_units[cardCursor] = pendingItem;
			                    // The new unit takes over the old unit's level. pendingItem must
			                    // already be a valid index here, since it is used before the check
			                    // below.
			                    GameData.unitLevels[pendingItem] = GameData.unitLevels[selectedUnit];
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
			                    switch(cardCursor) {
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
			        if(i < GameData.g_itemCounts[4]) {
			            flashTimer++;
			            if(i + 900 < GameData.g_itemCounts[4])
			                itemAmounts[4] += 900;
			            else if(i + 90 < GameData.g_itemCounts[4])
			                itemAmounts[4] += 90;
			            else {
			                i = i + 9;
			                if(i < GameData.g_itemCounts[4]) {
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
			                            unitCounts[dice] += 2;
			                            shakeTimer = 1;
			
			                            addStat((byte) dice, 1);
			                        }
			                    }
			                }
			            } 
			            // These equality tests each fire on one tick only, because animTimer rises
			            // by exactly one per tick below. Changing that step could skip rewards or
			            // give them twice.
			            if(gameMode == 0) {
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
			            } else if(gameMode == 3) {
			                if(animTimer == 16)
			                    MMain.rewardCount++;
			                if(animTimer == 21 && bonusLevel > 1 && bestStageRating < 2)
			                    MMain.rewardCount++;
			                if(animTimer == 31 && bonusLevel > 2 && bestStageRating < 3)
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
			                    chargeTime = GameData.heroLevels[len-100];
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
			                                GameData.heroLevels[len-100]++;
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
			            if(MMain.stageProgress == 0) {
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
			                                uState = GameData.heroLevels[lastEvent-100];
			                            } else {
			                                uState = GameData.unitLevels[slotKinds[i]];
			                            }
			                            // The cap is checked before adding, so a bar can end up as
			                            // high as 211.
			                            if(uState < 34 && chargeBars[i-1] < 200) {
			                                if(gameMode == 0 || gameMode == 2) {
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
			                if(skillCooldowns[i] > 0) {
			                    skillCooldowns[i] = skillCooldowns[i] + 1;
			                    // These four timers use unitStats rows 57 to 60. They only count
			                    // back to zero and spawn nothing.
			                    if(skillCooldowns[i] >= GameData.unitStats[57+i][9]*6) {
			                        skillCooldowns[i] = 0;
			                    }
			                }
			            }
			            buildings[playerCastleIndex].triggered = firstCursor;
			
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
			                                defenders[iter].spawn(baseY + identity(debuffTimer / 5 * 30), -MMain.random(5)*20, false);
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
			                Stage iter = defenders[i];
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
			                            // apart below GROUND_Y.
			                            int y = GameConstants.GROUND_Y + ((enemyCount)%5) * identity(4);
			                            addEnemy((byte)pos, i, enemyBaseX-(enemyXOffsets[pos]*3), y);
			                        }
			                        firstCursor = true;
			                    }
			                }
			            }
			
			            buildings[enemyCastleIndex].triggered = firstCursor;
			        } else if(screenMode == 3 || screenMode == 6) {
			            modeTimer++;
			
			            if(screenMode == 6) {
			                if(gameMode == 1) {
			                    if(modeTimer == 20) {
			                        soundManager.play(15, false);
			                        // Returning right after finishGame keeps the rest of this tick
			                        // from updating the scene.
			                        MMain.switchScreen(gameInstance.stageScreen, -1);
			                        return;
			                    }
			                } else {
			                    if(modeTimer == 200) {
			                        soundManager.stopAll();
			                        MMain.switchScreen(gameInstance.stageScreen, 2);
			                        return;
			                    } else if(modeTimer == 50) {
			                        soundManager.play(15, true);
			                    }
			                }
			            } else if(screenMode == 3) {
			                if(modeTimer > 80) {
			                    // Waits each tick past 80 until dataPending clears before moving
			                    // to state 4.
			                    if(!dataPending) {
			                        setScreenMode((byte) 4);
			                    }
			                } else if(modeTimer == 10) {
			                    if(gameMode == 0 && bossActive)
			                        soundManager.play(56, false);
			                } else if(modeTimer == 50) {
			                    soundManager.play(14, false);
			                }
			            }
			        }
			
			        if(debugLog) MMain.log("RUN CHK 3 tot partner : " + (allyCount));
			        for(int i = 0; i < allyCount; i++) {
			            if(allies != null && allies[i] != null) {
			                if(allies[i].active) {
			                    allies[i].update();
			                }
			
			                for(int m = 0; m < 3; m++) {
			                    if(allies[i].hitEffects[m].visible) {
			                    	allies[i].hitEffects[m].update();
			                    }
			                    if(allies[i].trailEffects[m].visible) {
			                    	allies[i].trailEffects[m].update();
			                    }
			                }
			
			                if(allies[i].hasShots) {
			                    try{
			                        for(int m=0;m< allies[i].subUnitCount;m++) {
			                        	Stage iter = allies[i].subUnits[m];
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
			
			                for(int m = 0; m < allies[i].missileCount; m++) {
			                    if(allies[i].missiles[m] != null && allies[i].missiles[m].alive) {
			                    	allies[i].missiles[m].update();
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
			                    for(int m=0;m< enemies[i].subUnitCount;m++) {
			                        Stage iter = enemies[i].subUnits[m];
			                        if(iter != null) {
			                            if(iter.active) {
			                                iter.update();
			                            }
			                            if(iter.effects != null) { 
			                                for(int m2 = 0; m2 < iter.effectCount; m2++) {
			                                    if(iter.effects[m2] != null && iter.effects[m2].alive) {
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
			                    if(enemies[i].missiles[m] != null && enemies[i].missiles[m].alive) {
			                        enemies[i].missiles[m].update();
			                    }
			                }
			            }
			        }
			
			        if(debugLog) MMain.log("RUN CHK 5");
			        for(int i = 0; i < 6; i++) {
			            if(itemSprites != null && itemSprites[i] != null) {
			                if(itemSprites[i].active) {
			                    itemSprites[i].tick();
			                }
			            }
			        } 
			
			        if(debugLog) MMain.log("RUN CHK 6");
			        for(int i = 0; i < buildingCount; i++) {
			            if(buildings != null && buildings[i] != null) {
			                if(buildings[i].visible)
			                    buildings[i].update();
			                if(buildings[i].effect != null && buildings[i].effect.active) {
			                    buildings[i].effect.update();
			                }
			                for(int m = 0; m < 6; m++) {
			                    if(buildings[i].particles[m] != null && buildings[i].particles[m].visible) {
			                        buildings[i].particles[m].update();
			                    }
			                }
			
			                if(buildings[i].effect != null) {
			                    Stage iter = buildings[i].effect;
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
			
			            if(bullets2[i].alive) {
			                bullets2[i].update();
			            }
			
			            if(auraSprites[i].alive) {
			                auraSprites[i].update();
			            }
			            
			            if(sparks[i].active) {
			                sparks[i].advance();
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
			
			        if(shakeType > -1) {
			            shakeFrame++;
			            // effectFrames holds two entries per animation step, so its length halved
			            // is the step count.
			            if ( shakeFrame >= GameData.shakeOffsets[shakeType].length/2) {
			                shakeType = -1;
			            }
			        }
			
			        if(weatherType != -1) {
			            // Launches an attacker on every tenth tick while a hint is shown.
			            if(frameCount%10 == 0)
			            	spawnFallingSprite();
			        }
			
			        for(int i = 0; i < 20; i++) {
			            if(p_sp_snow[i].alive) {
			            	p_sp_snow[i].update();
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
			            if(gameMode ==2 || gameMode == 4) {
			                // dungeonStage stops at 100. From then on the remainder test below is
			                // always 0, so each later pass takes the ending branch.
			                if(dungeonStage < 100) 
			                    dungeonStage++;
			                if(dungeonStage%10 == 0) {
			                    if(gameMode == 2) {
			                        if(MMain.bossCleared < 6) {
			                            MMain.bossCleared++;
			                            saveResults();
			                            MMain.switchScreen(gameInstance.stageScreen, 2);
			                        } else {
			                            showPopup(16, (byte) 0);
			                            saveResults();
			                        }
			                    } else {
			                        saveResults();
			                        MMain.switchScreen(gameInstance.stageScreen, 2);
			                    }
			                } else {
			                    saveResults();
			                    resetArrays();
			                    resetFrameCaches();
			                    initLevel();
			                }
			            } else {
			                currentStage++;
			                saveResults();
			                // The run finishes after the hundredth completed round. Returning
			                // skips the level reset that would follow.
			                if(currentStage == 100) {
			                    MMain.switchScreen(gameInstance.stageScreen, 1);
			                    return;
			                } 
			                resetArrays();
			                resetFrameCaches();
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
			                GameData.g_itemCounts[i] = itemAmounts[i];
			            }
			            writeItemData(true);
			            
			            resetArrays();
			            resetFrameCaches();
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
			        if(popupItems[i].visible) {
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
		                requestWaitTicks++;
		                if(requestWaitTicks > 30) { 
		                    paused = false;
		                    currentText = null;
		                    requestWaitTicks = 0;
		                    showPopup(19, (byte) 0);
		                }
		            } 
		            return;
		        }else {
		            boolean flag = true;
		            if(mode == 6) {
		                // An answer of "1" is taken as yes, and any other text as no.
		                if(currentText.equals("1")) {   // YES
		                    showPopup(28, (byte) 1);
		                } else {
		                    showPopup(27, (byte) 0);
		                }
		            } else if(mode == 7) {
		                if(MMain.userName == null) {
		                    if(currentText.equals("1")) {
		                        MMain.userName = MMain.playerName;
		                        gameInstance.savePref("username2", MMain.playerName);
		                        gameInstance.startRequest((byte) 2, new String[] {null, null, null});
		                        // Keeps the dialog paused while the started task runs.
		                        flag = false;
		                    } else {
		                        MMain.playerName = null;
		                        showPopup(29, (byte) 0);
		                    }
		                } else {
		                    if(currentText.equals("1")) {
		                        gameInstance.startRequest((byte) 2, new String[] {null, null, null});
		                        flag = false;
		                    } else {
		                        showPopup(29, (byte) 0);
		                    }
		                }
		            } else if(mode == 2) {
		                if(!currentText.equals("0")) {
		                    setList();
		                } else {
		                    showPopup(29, (byte) 0);
		                }
		            }
		            if(flag) paused = false;
		            requestWaitTicks = 0;
		        }
		        return;
		    } 
		    
		    if(pendingReset == 0) {
		        // The panel opens in steps of a fifth of limitTime and closes in steps of a half,
		        // stopping at -limitTime/4. With 100 it closes from 100 to 50, 0, then -25.
		        menuHeight += limitTime/5;
		        if(menuHeight >= limitTime) {
		            menuHeight = limitTime;
		            pendingReset = -1;
		        }
		    } else if(pendingReset == 1) {
		        menuHeight -= limitTime/2;
		        if(menuHeight <= -limitTime/4) {
		            menuHeight =  -limitTime/4;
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
		                    openSubMenu();
		                } else if(focusIndex2 == 1) {
		                    initBattle();
		                } else if(focusIndex2 == 2) {
		                    setList();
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
		                MMain.buildLevel = levelIndex;
		                MMain.v_exp = bonusScore;
		                writeGameData(true);
		
		                // The label index is the gameMode's base plus 4 per level. Mode 1
		                // at level 2 gives 19 + 8 = 27.
		                heroLabelIndex = modeStats[gameMode][1]+(levelIndex*4);
		                buildings[0].changeImage(MMain.loadBitmap(SpriteTables.buildingFrames[levelIndex]));
		            }
		        }
		    }
		    setRepaint(this);
    	}
	}

    public void computePosition() {
        // For example, difficultyLevel 2 passes 110.
        frozenCount = MMain.percent(difficultyLevel * 20 + 70, hitTimer, enemyBaseX);
    }

    public void sortByDistance() {
        for(int i = 0; i < blockCount - 1; i++) {
            for(int j = i + 1; j < blockCount; j++) {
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
            // call (480 wide gives 24), mode 0 moves baseAreaWidth / 20, and any other mode moves
            // 0.
            int j = MMain.screenWidth / 20;
            swipeDirTimer++;
            i = j;
        } else if(screenMode == 0) {
            i = baseAreaWidth / 20;
        }
        if(direction == 1) {
            if(i >= 0) {
                if(scrollOffset > scrollOffsetMax) {
                    if(screenMode == 0) {
                        // On gameMode 2, every tenth dungeonStage first sets hasBonus and
                        // clears canSpawn, so the turn back waits for a later call that finds
                        // canSpawn set again.
                        if(gameMode == 2 && dungeonStage % 10 == 0) {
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
                scrollOffset += i;
                // Everything shifts opposite to the scroll so it keeps its place in the world,
                // while distance tracks the total scrolled.
                playerBaseX -= i;
                enemyBaseX -= i;
                bossX -= i;
                distance += i;
                for(int i2 = 0; i2 < buildingCount; i2++)
                    if(buildings[i2].visible)
                        buildings[i2].moveX(-i);
                for(int i2 = 0; i2 < blockCapacity; i2++)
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
                    if(sparks[i2].active)
                        sparks[i2].translate(-i, 0);
                }
            } else {
                // A negative step stops scrolling in either direction.
                direction = -1;
            }
        } else if(direction == 0) {
            if(i >= 0) {
                // Scrolling back runs while scrollOffset is at least the screen width, and after
                // that only mode 0 restarts the stage.
                if(MMain.screenWidth <= scrollOffset) {
                    scrollOffset -= i;
                    playerBaseX += i;
                    enemyBaseX += i;
                    distance -= i;
                    bossX += i;
                    for(int i2 = 0; i2 < buildingCount; i2++)
                        if(buildings[i2].visible)
                            buildings[i2].moveX(i);
                    for(int i2 = 0; i2 < blockCapacity; i2++)
                        if(blocks[i2] != null && blocks[i2].visible)
                            blocks[i2].moveX(i);
                    for(int i2 = 0; i2 < 10; i2++) {
                        if(ambientSprites[i2].active)
                            ambientSprites[i2].translate(i, 0);
                        if(bullets2[i2].alive)
                            bullets2[i2].move(i, 0);
                        if(auraSprites[i2].alive)
                            auraSprites[i2].move(i, 0);
                        if(sparks[i2].active)
                            sparks[i2].translate(i, 0);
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
                if(tryQueueSummon(cycleSequence[cursor], 1)) {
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a redraw is pending every touch is consumed and ignored.
		if (v_waitDraw == true) {
			return true;
		}
		pauseFlag = true;
		// Map the touch position to the game's base resolution
		final float x = event.getX() * MMain.baseWidth / MMain.displayWidth;
		final float y = event.getY() * MMain.baseHeight / MMain.displayHeight;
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
					saveOptions();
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
							} else MMain.vibrateOff = MMain.vibrateOff?false:true;
							saveOptions();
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
							MMain.switchScreen(gameInstance.stageScreen, 2);
							if(!MMain.promptShown && MMain.stageProgress > 20) {
								gameInstance.showPrompt();
							}
						}
						else if (MMain.isInside(SpriteTables.frameRects[53], x, y)) {
							dataPending = false;
						}
					} else if (pendingIndex == 25) {
						if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
							dataPending = false;
							gameInstance.showInputDialog(g_popupMessages[25], (byte) 0);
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
							gameInstance.startRequest((byte) 7, new String[]{null, null, null});
						}
						else if (MMain.isInside(SpriteTables.frameRects[53], x, y)) {
							dataPending = false;
							MMain.playerName = null;
							gameInstance.showInputDialog(g_popupMessages[25], (byte) 0);
						}
					}
					else if (pendingIndex == 36) {
						if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
							dataPending = false;
							// The mode is set before resetArrays, resetFrameCaches and initLevel run,
							// in that order.
							setGameMode( (byte)4);
							// For example, focusIndex 2 gives 20.
							dungeonStage = focusIndex * 10;
							soundManager.stopAll();
							resetArrays();
							resetFrameCaches();
							initLevel();
							// As for the stage grid: the menu closes once the level is laid out.
							inMenu = false;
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
								if(focusIndex2 == 3) showPopup(20, (byte) 1);
								else if (focusIndex2==2) {
									if (MMain.userName != null) {
										for(int j=0;j<4;j++)
										{
											byte cardValue = slotKinds[j+1]; 
											if (cardValue > 0) {
												MMain.deck[j] = cardValue;
												MMain.deck[j+4] = GameData.unitLevels[MMain.deck[j]];
											}
										}
										gameInstance.startRequest((byte) 7, new String[]{null, null, null});
									}
									else {
										// Without trade data, dialog 30 is shown below progress 40
										// and dialog 25 from 40 on.
										if (MMain.stageProgress < 40){
											showPopup(30, (byte) 0);
										} else {
											showPopup(25, (byte) 1);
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
									} else showPopup(11, (byte) 0); 
								} else showPopup(6, (byte) 0); 
							} else showPopup(18, (byte) 0);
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
							int xD = GameData.mapPositions[1][i*2];
							int yD = GameData.mapPositions[1][i*2+1];
							// The upper box starts the entry that is already focused, not entry i,
							// and only when focusIndex is below unlockedCount. The lower box moves
							// focus.
							if (MMain.isInside( new int[] { xD-40, yD-120, 80, 80 }, x, y)) {
								if(focusIndex <= MMain.bossCleared-1) showPopup(36, (byte) 1);
							}
							else if (MMain.isInside( new int[] { xD-40, yD-40, 80, 80 }, x, y)) {
								focusIndex=i;
							}
						};
					}
					else {
						if (MMain.isInside(SpriteTables.frameRects[34], x, y)){
							if (MMain.stageProgress > 99) {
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
				    				setGameMode( (byte)3);	
				    				if(focusIndex == 0)
				    					currentStage=(byte)i;
				    				else
				    					currentStage=(byte)(GameData.areaStageStarts[(focusIndex-1)*2]+i+1);
				    				resetArrays();
				    				resetFrameCaches();
				    	    		initLevel();
				    				// The menu stays open until the level is laid out, so the Timer thread's update skips it.
				    				inMenu = false;
			            		}
			            	}
			            } 
			            else {
			            	int xD, yD;
			            	// No more than seven world icons are hit-tested, however many are
			            	// active.
			            	int count = showBreak > 7 ? 7 : showBreak;
			            	for (int i=0; i<count; i++) {
				            
			            		xD=GameData.mapPositions[0][i*2];
			            		yD=GameData.mapPositions[0][i*2+1];
			            		if (MMain.isInside( new int[] { xD-75, yD-160, 120, 120 }, x, y)) {
									// A second tap on the focused world opens its stage grid only
									// if worldOpen marks it open.
									if((focusIndex == i) && (GameData.g_missionR[focusIndex] > 0)) {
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
							MMain.switchScreen(gameInstance.stageScreen, 2);
						}
					}
					else if (pendingIndex == 20) {
						if (MMain.isInside(SpriteTables.frameRects[52], x, y)) {
							soundManager.stopAll();
							inMenu = false;
							dataPending = false;
							MMain.switchScreen(gameInstance.stageScreen, 2);
							if(!MMain.promptShown && MMain.stageProgress > 20) {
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
							// charged here, in stars.
							MMain.rewardCount -= costValue;
							gameInstance.applyUnitResult(cardCursor,  (byte)1);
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
					if (MMain.bonusType  != -1) {
						if (MMain.isInside(SpriteTables.frameRects[57], x, y)) {
							gameInstance.showInterstitial(2);
						} else if (MMain.isInside(SpriteTables.frameRects[58], x, y)) {
							 setScreenMode((byte) 7);
						} else if (MMain.isInside(SpriteTables.frameRects[4], x, y)) {
							soundManager.stopAll();
							MMain.switchScreen(gameInstance.stageScreen, 2);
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
								// deckCards and GameData.keySlots at slot 5.
								deckCards[5] = GameData.g_units[5] = (byte)lastKey;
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
						if (MMain.bonusType != -1) {
							if (MMain.isInside(SpriteTables.frameRects[57], x, y)) {
								gameInstance.showInterstitial(1);
							} else if (MMain.isInside(SpriteTables.frameRects[58], x, y)) {
								setScreenMode((byte) 5);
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
							// Shop commands 0 to 3 are items, cardCursor + 4 are units, and 10
							// and 11 are fixed purchases.
							pendingCommand = cardCursor + 4;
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
								if(unitCount > 1) {
								moveSpeed = 2;
								autoPlay = true;
								setBusy(true);
								if(MMain.stageProgress == 0) setTurnState(false, 2);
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
											cardCursor=0;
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
												cardCursor=0;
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
									// (selectedUnit-1)*2+1 > 0 holds only for selectedUnit
									// of at least 1, so upgradeCosts is never read at index -1.
									if (pendingItem != -1
											&& (selectedUnit-1)*2+1 > 0) {
										if (GameData.unitLevels[selectedUnit] 
												>= GameData.evolveLevels[(selectedUnit-1)*2+1]) {
											exitIndex = 0;
											finishedA = true;
										} else showPopup(5, (byte) 0); 
									}

								} else if (MMain.isInside(SpriteTables.frameRects[49], x, y)) {
									for ( int j=0 ; j<activeSlots.length ; j++ ) {
										activeSlots[j] = false;
									};
									buildTab=1;
									cardCursor=0;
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
												cardCursor=i;
												soundManager.play(31, false);
												loadMonsterData();
											} else {
												equipPickedUnit();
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
									cardCursor=0;
									loadMonsterData();
								} else if (MMain.isInside(SpriteTables.frameRects[50], x, y)) {
									if(bonusDoneA) {
										gameInstance.showInterstitial(3);
										gameInstance.applyUnitResult(0, (byte)1);
										bonusDoneA = false;
									} else if(bonusDoneB) {
										gameInstance.showInterstitial(3);
										gameInstance.applyUnitResult(1, (byte)1);
										bonusDoneB = false;
									}
								
									else if (GameData.heroOwned[cardCursor] == 0) {
										costValue = GameData.heroPrices[cardCursor];
										if(MMain.rewardCount >= costValue) showPopup(37,(byte)1);
										else setSmogString(38);
									}			
							
								} 
								else if (MMain.isInside(SpriteTables.frameRects[51], x, y)) {
									if (GameData.heroOwned[cardCursor] == 0) {
										// Only the first buy tap asks for confirmation; after that
										// confirmShown stays set and later taps buy at once.
										if(confirmShown) {
											pendingCommand = cardCursor + 4;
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
											if(!cursorChkList[i]) {
												for ( int j=0 ; j<cursorChkList.length ; j++ ) {
													cursorChkList[j] = false;
												};
												cursorChkList[i]=true;
												cursorPosX=0;
												cursorPosY=0;
												cardCursor=i;
												soundManager.play(31, false);
												loadMonsterData();
											} else {
												if (GameData.heroOwned[i] == 0) {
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
								if(unitCount >1) {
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
							monsterCards[lastMenuIndex].phase = InfoCard.STATE_CLOSING;
							gameOver = false;
						}
					} else {
						if(MMain.isInside(SpriteTables.frameRects[45],x, y)) startStage(0);
						else
						for(int i=0;i<monsterCount;i++){
							// Cards sit to the left of rect 10, 150 pixels apart, so the offset is
							// added. Only a card in phase 0 opens, and gameOver stays set until
							// rect 39 moves that card to phase 2.
							if (MMain.isInside(SpriteTables.frameRects[10], x+i*150, y)) {
								if(monsterCards[i] != null && monsterCards[i].phase == InfoCard.STATE_HIDDEN) {
									monsterCards[i].phase = InfoCard.STATE_SHOWN;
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
								shakeX=0;
								shakeY=0;
								baseY = playerBaseX;
							}
							direction = -1;
						} else {
							if (direction!=-1) {
								direction=-1;
							}
						};
						if (activeHeroKind != -1) {
							if (activeHeroKind==16) {
								for(int i=0;i<4;i++){
									if (MMain.isInside(SpriteTables.frameRects[29+i], x, y)) {
										// The hero acts only in state 1 and only if tryUseSkill accepts
										// slot i.
										if(allies[heroIndex].state == 1) {
											if(tryUseSkill(i)) {
												allies[heroIndex].strike();
											}
										}
									}
								}
							} else if (activeHeroKind==17) {
								if (MMain.isInside(SpriteTables.frameRects[2], x, y))	{
									// The trigger fires on every tap of rect 2, not only the first
									// one.
									if(!ended) ended = true;
									allies[heroIndex].strike();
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
								if(MMain.stageProgress == 0) setTurnState(false, 2);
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
						int d = MMain.displayHeight/MMain.baseHeight*10;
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
						gScrollX(v/2, (byte)1);
						touchStartX = (int)event.getX();
					} else if(-20 > v) {
						gScrollX(-v/2, (byte)0);
						touchStartX = (int)event.getX();
					}
				}
			}
		}
		pauseFlag = false;
		return true;
	}

	// 상태값이 2인 유닛을 배열 앞쪽으로 한 칸씩 옮긴다
	public void sortHSprites() {
		int i;
		// Going from the end, a status-2 unit moved to i-1 is checked again on the next pass, so
		// it travels all the way to index 0 in one call.
		for( i = allyCount-1 ; i > 0; i--)
		{
			if( (allies[i] != null) && (allies[i].active) && (allies[i].stats[10]==2) )
			{
				BattleUnit temp;
				AnimatedSprite tmpJumpSprite;
				temp = allies[i];
				tmpJumpSprite = temp.sprite;
				
				allies[i] = allies[i-1];
				allies[i].sprite = allies[i-1].sprite;
				allies[i-1] = temp;
				allies[i-1].sprite = tmpJumpSprite;
				
				// The unit pushed back from i-1 now sits at i, so heroIndex follows it.
				if( i-1 == heroIndex )
					heroIndex = i;
			}
		}
	}

	// 상태값이 2인 적을 배열 앞쪽으로 한 칸씩 옮긴다
	public void sortGSprites() {
		int i;
		// Same pass as sortHSprites: a status-2 enemy reaches index 0 in one call, with no hero
		// index to track.
		for (i = enemyCount - 1; i > 0; i--) {
			if ((enemies[i] != null) && (enemies[i].active)
					&& (enemies[i].stats[10] == 2)) {
				Enemy temp;
				AnimatedSprite tmpJumpSprite;
				temp = enemies[i];
				tmpJumpSprite = temp.sprite;
				enemies[i] = enemies[i - 1];
				enemies[i].sprite = enemies[i - 1].sprite;
				enemies[i - 1] = temp;
				enemies[i - 1].sprite = tmpJumpSprite;
			}
		}
	}	
	
	public void updateGSprites() {		
		for (int i = 0; i < enemyCount; i++) {
			if ((enemies[i] != null) && (enemies[i].active)) {
				enemies[i].sprite.setHidden(false);
			}
		}
	}

	public void tick() {
		// The first tick after bossAlive is cleared resets the combo count.
		if(bossAlive == false)
		{
			bossAlive = true;
			comboCounter = 0;
		}
		bonusCounter++;
	}
	
	public void setGameMode( byte diff ) {
		gameMode = diff;
	}

	public void setMain( MMain main ) {
		game = main;
	}
	
	public void setNetData( int b ) {
		// Stored offset by 21 and narrowed to a byte: 22 gives 1, and 21 gives 0.
		netData = (byte)(b-21);
	}
	
	@Override
	public void setTimer(int code) {
		final int TIMER_INIT = 0;
		final int TIMER_RENEWAL = 1;
		final int TIMER_PAUSE = 2;
		final int TIMER_UNPAUSE = 3;
		
		int now = (int)(System.currentTimeMillis()/1000);
		switch(code) {
		case TIMER_INIT :
			timerStart = (int)(System.currentTimeMillis()/1000);
			elapsed = 0;
			timerPaused = 0;
			timerMark = 0;
			break;
		case TIMER_RENEWAL :
			// Elapsed seconds exclude paused time: start 100, now 160 and paused 15 give 45.
			elapsed = now - timerStart - timerPaused;
			break;
		case TIMER_PAUSE :
			timerMark = now;
			break;
		case TIMER_UNPAUSE :
			// Adds the length of the pause just ended. It expects a PAUSE first, since INIT leaves
			// timerMark at 0.
			timerPaused += now - timerMark;
			break;
		default:
			break;
		}
	}

	public void setVib( byte num ) {
		if( MMain.vibrateOff ) return;
		// A new action is taken only when none is pending (-1). Action 3 always replaces the
		// current one and restarts its phase.
		if(shakeType == -1 || num == 3 ) {
			shakeType = num;
			shakeFrame = 0;
		}
	}
	
	public void releaseImages() // 비트맵 해제 후 객체 정리
	{
		try{
			if (buffImages != null) {
				for (int i = 0; i < buffImages.length; i++) {
					if (buffImages[i] != null) {
						buffImages[i].recycle();
					}
				}
			}
			
			if (effectBitmaps2 != null) {
				for (int i = 0; i < effectBitmaps2.length; i++) {
					if (effectBitmaps2[i] != null) {
						effectBitmaps2[i].recycle();
					}
				}
			}
			
			if (effectImages != null) {
				for (int i = 0; i < effectImages.length; i++) {
					if (effectImages[i] != null) {
						effectImages[i].recycle();
					}
				}
			}
			
			if (bannerBitmaps != null) {
				for (int i = 0; i < bannerBitmaps.length; i++) {
					if (bannerBitmaps[i] != null) {
						bannerBitmaps[i].recycle();
					}
				}
			}

			if (frameImages != null) {
				for (int i = 0; i < frameImages.length; i++) {
					if (frameImages[i] != null) {
						frameImages[i].recycle();
					}
				}
			}
			
			if (bodyBitmaps != null) {
				for (int i = 0; i < bodyBitmaps.length; i++) {
					if (bodyBitmaps[i] != null) {
						bodyBitmaps[i].recycle();
					}
				}
			}
			if (hudImages != null) {
				for (int i = 0; i < hudImages.length; i++) {
					if (hudImages[i] != null) {
						hudImages[i].recycle();
					}
				}
			}

			if (backgroundBitmap2 != null) {
				backgroundBitmap2.recycle();
			} 
			
			System.gc();
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The finally block runs releaseObjects even if recycling throws.
			System.gc();
			resetArrays();
		}

	}
	
	public void resetArrays()
	{
		txLine = null;
		monsterCards = null;
		try{
			if (monsterImages != null) {
				for (int i = 0; i < monsterImages.length; i++) {
					if (monsterImages[i] != null) {
						monsterImages[i] = null;
					}
				}
			}
			
			if (backgroundLayers != null) {
				for (int i = 0; i < backgroundLayers.length; i++) {
					if (backgroundLayers[i] != null) {
						backgroundLayers[i] = null;
					}
				}
			}
						
			if (defenders != null) {
				// Assumes defenders holds at least three entries.
				for (int i = 0; i < 3; i++) {
					defenders[i] = null;
				}
				defenders = null;
			}
			// Entries are cleared only up to each count; entries past it are left as they are.
			for (int i = 0; i < blockCapacity; i++) {
				blocks[i] = null;
			}
			for (int i = 0; i < allyCount; i++) {
				if (allies[i] != null) {
					allies[i].release();
				}
				allies[i] = null;
			}			
			for (int i = 0; i < enemyCount; i++) {
				if (enemies[i] != null) {
					enemies[i].release();
				}
				enemies[i] = null;
			}
			for (int i = 0; i < buildingCount; i++) {
				if (buildings[i] != null) {
					buildings[i].release();
				}
				buildings[i] = null;
			}

			missileFrameCache = null;
			
			missileFrameIds = null;
			allyFrameCache = null;
			allyFrameKinds = null;
			enemyFrameCache = null;
			enemyFrameKinds = null;

			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			System.gc();
		}
	}

	// Spawn a unit of the given kind, reusing an inactive one if possible
	public void addUnit(byte i, int life, int xi, int yi)
	{
		byte b[] = GameData.unitStats[i];
		
		final int x;
		// Kinds from MASS_ENEMY upward always appear 200 left of playerBaseX and ignore xi.
		if (i >= MASS_ENEMY)
		{
			x = playerBaseX - 200;
		}
		else if (xi == -1)
		{
			x = playerBaseX + enemyXOffsets[i] * 3;
		}
		else
		{
			x = xi;
		}
		// Default rows repeat every 5 spawns. For example, allyCount 7 gives 7 % 5 = 2, so y =
		// GROUND_Y + 2 * identity(4).
		final int y = (yi == -1) ? (GameConstants.GROUND_Y + allyCount % 5 * identity(4)) : yi;
		// Every slotKinds slot holding this kind is counted. Counts start at -1, so the first spawn
		// brings a slot to 0.
		for(int k = 0; k < slotCharges.length; k++)
		{
			if(slotKinds[k] == i) 
			{
				slotCharges[k]++;
			}
		}
		
		/*
		 * 1. Looking for in a sleeping unit 
		 */
		for(int j = 0; j < allyCount; j++)
		{
			if ((allies[j] != null)&&
				(!allies[j].active)&&
				(allies[j].kind == i)
			    )
			{
					allies[j].startMove(x, y, i);
					allies[j].setState((byte) life);	
					if ((i == 16) || (i == 17))
					{
						callCat(i, j);
					}
					else if ((MASS_ENEMY <= i)&&(i < MASS_ENEMY + 6))
					{
						activeItemKind = i;
					}
					else if (i == 85)
					{
						cardCount++;
					}
				return;
			}
		}
		
		/*
		 * 2. Create new unit
		 */
		for(int j = 0; j < 100; j = j + 1)
		{
			// The pool is assumed to hold at least 100 slots. When all are filled the spawn is
			// silently dropped.
			if (allies[j] == null)
			{
					
				/*
				 * Load data and sprite
				 */
				loadedFrames = getMonsterSprite((byte) 1, i);
				addBlock(loadedFrames, 0, false, true, 0); 
					
				// This needs blockCount of at least 1, because the unit is tied to the last block.
				allies[j] = new BattleUnit(this,
						                	blocks[blockCount - 1],
				                	        GameData.unitTypes[i], 
				                	        bossFrames, 
				                	        i, 
				                	        b, j);
				allies[j].startMove(x, y, i);					
				allies[j].setState((byte) life);	
				allies[j].prepareMove();
				// A negative b[2] means the unit carries no item. Kinds 19 and 12 switch to items
				// 39 and 41 when the matching GameData.items flag is 1.
				if (b[2] >= 0)
				{
					byte b3 = b[2];
					if ((i == 19) && (GameData.upgrades[0] == 1)) 
					{
						b3 = (byte) 39;
					} 
					else if ((i == 12) && (GameData.upgrades[2] == 1)) 
					{
						b3 = (byte) 41;
					}
						
					byte[] b2 = GameData.itemInfo[b3];
					/* Load Image */
					loadedFrames = loadSpriteSet((byte) 0, b3);
						
					allies[j].loadAssets(loadedFrames,
							b2, GameData.itemTypes[b3],
							getBitmaps(b2[5]));
						
				}
				if ((i == 16) || (i == 17))
				{
					callCat(i, j);
				}
				else if (i == 0)
				{
					basicUnitCount++;
				}
				else if ((MASS_ENEMY <= i)&&(i < MASS_ENEMY + 6))
				{
					activeItemKind = i;
				}
				else if (i == 85)
				{
					cardCount++;
				}
					
					
				// The task list is dropped and GC requested after each load.
				loadedFrames = null;
				System.gc();
				// allyCount bounds every later scan of allies, so it counts created slots, not
				// live ones.
				allyCount++;
				break;
			}
		}
			
		// This is reached even when no slot was free and nothing spawned.
		if (i < 21) 
		{
			int mix = i * 3;
			// GameData.unitSoundIds holds three entries per kind: the sound at i*3 and the chance out of 10
			// at i*3+2. With a chance of 4, the sound plays only when random(10) is below 4.
			if ((mix < 0)||(MMain.random(10) >= GameData.unitSoundIds[i * 3 + 2])) return;
			// The pan comes from the xi argument, not from the resolved x.
			soundManager.playSound(GameData.unitSoundIds[mix], MMain.volumeFor(xi));
		}
	}
	
	public void hitUnitsNear(byte k, byte enemyType, Actor source, int range, boolean isBomb) 
	{
		int eX = source.getX();
		int unitNo = (enemyType == 1) ? enemyCount : allyCount;
		for (int i = 0; i < unitNo; i = (byte) (i + 1)) {
			
			Actor enemy = (enemyType == 1) ? enemies[i] : allies[i];
			if(enemy != null && 
			   enemy.active && 
			  !enemy.dead
			  )
			{
				int x = enemy.getX();				
				// Only k == 6 has an effect here. The source itself and kinds 16 and 17 are never
				// touched.
				if(k == 6 && source != enemy && enemy.kind != 16 && enemy.kind != 17)
				{
					if (isBomb) 
					{
						// The hit zone is centred on the source. For example, eX 300 and range 100
						// cover x from 250 to 350.
						if ((eX - range / 2 <= x)
								&& (x <= eX + range / 2)) {
							enemy.setBuff(true, 1000);
							enemy.setBuffIcon(5);
						}
						else
						{
							enemy.setBuff(false, 0);
						}
					} 
					else 
					{
						// A non-bomb call clears the delay on every other live unit.
						enemy.setBuff(false, 0);
					}
				}
			}
		}
	}

	public void callCat(byte itemNo, int bull) 
	{
		activeHeroKind = itemNo;
		heroIndex = bull;	
		if (itemNo == 16)
		{
			allies[bull].setBuff(true, (GameData.upgrades[5] == 0) ? 500 : 650);
			for(int i = 0; i < skillUnlockThresholds.length; i++)
			{
				// Only entries whose enemy id is at or below this kind's itemList value are reset.
				if (skillUnlockThresholds[i] <= GameData.itemList[itemNo])
				{
					skillUnlocked[i] = 1;
					skillCooldowns[i] = 0;
					skillActive[i] = false;
				}
			}
		} 
		else 
		{
			allies[bull].setBuff(true, (GameData.upgrades[5] == 0) ? 700 : 900);
		}
		
		// Stage 16 additionally shows king help: 5 for kind 16 and 13 otherwise.
		if(currentStage == 16)
		{
			 if(itemNo == 16)
			 {
				   setKingHelp(5);
			 }
			 else
			 {
			       setKingHelp(13);
			 }

			 kingHelp = 1;
	 	}
	}
	
	public void addEnemy(byte kind_enemy, int ny, int nx, int y2) 
	{
		int kind2 = kind_enemy;
		int y = y2;
		int x = nx;
		
		if (kind2 == 55) 
		{
			// Kind 55 ignores y2 and is placed at flyHeight, plus 0, 10 or 20.
			y = flyHeight + MMain.random(3) * 10;
		}
		
		/*
		 * 1. Looking for in a sleeping unit 
		 */
		for (int i = 0; i < enemyCount; i = i + 1)
		{
			if (enemies[i] != null) 
			{
					if (!enemies[i].active && enemies[i].kind == kind_enemy) 
					{
						enemies[i].startMove(x, y, kind_enemy);
						// A negative ny means there is no cooldown slot to reset.
						if (ny >= 0) cooldowns[ny] = 0;
						return;
					}
			}
		}
		
		
		/*
		 * 2. Create new unit
		 */
		for (int i = 0; i < 100; i = i + 1) 
		{
			if (enemies[i] == null) 
			{
				/*
				 * Load data and sprite
				 */
				byte[] progPart = GameData.unitStats[kind2];
				
				loadedFrames = getMonsterSprite((byte) 2, kind2);
				addBlock(loadedFrames, 0, false, true, 0); 
				// The frame sheet depends on kind: 54 and 56, 50 to 53 and 66, 49, 55 and 65, or
				// the default boss frames.
				if ((kind2 == 54) || (kind2 == 56)) 
				{
					enemies[i] = new Enemy(this,
							blocks[blockCount - 1],
							GameData.unitTypes[kind2],
							effectBitmaps2, kind_enemy, progPart,
							i);
				} 
				else if (((50 <= kind2) && (kind2 <= 53)||(kind2 == 66))) 
				{
					enemies[i] = new Enemy(this,
							blocks[blockCount - 1],
							GameData.unitTypes[kind2],
							frameBitmaps, kind_enemy, progPart, i);
				} 
				else if (((kind2 == 49) || (kind2 == 55)||(kind2 == 65))) 
				{
					enemies[i] = new Enemy(this,
							blocks[blockCount - 1],
							GameData.unitTypes[kind2],
							bannerBitmaps, kind_enemy, progPart, i);
				}
				else 
				{
					enemies[i] = new Enemy(this,
							blocks[blockCount - 1],
							GameData.unitTypes[kind2],
							bossFrames, kind_enemy, progPart,
							i);
				}
				
				enemies[i].prepareMove();	
				if (progPart[2] >= 0) 
				{
					byte b = progPart[2];
										
					byte[] secTable = GameData.itemInfo[b];
					
					/* Load Image */
					loadedFrames = loadSpriteSet((byte) 0, b);
					addBlock(loadedFrames, 0, false, true, 0); 
				
					// This writes into the shared GameData.itemInfo row, so each newly created
					// enemy carrying item b overwrites the link id left by the previous one.
					secTable[2] = (byte) enemies[i].attack;							
					enemies[i].loadAssets(loadedFrames,
							secTable, GameData.itemTypes[b],
							getBitmaps(secTable[5]));
					
				}

				enemies[i].startMove(x, y, kind_enemy);					
				if (ny >= 0 && ny < cooldowns.length) cooldowns[ny] = 0;
				
				loadedFrames = null;
				System.gc();
				enemyCount++;
				return;
			}
		}
	}

	@Override
	public void onSelect(int flag)
	{
		lCount = 0;
		unitCount = 1;
		lastEvent = -1;
		gameOver = false;
		pauseFlag = false;
		soundManager.stopAll();
		resetArrays();
		resetFrameCaches();
		// flag == -1 starts from the menu selection. Otherwise only modes 3 and 4 take flag
		// as the stage, and other modes keep the previous currentStage.
		if (flag == -1) 
		{
			if(gameMode == 0)
			{
				currentStage = MMain.stageProgress;
				difficultyLevel = MMain.v_difficulty;
			}
			else if(gameMode == 1)
			{
				currentStage = 0;
				difficultyLevel = 2;
			}
			else if(gameMode == 2)
			{
				// Progress of 60 or more is capped to 55, while 56 to 59 pass through unchanged.
				// For example, 42 gives currentStage 142 and 70 gives 155.
				byte sdv = MMain.v_dungeonStage >= 60 ? 55 : MMain.v_dungeonStage;
				// Challenge stages are stored offset by MASS_ENEMY, so any currentStage of 100 or
				// more means a challenge stage.
				currentStage = sdv + MASS_ENEMY;
				dungeonStage = sdv;
			}
		}
		else if(gameMode == 3)
		{
			currentStage = flag;
		}						
		else if(gameMode == 4)
		{
			currentStage = flag + MASS_ENEMY;
			dungeonStage = flag;
		}
		
		// Slot 0 tracks kind 0. -1 marks an empty slot, and no valid kind matches it.
		slotKinds[0] = 0;
		for(int j = 1; j < slotKinds.length; j++)
		{
			slotKinds[j] = -1;
		}
		
		levelIndex = MMain.buildLevel;
		bonusScore = MMain.v_exp;
		
		upgradeImages = MMain.loadBitmaps("ui_bld", 15);
		popupImages = MMain.loadImages(SpriteTables.uiRuiFrames);
		// These pools hold 10 each, matching the fixed 10 loops in gScrollX, fireBullet,
		// addParticle and addExplosion.
		ambientSprites = new Particle[10];
		Bitmap[] bitmaps = MMain.loadImages(SpriteTables.effectSetD);
		for (int i = 0; i < 10; i++)
		{
			ambientSprites[i] = new Particle(bitmaps);
		}
		bullets2 = new Sprite2[10];
		Bitmap[] bitmaps1 = MMain.loadImages(SpriteTables.effectSetB);
		for (int i = 0; i < 10; i++)
		{
			bullets2[i] = new Sprite2(bitmaps1, (byte) 0);
		}
		sparks = new Spark[10];
		Bitmap[] bitmaps2 = MMain.loadImages(SpriteTables.counterFrames);
		for (int i = 0; i < 10; i++)
		{
			sparks[i] = new Spark(bitmaps2);
		}
		auraSprites = new Sprite2[10];
		Bitmap[] bitmaps3 = MMain.loadImages(SpriteTables.effectSetC);
		for (int i = 0; i < 10; i++)
		{
			auraSprites[i] = new Sprite2(bitmaps3, (byte) 0);
		}
	    
		portraitImages =  MMain.textMenu ? MMain.loadImages(SpriteTables.nameGlowFrames) : MMain.loadImages(SpriteTables.nameTexts);
		clearImage = MMain.loadBitmap("ui_rui0");
		bonusImage = MMain.loadBitmap("ui_rui1");
		buffImages = MMain.loadImages(SpriteTables.bufferFrames);
		effectBitmaps2 = MMain.loadImages(SpriteTables.monsterSheet[GameData.sheetIndices[0]]);
		bossFrames = MMain.loadImages(SpriteTables.monsterSheet[GameData.sheetIndices[1]]);
		frameBitmaps = MMain.loadImages(SpriteTables.monsterSheet[GameData.sheetIndices[4]]); 
		bannerBitmaps = MMain.loadImages(SpriteTables.monsterSheet[GameData.sheetIndices[2]]);
		frameImages = MMain.loadImages(SpriteTables.monsterSheet[GameData.sheetIndices[3]]);
		bodyFrames = MMain.loadImages(SpriteTables.monsterSheet[GameData.sheetIndices[5]]);
		buttonImages = MMain.loadImages(SpriteTables.cursorFrames);
		hudImages = MMain.loadBitmaps("ui_ui", 41);
		lobbyImages = MMain.loadBitmaps("ui_su", 39);
		
		// This holds 8 regular icons followed by 3 extra ones.
		menuImages = new Bitmap[11];
		for (int i = 0; i < 8; i++)
		{
			menuImages[i] = MMain.loadBitmap(SpriteTables.uiGmFrames[i]);
		}
		for (int i = 0; i < 3; i++)
		{
			menuImages[i + 8] = MMain.loadBitmap(SpriteTables.extraIconNames[i]);
		}
		
		// This is loaded once and kept across later onSelect calls.
		if (backgroundBitmap2 == null)
		{
			backgroundBitmap2 = MMain.loadBitmap("mon_m61_0");
		}

		/* Init Item */
		itemSprites = new BattleItem[6]; 
		for (int i = 0; i < 6; i = i + 1) 
		{
			itemSprites[i] = new BattleItem(this, MMain.loadImages(SpriteTables.itemFrames[i], 0, GameData.shopTable[i * 3]));
		}
	
		// Apply the owned start items
		for(int i = 0; i < GameData.g_units.length; i = i + 1)
		{
			// Entries of zero or below leave the existing deckCards value in place. GameData.g_units
			// must not be longer than deckCards' 9 entries.
			if(GameData.g_units[i] > 0)
			{
				deckCards[i] = GameData.g_units[i];
			}
		}
		
		prepareGameWindow();
		initLevel();
	}

	public void gScrollX(int x, byte n)
	{		
		if (n == 1) 
		{
			// The limit is checked before adding, so the scroll can overshoot. For example, max
			// 1000, frame 995 and x 20 gives 1015.
			if (x >= 0 && scrollOffset <= scrollOffsetMax) 
			{
				// Scrolling shifts every world object the opposite way from scrollOffset. A negative
				// x is ignored.
				scrollOffset += x;
				this.playerBaseX -= x;
				this.enemyBaseX -= x;
				this.bossX -= x;
				this.distance += x;
				for (int i = 0; i < buildingCount; i++) 
				{
					if (buildings[i].visible)
						buildings[i].moveX(-x);
				}
				for (int j = 0; j < blockCapacity; j++) 
				{
					if (blocks[j] != null && blocks[j].visible)
						blocks[j].moveX(-x);
				}
				for(int i = 0; i < 10; i++)
				{
					if(ambientSprites[i].active) 
						ambientSprites[i].translate(-x, 0);
					if(bullets2[i].alive) 
						bullets2[i].move(-x, 0);
					if(auraSprites[i].alive) 
						auraSprites[i].move(-x, 0);
					if(sparks[i].active) 
						sparks[i].translate(-x, 0);
				}
				return;
			}
		} 
		else if (n == 0 && x >= 0 && MMain.screenWidth <= scrollOffset) 
		{
			scrollOffset -= x;
			this.playerBaseX += x;
			this.enemyBaseX += x;
			this.distance -= x;
			this.bossX += x;
			for (int i = 0; i < buildingCount; i++) 
			{
				if (buildings[i].visible)
					buildings[i].moveX(x);
			}
			for (int j = 0; j < blockCapacity; j++) 
			{
				if (blocks[j] != null && blocks[j].visible)
					blocks[j].moveX(x);
			}
			for(int i = 0; i < 10; i++)
			{
				if(ambientSprites[i].active) 
					ambientSprites[i].translate(x, 0);
				if(bullets2[i].alive) 
					bullets2[i].move(x, 0);
				if(auraSprites[i].alive) 
					auraSprites[i].move(x, 0);
				if(sparks[i].active) 
					sparks[i].translate(x, 0);
			}
			return;
		}
	}
	
	public void useSkill(int No, int posX) 
	{
		// moveY is never lowered here, so at most 10 launches are allowed on gameMode 0 and 5
		// otherwise.
		int maxW_1 = (gameMode == 0) ? 10 : 5;

		if (!itemSprites[No].active && moveY < maxW_1)
		{
			itemSprites[No].launch((byte) No, posX, GameConstants.GROUND_Y);
			moveY++;
			soundManager.play(28, false);
		}
	}

	public void fireBullet(int p, int p2, byte groundY) 
	{
		for(int i = 0; i < 10; i++)
		{
			// When all 10 are alive the shot is dropped.
			if(!bullets2[i].alive)
			{
				bullets2[i].spawnTyped(p, p2, groundY);
				break;
			}
		}

	}

	public void hitArea(int px, int posY, byte key, byte hitType) 
	{
		final boolean n = (key == 1);
		// key == 1 selects the allies pool; this is the opposite of hitUnitsNear, where enemyType
		// == 1 selects the enemies pool.
		int j = n ? allyCount : enemyCount;
		for (int i = 0; i < j; i = i + 1) {
			Actor enemy = n ? allies[i] : enemies[i];
			if	(	(enemy != null)       &&
					( enemy.active)           &&
					(!enemy.dead)
				)
					
			{
				int mp = enemy.getX();
				// posY is the zone width, centred on px.
				if (px - posY / 2 <= mp
						&& mp <= posY / 2 + px) 
				{
					// Other hit types fall through without effect.
					if (hitType == 1)
					{
						enemy.setInvincible(true);
					}
					else if (hitType == 4) 
					{
					  enemy.setBurning(true, 20);
					}
					else if (hitType == 5)
					{
					 enemy.setSlowed(true,3);
					}
					else if (hitType == 2)
					{
					    enemy.stopMoving();
					    enemy.knockDown();
					}
				}
			}
		}
	}

	public void addParticle(int tx, int ty, byte kind, float scale)
	{
		for (int i = 0; i < 10; i++) 
		{
			if (!ambientSprites[i].active) 
			{
				ambientSprites[i].start(tx, ty, kind, scale);
				break;
			}
		}
	}

	public void addExplosion(int tx, int ty, int itemID, float s)
	{
		for (int i = 0; i < 10; i++) 
		{
			if (!sparks[i].active) 
			{
				sparks[i].start(tx, ty, itemID, s);
				break;
			}
		}
	}

	/**
	 * Starts count pickups of the given kind (at most the 20 of popupItems), laid out like
	 * layoutPopups.
	 */
	void startEffect(byte kind, int count) {
		for (int i = 0; i < 20 && i < count; i++) {
			if (!popupItems[i].visible) {
				popupItems[i].init(baseAreaWidth - 20 + i % 5 * 10, baseAreaHeight + i / 5 * 20, kind, (byte) i);
			}
		}
	}

	// The hourly reward is kept at once: the shown amounts go into GameData, then the item record
	// is written.
	void startRound() {
		for (int i = 0; i < itemAmounts.length; i++) {
			GameData.g_itemCounts[i] = itemAmounts[i];
		}
	}

	void endRound() {
		writeItemData(true);
	}

	// Key input stays locked while the lobby panel slides out; updateFrame unlocks it again.
	void setBusy(boolean busy) {
		v_inputLocked = busy;
	}

	// Puts the view window at the left end of the field, not scrolling, before the level is laid out.
	void prepareGameWindow() {
		scrollOffset = MMain.screenWidth;
		direction = -1;
	}
}
