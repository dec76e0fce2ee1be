/*
 * Wraps Canvas drawing for the game's screens. Every bitmap call funnels through draw, which
 * scales the bitmap, turns the anchor codes into a top-left corner with anchor and fills one
 * destination rect. Two static Paints are shared by all calls, so each helper sets its alpha,
 * filter, colour, size or style before drawing and restores what other calls rely on. Numbers are
 * drawn from digit images in BaseView.icons rather than as text. Strings go through text, which
 * maps the alignment code to Paint.Align.
 */
package com.melnetix.nakedking_orcVer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

/**
 * Static drawing helpers. Bitmap anchors (h, v): 0 = centre, 1 = left/top, 2 = right/bottom.
 * Text alignment: 0 = left, 1 = right, 2 = centre. The text size set by setTextSize stays until
 * the next call.
 */
public class Draw
{
	/**
	 * Shared for shapes and text; its colour, size and style stick between calls.
	 */
	static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reset by bitmapPaint on every use, so no alpha or filter carries over from the previous
	 * call.
	 */
	static Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	static ColorMatrixColorFilter grayFilter;
	/**
	 * Reused by every draw and arc call instead of a new rect per call.
	 */
	static RectF rect = new RectF();
	// Unit and monster portraits, loaded on first use from "uicon<id>".
	static Bitmap[] unitIcons = new Bitmap[GameData.unitStats.length];

	static{
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 makes the filter's output grayscale.
		cm.setSaturation(0);
		grayFilter = new ColorMatrixColorFilter(cm);
	}

	/**
	 * For pos 100 and size 40, anchor 0 gives 80, anchor 2 gives 60 and anchor 1 gives 100.
	 */
	static int anchor(int pos, int size, int a){
		return a == 0 ? pos - size / 2 : a == 2 ? pos - size : pos;
	}

	static Paint bitmapPaint(int alpha, boolean gray){
		bitmapPaint.setAlpha(alpha);
		bitmapPaint.setColorFilter(gray ? grayFilter : null);
		return bitmapPaint;
	}

	static void draw(Canvas c, int x, int y, Bitmap b, float scale, int h, int v, Paint p){
		// Sizes are truncated after scaling, so a 45 px image at 0.5 is drawn 22 px wide.
		int w = (int)(b.getWidth() * scale), ht = (int)(b.getHeight() * scale);
		int l = anchor(x, w, h), t = anchor(y, ht, v);
		rect.set(l, t, l + w, t + ht);
		// A null source rect draws the whole bitmap stretched into rect.
		c.drawBitmap(b, null, rect, p);
	}

	public static void drawImage(Canvas c, int x, int y, Bitmap b, int h, int v){
		draw(c, x, y, b, 1.0F, h, v, bitmapPaint(255, false));
	}

	public static void drawImage(Canvas c, int x, int y, Bitmap b, float scale, int h, int v){
		draw(c, x, y, b, scale, h, v, bitmapPaint(255, false));
	}

	/** Top-left at (x, y). */
	public static void drawImageAlpha(Canvas c, int x, int y, Bitmap b, int alpha){
		draw(c, x, y, b, 1.0F, 1, 1, bitmapPaint(alpha, false));
	}

	/** Centred on (x, y). */
	public static void drawImageAlpha(Canvas c, int x, int y, Bitmap b, float scale, int alpha){
		draw(c, x, y, b, scale, 0, 0, bitmapPaint(alpha, false));
	}

	public static void drawImageAlpha(Canvas c, int x, int y, Bitmap b, int h, int v, int alpha){
		draw(c, x, y, b, 1.0F, h, v, bitmapPaint(alpha, false));
	}

	/** Desaturated, for locked or disabled entries. */
	public static void drawImageGray(Canvas c, int x, int y, Bitmap b, float scale, int h, int v){
		draw(c, x, y, b, scale, h, v, bitmapPaint(255, true));
	}

	/** Half transparent and gray, for a row already bought. */
	public static void drawImageFaded(Canvas c, int x, int y, Bitmap b, float scale, int h, int v){
		draw(c, x, y, b, scale, h, v, bitmapPaint(120, true));
	}

