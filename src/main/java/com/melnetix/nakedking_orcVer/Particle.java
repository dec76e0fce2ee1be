/*
 * A poolable ground effect: start() arms it, update() runs once per tick, moving it up one pixel
 * and growing its scale by 0.02, draw() fades it, and translate() shifts it with the field.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Ambient ground effect (dust, smoke, splash): frame kind at x, y, scaled, rising a little and
 * fading out over 16 ticks.
 */
public class Particle {
	Bitmap[] frames;
	boolean active;
	int x, y, tick;
	byte kind;
	float scale;

	public Particle(Bitmap[] frames) {
		this.frames = frames;
	}

	public void start(int x, int y, byte kind, float scale) {
		this.x = x;
		this.y = y;
		this.kind = kind;
		this.scale = scale;
		tick = 0;
		active = true;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void update() {
		tick++;
		y -= 1;
		scale += 0.02f;
		// draw() uses alpha 255 - 15*tick, which gives 255 at tick 0 and 30 at tick 15; this check
		// ends the effect at tick 16.
		if (tick >= 16)
			active = false;
	}

	public void draw(Canvas canvas) {
		Bitmap b = frames[kind];
		// Anchored at the bottom centre, so the effect stands on the ground line.
		Draw.drawImageAlpha(canvas, x, y - (int) (b.getHeight() * scale) / 2, b, scale, 255 - tick * 15);
	}
}
