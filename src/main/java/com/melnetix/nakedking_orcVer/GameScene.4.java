package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class GameScene extends BaseView {
    static byte difficulty;
    // Per difficulty: starting hero value, unit limit, attack power
    static final int[][] difficultyStats = {{20, 14, 2}, {30, 19, 3}, {30, 19, 3}, {25, 14, 2}, {30, 19, 3}, {20, 14, 2}};
    static final int[] cooldownTimers;
    static final boolean[] enemyDead;
    static final int[] enemyXOffsets;
    Bitmap[] bombImages;
    Bitmap[] monsterImages;
    Bitmap backgroundImage;
    Bitmap[] slotBitmaps;
    Bitmap[] effectBitmaps;
    Bitmap[] specialItemImages;
    Bitmap badgeBitmap;
    Bitmap[] battleBitmaps;
    Sprite[] spriteSet;
    Sprite[] currentTasks;
    char[] dialogText;
    int dialogIndex;
    byte[] equipSlots;
    MMain game;
    int fadeTimer;
    int shakeTimer;
    int scoreCounter;
    int comboCounter;
    boolean bossAlive;
    boolean introDone;
    byte[] dataBuffer;
    int comboCount;
    int activeCount;
    int dataCount;
    int stepCounter;
    int hitCounter;
    int missCounter;
    byte kingType;
    int cursorRow;
    int bonusCounter2;
    int killCount;
    byte selectedKey;
    int phaseStep2;
    byte screenMode;
    byte stageVariant;
    byte kingLevel;
    byte hintMode;
    byte imageSet;
    byte weatherType;
    int lastAction;
    int actionStep;
    int selectedSlot;
    int moveX;
    int moveY;
    int cameraX;
    byte direction;
    int baseX;
    int baseX2;
    int baseX3;
    int baseX4;
    int effectCount;
    int bossX;
    int partnerIndex;
    int enemyIndex;
    int slotSpacing;
    byte[] slotTypes;
    int rewardCount;
    int bossRow;
    boolean bonusTaken;
    boolean bossActive;
    boolean bossReady;
    boolean canSpawn;
    boolean bossBattleFlag;
    boolean ended;
    byte[] monsterData;
    int bonusCoins;
    int bonusProgress;
    int bonusLevel;
    boolean isPaused;
    int activeCardSlot;
    int lastItemId;
    int spawnTimer;
    int battleTime;
    int blinkTimer;
    int hitTimer;
    int monsterCount;
    byte resourceMode;
    byte lastMove;
    int comboTimer;
    int eventTimer;
    int menuStep;
    int finalCardType;
    byte cycleIndex;
    byte cycleCount;
    byte lastDir;
    int coinCounter;
    int useCount;
    int bonusCount;
    int rageCount;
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
    boolean soundOn;
    boolean stageCleared;
    int elapsed;
    Fighter[] defenders;
    byte pendingSlot;
    int enemyNum;
    int enemyCount;
    int gold;
    int gems;
    int heroIndex;
    int heroLabelIndex;
    int maxHp;
    int attackPower;
    int defense;
    byte keyIndex;
    boolean upgraded;
    int spawnCooldown;
    Enemy[] enemies;
    BattleUnit[] bullets;
    Enemy targetEnemy;
    BattleUnit targetUnit;
    Actor cursor2;
    InfoCard[] effects;
    Sprite2 banner;
    Sprite2[] auraSprites;
    Projectile[] bubbles;
    Building[] effects2;
    Bitmap[] bossFrames;
    Bitmap[] effectBitmaps2;
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    Bitmap[] digitImages = null;
    final int[] unitCounts = new int[4];
    int spinnerTicks = 0;
    final int[] cooldowns = new int[40];
    final byte[] slotKinds = new byte[6];
    final byte[] slotCharges = {-1, -1, -1, -1, -1, -1};
    final int[] chargeBars = new int[5];
    final int[] chargeProgress = new int[5];
    final byte[] eventKeys = {-1, -1, -1, -1, -1, -1};

    public void drawSpinner(Canvas canvas, int x, int y) {
        if (bombImages != null) {
            int centerX = MMain.screenWidth / 2 - bombImages[30].getWidth() / 2 + scale(140);
            int centerY = MMain.screenHeight / 2 - bombImages[30].getHeight() / 2;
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
                Renderer.drawBitmap(canvas, scale(20) + x, y - bombImages[30].getHeight() / 2, bombImages[30], 200);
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
                    MMain.lastRewardTime = (int) System.currentTimeMillis() / 1000;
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
            coinCounter--;
        }
        // On the first play the turn state is forced while finalCardType is below 4.
        if (MMain.playCount == 0 && finalCardType < 4) {
            setTurnState(true, 4);
        }
        for (int i = 0; i < slotCharges.length; i++) {
            if (slotKinds[i] == kind) {
                slotCharges[i]--;
            }
        }
    }

    public void addTask(Sprite[] spriteArr, int i, boolean z, boolean z2, int i2) {
        // When all activeCount blocks are used the sprite is dropped without notice, and callers
        // reading blocks[dataCount - 1] get the previous block.
        if (dataCount < activeCount) {
            blocks[dataCount] = new AnimatedSprite(spriteArr, i, z, dataCount, z2, i2);
            dataCount++;
        }
    }

    protected void initLevel() {
        screenMode = 0;
        soundManager.stop();
        fadeTimer = 0;
        comboCount = 0;
        // Zeroed here and raised to 800 only after the stage data is read, so no block can be
        // added in between.
        activeCount = 0;
        stepCounter = 0;
        dataCount = 0;
        hitCounter = 0;
        missCounter = 0;
        scoreCounter = 0;
        comboCounter = 0;
        rageCount = 0;
        bonusProgress = 0;
        bonusLevel = 0;
        if (difficulty == 3) {
            bonusLevel = GameData.bonusLevels[killCount];
        }
        eventTimer = 0;
        eventStep = 0;
        shakeTimer = 0;
        bossAlive = false;
        introDone = false;
        paused = false;
        stageCleared = false;
        ended = false;
        phaseStep2 = 0;
        lastAction = 0;
        actionStep = 0;
        zoneCount = 0;
        rewardCount = 0;
        distance = 0;
        battleTime = 0;
        lastItemId = -1;
        activeCardSlot = -1;
        spawnCooldown = -10;
        selectedSlot = -1;
        orderCount = 0;
        moveX = 0;
        moveY = 0;
        bonusCoins = 0;
        comboTimer = 0;
        targetUnit = null;
        targetEnemy = null;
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
        for (int i = 0; i < cooldownTimers.length; i++) {
            cooldownTimers[i] = 0;
        }
        for (int i = 0; i < enemyDead.length; i++) {
            enemyDead[i] = false;
        }
        for (int i = 0; i < 20; i++) {
            snowSprites[i].active = false;
        }
        selectedKey = -1;
        if (difficulty != 2 && difficulty != 4) {
            equipSlots = MMain.loadStageData(killCount, 0);
        } else {
            equipSlots = MMain.loadStageData(bonusCounter2, 1);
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
        activeCount = 800;
        blocks = new AnimatedSprite[activeCount];
        enemies = new Enemy[100];
        bullets = new BattleUnit[100];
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
        defenders = new Fighter[3];
        for (int i = 0; i < 3; i++) {
            addTask(MMain.loadSprites("msl" + missileType), 0, false, false, 0);
            // Each fighter is bound to the block just added, so this relies on addTask having
            // room; with blocks full it would get an older block.
            defenders[i] = new Fighter(this, blocks[dataCount - 1], GameData.missileConfigs[missileType], GameData.missileOffsets[missileType], toDirection(GameData.missileConfigs[missileType][5]), GameData.missileConfigs[missileType][2]);
        }
        weatherType = -1;
        for (int i = 0; i < 20; i++) {
            snowSprites[i].active = false;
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
        effectCount = 0;
        // This first pass only sizes effects2; effectCount is then reset and reused as the fill
        // index.
        for (int i = 0; i < slotTypes.length; i++) {
            if (slotTypes[i] != -1) {
                effectCount++;
            }
        }
        effects2 = new Building[effectCount];
        partnerIndex = 0;
        enemyIndex = effectCount - 1;
        effectCount = 0;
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
                badgeBitmap = MMain.loadBitmap(SpriteTables.bitmapNames[config[3]]);
                if (config[0] == 0) {
                    if (config[1] == 1) {
                        posX = baseX = slotSpacing * slot + 240;
                    } else if (config[1] == 2) {
                        // Longer layouts place the enemy base by screen width: baseX3 at two
                        // widths and baseX2 half a width further, both shifted a quarter width
                        // right in modes 2 and 4.
                        if (slotTypes.length > 7) {
                            if (difficulty != 2 && difficulty != 4) {
                                baseX4 = baseX3 = MMain.screenWidth * 2;
                                posX = MMain.screenWidth * 2 + MMain.screenWidth / 2;
                                baseX2 = posX;
                            } else {
                                baseX4 = baseX3 = MMain.screenWidth * 2 + MMain.screenWidth / 4;
                                posX = MMain.screenWidth * 2 + MMain.screenWidth / 4 + MMain.screenWidth / 2;
                                baseX2 = posX;
                            }
                        } else {
                            // With seven or fewer slots the enemy base sits on its own slot; slot
                            // 6 gives baseX3 2556 and baseX2 2316.
                            baseX4 = baseX3 = slotSpacing * slot;
                            posX = slotSpacing * slot - 240;
                            baseX2 = posX;
                        }
                        if (difficulty != 0 && difficulty != 3 && difficulty != 1) {
                            // Modes other than 0, 1 and 3 fix the boss at 7 * 426 - 100 = 2882.
                            bossX = slotSpacing * 7 - 100;
                        } else {
                            bossX = baseX2 - 100;
                        }
                    }
                } else {
                    posX = slotSpacing * slot;
                    if (config[0] == 5) {
                        bossX = posX - 100;
                    }
                }
                effects2[effectCount++] = new Building(this, badgeBitmap, config, posX, effectBitmaps2, (byte) slotType);
                // The Building receives the bitmap; the field is cleared so it does not keep the
                // last badge.
                badgeBitmap = null;
                byte missileId = config[4];
                if (missileId >= 0) {
                    currentTasks = loadSpriteSet((byte) 0, missileId);
                    effects2[effectCount - 1].loadAssets(currentTasks, GameData.missileConfigs[missileId], GameData.missileOffsets[missileId], toDirection(GameData.missileConfigs[missileId][5]));
                }
            }
            posX++;
        }
        cameraX = MMain.screenWidth;
        pendingSlot = -1;
        bossActive = false;
        canSpawn = true;
        bossReady = false;
        if (difficulty != 2 && difficulty != 4) {
            // bossPairs is a flat list of stage and boss type pairs; the pair index becomes the
            // boss row, and only the first match spawns.
            for (int i = 0; i < GameData.bossPairs.length / 2; i++) {
                if (GameData.bossPairs[i * 2] == killCount) {
                    bossActive = true;
                    bossReady = true;
                    spawnBoss(GameData.bossPairs[i * 2 + 1], i);
                    break;
                }
            }
            monsterCount = 0;
            effects = null;
            System.gc();
            int i = 0;
            byte[] monsterList;
            while (true) {
                // With no matching entry, monsterCount stays 0 and effects stays null, so the card
                // loop below does nothing.
                if (i >= GameData.monsterIds.length) {
                    monsterList = null;
                    break;
                }
                if (killCount == GameData.monsterIds[i]) {
                    monsterList = GameData.monsterLists[i];
                    monsterCount = monsterList.length;
                    effects = new InfoCard[monsterCount];
                    break;
                }
                i++;
            }
            for (int j = 0; j < monsterCount; j++) {
                byte monsterId = monsterList[j];
                // Every card uses bombImages 35 to 38, so those frames must be loaded by this
                // point.
                effects[j] = new InfoCard(j, monsterId, MMain.loadBitmap("mon_m" + (int) monsterId + "_0"), bombImages[35], bombImages[36], bombImages[37], bombImages[38]);
            }
        } else if ((bonusCounter2 + 1) % 10 == 0) {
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
            int step = (baseX2 - baseX) / pattern[0];
            for (int i = 0; i < count; i++) {
                // Raw entries are offset by 49; type 49 goes into five staggered air rows, type 71
                // flies at flyHeight, and the rest stand on the ground with a 3-pixel stagger
                // repeating every five.
                byte type = (byte) (pattern[i + 2] + 49);
                int posY = type == 49 ? scale(i % 5 * 20 + 100) : type == 71 ? flyHeight : Layout.groundY + i % 5 * 3;
                addEnemy(type, -1, baseX + pattern[1] * step + step * i + MMain.random(5) * 10, posY);
            }
        }
        bossBattleFlag = false;
        if (helpText != null) {
            helpText = null;
        }
        currentTasks = null;
        System.gc();
    }

    /**
     * The boss always takes enemies[0] and stops further spawning; its sprite block is added
     * first, and a missile gets a block of its own afterward.
     */
    public void spawnBoss(byte type, int bossRow) {
        byte[] stats = GameData.monsterStats[type];
        currentTasks = MMain.loadSpriteFrames("mon_m" + (int) type + "_", GameData.monsterSheets[type], stats[1]);
        addTask(currentTasks, 0, false, true, 0);
        enemies[0] = new Enemy(this, blocks[dataCount - 1], GameData.monsterTypes[type], bossFrames, type, stats, bossRow);
        if (stats[2] >= 0) {
            // Types 81 and 82 get a built-in special attack in place of a missile even though
            // stats[2] is non-negative.
            if (type == 81) {
                enemies[0].setSpecialAttack(0);
            } else if (type == 82) {
                enemies[0].setSpecialAttack(1);
            } else {
                byte missileId = stats[2];
                byte[] missileConfig = GameData.missileConfigs[missileId];
                currentTasks = loadSpriteSet((byte) 0, missileId);
                addTask(currentTasks, 0, false, true, 1);
                enemies[0].setMissile(currentTasks, missileConfig, GameData.missileOffsets[missileId], toDirection(missileConfig[5]));
            }
        }
        if (type == 68) {
            // Type 68 enters from three screen widths out at ground level; every other boss starts
            // 200 left of the enemy base and 20 scaled units lower.
            enemies[0].setPosition(MMain.screenWidth * 3, Layout.groundY, type);
        } else {
            enemies[0].setPosition(baseX3 - 200, Layout.groundY + scale(20), type);
        }
        enemies[0].start();
        canSpawn = false;
        this.bossRow = bossRow;
        banner = new Sprite2(MMain.loadBitmap("ef5"), (byte) 5);
        enemyCount++;
    }

    public void playStartSound(int i) {
        if (i == 0) {
            if (bossReady) {
                if (difficulty != 2 && difficulty != 4) {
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
            soundManager.stop();
            soundManager.playMusic(MMain.random(2) + 53, true, 0.4F);
            canRetry = true;
        }
    }

    public void addEffect(int x, int y, byte type) {
        // Only 10 aura sprites exist; when all are active the effect is dropped.
        for (int i = 0; i < 10; i++) {
            if (!auraSprites[i].active) {
                auraSprites[i].show(x, y, type);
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
            int scaledLeft = BaseView.scale(left);
            int scaledTop = BaseView.scale(top);
            int scaledRight = BaseView.scale(right);
            int scaledBottom = BaseView.scale(bottom);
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
        if (coinCounter >= maxHp) {
            if (!kingHelpVisible) {
                setKingHelp(10);
            }
            return false;
        } else if (cooldowns[keyIndex] > 0) {
            if (!kingHelpVisible) {
                setKingHelp(7);
            }
            return false;
        } else if (gold < GameData.monsterStats[b][8] * 25 + 75) {
            if (!kingHelpVisible) {
                setKingHelp(8);
            }
            return false;
        } else if ((b == 16 || b == 17) && lastItemId != -1) {
            if (!kingHelpVisible) {
                setKingHelp(4);
            }
            return false;
        } else if (b != 16 && b != 17 && 100 <= b && b < 106 && activeCardSlot != -1) {
            if (!kingHelpVisible) {
                setKingHelp(4);
            }
            return false;
        } else {
            // During the first five plays this hint appears for non-zero kinds until rageCount
            // reaches 3, yet the summon still goes ahead.
            if (MMain.playCount < 5 && b != 0 && rageCount < 3 && !kingHelpVisible) {
                setKingHelp(19);
            }
            return true;
        }
    }

    public boolean tryBuyUpgrade(int type, int cooldown) {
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
            if (funds >= GameData.monsterStats[type][8] * 25 + 75 && cooldowns[slot] == 0) {
                cooldowns[slot] = cooldown;
                int rest = funds - (GameData.monsterStats[type][8] * 25 + 75);
                if (type >= 21 && type < 100) {
                    gems = rest;
                } else {
                    gold = rest;
                    // Only gold purchases count toward the unit limit that canSummon compares with
                    // maxHp.
                    coinCounter++;
                }
                bought = true;
            } else {
                bought = false;
            }
        }
        return bought;
    }

    protected void startTurn() {
        soundManager.playSound(40, false);
        screenMode = 2;
        heroIndex = heroLabelIndex = difficultyStats[difficulty][0];
        // The unit limit grows by 4 per king type; difficulty 1 with kingType 2 gives 19 + 8 = 27.
        maxHp = difficultyStats[difficulty][1] + kingType * 4;
        attackPower = difficultyStats[difficulty][2];
        defense = 2;
        // Only one bonus type applies, and the flag is cleared at the end of this method, so a
        // bonus lasts one turn.
        if (MMain.bonusActive) {
            if (MMain.bonusType == 5) {
                heroIndex += 5;
            } else if (MMain.bonusType == 6) {
                maxHp = difficultyStats[difficulty][1] + 5 + kingType * 4;
            } else if (MMain.bonusType == 7) {
                attackPower = difficultyStats[difficulty][2] + 1;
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
        itemTotal = 0;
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
                chargeProgress[i] = GameData.cardValues[slotKinds[i + 1]];
            }
        }
        for (int i = 0; i < unitCounts.length; i++) {
            unitCounts[i] = 0;
        }
        if (slotKinds[5] >= 100) {
            chargeProgress[4] = GameData.cardBonuses[slotKinds[5] - 100];
        }
        elapsed = MMain.currentTime;
        for (int i = 0; i < slotKinds.length; i++) {
            if (slotKinds[i] == 16) {
                specialItemImages = MMain.loadBitmaps("tt", 4);
                break;
            }
        }
        enemyNum = 0;
        coinCounter = 0;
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
        int patternLevel = MMain.random(3) + 2 + killCount / 10;
        setupPattern((byte) 0, (byte) (patternLevel > 15 ? 15 : patternLevel), (byte) 0, new byte[3]);
        int spawnX = baseX2 - scale(enemyXOffsets[21]);
        int groundY = Layout.groundY;
        // After the eventKeys loop i equals 6, so this enemy stands at groundY + 6 % 5 * 4, which
        // is groundY + 4.
        addEnemy((byte) 21, 6, spawnX, i % 5 * 4 + groundY);
        if (difficulty == 0) {
            if (bossActive) {
                battleBitmaps = new Bitmap[1];
                if (kingLevel == 6) {
                    battleBitmaps[0] = MMain.loadBitmap(SpriteTables.keyItemFrames[1]);
                } else {
                    battleBitmaps[0] = MMain.loadBitmap(SpriteTables.keyItemFrames[0]);
                }
            } else {
                int monsterId = equipSlots[4];
                panelIndex = (byte) monsterId;
                if (monsterId > 0) {
                    if (monsterId != 16) {
                        battleBitmaps = new Bitmap[1];
                        battleBitmaps[0] = MMain.loadBitmap("mon_m" + monsterId + "_0");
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
                        battleBitmaps = new Bitmap[2];
                        battleBitmaps[0] = MMain.loadBitmap("mon_m" + monsterId + "_0");
                        Bitmap[] bitmaps = battleBitmaps;
                        monsterId++;
                        bitmaps[1] = MMain.loadBitmap("mon_m" + monsterId + "_0");
                        lineBuf = thanksTexts[4].toCharArray();
                        messageChars = unitTips[4].toCharArray();
                    }
                    menuStep = 0;
                }
            }
        } else if ((difficulty == 2 || difficulty == 4) && bossReady) {
            int roll = MMain.random(100);
            // rareTable holds three entries per ten stages: item, percent chance and required unit
            // kind; stage 19 uses entries 3 to 5.
            int itemId = GameData.rareTable[bonusCounter2 / 10 * 3];
            int chance = GameData.rareTable[bonusCounter2 / 10 * 3 + 1];
            int requiredKind = GameData.rareTable[bonusCounter2 / 10 * 3 + 2];
            boolean dropsItem = false;
            // The item drops only if the player brought the matching unit
            if (roll < chance && GameData.chanceFlags[itemId] == 0) {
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
                battleBitmaps = new Bitmap[1];
                battleBitmaps[0] = MMain.loadBitmap("ditem" + itemId);
            }
        }
        if (kingLevel == 6) {
            // King level 6 waits much longer before the drop, from 80 instead of from 10.
            dropDelay = MMain.random(5) * 2 + 80;
        } else {
            dropDelay = MMain.random(5) * 2 + 10;
        }
        if (MMain.bonusActive && MMain.bonusType == 4) {
            effects2[0].grow();
        }
        MMain.bonusActive = false;
    }
}