	public static void drawSprite(Canvas c, int x, int y, Sprite s){
		drawSpriteAlpha(c, x, y, s, 255);
	}

	public static void drawSpriteAlpha(Canvas c, int x, int y, Sprite s, int alpha){
		// offsetX and offsetY are the sprite's anchor inside its bitmap, so (x, y) is where that
		// anchor lands.
		c.drawBitmap(s.bitmap, x - s.offsetX, y - s.offsetY, bitmapPaint(alpha, false));
	}

	public static void drawSpriteMirrored(Canvas c, int x, int y, Sprite s){
		drawSpriteMirroredAlpha(c, x, y, s, 255);
	}

	/** Flipped left to right around x. */
	public static void drawSpriteMirroredAlpha(Canvas c, int x, int y, Sprite s, int alpha){
		c.save();
		// Mirroring around x keeps the anchor in place while the image flips.
		c.scale(-1, 1, x, y);
		drawSpriteAlpha(c, x, y, s, alpha);
		c.restore();
	}

	/**
	 * The sprite once more, tinted: index 0 white (hit), 1 red, 2 blue, 3 yellow. flipped as in
	 * AnimatedSprite: true draws it unmirrored.
	 */
	public static void drawSpriteHighlight(Canvas c, int x, int y, Sprite s, int index, boolean flipped){
		int[] tint = {0x80FFFFFF, 0x80FF0000, 0x800040FF, 0x80FFFF00};
		bitmapPaint.setAlpha(255);
		// SRC_ATOP lays the half-transparent tint only on the sprite's opaque pixels; the index
		// wraps mod 4.
		bitmapPaint.setColorFilter(new PorterDuffColorFilter(tint[index % 4], PorterDuff.Mode.SRC_ATOP));
		c.save();
		// Mirrored only when flipped is false.
		if(!flipped) c.scale(-1, 1, x, y);
		c.drawBitmap(s.bitmap, x - s.offsetX, y - s.offsetY, bitmapPaint);
		c.restore();
		// The tint filter is removed so it does not stay on the shared paint.
		bitmapPaint.setColorFilter(null);
	}

	/** Centred image whose scale pulses with frame (10-frame cycle) when pulse is set. */
	public static void drawGlow(Canvas c, int x, int y, int frame, float scale, int alpha, Bitmap b, boolean pulse){
		// Frame 0 gives 1.15 times scale, frame 5 gives 1.0 and frame 8 gives 1.09, a triangle
		// wave with a 10-frame period.
		float s = pulse ? scale * (1.0F + Math.abs(frame % 10 - 5) * 0.03F) : scale;
		draw(c, x, y, b, s, 0, 0, bitmapPaint(alpha, false));
	}

	/** Portrait of a unit or monster, centred. */
	public static void drawUnitIcon(Canvas c, int id, int x, int y, float scale, boolean gray){
		// Loaded once per id and cached; id must be below GameData.unitStats.length.
		if(unitIcons[id] == null) unitIcons[id] = MMain.loadBitmap("uicon" + id);
		draw(c, x, y, unitIcons[id], scale, 0, 0, bitmapPaint(255, gray));
	}

	/** Frame at (x, y) (left, centre) and the fill clipped to width px. */
	public static void drawGauge(Canvas c, int x, int y, Bitmap frame, Bitmap fill, int width){
		drawImage(c, x, y, frame, 1, 0);
		c.save();
		// The clip spans the fill's full height and width px from x, so a width of 0 shows only
		// the frame.
		c.clipRect(x, y - fill.getHeight() / 2, x + width, y + fill.getHeight() / 2);
		drawImage(c, x, y, fill, 1, 0);
		c.restore();
	}

	public static void drawArc(Canvas c, int x, int y, int r, int start, int sweep, int color){
		paint.setColor(color);
		rect.set(x - r, y - r, x + r, y + r);
		// useCenter true draws a pie wedge; the angles are in degrees, clockwise from the positive
		// x axis.
		c.drawArc(rect, start, sweep, true, paint);
	}

	/**
	 * value in digits from BaseView.icons: image style*10+d. Anchors as for bitmaps (0 centre,
	 * 1 left, 2 right).
	 */
	public static void drawNumber(Canvas c, int x, int y, int value, int style, float scale, byte align){
		drawDigits(c, x, y, value, style, scale, align, 255);
	}

