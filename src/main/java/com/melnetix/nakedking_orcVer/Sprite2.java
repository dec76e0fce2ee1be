/*
 * A pooled effect with three sources: a frame array, a single image wrapped into one, or an
 * AnimatedSprite block hidden at construction. life decides how update() proceeds: a negative
 * value means drift until off-screen, otherwise the effect ends once tick reaches life. draw()
 * either hands off to the block or draws the current frame, fading single images.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Pooled one-shot effect sprite. It plays its frames once at a point (spawnTyped) or drifts with
 * a speed until it leaves the screen (spawn). The block form moves one of the scene's
 * AnimatedSprite blocks, which the scene draws with its blocks.
 */
public class Sprite2 {
	boolean alive;
	byte type;
	int x, y, dx, dy;
	int frame, first, tick, life;
	Bitmap[] frames;
	AnimatedSprite body;
	GameScene game;

	public Sprite2(Bitmap[] frames, byte type) {
		this.frames = frames;
		this.type = type;
	}

	public Sprite2(Bitmap image, byte type) {
		this(new Bitmap[] { image }, type);
	}

	public Sprite2(GameScene game, AnimatedSprite body, byte type) {
		this.game = game;
		this.body = body;
		this.type = type;
		body.setVisible(false);
	}

	// Plays the effect once at x, y: the frames from the given type on, or the block's animation.
	public void spawnTyped(int x, int y, byte type) {
		this.x = x;
		this.y = y;
		dx = 0;
		dy = 0;
		tick = 0;
		frame = 0;
		alive = true;
		if (body != null) {
			// Two ticks per animation frame, so a 5-frame block lives 10 ticks.
			life = body.sprites.length * 2;
			body.setFrame(0);
			body.setOffsetX(x);
			body.setOffsetY(y);
			body.setVisible(true);
		} else {
			// type wraps into the array: type 7 with 5 frames starts at frame 2 and lives (5-2)*2
			// = 6 ticks.
			first = type % frames.length;
			frame = first;
			// A single image lasts 10 ticks and fades; frames play 2 ticks each.
			life = frames.length == 1 ? 10 : (frames.length - first) * 2;
		}
	}

	// Drifts by dx, dy per tick from x, y, showing frame kind, until it leaves the screen.
	public void spawn(int x, int y, int dx, int dy, int kind) {
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		tick = 0;
		frame = kind % frames.length;
		// -1 marks drifting: update() then never reaches the tick >= life end, and only the screen
		// bounds stop the effect.
		life = -1;
		alive = true;
	}

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
		if (body != null) {
			body.moveX(dx);
			body.moveY(dy);
		}
	}

	public void update() {
		if (!alive)
			return;
		tick++;
		if (life < 0) {
			move(dx, dy);
			// The effect dies only once it is more than 100 px past the top or bottom edge, or
			// more than 200 px past a side edge.
			if (y < -100 || y > MMain.screenHeight + 100 || x < -200 || x > MMain.screenWidth + 200)
				alive = false;
			return;
		}
		if (tick >= life) {
			alive = false;
			if (body != null)
				body.setVisible(false);
			return;
		}
		if (body != null)
			body.setFrame(tick / 2);
		else if (frames.length > 1)
			frame = first + tick / 2;
	}

	public void draw(Canvas canvas) {
		if (body != null) {
			body.draw(canvas);
			return;
		}
		Bitmap b = frames[frame];
		int alpha = 255;
		// Only timed single images fade: 20 per tick over their 10 ticks, ending at 255 - 9*20 =
		// 75; drifting images (life -1) stay opaque.
		if (life > 0 && frames.length == 1)
			alpha = 255 - tick * 20;
		Draw.drawImageAlpha(canvas, x, y, b, 1.0F, alpha);
	}
}
