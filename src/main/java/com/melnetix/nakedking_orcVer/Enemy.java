/*
 * Runs an enemy's per-tick behaviour on top of Actor.update. After the base class ages statuses
 * and advances frames, it hides the body once the die phase is done and times the boss special. A
 * mode 0 worker shuttles behind its castle; any other unit chooses between standing, walking and
 * attacking. Targets come from game.findTarget against side 1, and an attack lands on the
 * pattern's castFrame through game.dealDamage or a spawned Stage. hit adds to the kill count.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;

/**
 * The enemy side: the mirror of BattleUnit. It walks left, searches side 1 (the player's
 * buildings and units) and strikes them; a boss charges a special attack now and then.
 */
public class Enemy extends Actor {
	boolean isBoss;
	int bossGauge, specialTimer;
	byte specialAttack = -1;

	public Enemy(GameScene game2, AnimatedSprite animatedSprite, byte[][] pattern, Bitmap[] bitmaps, byte type, byte[] nums,
			int seed) {
		hitEffects = new JumpEffect[3];
		trailEffects = new JumpEffect[3];
		game = game2;
		patterns = pattern;
		sprite = animatedSprite;
		spriteCount = animatedSprite.sprites.length;
		kind = type;
		variant = seed;
		state = -1;
		stats = nums;
		hasRange = stats[2] >= 0;
		// power and range are a hundred times their stat, so stats[7] of 3 gives 300; a range of 0
		// or less falls back to 20.
		power = stats[6] * 100;
		range = stats[7] * 100;
		if (range <= 0)
			range = 20;
		mode = stats[10];
		castFrame = stats[11];
		extra = stats[15];
		soundId = stats[16];
		// stats[0] of 5 gives maxHp 250, and stats[3] of 4 gives attack 25.
		maxHp = 100 + stats[0] * 30;
		attack = 5 + stats[3] * 5;
		moveSpeed = stats[5];
		rate = stats[4];
		height = animatedSprite.height;
		width = animatedSprite.width;
		for (int i = 0; i < 3; i++) {
			hitEffects[i] = new JumpEffect(bitmaps);
			// Trail effects use the scene's body frames; hit effects use the bitmaps passed in
			// here.
			trailEffects[i] = new JumpEffect(game.bodyFrames);
		}
	}

	@Override
	public void startMove(int x, int y, byte kind) {
		// Set before super.startMove, so the walk phase and facing are in place when the unit
		// appears.
		this.setAction((byte) (mode == 0 ? 0 : 1)); // the worker first walks behind its castle
		// super.startMove clears shielded, so the shield for kinds 36 and 37 must be set after it.
		super.startMove(x, y, kind);
		// kinds 36 and 37 come with a shield that only some hits break
		if (kind == 36 || kind == 37)
			shielded = true;
	}

	// Makes this enemy the stage boss.
	public void makeBoss() {
		isBoss = true;
		bossGauge = 0;
		specialTimer = 0;
	}

	// Boss special: 0 a heavy blow on every unit in reach, 1 a slowing wave on them.
	public void setSpecialAttack(int n) {
		specialAttack = (byte) n;
	}

	@Override
	public void update() {
		super.update();
		// dead is set by onBattleEnd or release; a paused unit skips every decision.
		if (dead || paused)
			return;
		if (phase == 7) {
			waitTimer++;
			// act resets waitTimer, so the body hides on the 11th tick of the die phase.
			if (waitTimer > 10)
				setActive(false);
			return;
		}
		// super.update has already raised frameTick, so the first notice comes on tick 300;
		// specialTimer 30 then fires on 20, 10 and 0, three pulses.
		if (isBoss && specialAttack >= 0) {
			// Every 300 ticks the notice shows for 30 ticks, then the special runs 30 ticks.
			if (frameTick % 300 == 0) {
				bossGauge = 30;
				game.banner.spawnTyped(getX(), getY() - height, (byte) 0);
			} else if (bossGauge > 0 && --bossGauge == 0) {
				specialTimer = 30;
				cast();
			}
			if (specialTimer > 0 && --specialTimer % 10 == 0) {
				if (specialAttack == 0)
					game.dealDamage(this, null, range * 2, 200, (byte) 3, attack * 2);
				else
					game.hitArea(getX() - range, range * 2, (byte) 1, (byte) 5);
				game.setVib((byte) 2);
			}
		}
		// A mode 0 unit shuttles between enemyBaseX + 30 and + 270, adds game.maxHp to game.gems
		// at the castle end and never attacks.
		if (mode == 0) {
			// The worker (kind 21) fetches gems behind its castle, as the player's worker fetches gold.
			if (dir == 0 && getX() >= game.enemyBaseX + 270) {
				setFacing((byte) 1);
			} else if (dir == 1 && getX() <= game.enemyBaseX + 30) {
				game.gems += game.maxHp;
				setFacing((byte) 0);
			}
			return;
		}
		// True on the pattern's last shown frame, where Actor.update stops advancing.
		boolean atLastFrame = phase < patterns.length && patterns[phase].length - 2 == step;
		if (phase == 0 || phase == 1) {
			if (phase == 1 || atLastFrame) {
				result = game.findTarget(getX(), (byte) 1, kind, power, range);
				// A result above power means a target is in reach; mode 2 then holds still rather
				// than striking.
				if (result > power) {
					if (mode == 2)
						stay();
					else
						strike();
				} else if (phase == 0) {
					setAction((byte) 1);
				}
			}
			// Resetting step loops the stand or walk pattern.
			if (atLastFrame)
				step = 0;
		} else if (phase == 2 || phase == 3) {
			// After the last attack frame the unit stands and searches again; while repeatLeft
			// remains, stepping back one at castFrame - 2 holds that frame one more tick per
			// repeat.
			if (atLastFrame) {
				stay();
			} else if (repeatLeft > 0 && step == castFrame - 2) {
				step--;
				repeatLeft--;
			} else if (step == castFrame) {
				// Mode 3 launches the first idle Stage; if all are busy, or none were built,
				// nothing spawns.
				if (mode == 3) {
					for (int i = 0; i < subUnitCount; i++) {
						if (!subUnits[i].active) {
							subUnits[i].spawn(getX(), getY(), false);
							break;
						}
					}
				} else if (mode == 5) {
					// act runs before dealDamage, so the unit is no longer alive when its own
					// blast lands.
					act();
					game.dealDamage(this, null, power, range, (byte) 3, attack);
				} else if (game.dealDamage(this, null, power, 50, (byte) 1, attack) != -1) {
					GameScene.soundManager.playSound(soundId, MMain.volumeFor(getX()));
				}
			}
		}
	}

	// An enemy struck down counts as a kill for the results tally.
	@Override
	public void hit(int damage, int k) {
		boolean wasAlive = alive;
		super.hit(damage, k);
		// Only the change from alive to dead counts, so burn kills count too and a dying enemy is
		// never counted twice.
		if (wasAlive && !alive)
			game.enemyKills++;
	}
}
