/*
 * Runs the title screen, the main menu with its sliding panels, and three scripted story scenes,
 * all in one view: sceneMode picks the scene and phase picks which panel is open. onSelect chooses
 * the starting scene and sets up effect sprites and bottom-bar slots. onPreUpdate runs once per
 * tick and advances timers, actor movement, network replies and the panel slide. drawContent
 * paints whatever state that leaves. onTouchEvent and onKeyCode turn input into state changes, and
 * many touches are passed to onKeyCode as codes 8, 9, BACK or MENU. A menu choice only takes
 * effect when the panel finishes its closing slide, so input sets slideDir and the tick loop
 * commits the choice.
 */
package com.melnetix.nakedking_orcVer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields used here but not declared, such as popupOriginX, popupOriginY, baseAreaWidth,
 * baseAreaHeight, currentText, paused, dataPending and popupItems, are inherited. They place every
 * element on screen and carry network replies into onPreUpdate.
 */
public class StageScene extends GameView
{
	/**
	 * Number of Sprite2 effect slots that onSelect allocates and that onPreUpdate and drawContent
	 * walk each tick. Slot i uses image i % 3 of the three loaded effect frames.
	 */
	static final int SPRITE_COUNT = 30;

	static final byte FLAG_H = 0;
	static final byte FLAG_I = 1;
	static final byte FLAG_J = 2;
	static final byte FLAG_K = 3;
	static final byte FLAG_L = 4;
	static final byte CODE_M = 0;
	static final byte CODE_N = 1;
	static final byte CODE_O = 2;
	static final byte CODE_P = 3;
	static final byte CODE_Q = 4;
	static final byte CODE_R = 5;
	static final byte CODE_S = 6;
	static final byte CODE_T = 7;
	static final byte CODE_U = 8;
	static final byte CODE_V = 9;
	static final byte CODE_W = 0;
	static final byte TYPE_S = 0;
	static final byte TYPE_T = 1;
	static final byte TYPE_U = 2;
	static final byte MODE_AA = 1;
	static final byte MODE_AB = 2;
	static final byte MODE_AC = 3;
	static final byte MODE_AD = 0;
	static final byte MODE_AE = 1;
	static final byte MODE_AF = 2;
	static final int LIMIT_AG = 6;
	static final byte KIND_BD = 0;
	static final byte KIND_BE = 1;
	static final byte KIND_BM = 0;
	static final byte KIND_BN = 1;
	static final byte[] BYTE_TABLE = { 0, 1, 3, 4 };

	/**
	 * One flag per bottom-bar button. Button i is drawn at popupOriginX + i * 150 and hit-tested
	 * by shifting the touch x back by i * 150, so the draw and touch code must keep the same
	 * spacing. A disabled button is hidden but still swallows the touch.
	 */
	boolean[] slotEnabled = new boolean[5];
	String copyright = "Copyright(c)2012~2020.EXAMPLESOFT. All rights reserved.";

	/**
	 * Lines of the current story scene, chosen by loadStoryScene and indexed by dialogIndex.
	 * Scenes 2 and 3 step through it by timer or key, and scene 4 by key.
	 */
	String[] dialogLines;
	Bitmap[] bitmaps;
	/**
	 * Actors on screen. The menu scenes always hold six. Story scenes hold monsterCount, which is
	 * why the story draw loops are bounded by monsterCount and not by 6.
	 */
	AnimatedSprite[] animSprites;
	/**
	 * Temporary frame set used while building actors. It is set to null after each actor batch so
	 * only the actors keep the frames.
	 */
	Sprite[] spriteSet;
	Sprite2[] sprites;
	Bitmap[] sprite2Frames;
	BattleUnit[] battleUnits;
	/**
	 * Entries parsed from the post-list reply, four ints each. The index in this array is also the
	 * row index used for drawing and touch.
	 */
	ShopItem[] postEntries;

	Bitmap[] backgrounds;
	Bitmap dialogBackdrop;
	Bitmap[] gaugeBitmaps;
	Bitmap[] rowBitmaps;
	Bitmap[] cardBitmaps;
	Bitmap[] iconBitmaps;
	Bitmap[] uiBitmaps;
	Bitmap[] extraBitmaps;
	Bitmap[] marks;
	Bitmap[] blankBitmaps;
	Bitmap bitmapT;
	Bitmap bitmapU;
	Bitmap bitmapV;
	Bitmap bitmapW;
	Bitmap bitmapX;
	Bitmap bitmapY;
	Bitmap bitmapZ;

	Bitmap[] titleBitmaps;
	Bitmap[] buildBitmaps;
	Bitmap[] itemBitmaps;
	int introStep;
	/**
	 * Ramps toward identity(70) while scrolling is true and decays to 0 otherwise. Both updates
	 * run in onPreUpdate.
	 */
	int glowLevel;
	int pendingOffset;
	/**
	 * Vertical offset of the title banner. drawContent sets it from a fixed frameTick timeline and
	 * then makes it bob by one pixel per frame.
	 */
	int bannerY = 0;

	int selectedItem;

	/**
	 * Focus flags for the two main-menu rows. initScene and onSelect leave exactly one entry true.
	 * Tapping the focused row confirms it, and tapping the other row only moves the focus.
	 */
	boolean[] menuFocus = { true, false };
	boolean[] tabFocus = { true, false, false };
	boolean[] subFocus = { false, true, false };
	boolean[] optionFocus = { true, false, false, false };
	boolean[] shopFocus = { true, false, false };
	/**
	 * True only while onTouchEvent is processing a touch.
	 */
	boolean touching = false;

	byte[] rawBytes;
	char[] dialogChars;

	/**
	 * Screen-shake counter. Zero means no shake. Once set to 1 it counts up once per drawn frame
	 * and drops back to 0 after 10, and odd values offset the backgrounds.
	 */
	int shakeTimer;
	int spawnX;
	int selectedMenu;
	int menuCount;
	int subMenuCount;
	/**
	 * Ticks since the current scene started. onPreUpdate increments it, and initScene and
	 * loadStoryScene reset it. The title intro, banner drop and walk cycles are all keyed to it.
	 */
	int frameTick;
	int dialogIndex;
	/**
	 * Number of characters of dialogChars revealed so far. It grows by one per tick while
	 * textState is 1, and a key press can jump it to the full length.
	 */
	int charsShown;
	/**
	 * Parsed save reply, or null. While it is null the options panel shows settings. When it is
	 * set, the panel shows a preview: [0] kind, [1] a counter shown +1, [2..10] unit ids, [11..19]
	 * their levels, [20] stage coded as tens and ones, [22..27] hero flags, [28..33] hero levels.
	 */
	int[] saveData;
	/**
	 * Construction progress in ticks, from 0 to 100, counted only while buildState is 1.
	 */
	int buildTimer;
	/**
	 * 0 while the build panel waits for a command, 1 while construction is running.
	 */
	byte buildState;
	/**
	 * Which stage map is shown: 0 for the area map, 1 for the six-node boss map.
	 */
	byte battleMode;
	/**
	 * Story text stage. 0 means before the text starts, 1 means typing and waiting for input, 2
	 * means the text is done and the closing action runs.
	 */
	byte textState;
	/**
	 * Code passed to gameInstance.setLanguage when popup 21 is confirmed. The two option buttons
	 * set it to 2 or 3.
	 */
	byte pendingCode;

	boolean scrolling;
	boolean savePending;
	/**
	 * True while the area map shows the stage grid of the selected area in place of only the area
	 * nodes.
	 */
	boolean inDetail;

	/**
	 * 0 is the title intro and 1 is the menu with its sliding panel. 2, 3 and 4 are the story
	 * scenes that loadStoryScene builds for steps 0, 1 and 2.
	 */
	byte sceneMode;
	/**
	 * Open panel. 0 is the main menu, 1 mode select, 2 difficulty, 3 help tabs, 4 options or save
	 * preview, 5 message box, 6 post list, 7 stage map, 8 build and 9 shop packs. The close button
	 * and BACK both return to 0.
	 */
	byte phase;
	/**
	 * Panel slide state. -1 means idle, 0 means opening and 1 means closing. When a close
	 * finishes, onPreUpdate commits selectedMenu, selectedIndex or selectedSub.
	 */
	byte slideDir;
	int stageScroll;
	int selectedIndex;
	int selectedSub;
	int selectedStage;
	/**
	 * Number of nonzero entries in GameData.g_missionR, counted when the map opens. Drawing and
	 * touch both cap it at seven nodes.
	 */
	int stageCount;

	/**
	 * Id of the actor sprite most recently loaded by initScene.
	 */
	int monsterId;
	boolean firstSpawn;

	/**
	 * Full opened height of the menu panel, in pixels. panelOffset is the current clipped height
	 * as it slides between about -panelMax / 4 and panelMax.
	 */
	int panelMax;
	int panelOffset;
	int spareX;
	int spareY;
	int lastSelection;
	/**
	 * Selected help tab, 0 to 2. Each tab keeps its own page index in itemIndex, monsterIndex or
	 * hintIndex.
	 */
	int menuTab;
	boolean flagAh;
	int lastMonsterId;

	byte flagAn;
	byte unusedByte;
	int monsterIndex;
	int hintIndex;

	byte flagAo;
	byte flagAp;
	byte flagAq;
	int itemIndex;
	/**
	 * Working copy of MMain.v_exp taken when the build panel opens. All build checks and displays
	 * use this copy.
	 */
	int goldValue;
	/**
	 * The first four ints of the post reply. They mirror entry 0 and are set before the entry
	 * count is known.
	 */
	int postType;
	int postArg1;
	int postArg2;
	int postArg3;
	int postCount;
	/**
	 * Row whose claim request (mode 11) is in flight. The reply handler applies
	 * postEntries[postIndex] when the server answers "1".
	 */
	int postIndex;
	/**
	 * Actor count of the current story scene, set by loadStoryScene before the actor array is
	 * sized.
	 */
	int monsterCount;
	/**
	 * Story-scene clock. It drives subtitle timing, curtain and letterbox animation, and the delay
	 * before a scene ends.
	 */
	int sceneTimer;

	public StageScene(Context context)
	{
		super(context);
	}

// 서버 응답(getpost) 파싱
	private void loadPostData()
	{
		// Reset before parsing. If parsing fails, the post panel (phase 6) still opens, with an
		// empty list and postType -1.
		postType = -1;
		phase = 6;
		postEntries = null;
		postCount = 0;
		try
		{
			JSONObject jsonObject = new JSONObject(currentText);
			JSONArray jsonArray = jsonObject.getJSONArray("getpost");
			postType = jsonArray.getInt(0);
			postArg1 = jsonArray.getInt(1);
			postArg2 = jsonArray.getInt(2);
			postArg3 = jsonArray.getInt(3);
			// The reply array is flat, and every four ints make one entry. Integer division drops
			// any trailing partial group, so 10 ints give 2 entries. An array shorter than 4 ints
			// throws before the count is set, leaving 0 entries.
			postCount = jsonArray.length() / 4;
			if (postCount > 0)
			{
				postEntries = new ShopItem[postCount];
				for (int nIdx = 0; nIdx < postCount; nIdx++)
				{
					// Each entry keeps its row number nIdx, which drawContent and the claim touch
					// handler rely on for row positions.
					postEntries[nIdx] = new ShopItem(jsonArray.getInt(nIdx * 4), jsonArray.getInt(nIdx * 4 + 1),
							jsonArray.getInt(nIdx * 4 + 2), jsonArray.getInt(nIdx * 4 + 3), nIdx);
				}
			}
		}
		catch (Exception e)
		{
			// A parse failure is only printed. Fields already assigned before the failure keep
			// their new values.
			System.out.println(e);
		}
	}

	/**
	 * Opens the options panel, but only from the main menu. Clearing saveData makes the panel show
	 * settings and not an earlier save preview.
	 */
	private void openOptions()
	{
		if (phase == 0)
		{
			phase = 4;
			saveData = null;
			shakeTimer = 0;
		}
	}

	private void showCredits()
	{
		// Switches to the message-box panel, which shows MMain.detailMessage. Unlike the other
		// openers, it does not require phase 0.
		phase = 5;
	}

