/*
 * Supplies the activity base the game is built on. Subclasses implement the init and lifecycle
 * hooks, and every screen reads the static fields here for screen size, saved options, progress,
 * player identity and reward state. switchScreen moves between BaseView screens on the UI thread.
 * The static loaders read PNG assets through the stored activity, so activity must be set before
 * any of them runs. Stage rows come from GameData tables, and progress is saved through
 * BaseView.writeGameData.
 */
package com.melnetix.nakedking_orcVer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.Random;

/**
 * Base activity: the hooks MyGame fills in, the screen switch, the game state shared by every
 * screen and the asset loaders. Images are read from assets as name + ".png".
 */
public abstract class MMain extends Activity {

	/**
	 * Used by switchScreen and loadBitmap, so both depend on it being set first.
	 */
	public static Activity activity;
	public static BaseView currentView;

	// Visible extent in base units (720 high); displayWidth/displayHeight are the physical pixels.
	public static int screenWidth;
	public static int screenHeight;
	public static int baseWidth;
	public static int baseHeight;
	public static int displayWidth;
	public static int displayHeight;
	public static int viewWidth;

	// Options record (BaseView.loadOptions/writeOptions).
	public static boolean musicOn;
	public static boolean soundOn;
	public static boolean vibrateOff;
	public static byte languageIndex;
	public static boolean v_autoPlay;
	public static boolean v_fastMode;
	public static boolean v_hideTip;
	public static boolean uploadPending;

	// Game record (BaseView.loadGameData/writeGameData).
	public static byte stageProgress;
	public static byte buildLevel;
	public static byte v_dungeonStage;
	public static byte v_difficulty;
	public static byte bossCleared;
	public static int v_gold;
	public static int v_exp;
	public static int v_kingLevel;

	// Party sent with the ranking: units 0-3, then their levels.
	public static int[] deck = new int[8];
	public static String playerName;
	public static String userName;
	public static String userId;
	public static int totalScore;
	public static String detailMessage;

	public static boolean promptShown;
	public static boolean shopEnabled = true;
	public static boolean starsCounted;
	public static int rewardCount;
	public static boolean isKorean;
	public static boolean textMenu;

	// Reward offer: -1 none, 0-3 clear rewards, 4-7 game-over bonuses.
	public static int bonusType = -1;
	public static boolean bonusActive;
	public static boolean bonusEnabled = true;
	public static boolean eventActive;
	public static int eventType;
	public static boolean doubleReward;
	public static int lastRewardTime;
	public static int serverNumber;
	public static int bonusAmount;
	public static byte savedArea;
	public static int savedResult;
	public static int maxKingX;
	public static boolean wideScreen;
	public static boolean skipDraw;

	/**
	 * One shared generator serves every random call.
	 */
	static Random rnd = new Random();

	public abstract void initGame();
	public abstract void onInitGame();
	public abstract void onTitleShown();
	public abstract void onGameStart();
	public abstract void onGameEnd();
	public abstract void onSaveState();
	public abstract void onLoadState();

