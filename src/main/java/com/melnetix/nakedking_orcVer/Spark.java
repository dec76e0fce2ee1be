/*
 * A poolable explosion: start() sets the first frame, advance() moves to the next frame every
 * second tick, and the spark deactivates once the index passes the end of the array.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Explosion spark: plays the frames from id on, 2 ticks each, centred on x, y and scaled.
 */
public class Spark {
	Bitmap[] frames;
	boolean active;
	int x, y, id, frame, tick;
	float scale;

	public Spark(Bitmap[] frames) {
		this.frames = frames;
	}

	public void start(int x, int y, int id, float scale) {
		this.x = x;
		this.y = y;
		this.id = id;
		this.scale = scale;
		frame = id;
		tick = 0;
		active = true;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void advance() {
		tick++;
		// For example, id 3 with 6 frames shows frame 3 on ticks 0-1, 4 on ticks 2-3, 5 on ticks
		// 4-5, and tick 6 gives 6, which ends it.
		frame = id + tick / 2;
		if (frame >= frames.length)
			active = false;
	}

	public void draw(Canvas canvas) {
		Bitmap b = frames[frame];
		Draw.drawImageAlpha(canvas, x, y, b, scale, 255);
	}
}
