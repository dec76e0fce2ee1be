/*
 * Runs one building on the battlefield, which has hit points, a shake effect and behaviour chosen
 * by its type. The constructor reads type, subtype and flag from the config bytes, sets side, the
 * hp cap and spawn timing, and registers sprite blocks with the game for a pool of blast sprites
 * and a smoke sprite. Each frame, update() advances tick, which drives the type's periodic Stage
 * attacks or unit spawns, blasts as hp falls, the timed explosion of a destroyed type 0 building
 * and the hp refill started by raiseMaxHp(). takeDamage() lowers hp and picks a shake pattern that
 * draw() then applies. release() drops the references and must be the last call.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Building {
  static final byte DEFAULT_LEVEL = 5;
  /**
   * Each row holds (dx, dy) pairs, and update() moves patternIndex forward one pair per tick. Row
   * 0 has 4 pairs, row 1 has 6 and row 2 has 28, so a shake lasts that many updates.
   */
  static final byte[][] VIB_PATTERNS = {
    {2, 0, -2, 0, 0, 0, 0, 0},
    {3, 0, -3, 0, 2, 0, -2, 0, 0, 0, 0, 0},
    {4, 2, -4, -2, 0, 0, 0, 0,
     3, 0, -3, 0, 0, 0, 0, 0,
     4, -2, -4, 2, 2, 0, -2, 0,
     0, 0, 0, 0, 3, 2, -3, -2,
     2, -2, -2, 2, 0, 0, 0, 0,
     5, 4, -5, -4, -4, -5, 4, 5,
     5, 4, -5, -4, -4, -5, 4, 5}};
  /**
   * Pairs indexed by level*2 that place helpImage. For example, level 2 reads entries 4 and 5,
   * which are 0 and 24, giving offsetX 0 and offsetY -height + 24.
   */
  static final int[] VIB_OFFSETS = {0, 26, 0, 24, 0, 24, 8, 24, 10, 24, 0, 47, 0, 55, 0, 47, 0, 28, 0, 40};
  Stage effect;
  /**
   * A pool of five reused blast sprites that spawnBlast() fills. Each one is bound to its own
   * block.
   */
  Sprite2[] blasts;
  int drawX;
  int drawY;
  GameScene game;
  int hitCount;
  int hitDelay;
  Bitmap image;
  Bitmap debris;
  byte mode;
  boolean paused;
  int patternIndex;
  /**
   * The number of ticks between periodic attacks or spawns. A tick fires when tick % period == 0.
   */
  int period;
  int posX;
  Sprite2 smoke;
  Sprite[] effectFrames;
  int timer;
  boolean triggered;
  boolean visible;
  JumpEffect[] particles;
  /**
   * -1 means no shake. Values 0 to 2 select a row of VIB_PATTERNS.
   */
  byte vibType;
  /**
   * Periodic spawns of types 4, 7, 8 and 10 wait until game.elapsed exceeds this value.
   */
  int threshold;
  int tick;
  byte type;
  byte subtype;
  // 0 free (type 3, taken by the first side to reach it), 1 the player's, 2 the enemy's, 3 both
  byte side;
  int level;
  int height;
  int width;
  byte flag;
  byte[] config;
  int baseY;
  int hp;
  int maxHp;
  int riseTimer;
  int offsetX;
  int offsetY;
  Bitmap helpImage;
  /**
   * The number of ticks between blasts, or -1 for none. takeDamage() lowers it as hp drops.
   */
  int shakePeriod;
  int phase;
  /**
   * 0 while idle. After a type 0 building is destroyed it counts up to 30, and the building
   * disappears at step 30.
   */
  int explodeStep;
  
  public Building(GameScene game, Bitmap image, byte[] config, int posX, Bitmap[] bitmaps, byte level)
  {
    this.game = game;
    this.image = image;
    this.config = config;
    this.level = level;
    this.type = this.config[0];
    this.subtype = this.config[1];
    this.flag = this.config[4];
    // For example, type 0 with subtype 2 gives side 2, and type 0 with subtype 1 gives side 1.
    this.side = (byte)(this.type == 3 ? 0 : (this.type == 0 && this.subtype == 1) ? 1 : 2);
    this.posX = posX;
    this.baseY = (GameConstants.GROUND_Y - 20);
    this.width = image.getWidth();
    this.height = image.getHeight();
    this.riseTimer = 0;
    if (this.type == 0)
    {
      if (this.subtype == 1)
      {
        // hp is the current hit points and maxHp the cap. For example, levelIndex 2 gives 4000 +
        // 1000 = 5000.
        this.hp = (this.maxHp = 4000 + this.game.levelIndex * 500);
        this.helpImage = MMain.loadBitmap("ef18");
      }
      else
      {
        // Integer division steps the cap every 10 stages. For example, currentStage 25 gives 2000 +
        // 2*300 = 2600.
        this.hp = (this.maxHp = 2000 + this.game.currentStage / 10 * 300);
        this.helpImage = MMain.loadBitmap("ef17");
      }
      // Only type 0 gets overlay offsets, and they depend on level alone.
      this.offsetX = (-VIB_OFFSETS[(this.level * 2)]);
      this.offsetY = (-this.height + VIB_OFFSETS[(this.level * 2 + 1)]);
    }
    else if (this.type == 5)
    {
      this.posX += GameView.identity(165);
      // For example, config[2] = 4 and dungeonStage = 12 give 1000 + 2*500 = 2000.
      this.hp = (this.maxHp = this.config[2] * 250 + this.game.dungeonStage / 5 * 500);
    }
    else
    {
      // For example, config[2] = 4 and currentStage 12 give 1000 + 2*30 = 1060.
      this.hp = (this.maxHp = this.config[2] * 250 + this.game.currentStage / 5 * 30);
    }
    this.hitDelay = 0;
    this.explodeStep = 0;
    this.visible = true;
    this.particles = new JumpEffect[6];
    for (int i = 0; i < 6; i++) {
      this.particles[i] = new JumpEffect(bitmaps);
    }
    // Each blast gets its own block. blockCount - 1 points at the block just added, so addBlock
    // must run before each Sprite2 is built.
    this.blasts = new Sprite2[5];
    this.shakePeriod = -1;
    this.effectFrames = MMain.loadCenteredSprite("ef38");
    for (int i = 0; i < 5; i++)
    {
      this.game.addBlock(this.effectFrames, 0, false, false, 20);
      this.blasts[i] = new Sprite2(this.game, this.game.blocks[(this.game.blockCount - 1)], (byte)3);
    }
    this.effectFrames = MMain.loadCenteredSprite("ef5");
    this.game.addBlock(this.effectFrames, 0, false, false, 50);
    this.smoke = new Sprite2(this.game, this.game.blocks[(this.game.blockCount - 1)], (byte)5);
    // effectFrames only holds frames until their block is registered.
    this.effectFrames = null;
    System.gc();
    // One random value shared by every period formula below.
    int i = MMain.random(5);
    if ((this.type == 1) || (this.type == 2) || (this.type == 11))
    {
      this.period = (30 + i);
    }
    else if (this.type == 6)
    {
      this.period = (25 + i);
    }
    else if (this.type == 4)
    {
      // For example, currentStage 60 gives a period of 500 - 75 = 425 and a threshold of 45. The
      // random i then adds i*50 to the period.
      this.period = (500 - (this.game.currentStage - 55) * 15);
      this.threshold = (50 - (this.game.currentStage - 55));
      this.period += i * 50;
    }
    else if (this.type == 3)
    {
      // Type 3 spawns two units at random offsets and sets no period. Its update() path never
      // takes tick % period.
      this.game.addUnit((byte)29, 14, this.posX + GameView.identity(50 + MMain.random(5) * 20), this.baseY);
      this.game.addUnit((byte)29, 14, this.posX + GameView.identity(50 + MMain.random(5) * 20), this.baseY);
    }
    else if ((this.type == 7) || (this.type == 10))
    {
      // For example, type 10 with i = 3 gets period 345 and threshold 20.
      this.period = 300;
      this.threshold = 40;
      if (this.type == 10) {
        this.threshold = 20;
      }
      this.period += i * 15;
    }
    else if (this.type == 9)
    {
      this.period = 100;
      this.threshold = (40 - MMain.random(5) * 2);
      this.period += i * 5;
      // Type 9 starts with blasts every 40 ticks even at full hp.
      this.shakePeriod = 40;
    }
    else if (this.type == 8)
    {
      this.period = 200;
      this.threshold = 40;
      this.period += i * 15;
    }
    else if (this.type == 0)
    {
      // Type 0 registers one more block but keeps no sprite for it.
      this.effectFrames = MMain.loadCenteredSprite("ef6");
      this.game.addBlock(this.effectFrames, 0, false, false, 10);
      this.effectFrames = null;
      System.gc();
    }
    this.vibType = -1;
  }

  
  private void drawBody(Canvas canvas)
  {
    // The body is drawn with the shake offset. The gauge and number use plain posX, so they do not
    // shake.
    Draw.drawImage(canvas, this.posX + this.drawX, this.baseY + this.drawY, this.image, 0, 2);
    // The bar sits 150 above the image's half height, measured from baseY.
    int barY = this.baseY - this.image.getHeight() / 2 - 150;
    int gauge = MMain.percent(135, this.hp, this.maxHp);
    Draw.drawGauge(canvas, this.posX, barY, this.game.hudImages[0], this.game.hudImages[1], gauge);
    Draw.drawNumber(canvas, this.posX, barY - 13, this.hp, 0, 0.8F, (byte)0);
  }
  
  public void raiseMaxHp()
  {
    // Only the cap grows here. update() then raises hp toward it.
    this.maxHp += MMain.percent(this.maxHp, 10, 100);
    // Starts the refill in update(). hp then climbs 10 per tick up to the new maxHp.
    this.riseTimer = 1;
  }


  /**
   * Each try picks a random slot of the six and does nothing if that particle is still visible.
   * hitCount still grows on every try.
   */
  public void spawnParticles(int count)
  {
    for (int i = 0; i < count; i++)
    {
      int idx = MMain.random(6);
      JumpEffect particle = this.particles[idx];
      if (!particle.visible) {
        particle.init(this.posX, GameConstants.GROUND_Y - this.height / 2, (byte)1, (byte)i);
        // The frame is chosen from the slot number and wraps over the particle's frame count.
        particle.setFrame((byte)(idx % particle.frames.length));
      }
      this.hitCount += 1;
    }
  }


  public void takeDamage(int lo, int hi)
  {
	    // While game.bossReady is set, a type 0 subtype 2 building takes no damage.
	    if ((game.bossReady) && (type == 0) && (subtype == 2))
	      return;
	    // For example, lo 20 at baseAreaWidth 103 gives 20 + 3 = 23. That is above 22, so it picks
	    // the stronger shake pattern 1.
	    int damage = lo + GameView.baseAreaWidth % 5;
	    // hp is not clamped and can go below zero.
	    hp -= damage;
	    if (hp <= 0)
	    {
	      // A type 0 building stays visible when destroyed. It switches the screen mode on every
	      // hit at or below zero hp.
	      if (type == 0)
	      {
	        if (subtype == 2) {
	          game.setScreenMode((byte)3);
	        } else if (subtype == 1) {
	          game.setScreenMode((byte)6);
	        }
	        // The explodeStep guard makes the explosion start once. Later hits do not restart it.
	        if (explodeStep == 0)
	        {
	          explodeStep = 1;
	          spawnParticles(6);
	          smoke.spawnTyped(posX, baseY - height / 2, (byte)0);
	          GameScene.soundManager.playSound(35, MMain.volumeFor(posX));
	          vibType = 2;
	          game.addExplosion(posX, baseY - height / 2, 0, 1.0F);
	        }
	      }
	      else if (type == 5)
	      {
	        // Type 5 vanishes at once with no timed explosion.
	        game.setScreenMode((byte)3);
	        visible = false;
	        spawnParticles(6);
	        smoke.spawnTyped(posX, baseY - height / 2, (byte)0);
	        GameScene.soundManager.playSound(35, MMain.volumeFor(posX));
	        GameScene.soundManager.playSound(57, MMain.volumeFor(posX));
	        game.addExplosion(posX, baseY - height / 2, 0, 1.0F);
	      }
	      else
	      {
	        // Every other type vanishes at once. Types 9 and 10 also spawn units at fixed offsets.
	        visible = false;
	        spawnParticles(6);
	        smoke.spawnTyped(posX, baseY - height / 2, (byte)0);
	        if (type == 3) {
	          game.updateGSprites();
	        }
	        game.addExplosion(posX, baseY - height / 2, 0, 0.8F);
	        game.addParticle(posX, GameConstants.GROUND_Y, (byte)0, 2.0F);
	        GameScene.soundManager.playSound(23, MMain.volumeFor(posX));
	        
	        GameScene.soundManager.playSound(57, MMain.volumeFor(posX));
	        if (type == 9)
	        {
	          for (int i = 0; i < 5; i++) {
	            game.addUnit((byte)78, 7, posX - 50 + i * 30, baseY - 10 + i * 5);
	          }
	        }
	        else if (type == 10)
	        {
	          game.addUnit((byte)79, 7, posX - 30, baseY + 20);
	          game.addUnit((byte)79, 7, posX + 40, baseY + 25);
	          game.addUnit((byte)80, 7, posX + 70, baseY + 25);
	          game.addParticle(posX, GameConstants.GROUND_Y, (byte)7, 1.0F);
	        }
	      }
	    }
	    else
	    {
	      // Hit reactions and blast rates change only while hp is below the cap.
	      if (hp < maxHp) {
	        if (type == 0)
	        {
	          if (subtype == 2)
	          {
	            game.flagA = true;
	            // Integer math: with maxHp 2600 this is hp < 780.
	            if ((!game.bossActive) && (hp < maxHp / 10 * 3) && (!GameView.kingHelpVisible)) {
	              GameView.setKingHelp(0);
	            }
	          }
	          else if ((game.rareFlag) && (hp < maxHp / 10 * 4))
	          {
	            game.bannerCounter = 1;
	            int img = 1;
	            if ((game.imageSet == 3) || (game.imageSet == 5) || (game.imageSet == 6))
	            {
	              img = 2;
	            }
	            else if (game.imageSet == 4)
	            {
	              img = 3;
	            }
	            GameView.setKingHelp(img);
	            game.rareFlag = false;
	          }
	        }
	        else if ((type == 9) && (MMain.random(10) < 2))
	        {
	          game.addUnit((byte)78, 7, posX, baseY - 10);
	        }
	        // the lower the remaining hp, the more often blasts appear
	        if (hp < maxHp / 10 * 2) {
	          // The lowest band is checked first, so the first match wins. For example, with maxHp
	          // 2600 an hp of 500 is below 520 and gives a period of 5.
	          shakePeriod = 5;
	        } else if (hp < maxHp / 10 * 3) {
	          shakePeriod = 10;
	        } else if (hp < maxHp / 10 * 4) {
	          shakePeriod = 20;
	        } else if (hp < maxHp / 10 * 5) {
	          shakePeriod = 30;
	        } else if (hp < maxHp / 10 * 8) {
	          shakePeriod = 40;
	        } else {
	          shakePeriod = -1;
	        }
	      }
	      spawnParticles(1);
	      // The argument to setVib is hp parity, 0 or 1.
	      game.setVib((byte)(hp % 2));
	      vibType = ((byte)(damage > 22 ? 1 : 0));
	      // Resetting patternIndex restarts the shake from its first pair on every hit.
	      patternIndex = 0;
	    }
  }
  
  public void changeImage(Bitmap image)
  {
    this.image = image;
    // Only the cap changes. hp keeps its value.
    this.maxHp = (4000 + this.game.levelIndex * 500);
  }
  
  public void draw(Canvas canvas)
  {
    try
    {
      if (this.vibType != -1) {
        // While MMain.skipDraw is set, drawX and drawY keep their last values.
        if (!MMain.skipDraw)
        {
          if (this.vibType < 3) {
            this.drawX = VIB_PATTERNS[this.vibType][(this.patternIndex * 2)];
          }
          if (this.vibType < 3) {
            this.drawY = VIB_PATTERNS[this.vibType][(this.patternIndex * 2 + 1)];
          }
        }
      }
      // While the boss is ready, a type 0 building is drawn only when its subtype is 1. Every
      // other type is always drawn.
      if (this.game.bossReady) {
        if (this.type == 0)
        {
          if (this.subtype == 1) {
            drawBody(canvas);
          }
        }
        else {
          drawBody(canvas);
        }
      } else {
        drawBody(canvas);
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      e.printStackTrace();
      System.out.println("Building draw Array Exception");
      System.out.println("vibType::" + this.vibType);
    }
    finally
    {
      // blinking overlay shown once the building has triggered
      if (this.triggered)
      {
        int i = 250;
        // Alpha ramps with (tick % 10) * 50 and is capped at 250. For example, tick 13 gives 150,
        // and tick 17 gives 350, which is capped to 250.
        if (this.tick % 10 * 50 <= 250) {
          i = this.tick % 10 * 50;
        }
        if (this.helpImage != null) {
          Draw.drawImageAlpha(canvas, this.posX + this.offsetX + this.drawX, this.baseY + this.offsetY + this.drawY, this.helpImage, 0, 0, i);
        }
      }
    }
  }
  
  /**
   * update() uses effect for types 1, 2, 6, 10 and 11, so this must be called before update() for
   * them.
   */
  public void attachStage(Sprite[] sprites, byte[] data, int[] values, Bitmap[] bitmaps)
  {
    this.game.addBlock(sprites, 0, false, true, 0);
    // blockCount - 1 is the block added on the line above.
    this.effect = new Stage(this.game, this.game.blocks[(this.game.blockCount - 1)], data, values, bitmaps, 0);
  }
  
  public void update()
  {
    this.tick += 1;
    if ((this.type == 1) || (this.type == 2) || (this.type == 11) || (this.type == 6))
    {
      // Periodic attacks fire only while game.screenMode is 2.
      if (this.game.screenMode == 2) {
        if (this.tick % this.period == 0)
        {
          if (this.type == 6)
          {
            // A result above 0 from findTarget counts as a target found in range. Type 11 takes
            // that result as the distance for its attack power.
            if (this.game.findTarget(this.posX, (byte)1, (byte)0, 0, 700) > 0) {
              this.effect.spawn(this.posX, this.baseY, false);
            }
          }
          else if (this.type == 11)
          {
            int distance = this.game.findTarget(this.posX, (byte)1, (byte)0, 300, 700);
            if (distance > 0)
            {
              this.effect.spawn(this.posX, this.baseY - 200, false);
              this.effect.setAttackPowerFor(200, distance);
            }
          }
          else
          {
            this.effect.spawn(this.posX, this.baseY, false);
          }
        }
      }
      if (this.effect.active) {
        this.effect.update();
      }
      if ((this.shakePeriod != -1) && (this.tick % this.shakePeriod == 0))
      {
        int step = this.width / 6;
        int r = MMain.random(5);
        // For example, width 120 and r = 2 give step 20 and x = posX - 60 + 20 + 40 = posX. y
        // climbs by height/8 for each step of r.
        spawnBlast(step * r + (this.posX - this.width / 2 + step), this.baseY - this.height / 3 - r * (this.height / 8));
      }
    }
    else if (this.type == 4)
    {
      // Both conditions must hold on the same tick. Until elapsed passes threshold, period
      // boundaries are skipped.
      if ((this.game.elapsed > this.threshold) && (this.tick % this.period == 0))
      {
        this.triggered = true;
        this.game.addUnit((byte)52, 7, this.posX, this.baseY);
        GameScene.soundManager.playSound(37, MMain.volumeFor(this.posX));
      }
    }
    else if ((this.type == 7) || (this.type == 8))
    {
      if ((this.game.elapsed > this.threshold) && (this.tick % this.period == 0))
      {
        this.triggered = true;
        if (this.type == 7) {
          this.game.addUnit((byte)71, 7, this.posX, this.baseY);
        } else {
          this.game.addUnit((byte)75, 7, this.posX, this.baseY);
        }
        this.game.addParticle(this.posX, GameConstants.GROUND_Y, (byte)7, 1.0F);
      }
    }
    else if (this.type == 10)
    {
      if ((this.game.elapsed > this.threshold) && (this.tick % this.period == 0))
      {
        this.triggered = true;
        this.game.addUnit((byte)80, 7, this.posX, this.baseY + 20);
        this.game.addParticle(this.posX, GameConstants.GROUND_Y, (byte)7, 1.0F);
      }
      // Type 10 also attacks every 20 ticks when a target is within 0 to 500.
      if ((this.tick % 20 == 0) && (this.game.findTarget(this.posX, (byte)1, (byte)0, 0, 500) > 0)) {
        this.effect.spawn(this.posX, this.baseY - 10, false);
      }
    }
    else
    {
      // This branch handles types 0, 3, 5 and 9. For example, with width 200, r = 0 gives x = posX
      // - 100 and r = 4 gives x = posX + 100.
      if ((this.shakePeriod != -1) && (this.tick % this.shakePeriod == 0))
      {
        int r = MMain.random(5);
        int x = this.posX - this.width / 2 + this.width / 4 * r;
        int y = this.baseY - this.height / 2 - r * (this.height / 5);
        spawnBlast(x, y);
      }
      if (this.explodeStep > 0)
      {
        this.explodeStep += 1;
        if (this.explodeStep <= 30) {
          // Steps 5, 10, 15, 20 and 25 each add an explosion that grows with r. Step 30 ends the
          // sequence and hides the building.
          if (this.explodeStep % 5 == 0)
          {
            int r = MMain.random(5);
            int x = this.posX - this.width / 2 + this.width / 4 * r;
            int y = this.baseY - this.height / 2 - this.height / 5 * r;
            this.game.addExplosion(x, y, 0, 1.0F + r * 0.1F);
            if (this.explodeStep == 30)
            {
              this.visible = false;
              spawnParticles(6);
              this.game.addParticle(this.posX, GameConstants.GROUND_Y, (byte)0, 3.0F);
              GameScene.soundManager.play(8, false);
            }
            else
            {
              GameScene.soundManager.play(23, false);
              spawnParticles(2);
            }
          }
          else if (this.explodeStep == 19)
          {
            spawnParticles(6);
            GameScene.soundManager.play(57, false);
            this.game.addParticle(this.posX, GameConstants.GROUND_Y, (byte)3, 1.5F);
          }
        }
      }
      else if (this.riseTimer > 0)
      {
        this.riseTimer += 1;
        if (this.hp < this.maxHp) {
          this.hp += 10;
        } else {
          this.hp = this.maxHp;
          this.riseTimer = 0;
        }
      }
    }
    for (int i = 0; i < 5; i++) {
      if (this.blasts[i].alive)
      {
        this.blasts[i].update();
        // Live blasts drift up 5 each tick.
        this.blasts[i].move(0, -5);
      }
    }
    if (this.vibType != -1)
    {
      this.patternIndex += 1;
      // The shake ends after length/2 updates, one per pair.
      if ((this.vibType < 3) && (this.patternIndex >= VIB_PATTERNS[this.vibType].length / 2))
      {
        this.vibType = -1;
        this.patternIndex = 0;
      }
    }
  }
  
  /**
   * Live blasts move with the building. Particles and smoke keep their positions.
   */
  public void moveX(int dx)
  {
    this.posX += dx;
    for (int i = 0; i < 5; i++) {
      if (this.blasts[i].alive) {
        this.blasts[i].move(dx, 0);
      }
    }
  }
  
  public void spawnBlast(int x, int y)
  {
    // The first free slot is used. If all five are alive, the blast is dropped.
    for (int i = 0; i < 5; i++) {
      if (!this.blasts[i].alive)
      {
        this.blasts[i].spawnTyped(x, y, (byte)0);
        break;
      }
    }
  }
  
  /**
   * The arrays are nulled, so update(), draw() and moveX() must not be called after this.
   */
  public void release()
  {
    // effect is released through its own release(). The other references are only cleared.
    try
    {
      this.particles = null;
      this.blasts = null;
      this.smoke = null;
      if (this.effect != null)
      {
        this.effect.release();
        this.effect = null;
      }
      if (this.image != null) {
        this.image = null;
      }
      if (this.debris != null) {
        this.debris = null;
      }
      if (this.helpImage != null) {
        this.helpImage = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      System.gc();
    }
  }
}
