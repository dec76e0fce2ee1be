/*
 * Runs each server-backed feature from a fresh start against the GameServerStandIn in
 * GameDriver.server: start-up ID, update offer and notice, blocked players, the mailbox, nickname
 * and ranking, progress upload and restore, and event and coupon codes. start seeds progress and
 * clears identity, title waits for the title screen, and until steps frames until a condition
 * holds or fails with a label. The server address comes from the system property gameserver.base;
 * some tests point it elsewhere to force no answer or an unreadable reply, then restore it.
 * Because one server object serves every test, its settings are reset after each one.
 */
package com.melnetix.nakedking_orcVer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import gameserver.GameServerStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The game server's jobs (issue 10), each from the start as a player runs it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own driver.
	 */
	GameDriver d = new GameDriver();

	/** The stand-in lives as long as the JVM: its settings go back to the defaults after each test. */
	@After
	public void resetServer() {
		// The other tests raise versionCode, set a notice, and add blocked IDs and codes; left in
		// place, these would change start-up for the tests that follow.
		GameServerStandIn s = GameDriver.server;
		s.versionCode = 10;
		s.notice = "";
		s.blocked.clear();
		s.codes.clear();
	}

	/** Starts the game (and the stand-in), with progress as if saved before. */
	GameServerStandIn start(int progress) throws Exception {
		MMain.stageProgress = (byte) progress;
		// Clearing the in-memory identity makes start-up rebuild it, from saved preferences or
		// from the server.
		MMain.userId = null;
		MMain.userName = null;
		MMain.playerName = null;
		d.start();
		return GameDriver.server;
	}

	void until(String what, BooleanSupplier cond, int frames) throws Exception {
		// Stops as soon as the condition holds and runs at most the given number of frames; the
		// final assert reports the label if the condition never held.
		for (int i = 0; i < frames && !cond.getAsBoolean(); i++) d.frames(1);
		assertTrue(what, cond.getAsBoolean());
	}

	StageScene title() throws Exception {
		// Allows up to 600 frames of start-up, then 25 more so the title settles, then closes any
		// popup waiting over it.
		until("title", () -> MMain.currentView == d.game.stageScreen, 600);
		d.frames(25);
		if (BaseView.dataPending) d.tapRect(54, 0, 0);
		return d.game.stageScreen;
	}


	String pref(String key) {
		// Reads the "pref" preference file and returns null when the key is absent.
		return d.game.getSharedPreferences("pref", 0).getString(key, null);
	}

	@Test
	public void startUpIdUpdateOfferAndNotice() throws Exception {
		GameServerStandIn s = start(0);
		// These values are set after start() because the version check and notice are fetched as
		// frames run, so the game receives these values.
		s.versionCode = 99;
		s.notice = "Server maintenance on Sunday";
		GameScreen2 g = d.game.menuScreen;
		until("update offer", () -> g.showUpdateOffer, 100);
		assertEquals(s.updateMessage, g.updateMessage);
		// The y offset of 50 picks the Update button within rect 52.
		d.tapRect(52, 0, 50); // Update: the store page opens, start-up goes on
		Intent store = shadowOf(d.game).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.melnetix.nakedking_orcVer", store.getDataString());
		until("notice", () -> g.showNotice, 100);
		d.tapRect(54, 0, 50);
		assertFalse(g.showNotice);
		title();
		assertNotNull(MMain.userId);
		// The ID is saved under "userid2" as well as held in MMain.userId.
		assertEquals(MMain.userId, pref("userid2"));
		// a version reply too short to read ("0", from a page answering out of turn): start-up goes on to the title
		String base = System.getProperty("gameserver.base");
		System.setProperty("gameserver.base", base + "rankup.php?v=");
		try {
			d.start();
			title();
		} finally {
			// Restored in finally so a failure cannot leave later tests pointed at the wrong page.
			System.setProperty("gameserver.base", base);
		}
	}

	@Test
	public void idKeptAndBlockedPlayerStopped() throws Exception {
		GameServerStandIn s = start(0);
		title();
		String id = MMain.userId;
		s.blocked.add(id);
		// Cleared only in memory; the assert below shows the ID comes back from saved preferences
		// rather than as a new one.
		MMain.userId = null;
		d.start();
		GameScreen2 g = d.game.menuScreen;
		until("exit overlay", () -> g.showExit, 150);
		assertEquals(id, MMain.userId);
		d.frames(60);
		// Sixty frames later the menu screen is still current, so a blocked player never reaches
		// the title.
		assertSame(g, MMain.currentView);
	}

	@Test
	public void mailboxListAndClaim() throws Exception {
		GameServerStandIn s = start(0);
		StageScene t = title();
		int coins = GameData.g_itemCounts[4], res = GameData.g_itemCounts[0];
		// No answer (server down): popup 19 after the wait, the screen goes on.
		String base = System.getProperty("gameserver.base");
		// Nothing answers on port 1 of the loopback address, which forces the no-answer path.
		System.setProperty("gameserver.base", "http://127.0.0.1:1/NakedKing2/");
		d.tapRect(9, 0, 0);
		until("no answer", () -> BaseView.dataPending, 60);
		d.popup(19);
		// After the wait the popup is shown with the game not paused, so the screen keeps going.
		assertFalse(BaseView.paused);
		System.setProperty("gameserver.base", base);
		d.tapRect(54, 0, 0);
		d.tapRect(9, 0, 0);
		// Phase 6 is the post list; the server holds two posts for this player.
		until("post list", () -> t.phase == 6 && t.postEntries != null, 40);
		assertEquals(2, t.postEntries.length);
		d.tapRect(15, 0, 0);
		// The first row's claim adds 1000 coins; the second row, 70 px lower, adds 100 to item 0.
		until("coins", () -> GameData.g_itemCounts[4] == coins + 1000, 40);
		d.tapRect(15, 0, 70);
		until("resources", () -> GameData.g_itemCounts[0] == res + 100, 40);
		assertTrue(t.postEntries[0].purchased && t.postEntries[1].purchased);
		// Claimed posts are removed on the server side too.
		assertTrue(s.posts.get(MMain.userId).isEmpty());
		// a list reply that can't be read (here the version page's) leaves no entries: a tap on a row does nothing
		d.tapRect(54, 0, 0);
		// The version page answers the list request with a reply that cannot be read as a list.
		System.setProperty("gameserver.base", base + "version2");
		d.tapRect(9, 0, 0);
		until("unreadable list", () -> t.phase == 6 && !BaseView.paused, 40);
		System.setProperty("gameserver.base", base);
		assertNull(t.postEntries);
		// With postEntries null, a tap on a row must neither crash nor pause.
		d.tapRect(15, 0, 0);
		assertFalse(BaseView.paused);
		// Coins are zeroed in memory only; after the restart the reloaded totals prove the claims
		// were saved.
		GameData.g_itemCounts[4] = 0;
		start(0);
		title();
		assertEquals(coins + 1000, GameData.g_itemCounts[4]);
		assertEquals(res + 100, GameData.g_itemCounts[0]);
	}

	/** Title "Continue" into the battle: one unit placed, the fight started, the pause menu open. */
	GameScene fightAndPause() throws Exception {
		title();
		d.tap(640, 100);
		// Row 1 of the main list, 120 px down, is Continue: the first tap focuses it and the
		// second enters.
		d.tapRect(0, 0, 120);
		d.tapRect(0, 0, 120);
		until("battle", () -> MMain.currentView == d.game.gameScreen, 40);
		GameScene g = d.game.gameScreen;
		for (int i = 0; i < 20 && g.screenMode != 1; i++) d.tap(640, 360); // skips the view over the field
		// Two taps at this spot place one unit before GO (rect 17) starts the fight.
		d.tap(775, 90);
		d.tap(775, 90);
		d.tapRect(17, 0, 0);
		d.frames(60);
		// Rect 45 opens the pause menu that holds the ranking and quit rows.
		d.tapRect(45, 0, 0);
		assertTrue(g.inMenu);
		return g;
	}

	@Test
	public void nicknameScoreAndRanking() throws Exception {
		GameServerStandIn s = start(40);
		GameScene g = fightAndPause();
		// Ranking row at 230 px in the pause menu: a focus tap, then an acting tap that leads to
		// popup 25.
		d.tapRect(41, 0, 230);
		d.tapRect(41, 0, 230);
		d.popup(25);
		d.tapRect(52, 0, 0);
		d.type("");
		// An empty name is dropped: no popup and no pause follow.
		d.press("positive");
		assertFalse(BaseView.dataPending || BaseView.paused);
		d.tapRect(41, 0, 230);
		d.tapRect(52, 0, 0);
		d.type("OrcKingdom");
		d.press("positive");
		// The name OrcKingdom produces popup 26, which is closed before trying again.
		d.popup(26);
		d.tapRect(54, 0, 0);
		d.tapRect(41, 0, 230);
		d.tapRect(52, 0, 0);
		d.type("Orky");
		d.press("positive");
		// Orky goes through and popup 28 asks to confirm; confirming opens the ranking (menuMode
		// 1).
		until("name free", () -> BaseView.dataPending, 40);
		d.popup(28);
		d.tapRect(52, 0, 0);
		until("ranking", () -> g.menuMode == 1, 60);
		assertEquals("Orky", MMain.userName);
		assertEquals("Orky", pref("username2"));
		// Index 1 of the server's rank entry and of listItems holds the name.
		assertEquals("Orky", s.ranks.get(MMain.userId)[1]);
		assertEquals("Orky", g.listItems.get(1));
		// the registered name's row is highlighted, also with no name being typed (as after a restart)
		MMain.playerName = null;
		android.graphics.Bitmap frame = d.draw();
		int highlighted = 0;
		// Counts pixels of one exact ARGB value inside the list area; any hit means a row is
		// highlighted.
		for (int y = 180; y < 630; y++) for (int x = 400; x < 880; x++) if (frame.getPixel(x, y) == -7167) highlighted++;
		assertTrue(highlighted > 0);
	}

	@Test
	public void progressUploadOnQuit() throws Exception {
		GameServerStandIn s = start(12);
		fightAndPause();
		// uploadPending is already set when the battle begins; it clears only after the server
		// answers an upload.
		assertTrue(MMain.uploadPending); // set at the title's load until an upload is answered
		// Quit row at 345 px: focus, then act, then confirm popup 20.
		d.tapRect(41, 0, 345);
		d.tapRect(41, 0, 345);
		d.popup(20);
		d.tapRect(52, 0, 0);
		until("uploaded", () -> !MMain.uploadPending, 40);
		assertSame(d.game.stageScreen, MMain.currentView);
		java.util.List<String> v = s.saves.get(MMain.userId);
		assertEquals("12", v.get(0));
		// Upload layout: map at 0, build at 1, units at 2 to 10, levels at 11 to 19, so unit slot
		// 1 is index 3 and its level is index 12.
		assertEquals("" + GameData.g_units[1], v.get(3));
		// Each level entry holds the level of the unit in that slot, which is looked up through
		// g_units.
		assertEquals("" + GameData.unitLevels[GameData.g_units[1]], v.get(12));
	}

	@Test
	public void restoreProgressFromServer() throws Exception {
		GameServerStandIn s = start(0);
		StageScene t = title();
		// What an upload (mode 12) stores: map, build, unit0..8, lv0..8, dungeon, score, hero0..5, hlv0..5.
		s.saves.put(MMain.userId, java.util.Arrays.asList(("40,2, 1,2,3,0,0,0,0,0,0, 5,6,7,0,0,0,0,0,0, 0,1234,"
				+ " 1,0,0,0,0,0, 3,0,0,0,0,0").split(",\\s*")));
		d.tap(640, 100); // leaves the intro
		// Rect 9 shifted 120 px opens the options page, phase 4.
		d.tapRect(9, 120, 0);
		assertEquals(4, t.phase);
		// The first tap on rect 14 fetches the save summary; the second asks to restore it through
		// popup 23.
		d.tapRect(14, 0, 0);
		until("summary", () -> t.saveData != null, 40);
		assertEquals(40, t.saveData[0]);
		d.tapRect(14, 0, 0);
		d.popup(23);
		d.tapRect(52, 0, 0);
		assertEquals(40, MMain.stageProgress);
		// Progress is zeroed in memory, so the value reloaded after the restart must come from
		// what the restore saved.
		MMain.stageProgress = 0;
		d.start();
		title();
		assertEquals(40, MMain.stageProgress);
		assertEquals(3, GameData.g_units[2]);
		assertEquals(7, GameData.unitLevels[3]);
		assertEquals(1, GameData.heroOwned[0]);
		// hero0 is index 22 and hlv0 is index 28 in the list, giving 1 and 3.
		assertEquals(3, GameData.heroLevels[0]);
	}

	@Test
	public void eventCode() throws Exception {
		GameServerStandIn s = start(0);
		title();
		s.codes.add("ORC2024");
		// eventCounters[0] goes up by one for each wrong code.
		int coins = GameData.g_itemCounts[4], tries = GameData.eventCounters[0];
		enter(2, "WRONG");
		until("unknown code", () -> BaseView.dataPending, 40);
		d.popup(34);
		assertEquals(tries + 1, GameData.eventCounters[0]);
		d.tapRect(54, 0, 0);
		enter(2, "ORC2024");
		until("reward", () -> BaseView.dataPending, 40);
		d.popup(33);
		d.tapRect(54, 0, 0);
		assertEquals(coins + 3000, GameData.g_itemCounts[4]);
		// A code that works sets the counter to -1 and adds 3000 coins.
		assertEquals(-1, GameData.eventCounters[0]);
		enter(2, "ORC2024");
		until("used before", () -> BaseView.dataPending, 40);
		// The same code a second time produces popup 35 and no reward.
		d.popup(35);
	}

	@Test
	public void couponNumber() throws Exception {
		GameServerStandIn s = start(0);
		title();
		s.codes.add("KING777");
		enter(1, "KING777");
		until("sent", () -> !BaseView.paused, 40);
		// The server records the code joined by a slash to a second value, which is null here.
		assertTrue(s.usedCodes.contains("KING777/null"));
		assertFalse(BaseView.dataPending);
		// Offline: popup 19, nothing sent.
		shadowOf((android.net.ConnectivityManager) d.game.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		enter(1, "KING778");
		d.popup(19);
		assertFalse(BaseView.paused);
	}

	/** The input dialog the game opens for a code (which 1 coupon, 2 event): nothing on the title opens it. */
	void enter(int which, String text) throws Exception {
		// which goes in as a byte: 1 for a coupon, 2 for an event code.
		d.game.showInputDialog("code", (byte) which);
		d.type(text);
		d.press("positive");
	}
}
