/*
 * A plain holder that pairs a frame bitmap with its drawing offsets; it has no behaviour and is
 * filled only by its constructor.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;

/**
 * One animation frame: a bitmap and its anchor, the point drawn at the sprite position.
 */
public class Sprite {
	Bitmap bitmap;
	int offsetX;
	int offsetY;

	public Sprite(Bitmap bitmap, int offsetX, int offsetY) {
		this.bitmap = bitmap;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
