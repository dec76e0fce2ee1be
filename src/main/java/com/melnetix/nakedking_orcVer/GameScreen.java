package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class GameScreen extends BaseView {
	
	final static int MASS_ENEMY = 0x64; 

	static byte difficulty;
	static final int[] orderBuffer;
	static final int[] itemE;
	static final int[] enemyIds;
	static final boolean[] upgradeTable;
	static final int[] spawnOffsets;

	Bitmap[] frameBitmaps;
	Bitmap[] bodyFrames;
	Bitmap[] bombImages;
	Bitmap[] battleBitmaps;
	Bitmap backgroundBitmap;
	Bitmap backgroundImage;
	Bitmap backgroundBitmap2;
	Bitmap[] buttonImages;
	Bitmap[] digitImages;
	Bitmap[] uiFrames;
	Bitmap[] menuBitmaps;
	Sprite[] currentTasks;
	MMain game;
	byte[] dataBuffer;
	int activeCount;
	int dataCount;
	int lCount;
	byte levelIndex;
	int challengeStage;
	int killCount;
	int moveY;
	int animFrame2;
	int baseX;
	int baseX2;
	int animFrameMax;
	int effectCount;
	int bossX;
	int bonus2Offset;
	int nTabA;
	int bonusState;
	int kingHelp;
	boolean gameOver;
	byte mode3;
	int lastEvent;
	int cardCount;
	int basicUnitCount;
	Player[] blocks;
	int energy;
	Player activePopup;
	Bitmap[] bloodImages;
	int distance;
	Bitmap[] iconBitmaps;
	int enemyNum;
	int enemyCount;
	int cannonIndex;
	Enemy[] enemies;
	BattleUnit[] bullets;
	Enemy bossUnit;
	BattleUnit bonusBoard;
	Unit cursor2;
	MapObject[] mapObjects;
	Shot activeShot;
	Shot[] bullets2;
	Shot[] auraSprites;
	Particle[] ambientSprites;
	Spark[] counters;
	Projectile[] bubbles;
	Effect[] effects2;
	Bitmap[] bossFrames;
	Bitmap[] weaponFrames;
	Bitmap[] effectBitmaps;
	Bitmap[] bannerBitmaps;
	Bitmap[] frameZ;
	Paint paint1 = new Paint();
	byte[] keyBuffer = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
	final int[] cooldowns = new int[40];
	final byte[] itemShop = new byte[6];
	final byte[] itemCounts = {-1, -1, -1, -1, -1, -1};

	// Spawn a unit of the given kind, reusing an inactive one if possible
	public void onMoveRight(byte i, byte life, int xi, int yi)
	{
		byte b[] = GameData.unitInfo[i];
		
		final int x;
		// Kinds from MASS_ENEMY upward always appear 200 left of baseX and ignore xi.
		if (i >= MASS_ENEMY)
		{
			x = baseX - 200;
		}
		else if (xi == -1)
		{
			x = baseX + spawnOffsets[i] * 3;
		}
		else
		{
			x = xi;
		}
		// Default rows repeat every 5 spawns. For example, enemyNum 7 gives 7 % 5 = 2, so y =
		// cfgLoBi + 2 * columnOffset(4).
		final int y = (yi == -1) ? (GameConstants.cfgLoBi + enemyNum % 5 * columnOffset(4)) : yi;
		// Every itemShop slot holding this kind is counted. Counts start at -1, so the first spawn
		// brings a slot to 0.
		for(int k = 0; k < itemCounts.length; k++)
		{
			if(itemShop[k] == i) 
			{
				itemCounts[k]++;
			}
		}
		
		/*
		 * 1. Looking for in a sleeping unit 
		 */
		for(int j = 0; j < enemyNum; j++)
		{
			if ((bullets[j] != null)&&
				(!bullets[j].active)&&
				(bullets[j].itemID == i)
			    )
			{
					bullets[j].startMove(x, y, i);
					bullets[j].setLife(life);	
					if ((i == 16) || (i == 17))
					{
						callCat(i, j);
					}
					else if ((MASS_ENEMY <= i)&&(i < MASS_ENEMY + 6))
					{
						this.bonus2Offset = i;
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
			if (bullets[j] == null)
			{
					
				/*
				 * Load data and sprite
				 */
				currentTasks = getMonsterSprite((byte) 1, i);
				addTask(currentTasks, 0, false, true, 0); 
					
				// This needs dataCount of at least 1, because the unit is tied to the last block.
				bullets[j] = new BattleUnit(this,
						                	blocks[dataCount - 1],
				                	        GameData.unitTypes[i], 
				                	        bossFrames, 
				                	        i, 
				                	        b, j);
				bullets[j].startMove(x, y, i);					
				bullets[j].setLife(life);	
				bullets[j].prepareMove();
				// A negative b[2] means the unit carries no item. Kinds 19 and 12 switch to items
				// 39 and 41 when the matching GameData.items flag is 1.
				if (b[2] >= 0)
				{
					byte b3 = b[2];
					if ((i == 19) && (GameData.items[0] == 1)) 
					{
						b3 = (byte) 39;
					} 
					else if ((i == 12) && (GameData.items[2] == 1)) 
					{
						b3 = (byte) 41;
					}
						
					byte[] b2 = GameData.itemInfo[b3];
					/* Load Image */
					currentTasks = loadSpriteSet((byte) 0, b3);
						
					bullets[j].loadAssets(currentTasks,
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
					this.bonus2Offset = i;
				}
				else if (i == 85)
				{
					cardCount++;
				}
					
					
				// The task list is dropped and GC requested after each load.
				currentTasks = null;
				System.gc();
				// enemyNum bounds every later scan of bullets, so it counts created slots, not
				// live ones.
				enemyNum++;
				break;
			}
		}
			
		// This is reached even when no slot was free and nothing spawned.
		if (i < 21) 
		{
			int mix = i * 3;
			// soundLevels holds three entries per kind: the sound at i*3 and the chance out of 10
			// at i*3+2. With a chance of 4, the sound plays only when random(10) is below 4.
			if ((mix < 0)||(MMain.random(10) >= GameData.soundLevels[i * 3 + 2])) return;
			// The pan comes from the xi argument, not from the resolved x.
			SoundManager.playAt(GameData.soundLevels[mix], MMain.soundPan(xi));
		}
	}
	
	public void hitUnitsNear(byte k, byte enemyType, Unit source, int range, boolean isBomb) 
	{
		int eX = source.getPosX();
		int unitNo = (enemyType == 1) ? enemyCount : enemyNum;
		for (int i = 0; i < unitNo; i = (byte) (i + 1)) {
			
			Unit enemy = (enemyType == 1) ? enemies[i] : bullets[i];
			if(enemy != null && 
			   enemy.active && 
			  !enemy.state.removed
			  )
			{
				int x = enemy.getPosX();				
				// Only k == 6 has an effect here. The source itself and kinds 16 and 17 are never
				// touched.
				if(k == 6 && source != enemy && enemy.itemID != 16 && enemy.itemID != 17)
				{
					if (isBomb) 
					{
						// The hit zone is centred on the source. For example, eX 300 and range 100
						// cover x from 250 to 350.
						if ((eX - range / 2 <= x)
								&& (x <= eX + range / 2)) {
							enemy.setDelay(true, 1000);
							enemy.bruise(5);
						}
						else
						{
							enemy.setDelay(false, 0);
						}
					} 
					else 
					{
						// A non-bomb call clears the delay on every other live unit.
						enemy.setDelay(false, 0);
					}
				}
			}
		}
	}

	public void callCat(byte itemNo, int bull) 
	{
		nTabA = itemNo;
		cannonIndex = bull;	
		if (itemNo == 16)
		{
			bullets[bull].setDelay(true, (GameData.items[5] == 0) ? 500 : 650);
			for(int i = 0; i < enemyIds.length; i++)
			{
				// Only entries whose enemy id is at or below this kind's itemList value are reset.
				if (enemyIds[i] <= GameData.itemList[itemNo])
				{
					orderBuffer[i] = 1;
					itemE[i] = 0;
					upgradeTable[i] = false;
				}
			}
		} 
		else 
		{
			bullets[bull].setDelay(true, (GameData.items[5] == 0) ? 700 : 900);
		}
		
		// Stage 16 additionally shows king help: 5 for kind 16 and 13 otherwise.
		if(killCount == 16)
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
			// Kind 55 ignores y2 and is placed 200 above cfgLoBi, plus 0, 10 or 20.
			y = GameConstants.cfgLoBi - 200 + MMain.random(3) * 10;
		}
		
		/*
		 * 1. Looking for in a sleeping unit 
		 */
		for (int i = 0; i < enemyCount; i = i + 1)
		{
			if (enemies[i] != null) 
			{
					if (!enemies[i].active && enemies[i].itemID == kind_enemy) 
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
				byte[] progPart = GameData.unitInfo[kind2];
				
				currentTasks = getMonsterSprite((byte) 2, kind2);
				addTask(currentTasks, 0, false, true, 0); 
				// The frame sheet depends on kind: 54 and 56, 50 to 53 and 66, 49, 55 and 65, or
				// the default boss frames.
				if ((kind2 == 54) || (kind2 == 56)) 
				{
					enemies[i] = new Enemy(this,
							blocks[dataCount - 1],
							GameData.unitTypes[kind2],
							effectBitmaps, kind_enemy, progPart,
							i);
				} 
				else if (((50 <= kind2) && (kind2 <= 53)||(kind2 == 66))) 
				{
					enemies[i] = new Enemy(this,
							blocks[dataCount - 1],
							GameData.unitTypes[kind2],
							frameBitmaps, kind_enemy, progPart, i);
				} 
				else if (((kind2 == 49) || (kind2 == 55)||(kind2 == 65))) 
				{
					enemies[i] = new Enemy(this,
							blocks[dataCount - 1],
							GameData.unitTypes[kind2],
							bannerBitmaps, kind_enemy, progPart, i);
				}
				else 
				{
					enemies[i] = new Enemy(this,
							blocks[dataCount - 1],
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
					currentTasks = loadSpriteSet((byte) 0, b);
					addTask(currentTasks, 0, false, true, 0); 
				
					// This writes into the shared GameData.itemInfo row, so each newly created
					// enemy carrying item b overwrites the link id left by the previous one.
					secTable[2] = (byte) enemies[i].linkId;							
					enemies[i].loadAssets(currentTasks,
							secTable, GameData.itemTypes[b],
							getBitmaps(secTable[5]));
					
				}

				enemies[i].startMove(x, y, kind_enemy);					
				if (ny >= 0 && ny < cooldowns.length) cooldowns[ny] = 0;
				
				currentTasks = null;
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
		energy = 1;
		lastEvent = -1;
		gameOver = false;
		SoundManager.reset();
		resetBattle();
		resetScene();
		// flag == -1 starts from the menu selection. Otherwise only difficulties 3 and 4 take flag
		// as the stage, and other difficulties keep the previous killCount.
		if (flag == -1) 
		{
			if(difficulty == 0)
			{
				killCount = MMain.selectedStage;
				mode3 = MMain.selectedMode;
			}
			else if(difficulty == 1)
			{
				killCount = 0;
				mode3 = 2;
			}
			else if(difficulty == 2)
			{
				// Progress of 60 or more is capped to 55, while 56 to 59 pass through unchanged.
				// For example, 42 gives killCount 142 and 70 gives 155.
				byte sdv = MMain.challengeProgress >= 60 ? 55 : MMain.challengeProgress;
				// Challenge stages are stored offset by MASS_ENEMY, so any killCount of 100 or
				// more means a challenge stage.
				killCount = sdv + MASS_ENEMY;
				challengeStage = sdv;
			}
		}
		else if(difficulty == 3)
		{
			killCount = flag;
		}						
		else if(difficulty == 4)
		{
			killCount = flag + MASS_ENEMY;
			challengeStage = flag;
		}
		
		// Slot 0 tracks kind 0. -1 marks an empty slot, and no valid kind matches it.
		itemShop[0] = 0;
		for(int j = 1; j < itemShop.length; j++)
		{
			itemShop[j] = -1;
		}
		
		levelIndex = MMain.selectedLevel;
		
		bloodImages = MMain.loadNumberedImages("ui_bld", 15);
		uiFrames = MMain.loadImages(SpriteTables.uiFrameNames);
		// These pools hold 10 each, matching the fixed 10 loops in gScrollX, fireBullet,
		// addParticle and addSpark.
		ambientSprites = new Particle[10];
		Bitmap[] bitmaps = MMain.loadImages(SpriteTables.particleFrames);
		for (int i = 0; i < 10; i++)
		{
			ambientSprites[i] = new Particle(bitmaps);
		}
		bullets2 = new Shot[10];
		Bitmap[] bitmaps1 = MMain.loadImages(SpriteTables.shotFrames);
		for (int i = 0; i < 10; i++)
		{
			bullets2[i] = new Shot(bitmaps1);
		}
		counters = new Spark[10];
		Bitmap[] bitmaps2 = MMain.loadImages(SpriteTables.sparkFrames);
		for (int i = 0; i < 10; i++)
		{
			counters[i] = new Spark(bitmaps2);
		}
		auraSprites = new Shot[10];
		Bitmap[] bitmaps3 = MMain.loadImages(SpriteTables.auraFrames);
		for (int i = 0; i < 10; i++)
		{
			auraSprites[i] = new Shot(bitmaps3);
		}
	    
		menuBitmaps =  MMain.textMenu ? MMain.loadImages(SpriteTables.g_tekesuto) : MMain.loadImages(SpriteTables.t_topMenu);
		backgroundBitmap = MMain.loadImage("ui_rui0");
		backgroundImage = MMain.loadImage("ui_rui1");
		digitImages = MMain.loadImages(SpriteTables.f_x_ruikei);
		effectBitmaps = MMain.loadImageSheet(SpriteTables.monsterSheet, GameData.sheetIndices[0]);
		bossFrames = MMain.loadImageSheet(SpriteTables.monsterSheet, GameData.sheetIndices[1]);
		frameBitmaps = MMain.loadImageSheet(SpriteTables.monsterSheet, GameData.sheetIndices[4]); 
		bannerBitmaps = MMain.loadImageSheet(SpriteTables.monsterSheet, GameData.sheetIndices[2]);
		frameZ = MMain.loadImageSheet(SpriteTables.monsterSheet, GameData.sheetIndices[3]);
		bodyFrames = MMain.loadImageSheet(SpriteTables.monsterSheet, GameData.sheetIndices[5]);
		weaponFrames = MMain.loadImages(SpriteTables.ha_buki);
		bombImages = MMain.loadNumberedImages("ui_ui", 41);
		battleBitmaps = MMain.loadNumberedImages("ui_su", 39);
		
		// This holds 8 regular icons followed by 3 extra ones.
		iconBitmaps = new Bitmap[11];
		for (int i = 0; i < 8; i++)
		{
			iconBitmaps[i] = MMain.loadImage(SpriteTables.iconNames[i]);
		}
		for (int i = 0; i < 3; i++)
		{
			iconBitmaps[i + 8] = MMain.loadImage(SpriteTables.extraIconNames[i]);
		}
		
		// This is loaded once and kept across later onSelect calls.
		if (backgroundBitmap2 == null)
		{
			backgroundBitmap2 = MMain.loadImage("mon_m61_0");
		}

		/* Init Item */
		bubbles = new Projectile[6]; 
		for (int i = 0; i < 6; i = i + 1) 
		{
			bubbles[i] = new Projectile(this, MMain.loadImageRange(SpriteTables.itemFrames[i], 0, GameData.animOffsets[i * 3]));
		}
	
		// Apply the owned start items
		for(int i = 0; i < GameData.startItems.length; i = i + 1)
		{
			// Entries of zero or below leave the existing keyBuffer value in place. startItems
			// must not be longer than keyBuffer's 9 entries.
			if(GameData.startItems[i] > 0)
			{
				keyBuffer[i] = GameData.startItems[i];
			}
		}
		
		prepareGameWindow();
		startLevel();
	}

	public void gScrollX(int x, byte n)
	{		
		if (n == 1) 
		{
			// The limit is checked before adding, so the scroll can overshoot. For example, max
			// 1000, frame 995 and x 20 gives 1015.
			if (x >= 0 && animFrame2 <= animFrameMax) 
			{
				// Scrolling shifts every world object the opposite way from animFrame2. A negative
				// x is ignored.
				animFrame2 += x;
				this.baseX -= x;
				this.baseX2 -= x;
				this.bossX -= x;
				this.distance += x;
				for (int i = 0; i < effectCount; i++) 
				{
					if (effects2[i].visible)
						effects2[i].moveX(-x);
				}
				for (int j = 0; j < activeCount; j++) 
				{
					if (blocks[j] != null && blocks[j].enabled)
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
					if(counters[i].active) 
						counters[i].translate(-x, 0);
				}
				return;
			}
		} 
		else if (n == 0 && x >= 0 && MMain.minScroll <= animFrame2) 
		{
			animFrame2 -= x;
			this.baseX += x;
			this.baseX2 += x;
			this.distance -= x;
			this.bossX += x;
			for (int i = 0; i < effectCount; i++) 
			{
				if (effects2[i].visible)
					effects2[i].moveX(x);
			}
			for (int j = 0; j < activeCount; j++) 
			{
				if (blocks[j] != null && blocks[j].enabled)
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
				if(counters[i].active) 
					counters[i].translate(x, 0);
			}
			return;
		}
	}
	
	public void useSkill(int No, int posX) 
	{
		// moveY is never lowered here, so at most 10 launches are allowed on difficulty 0 and 5
		// otherwise.
		int maxW_1 = (difficulty == 0) ? 10 : 5;

		if (!bubbles[No].active && moveY < maxW_1)
		{
			bubbles[No].launch((byte) No, posX, GameConstants.cfgLoBi);
			moveY++;
			SoundManager.playEffect(28, false);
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
		// key == 1 selects the bullets pool; this is the opposite of hitUnitsNear, where enemyType
		// == 1 selects the enemies pool.
		int j = n ? enemyNum : enemyCount;
		for (int i = 0; i < j; i = i + 1) {
			Unit enemy = n ? bullets[i] : enemies[i];
			if	(	(enemy != null)       &&
					( enemy.active)           &&
					(!enemy.state.removed)
				)
					
			{
				int mp = enemy.getPosX();
				// posY is the zone width, centred on px.
				if (px - posY / 2 <= mp
						&& mp <= posY / 2 + px) 
				{
					// Other hit types fall through without effect.
					if (hitType == 1)
					{
						enemy.grace(true);
					}
					else if (hitType == 4) 
					{
					  enemy.applyPoison(true, 20);
					}
					else if (hitType == 5)
					{
					 enemy.applySlow(true,3);
					}
					else if (hitType == 2)
					{
					    enemy.applyFreeze();
					    enemy.reflectDamage();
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

	public void addSpark(int tx, int ty, int itemID, float s)
	{
		for (int i = 0; i < 10; i++) 
		{
			if (!counters[i].active) 
			{
				counters[i].start(tx, ty, itemID, s);
				break;
			}
		}
	}

}
