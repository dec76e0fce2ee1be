/*
 * Holds a battle unit's shared life cycle. startMove places the unit and resets every status.
 * update runs once per tick to age statuses and damage numbers, walk the unit and advance its
 * animation. hit subtracts life and ends the unit through act at zero. Subclasses call
 * super.update first and then drive their phases from phase and step. The five status setters all
 * go through showStatus, which writes one shared buff slot, so the most recent status decides
 * buffLimit and the icon.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;

/**
 * A fighting unit on either side: its body sprite, stats, turn (act), life and damage, walking
 * and animation. Phases index patterns: 0 stand, 1 walk, 2 strike, 3 cast, 7 die. Each pattern
 * row lists frame numbers plus one closing entry, so its last frame is at length - 2.
 * dir 0 faces right (toward the enemy base), 1 faces left.
 */
public abstract class Actor {
	GameScene game;
	/**
	 * Indexed by phase; a phase at or past its length (such as 7 with a shorter table) keeps the
	 * sprite's current frame.
	 */
	byte[][] patterns;
	AnimatedSprite sprite;
	int spriteCount;
	byte kind;
	int variant;
	byte state;
	byte[] stats;
	boolean timed, stateFlag, hasRange;
	int power, range;
	byte mode, extra, castFrame;
	int soundId;
	int height, width, maxHp, attack, moveSpeed, rate, timer, hp;
	boolean active, alive, dead, paused, moving, locked, airborne, shielded, invincible, buffed, hasShots;
	/**
	 * step is the position in patterns[phase]; result holds the latest findTarget value in Enemy.
	 */
	int phase, step, result;
	byte dir;
	/**
	 * waitTimer counts ticks in the die phase; frameTick counts every update from startMove and
	 * drives the boss cycle in Enemy.
	 */
	int countdown, repeatLeft, waitTimer, frameTick;
	byte attackMode, weaponType, buffType;
	int buffTime, stateTimer;
	// Three floating damage numbers, each {age, value, x}.
	int[][] damageTexts = new int[3][3];
	JumpEffect[] hitEffects, trailEffects;
	Sprite2[] missiles;
	int missileCount;
	Stage[] subUnits;
	int subUnitCount;
	// Status timers: ticks left (0 = off). Confusion and a lock end with the status icon.
	int burnTime, slowTime, stunTime, shieldTime, downTime, buffLimit;
	boolean confused;

	// Ends the unit's turn on the field: it dies away and is freed after the die phase.
	public void act() {
		// alive goes false first, so hit ignores the unit from now on and the pause rule no longer
		// applies to it.
		alive = false;
		setPhase(7);
		// Enemy.update counts waitTimer up from here and hides the unit once it passes 10.
		waitTimer = 0;
		sprite.setFadeOut(true);
		// Starts all three trail effects at the body's mid height, one per slot index.
		for (int i = 0; i < 3; i++)
			trailEffects[i].init(getX(), getY() - height / 2, (byte) 4, (byte) i);
	}

	// Puts the unit (new or reused from the pool) on the field at x, y.
	public void startMove(int x, int y, byte kind) {
		this.kind = kind;
		// stats is filled by the subclass constructor, so it must be set before this runs.
		attackMode = stats[13];
		weaponType = stats[14];
		airborne = weaponType == 9; // weapon 9: a flyer
		sprite.setOffsetX(x);
		sprite.setOffsetY(y);
		sprite.setFadeOut(false);
		sprite.setHidden(false);
		setActive(true);
		alive = true;
		dead = false;
		// hp starts full, so maxHp must already be set.
		hp = maxHp;
		frameTick = 0;
		waitTimer = 0;
		countdown = 5;
		// Every timer and flag is cleared here because a reused unit would otherwise keep an old
		// burn, stun or shield.
		burnTime = slowTime = stunTime = shieldTime = downTime = buffLimit = 0;
		shielded = invincible = locked = paused = confused = buffed = false;
		buffType = -1;
		// Age 0 marks a damage number row as free.
		for (int i = 0; i < 3; i++)
			damageTexts[i][0] = 0;
	}

