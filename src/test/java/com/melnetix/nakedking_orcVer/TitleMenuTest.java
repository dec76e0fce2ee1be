/*
 * Runs each title menu job from a fresh start: story watch and skip, mode gates and the ending,
 * stage and boss maps, castle upgrade, help, links, volume, quit, options with a language switch,
 * and the review prompt after leaving a battle. fresh seeds the static progress fields, restart
 * starts the game and waits for the title, menu leaves the intro, and pick, mode, confirm, cancel
 * and close tap rects 0, 1, 52, 53 and 54. Because the title reads saved progress, tests change it
 * with BaseView.saveGameData and check results with loadGameData. inBattle confirms which battle
 * mode the title started.
 */
package com.melnetix.nakedking_orcVer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The title menu's jobs (StageScene), each from the start as a player runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMenuTest {
	GameDriver d = new GameDriver();

	/** Progress the fresh database starts from (its first load inserts the state in memory). */
	void fresh(int progress) {
		MMain.stageProgress = (byte) progress;
		MMain.buildLevel = 0;
		MMain.v_exp = 0;
		MMain.v_difficulty = 0;
		MMain.bossCleared = 0;
		MMain.v_dungeonStage = 0;
		// Mission results are static, so a previous test's stars would otherwise carry over.
		java.util.Arrays.fill(GameData.g_missionR, (byte) 0);
	}

	StageScene start(int progress) throws Exception {
		fresh(progress);
		return restart();
	}

	StageScene restart() throws Exception {
		d.start();
		// Waits up to 600 frames for the title, then 25 more so its intro is ready for input.
		for (int i = 0; i < 600 && MMain.currentView != d.game.stageScreen; i++) d.frames(1);
		assertSame(d.game.stageScreen, MMain.currentView);
		d.frames(25);
		return d.game.stageScreen;
	}


	void confirm() throws Exception { d.tapRect(52, 0, 0); }
	void cancel() throws Exception { d.tapRect(53, 0, 0); }
	void close() throws Exception { d.tapRect(54, 0, 0); }

	/** Leaves the intro and opens the main list. */
	void menu(StageScene s) throws Exception {
		// Popup 4 can wait over the intro after a load and must be closed before the tap.
		if (BaseView.dataPending) {
			d.popup(4);
			close();
		}
		d.tap(640, 100);
		assertEquals(1, s.sceneMode);
		assertEquals(0, s.phase);
	}

	/** A row of the main list: the first tap focuses it, the next acts. */
	void pick(int row) throws Exception {
		// Rows are 120 px apart; the focus tap is skipped when the row already has focus, because
		// a second acting tap would start something else.
		if (!d.game.stageScreen.menuFocus[row]) d.tapRect(0, 0, row * 120);
		d.tapRect(0, 0, row * 120);
	}

	/** Main list row 0, then a row of the mode list. */
	void mode(int row) throws Exception {
		pick(0);
		d.frames(8);
		// Rows of the mode list are 100 px apart.
		d.tapRect(1, 0, row * 100);
	}

	void inBattle(int mode) throws Exception {
		d.frames(8);
		assertSame(d.game.gameScreen, MMain.currentView);
		assertEquals(mode, d.game.gameScreen.gameMode);
	}

	/** Back to the title as a battle leaves it. */
	StageScene title() throws Exception {
		// Mode 2 is how a battle hands the title back.
		MMain.switchScreen(d.game.stageScreen, 2);
		d.frames(25);
		StageScene s = d.game.stageScreen;
		menu(s);
		return s;
	}

	@Test
	public void storyWatchSkipNewGame() throws Exception {
		StageScene s = start(0);
		assertEquals(0, s.sceneMode);
		menu(s);
		pick(1);
		// Continue with progress 0 gives popup 10 instead of a battle.
		d.popup(10);
		close();
		pick(0);
		d.frames(8);
		d.tapRect(1, 0, 100);
		// Modes 1 and 2 are locked at progress 0 and each shows popup 0.
		d.popup(0);
		close();
		d.tapRect(1, 0, 200);
		d.popup(0);
		close();
		d.tapRect(1, 0, 0);
		d.frames(8);
		// Mode 0 opens the difficulty choice, phase 2; row 2 needs a focus tap and an acting tap.
		assertEquals(2, s.phase);
		d.tapRect(1, 0, 200);
		d.tapRect(1, 0, 200);
		d.frames(8);
		assertEquals(2, MMain.v_difficulty);
		assertEquals(2, s.sceneMode);
		// Watch: the menu key steps through the captions, then the typed dialog.
		for (int i = 0; i < 40 && s.sceneMode == 2; i++) d.key(KeyEvent.KEYCODE_MENU);
		assertEquals(3, s.sceneMode);
		for (int i = 0; i < 200 && MMain.currentView == s; i++) d.key(KeyEvent.KEYCODE_MENU);
		inBattle(0);
		// Skip, with the difficulty kept after a restart.
		s = restart();
		// The difficulty was saved, since it survives the restart.
		assertEquals(2, MMain.v_difficulty);
		menu(s);
		mode(0);
		d.frames(8);
		d.tapRect(1, 0, 100);
		d.frames(8);
		assertEquals(1, MMain.v_difficulty);
		// Rect 42 skips twice: first to sceneMode 3, then into the battle.
		d.tapRect(42, 0, 0);
		assertEquals(3, s.sceneMode);
		d.tapRect(42, 0, 0);
		inBattle(0);
	}

	@Test
	public void modesGatesAndEnding() throws Exception {
		fresh(100);
		MMain.bossCleared = 3;
		MMain.v_dungeonStage = 5;
		StageScene s = restart();
		menu(s);
		pick(1);
		// At progress 100 with three bosses cleared, Continue shows popup 17 and then starts
		// battle mode 2.
		d.popup(17);
		close();
		inBattle(2);
		// The ending, as the battle opens it after the last story stage.
		MMain.switchScreen(s, 1);
		d.frames(2);
		assertEquals(4, s.sceneMode);
		for (int i = 0; i < 100 && !BaseView.dataPending; i++) d.key(KeyEvent.KEYCODE_MENU);
		d.popup(15);
		close();
		d.frames(25);
		menu(s);
		mode(1);
		inBattle(1);
		s = title();
		mode(2);
		d.popup(14);
		cancel();
		// Cancelling popup 14 leaves the boss count at 3; confirming resets it and the dungeon
		// stage to 0 in saved data.
		assertEquals(3, MMain.bossCleared);
		d.tapRect(1, 0, 200);
		d.popup(14);
		confirm();
		inBattle(2);
		BaseView.loadGameData();
		assertEquals(0, MMain.bossCleared);
		assertEquals(0, MMain.v_dungeonStage);
		MMain.stageProgress = 22; // mode 1 opens from progress 21, as its row is drawn
		BaseView.saveGameData();
		s = title();
		mode(1);
		inBattle(1);
		MMain.stageProgress = 30;
		BaseView.saveGameData();
		s = title();
		pick(1);
		inBattle(0);
		s = title();
		mode(0);
		d.popup(1);
		// Cancelling popup 1 keeps progress 30; confirming starts over from progress 0 at the
		// difficulty choice.
		cancel();
		assertEquals(30, MMain.stageProgress);
		d.tapRect(1, 0, 0);
		d.popup(1);
		confirm();
		d.frames(8);
		assertEquals(2, s.phase);
		BaseView.loadGameData();
		assertEquals(0, MMain.stageProgress);
	}

	@Test
	public void stageAndBossMaps() throws Exception {
		fresh(30);
		// Seeds mission results for stages 0 and 1 before the map loads them.
		GameData.g_missionR[0] = 3;
		GameData.g_missionR[1] = 2;
		StageScene s = restart();
		menu(s);
		d.tapRect(36, 0, 0);
		// Rect 36 without an offset opens the map, phase 7; rect 34 sets it to stage mode,
		// battleMode 0.
		assertEquals(7, s.phase);
		d.tapRect(34, 0, 0);
		assertEquals(0, s.battleMode);
		d.tap(140, 575);
		d.tap(125, 440);
		assertTrue(s.inDetail);
		// From the stage detail, rect 35 shifted 170 px starts battle mode 3; a single tap
		// elsewhere on the map starts mode 0.
		d.tapRect(35, 170, 0);
		inBattle(3);
		s = title();
		d.tapRect(36, 0, 0);
		d.tap(310, 435);
		inBattle(0);
		MMain.stageProgress = 100;
		MMain.bossCleared = 2;
		BaseView.saveGameData();
		s = title();
		d.tapRect(36, 0, 0);
		// With progress 100 and two bosses cleared, the map opens in boss mode, and confirming
		// popup 36 starts mode 4.
		assertEquals(1, s.battleMode);
		d.tap(370, 100);
		assertEquals(1, s.selectedStage);
		d.tap(370, 20);
		d.popup(36);
		confirm();
		inBattle(4);
	}

	@Test
	public void castleHelpLinksVolumeAndQuit() throws Exception {
		fresh(30);
		MMain.v_exp = 100;
		StageScene s = restart();
		menu(s);
		d.tapRect(36, 150, 0);
		// Rect 36 shifted 150 px opens the castle, phase 8; rect 46 is the upgrade.
		assertEquals(8, s.phase);
		d.tapRect(46, 0, 0);
		// Too little exp (100) gives popup 6, and too few coins (300) give popup 11.
		d.popup(6);
		close();
		d.key(KeyEvent.KEYCODE_BACK);
		MMain.v_exp = 200;
		GameData.g_itemCounts[4] = 300;
		d.tapRect(36, 150, 0);
		d.tapRect(46, 0, 0);
		d.popup(11);
		close();
		d.key(KeyEvent.KEYCODE_BACK);
		GameData.g_itemCounts[4] = 450;
		d.tapRect(36, 150, 0);
		d.tapRect(46, 0, 0);
		assertFalse(BaseView.dataPending);
		d.frames(110);
		BaseView.loadGameData();
		BaseView.loadItemData();
		assertEquals(1, MMain.buildLevel);
		assertEquals(50, MMain.v_exp);
		// The upgrade takes 150 exp and 400 coins: 200 − 150 = 50 and 450 − 400 = 50, after 110
		// frames of the build.
		assertEquals(50, GameData.g_itemCounts[4]);
		d.key(KeyEvent.KEYCODE_BACK);
		MMain.buildLevel = 4;
		d.tapRect(36, 150, 0);
		d.tapRect(46, 0, 0);
		// At build level 4 the upgrade is refused with popup 18.
		d.popup(18);
		close();
		d.key(KeyEvent.KEYCODE_BACK);
		d.tapRect(36, 300, 0);
		// Rect 36 shifted 300 px is help, phase 3; rect 38 steps forward and rect 37 steps back,
		// wrapping from the first page to the last.
		assertEquals(3, s.phase);
		d.tapRect(38, 0, 0);
		assertEquals(1, s.itemIndex);
		d.tapRect(37, 0, 0);
		d.tapRect(37, 0, 0);
		assertEquals(s.itemBitmaps.length - 1, s.itemIndex);
		// Rect 27 at 180 px and 360 px switches help to its second and third lists.
		d.tapRect(27, 180, 0);
		d.tapRect(38, 0, 0);
		assertEquals(1, s.monsterIndex);
		d.tapRect(27, 360, 0);
		d.tapRect(37, 0, 0);
		assertEquals(s.tipTexts.length - 1, s.hintIndex);
		d.tapRect(28, 0, 0);
		assertEquals(0, s.phase);
		// Back closes the help as X does, and starts nothing with "Continue" (row 1) focused
		if (!s.menuFocus[1]) d.tapRect(0, 0, 120);
		// Continue stays focused, so a Back that fell through to the list would start a battle.
		assertEquals(1, s.selectedMenu);
		d.tapRect(36, 300, 0);
		assertEquals(3, s.phase);
		d.key(KeyEvent.KEYCODE_BACK);
		d.frames(10);
		assertEquals(0, s.phase);
		assertSame(s, MMain.currentView);
		// Rect 36 shifted 450 px asks through popup 12, then opens the community page; rect 20
		// opens the developer page.
		d.tapRect(36, 450, 0);
		d.popup(12);
		confirm();
		Intent intent = shadowOf(d.game).getNextStartedActivity();
		assertEquals("https://community.example/game", intent.getDataString());
		d.tapRect(20, 0, 0);
		intent = shadowOf(d.game).getNextStartedActivity();
		assertEquals("http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID", intent.getDataString());
		AudioManager am = SoundPlayer.getAudioManager();
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		d.key(KeyEvent.KEYCODE_VOLUME_UP);
		// Volume keys move the music stream one step each: 5 to 6, then down twice to 4.
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		d.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		d.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		d.key(KeyEvent.KEYCODE_BACK);
		d.popup(2);
		cancel();
		assertFalse(BaseView.dataPending);
		d.key(KeyEvent.KEYCODE_BACK);
		d.popup(2);
		// Blocks System.exit by throwing from checkExit, so the exit status can be read; every
		// other permission is allowed, and the manager is removed in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(java.security.Permission p) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			confirm();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The activity is also finished before exit is called.
		assertTrue(d.game.isFinishing());
	}

	@Test
	public void optionsKeptAfterRestartAndLanguage() throws Exception {
		StageScene s = start(30);
		menu(s);
		d.tapRect(9, 120, 0);
		assertEquals(4, s.phase);
		assertTrue(MMain.soundOn && MMain.musicOn && !MMain.vibrateOff);
		d.tapRect(21, 0, 0);
		// Rect 21 at 0, 200 and 400 px toggles sound, music and vibration; after a restart all
		// three stay flipped.
		d.tapRect(21, 200, 0);
		d.tapRect(21, 400, 0);
		s = restart();
		assertTrue(!MMain.soundOn && !MMain.musicOn && MMain.vibrateOff);
		menu(s);
		d.tapRect(9, 120, 0);
		// Rect 11 shifted 200 px asks to switch language (popup 21); confirming recreates the
		// activity in Korean and saves language index 3.
		d.tapRect(11, 200, 0);
		d.popup(21);
		MyGame old = d.game;
		confirm();
		d.frames(5);
		assertNotSame(old, MMain.activity);
		assertEquals("ko", Locale.getDefault().getLanguage());
		assertTrue(MMain.isKorean);
		BaseView.loadOptions();
		assertEquals(3, MMain.languageIndex);
	}

	/** Continue into the battle, then its pause menu: quit (popup 20) and confirm. Returns the dialog shown. */
	android.app.Dialog leaveBattle() throws Exception {
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		pick(1);
		inBattle(0);
		// Waits up to 300 frames for the battle to leave screenMode 0, then taps at most twice
		// until slot 1 holds a unit.
		for (int i = 0; i < 300 && d.game.gameScreen.screenMode == 0; i++) d.frames(1);
		for (int i = 0; i < 2 && d.game.gameScreen.slotKinds[1] != 1; i++) d.tap(780, 115);
		d.tapRect(17, 0, 0);
		// Waits up to 100 frames for the fight to leave screenMode 1 before the pause tap.
		for (int i = 0; i < 100 && d.game.gameScreen.screenMode == 1; i++) d.frames(1);
		d.frames(20);
		d.tapRect(45, 0, 0);
		d.tapRect(41, 0, 345);
		d.tapRect(41, 0, 345);
		d.popup(20);
		confirm();
		assertSame(d.game.stageScreen, MMain.currentView);
		d.frames(25);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when no new dialog appeared, meaning no review prompt was shown.
		return dialog == before ? null : dialog;
	}

	/** Needs the lobby's GO to start the fight (its pause menu holds quit, popup 20). */
	@Test
	public void reviewPrompt() throws Exception {
		StageScene s = start(30);
		menu(s);
		assertNotNull(leaveBattle());
		d.press("negative");
		// Declining leaves promptShown false, so the prompt appears again after the next battle.
		assertFalse(MMain.promptShown);
		menu(s);
		leaveBattle();
		d.press("positive");
		assertEquals("https://play.google.com/store/apps/details?id=com.melnetix.nakedking_orcVer", shadowOf(d.game).getNextStartedActivity().getDataString());
		BaseView.loadOptions();
		// Accepting opens the store page and saves promptShown; it is reset here to test the
		// neutral choice.
		assertTrue(MMain.promptShown);
		MMain.promptShown = false;
		BaseView.saveOptions();
		menu(s);
		assertNotNull(leaveBattle());
		d.press("neutral");
		BaseView.loadOptions();
		assertTrue(MMain.promptShown);
		menu(s);
		// Once promptShown is saved, leaving a battle brings no prompt.
		assertNull(leaveBattle());
	}
}