	static void drawDigits(Canvas c, int x, int y, int value, int style, float scale, int align, int alpha){
		// The sign is dropped, so -15 is drawn as 15.
		String digits = Integer.toString(Math.abs(value));
		Bitmap[] n = BaseView.icons;
		// Every digit is spaced by the width of the style's 0 image; 305 in style 1 draws icons
		// 13, 10 and 15.
		int w = (int)(n[style * 10].getWidth() * scale);
		// Three digits 20 px wide, centred at x = 100, start at 70.
		int l = anchor(x, w * digits.length(), align);
		for(int i = 0; i < digits.length(); i ++){
			draw(c, l + i * w, y, n[style * 10 + digits.charAt(i) - '0'], scale, 1, 0, bitmapPaint(alpha, false));
		}
	}

	public static void drawDamage(Canvas c, int x, int y, int value, int style, byte align, int alpha, float scale){
		drawDigits(c, x, y, value, style, scale, align, alpha);
	}

	/** Seconds as minutes and seconds, e.g. 125 as 2 05 with a gap for the colon. */
	public static void drawTime(Canvas c, int x, int y, int seconds, float scale, int align){
		// There are five digit slots: minutes in slot 0, tens of seconds in slot 3 and units in
		// slot 4; with w 20, 125 puts 2 at l, 0 at l + 60 and 5 at l + 80.
		int w = (int)(BaseView.icons[0].getWidth() * scale);
		int l = anchor(x, w * 5, align);
		drawDigits(c, l, y, seconds / 60, 0, scale, 1, 255);
		drawDigits(c, l + w * 3, y, seconds % 60 / 10, 0, scale, 1, 255);
		drawDigits(c, l + w * 4, y, seconds % 10, 0, scale, 1, 255);
	}

	public static void setTextSize(int size){
		paint.setTextSize(size);
	}

	static void text(Canvas c, int x, float y, String s, int color, int align){
		paint.setColor(color);
		// These codes differ from the bitmap anchors: here 1 is right and 2 is centre.
		paint.setTextAlign(align == 1 ? Paint.Align.RIGHT : align == 2 ? Paint.Align.CENTER : Paint.Align.LEFT);
		c.drawText(s, x, y, paint);
	}

	public static void drawText(Canvas c, int x, int y, String s, int color, int align){
		text(c, x, y, s, color, align);
	}

	/** Lines split at '\n', lineHeight apart; centred when centre is set, else left. */
	public static void drawWrappedText(Canvas c, String s, int x, float y, int lineHeight, int color, boolean centre){
		// Every line uses the current text size and the shared paint.
		String[] lines = s.split("\n");
		for(int i = 0; i < lines.length; i ++) text(c, x, y + i * lineHeight, lines[i], color, centre ? 2 : 0);
	}

	/** Centred text at the given size and alpha; the set text size is kept. */
	public static void drawFadingText(Canvas c, int x, int y, String s, int color, int size, int alpha){
		float old = paint.getTextSize();
		paint.setTextSize(size);
		// alpha replaces the colour's own alpha byte.
		text(c, x, y, s, (alpha << 24) | (color & 0xFFFFFF), 2);
		// The size is restored so the caller's setTextSize still holds.
		paint.setTextSize(old);
	}

	/** The first count chars of text, wrapped at width px and at '\n'. */
	public static void drawTypedText(Canvas c, char[] text, int count, int x, int y, int width, int lineHeight, int color){
		int start = 0, line = 0;
		// count is clamped to the array, so a count past the end draws all of it.
		count = Math.min(count, text.length);
		// For "ab\ncd" at ample width this draws "ab", then "cd"; a leading '\n' gives an empty
		// first line.
		while(start < count){
			// breakText returns how many chars from start fit in width px.
			int end = start + paint.breakText(text, start, count - start, width, null);
			// A '\n' inside the fitted span ends the line there.
			for(int i = start; i < end; i ++) if(text[i] == '\n'){ end = i; break; }
			// If nothing fits, one char is taken anyway so the loop always advances.
			if(end == start && text[start] != '\n') end ++;
			text(c, x, y + line * lineHeight, new String(text, start, end - start), color, 0);
			// The '\n' that ended a line is skipped, so it is not drawn at the start of the next
			// line.
			start = end < count && text[end] == '\n' ? end + 1 : end;
			line ++;
		}
	}