	// Runs every tick: status timers, damage numbers, walking and the frame of the pattern.
	public void update() {
		frameTick++;
		// Each number ages by one per tick and frees its row once the age passes 10, so it shows
		// for about 10 ticks.
		for (int i = 0; i < 3; i++)
			if (damageTexts[i][0] > 0 && ++damageTexts[i][0] > 10)
				damageTexts[i][0] = 0;
		// burnTime is n*10, so setBurning(true, 3) hits at 20, 10 and 0, n hits in all; with maxHp
		// 400 each hit costs 9.
		if (burnTime > 0 && --burnTime % 10 == 0)
			hit(maxHp / 50 + 1, 0); // burning costs 2% of the life every 10 ticks
		if (slowTime > 0)
			slowTime--;
		// A timed shield ends itself; setShield(false, 0) also clears whatever status sits in the
		// shared buff slot.
		if (shieldTime > 0 && --shieldTime == 0)
			setShield(false, 0);
		if (stunTime > 0)
			stunTime--;
		if (downTime > 0)
			downTime--;
		// When the shared slot runs out, confusion and the lock end with it, whatever icon it
		// showed.
		if (buffed && ++buffTime >= buffLimit) {
			setBuff(false, 0);
			confused = false;
			locked = false;
		}
		stateTimer++;
		// A unit in its die phase never pauses, so its death animation keeps playing under a stun.
		paused = alive && (locked || stunTime > 0 || downTime > 0);
		// While paused, the timer, the walking and the frame advance all freeze, but the statuses
		// above keep counting down.
		if (paused)
			return;
		if (timed && --timer <= 0)
			act(); // a timed unit leaves when its time is up
		// Confusion flips the walking direction: dir 0 moves right normally and left while
		// confused.
		if (phase == 1 && alive) {
			// moveSpeed 10 gives 3 px per tick, and a slow turns that into (3 + 1) / 2 = 2.
			int speed = moveSpeed / 4 + 1;
			if (slowTime > 0)
				speed = (speed + 1) / 2;
			// These kinds fall at four times the speed instead of walking sideways.
			if (57 <= kind && kind <= 60)
				sprite.moveY(speed * 4); // a summon drops from the sky onto the ground line
			else
				sprite.moveX((dir == 0) != confused ? speed : -speed);
		}
		// step stops at length - 2, so a row's closing entry is never shown and the last frame
		// holds until a subclass resets step or the phase.
		if (phase < patterns.length) {
			if (step < patterns[phase].length - 2)
				step++;
			sprite.setFrame(patterns[phase][step]);
		}
	}

	/**
	 * Every phase change restarts its pattern at step 0 and shows that frame at once, before the
	 * next update.
	 */
	void setPhase(int p) {
		phase = p;
		step = 0;
		if (phase < patterns.length)
			sprite.setFrame(patterns[phase][0]);
	}

	public int getX() {
		return sprite.getOffsetX();
	}

	public int getY() {
		return sprite.getOffsetY();
	}

	// Walks in direction d.
	public void setAction(byte d) {
		setFacing(d);
		setPhase(1);
	}

	public void setFacing(byte d) {
		dir = d;
		// The sprite's flip flag is set for dir 0 only.
		sprite.setFlipped(d == 0);
	}

	public void stay() {
		setPhase(0);
	}

	public void strike() {
		setPhase(2);
		// extra sets how many extra ticks Enemy.update holds the frame before the strike frame.
		repeatLeft = extra;
	}

	public void cast() {
		setPhase(3);
	}

	public void setActive(boolean on) {
		active = on;
		sprite.setVisible(on);
	}

	public void setOffset(int y) {
		sprite.setOffsetY(y);
	}

	public void heal(int n) {
		// Clamped, so healing never raises hp past maxHp.
		hp = Math.min(hp + n, maxHp);
	}

	// Held in place until cured or its status icon runs out.
	public void setLocked(boolean on) {
		locked = on;
		// The lock itself ends in update when this 100-tick slot expires.
		showStatus(on, 3, 100);
	}