	/**
	 * Opens the shop-pack panel, but only from the main menu.
	 */
	private void openShop()
	{
		if (phase == 0)
		{
			phase = 9;
		}
	}

// 서버 응답(load) 파싱
	private void loadSaveData()
	{
		saveData = null;
		try
		{
			// The array is allocated before parsing and that allocation cannot throw. A failed or
			// partial parse therefore leaves a non-null array with zeros in the unfilled slots,
			// and the options panel shows it as a preview. A reply longer than 34 ints throws on
			// index 34 and keeps the first 34.
			saveData = new int[34];
			JSONObject jsonObject = new JSONObject(currentText);
			JSONArray jsonArray = jsonObject.getJSONArray("load");
			int nLen = jsonArray.length();
			for (int nIdx = 0; nIdx < nLen; nIdx++)
			{
				saveData[nIdx] = jsonArray.getInt(nIdx);
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	/**
	 * Opens the help panel from the main menu only. All tab and page indices are reset, and the
	 * monster images are loaded on every open.
	 */
	public void openHelp()
	{
		if (phase == 0)
		{
			phase = 3;
			menuTab = 0;
			itemIndex = 0;
			monsterIndex = 0;
			hintIndex = 0;
			itemBitmaps = MMain.loadImages(SpriteTables.monsterFrames);
		}
	}

	/**
	 * Builds story scene step 0, 1 or 2 from scratch. It resets the text state, timers and
	 * frameTick so the scene script restarts, and drops the title images and previous frame set
	 * before loading new art. Step 0 becomes sceneMode 2 with two actors, step 1 becomes sceneMode
	 * 3 with one, and step 2 becomes sceneMode 4 with six.
	 */
	public void loadStoryScene(byte step)
	{
		textState = 0;
		dialogIndex = 0;
		sceneTimer = 0;
		spriteSet = null;
		titleBitmaps = null;
		System.gc();
		frameTick = 0;
		if (step == 0)
		{
			sceneMode = 2;
			dialogLines = g_dialog_0;
			monsterCount = 2;
		}
		else if (step == 1)
		{
			sceneMode = 3;
			monsterCount = 1;
			dialogLines = g_dialog_1;
		}
		else if (step == 2)
		{
			sceneMode = 4;
			monsterCount = 6;
			dialogLines = g_dialog_2;
		}
		// Sized after the branches above so every scene's actor loops can use monsterCount as
		// their bound.
		animSprites = new AnimatedSprite[monsterCount];
		backgrounds = new Bitmap[2];
		if (step == 0)
		{
			for (int nIdx = 0; nIdx < 2; nIdx++)
			{
				backgrounds[nIdx] = MMain.loadBitmap(SpriteTables.bgMapFrames[6][nIdx]);
			}
			dialogBackdrop = MMain.loadBitmap("mon_m61_1");
			spriteSet = MMain.loadSpriteFrames("mon_m1_", GameData.monsterFrameCounts[1], 6);
			animSprites[0] = new AnimatedSprite(spriteSet, true);
			animSprites[0].setFrame(0);
			// Actor 0 starts 300 px left of centre and actor 1 at the right edge of the view.
			// onPreUpdate moves them according to dialogIndex.
			animSprites[0].setOffsetX(popupOriginX - 300);
			animSprites[0].setOffsetY(GameConstants.GROUND_Y);
			spriteSet = MMain.loadSpriteFrames("mon_m22_", GameData.monsterFrameCounts[22], 6);
			animSprites[1] = new AnimatedSprite(spriteSet, true);
			animSprites[1].setFrame(0);
			animSprites[1].setOffsetX(MMain.viewWidth);
			animSprites[1].setOffsetY(GameConstants.GROUND_Y);
		}
		else if (step == 1)
		{
			for (int nIdx = 0; nIdx < 2; nIdx++)
			{
				backgrounds[nIdx] = MMain.loadBitmap(SpriteTables.bgMapFrames[7][nIdx]);
			}
			dialogBackdrop = MMain.loadBitmap("mon_m61_0");
			spriteSet = MMain.loadSpriteFrames("mon_m1_", GameData.monsterFrameCounts[1], 2);
			spawnX = popupOriginX + baseAreaWidth / 4;
			// The single actor starts unflipped at x = -100. In textState 0, onPreUpdate walks it
			// right 10 px per tick for 40 ticks, to about x = 300.
			animSprites[0] = new AnimatedSprite(spriteSet, false);
			animSprites[0].setOffsetX(-100);
			animSprites[0].setOffsetY(GameConstants.GROUND_Y);
		}
		else if (step == 2)
		{
			for (int nIdx = 0; nIdx < 2; nIdx++)
			{
				backgrounds[nIdx] = MMain.loadBitmap(SpriteTables.bgMapFrames[6][nIdx]);
			}
			spriteSet = MMain.loadSpriteFrames("mon_m62_", GameData.monsterFrameCounts[62], 2);
			animSprites[0] = new AnimatedSprite(spriteSet, true);
			animSprites[0].setFrame(0);
			animSprites[0].setOffsetX(0);
			animSprites[0].setOffsetY(GameConstants.GROUND_Y);
			spriteSet = MMain.loadSpriteFrames("mon_m1_", GameData.monsterFrameCounts[1], 2);
			// Actors 1 to 5 are lined up off-screen left, 100 px apart: nIdx 1 is at -300 and nIdx
			// 5 at -700. Actor 0 is a different sprite placed at x = 0.
			for (int nIdx = 1; nIdx < monsterCount; nIdx++)
			{
				spawnX = -200 - nIdx * 100;
				animSprites[nIdx] = new AnimatedSprite(spriteSet, true);
				animSprites[nIdx].setOffsetX(spawnX);
				animSprites[nIdx].setOffsetY(GameConstants.GROUND_Y);
			}
		}
		// The actors above were built from this frame set, so the field reference is dropped here.
		spriteSet = null;
		System.gc();
	}

	/**
	 * Entry point when the view is shown. actionGroup -1 is a fresh start: the intro focuses row 0
	 * for a new player and row 1 for a returning one. 0 plays story step 1, 1 sends a progress
	 * upload and plays the ending, and 2 returns to the menu, uploading when progress is past 9.
	 */
	@Override
	public void onSelect(int actionGroup)
	{
		// Focus is reset to row 0 here. initScene, when it is called, then moves it to its own
		// menuIndex.
		selectedMenu = 0;
		for (int nIdx = 0; nIdx < menuFocus.length; nIdx++)
		{
			menuFocus[nIdx] = false;
		}
		menuFocus[selectedMenu] = true;
		menuCount = 2;
		subMenuCount = 3;
		GameView.resetPopups();
		if (actionGroup == -1)
		{
			if (MMain.stageProgress == 0)
			{
				initScene(0);
			}
			else
			{
				initScene(1);
				// Popup 4 shows only when uploadPending was already set. The flag is then forced
				// on and stored, and only an upload reply of "1" clears it.
				if (MMain.uploadPending)
				{
					// For a returning player, popup 4 opens only if an upload was already pending
					// from an earlier session.
					showPopup(4, (byte)0);
				}
				MMain.uploadPending = true;
				writeOptions(true);
			}
		}
		else if (actionGroup == 0)
		{
			loadStoryScene((byte)1);
		}
		else if (actionGroup == 1)
		{
			// Mode 12 is the progress upload. onPreUpdate clears MMain.uploadPending when the
			// reply is "1" and abandons the wait silently after 10 ticks.
			gameInstance.startRequest((byte)12, new String[]{ null, null, null });
			loadStoryScene((byte)2);
		}
		else if (actionGroup == 2)
		{
			initScene(1);
			if (MMain.stageProgress > 9)
			{
				gameInstance.startRequest((byte)12, new String[]{ null, null, null });
			}
		}
		// Effect sprites are rebuilt on every entry, each with one of the three loaded frames in
		// rotation.
		sprites = new Sprite2[SPRITE_COUNT];
		sprite2Frames = MMain.loadImages(SpriteTables.effectFrames, 14, 3);
		for (int nIdx = 0; nIdx < SPRITE_COUNT; nIdx++)
		{
			sprites[nIdx] = new Sprite2(sprite2Frames[nIdx % 3], (byte)7);
		}
		for (int nIdx = 0; nIdx < slotEnabled.length; nIdx++)
		{
			slotEnabled[nIdx] = false;
		}
		// Buttons 2 and 4 are always available. Button 3 unlocks after any progress, and buttons 0
		// and 1 unlock at progress 10 or more.
		slotEnabled[2] = true;
		slotEnabled[4] = true;
		if (MMain.stageProgress > 0)
		{
			slotEnabled[3] = true;
			if (MMain.stageProgress > 9)
			{
				slotEnabled[0] = true;
				slotEnabled[1] = true;
			}
		}
		soundManager.playMusicIfEnabled(0, true, 0.5F);
	}

	@Override
	public void drawContent(Canvas canvas)
	{
		// The intro (0) and the menu (1) share the backdrop, actors, bottom bar and popups. Only
		// mode 1 adds the sliding panel.
		if (sceneMode == 1 || sceneMode == 0)
		{
			Draw.fillRect(canvas, baseAreaLeft, viewTop, baseAreaWidth, baseAreaHeight, -4337912);
			if (backgrounds != null)
			{
				// The shake counter advances per drawn frame, not per tick. From 1 it reaches 11
				// and resets to 0, and each odd value lifts the upper background 10 px and drops
				// the lower one 3 px.
				if (shakeTimer > 0)
				{
					shakeTimer = shakeTimer + 1;
					if (shakeTimer > 10)
					{
						shakeTimer = 0;
					}
				}
				Draw.drawImage(canvas, popupOriginX, viewTop - shakeTimer % 2 * 10, backgrounds[0], 2.0F, 2, 1);
				Draw.drawImage(canvas, popupOriginX, viewTop - shakeTimer % 2 * 10, backgrounds[0], 2.0F, 1, 1);
				Draw.drawImage(canvas, popupOriginX, shakeTimer % 2 * 3 + (viewTop + baseAreaHeight), backgrounds[1], 2.0F, 2, 2);
				Draw.drawImage(canvas, popupOriginX, shakeTimer % 2 * 3 + (viewTop + baseAreaHeight), backgrounds[1], 2.0F, 1, 2);
			}
			if (phase == 0)
			{
				// icons[53] appears only while no panel is open.
				Draw.drawImage(canvas, popupOriginX - 630, popupOriginY - 350, icons[53], 1, 1);
			}

			// Banner timeline: at tick 11 it starts half a screen up, at 12 it lands at 0, and at
			// 13 to 15 it bounces to -30, -20 and 10. From tick 21 it moves 1 px per frame, up
			// while frameTick % 10 < 5 and down otherwise.
			if (frameTick > 10)
			{
				if (frameTick == 11)
				{
					bannerY = -baseAreaHeight / 2;
				}
				else if (frameTick == 12)
				{
					bannerY = 0;
				}
				else if (frameTick == 13)
				{
					bannerY = -30;
				}
				else if (frameTick == 14)
				{
					bannerY = -20;
				}
				else if (frameTick == 15)
				{
					bannerY = 10;
				}
				if (frameTick > 20)
				{
					bannerY = (frameTick % 10 < 5) ? bannerY - 1 : bannerY + 1;
				}
				if (titleBitmaps != null)
				{
					Draw.drawImage(canvas, popupOriginX - frameTick / 5 % 3, popupOriginY - frameTick / 4 % 3 + bannerY, titleBitmaps[0], 0, 2);
					// The second title image falls into place: at tick 11 it is 180 px above, at
					// tick 20 it has moved 20 px per tick to 0, and it stays at 0 after tick 20.
					int nDropY = (frameTick > 20) ? 0 : (frameTick - 10) * 20 - 200;
					Draw.drawImage(canvas, popupOriginX - frameTick / 5 % 3, popupOriginY - frameTick / 4 % 3 + bannerY + nDropY, titleBitmaps[(MMain.isKorean ? 1 : 2)], 0, 1);
				}
			}

			// The fixed bound of 6 matches the six actors that initScene creates for these two
			// modes.
			for (int nIdx = 0; nIdx < 6; nIdx++)
			{
				if (animSprites != null && animSprites[nIdx] != null)
				{
					animSprites[nIdx].draw(canvas);
				}
			}
			if (sceneMode == 1)
			{
				// The panel is clipped to a band panelOffset tall centred on popupOriginY, so it
				// seems to unroll as panelOffset grows. The two end caps are drawn after the
				// restore at ±panelOffset / 2.
				canvas.save();
				Draw.clipRect(canvas, popupOriginX - 250, popupOriginY - panelOffset / 2, 500, panelOffset);
				if (uiBitmaps != null)
				{
					Draw.drawImage(canvas, popupOriginX, popupOriginY, uiBitmaps[0], 0, 0);
				}
				if (phase == 0)
				{
					for (int nIdx = 0; nIdx < menuCount; nIdx++)
					{
						if (menuFocus[nIdx])
						{
							// Rows are 130 px apart, starting 90 px above centre. Row n uses
							// uiBitmaps[2n+4] when focused and [2n+3] when not, so row 0 uses 4 or
							// 3 and row 1 uses 6 or 5. The side arrows jitter by frameTick % 5.
							Draw.drawImage(canvas, popupOriginX, 130 * nIdx + (popupOriginY - 90), uiBitmaps[nIdx * 2 + 3 + 1], 0, 0);
							Draw.drawImage(canvas, frameTick % 5 + (popupOriginX - 250 + 10), 130 * nIdx + (popupOriginY - 90), uiBitmaps[13], 2.0F, 1, 0);
							Draw.drawImage(canvas, popupOriginX + 250 - 10 - frameTick % 5, 130 * nIdx + (popupOriginY - 90), uiBitmaps[14], 2.0F, 2, 0);
						}
						else
						{
							Draw.drawImage(canvas, popupOriginX, 130 * nIdx + (popupOriginY - 90), uiBitmaps[nIdx * 2 + 3], 0, 0);
						}
					}
				}
				else if (phase == 1)
				{
					for (int nIdx = 0; nIdx < subMenuCount; nIdx++)
					{
						if (nIdx == 0)
						{
							Draw.drawImage(canvas, popupOriginX, popupOriginY - 100, rowBitmaps[3], 0, 0);
						}
						else if (nIdx == 1)
						{
							// Rows 1 and 2 switch to their unlocked images at progress 21 and
							// above 99. These are the same thresholds the touch handler checks.
							if (MMain.stageProgress >= 21)
							{
								Draw.drawImage(canvas, popupOriginX, popupOriginY, rowBitmaps[4], 0, 0);
							}
							else
							{
								Draw.drawImage(canvas, popupOriginX, popupOriginY, rowBitmaps[1], 0, 0);
							}
						}
						else if (nIdx == 2)
						{
							if (MMain.stageProgress > 99)
							{
								Draw.drawImage(canvas, popupOriginX, popupOriginY + 100, rowBitmaps[5], 0, 0);
							}
							else
							{
								Draw.drawImage(canvas, popupOriginX, popupOriginY + 100, rowBitmaps[2], 0, 0);
							}
						}
						if (selectedIndex == nIdx)
						{
							if (uiBitmaps != null)
							{
								Draw.drawImage(canvas, frameTick % 5 + (popupOriginX - 250 + 10), 100 * nIdx + (popupOriginY - 100), uiBitmaps[13], 1, 0);
							}
							if (uiBitmaps != null)
							{
								Draw.drawImage(canvas, popupOriginX + 250 - 10 - frameTick % 5, 100 * nIdx + (popupOriginY - 100), uiBitmaps[14], 2, 0);
							}
						}
					}
				}
				else if (phase == 2)
				{
					// Difficulty rows share the panel height: 400 / 3 gives 133 px per row, with
					// row 0 at 133 px above centre. The selected row uses rowBitmaps[n+9], the
					// others [n+6].
					int nY = panelMax / subMenuCount;
					for (int nIdx = 0; nIdx < subMenuCount; nIdx++)
					{
						if (selectedSub == nIdx)
						{
							Draw.drawImage(canvas, popupOriginX, nY * nIdx + (popupOriginY - nY), rowBitmaps[nIdx + 9], 0, 0);
							Draw.drawImage(canvas, frameTick % 5 + (popupOriginX - 250 + 10), nY * nIdx + (popupOriginY - nY), uiBitmaps[13], 1, 0);
							Draw.drawImage(canvas, popupOriginX + 250 - 10 - frameTick % 5, nY * nIdx + (popupOriginY - nY), uiBitmaps[14], 2, 0);
						}
						else
						{
							Draw.drawImage(canvas, popupOriginX, nY * nIdx + (popupOriginY - nY), rowBitmaps[nIdx + 6], 0, 0);
						}
					}
				}
				canvas.restore();

				if (uiBitmaps != null)
				{
					Draw.drawImage(canvas, popupOriginX, popupOriginY - panelOffset / 2, uiBitmaps[1], 0, 2);
				}

				if (uiBitmaps != null)
				{
					Draw.drawImage(canvas, popupOriginX, panelOffset / 2 + popupOriginY, uiBitmaps[2], 0, 1);
				}
			}

			Draw.drawImage(canvas, popupOriginX - 550, baseAreaHeight - 50, uiBitmaps[17], 1.0F, 0, 0);
			Draw.drawImage(canvas, popupOriginX - 430, baseAreaHeight - 50, uiBitmaps[12], 1.0F, 0, 0);
			Draw.setTextSize(20);
			// Only enabled slots are drawn. Each slot's label comes from g_menu at the same index.
			for (int nIdx = 0; nIdx < 5; nIdx++)
			{
				if (slotEnabled[nIdx])
				{
					Draw.drawImage(canvas, nIdx * 150 + popupOriginX, baseAreaHeight - 70, uiBitmaps[nIdx + 18], 1.0F, 0, 0);
					Draw.drawImage(canvas, nIdx * 150 + popupOriginX, baseAreaHeight, uiBitmaps[23], 1.0F, 0, 2);
					Draw.drawText(canvas, nIdx * 150 + popupOriginX, baseAreaHeight - 10, g_menu[nIdx], -16128, 2);
				}
			}
			if (MMain.eventActive)
			{
				Draw.drawImage(canvas, popupOriginX + 600, frameCount % 10 + (baseAreaHeight - 100), uiBitmaps[30], 1.0F, 0, 2);
			}
			// The build hint pulses (scale 1.00 to 1.09 with frameCount) when the stored gold
			// covers the next level's cost of buildLevel * 50 + 150. At level 0 that is 150, at
			// level 3 it is 300.
			if (MMain.buildLevel < 4 && goldValue >= MMain.buildLevel * 50 + 150)
			{
				Draw.drawImage(canvas, popupOriginX + 450, baseAreaHeight - 60, icons[37], frameCount % 10 * 0.01F + 1.0F, 0, 2);
			}

			if (phase == 5)
			{
				Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[43], 1.5F, 0, 0);
				if (MMain.detailMessage != null)
				{
					Draw.drawHighlightText(canvas, MMain.detailMessage.toCharArray(), popupOriginX - 260, popupOriginY - 180, 26, -11331324, -4914491, -65536);
				}
				Draw.drawImage(canvas, popupOriginX, popupOriginY + 210, icons[(MMain.isKorean ? 49 : 47)], 0, 2);
			}
			else if (phase == 4)
			{
				Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[43], 1.5F, 0, 0);
				if (saveData == null)
				{
					int nY = popupOriginY - 180;
					// Each setting shows a larger lit icon when on and a gray icon when off.
					// Vibration is stored inverted, as vibrateOff.
					if (MMain.soundOn)
					{
						Draw.drawImage(canvas, popupOriginX - 200, nY + 50, optionIcons[0], 1.2F, 0, 0);
					}
					else
					{
						Draw.drawImageGray(canvas, popupOriginX - 200, nY + 50, optionIcons[0], 1.0F, 0, 0);
					}
					if (MMain.musicOn)
					{
						Draw.drawImage(canvas, popupOriginX, nY + 50, optionIcons[1], 1.2F, 0, 0);
					}
					else
					{
						Draw.drawImageGray(canvas, popupOriginX, nY + 50, optionIcons[1], 1.0F, 0, 0);
					}
					if (!MMain.vibrateOff)
					{
						Draw.drawImage(canvas, popupOriginX + 200, nY + 50, optionIcons[2], 1.2F, 0, 0);
					}
					else
					{
						Draw.drawImageGray(canvas, popupOriginX + 200, nY + 50, optionIcons[2], 1.0F, 0, 0);
					}
					Draw.setTextSize(22);
					for (int nIdx = 0; nIdx < 3; nIdx++)
					{
						Draw.drawText(canvas, nIdx * 200 + (popupOriginX - 200), nY + 30, optionTexts[nIdx + 12], -11337214, 2);
					}
					int nY1 = popupOriginY - 50;
					Draw.setTextSize(25);
					Draw.drawText(canvas, popupOriginX, nY1, optionTexts[0], -11337214, 2);
					Draw.setTextSize(22);
					Draw.drawImage(canvas, popupOriginX - 100, nY1 + 50, uiBitmaps[16], 1.0F, 0, 0);
					Draw.drawText(canvas, popupOriginX - 100, nY1 + 60, optionTexts[1], -1, 2);
					Draw.drawImage(canvas, popupOriginX + 100, nY1 + 50, uiBitmaps[16], 1.0F, 0, 0);
					Draw.drawText(canvas, popupOriginX + 100, nY1 + 60, optionTexts[2], -1, 2);
					int nY2 = popupOriginY + 100;
					Draw.setTextSize(25);
					Draw.drawText(canvas, popupOriginX, nY2, optionTexts[9], -11337214, 2);
					Draw.setTextSize(22);
					Draw.drawImage(canvas, popupOriginX, nY2 + 50, uiBitmaps[16], 1.0F, 0, 0);
					Draw.drawText(canvas, popupOriginX, nY2 + 60, optionTexts[3], -1, 2);
				}
				else
				{
					Draw.setTextSize(26);
					Draw.drawText(canvas, popupOriginX, popupOriginY - 160, optionTexts[3], -11337214, 2);
					Draw.setTextSize(22);
					// The save kind selects the preview layout. 120 shows only the stage in [20],
					// as tens+1 "-" ones+1, so 23 shows "3-4". 0 shows only the first unit. 121
					// shows only heroes. 100 shows the [20] stage plus the full details. Any other
					// kind looks up its stage in GameData.stageTable.
					int nKind = saveData[0];
					if (nKind == 120)
					{
						Draw.drawText(canvas, popupOriginX, popupOriginY - 120, optionTexts[10] + (saveData[20] / 10 + 1) + "-" + (saveData[20] % 10 + 1), -9883646, 2);
					}
					else if (nKind == 0)
					{
						int nUnitId = saveData[2];
						if (nUnitId > 0)
						{
							int nUnitLevel = saveData[3];
							Draw.drawText(canvas, popupOriginX, popupOriginY - 100, g_unitName[nUnitId] + " Lv." + (nUnitLevel + 1), -9883646, 2);
						}
					}
					else if (nKind != 121)
					{
						if (nKind == 100)
						{
							Draw.drawText(canvas, popupOriginX - 160, popupOriginY - 120, optionTexts[10] + (saveData[20] / 10 + 1) + "-" + (saveData[20] % 10 + 1), -9883646, 0);
						}
						else
						{
							// stageTable has seven bytes per kind, and the first two are the
							// 0-based area and stage. Kind 5 reads bytes 35 and 36.
							byte nArea = GameData.stageTable[nKind * 7];
							byte nStage = GameData.stageTable[nKind * 7 + 1];
							Draw.drawText(canvas, popupOriginX - 160, popupOriginY - 120, optionTexts[5] + (nArea + 1) + "-" + (nStage + 1), -9883646, 0);
						}
						Draw.drawText(canvas, popupOriginX + 40, popupOriginY - 120, optionTexts[6] + (saveData[1] + 1), -9883646, 0);
						// Nine unit slots in a 3 × 3 grid, 230 px across and 35 px down. Ids are
						// in [2..10] and levels in [11..19], and a slot whose id is 0 or less is
						// skipped.
						for (int nIdx = 0; nIdx < 9; nIdx++)
						{
							int nX = nIdx % 3 * 230 + (popupOriginX - 300);
							int nY = nIdx / 3 * 35 + (popupOriginY - 80);
							int nUnitId = saveData[nIdx + 2];
							if (nUnitId > 0)
							{
								int nUnitLevel = saveData[nIdx + 11];
								Draw.drawText(canvas, nX, nY, g_unitName[nUnitId] + " Lv." + (nUnitLevel + 1), -9883646, 0);
							}
						}
						// Six hero slots in two rows of three. A hero is listed only when its flag
						// in [22..27] is positive, and its level comes from [28..33].
						for (int nIdx = 0; nIdx < 6; nIdx++)
						{
							int nX = nIdx % 3 * 200 + (popupOriginX - 300);
							int nY = nIdx / 3 * 35 + (popupOriginY + 60);
							if (saveData[nIdx + 22] > 0)
							{
								int nHeroLevel = saveData[nIdx + 28];
								Draw.drawText(canvas, nX, nY, g_hnames[nIdx] + " Lv." + (nHeroLevel + 1), -9883646, 0);
							}
						}
					}
					else
					{
						for (int nIdx = 0; nIdx < 6; nIdx++)
						{
							int nX = nIdx % 3 * 200 + (popupOriginX - 300);
							int nY = nIdx / 3 * 35 + (popupOriginY + 60);
							if (saveData[nIdx + 22] > 0)
							{
								int nHeroLevel = saveData[nIdx + 28];
								Draw.drawText(canvas, nX, nY, g_hnames[nIdx] + " Lv." + (nHeroLevel + 1), -9883646, 0);
							}
						}
					}
					Draw.setTextSize(22);
					Draw.drawImage(canvas, popupOriginX, popupOriginY + 150, uiBitmaps[16], 1.0F, 0, 0);
					Draw.drawText(canvas, popupOriginX, popupOriginY + 160, optionTexts[7], -1, 2);
				}
			}
			else if (phase == 6)
			{
				Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[43], 1.5F, 0, 0);
				Draw.drawImage(canvas, popupOriginX - 250, popupOriginY - 170, uiBitmaps[19], 1.0F, 0, 0);
				Draw.setTextSize(24);
				Draw.drawText(canvas, popupOriginX, popupOriginY - 150, postTexts[0], -11260640, 2);
				if (postEntries != null)
				{
					for (int nIdx = 0; nIdx < postCount; nIdx++)
					{
						// Rows are 70 px apart, the same step the claim touch handler subtracts
						// per row.
						Draw.drawImage(canvas, popupOriginX, nIdx * 70 + (popupOriginY - 50), uiBitmaps[24], 0, 2);
						postEntries[nIdx].draw(canvas);
					}
				}
				Draw.drawImage(canvas, popupOriginX, popupOriginY + 200, icons[(MMain.isKorean ? 49 : 47)], 0, 2);
			}
			else if (phase == 7)
			{
				Draw.fillRect(canvas, 0, 0, MMain.viewWidth, MMain.screenHeight, -16777216, 150);
				// The map is grayed while the stage grid is open over it.
				if (inDetail)
				{
					Draw.drawImageGray(canvas, popupOriginX, popupOriginY, mapImages[0], 2.0F, 0, 0);
				}
				else
				{
					Draw.drawImage(canvas, popupOriginX, popupOriginY, mapImages[0], 2.0F, 0, 0);
				}
				// The boss map always has six nodes. The area map shows one node per unlocked
				// area, at most seven.
				int nCount;
				if (battleMode == 1)
				{
					nCount = 6;
				}
				else
				{
					nCount = stageCount;
					if (nCount > 7)
					{
						nCount = 7;
					}
				}
				for (int nIdx = 0; nIdx < nCount; nIdx++)
				{
					if (mapImages != null)
					{
						if (battleMode == 1)
						{
							int nX = GameData.mapPositions[1][nIdx * 2] + popupOriginX;
							int nY = GameData.mapPositions[1][nIdx * 2 + 1] + popupOriginY;
							float scale = (selectedStage == nIdx) ? 1.2F : 1.0F;
							// A boss node counts as cleared when bossCleared is above its index.
							// For example, bossCleared 2 marks nodes 0 and 1.
							if (MMain.bossCleared > nIdx)
							{
								Draw.drawImage(canvas, nX, nY, mapImages[2], scale, 0, 0);
							}
							else
							{
								Draw.drawImage(canvas, nX, nY, mapImages[5], scale, 0, 0);
							}
							if (selectedStage == nIdx)
							{
								Draw.drawImage(canvas, nX, nY - 20, mapImages[4], 1.0F, 0, 0);
								Draw.drawText(canvas, nX, nY - 20, (nIdx + 1) + "." + stageNames[nIdx + 7], -11922678, 2);
								if (MMain.bossCleared > nIdx)
								{
									Draw.drawImage(canvas, nX, nY - 80, mapImages[12], 0, 0);
								}
							}
						}
						else
						{
							int nX = GameData.mapPositions[0][nIdx * 2] + popupOriginX;
							int nY = GameData.mapPositions[0][nIdx * 2 + 1] + popupOriginY;
							float scale = (selectedStage == nIdx) ? 1.2F : 1.0F;
							if (GameData.g_missionR[nIdx] > 0)
							{
								Draw.drawImage(canvas, nX, nY, mapImages[2], scale, 0, 0);
							}
							else
							{
								Draw.drawImage(canvas, nX, nY, mapImages[3], scale, 0, 0);
							}
							if (selectedStage == nIdx)
							{
								Draw.drawImage(canvas, nX, nY - 20, mapImages[4], 1.0F, 0, 0);
								Draw.drawText(canvas, nX, nY - 20, (nIdx + 1) + "." + stageNames[nIdx], -11922678, 2);
								// The badge above a cleared selected area is hidden while the grid
								// is open. Tapping the zone above the node opens the grid.
								if ((GameData.g_missionR[nIdx] > 0) && !inDetail)
								{
									Draw.drawImage(canvas, nX, nY - 80, mapImages[12], 0, 0);
								}
							}
						}
					}
				}
				// The two map toggles: the active map's button is drawn in colour with a 1.1 label
				// scale, the other in gray.
				if (battleMode == 0)
				{
					Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 160, mapImages[6], 1.0F, 0, 0);
					Draw.drawImageGray(canvas, popupOriginX + 250, popupOriginY + 230, mapImages[6], 1.0F, 0, 0);
					Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 160, mapImages[7], 1.1F, 0, 0);
					Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 230, mapImages[8], 1.0F, 0, 0);
				}
				else
				{
					Draw.drawImageGray(canvas, popupOriginX + 250, popupOriginY + 160, mapImages[6], 1.0F, 0, 0);
					Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 230, mapImages[6], 1.0F, 0, 0);
					Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 160, mapImages[7], 1.0F, 0, 0);
					Draw.drawImage(canvas, popupOriginX + 250, popupOriginY + 230, mapImages[8], 1.1F, 0, 0);
				}
				if (battleMode == 1)
				{
					Draw.drawImage(canvas, popupOriginX - 320, popupOriginY + 200, mapImages[11], 1.2F, 0, 0);
					// The boss icon is shown only for bosses already reached. It comes from
					// stageEnemies row selectedStage + 7, after the seven area rows.
					if (selectedStage <= MMain.bossCleared)
					{
						Draw.drawUnitIcon(canvas, GameData.stageEnemies[selectedStage + 7][0], popupOriginX - 320, popupOriginY + 170, 0.65F, false);
					}
					Draw.setTextSize(32);
					Draw.drawText(canvas, popupOriginX - 240, popupOriginY + 240, g_bossName[selectedStage], -5503792, 0);
				}
				else
				{
					for (int nIdx = 0; nIdx < GameData.stageEnemies[selectedStage].length; nIdx++)
					{
						Draw.drawImage(canvas, nIdx * 100 + (popupOriginX - 360), popupOriginY + 200, mapImages[11], 0, 0);
						Draw.drawUnitIcon(canvas, GameData.stageEnemies[selectedStage][nIdx], nIdx * 100 + (popupOriginX - 360), popupOriginY + 170, 0.65F, false);
					}
				}
				if (inDetail)
				{
					// Area 0 has 10 stages and every other area has 15, laid out in five columns
					// 170 px apart and rows 120 px apart. Star counts index stageStars from 0 for
					// area 0, and from (area-1) * 15 + 10 for the others. Area 2, stage 3 reads
					// entry 28.
					int nMax = (selectedStage == 0) ? 10 : 15;
					for (int nIdx = 0; nIdx < nMax; nIdx++)
					{
						int nX = nIdx % 5 * 170 + (popupOriginX - 340);
						int nY = nIdx / 5 * 120 + (popupOriginY - 200);
						Draw.drawImage(canvas, nX, nY, mapImages[9], 1.0F, 0, 0);
						Draw.drawNumber(canvas, nX + 10, nY + 20, nIdx + 1, 2, 1.0F, (byte)0);
						byte levelCount;
						if (selectedStage == 0)
						{
							levelCount = GameData.stageStars[nIdx];
						}
						else
						{
							levelCount = GameData.stageStars[(selectedStage - 1) * 15 + 10 + nIdx];
						}
						for (int nLevel = 0; nLevel < levelCount; nLevel++)
						{
							// Stars are 50 px apart and centred over the tile by shifting left
							// (count-1) * 25, so three stars sit at -50, 0 and +50.
							Draw.drawImage(canvas, nLevel * 50 + (nX - (levelCount - 1) * 25), nY - 40, icons[30], 0.7F, 0, 0);
						}
					}
				}
			}
			else if (phase == 8)
			{
				Draw.fillRect(canvas, 0, 0, MMain.viewWidth, MMain.screenHeight, -16777216, 150);
				Draw.drawImage(canvas, popupOriginX, popupOriginY, uiBitmaps[0], 1.1F, 0, 0);
				Draw.drawImage(canvas, popupOriginX, popupOriginY - 250, uiBitmaps[1], 0, 2);
				Draw.drawImage(canvas, popupOriginX, popupOriginY + 250, uiBitmaps[2], 0, 1);
				// Below the top level the current and next buildings are shown side by side. Each
				// shows (level+n) * 4 + 14 and (level+n) * 500 + 4000, so level 1 shows 18/4500
				// and 22/5000. Level 4 shows only the current one.
				if (MMain.buildLevel != 4)
				{
					for (int nIdx = 0; nIdx < 2; nIdx++)
					{
						if (buildBitmaps != null)
						{
							Draw.drawImage(canvas, 200 * nIdx + (popupOriginX - 100), popupOriginY - 230 + 30, buildBitmaps[0], 1.0F, 0, 1);
							Draw.drawImage(canvas, 200 * nIdx + (popupOriginX - 100), popupOriginY - 230 + 140, buildBitmaps[MMain.buildLevel + 1 + nIdx], 1.0F, 0, 2);
						}
						Draw.drawNumber(canvas, popupOriginX - 100 + 200 * nIdx - 20, popupOriginY - 230 + 200, (MMain.buildLevel + nIdx) * 4 + 14, 0, 0.5F, (byte)1);
						Draw.drawNumber(canvas, popupOriginX - 100 + 200 * nIdx - 20, popupOriginY - 230 + 230, (MMain.buildLevel + nIdx) * 500 + 4000, 0, 0.5F, (byte)1);
						Draw.drawImage(canvas, 200 * nIdx + (popupOriginX - 100), popupOriginY - 230 + 30 - 5, buildBitmaps[MMain.buildLevel + 6 + nIdx], 0.8F, 0, 2);
					}
					if (buildState == 1)
					{
						if (buildBitmaps != null && frameCount % 10 > 4)
						{
							Draw.drawImage(canvas, popupOriginX, popupOriginY - 230 + 60, buildBitmaps[11], 0, 0);
						}
						Draw.drawImage(canvas, popupOriginX, identity(60) + (popupOriginY - 230), buildBitmaps[11], 0, 0);
						// During construction the bar starts 100 px left of centre and is clipped
						// to the width MMain.percent(200, buildTimer, 100) returns. buildTimer
						// itself is printed underneath.
						int nProgress = MMain.percent(200, buildTimer, 100);
						Draw.drawImage(canvas, popupOriginX, popupOriginY + 60, buildBitmaps[12], 0, 1);
						if (nProgress > 0)
						{
							canvas.save();
							Draw.clipRect(canvas, popupOriginX - 100, popupOriginY + 64, nProgress, 12);
							Draw.drawImage(canvas, popupOriginX, popupOriginY + 64, buildBitmaps[14], 0, 1);
							canvas.restore();
						}
						Draw.drawNumber(canvas, popupOriginX, popupOriginY + 70, buildTimer, 0, 0.5F, (byte)2);
					}
					else if (buildState == 0)
					{
						Draw.drawImage(canvas, popupOriginX, popupOriginY - 230 + 80, buildBitmaps[11], 2.0F, 0, 0);
						// Idle state: the bar measures the stored gold against the gold cost. The
						// displayed costs, buildLevel * 50 + 150 gold and buildLevel * 300 + 400
						// of item 4, are the same formulas the touch check and onPreUpdate use.
						int nBar = MMain.percent(200, goldValue, MMain.buildLevel * 50 + 150);
						Draw.drawImage(canvas, popupOriginX, popupOriginY + 60, buildBitmaps[12], 0, 1);
						if (nBar > 0)
						{
							canvas.save();
							Draw.clipRect(canvas, popupOriginX - 100, popupOriginY + 60 + 4, nBar, 12);
							Draw.drawImage(canvas, popupOriginX, popupOriginY + 64, buildBitmaps[14], 0, 1);
							canvas.restore();
						}
						Draw.drawNumber(canvas, popupOriginX, popupOriginY + 70, goldValue, 0, 0.5F, (byte)2);
						Draw.drawImage(canvas, popupOriginX, popupOriginY + 60, icons[40], 0.4F, 1, 1);
						Draw.drawNumber(canvas, popupOriginX + 20, popupOriginY + 70, MMain.buildLevel * 50 + 150, 0, 0.5F, (byte)1);
						Draw.drawImage(canvas, popupOriginX - 40, popupOriginY + 230 - 110, icons[31], 0, 0);
						Draw.drawNumber(canvas, popupOriginX, popupOriginY + 230 - 110, MMain.buildLevel * 300 + 400, 1, 0.7F, (byte)1);
						Draw.drawImage(canvas, popupOriginX, popupOriginY + 230 - 50, buildBitmaps[13], 2.0F, 0, 0);
					}
				}
				else
				{
					Draw.drawImage(canvas, popupOriginX, popupOriginY - 230 + 30, buildBitmaps[0], 1.0F, 0, 1);
					Draw.drawImage(canvas, popupOriginX, popupOriginY - 230 + 140, buildBitmaps[MMain.buildLevel + 1], 1.0F, 0, 2);
					Draw.drawNumber(canvas, popupOriginX - 20, popupOriginY - 230 + 200, MMain.buildLevel * 4 + 14, 0, 0.5F, (byte)1);
					Draw.drawNumber(canvas, popupOriginX - 20, popupOriginY - 230 + 230, MMain.buildLevel * 500 + 4000, 0, 0.5F, (byte)1);
					Draw.drawImage(canvas, popupOriginX, popupOriginY - 230 + 30 - 5, buildBitmaps[MMain.buildLevel + 6], 0, 2);
				}
			}
			else if (phase == 3)
			{
				Draw.fillRect(canvas, 0, 0, MMain.viewWidth, MMain.screenHeight, -16777216, 150);
				Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[43], 1.8F, 0, 0);
				Draw.setTextSize(22);
				for (int nIdx = 0; nIdx < 3; nIdx++)
				{
					// The active tab is drawn in colour with a white label, the others gray.
					if (nIdx == menuTab)
					{
						Draw.drawImage(canvas, nIdx * 180 + (popupOriginX - 180), popupOriginY - 150, uiBitmaps[16], 0.9F, 0, 0);
						Draw.drawText(canvas, nIdx * 180 + (popupOriginX - 180), popupOriginY - 145, helpTexts[nIdx + 6], -1, 2);
					}
					else
					{
						Draw.drawImageGray(canvas, nIdx * 180 + (popupOriginX - 180), popupOriginY - 150, uiBitmaps[16], 0.9F, 0, 0);
						Draw.drawText(canvas, nIdx * 180 + (popupOriginX - 180), popupOriginY - 145, helpTexts[nIdx + 6], -3355444, 2);
					}
				}
				if (menuTab == 0)
				{
					Draw.drawImage(canvas, popupOriginX, popupOriginY + 180, itemBitmaps[itemIndex], 0, 2);
					Draw.drawWrappedText(canvas, helpTexts[itemIndex], popupOriginX, popupOriginY - 50, 25, -11129600, false);
				}
				else if (menuTab == 1)
				{
					Draw.setTextSize(25);
					Draw.drawText(canvas, popupOriginX, popupOriginY - 80, "[ " + g_names[monsterIndex] + " ]", -10855846, 2);
					Draw.drawWrappedText(canvas, monsterHelpTexts[monsterIndex], popupOriginX, popupOriginY - 20, 24, -11129600, false);
					Draw.drawPanel(canvas, popupOriginX - 60, popupOriginY + 60, 120, 120, -13493245);
					// Monster help pages map to unit icons: index 0 to 18 adds 23, and later pages
					// add 30. Index 18 shows icon 41 and index 19 shows icon 49.
					Draw.drawUnitIcon(canvas, (monsterIndex < 19 ? monsterIndex + 23 : monsterIndex + 30), popupOriginX, popupOriginY + 70, 1.0F, false);
				}
				else if (menuTab == 2)
				{
					Draw.drawWrappedText(canvas, tipTexts[hintIndex], popupOriginX, popupOriginY - 50, 25, -11129600, false);
					Draw.setTextSize(30);
					Draw.drawText(canvas, popupOriginX, popupOriginY + 180, (hintIndex + 1) + " / " + tipTexts.length, -11129600, 2);
				}
				// Previous and next arrows. Touch zones 37 and 38 handle them, and the pages wrap
				// around.
				Draw.drawImage(canvas, popupOriginX - 270, popupOriginY, uiBitmaps[14], 2.5F, 0, 0);
				Draw.drawImage(canvas, popupOriginX + 270, popupOriginY, uiBitmaps[13], 2.5F, 0, 0);
			}
			else if (phase == 9)
			{
				Draw.fillRect(canvas, 0, 0, MMain.viewWidth, MMain.screenHeight, -16777216, 150);
				Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[55], 1.8F, 0, 0);
				Draw.drawNumber(canvas, popupOriginX - 50, popupOriginY - 180, GameData.g_itemCounts[4], 1, 1.0F, (byte)1);
				Draw.setTextSize(25);
				// Four packs 180 px apart, starting 280 px left of centre. The touch handler uses
				// the same 180 px step on zone 55.
				for (int nIdx = 0; nIdx < 4; nIdx++)
				{
					int nX = popupOriginX - 280 + nIdx * 180;
					Draw.fillRect(canvas, nX - 80, popupOriginY - 140, 160, 220, -13754082);
					Draw.drawImage(canvas, nX, popupOriginY + 30, uiBitmaps[nIdx + 25], 1.0F, 0, 2);
					Draw.drawText(canvas, nX, popupOriginY - 110, g_menu[nIdx + 9], -1973791, 2);
					Draw.drawNumber(canvas, nX + 20, popupOriginY + 50, GameData.packAmounts[nIdx], 1, 0.8F, (byte)0);
					Draw.drawImage(canvas, nX, popupOriginY + 110, uiBitmaps[29], 0.9F, 0, 0);
					Draw.drawText(canvas, nX, popupOriginY + 120, priceTexts[nIdx], -16777216, 2);
				}
				// While an event is active the notice blinks, shown for 15 of every 20 frames.
				if (MMain.eventActive && frameCount % 20 < 15)
				{
					Draw.drawText(canvas, popupOriginX, popupOriginY + 220, g_flow[0], -208895, 2);
				}
			}
			for (int nIdx = 0; nIdx < SPRITE_COUNT; nIdx++)
			{
				if (sprites != null && sprites[nIdx] != null && sprites[nIdx].alive)
				{
					sprites[nIdx].draw(canvas);
				}
			}
			// The close button appears for every overlay phase from 3 to 9, matching the zone 28
			// test in onTouchEvent.
			if (3 <= phase && phase <= 9)
			{
				Draw.drawImage(canvas, popupOriginX + 560, popupOriginY - 100, uiBitmaps[11], 0, 0);
			}
		}
		else if (sceneMode == 2)
		{
			for (int nIdx = 0; nIdx < 2; nIdx++)
			{
				if (backgrounds != null)
				{
					Draw.drawImage(canvas, popupOriginX, viewTop, backgrounds[0], 2.0F, 0, 1);
					Draw.drawImage(canvas, popupOriginX, baseAreaHeight + viewTop, backgrounds[1], 2.0F, 0, 2);
				}
			}
			for (int nIdx = 0; nIdx < monsterCount; nIdx++)
			{
				if (animSprites != null && animSprites[nIdx] != null && animSprites[nIdx].visible)
				{
					animSprites[nIdx].draw(canvas);
				}
			}
			if (dialogIndex > 4)
			{
				Draw.drawImage(canvas, 200, GameConstants.GROUND_Y, dialogBackdrop, 0, 2);
			}
			// Letterbox bars: the top one is 1/6 of the area height and the bottom one 1/4.
			Draw.fillRect(canvas, 0, 0, MMain.viewWidth, baseAreaHeight / 6, -16777216);
			Draw.fillRect(canvas, 0, MMain.screenHeight - baseAreaHeight / 4, MMain.viewWidth, baseAreaHeight / 4, -16777216);
			// nTick is the position within the current 50-tick subtitle. The text uses the bar
			// colour outside ticks 4 to 46, two intermediate shades at 4/46 and 5/45, and -1 in
			// between, so each line fades in and out.
			int nTick = sceneTimer % 50;
			int nColor = -1;
			// 자막 페이드 인/아웃 색상
			if (3 < nTick && nTick < 47)
			{
				if (nTick == 4 || nTick == 46)
				{
					nColor = -11184811;
				}
				else if (nTick == 5 || nTick == 45)
				{
					nColor = -5592406;
				}
			}
			else
			{
				nColor = -16777216;
			}
			if (dialogIndex < 3)
			{
				Draw.fillRect(canvas, 0, 0, MMain.viewWidth, MMain.screenHeight, -16777216);
			}
			else if (dialogIndex == 3 && nTick < 30)
			{
				Draw.fillRect(canvas, 0, -nTick * 15, MMain.viewWidth, MMain.screenHeight / 2, -16777216);
				Draw.fillRect(canvas, 0, nTick * 15 + popupOriginY, MMain.viewWidth, MMain.screenHeight / 2, -16777216);
			}
			else if (dialogIndex == 8 && nTick > 38)
			{
				int nAlpha = (nTick > 48) ? 255 : (nTick - 38) * 24;
				Draw.fillRect(canvas, 0, 0, MMain.viewWidth, MMain.screenHeight, -16777216, nAlpha);
			}

			Draw.setTextSize(24);
			Draw.drawText(canvas, popupOriginX, MMain.screenHeight - baseAreaHeight / 8, dialogLines[dialogIndex], nColor, 2);
			Draw.setTextSize(32);
			Draw.drawText(canvas, MMain.screenWidth - 20, 60, infoTexts[11], -270077, 1);
			Draw.drawText(canvas, MMain.screenWidth - 20, MMain.screenHeight - 60, infoTexts[10], -1, 1);
		}
		else if (sceneMode == 3)
		{
			for (int nIdx = 0; nIdx < 2; nIdx++)
			{
				if (backgrounds != null)
				{
					Draw.drawImage(canvas, popupOriginX, viewTop, backgrounds[0], 2.0F, 0, 1);
					Draw.drawImage(canvas, popupOriginX, baseAreaHeight + viewTop, backgrounds[1], 2.0F, 0, 2);
				}
			}
			for (int nIdx = 0; nIdx < monsterCount; nIdx++)
			{
				if (animSprites != null && animSprites[nIdx] != null)
				{
					animSprites[nIdx].draw(canvas);
				}
			}
			int nX = MMain.screenWidth - 200;
			Draw.drawImage(canvas, nX, GameConstants.GROUND_Y, dialogBackdrop, 0, 2);
			// The speech bubble and typed text appear only while textState is 1. drawTypedText
			// shows the first charsShown characters.
			if (textState == 1)
			{
				Draw.drawImage(canvas, nX - 200, viewTop + 120, icons[52], 0, 1);
				Draw.drawTypedText(canvas, dialogChars, charsShown, nX - 160 - 180, viewTop + 120 + 50, 280, 34, -16777216);
			}
			canvas.restore();
			Draw.fillRect(canvas, 0, 0, MMain.viewWidth, baseAreaHeight / 6, -16777216);
			Draw.fillRect(canvas, 0, MMain.screenHeight - baseAreaHeight / 4, MMain.viewWidth, baseAreaHeight / 4, -16777216);
			// Letterbox bars grow by baseAreaHeight / 50 per sceneTimer tick. The division is done
			// first, so baseAreaHeight 720 gives 14 px per tick.
			Draw.fillRect(canvas, 0, 0, MMain.viewWidth, sceneTimer * (baseAreaHeight / 50) + baseAreaHeight / 6, -16777216);
			Draw.fillRect(canvas, 0, MMain.screenHeight - baseAreaHeight / 4 - sceneTimer * (baseAreaHeight / 50), MMain.viewWidth, sceneTimer * (baseAreaHeight / 50) + baseAreaHeight / 4, -16777216);
			// The heading line changes with textState. Values 0 to 2 use the first prologue
			// string.
			if (textState >= 0 && textState <= 2)
			{
				Draw.drawText(canvas, popupOriginX, 50, getResources().getString(R.string.prologue_dlg1), -1, 2);
			}
			else if (3 <= textState && textState <= 5)
			{
				Draw.drawText(canvas, popupOriginX, 50, getResources().getString(R.string.prologue_dlg2), -1, 2);
			}
			Draw.setTextSize(32);
			Draw.drawText(canvas, MMain.screenWidth - 20, 60, infoTexts[11], -270077, 1);
			Draw.drawText(canvas, MMain.screenWidth - 20, MMain.screenHeight - 60, infoTexts[10], -1, 1);
		}
		else if (sceneMode == 4)
		{
			if (backgrounds != null)
			{
				Draw.drawImage(canvas, popupOriginX, viewTop, backgrounds[0], 2.0F, 0, 1);
				Draw.drawImage(canvas, popupOriginX, baseAreaHeight + viewTop, backgrounds[1], 2.0F, 0, 2);
			}
			for (int nIdx = 0; nIdx < monsterCount; nIdx++)
			{
				// No null check here, because loadStoryScene(2) fills all monsterCount slots.
				animSprites[nIdx].draw(canvas);
			}
			Draw.fillRect(canvas, 0, 0, MMain.viewWidth, sceneTimer * (baseAreaHeight / 50) + baseAreaHeight / 6, -16777216);
			Draw.fillRect(canvas, 0, MMain.screenHeight - baseAreaHeight / 4 - sceneTimer * (baseAreaHeight / 50), MMain.viewWidth, sceneTimer * (baseAreaHeight / 50) + baseAreaHeight / 4, -16777216);

			// While typing, the current line runs along the bottom with a "next" hint. After the
			// text ends and 20 more ticks pass, the ending message appears in the centre.
			if (textState == 1)
			{
				Draw.drawTypedText(canvas, dialogChars, charsShown, baseAreaWidth / 3, MMain.screenHeight - identity(50), MMain.screenWidth, 34, -1);
				Draw.drawText(canvas, MMain.screenWidth - 20, MMain.screenHeight - identity(30), getResources().getString(R.string.next_str), -270077, 1);
			}
			else if (textState == 2 && sceneTimer > 20)
			{
				Draw.drawText(canvas, popupOriginX, popupOriginY, getResources().getString(R.string.ending_dlg), -1, 2);
			}
		}
		// Draws the popup overlay whenever a popup is waiting for an answer.
		if (dataPending)
		{
			Draw.drawPopup(canvas);
		}
		// All 20 popup items are checked, and only visible ones draw. onPreUpdate updates them
		// with the same test.
		for (int nIdx = 0; nIdx < 20; nIdx++)
		{
			if (popupItems[nIdx].visible)
			{
				popupItems[nIdx].draw(canvas);
			}
		}
		// The help message runs for 30 drawn frames. It stays at alpha 250 up to frame 14, then
		// drops 15 per frame (175 at 20, 25 at 30), and rises 1 px per frame because its y is
		// v_subNo - hasPendingHelp.
		if (hasPendingHelp > 0)
		{
			hasPendingHelp = hasPendingHelp + 1;
			if (hasPendingHelp > 30)
			{
				hasPendingHelp = 0;
			}
			else
			{
				int nAlpha = (hasPendingHelp < 15) ? 250 : 250 - (hasPendingHelp - 15) * 15;
				Draw.drawFadingText(canvas, v_title, v_subNo - hasPendingHelp, v_helpTitle, -1, 24, nAlpha);
			}
		}
	}

	/**
	 * Opens the stage map from the main menu only. It shows the boss map when progress is past 99,
	 * selects the first node and counts unlocked areas.
	 */
	public void openStageMap()
	{
		if (phase == 0)
		{
			phase = 7;
			battleMode = (MMain.stageProgress > 99) ? (byte)1 : (byte)0;
			selectedStage = 0;
			stageScroll = 0;
			stageCount = 0;
			inDetail = false;
			for (int nIdx = 0; nIdx < GameData.g_missionR.length; nIdx++)
			{
				if (GameData.g_missionR[nIdx] != 0)
				{
					stageCount++;
				}
			}
		}
	}

	/**
	 * Starts the title intro (sceneMode 0, phase 0) with the panel collapsed, and focuses row
	 * menuIndex. Every call loads six new actors and a new background. The title and UI images are
	 * loaded only the first time.
	 */
	public void initScene(int menuIndex)
	{
		sceneMode = 0;
		phase = 0;
		frameTick = 0;
		panelOffset = 0;
		panelMax = 400;
		rowBitmaps = MMain.loadBitmaps("ui_mode", 12);
		spriteSet = MMain.loadSpriteFrames("mon_m" + monsterId + "_", GameData.monsterFrameCounts[monsterId], 2);
		animSprites = new AnimatedSprite[6];
		for (int nIdx = 0; nIdx < 6; nIdx++)
		{
			if (nIdx == 0)
			{
				// Actor 0 gets one of five fixed ids for random results 0 to 4, and id 62 for any
				// other value.
				switch (MMain.random(10))
				{
					case 0:
						monsterId = 22;
						break;
					case 1:
						monsterId = 29;
						break;
					case 2:
						monsterId = 34;
						break;
					case 3:
						monsterId = 36;
						break;
					case 4:
						monsterId = 38;
						break;
					default:
						monsterId = 62;
						break;
				}
				// Actor 0 starts at the centre, unflipped. onPreUpdate walks it left identity(2)
				// per tick until tick 30, and turns it around at tick 50.
				spawnX = popupOriginX;
				firstSpawn = false;
			}
			else
			{
				// Actors 1 to 5 get random ids and wait off-screen left at nIdx * 100 - 600, from
				// -500 to -100. They start flipped, so they walk right once pacing begins after
				// tick 50.
				monsterId = lastMonsterId = MMain.random(20);
				spawnX = nIdx * 100 - 600;
				firstSpawn = true;
			}
			spriteSet = MMain.loadSpriteFrames("mon_m" + monsterId + "_",
					GameData.monsterFrameCounts[monsterId], 2);
			animSprites[nIdx] = new AnimatedSprite(spriteSet, firstSpawn);
			animSprites[nIdx].setOffsetX(spawnX);
			animSprites[nIdx].setOffsetY(popupOriginY + 160);
			spriteSet = null;
			System.gc();
		}
		if (titleBitmaps == null)
		{
			titleBitmaps = MMain.loadBitmaps("title", 3);
		}
		// A new player always sees background 0, and others get one of the random picks.
		int nBackground = (MMain.stageProgress == 0) ? 0 : MMain.random(5);
		backgrounds = new Bitmap[2];
		for (int nIdx = 0; nIdx < 2; nIdx++)
		{
			backgrounds[nIdx] = MMain.loadBitmap(SpriteTables.bgMapFrames[nBackground][nIdx]);
		}
		if (uiBitmaps == null)
		{
			uiBitmaps = MMain.loadImages(SpriteTables.uiMainFrames);
		}
		selectedMenu = menuIndex;
		lastSelection = menuIndex;
		for (int nIdx = 0; nIdx < menuFocus.length; nIdx++)
		{
			menuFocus[nIdx] = false;
		}
		menuFocus[selectedMenu] = true;
		// The panel stays idle. It opens when the intro is tapped or MENU is pressed after tick
		// 20.
		slideDir = -1;
	}

	public void drawFrame(Canvas canvas)
	{
		// Overlays translucent red boxes for the frameRects entries from 78 on, scaled through identity
		// like the touch areas.
		Paint paint = new Paint();
		paint.setColor(-65536);
		paint.setAlpha(170);
		for (int nIdx = 78; nIdx < SpriteTables.frameRects.length; nIdx++)
		{
			int sx = SpriteTables.frameRects[nIdx][0];
			int sy = SpriteTables.frameRects[nIdx][1];
			int ex = SpriteTables.frameRects[nIdx][2] + sx;
			int ey = SpriteTables.frameRects[nIdx][3] + sy;
			int left = GameView.identity(sx);
			int top = GameView.identity(sy);
			int right = GameView.identity(ex);
			int bottom = GameView.identity(ey);
			canvas.drawRect(new RectF(left, top, right, bottom), paint);
		}
	}

	/**
	 * Opens the build panel from the main menu only. It copies the stored gold into goldValue and
	 * loads the 15 build images once.
	 */
	public void openBuildMenu()
	{
		if (phase == 0)
		{
			phase = 8;
			buildState = 0;
			buildTimer = 0;
			// The copy is written back to MMain.v_exp only when a construction completes.
			goldValue = MMain.v_exp;
			if (buildBitmaps == null)
			{
				buildBitmaps = MMain.loadBitmaps("ui_bld", 15);
			}
		}
	}

	@Override
	public void onKeyCode(int keyCode)
	{
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			int volume = SoundPlayer.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume < SoundPlayer.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC))
			{
				// Volume keys step the music stream by one, clamped to 0 and the stream maximum,
				// and show the system volume UI.
				volume++;
			}
			SoundPlayer.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			int volume = SoundPlayer.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume > 0)
			{
				volume--;
			}
			SoundPlayer.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
		}
		else
		{
			// 8: 확인, 9: 취소
			if (dataPending)
			{
				// BACK closes any popup first. Then pendingIndex decides what codes 8 and 9 do. A
				// press that does not return drops into the scene handling below with dataPending
				// already cleared.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					dataPending = false;
				}
				if (GameView.pendingIndex == 2)
				{
					// Confirming popup 2 ends the app: it stops the timer, finishes the activity
					// and exits the process.
					if (keyCode == 8)
					{
						dataPending = false;
						stopTimer();
						MMain.activity.finish();
						System.exit(0);
					}
					else if (keyCode == 9)
					{
						dataPending = false;
						return;
					}
				}
				else if (GameView.pendingIndex == 21)
				{
					// The language change stops all sound before setLanguage runs.
					if (keyCode == 8)
					{
						dataPending = false;
						soundManager.stopAll();
						gameInstance.setLanguage(pendingCode, true);
						return;
					}
					if (keyCode == 9)
					{
						dataPending = false;
						return;
					}
				}
				else if (GameView.pendingIndex == 23)
				{
					// Confirming popup 23 applies the downloaded save. Both answers discard the
					// preview and reopen the main panel.
					if (keyCode == 8)
					{
						dataPending = false;
						applyServerData(saveData);
						saveData = null;
						phase = 0;
						slideDir = 0;
						return;
					}
					if (keyCode == 9)
					{
						dataPending = false;
						saveData = null;
						phase = 0;
						slideDir = 0;
						return;
					}
				}
				else if (GameView.pendingIndex == 12)
				{
					if (keyCode == 8)
					{
						dataPending = false;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse("https://community.example/game"));
						MMain.activity.startActivity(browserIntent);
						return;
					}
					if (keyCode == 9)
					{
						dataPending = false;
						return;
					}
				}
				else if (GameView.pendingIndex == 36)
				{
					if (keyCode == 8)
					{
						dataPending = false;
						gameInstance.gameScreen.setGameMode((byte)4);
						MMain.switchScreen(gameInstance.gameScreen, selectedStage * 10);
						return;
					}
					if (keyCode == 9)
					{
						dataPending = false;
						return;
					}
				}
				else if (keyCode == 8)
				{
					// Confirming popup 1 or 14 starts the panel's closing slide, so the mode
					// chosen in phase 1 is committed afterwards. Popup 1 also resets game data,
					// and popup 14 zeroes dungeon and boss progress first.
					if ((GameView.pendingIndex == 1) || (GameView.pendingIndex == 14))
					{
						slideDir = 1;
						dataPending = false;
						if (GameView.pendingIndex == 1)
						{
							resetGameData();
							return;
						}
						MMain.v_dungeonStage = 0;
						MMain.bossCleared = 0;
						return;
					}
				}
				else if (keyCode == 9)
				{
					if ((GameView.pendingIndex == 1) || (GameView.pendingIndex == 14))
					{
						dataPending = false;
						return;
					}
				}
				else if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_BACK))
				{
					dataPending = false;
					if (GameView.pendingIndex == 17)
					{
						slideDir = 1;
						return;
					}
					if (GameView.pendingIndex == 33)
					{
						GameData.eventCounters[0] = -1;
						GameData.g_itemCounts[4] += 3000;
						writeItemData(true);
						layoutPopups();
					}
					return;
				}
			}
			if (sceneMode == 0)
			{
				// Skipping the intro needs more than 20 ticks, the same threshold a tap uses.
				if ((keyCode == KeyEvent.KEYCODE_MENU) && (frameTick > 20))
				{
					sceneMode = 1;
					slideDir = 0;
					scrolling = false;
				}
			}
			else if (sceneMode == 1)
			{
				if (phase == 0)
				{
					// BACK on the main menu asks for confirmation with popup 2. If a popup is
					// already open, it only closes it.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						if (!dataPending)
						{
							showPopup(2, (byte)1);
						}
						else
						{
							dataPending = false;
						}
					}
				}
				else if (phase == 3)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						phase = 0;
					}
				}
				else if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					// BACK from any other panel returns to the main menu and reopens the panel.
					// The map's stage grid first falls back to the area map.
					if ((phase != 7) || (!inDetail))
					{
						phase = 0;
						slideDir = 0;
					}
					else
					{
						inDetail = false;
					}
				}
			}
			else if (sceneMode == 2)
			{
				if (keyCode == KeyEvent.KEYCODE_MENU)
				{
					// Setting 49 makes the next tick reach a multiple of 50, which advances the
					// subtitle at once.
					sceneTimer = 49;
				}
			}
			else if (sceneMode == 3)
			{
				if ((keyCode == KeyEvent.KEYCODE_MENU) && (textState == 1))
				{
					// MENU first completes the current line. A second press moves to the next
					// line, or after the last line switches to textState 2 so onPreUpdate walks
					// the actor off and starts the game.
					int nMaxIdx = dialogLines.length - 1;
					if (dialogIndex == nMaxIdx)
					{
						if (charsShown >= dialogChars.length)
						{
							dialogChars = null;
							System.gc();
							textState++;
							dialogIndex++;
							sceneTimer = 0;
						}
					}
					else if (charsShown >= dialogChars.length)
					{
						dialogIndex++;
						charsShown = 0;
						dialogChars = null;
						System.gc();
						dialogChars = dialogLines[dialogIndex].toCharArray();
					}
					else
					{
						charsShown = dialogChars.length;
					}
				}
			}
			else if (sceneMode == 4)
			{
				if (keyCode == KeyEvent.KEYCODE_MENU)
				{
					// In the ending scene, the first press starts the text. Presses then complete
					// or advance lines the same way as scene 3. Once the text ends and more than
					// 40 ticks pass, a press returns to the menu with popup 15.
					if (textState == 0)
					{
						dialogChars = dialogLines[dialogIndex].toCharArray();
						textState = 1;
					}
					else if (textState == 1)
					{
						int nMaxIdx = dialogLines.length - 1;
						if (dialogIndex == nMaxIdx)
						{
							if (charsShown >= dialogChars.length)
							{
								dialogChars = null;
								System.gc();
								textState++;
								frameTick = 0;
								sceneTimer = 0;
							}
						}
						else if (charsShown >= dialogChars.length)
						{
							dialogIndex++;
							charsShown = 0;
							dialogChars = null;
							System.gc();
							dialogChars = dialogLines[dialogIndex].toCharArray();
						}
						else
						{
							charsShown = dialogChars.length;
						}
					}
					else if (textState == 2)
					{
						if (sceneTimer > 40)
						{
							animSprites = null;
							System.gc();
							initScene(1);
							showPopup(15, (byte)0);
						}
					}
				}
			}
		}
	}

	@Override
	public void onSpecialKey(int keyCode)
	{
	}

	@Override
	public void onPreUpdate()
	{
		// While a request is out, paused is set and requestWaitTicks counts ticks with no reply. Modes
		// 8, 10, 11 and 13 give up after 30 ticks with popup 19; mode 12 gives up after 10 ticks
		// silently.
		if (paused)
		{
			if (currentText == null)
			{
				// These mode tests read the inherited request mode. Modes 8 and 13, and the
				// statics 10 and 11, share the 30-tick limit.
				if ((mode == 8) || (mode == 13) || (GameView.mode == 10) || (GameView.mode == 11))
				{
					requestWaitTicks = requestWaitTicks + 1;
					if (requestWaitTicks > 30)
					{
						paused = false;
						currentText = null;
						requestWaitTicks = 0;
						showPopup(19, (byte)0);
					}
				}
				else if (mode == 12)
				{
					requestWaitTicks = requestWaitTicks + 1;
					if (requestWaitTicks > 10)
					{
						paused = false;
						currentText = null;
						requestWaitTicks = 0;
					}
				}
			}
			else
			{
				// Replies are handled per mode: 13 save load ("0" means none), 10 post list, 11
				// claim of postIndex, 15 event, 12 progress upload.
				if (mode == 13)
				{
					if (currentText == null)
					{
						showPopup(19, (byte)0);
					}
					else if (currentText.equals("0"))
					{
						showPopup(32, (byte)0);
					}
					else
					{
						loadSaveData();
					}
				}
				else if (mode == 10)
				{
					// Reply "0" means there is no post to show and only a help message appears.
					// Anything else is parsed as a post list and opens phase 6.
					if (currentText.equals("0"))
					{
						setHelpMessage(shotMessages[1], popupOriginX - 450, popupOriginY + 270);
					}
					else
					{
						loadPostData();
					}
				}
				else if (mode == 11)
				{
					// A claim reply "1" applies the entry chosen by the touch that sent the
					// request. postEntries exists then because claims are sent only from listed
					// rows.
					if (currentText.equals("1"))
					{
						postEntries[postIndex].apply();
						soundManager.play(28, false);
					}
					else if (currentText.equals("0"))
					{
						showPopup(19, (byte)0);
					}
				}
				else if (mode == 15)
				{
					// Event replies: "0" counts one more event use and saves. Each of the three
					// codes shows its own popup.
					if (currentText.equals("0"))
					{
						GameData.eventCounters[0] = GameData.eventCounters[0] + 1;
						writeItemData(true);
						showPopup(34, (byte)0);
					}
					else if (currentText.equals("44"))
					{
						showPopup(35, (byte)0);
					}
					else if (currentText.equals("1"))
					{
						showPopup(33, (byte)0);
					}
				}
				else if (mode == 12)
				{
					if (currentText.equals("1"))
					{
						setHelpMessage(shotMessages[2], popupOriginX, popupOriginY);
						MMain.uploadPending = false;
						writeOptions(true);
					}
				}
				// Any received reply ends the wait, whether or not its mode was handled above.
				paused = false;
				requestWaitTicks = 0;
			}
		}
		// Increments once per tick in every scene, so all the intro and walk timelines are
		// measured in ticks.
		frameTick = frameTick + 1;
		int nSprIdx;
		if ((sceneMode == 1) || (sceneMode == 0))
		{
			// After tick 50 every actor paces 10 px per tick between baseAreaLeft - baseAreaWidth / 2 and
			// baseAreaLeft + 1.5 * baseAreaWidth, turning at each end.
			if (frameTick > 50)
			{
				for (nSprIdx = 0; nSprIdx < 6; nSprIdx++)
				{
					if ((animSprites != null) && (animSprites[nSprIdx] != null))
					{
						if (animSprites[nSprIdx].flipped)
						{
							animSprites[nSprIdx].moveX(10);
							if (animSprites[nSprIdx].getOffsetX() > baseAreaLeft + baseAreaWidth + baseAreaWidth / 2)
							{
								animSprites[nSprIdx].flipped = false;
							}
						}
						else
						{
							animSprites[nSprIdx].moveX(-10);
							if (animSprites[nSprIdx].getOffsetX() < baseAreaLeft - baseAreaWidth / 2)
							{
								animSprites[nSprIdx].flipped = true;
							}
						}
						// Walk frames alternate every two ticks (0, 0, 1, 1, ...).
						animSprites[nSprIdx].setFrame(frameTick / 2 % 2);
					}
				}
			}
			else if (frameTick == 50)
			{
				// At tick 50 actor 0 turns to face right, and the pacing branch above takes over
				// every actor from tick 51.
				if ((animSprites != null) && (animSprites[0] != null))
				{
					animSprites[0].flipped = true;
				}
				introStep = 1;
			}
			else if (frameTick == 30)
			{
				if ((animSprites != null) && (animSprites[0] != null))
				{
					// Actor 0 holds frame 1 between its walk in and its turn.
					animSprites[0].setFrame(1);
				}
			}
			else if (frameTick < 30)
			{
				if ((animSprites != null) && (animSprites[0] != null))
				{
					// For the first 29 ticks, actor 0 walks left identity(2) per tick.
					animSprites[0].moveX(identity(-2));
					animSprites[0].setFrame(frameTick / 2 % 2);
				}
			}
			for (nSprIdx = 0; nSprIdx < SPRITE_COUNT; nSprIdx++)
			{
				if (sprites != null)
				{
					if (sprites[nSprIdx] != null)
					{
						if (sprites[nSprIdx].alive)
						{
							sprites[nSprIdx].update();
						}
					}
				}
			}
			if (scrolling)
			{
				// glowLevel rises 5 per tick to identity(70) while scrolling and falls 10 per tick to 0
				// otherwise.
				glowLevel = (glowLevel >= GameView.identity(70)) ? GameView.identity(70) : glowLevel + 5;
			}
			else
			{
				glowLevel = (glowLevel <= 0) ? 0 : glowLevel - 10;
			}
			if ((phase == 8) && (buildState == 1))
			{
				// Construction takes 100 ticks. It then charges buildLevel * 300 + 400 of item 4
				// and buildLevel * 50 + 150 gold at the old level, so level 1 costs 700 and 200.
				// The level then rises and both data sets are saved.
				buildTimer = buildTimer + 1;
				if (buildTimer >= 100)
				{
					buildTimer = 0;
					buildState = 0;
					GameData.g_itemCounts[4] -= MMain.buildLevel * 300 + 400;
					goldValue -= MMain.buildLevel * 50 + 150;
					MMain.buildLevel++;
					soundManager.play(22, false);
					// goldValue is a working copy of MMain.v_exp taken when the build panel opens.
					// It is written back here and persisted together with the inventory.
					MMain.v_exp = goldValue;
					writeGameData(true);
					writeItemData(true);
				}
			}
		}
		else if (sceneMode == 2)
		{
			// Each subtitle lasts 50 ticks. After the last one the intro hands over to story step
			// 1.
			sceneTimer = sceneTimer + 1;
			if (sceneTimer % 50 == 0)
			{
				if (dialogIndex < dialogLines.length - 1)
				{
					dialogIndex++;
				}
				else
				{
					loadStoryScene((byte)1);
				}
			}
			if (dialogIndex == 3)
			{
				animSprites[0].setFrame(frameTick / 2 % 2);
				animSprites[0].moveX(-10);
				animSprites[0].flipped = false;
			}
			else if (dialogIndex == 4)
			{
				if (sceneTimer % 50 < 49)
				{
					animSprites[0].setFrame(frameTick / 2 % 2 + 4);
					animSprites[0].moveX(20);
					animSprites[0].flipped = true;
				}
				else
				{
					animSprites[0].visible = false;
				}
			}
			else if (dialogIndex == 5)
			{
				if (sceneTimer % 50 < 30)
				{
					animSprites[1].setFrame(frameTick / 2 % 2);
					animSprites[1].moveX(-20);
					animSprites[1].flipped = false;
				}
			}
			else if (dialogIndex == 6)
			{
				animSprites[1].setFrame(frameTick / 2 % 2);
				animSprites[1].moveX(10);
				animSprites[1].flipped = true;
			}
			else if (dialogIndex == 8)
			{
				animSprites[1].setFrame(frameTick / 2 % 2 + 4);
				animSprites[1].moveX(-10);
				animSprites[1].flipped = false;
			}
		}
		else if (sceneMode == 3)
		{
			if (animSprites[0] != null)
			{
				switch (textState)
				{
					// Walk in for 40 ticks, then load the first line and start typing.
					case 0:
						if (frameTick < 40)
						{
							animSprites[0].setFrame(frameTick / 2 % 2);
							animSprites[0].moveX(10);
							animSprites[0].flipped = true;
							break;
						}
						textState = 1;
						dialogChars = dialogLines[dialogIndex].toCharArray();
						break;
					case 1:
						// Reveals one character per tick. drawTypedText and the key handler
						// compare the count to the line length.
						charsShown = charsShown + 1;
						break;
					case 2:
						// After the text, the actor walks off left. After 21 ticks the first game
						// starts in mode 0 and progress is saved.
						sceneTimer = sceneTimer + 1;
						animSprites[0].setFrame(frameTick / 2 % 2);
						animSprites[0].moveX(-10);
						animSprites[0].flipped = false;
						if (sceneTimer > 20)
						{
							gameInstance.gameScreen.setGameMode((byte)0);
							MMain.saveStageProgress(MMain.stageProgress, 0);
							MMain.switchScreen(gameInstance.gameScreen, -1);
						}
						break;
					default:
						break;
				}
			}
		}
		else if (sceneMode == 4)
		{
			// The ending cast paces the same way as the menu actors, turning at half an area width
			// past each edge.
			for (nSprIdx = 0; nSprIdx < 6; nSprIdx++)
			{
				if ((animSprites != null) && (animSprites[nSprIdx] != null))
				{
					if (animSprites[nSprIdx].flipped)
					{
						animSprites[nSprIdx].moveX(10);
						if (animSprites[nSprIdx].getOffsetX() > baseAreaLeft + baseAreaWidth + baseAreaWidth / 2)
						{
							animSprites[nSprIdx].flipped = false;
						}
					}
					else
					{
						animSprites[nSprIdx].moveX(-10);
						if (animSprites[nSprIdx].getOffsetX() < baseAreaLeft - baseAreaWidth / 2)
						{
							animSprites[nSprIdx].flipped = true;
						}
					}
					animSprites[nSprIdx].setFrame(frameTick / 2 % 2);
				}
			}
			if (textState == 1)
			{
				charsShown = charsShown + 1;
			}
			else if (textState == 2)
			{
				sceneTimer = sceneTimer + 1;
			}
		}
		// 메뉴 패널 열기(0)/닫기(1) 애니메이션
		if (slideDir == 0)
		{
			// Opening adds panelMax / 5, so a panel of 400 opens in 5 ticks (80, 160, ..., 400)
			// and then goes idle.
			panelOffset += panelMax / 5;
			if (panelOffset >= panelMax)
			{
				panelOffset = panelMax;
				slideDir = -1;
			}
		}
		else if (slideDir == 1)
		{
			// Closing removes panelMax / 2 per tick: 400, 200, 0, -200. It is clamped to -100 on
			// the third tick, and the pending choice is committed there.
			panelOffset -= panelMax / 2;
			if (panelOffset <= -panelMax / 4)
			{
				panelOffset = -panelMax / 4;
				slideDir = -1;
				switch (selectedMenu)
				{
					// Row 0 walks the panels in order. Main menu goes to mode select. Mode 0 goes
					// to difficulty, with the middle one preselected. Mode 1 starts game mode 1.
					// Mode 2 resets dungeon and boss progress and starts game mode 2. A confirmed
					// difficulty plays the intro story.
					case 0:
						if (phase == 0)
						{
							phase = 1;
							slideDir = 0;
						}
						else if (phase == 1)
						{
							if (selectedIndex == 0)
							{
								phase = 2;
								slideDir = 0;
								selectedSub = 1;
								gameInstance.gameScreen.setGameMode((byte)0);
							}
							else if (selectedIndex == 1)
							{
								gameInstance.gameScreen.setGameMode((byte)1);
								MMain.switchScreen(gameInstance.gameScreen, -1);
							}
							else if (selectedIndex == 2)
							{
								MMain.v_dungeonStage = 0;
								MMain.bossCleared = 0;
								saveGameData();
								gameInstance.gameScreen.setGameMode((byte)2);
								MMain.switchScreen(gameInstance.gameScreen, -1);
							}
						}
						else if (phase == 2)
						{
							loadStoryScene((byte)0);
						}
						break;
					case 1:
						// -1000 keeps the panel hidden while the game screen takes over. Row 1
						// resumes boss play past progress 99 and area play otherwise.
						panelOffset = -1000;
						if (MMain.stageProgress > 99)
						{
							gameInstance.gameScreen.setGameMode((byte)2);
							MMain.switchScreen(gameInstance.gameScreen, -1);
						}
						else
						{
							gameInstance.gameScreen.setGameMode((byte)0);
							MMain.switchScreen(gameInstance.gameScreen, -1);
						}
						break;
					default:
						break;
				}
			}
		}
		for (int nIdx = 0; nIdx < 20; nIdx++)
		{
			if (popupItems[nIdx].visible)
			{
				popupItems[nIdx].update();
			}
		}
		// Requests a redraw after every tick.
		setRepaint(this);
	}

	@Override
	protected void onStateChanged(int newState)
	{
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are ignored entirely while v_waitDraw is set.
		if (v_waitDraw)
		{
			return true;
		}
		touching = true;
		// 터치 좌표를 가상 해상도 기준으로 변환
		float fX = (event.getX() * MMain.screenHeight) / MMain.displayHeight;
		float fY = (event.getY() * MMain.screenHeight) / MMain.displayHeight;
		// Only a press counts; moves and releases are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Zone 4 acts as BACK in every state. Handling then continues, so the same touch can
			// also hit other zones.
			if (MMain.isInside(SpriteTables.frameRects[4], fX, fY))
			{
				onKeyCode(KeyEvent.KEYCODE_BACK);
			}
			// While a popup is open, zones 52, 53 and 54 are its buttons, and every other touch is
			// swallowed.
			if (dataPending)
			{
				if (MMain.isInside(SpriteTables.frameRects[52], fX, fY))
				{
					onKeyCode(8);
					return true;
				}
				if (MMain.isInside(SpriteTables.frameRects[53], fX, fY))
				{
					onKeyCode(9);
					return true;
				}
				if (MMain.isInside(SpriteTables.frameRects[54], fX, fY))
				{
					onKeyCode(KeyEvent.KEYCODE_MENU);
				}
				return true;
			}
			if ((sceneMode == 0) || (sceneMode == 1))
			{
				// Zone 20 opens a fixed store address through a VIEW intent.
				if (MMain.isInside(SpriteTables.frameRects[20], fX, fY))
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse("http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
					MMain.activity.startActivity(browserIntent);
				}
				else if (MMain.isInside(SpriteTables.frameRects[28], fX, fY))
				{
					// Zone 28 is the close button of the overlay phases, matching the button drawn
					// for phases 3 to 9.
					if ((3 <= phase) && (phase <= 9))
					{
						phase = 0;
					}
				}
				else
				{
					if (phase == 5)
					{
						// The message box closes only through zone 54, and every other touch is
						// swallowed.
						if (MMain.isInside(SpriteTables.frameRects[54], fX, fY))
						{
							phase = 0;
						}
						return true;
					}
					if (phase == 6)
					{
						if (MMain.isInside(SpriteTables.frameRects[54], fX, fY))
						{
							phase = 0;
							return true;
						}
						for (int nIdx = 0; nIdx < postCount; nIdx++)
						{
							// Rows are found by shifting the touch up 70 px per row. Claims go
							// only to unpurchased entries and only while no other request is
							// waiting.
							if (MMain.isInside(SpriteTables.frameRects[15], fX, fY - nIdx * 70) && (postEntries[nIdx] != null) && (!postEntries[nIdx].purchased) && (!paused))
							{
								postIndex = nIdx;
								gameInstance.startRequest((byte)11, "id=" + MMain.userId, "num=" + postEntries[nIdx].index, null);
							}
						}
						return true;
					}
					if (phase != 7)
					{
						// Two top buttons 120 px apart: the first requests the post list (mode
						// 10), the second opens options.
						for (int nIdx = 0; nIdx < 2; nIdx++)
						{
							if (MMain.isInside(SpriteTables.frameRects[9], fX - nIdx * 120, fY))
							{
								if (nIdx == 0)
								{
									gameInstance.startRequest((byte)10, "id=" + MMain.userId, null, null);
									return true;
								}
								if (nIdx == 1)
								{
									openOptions();
								}
								return true;
							}
						}
						// Bottom-bar slots 150 px apart, in the order map, build, help, popup 12
						// and shop.
						for (int nIdx = 0; nIdx < 5; nIdx++)
						{
							if (MMain.isInside(SpriteTables.frameRects[36], fX - nIdx * 150, fY))
							{
								if (slotEnabled[nIdx])
								{
									if (nIdx == 0)
									{
										openStageMap();
										return true;
									}
									if (nIdx == 1)
									{
										openBuildMenu();
										return true;
									}
									if (nIdx == 2)
									{
										openHelp();
										return true;
									}
									if (nIdx == 3)
									{
										showPopup(12, (byte)1);
										return true;
									}
									if (nIdx == 4)
									{
										openShop();
										return true;
									}
								}
								return true;
							}
						}
					}
				}
			}
			if (sceneMode == 0)
			{
				// Any tap after tick 20 ends the intro and starts the panel opening.
				if (frameTick > 20)
				{
					sceneMode = 1;
					slideDir = 0;
				}
			}
			else if (sceneMode == 1)
			{
				if (phase == 0)
				{
					for (int nIdx = 0; nIdx < menuCount; nIdx++)
					{
						// Menu rows are hit-tested 120 px apart. Row 1 gives popup 10 to a new
						// player and popup 17 to one past progress 99, and otherwise closes the
						// panel to resume.
						if (MMain.isInside(SpriteTables.frameRects[0], fX, fY - nIdx * 120))
						{
							if (menuFocus[nIdx])
							{
								if (nIdx == 1)
								{
									if (MMain.stageProgress == 0)
									{
										showPopup(10, (byte)0);
									}
									else if (MMain.stageProgress > 99)
									{
										showPopup(17, (byte)0);
									}
									else
									{
										slideDir = 1;
									}
								}
								else
								{
									slideDir = 1;
								}
							}
							selectedMenu = nIdx;
							for (int nMenuIdx = 0; nMenuIdx < menuFocus.length; nMenuIdx++)
							{
								menuFocus[nMenuIdx] = false;
							}
							menuFocus[nIdx] = true;
						}
					}
				}
				else if (phase == 3)
				{
					if (MMain.isInside(SpriteTables.frameRects[37], fX, fY))
					{
						if (menuTab == 0)
						{
							// Help pages wrap in both directions: going back from page 0 jumps to
							// the last page, and going forward from the last returns to 0.
							if (itemIndex > 0)
							{
								itemIndex--;
							}
							else
							{
								itemIndex = (itemBitmaps.length - 1);
							}
						}
						else if (menuTab == 1)
						{
							if (monsterIndex > 0)
							{
								monsterIndex--;
							}
							else
							{
								monsterIndex = (monsterHelpTexts.length - 1);
							}
						}
						else if (menuTab == 2)
						{
							if (hintIndex > 0)
							{
								hintIndex--;
							}
							else
							{
								hintIndex = (tipTexts.length - 1);
							}
						}
					}
					else if (MMain.isInside(SpriteTables.frameRects[38], fX, fY))
					{
						if (menuTab == 0)
						{
							itemIndex++;
							if (itemIndex > itemBitmaps.length - 1)
							{
								itemIndex = 0;
							}
						}
						else if (menuTab == 1)
						{
							monsterIndex++;
							if (monsterIndex > monsterHelpTexts.length - 1)
							{
								monsterIndex = 0;
							}
						}
						else if (menuTab == 2)
						{
							hintIndex++;
							if (hintIndex > tipTexts.length - 1)
							{
								hintIndex = 0;
							}
						}
					}
					else
					{
						for (int nIdx = 0; nIdx < 3; nIdx++)
						{
							// Changing tab resets that tab's page to 0. Tapping the open tab
							// changes nothing.
							if (MMain.isInside(SpriteTables.frameRects[27], fX - nIdx * 180, fY))
							{
								if (nIdx == 0)
								{
									if (menuTab != 0)
									{
										menuTab = 0;
										itemIndex = 0;
									}
								}
								else if (nIdx == 1)
								{
									if (menuTab != 1)
									{
										menuTab = 1;
										monsterIndex = 0;
									}
								}
								else if (nIdx == 2)
								{
									if (menuTab != 2)
									{
										menuTab = 2;
										hintIndex = 0;
									}
								}
							}
						}
					}
				}
				else if (phase == 1)
				{
					for (int nIdx = 0; nIdx < subMenuCount; nIdx++)
					{
						if (MMain.isInside(SpriteTables.frameRects[1], fX, fY - nIdx * 100))
						{
							selectedIndex = nIdx;
							if (selectedIndex == 0)
							{
								// Mode 0 starts directly for a new player. Otherwise popup 1 asks
								// first, and confirming it resets game data before the panel
								// closes.
								if (MMain.stageProgress == 0)
								{
									slideDir = 1;
								}
								else
								{
									showPopup(1, (byte)1);
								}
							}
							else if (selectedIndex == 1)
							{
								// Mode 1 needs progress 21, as its row is drawn. Mode 2 needs progress
								// past 99 and confirms a boss reset (popup 14).
								if (MMain.stageProgress >= 21)
								{
									slideDir = 1;
								}
								else
								{
									showPopup(0, (byte)0);
								}
							}
							else if (selectedIndex == 2)
							{
								if (MMain.stageProgress > 99)
								{
									showPopup(14, (byte)1);
								}
								else
								{
									showPopup(0, (byte)0);
								}
							}
						}
					}
				}
				else if (phase == 2)
				{
					for (int nIdx = 0; nIdx < subMenuCount; nIdx++)
					{
						if (MMain.isInside(SpriteTables.frameRects[1], fX, fY - nIdx * 100))
						{
							// The first tap selects a difficulty. A second tap on the same row
							// stores it, saves, and closes the panel, which plays the intro story.
							if (selectedSub == nIdx)
							{
								slideDir = 1;
								MMain.v_difficulty = (byte)nIdx;
								writeGameData(true);
							}
							selectedSub = nIdx;
						}
					}
				}
				else if (phase == 4)
				{
					if (saveData == null)
					{
						for (int nIdx = 0; nIdx < 3; nIdx++)
						{
							// Three toggles 200 px apart, each saved at once. Turning sound on
							// plays a test sound, turning music on restarts track 0, and turning
							// vibration on starts a screen-shake preview.
							if (MMain.isInside(SpriteTables.frameRects[21], fX - nIdx * 200, fY))
							{
								if (nIdx == 0)
								{
									if (MMain.soundOn)
									{
										MMain.soundOn = false;
									}
									else
									{
										MMain.soundOn = true;
										soundManager.play(20, false);
									}
									saveOptions();
								}
								else if (nIdx == 1)
								{
									if (MMain.musicOn)
									{
										MMain.musicOn = false;
										soundManager.stopAll();
									}
									else
									{
										MMain.musicOn = true;
										soundManager.playMusicIfEnabled(0, true, 0.5F);
									}
									saveOptions();
								}
								else
								{
									if (MMain.vibrateOff)
									{
										MMain.vibrateOff = false;
										shakeTimer = 1;
									}
									else
									{
										MMain.vibrateOff = true;
									}
									saveOptions();
								}
							}
						}
						for (int nIdx = 0; nIdx < 2; nIdx++)
						{
							// Two language buttons 200 px apart set pendingCode to 2 or 3. Popup
							// 21 confirms the change.
							if (MMain.isInside(SpriteTables.frameRects[11], fX - nIdx * 200, fY))
							{
								pendingCode = (byte)(nIdx + 2);
								showPopup(21, (byte)1);
								break;
							}
						}
						if (MMain.isInside(SpriteTables.frameRects[14], fX, fY))
						{
							// A user id is created and stored on first use, then the save is
							// requested with mode 13. The reply fills saveData and switches this
							// panel to the preview.
							if (MMain.userId == null)
							{
								MMain.userId = MyGame.buildTimestampKey();
								gameInstance.savePref("userid2", MMain.userId);
							}
							savePending = false;
							gameInstance.startRequest((byte)13, "num=" + MMain.userId, null, null);
						}
					}
					else if (MMain.isInside(SpriteTables.frameRects[14], fX, fY))
					{
						// With a preview shown, the same zone asks through popup 23 whether to
						// apply it.
						showPopup(23, (byte)1);
					}
				}
				else if (phase == 7)
				{
					if (battleMode == 1)
					{
						// Zone 33 returns to the area map. The badge zone 120 px above a node
						// offers boss replay (popup 36), but only when the selected boss is
						// already cleared. The node's own box selects it.
						if (MMain.isInside(SpriteTables.frameRects[33], fX, fY))
						{
							battleMode = 0;
							inDetail = false;
							selectedStage = 0;
						}
						else
						{
							for (int nIdx = 0; nIdx < 6; nIdx++)
							{
								int nNodeX = GameData.mapPositions[1][nIdx * 2];
								int nNodeY = GameData.mapPositions[1][nIdx * 2 + 1];
								int[] arNodeRect = { nNodeX - 40, nNodeY - 40, 80, 80 };
								if (MMain.isInside(new int[]{ nNodeX - 40, nNodeY - 120, 80, 80 }, fX, fY))
								{
									if (selectedStage <= MMain.bossCleared - 1)
									{
										showPopup(36, (byte)1);
									}
								}
								else if (MMain.isInside(arNodeRect, fX, fY))
								{
									selectedStage = nIdx;
								}
							}
						}
					}
					else if (MMain.isInside(SpriteTables.frameRects[34], fX, fY))
					{
						// The boss map unlocks past progress 99, and otherwise a help message
						// explains it.
						if (MMain.stageProgress > 99)
						{
							battleMode = 1;
							inDetail = false;
							selectedStage = 0;
						}
						else
						{
							setHelpMessage(shotMessages[0], popupOriginX + 240, popupOriginY + 100);
						}
					}
					else if (inDetail)
					{
						int nMax = (selectedStage == 0) ? 10 : 15;
						for (int nIdx = 0; nIdx < nMax; nIdx++)
						{
							if (MMain.isInside(SpriteTables.frameRects[35], fX - nIdx % 5 * 170, fY - nIdx / 5 * 120))
							{
								// A grid tile plays one stage in game mode 3. Area 0 uses the tile
								// number directly. Other areas start one past the value in
								// areaStageStarts[(area-1) * 2].
								int nStageIdx = (selectedStage == 0) ? nIdx : GameData.areaStageStarts[(selectedStage - 1) * 2] + nIdx + 1;
								gameInstance.gameScreen.setGameMode((byte)3);
								MMain.switchScreen(gameInstance.gameScreen, nStageIdx);
							}
						}
					}
					else
					{
						int nCount = stageCount;
						if (nCount > 7)
						{
							nCount = 7;
						}
						for (int nIdx = 0; nIdx < nCount; nIdx++)
						{
							int nNodeX = GameData.mapPositions[0][nIdx * 2];
							int nNodeY = GameData.mapPositions[0][nIdx * 2 + 1];
							int[] arNodeRect = { nNodeX - 75, nNodeY - 40, 150, 150 };
							// The zone 120 px above the selected, cleared area opens its grid. A
							// tap on a node selects it. While fewer than seven areas are open, the
							// newest node starts area play at once.
							if (MMain.isInside(new int[]{ nNodeX - 75, nNodeY - 160, 120, 120 }, fX, fY))
							{
								if ((selectedStage == nIdx) && (GameData.g_missionR[selectedStage] > 0))
								{
									inDetail = true;
									break;
								}
							}
							else if (MMain.isInside(arNodeRect, fX, fY))
							{
								if (nCount >= 7)
								{
									selectedStage = nIdx;
								}
								else if (nIdx == nCount - 1)
								{
									gameInstance.gameScreen.setGameMode((byte)0);
									MMain.switchScreen(gameInstance.gameScreen, -1);
								}
								else
								{
									selectedStage = nIdx;
								}
							}
						}
					}
				}
				else if (phase == 8)
				{
					if (MMain.isInside(SpriteTables.frameRects[46], fX, fY))
					{
						// Checks run in order: top level reached (popup 18), then gold short (6),
						// then item 4 short (11). Only when all pass does the 100-tick
						// construction begin.
						if (MMain.buildLevel < 4)
						{
							if (goldValue >= MMain.buildLevel * 50 + 150)
							{
								if (GameData.g_itemCounts[4] >= MMain.buildLevel * 300 + 400)
								{
									buildState = 1;
									buildTimer = 0;
								}
								else
								{
									showPopup(11, (byte)0);
								}
							}
							else
							{
								showPopup(6, (byte)0);
							}
						}
						else
						{
							showPopup(18, (byte)0);
						}
					}
				}
				else if (phase == 9)
				{
					if (MMain.isInside(SpriteTables.frameRects[39], fX, fY))
					{
						onKeyCode(KeyEvent.KEYCODE_BACK);
					}
					for (int nIdx = 0; nIdx < 4; nIdx++)
					{
						// Packs are hit-tested 180 px apart, and a hit passes its index to the
						// shop.
						if (MMain.isInside(SpriteTables.frameRects[55], fX - nIdx * 180, fY))
						{
							selectedItem = nIdx;
							gameInstance.shop.buy(selectedItem);
							break;
						}
					}
				}
			}
			else if (sceneMode == 2)
			{
				// Zone 40 advances the subtitle like MENU. Zone 42 skips the intro to story step
				// 1.
				if (MMain.isInside(SpriteTables.frameRects[40], fX, fY))
				{
					onKeyCode(KeyEvent.KEYCODE_MENU);
				}
				else if (MMain.isInside(SpriteTables.frameRects[42], fX, fY))
				{
					loadStoryScene((byte)1);
				}
			}
			else if (sceneMode == 3)
			{
				if (MMain.isInside(SpriteTables.frameRects[40], fX, fY))
				{
					onKeyCode(KeyEvent.KEYCODE_MENU);
				}
				else if (MMain.isInside(SpriteTables.frameRects[42], fX, fY))
				{
					// Zone 42 skips the scene and starts the game exactly as its scripted end
					// does.
					gameInstance.gameScreen.setGameMode((byte)0);
					MMain.saveStageProgress(MMain.stageProgress, 0);
					MMain.switchScreen(gameInstance.gameScreen, -1);
				}
			}
			else if (sceneMode == 4)
			{
				// In the ending scene any tap works as MENU.
				onKeyCode(KeyEvent.KEYCODE_MENU);
			}
		}
		// Cleared after every handled touch. The paths that return early skip this line.
		touching = false;
		return true;
	}

	@Override
	public void onInit()
	{
		// Releases scene resources. Only backgrounds are recycled; the other arrays are just
		// dropped, and uiBitmaps is kept so initScene can reuse it.
		if (animSprites != null)
		{
			for (int nIdx = 0; nIdx < animSprites.length; nIdx++)
			{
				if (animSprites[nIdx] != null)
				{
					animSprites[nIdx] = null;
				}
			}
		}
		if (spriteSet != null)
		{
			for (int nIdx = 0; nIdx < spriteSet.length; nIdx++)
			{
				if (spriteSet[nIdx] != null)
				{
					spriteSet[nIdx] = null;
				}
			}
		}
		if (titleBitmaps != null)
		{
			titleBitmaps = null;
		}
		if (backgrounds != null)
		{
			for (int nIdx = 0; nIdx < backgrounds.length; nIdx++)
			{
				if (backgrounds[nIdx] != null)
				{
					// Background bitmaps are recycled as well as dropped, because initScene and
					// loadStoryScene always load new ones.
					backgrounds[nIdx].recycle();
					backgrounds[nIdx] = null;
				}
			}
		}
		if (buildBitmaps != null)
		{
			for (int nIdx = 0; nIdx < buildBitmaps.length; nIdx++)
			{
				if (buildBitmaps[nIdx] != null)
				{
					buildBitmaps[nIdx] = null;
				}
			}
			// Build images are dropped so openBuildMenu loads them again on its next open.
			buildBitmaps = null;
		}
		if (sprites != null)
		{
			for (int nIdx = 0; nIdx < sprites.length; nIdx++)
			{
				if (sprites[nIdx] != null)
				{
					sprites[nIdx] = null;
				}
			}
		}
		System.gc();
	}
}