	/** Text wrapped at 520 px in colour, with an outline in outline and a shadow in shadow. */
	public static void drawHighlightText(Canvas c, char[] text, int x, int y, int size, int color, int outline, int shadow){
		float old = paint.getTextSize();
		paint.setTextSize(size);
		// Drawn in this order so the fill sits on the outline and both sit over the shadow, which
		// is offset 2 px.
		drawTypedText(c, text, text.length, x + 2, y + 2, 520, size + 8, shadow);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		drawTypedText(c, text, text.length, x, y, 520, size + 8, outline);
		// The style goes back to FILL, which the other text calls draw with.
		paint.setStyle(Paint.Style.FILL);
		drawTypedText(c, text, text.length, x, y, 520, size + 8, color);
		paint.setTextSize(old);
	}

	public static void fillRect(Canvas c, int x, int y, int w, int h, int color){
		paint.setColor(color);
		c.drawRect(x, y, x + w, y + h, paint);
	}

	public static void fillRect(Canvas c, int x, int y, int w, int h, int color, int alpha){
		// Alpha 180 on 0xFF000000 gives 0xB4000000.
		fillRect(c, x, y, w, h, (alpha << 24) | (color & 0xFFFFFF));
	}

	/** Filled box with a light 3 px frame. */
	public static void drawPanel(Canvas c, int x, int y, int w, int h, int color){
		fillRect(c, x, y, w, h, 0xFFDDDDDD);
		// The inner fill is inset 3 px on each side, so w and h must be above 6 for it to show.
		fillRect(c, x + 3, y + 3, w - 6, h - 6, color);
	}

	/** Only clips; callers save and restore the canvas. */
	public static void clipRect(Canvas c, int x, int y, int w, int h){
		c.clipRect(x, y, x + w, y + h);
	}

	/** The sliding banner: a dark strip with BaseView.v_message centred at (x, y). */
	public static void drawBanner(Canvas c, int x, int y){
		// The strip is baseAreaWidth wide and 60 tall, centred on (x, y).
		fillRect(c, x - BaseView.baseAreaWidth / 2, y - 30, BaseView.baseAreaWidth, 60, 0xFF000000, 180);
		setTextSize(30);
		// Colour -1 is opaque white; the y + 10 offset puts the text baseline just below the
		// centre.
		if(BaseView.v_message != null) text(c, x, y + 10, BaseView.v_message, -1, 2);
	}

	/**
	 * Popup pendingIndex (a g_popupMessages line) over a dim screen. Type 1 (popupKind) has
	 * confirm and cancel buttons on frameRects 52 and 53, other types one button on rect 54.
	 */
	public static void drawPopup(Canvas c){
		int x = BaseView.popupOriginX, y = BaseView.popupOriginY;
		// Dims the whole screen with black at alpha 150 before the panel is drawn.
		fillRect(c, 0, 0, MMain.screenWidth, MMain.screenHeight, 0xFF000000, 150);
		drawImage(c, x, y, BaseView.icons[43], 1.7F, 0, 0);
		setTextSize(28);
		drawWrappedText(c, BaseView.g_popupMessages[BaseView.pendingIndex], x, y - 80, 36, -1, true);
		if(BaseView.popupKind == 1){
			drawImage(c, x - 160, y + 160, BaseView.icons[49], 0, 0);
			drawImage(c, x + 160, y + 160, BaseView.icons[50], 0, 0);
		}else{
			drawImage(c, x, y + 160, BaseView.icons[49], 0, 0);
		}
	}

	/** Dims the scene and shows the pause caption. */
	public static void drawPauseOverlay(Canvas c){
		fillRect(c, 0, 0, MMain.screenWidth, MMain.screenHeight, 0xFF000000, 160);
		setTextSize(40);
		text(c, BaseView.popupOriginX, BaseView.popupOriginY, "PAUSE", -1, 2);
	}
}
