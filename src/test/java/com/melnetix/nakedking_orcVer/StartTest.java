/*
 * Starts the game once and checks the start-up path: the menu screen comes first, the title takes
 * over within 600 frames, the title draws real art, and a user ID is assigned.
 */
package com.melnetix.nakedking_orcVer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: MyGame runs, the splash and loading screen passes and the title menu shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void startReachesTitleMenu() throws Exception {
		GameDriver d = new GameDriver();
		d.start();
		// The menu screen handles start-up before the title.
		assertSame(d.game.menuScreen, MMain.currentView);
		for (int i = 0; i < 600 && MMain.currentView != d.game.stageScreen; i++) d.frames(1);
		assertSame(d.game.stageScreen, MMain.currentView);
		d.frames(30);
		// The title drew its art: the frame holds more than a plain fill.
		Bitmap frame = d.draw();
		Set<Integer> colours = new HashSet<>();
		// Samples a 20 px grid, 64 × 36 = 2304 points; more than five distinct colours rules out a
		// plain fill.
		for (int y = 0; y < 720; y += 20) for (int x = 0; x < 1280; x += 20) colours.add(frame.getPixel(x, y));
		assertTrue("title drew " + colours.size() + " colours", colours.size() > 5);
		assertNotNull(MMain.userId);
	}
}
