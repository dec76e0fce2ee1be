/*
 * Drives the real game through GameDriver. Each test starts the activity, taps from the title menu
 * into the lobby, then checks one flow by asserting on fields of GameScene, MMain, GameData and
 * BaseView. Preconditions are set by writing those fields directly rather than by playing up to
 * them. The helpers build on each other: enterLobby calls toLobby, startFight must follow a lobby,
 * and win and then tally lead to the results.
 */
package com.melnetix.nakedking_orcVer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The battle screen's jobs (lobby, fight, pause menu, results), played from the title menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
	/**
	 * JUnit builds a new test instance per test, so each test gets its own driver; start()
	 * replaces its MyGame on every call.
	 */
	GameDriver d = new GameDriver();

	/** Title menu "Continue" (row 1: focus, then act) with the given story progress: into the lobby (past 99, the dungeon). */
	GameScene enterLobby(int progress) throws Exception {
		// 250 frames let the title reach its menu before the first tap.
		d.start();
		d.frames(250);
		return toLobby(progress);
	}

	/** From the title menu: "Continue" into the lobby. */
	GameScene toLobby(int progress) throws Exception {
		// Progress is set before the taps so that Continue reads it; the byte cast keeps 100 as
		// 100 but turns values over 127 negative.
		MMain.stageProgress = (byte) progress;
		// Up to three taps at 640,520 close any popup left pending from startup.
		for (int i = 0; i < 3 && BaseView.dataPending; i++) d.tap(640, 520);
		// At most four rounds, each either closing a pending popup through the button at rect 54
		// or tapping Continue, until the battle scene is the current view.
		for (int i = 0; i < 4 && MMain.currentView != d.game.gameScreen; i++) {
			if (BaseView.dataPending) d.tapRect(54, 0, 0); // popup 17 past progress 99: closing it goes on
			else d.tap(640, 400);
			d.frames(10);
		}
		// The scene is returned even if the loop gave up, so a failure shows in the caller's
		// asserts.
		d.frames(80);
		return d.game.gameScreen;
	}

	/** From the lobby: skip the view over the field, place unit 1 into slot 1, start the fight. */
	void startFight(GameScene g) throws Exception {
		// Taps at the screen centre skip the field view until screenMode becomes 1, with at most
		// 20 taps.
		for (int i = 0; i < 20 && g.screenMode != 1; i++) d.tap(640, 360);
		// The first tap on the cell selects it and the second places it, as the lobby test shows;
		// the loop stops once slot 1 is filled.
		for (int i = 0; i < 2 && g.slotKinds[1] == -1; i++) d.tap(780, 115);
		// The start button: 30 frames later the fight must be running (screenMode 2), which every
		// step after startFight relies on.
		d.tap(1060, 630);
		d.frames(30);
		assertEquals(2, g.screenMode);
	}

	/** Frames until done, at most n. */
	void until(int n, java.util.function.BooleanSupplier done) throws Exception {
		// The check runs before each frame, so it returns at once if done already holds, and
		// returns without error after n frames; callers assert afterwards.
		for (int i = 0; i < n && !done.getAsBoolean(); i++) d.frames(1);
	}

	/** Precondition: the enemy castle nearly destroyed, unit 1 at its gate: it breaks it, the battle is won; the banner, then the tally. */
	void win(GameScene g) throws Exception {
		// With one hp left, any blow at the gate finishes the castle.
		g.buildings[g.enemyCastleIndex].hp = 1;
		// Summons slot 1's unit with the button at 270,630, then waits up to 100 frames for it to
		// appear.
		d.tap(270, 630);
		until(100, () -> unit(g, g.slotKinds[1]) != null);
		// Moves the unit to 120 px short of the enemy base so it is in reach without crossing the
		// field.
		unit(g, g.slotKinds[1]).sprite.setOffsetX(g.enemyBaseX - 120);
		// Mode 3 is the win banner; a loss gives 6 instead, as fightAndLose shows.
		until(300, () -> g.screenMode != 2);
		assertEquals(3, g.screenMode);
		d.frames(20);
		assertEquals(3, g.screenMode); // the banner stays (also on a second win in one session)
		// Up to 150 frames for the banner to hand over to the tally, mode 4.
		until(150, () -> g.screenMode == 4);
	}

	/** The tally's cues, stepped by taps until the reward-hero pick (4) or the ad offer (5). */
	void tally(GameScene g) throws Exception {
		// At most six rounds of 25 frames plus a tap, stopping once the cue is 4 or 5 or the mode
		// leaves 4.
		for (int i = 0; i < 6 && g.screenMode == 4 && g.cueType != 5 && g.cueType != 4; i++) {
			d.frames(25);
			d.tap(640, 360);
		}
	}

	/**
	 * Sends one raw event with no frames after it, so a test can check state between down and up,
	 * as the hero skill check does.
	 */
	void touch(int action, int x, int y) {
		long t = android.os.SystemClock.uptimeMillis();
		MMain.currentView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A finger drawn from x0 to x1 (one move) and lifted. */
	void swipe(int x0, int x1, int y) throws Exception {
		touch(android.view.MotionEvent.ACTION_DOWN, x0, y);
		d.frames(1);
		// A single move event from x0 to x1; fightAndLose drags from 900 to 600 and expects
		// scrollOffset to grow.
		touch(android.view.MotionEvent.ACTION_MOVE, x1, y);
		d.frames(1);
		touch(android.view.MotionEvent.ACTION_UP, x1, y);
		d.frames(3);
	}

	/** The nearest enemy's distance from the castle. */
	int front(GameScene g) {
		int x = Integer.MAX_VALUE;
		// Enemies of kind 21 are left out; with no counted enemy the result stays
		// Integer.MAX_VALUE.
		for (int i = 0; i < g.enemyCount; i++) if (g.enemies[i] != null && g.enemies[i].alive && g.enemies[i].kind != 21) x = Math.min(x, g.enemies[i].getX() - g.playerBaseX);
		return x;
	}

	BattleUnit unit(GameScene g, int kind) {
		// Returns the first live ally of the kind in array order, or null if there is none.
		for (BattleUnit u : g.allies) if (u != null && u.alive && u.kind == kind) return u;
		return null;
	}

	/** The last live enemy of a kind (the one added last). */
	Enemy enemy(GameScene g, int kind) {
		Enemy last = null;
		for (Enemy e : g.enemies) if (e != null && e.alive && e.kind == kind) last = e;
		return last;
	}

	/** A building's hp lost to one blow of the given damage (Building.takeDamage adds baseAreaWidth % 5). */
	void blow(int damage, int before, Building b) {
		// For example, damage 200 with baseAreaWidth 1283 expects 200 + 3 = 203 hp lost.
		assertEquals(damage + BaseView.baseAreaWidth % 5, before - b.hp);
	}

	/**
	 * Prints the scene's main state on one line and saves a screenshot under the tag, to help read
	 * a failure; it asserts nothing.
	 */
	void dump(GameScene g, String tag) throws Exception {
		System.out.println("[" + tag + "] view=" + MMain.currentView.getClass().getSimpleName() + " screenMode=" + g.screenMode
				+ " dialogType=" + g.dialogType + " inMenu=" + g.inMenu + " pending=" + BaseView.dataPending + "/" + BaseView.pendingIndex
				+ " slots=" + java.util.Arrays.toString(g.slotKinds) + " queue=" + java.util.Arrays.toString(g.deckCards)
				+ " energy=" + g.unitCount + " stars=" + MMain.rewardCount + " notice=" + g.noticeIndex + "/" + g.noticeTimer
				+ " items=" + java.util.Arrays.toString(g.itemAmounts) + " bgold=" + g.gold + " units=" + g.summonedCount);
		d.shot(tag);
	}

	@Test
	public void lobby() throws Exception {
		// Progress 3 keeps this test in the story rather than the dungeon.
		GameScene g = enterLobby(3);
		dump(g, "l1");
		// arrange: select the first grid cell, tap it again: unit 1 goes into slot 1; the slot releases it
		for (int i = 0; i < 2 && g.slotKinds[1] != 1; i++) d.tap(780, 115);
		assertEquals(1, g.slotKinds[1]);
		// Tapping the slot puts unit 1 back at the front of the deck queue, deckCards[0].
		d.tap(380, 620);
		assertEquals(-1, g.slotKinds[1]);
		assertEquals(1, g.deckCards[0]);
		// evolve: unit 1 below level 9 -> popup 5; at level 9 it evolves after the timer into unit 11, saved
		d.tap(260, 410);
		dump(g, "l2");
		// A level below 9 shows popup 5 instead of evolving; the tap at 640,520 closes it.
		assertTrue(BaseView.dataPending);
		assertEquals(5, BaseView.pendingIndex);
		d.tap(640, 520);
		// Level 9 is set directly, and 110 frames cover the evolution timer.
		GameData.unitLevels[1] = 9;
		d.tap(260, 410);
		d.frames(110);
		dump(g, "l3");
		// The evolved kind 11 replaces 1 in the saved unit list and takes over level 9.
		assertEquals(11, GameData.g_units[0]);
		assertEquals(9, GameData.unitLevels[11]);
		// hero tab: hero 0 costs 30 stars; short -> toast 38, else popup 37 and the hero is bought
		d.tap(540, 100);
		MMain.rewardCount = 10;
		d.tap(845, 450);
		dump(g, "l4");
		assertEquals(38, g.noticeIndex);
		MMain.rewardCount = 100;
		d.tap(845, 450);
		assertEquals(37, BaseView.pendingIndex);
		// 480,520 confirms popup 37: 100 - 30 leaves 70 stars.
		d.tap(480, 520);
		dump(g, "l5");
		assertEquals(70, MMain.rewardCount);
		assertEquals(1, GameData.heroOwned[0]);
		// item shop (rect 18): item 2 needs king level 3 (toast 3 in area 1); item 0 costs 20 coins (toast 11 when short).
		d.tap(210, 630);
		d.frames(20);
		dump(g, "l6");
		// The second tap of this pair is the purchase attempt, which is refused while the king
		// level is too low.
		d.tap(335 + 420, 250);
		d.tap(335 + 420, 250);
		dump(g, "l7");
		assertEquals(3, g.noticeIndex);
		g.kingLevel = 2; // precondition: a stage of area 3
		int n2 = g.itemAmounts[2];
		// The cell is already selected from the taps before, so a single tap now buys.
		d.tap(335 + 420, 250);
		assertEquals(n2 + 1, g.itemAmounts[2]);
		int coins = g.itemAmounts[4], n0 = g.itemAmounts[0];
		// Item 0 takes two taps, the first moving the selection from item 2.
		d.tap(335, 250);
		d.tap(335, 250);
		dump(g, "l8");
		// The 20 coins come out of itemAmounts[4], the coin count.
		assertEquals(n0 + 1, g.itemAmounts[0]);
		assertEquals(coins - 20, g.itemAmounts[4]);
		// saved: a restart loads the evolved unit, the hero and the stars left back
		GameData.g_units[0] = 0;
		GameData.heroOwned[0] = 0;
		MMain.rewardCount = 0;
		d.start();
		d.frames(20);
		assertEquals(11, GameData.g_units[0]);
		assertEquals(1, GameData.heroOwned[0]);
		assertEquals(70, MMain.rewardCount);
	}

	@Test
	public void fightAndLose() throws Exception {
		GameScene g = enterLobby(3);
		g.slotKinds[4] = 17; // precondition: hero 17 (a reward picked before) placed in slot 4
		startFight(g);
		// summon the worker (slot 0) and unit 1 (slot 1): each costs battle gold; at once again: cooldown
		int gold = g.gold;
		// 140,630 is slot 0's button and 270,630 is slot 1's; the third tap falls within the
		// cooldown, so the count stays 2.
		d.tap(140, 630);
		d.tap(270, 630);
		d.tap(270, 630);
		assertEquals(2, g.summonedCount);
		// The two summons together cost more than 100 gold.
		assertTrue(g.gold < gold - 100);
		g.gold = 3000; // precondition: battle gold for the hero
		// item 0 armed on the pad, then given to slot 1's unit: one used, saved
		int n = g.itemAmounts[0];
		// 1035,535 arms item 0 (selectedSlot 0); the next tap on slot 1 spends it on that slot's
		// unit.
		d.tap(1035, 535);
		assertEquals(0, g.selectedSlot);
		d.tap(270, 630);
		assertEquals(n - 1, g.itemAmounts[0]);
		// The saved count drops together with the in-battle one, at once rather than at the end of
		// the fight.
		assertEquals(n - 1, GameData.g_itemCounts[0]);
		// hero 17 from slot 4 (paid at once); its skill (rect 2) makes it strike
		d.tap(660, 630);
		until(150, () -> g.activeHeroKind == 17); // it comes out when its slot has charged
		assertEquals(17, g.activeHeroKind);
		assertEquals(17, g.allies[g.heroIndex].kind);
		// Only the down event is sent, and the phase is checked before the up event; phase 2 is
		// the strike.
		touch(android.view.MotionEvent.ACTION_DOWN, 1040, 600);
		assertEquals(2, g.allies[g.heroIndex].phase);
		touch(android.view.MotionEvent.ACTION_UP, 1040, 600);
		// the rules of a blow, the fight paused (rect 45) so that only these land, far from the field
		d.tap(1170, 50);
		// The unit's position and weapon are kept so they can be restored after these direct
		// checks.
		BattleUnit u = unit(g, 1);
		int uX = u.getX(), uWeapon = u.weaponType;
		// a sound loaded on first use plays once its sample is ready (precondition: effect 69 not loaded)
		MMain.soundOn = true;
		SoundPlayer.soundIds[69] = -1;
		GameScene.soundManager.play(69, false);
		// The Robolectric shadow of the pool lets the test clear its play record and fire the
		// load-complete callback by hand.
		org.robolectric.shadows.ShadowSoundPool pool = org.robolectric.shadow.api.Shadow.extract(GameScene.soundManager.soundPool);
		pool.clearPlayed();
		pool.notifyResourceLoaded(R.raw.snd69, true);
		assertTrue(pool.wasResourcePlayed(R.raw.snd69));
		// a blow through every enemy in reach (direction 2) spares one immune to it (kind 36) behind one it struck
		u.sprite.setOffsetX(9000);
		g.addEnemy((byte) 22, -1, 9020, GameConstants.GROUND_Y);
		g.addEnemy((byte) 36, -1, 9020, GameConstants.GROUND_Y);
		Enemy fighter = enemy(g, 22), immune = enemy(g, 36);
		int fighterHp = fighter.hp, immuneHp = immune.hp;
		// dealDamage returns 9020, the x of the struck fighter, while the immune kind 36 behind it
		// keeps its hp.
		assertEquals(9020, g.dealDamage(u, null, 50, 400, (byte) 2, 10));
		assertEquals(fighterHp - 10, fighter.hp);
		assertEquals(immuneHp, immune.hp);
		// buildings in reach each take a weaponType 4 blow once doubled (direction 2) or tripled (3)
		Building own = g.buildings[g.playerCastleIndex], foe = g.buildings[g.enemyCastleIndex];
		// The castles' original positions and sides are kept so they can be restored after the
		// building checks.
		int ownX = own.posX, foeX = foe.posX;
		byte ownSide = own.side, foeSide = foe.side;
		// Both castles are moved to 12000 with side 3 so that one blow reaches both.
		own.posX = foe.posX = 12000;
		own.side = foe.side = 3;
		u.sprite.setOffsetX(12000);
		u.weaponType = 4;
		int ownHp = own.hp, foeHp = foe.hp;
		// Direction 2 with damage 100 doubles to 200 against each building.
		g.dealDamage(u, null, 50, 400, (byte) 2, 100);
		blow(200, ownHp, own);
		blow(200, foeHp, foe);
		u.sprite.setOffsetX(9000);
		fighter.sprite.setOffsetX(12000);
		fighter.weaponType = 4;
		ownHp = own.hp;
		foeHp = foe.hp;
		// The enemy fighter strikes with direction 3: 100 triples to 300 on both buildings.
		g.dealDamage(fighter, null, 50, 400, (byte) 3, 100);
		blow(300, ownHp, own);
		blow(300, foeHp, foe);
		own.posX = ownX;
		foe.posX = foeX;
		own.side = ownSide;
		foe.side = foeSide;
		// a kind-15 missile passing through units (direction 3) gives each a third of its damage
		fighter.sprite.setOffsetX(9000);
		// A second kind-1 unit at 9010, found again by its x in the loop below.
		g.addUnit((byte) 1, (byte) -1, 9010, -1);
		BattleUnit second = null;
		for (BattleUnit b : g.allies) if (b != null && b != u && b.alive && b.getX() == 9010) second = b;
		int uHp = u.hp, secondHp = second.hp;
		// Byte 0 of the array gives the missile kind 15; damage 30 split into thirds gives 10 to
		// each unit it passes.
		Stage missile = new Stage(g, fighter.sprite, new byte[] {15, 0, 30, -1, -1, 0, 0, 0, 0, -1, -1, 0, 0}, new int[] {0}, null, 30);
		g.dealDamage(null, missile, 50, 400, (byte) 3, 30);
		assertEquals(uHp - 10, u.hp);
		assertEquals(secondHp - 10, second.hp);
		// a shot with only its second effect: a kind-0 hit has no pooled effect to show
		Stage shot = new Stage(g, fighter.sprite, new byte[] {0, 0, 30, -1, -1, 0, 0, 0, 0, 0, -1, 0, 0}, new int[] {0}, null, 30);
		shot.effects[0].alive = true;
		shot.spawnEffect(0);
		u.sprite.setOffsetX(uX);
		u.weaponType = (byte) uWeapon;
		// The extra actors are killed with their own hp so they leave nothing on the field, and
		// 190,665 resumes the fight.
		for (Actor a : new Actor[] {fighter, immune, second}) a.hit(a.hp, 0);
		d.tap(190, 665);
		// enemies advance: the first fighter comes nearer the castle (precondition: one on the field)
		g.addEnemy((byte) 22, 6, g.enemyBaseX - 300, GameConstants.GROUND_Y);
		int front = front(g);
		// The gap is measured before and after the frames; a smaller gap means the enemy advanced.
		d.frames(20);
		assertTrue(front(g) < front);
		// a drag to the left scrolls the field to the right
		int cam = g.scrollOffset;
		swipe(900, 600, 400);
		assertTrue(g.scrollOffset > cam);
		// precondition: the castle nearly destroyed, an enemy fighter (kind 22) at its gate: it breaks it, the battle is lost
		Building castle = g.buildings[g.playerCastleIndex];
		// Castle hp 30, with a fighter placed 100 px from the player base.
		castle.hp = 30;
		g.addEnemy((byte) 22, 6, g.playerBaseX + 100, GameConstants.GROUND_Y);
		until(300, () -> g.screenMode != 2);
		// Mode 6 is the loss; that screen then returns to the title within 260 frames.
		assertEquals(6, g.screenMode);
		assertTrue(castle.hp <= 0);
		// back to the title after the game-over screen
		until(260, () -> MMain.currentView != g);
		// stageScreen is the title the game returns to.
		assertSame(d.game.stageScreen, MMain.currentView);
	}

	@Test
	public void winResultsNextStage() throws Exception {
		GameScene g = enterLobby(3);
		startFight(g);
		// Counters recorded before the fight so they can be compared after the results.
		int stage = g.currentStage, stars = MMain.rewardCount, exp = MMain.v_exp, score = MMain.totalScore;
		// an enemy fighter struck down counts as a kill (precondition: one on the field)
		g.addEnemy((byte) 22, 6, g.enemyBaseX - 300, GameConstants.GROUND_Y);
		int kills = g.enemyKills;
		// Only the first kind-22 enemy found is hit, with its full hp in one blow.
		for (Enemy e : g.enemies) if (e != null && e.alive && e.kind == 22) { e.hit(e.hp, 0); break; }
		assertEquals(kills + 1, g.enemyKills);
		win(g);
		tally(g);
		assertEquals(5, g.cueType);
		assertEquals(g.earnedScore, g.shownScore); // the count-up ends on the stage score
		// 835,465 declines the ad, so the stage advances without the bonus.
		d.tap(835, 465); // no ad
		until(60, () -> g.screenMode != 5);
		// The next stage is both the current one and the saved progress.
		assertEquals(stage + 1, g.currentStage);
		assertEquals(stage + 1, MMain.stageProgress);
		assertTrue(MMain.rewardCount > stars);
		assertTrue(GameData.stageStars[stage] > 0);
		assertTrue(MMain.v_exp >= exp + 10);
		assertTrue(MMain.totalScore >= score + 500); // the stage score, at least 500
		// saved: a restart loads the progress back
		MMain.stageProgress = 0;
		d.start();
		d.frames(20);
		assertEquals(stage + 1, MMain.stageProgress);
	}

	@Test
	public void rewardHeroAndEnding() throws Exception {
		GameScene g = enterLobby(3);
		startFight(g);
		g.equipSlots[4] = 16; // precondition: a stage that rewards a hero, 16 or 17
		// The images for heroes 16 and 17 are loaded by hand so that the pick screen has something
		// to draw.
		g.kingImages = new android.graphics.Bitmap[] {MMain.loadBitmap("mon_m16_0"), MMain.loadBitmap("mon_m17_0")};
		g.currentStage = 99; // precondition: the last story stage
		win(g);
		tally(g);
		assertEquals(4, g.cueType);
		// pick hero 17 (rect 26), confirm (rect 52): it fills slot 5
		d.tap(800, 410);
		d.tap(480, 520);
		assertEquals(17, GameData.g_units[5]);
		// A second tally pass moves on to the ad offer.
		tally(g);
		assertEquals(5, g.cueType);
		d.tap(835, 465); // no ad
		// after stage 100 the title's ending scene (StageScene onSelect(1)); keys step its lines: title, popup 15
		until(60, () -> MMain.currentView != g);
		assertSame(d.game.stageScreen, MMain.currentView);
		// sceneMode 4 is the ending that the title opens after stage 100.
		assertEquals(4, d.game.stageScreen.sceneMode);
		for (int i = 0; i < 40 && !(BaseView.dataPending && BaseView.pendingIndex == 15); i++) {
			d.frames(15);
			// Key 82 is KEYCODE_MENU; at most 40 rounds of 15 frames step the ending until popup
			// 15 opens.
			d.key(82);
		}
		assertEquals(15, BaseView.pendingIndex);
	}

	@Test
	public void dungeonTenthFloor() throws Exception {
		GameScene g = enterLobby(3);
		startFight(g);
		// precondition: a dungeon run (mode 2) at floor 9, 5 of 6 towers cleared, its boss dropped item 2
		GameScene.gameMode = 2;
		g.dungeonStage = 9;
		MMain.bossCleared = 5;
		GameData.upgrades[2] = 0;
		g.bonusItem = 2;
		win(g);
		tally(g);
		// The tally turns the boss's item 2 into an upgrade, raising it from 0 to 1.
		assertEquals(1, GameData.upgrades[2]);
		// floor 10 -> the title
		d.tap(835, 465);
		until(60, () -> MMain.currentView != g);
		assertSame(d.game.stageScreen, MMain.currentView);
		assertEquals(6, MMain.bossCleared);
		// continue the dungeon (precondition: floor 15 saved; progress past 99: popup 17, closed): floor 15 is laid out
		d.frames(30);
		MMain.v_dungeonStage = 15;
		// toLobby returns the same scene object, which is reused for the new run.
		assertSame(g, toLobby(100));
		assertEquals(15, g.dungeonStage);
		// again, all towers cleared: popup 16, then the title
		startFight(g);
		win(g);
		tally(g);
		// Mode and floor are set again after the tally, just before the ad is declined, since that
		// step reads them.
		GameScene.gameMode = 2;
		g.dungeonStage = 19;
		d.tap(835, 465);
		// Waits up to 30 frames for popup 16 to open.
		until(30, () -> BaseView.dataPending);
		assertEquals(16, BaseView.pendingIndex);
		d.tap(640, 520);
		// After the popup closes, five frames bring the title back.
		d.frames(5);
		assertSame(d.game.stageScreen, MMain.currentView);
	}

	@Test
	public void pauseMenu() throws Exception {
		d.start();
		d.frames(250);
		MMain.v_exp = 200; // precondition: experience from earlier battles
		GameScene g = toLobby(3);
		startFight(g);
		// pause (rect 45) and resume (rect 44), also on a 4:3 screen (1600x1200), whose taps scale by its height
		d.tap(1170, 50);
		assertTrue(g.inMenu);
		d.tap(190, 665);
		assertFalse(g.inMenu);
		d.tap(1170, 50);
		// The display size is restored right after the tap, so later taps use 1280x720 again.
		MMain.displayWidth = 1600;
		MMain.displayHeight = 1200;
		d.tap(237, 1108);
		MMain.displayWidth = 1280;
		MMain.displayHeight = 720;
		assertFalse(g.inMenu);
		// the castle (row 0): its upgrade (rect 46) takes 150 experience and 400 gold
		int gold = g.itemAmounts[4];
		d.tap(1170, 50);
		// Two taps on row 0, one to select and one to open; menuMode 5 is the castle page.
		d.tap(640, 180);
		d.tap(640, 180);
		d.frames(10);
		assertEquals(5, g.menuMode);
		d.tapRect(46, 0, 0);
		// 110 frames let the upgrade finish: 200 - 150 leaves 50 experience.
		d.frames(110);
		assertEquals(1, MMain.buildLevel);
		assertEquals(50, MMain.v_exp);
		assertEquals(gold - 400, g.itemAmounts[4]);
		d.tap(190, 665); // back (rect 44), resume
		d.tap(190, 665);
		assertFalse(g.inMenu);
		// retreat (rect 43): the item used in the fight stays used (saved), the level restarts
		d.tap(1035, 535);
		d.tap(270, 630);
		int n = g.itemAmounts[0];
		d.tap(1170, 50);
		// 1150,665 is retreat; the saved item count must not go back to its value from before the
		// fight.
		d.tap(1150, 665);
		d.frames(20);
		dump(g, "p1");
		assertEquals(n, GameData.g_itemCounts[0]);
		assertNotEquals(2, g.screenMode);
		// quit (row 3): popup 20; No stays (Yes: ServerJobsTest.progressUploadOnQuit)
		startFight(g);
		d.tap(1170, 50);
		// Two taps on row 3, one to select and one to open, give popup 20.
		d.tap(640, 525);
		d.tap(640, 525);
		assertEquals(20, BaseView.pendingIndex);
		// 800,520 is No, which closes the popup without leaving the scene.
		d.tap(800, 520);
		assertFalse(BaseView.dataPending);
		// the world map (row 1; preconditions: area 0 and one tower cleared, progress over 99)
		GameData.g_missionR[0] = 1;
		MMain.stageProgress = 100;
		MMain.bossCleared = 1;
		d.tap(640, 295);
		d.tap(640, 295);
		d.frames(10);
		assertEquals(2, g.menuMode);
		// the boss map (rect 34): tower 0 -> popup 36 (No), back (rect 33)
		d.tap(880, 590);
		d.tap(190, 80);
		assertEquals(36, BaseView.pendingIndex);
		d.tap(800, 520);
		d.tap(880, 510);
		// area 0 focused, its marker opens the stage grid, cell 0 replays stage 0 (mode 3)
		d.tap(140, 575);
		d.tap(125, 440);
		assertTrue(g.closedHelp);
		d.tap(305, 170);
		dump(g, "p3");
		assertEquals(3, GameScene.gameMode);
		assertEquals(0, g.currentStage);
		assertFalse(g.inMenu);
		startFight(g); // the replayed stage runs on: its lobby, then the fight
		// quit by a tap on popup 20's Yes: back at the title, the next battle draws from its first frames
		d.tap(1170, 50);
		d.tap(640, 525);
		d.tap(640, 525);
		// Yes is tapped through its rect, 52, rather than through fixed coordinates.
		d.tapRect(52, 0, 0);
		assertSame(d.game.stageScreen, MMain.currentView);
		toLobby(3);
		// The pause from the quit must not carry over into the next battle.
		assertFalse(g.pauseFlag);
		// The current view is drawn once more for the pixel check.
		android.graphics.Bitmap field = d.draw();
		boolean drawn = false;
		// Samples every 40 px; any pixel whose colour is not black counts as drawn, whatever its
		// alpha.
		for (int x = 0; x < 1280; x += 40) for (int y = 0; y < 720; y += 40) drawn |= (field.getPixel(x, y) & 0xFFFFFF) != 0;
		assertTrue(drawn);
	}
}