	// Takes damage, shows it, and ends the unit at 0 hp. k is the hit spark type.
	public void hit(int damage, int k) {
		// A dead or dying unit takes no further damage and shows no more numbers.
		if (!alive)
			return;
		hp -= damage;
		int row = 0; // a free row, else the oldest
		// With ages {3, 0, 5} the loop stops at row 1, the free one; with {3, 7, 5} it ends on row
		// 1, the oldest.
		for (int i = 0; i < 3 && damageTexts[row][0] != 0; i++)
			if (damageTexts[i][0] == 0 || damageTexts[i][0] > damageTexts[row][0])
				row = i;
		damageTexts[row][0] = 1;
		damageTexts[row][1] = damage;
		damageTexts[row][2] = getX();
		// The spark uses the same row index as its number, so the two stay paired.
		hitEffects[row].init(getX(), getY() - height / 2, (byte) k, (byte) row);
		if (hp <= 0) {
			// Clamped at 0 before act, so the life never reads negative.
			hp = 0;
			act();
		}
	}

	public void setBurning(boolean on, int n) {
		// n counts burn pulses of 10 ticks; the status slot lasts the same burnTime.
		burnTime = on ? n * 10 : 0;
		showStatus(on, 0, burnTime);
	}

	public void setSlowed(boolean on, int n) {
		// A slow lasts n*30 ticks, three times as long per unit of n as burn or stun.
		slowTime = on ? n * 30 : 0;
		showStatus(on, 1, slowTime);
	}

	public void setStunned(boolean on, int n) {
		stunTime = on ? n * 10 : 0;
		showStatus(on, 3, stunTime);
	}

	public void setShield(boolean on, int n) {
		shielded = on;
		// An n of 0 keeps the shield until it is cleared, because update only ends it when a
		// positive shieldTime reaches 0; its icon then gets a 1000-tick slot.
		shieldTime = n;
		showStatus(on, 2, n > 0 ? n : 1000);
	}

	public void setConfused(boolean on) {
		confused = on;
		showStatus(on, 4, 100); // confusion passes with its icon
	}

	// Untouchable: hits on it do no damage.
	public void setInvincible(boolean on) {
		invincible = on;
	}

	public void knockDown() {
		// For 20 ticks the unit stays paused in update.
		downTime = 20;
		stay();
	}

	public void stopMoving() {
		// Only a walking unit is stopped; a strike or a cast plays on.
		if (phase == 1)
			stay();
	}

	// A timed buff of n ticks (an aura or a summon's guard); setBuffIcon picks its icon.
	public void setBuff(boolean on, int n) {
		buffed = on;
		buffTime = 0;
		buffLimit = n;
		if (!on)
			buffType = -1;
	}

	public void setBuffIcon(int icon) {
		buffType = (byte) icon;
	}

	void showStatus(boolean on, int icon, int ticks) {
		// Each status turned on replaces the previous icon and limit in the single buff slot.
		setBuff(on, ticks);
		if (on)
			setBuffIcon(icon);
	}

	// Builds the unit's three effect sprites on scene blocks.
	public void prepareMove() {
		// Each Sprite2 takes the last entry of game.blocks right after its own addBlock call, so
		// the two calls must stay paired in this order.
		Sprite[] frames = MMain.loadCenteredSprite("ef38");
		missileCount = 3;
		missiles = new Sprite2[missileCount];
		for (int i = 0; i < missileCount; i++) {
			game.addBlock(frames, 0, false, false, 20);
			missiles[i] = new Sprite2(game, game.blocks[game.blockCount - 1], (byte) 3);
		}
	}

	// Builds the unit's missiles (as Building.attachStage does), five on scene blocks.
	public void loadAssets(Sprite[] frames, byte[] config, int[] hitTimes, Bitmap[] particleFrames) {
		subUnitCount = 5;
		subUnits = new Stage[subUnitCount];
		for (int i = 0; i < subUnitCount; i++) {
			game.addBlock(frames, 0, false, true, 0);
			// attack is passed by value, so it must be set before this runs; Enemy sets it in its
			// constructor.
			subUnits[i] = new Stage(game, game.blocks[game.blockCount - 1], config, hitTimes, particleFrames, attack);
		}
		hasShots = true;
	}

	// The battle is over: the unit stops fighting and stands.
	public void onBattleEnd() {
		stay();
		// dead makes Enemy.update return right after the base update.
		dead = true;
	}

	public void release() {
		// The stages are released before the array is dropped, and the counts go to 0 so later
		// loops over them do nothing.
		for (int i = 0; i < subUnitCount; i++)
			subUnits[i].release();
		subUnits = null;
		subUnitCount = 0;
		hasShots = false;
		missiles = null;
		missileCount = 0;
		dead = true;
	}
}
