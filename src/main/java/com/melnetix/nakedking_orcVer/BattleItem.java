/*
 * Animates a battle item falling 40 px per tick from y = -100 until it reaches groundY. It applies
 * its effect once on landing, then fades out over 30 ticks.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * One of the six battle items. Launched at x it drops from above the screen onto the ground
 * line, takes effect there and plays its frames before it ends.
 */
public class BattleItem {
	// Per item: the side hit (0 enemies, 1 own units) and the hitArea type.
	static final byte[][] EFFECTS = { { 0, 4 }, { 0, 5 }, { 0, 2 }, { 1, 1 }, { 0, 0 }, { 0, 2 } };
	GameScene game;
	Bitmap[] frames;
	boolean active;
	byte index;
	int x, y, groundY, tick;

	public BattleItem(GameScene game, Bitmap[] frames) {
		this.game = game;
		this.frames = frames;
	}

	public void launch(byte index, int x, int groundY) {
		this.index = index;
		this.x = x;
		this.groundY = groundY;
		y = -100;
		tick = 0;
		active = true;
	}

	public void tick() {
		// tick stays 0 while the item falls; with groundY 560 it lands on the 17th tick, clamped
		// from 580.
		if (tick == 0) {
			y += 40;
			if (y < groundY)
				return;
			y = groundY;
			if (index == 4) {
				game.gold += 100; // the coin
			} else {
				game.hitArea(x, 400, EFFECTS[index][0], EFFECTS[index][1]);
				game.addExplosion(x, groundY, 0, 1.5f);
				game.setVib((byte) 2);
			}
			game.addParticle(x, groundY, (byte) 3, 1.5f);
		}
		tick++;
		if (tick >= 30)
			active = false;
	}

	public void draw(Canvas canvas) {
		// Frames change every 3 ticks, and alpha drops by 8 per tick to 23 at tick 29.
		Bitmap b = frames[tick / 3 % frames.length];
		Draw.drawImageAlpha(canvas, x, y, b, 0, 2, 255 - tick * 8);
	}
}
