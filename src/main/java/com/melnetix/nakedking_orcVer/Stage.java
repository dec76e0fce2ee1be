/*
 * Runs one moving attack object whose behaviour comes from a config byte array and a per-frame
 * hitTimes table. spawn places and activates it; update is then called once per tick. Each tick,
 * update picks a behaviour by moveType, calls the scene's dealDamage with a hit-box size, target
 * lane and strength, and deactivates the object on a hit or on reaching the ground. It then moves
 * the object sideways by speed and may emit trail sprites. Positions are kept twice, in posX/posY
 * and in the body sprite's offsets, so every move goes through shiftX, shiftY or syncPosY to keep
 * both in step.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;

public class Stage {
   static final int[] frameLengths = {2, 3, 4, 4, 2, 2, 2, 2, 2, 2, 2, 3, 4, 4, 2, 2, 2, 2, 2, 2, 2, 3, 4, 4, 2, 2, 2, 2, 2, 2};
   boolean active;
   /**
    * Indexes read here: 0 moveType, 1 half of speed, 2 base strength, 3 effect, 4 trail image, 6
    * and 7 spawn offsets, 8 lane, 9 impact image, 10 sound, 11 subType, 12 variant.
    */
   byte[] config;
   int effectIndex;
   /**
    * Slots 0 to 2 hold trail sprites when config[4] is set, and the last slot holds the config[9]
    * sprite.
    */
   Sprite2[] effects;
   int effectIndexAlt;
   int effectCount;
   AnimatedSprite body;
   int posX;
   int posY;
   byte moveType;
   boolean facingRight;
   int speed;
   int attackPower;
   int subType;
   JumpEffect[] particles;
   int subTimer;
   int strength;
   Bitmap icon;
   byte variant;
   int soundId;
   int tickCount;
   int duration;
   /**
    * One entry per animation step; update reads it at frameIndex, which stops at the last entry.
    */
   int hitTimes[];
   int effect;
   int score;
   byte lane;
   int scale;
   GameScene game;
   int phase;
   int frameIndex;
   int elapsed;
   int timer;
   int hitCount;
   int power;
   int range;
   Sprite[] frames;

   /**
    * Builds sprite pools once so spawn and update can reuse them without allocating.
    */
   public Stage(GameScene scene, AnimatedSprite body, byte[] config, int[] hitTimes, Bitmap[] particleFrames, int strength) {
      this.effects = null;
      this.game = scene;
      this.body = body;
      this.config = config;
      this.scale = 1;
      this.moveType = this.config[0];
      this.speed = this.config[1] * 2;
      this.posX = this.config[6];
      this.posY = this.config[7] * 3;
      this.lane = this.config[8];
      this.soundId = this.config[10];
      this.subType = this.config[11];
      this.variant = this.config[12];
      this.effect = this.config[3];
      this.hitTimes = hitTimes;
      if(this.hitTimes[0] > 0) {
         this.attackPower = this.hitTimes[0] * 2;
      }

      // A positive strength argument overrides the config value. The difficultyLevel reduction applies only
      // to the config value.
      if(strength > 0) {
         this.strength = strength;
      } else {
         this.strength = this.config[2];
         if(this.game.difficultyLevel == 0) {
            this.strength -= MMain.percent(this.strength, 30, 100);
         }
      }

      this.effectCount = 0;
      this.effectIndex = -1;
      this.effectIndexAlt = -1;
      // The count can be 0, 1, 3 or 4: with both images set there are four slots and the impact
      // sprite sits in slot 3; with only config[9] set it sits in slot 0.
      if(this.config[4] >= 0) {
         this.effectCount = 3;
         this.effectIndex = this.config[4];
      }

      if(this.config[9] >= 0) {
         ++this.effectCount;
         this.effectIndexAlt = this.config[9];
      }

      if(this.effectCount > 0) {
         this.effects = new Sprite2[this.effectCount];
         Bitmap image;
         int slot;
         if(this.effectIndex >= 0) {
            image = this.game.getImage(this.effectIndex);

            for(slot = 0; slot < 3; ++slot) {
               this.effects[slot] = new Sprite2(image, (byte)0);
            }
         }

         if(this.effectIndexAlt >= 0) {
            image = this.game.getImage(this.effectIndexAlt);
            this.effects[this.effectCount - 1] = new Sprite2(image, (byte)0);
         }
      }

      this.particles = null;
      if(particleFrames != null) {
         this.particles = new JumpEffect[4];

         for(int slot = 0; slot < 4; ++slot) {
            this.particles[slot] = new JumpEffect(particleFrames);
         }
      }

   }

   /**
    * Sets only the body, config and four particle slots; every other field keeps its default
    * value.
    */
   public Stage(AnimatedSprite body, Bitmap[] particleFrames, byte[] config) {
      this.effects = null;
      this.body = body;
      this.config = config;
      this.particles = new JumpEffect[4];

      for(int slot = 0; slot < 4; ++slot) {
         this.particles[slot] = new JumpEffect(particleFrames);
      }

   }

   /**
    * Sets an absolute y on both copies, unlike shiftY, which adds to them.
    */
   private void syncPosY(int y) {
      AnimatedSprite sprite = this.body;
      this.posY = y;
      sprite.offsetY = y;
   }

   public int getScreenX() {
      return this.body.getOffsetX();
   }

   /**
    * Kind 0 restarts the first trail sprite that is not alive and does nothing if all three are
    * alive. Any other kind uses the last slot when config[9] was set.
    */
   public void spawnEffect(int kind) {
      if(this.effects != null) {
         int slot;
         if(kind == 0) {
            for(slot = 0; this.effectIndex >= 0 && slot < 3; ++slot) {
               if(this.effects[slot] != null && !this.effects[slot].alive) {
                  this.effects[slot].spawnTyped(this.getScreenX(), this.getScreenY(), (byte)0);
                  return;
               }
            }
         } else if(this.effectIndexAlt >= 0) {
            this.effects[this.effectCount - 1].spawnTyped(this.getScreenX(), this.getScreenY(), (byte)0);
            return;
         }
      }

   }

   // Vertical step needed to cover the height in the frames taken to cross the distance.
   public void setAttackPowerFor(int height, int distance) {
      // Example: height 300, distance 600, speed 20 gives 30 frames and a step of 10. When
      // distance is less than speed the quotient is 0, so 10 is used.
      if(distance / this.speed <= 0) {
         this.attackPower = 10;
      } else {
         this.attackPower = height / (distance / this.speed);
      }
   }

   public int getScreenY() {
      return this.body.getOffsetY();
   }

   public void shiftX(int dx) {
      this.posX += dx;
      this.body.moveX(dx);
   }

   public void update() {
      int maxHits;
      // Once frameIndex reaches the last hitTimes entry it stays there, so later reads repeat that
      // entry.
      if(this.frameIndex < this.hitTimes.length - 1) {
         ++this.frameIndex;
      }

      ++this.tickCount;
      this.body.setFrame(this.phase);
      this.body.setFlipped(this.facingRight);
      int hit;
      // dealDamage returns -1 on a miss; any other result is passed to spawnEffect as its kind.
      // Most branches below add 2 to lane when they pick the target lane.
      if(this.moveType == 0 || this.moveType == 7) {
         byte targetLane = this.lane;
         if(this.subType == 34) {
            targetLane = (byte)(this.lane + 2);
         }

         hit = this.game.dealDamage(null, this, 20, 150, targetLane, this.strength);
         if(hit != -1) {
            this.spawnEffect(hit);
            this.setActive(false);
            // After a type 7 hit, the scene's last-hit enemy (lane 0) or ally (other lanes) is
            // reactivated unless its state is 2.
            if(this.moveType == 7) {
               Actor target;
               if(this.lane == 0) {
                  target = this.game.lastHitEnemy;
               } else {
                  target = this.game.lastHitAlly;
               }

               if(target != null && target.state != 2) {
                  target.setActive(true);
               }
            }

            if(this.subType == 28 || this.subType == 15 || this.subType == 34 || this.subType == 38) {
               GameScene.soundManager.playSound(23, MMain.volumeFor(this.getScreenX()));
            }
         }
      } else {
         int hitRange;
         int vib;
         if(this.moveType == 9) {
            this.shiftY(this.attackPower);
            hit = this.game.dealDamage(null, this, 40, 100, this.lane, this.strength);
            if(hit != -1) {
               this.spawnEffect(hit);
               this.setActive(false);
               // The bonus board is reactivated only while its kind is below 17.
               if(this.game.lastHitAlly != null && this.game.lastHitAlly.kind < 17) {
                  this.game.lastHitAlly.setActive(true);
               }
            } else if(this.getScreenY() >= GameConstants.GROUND_Y) {
               this.setActive(false);
            }
         } else if(this.moveType != 6 && this.moveType != 14) {
            // Type 2 passes through targets and counts hits. It ends once the count reaches
            // maxHits or it goes left of playerBaseX.
            if(this.moveType == 2) {
               hit = this.game.dealDamage(null, this, 100, 100, this.lane, this.strength);
               if(hit != -1) {
                  ++this.hitCount;
                  // A lane 1 hit on an ally in state 2 sets the count to 5, which is at least
                  // every maxHits value below, so the object ends this tick.
                  if(this.lane == 1 && this.game.lastHitAlly != null && this.game.lastHitAlly.state == 2) {
                     this.hitCount = 5;
                  }

                  GameScene.soundManager.playSound(23, MMain.volumeFor(this.getScreenX()));
               }

               if(this.subType == 15 || this.subType == 33) {
                  maxHits = 3;
               } else if(this.subType == 46) {
                  maxHits = 2;
               } else {
                  maxHits = 4;
               }

               if(this.getScreenX() < this.game.playerBaseX) {
                  this.setActive(false);
               } else if(this.hitCount >= maxHits) {
                  this.setActive(false);
               }

               // Type 2 leaves a particle trail every tick; subType 15 uses a larger particle 50
               // pixels lower, and subTypes 32 and 46 leave none.
               if(this.subType == 15) {
                  this.game.addParticle(this.getScreenX(), this.getScreenY() + 50, (byte)4, 1.2F);
               } else if(this.subType != 32 && this.subType != 46) {
                  this.game.addParticle(this.getScreenX(), this.getScreenY(), (byte)4, 0.8F);
               }
            } else if(this.moveType == 4) {
               // Two stages. While subTimer is 0 it probes with a 40 by 100 box at strength 0. The
               // first contact starts a countdown, and the full-strength 100 by 100 hit comes when
               // subTimer reaches 20.
               if(this.subTimer == 0) {
                  hit = this.game.dealDamage(null, this, 40, 100, (byte)(this.lane + 2), 0);
                  if(hit != -1) {
                     this.subTimer = 1;
                  }
               } else {
                  // The step alternates by subTimer parity, +1 when odd and -1 when even, so the
                  // object jitters in place while the sideways move at the end of update still
                  // applies.
                  this.shiftX(this.subTimer % 2 * 2 - 1);
                  ++this.subTimer;
                  if(this.subTimer >= 20) {
                     this.game.dealDamage(null, this, 100, 100, (byte)(this.lane + 2), this.strength);
                     this.spawnParticles(4);
                     this.spawnEffect(1);
                     // Shake grows with strength and is capped at 3: strength 50 gives 2 and
                     // strength 90 gives 3.
                     vib = this.strength / 20;
                     if(vib > 3) {
                        vib = 3;
                     }

                     this.game.setVib((byte)vib);
                     ++this.game.bitmapMeta;
                     this.setActive(false);
                     GameScene.soundManager.playSound(23, MMain.volumeFor(this.getScreenX()));
                     this.game.addParticle(this.getScreenX(), GameConstants.GROUND_Y, (byte)0, 1.2F);
                     this.game.addExplosion(this.getScreenX(), GameConstants.GROUND_Y, 1, 1.0F);
                     this.subTimer = 0;
                  }
               }
            } else if(this.moveType == 12) {
               // Same two-stage pattern as type 4, with a 50-wide probe and the big hit at
               // subTimer 15.
               if(this.subTimer == 0) {
                  hit = this.game.dealDamage(null, this, 50, 100, (byte)(this.lane + 2), 0);
                  if(hit != -1) {
                     this.subTimer = 1;
                  }
               } else {
                  this.shiftX(this.subTimer % 2 * 2 - 1);
                  ++this.subTimer;
                  if(this.subTimer >= 15) {
                     this.game.dealDamage(null, this, 100, 100, (byte)(this.lane + 2), this.strength);
                     this.spawnParticles(4);
                     this.spawnEffect(1);
                     vib = this.strength / 20;
                     if(vib > 3) {
                        vib = 3;
                     }

                     this.game.setVib((byte)vib);
                     this.setActive(false);
                     GameScene.soundManager.playSound(23, MMain.volumeFor(this.getScreenX()));
                     this.game.addParticle(this.getScreenX(), GameConstants.GROUND_Y, (byte)1, 1.5F);
                     this.subTimer = 0;
                  }
               }
            } else if(this.moveType == 5) {
               // Snaps onto the ground line before the 200 by 200 hit, so landing effects line up
               // with GROUND_Y.
               this.shiftY(this.attackPower);
               if(this.getScreenY() >= GameConstants.GROUND_Y) {
                  this.syncPosY(GameConstants.GROUND_Y);
                  this.game.dealDamage(null, this, 200, 200, (byte)(this.lane + 2), this.strength);
                  this.spawnParticles(4);
                  this.game.setVib((byte)3);
                  this.setActive(false);
                  GameScene.soundManager.playSound(35, MMain.volumeFor(this.getScreenX()));
                  this.game.addParticle(this.getScreenX(), GameConstants.GROUND_Y, (byte)3, 0.7F);
                  this.game.addExplosion(this.getScreenX(), GameConstants.GROUND_Y, 1, 1.0F);
                  this.game.addExplosion(this.getScreenX(), GameConstants.GROUND_Y, 0, 1.0F);
               }
            } else if(this.moveType == 13) {
               // spawn starts this type at speed 1, and each tick adds 5 until speed reaches at
               // least 80, so from 1 it grows for 16 ticks and stops at 81.
               if(this.speed < 80) {
                  this.speed += 5;
               }

               this.shiftY(this.attackPower);
               // A strict comparison, so the ground hit comes only once the object is below
               // GROUND_Y; before that a narrow 20 by 150 box can end it early.
               if(this.getScreenY() > GameConstants.GROUND_Y) {
                  this.game.dealDamage(null, this, 100, 100, (byte)(this.lane + 2), this.strength);
                  this.game.addParticle(this.getScreenX(), GameConstants.GROUND_Y + this.getScreenX() % 3 * 10, (byte)0, 1.0F);
                  this.game.addExplosion(this.getScreenX(), GameConstants.GROUND_Y, 0, 1.0F);
                  this.spawnParticles(4);
                  GameScene.soundManager.playSound(23, MMain.volumeFor(this.getScreenX()));
                  this.setActive(false);
               } else {
                  hit = this.game.dealDamage(null, this, 20, 150, (byte)(this.lane + 2), this.strength);
                  if(hit != -1) {
                     GameScene.soundManager.playSound(23, MMain.volumeFor(this.getScreenX()));
                     this.spawnParticles(4);
                     this.spawnEffect(1);
                     this.setActive(false);
                  }
               }
            } else if(this.moveType == 10) {
               // The fall step follows hitTimes, so the descent speed can change frame by frame.
               // On landing it calls addEnemy at a ground y offset by a multiple of 5.
               this.attackPower = GameView.identity(this.hitTimes[this.frameIndex]);
               this.shiftY(this.attackPower);
               if(this.getScreenY() >= GameConstants.GROUND_Y) {
                  this.game.addEnemy((byte)50, 35, this.getScreenX(), GameConstants.GROUND_Y + MMain.random(5) * 5);
                  GameScene.soundManager.playSound(16, MMain.volumeFor(this.getScreenX()));
                  this.setActive(false);
               }
            } else if(this.moveType == 1) {
               // Fall step is twice the current hitTimes entry; after the last entry that step
               // repeats until the ground is reached.
               this.attackPower = this.hitTimes[this.frameIndex] * 2;
               this.shiftY(this.attackPower);
               if(this.getScreenY() >= GameConstants.GROUND_Y) {
                  this.game.dealDamage(null, this, 80, 100, (byte)(this.lane + 2), this.strength);
                  this.spawnParticles(4);
                  this.spawnEffect(1);
                  vib = this.strength / 20;
                  if(vib > 3) {
                     vib = 3;
                  }

                  this.game.setVib((byte)vib);
                  this.setActive(false);
                  this.game.addParticle(this.getScreenX(), GameConstants.GROUND_Y + this.getScreenX() % 3 * 10, (byte)0, 1.0F);
                  this.game.addExplosion(this.getScreenX(), GameConstants.GROUND_Y, 0, 1.0F);
                  GameScene.soundManager.playSound(23, MMain.volumeFor(this.getScreenX()));
               }
            } else if(this.moveType == 15) {
               // Type 15 keeps going after a hit. Lane 0 travels toward enemyBaseX, which is 300 short
               // of it while a boss is active. Other lanes end left of playerBaseX.
               hit = this.game.dealDamage(null, this, 30, 200, (byte)(this.lane + 2), this.strength);
               if(hit != -1) {
                  this.spawnParticles(1);
               }

               if(this.lane == 0) {
                  if(this.game.bossActive) {
                     if(this.getScreenX() > this.game.enemyBaseX - 300) {
                        this.setActive(false);
                     }
                  } else if(this.getScreenX() > this.game.enemyBaseX) {
                     this.setActive(false);
                  }
               } else if(this.getScreenX() < this.game.playerBaseX) {
                  this.setActive(false);
               }
            } else if(this.moveType == 8) {
               // Falls a fixed 5 per tick and triggers 50 pixels above the ground line with a 150
               // by 200 box.
               this.shiftY(5);
               if(this.getScreenY() >= GameConstants.GROUND_Y - 50) {
                  this.game.dealDamage(null, this, 150, 200, (byte)(this.lane + 2), this.strength);
                  this.spawnParticles(4);
                  this.spawnEffect(this.getScreenX());
                  ++this.game.bitmapMeta;
                  this.game.setVib((byte)4);
                  this.setActive(false);
                  GameScene.soundManager.playSound(35, MMain.volumeFor(this.getScreenX()));
                  this.game.addParticle(this.getScreenX(), GameConstants.GROUND_Y, (byte)3, 1.0F);
                  this.game.addExplosion(this.getScreenX(), GameConstants.GROUND_Y, 1, 1.0F);
               }
            } else if(this.moveType == 3 || this.moveType == 11) {
               // Lands only 20 pixels past GROUND_Y. The particle y is spread by x % 3, giving
               // offsets of 0, 20 or 40.
               this.shiftY(this.attackPower);
               if(this.getScreenY() > GameConstants.GROUND_Y + 20) {
                  this.game.dealDamage(null, this, 60, 60, (byte)(this.lane + 2), this.strength);
                  this.spawnParticles(4);
                  this.game.setVib((byte)2);
                  this.setActive(false);
                  GameScene.soundManager.playSound(23, MMain.volumeFor(this.getScreenX()));
                  if(this.moveType == 3) {
                     this.game.addParticle(this.getScreenX(), GameConstants.GROUND_Y + this.getScreenX() % 3 * 20, (byte)0, 1.0F);
                  } else {
                     this.game.addParticle(this.getScreenX(), GameConstants.GROUND_Y + this.getScreenX() % 3 * 20, (byte)1, 1.0F);
                  }
               } else {
                  // spawn skips the sound for type 3, so for this type it plays here, on ticks
                  // where y is in the 0 to 30 band.
                  if(this.getScreenY() >= 0 && this.getScreenY() <= 30) {
                     GameScene.soundManager.playSound(this.soundId, MMain.volumeFor(this.getScreenX()));
                  }

                  hit = this.game.dealDamage(null, this, 40, 100, (byte)(this.lane + 2), this.strength);
                  if(hit != -1) {
                     this.spawnParticles(4);
                     this.setActive(false);
                  }
               }
            }
         } else {
            // Types 6 and 14 hit the lane itself, not lane+2. The ground hit is 100 wide for
            // subType 26 and 40 otherwise, and subType 16 lands silently.
            this.shiftY(this.attackPower);
            if(this.subType == 26) {
               hitRange = 100;
            } else {
               hitRange = 40;
            }

            if(this.getScreenY() > GameConstants.GROUND_Y) {
               if(this.moveType == 14) {
                  this.spawnParticles(4);
               }

               this.game.dealDamage(null, this, hitRange, 100, this.lane, this.strength);
               this.setActive(false);
               if(this.subType != 16) {
                  GameScene.soundManager.playSound(23, MMain.volumeFor(this.getScreenX()));
               }
            } else if(this.game.dealDamage(null, this, 20, 100, this.lane, this.strength) != -1) {
               if(this.moveType == 14) {
                  this.spawnParticles(4);
               }

               this.setActive(false);
            }
         }
      }

      // Runs after the behaviour, so a deactivated object still moves this tick.
      if(this.facingRight) {
         this.shiftX(this.speed);
      } else {
         this.shiftX(-this.speed);
      }

      // Trails appear on every third frameIndex. Once frameIndex is held at the last entry, they
      // appear every tick if that index is a multiple of 3 and never otherwise.
      if(this.effects != null && this.effectIndex >= 0 && this.frameIndex % 3 == 0) {
         this.spawnEffect(0);
      }

   }

   public void shiftY(int dy) {
      this.posY += dy;
      this.body.moveY(dy);
   }

   /**
    * Drops the sprite pools, after which spawnEffect and spawnParticles do nothing, and asks the
    * VM to collect garbage.
    */
   public void release() {
      if(this.effects != null) {
         this.effects = null;
      }

      if(this.particles != null) {
         this.particles = null;
      }

      System.gc();
   }

   /**
    * Resets all per-run counters so a pooled object can be reused.
    */
   public void spawn(int x, int y, boolean facingRight) {
      this.setActive(true);
      this.frameIndex = 0;
      this.phase = 0;
      this.hitCount = 0;
      this.subTimer = 0;
      this.tickCount = 0;
      // spawn scales config[6] by 2, while the constructor uses it unscaled: config[6] = 10 and x
      // = 100 give posX 120.
      this.posX = this.config[6] * 2 + x;
      this.posY = this.config[7] * 3 + y;
      this.body.setOffsetX(this.posX);
      this.body.setOffsetY(this.posY);
      this.body.setFrame(0);
      this.facingRight = facingRight;
      if(this.soundId != -1 && this.moveType != 3) {
         GameScene.soundManager.playSound(this.soundId, MMain.volumeFor(x));
      }

      // Type 13 begins slow and update speeds it up. Its fall step is random per spawn.
      if(this.moveType == 13) {
         this.speed = 1;
         this.attackPower = MMain.random(5) * 2 + 5;
      }

   }

   public void setActive(boolean active) {
      this.body.visible = active;
      this.active = active;
   }

   public void setDuration(int duration) {
      this.duration = duration;
      // Spreads the duration over the hitTimes entries: 60 over 12 entries gives speed 5.
      this.speed = this.duration / this.hitTimes.length;
   }

   public void spawnParticles(int count) {
      if(this.particles != null) {
         for(int n = 0; n < count; ++n) {
            // Slot is MMain.random(5) % 4. A draw that lands on a visible particle is skipped, so
            // fewer than count may start. Each started particle gets its loop index n at init and
            // its slot number as its frame.
            int slot = MMain.random(5) % 4;
            if(!this.particles[slot].visible) {
               this.particles[slot].init(this.body.getOffsetX(), this.body.getOffsetY(), (byte)2, (byte)n);
               this.particles[slot].setFrame((byte)slot);
            }
         }

      }
   }
}
