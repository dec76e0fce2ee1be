/*
 * Drives the game from a cold start to the coin shops, the hero store and the defeat screen, then
 * checks what billing and ad outcomes do to coins, owned heroes, the bonus flag and the ads
 * switch. The static helpers build on each other: newPlayer resets owned heroes and double rewards
 * and starts the game, openTitle reaches the title, and openTitleShop, openLobby, buyHero and
 * defeat go further from there. Each paid case calls d.start() again and reads the value a second
 * time, so a grant passes only if it is saved and not just held in memory. Billing's paid switch
 * is set through a static call and is cleared after every test.
 */
package com.melnetix.nakedking_orcVer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * In-app purchases through the billing stand-in (unpaid unless a test says paid), interstitial
 * ads through the ads stand-in (the 10-second reward rule of SecondAdListener), Flurry at start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseAdsTest {

	@After
	public void unpaid() {
		// Paid mode is process-wide, so without this reset a later test that expects an unpaid
		// purchase would be granted one.
		BillingClient.setPaidForTest(false);
	}

	/** From the start to the title menu: the notice (shown once progress is saved) is closed with OK. */
	static void openTitle(GameDriver d) throws Exception {
		// 260 frames let start-up reach the title before any tap is sent.
		d.frames(260);
		// A pending popup would catch the next tap; rect 54 is its close button.
		if (BaseView.dataPending) d.tapRect(54, 0, 0);
		d.tap(640, 400); // leaves the intro
		d.frames(20);
	}

	/** From the start to the title menu's coin shop (slot 4 of the bottom row). */
	static void openTitleShop(GameDriver d) throws Exception {
		openTitle(d);
		// Slots in the bottom row are 150 px apart, so an x offset of 4 * 150 = 600 taps the fifth
		// slot.
		d.tapRect(36, 4 * 150, 0);
		d.frames(10);
	}

	/** From the title menu into the battle lobby: row 1 (continue) needs saved progress. */
	static void openLobby(GameDriver d) throws Exception {
		// With progress 0 the continue row does not lead into battle, so it is set before start-up
		// loads the title.
		MMain.stageProgress = 1;
		openTitle(d);
		// Two taps on the same row: the first focuses it, the second acts.
		d.tap(640, 400);
		d.tap(640, 400);
		d.frames(40);
		// The lobby must be the current view before the extra 120 frames let it settle.
		assertTrue(MMain.currentView == d.game.gameScreen);
		d.frames(120);
	}

	/** A new player: no heroes, the starting coins; ads on. */
	static GameDriver newPlayer() throws Exception {
		// heroOwned is static and purchase tests fill it, so it is zeroed to begin as a new
		// player.
		Arrays.fill(GameData.heroOwned, (byte) 0);
		// Kept off so packs count once unless a test turns it on.
		MMain.doubleReward = false;
		GameDriver d = new GameDriver();
		d.start();
		return d;
	}

	@Test
	public void unpaidPurchaseGrantsNothing() throws Exception {
		GameDriver d = newPlayer();
		openTitleShop(d);
		// Flurry was built in onCreate and the game runs on to the title and its shop.
		assertTrue(MMain.currentView == d.game.stageScreen);
		// Index 4 of g_itemCounts is the coin count that the pack assertions measure.
		int coins = GameData.g_itemCounts[4];
		// Packs are 180 px apart under rect 55, so 2 * 180 taps pack 2.
		d.tapRect(55, 2 * 180, 0);
		Dialog flow = ShadowDialog.getLatestDialog();
		assertNotNull("the purchase flow starts", flow);
		assertTrue(flow.isShowing());
		((AlertDialog) flow).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.frames(5);
		// An unpaid flow confirmed with OK must leave coins unchanged.
		assertEquals(coins, GameData.g_itemCounts[4]);
		// After a restart, saved data is reloaded, so nothing may have been written to storage
		// either.
		d.start(); // restart
		assertEquals(coins, GameData.g_itemCounts[4]);
	}

	@Test
	public void paidCoinPackIsAddedAndKept() throws Exception {
		GameDriver d = newPlayer();
		openTitleShop(d);
		int coins = GameData.g_itemCounts[4];
		BillingClient.setPaidForTest(true);
		// With paid mode on, the grant lands before the assert with no dialog to confirm.
		d.tapRect(55, 0, 0); // pack 0: never doubled
		assertEquals(coins + GameData.packAmounts[0], GameData.g_itemCounts[4]);
		// With double rewards on (nothing in the game sets MMain.doubleReward), packs above 0 count twice.
		MMain.doubleReward = true;
		d.tapRect(55, 180, 0); // pack 1
		// Example: with 100 coins, pack 0 worth 500 and pack 1 worth 1200, the total is 100 + 500
		// + 2400 = 3000.
		int expected = coins + GameData.packAmounts[0] + 2 * GameData.packAmounts[1];
		assertEquals(expected, GameData.g_itemCounts[4]);
		d.start(); // restart
		assertEquals(expected, GameData.g_itemCounts[4]);
	}

	/** Lobby shop (rect 18), its coin page (rect 6), pack 1: the purchase flow starts; unpaid, nothing is granted. */
	@Test
	public void lobbyCoinShopStartsPurchase() throws Exception {
		GameDriver d = newPlayer();
		openLobby(d);
		GameScene gs = d.game.gameScreen;
		// Taps at most 20 times until screenMode reaches 1, skipping the view over the field.
		for (int i = 0; i < 20 && gs.screenMode != 1; i++) d.tap(640, 360);
		d.tapRect(18, 0, 0);
		d.frames(20);
		d.tapRect(6, 0, 0);
		int coins = GameData.g_itemCounts[4];
		// Kept so that a dialog left open earlier is not taken for the new purchase flow.
		Dialog before = ShadowDialog.getLatestDialog();
		// Rect 5 shifted 210 px to the right is pack 1 on the lobby coin page.
		d.tapRect(5, 210, 0);
		Dialog flow = ShadowDialog.getLatestDialog();
		assertTrue("the purchase flow starts", flow != before && flow.isShowing());
		((AlertDialog) flow).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.frames(5);
		assertEquals(coins, GameData.g_itemCounts[4]);
	}

	/** Lobby, hero tab, hero 2 chosen, buy: the confirmation offers it (47) or all heroes (56). */
	static void buyHero(GameDriver d, int confirmRect) throws Exception {
		openLobby(d);
		d.tapRect(49, 0, 0); // hero tab
		d.tapRect(8, 130 * 2, 0); // hero 2
		d.tapRect(51, 0, 0); // buy
		// Paid mode is turned on only for the confirm tap, so the earlier taps go through the
		// normal unpaid path.
		BillingClient.setPaidForTest(true);
		d.tapRect(confirmRect, 0, 0);
	}

	@Test
	public void paidHeroIsUnlockedAndKept() throws Exception {
		GameDriver d = newPlayer();
		buyHero(d, 47);
		assertEquals(1, GameData.heroOwned[2]);
		// A single purchase marks only index 2; its neighbour staying 0 shows nothing else was
		// unlocked.
		assertEquals(0, GameData.heroOwned[3]);
		d.start();
		assertEquals(1, GameData.heroOwned[2]);
	}

	@Test
	public void paidAllHeroesAreUnlockedAndKept() throws Exception {
		GameDriver d = newPlayer();
		buyHero(d, 56);
		d.start();
		// The all-heroes purchase writes 2 into each of the six entries, unlike the 1 written by a
		// single purchase, and the value survives a restart.
		for (int i = 0; i < 6; i++) assertEquals(2, GameData.heroOwned[i]);
	}

	/**
	 * The defeat screen with its bonus offer: the battle is lost as when the player's castle falls
	 * (Building.takeDamage calls setScreenMode(6)), and the offer's coin flip is taken as won.
	 */
	static GameScene defeat(GameDriver d) throws Exception {
		openLobby(d);
		GameScene gs = d.game.gameScreen;
		// Screen mode 6 is the defeat screen with its bonus offer.
		gs.setScreenMode((byte) 6);
		// Set after the mode switch so the offer's coin flip counts as won.
		MMain.bonusType = 4;
		d.frames(20);
		return gs;
	}

	@Test
	public void adBonusAfterTenSeconds() throws Exception {
		GameDriver d = newPlayer();
		GameScene gs = defeat(d);
		d.tapRect(57, 0, 0); // watch the ad for the bonus (target 2)
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue("the ad shows", ad != null && ad.isShowing());
		// MMain.currentSeconds reads the wall clock: the player really watches for 11 seconds.
		int opened = MMain.currentSeconds();
		while (MMain.currentSeconds() <= opened + 10) Thread.sleep(200);
		ad.dismiss();
		d.frames(3);
		assertTrue(MMain.bonusActive);
		// Passing the 10-second rule also moves the screen from 6 to 7.
		assertEquals(7, gs.screenMode);
	}

	@Test
	public void adClosedEarlyGivesNoBonus() throws Exception {
		GameDriver d = newPlayer();
		// bonusActive is static and the other ad test sets it, so it is cleared before checking
		// that nothing turns it on.
		MMain.bonusActive = false;
		GameScene gs = defeat(d);
		d.tapRect(57, 0, 0);
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad != null && ad.isShowing());
		ad.dismiss(); // closed at once

		d.frames(3);
		assertFalse(MMain.bonusActive);
		// An early close keeps the defeat screen at mode 6.
		assertEquals(6, gs.screenMode);
	}

	@Test
	public void paidRemoveAdsIsKept() throws Exception {
		GameDriver d = newPlayer();
		defeat(d);
		BillingClient.setPaidForTest(true);
		d.tapRect(45, 0, 0); // remove ads
		// The remove-ads purchase clears shopEnabled at once, and the restart shows the change was
		// saved.
		assertFalse(MMain.shopEnabled);
		d.start();
		assertFalse(MMain.shopEnabled); // the plain interstitial (target 0) checks it
	}
}