	/**
	 * Music and effects follow the media volume keys.
	 */
	public void initResources() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Full screen without a title bar; the screen stays on while playing.
	 */
	public void initViews() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Makes next the current screen and passes arg to its onSelect. Callers run on the Timer
	 * thread and may repeat the call every frame, so the switch is posted to the UI thread and a
	 * switch to the screen already current does nothing. The old screen's timer stops first (its
	 * sounds with it) and its onInit releases its art.
	 */
	public static void switchScreen(final BaseView next, final int arg) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Checked on the UI thread, so repeated posts for the same screen collapse into
				// one switch.
				if (currentView == next) return;
				if (currentView != null) {
					currentView.stopTimer();
					currentView.onInit();
				}
				currentView = next;
				// onSelect runs before the view is attached and before its timer starts.
				next.onSelect(arg);
				next.u_contentOnly = true;
				activity.setContentView(next);
				next.startTimer();
			}
		});
	}

	/**
	 * Point test against a {x, y, w, h} rect given relative to the screen centre.
	 */
	public static boolean isInside(int[] r, float x, float y) {
		// With origin (640, 360) and r {-100, 50, 200, 80}, x must lie in [540, 740) and y in
		// [410, 490).
		int left = BaseView.popupOriginX + r[0];
		int top = BaseView.popupOriginY + r[1];
		return x >= left && x < left + r[2] && y >= top && y < top + r[3];
	}

	// Uniform in [0, n).
	public static int random(int n) {
		// n must be positive, or Random.nextInt throws IllegalArgumentException.
		return rnd.nextInt(n);
	}

	// a * b / c, multiplying first.
	public static int percent(int a, int b, int c) {
		// percent(7, 30, 100) is 210 / 100 = 2, where dividing first would give 0; a * b must fit
		// in an int.
		return a * b / c;
	}

	/**
	 * Volume for a sound made at x: full on screen, fading to silence one screen width outside.
	 */
	public static float volumeFor(int x) {
		// d is the distance past the nearer screen edge; with screenWidth 1280, x = -320 and x =
		// 1600 both give 0.75, and 1280 px or more outside is silent.
		int d = x < 0 ? -x : x - screenWidth;
		if (d <= 0) return 1.0f;
		float v = 1.0f - (float) d / screenWidth;
		return v < 0 ? 0 : v;
	}

	public static void log(String msg) {
		Log.d("MMain", msg);
	}

	public static int currentSeconds() {
		// Wall-clock seconds since the Unix epoch, truncated to int.
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static void cleanUp() {
		// Only asks the VM to collect; the VM may ignore the request.
		System.gc();
	}

	/**
	 * kind 0 stores the story stage, kind 1 the dungeon floor, then saves the game record.
	 */
	public static void saveStageProgress(int stage, int kind) {
		if (kind == 0) stageProgress = (byte) stage;
		else v_dungeonStage = (byte) stage;
		// Every call writes the game record at once.
		BaseView.writeGameData(true);
	}

	/**
	 * The 7-byte row of a stage: king level, hint mode, image set, monster table or -1, panel
	 * monster, slot type list, extra pattern or -1. kind 0 = story stage, 1 = dungeon floor.
	 */
	public static byte[] loadStageData(int index, int kind) {
		byte[] table = (kind == 0) ? GameData.stageTable : GameData.dungeonTable;
		byte[] row = new byte[7];
		// Rows are 7 bytes back to back, so index 3 copies bytes 21 to 27; the table is left
		// untouched if the caller edits the copy.
		System.arraycopy(table, index * 7, row, 0, 7);
		return row;
	}

	public static Bitmap loadBitmap(String name) {
		try {
			InputStream in = activity.getAssets().open(name + ".png");
			Bitmap b = BitmapFactory.decodeStream(in);
			in.close();
			return b;
		} catch (Exception e) {
			// Any failure to open is logged and returns null, so callers get a null entry instead
			// of an exception.
			log("LOAD IMAGE FAIL " + name);
			return null;
		}
	}

	// prefix0 .. prefix(n-1)
	public static Bitmap[] loadBitmaps(String prefix, int n) {
		Bitmap[] b = new Bitmap[n];
		// loadBitmaps("ef", 3) loads ef0, ef1 and ef2.
		for (int i = 0; i < n; i++) b[i] = loadBitmap(prefix + i);
		return b;
	}

	public static Bitmap[] loadImages(String[] names) {
		return loadImages(names, 0, names.length);
	}

	// names[start] .. names[start+count-1]
	public static Bitmap[] loadImages(String[] names, int start, int count) {
		Bitmap[] b = new Bitmap[count];
		for (int i = 0; i < count; i++) b[i] = loadBitmap(names[start + i]);
		return b;
	}

	/**
	 * Frames prefix0 .. prefix(count-1), each anchored at its bottom centre raised by anchor
	 * pixels, so the position given when drawing is where the feet stand.
	 */
	public static Sprite[] loadSpriteFrames(String prefix, int count, int anchor) {
		Sprite[] s = new Sprite[count];
		for (int i = 0; i < count; i++) {
			Bitmap b = loadBitmap(prefix + i);
			// An 80 x 100 frame with anchor 10 gets offset (40, 90), the point that
			// Draw.drawSprite places at the given position.
			s[i] = new Sprite(b, b.getWidth() / 2, b.getHeight() - anchor);
		}
		return s;
	}

	/**
	 * One effect or missile image as a single centred frame.
	 */
	public static Sprite[] loadCenteredSprite(String name) {
		Bitmap b = loadBitmap(name);
		// A 64 x 64 image gets offset (32, 32).
		return new Sprite[]{ new Sprite(b, b.getWidth() / 2, b.getHeight() / 2) };
	}
}
