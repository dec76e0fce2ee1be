/*
 * Runs MyGame inside Robolectric on a real clock. Each frame sleeps one timer period so the game's
 * own Timer thread ticks, then idles the main looper by the same time and draws the view into a
 * bitmap when the view is waiting for a draw. Other tests call its helpers directly. As a JUnit
 * test, play() reads a script path from the driver.script property and feeds each line to step(),
 * and main() sets that property from the command line and exits with 0 or 1.
 */
package com.melnetix.nakedking_orcVer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import gameserver.GameServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MyGame in Robolectric, its host, and replays a script of player steps, one a line:
 * tap X Y (1280x720 coordinates) | key CODE | type TEXT (into the open dialog) |
 * press positive|negative|neutral (a button of the open dialog) | close (the open dialog) |
 * wait N (frames) or wait Ns (seconds) | shot NAME (a PNG of the screen in target/shots).
 * The game server is the stand-in in stubs/, started on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameDriver {
	/**
	 * Static, so the server is started once per JVM and serves every game started after it.
	 */
	static GameServerStandIn server;
	MyGame game;

	public static void main(String[] args) {
		// JUnitCore runs play() as a normal Robolectric test, so the script path has to travel as
		// a system property.
		System.setProperty("driver.script", args[0]);
		Result result = new JUnitCore().run(GameDriver.class);
		// Failures are printed as stack traces, and exit code 1 lets a calling script notice them.
		for (Failure f : result.getFailures()) System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Starts the server stand-in (once) and the game, and lets it draw its first frames. */
	MyGame start() throws Exception {
		// Log output from the game goes to the console.
		ShadowLog.stream = System.out;
		if (server == null) {
			server = GameServerStandIn.start(0);
			// The address given to the game is built from server.port(), not from the argument 0.
			System.setProperty("gameserver.base", "http://127.0.0.1:" + server.port() + "/NakedKing2/");
		}
		// setup() takes the activity through create, start and resume; the two frames after it let
		// the activity draw its first frames.
		game = Robolectric.buildActivity(MyGame.class).setup().get();
		frames(2);
		return game;
	}

	@Test
	public void play() throws Exception {
		start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("driver.script")))) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped, and each step is echoed before it
			// runs.
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			step(line);
		}
	}

	void step(String line) throws Exception {
		// Splits only once, into the verb and the rest as a single argument, so type keeps its
		// spaces.
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "tap": String[] xy = arg.split("\\s+"); tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])); break;
		case "key": key(Integer.parseInt(arg)); break;
		case "type": type(arg); break;
		case "press": press(arg); break;
		case "close": ShadowDialog.getLatestDialog().dismiss(); frames(1); break;
		case "wait":
			// Seconds become frames by dividing milliseconds by the timer period: 1.5s at a period
			// of 50 gives 30 frames, and the cast truncates any fraction.
			if (arg.endsWith("s")) frames((int) (Double.parseDouble(arg.substring(0, arg.length() - 1)) * 1000 / BaseView.v_timerPlus));
			else frames(Integer.parseInt(arg));
			break;
		case "shot": System.out.println("shot: " + shot(arg)); break;
		// An unknown verb stops the script with an exception, which fails the test.
		default: throw new IllegalArgumentException("unknown step: " + line);
		}
	}

	/** Lets N frames pass: the Timer thread updates, the main looper runs what it posted, the view draws. */
	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// The real sleep gives the game's timer thread time to tick, and idleFor then runs
			// what that thread posted to the main looper.
			Thread.sleep(BaseView.v_timerPlus);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseView.v_timerPlus));
			if (drawWanted()) draw();
		}
	}

	/** As the host's UI thread: the view draws when its frame waits for the draw (after flushDirty, or
	 *  its first draw), not while the Timer thread is inside onPreUpdate changing what is drawn. */
	boolean drawWanted() throws Exception {
		// v_drawn is private in BaseView, so it is read through reflection.
		Field drawn = BaseView.class.getDeclaredField("v_drawn");
		drawn.setAccessible(true);
		// A draw is wanted when the view waits for one or has never drawn; the result is false
		// while no view is current.
		return MMain.currentView != null && (MMain.currentView.v_waitDraw || !drawn.getBoolean(MMain.currentView));
	}

	Bitmap draw() {
		// Always 1280x720, the size that tap coordinates use, whatever the display size is.
		Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		if (MMain.currentView != null) MMain.currentView.draw(new Canvas(bitmap));
		return bitmap;
	}

	void tap(int x, int y) throws Exception {
		long t = SystemClock.uptimeMillis();
		View view = MMain.currentView;
		// Down and up are 100 ms apart in event time, with frames in between so the game sees the
		// press before the release.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(2);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		frames(3);
	}

	/** Taps the centre of SpriteTables.frameRects[r] (relative to the screen centre), moved by dx, dy. */
	void tapRect(int r, int dx, int dy) throws Exception {
		int[] rect = SpriteTables.frameRects[r];
		// A rect holds x, y, width and height relative to the popup origin; for example, rect
		// {100,50,200,80} is tapped at the origin plus (200, 90).
		tap(BaseView.popupOriginX + rect[0] + rect[2] / 2 + dx, BaseView.popupOriginY + rect[1] + rect[3] / 2 + dy);
	}

	/** Asserts that popup id is open. */
	void popup(int id) {
		org.junit.Assert.assertTrue("popup " + id, BaseView.dataPending);
		org.junit.Assert.assertEquals(id, BaseView.pendingIndex);
	}

	void key(int code) throws Exception {
		// Sent to the activity rather than the view, so the key passes through the activity's key
		// handling.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(1);
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(3);
	}

	void type(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		editText(dialog.getWindow().getDecorView()).setText(text);
	}

	static EditText editText(View v) {
		// Depth-first search that returns the first EditText in child order.
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	void press(String which) throws Exception {
		// Any word other than positive or negative is taken as neutral.
		int button = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
				: which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		frames(3);
	}

	String shot(String name) throws Exception {
		// Waits up to about 300 ms for the view to want a draw, then draws anyway.
		for (int t = 0; t < 300 && !drawWanted(); t++) Thread.sleep(1);
		File file = new File("target/shots/" + name + ".png");
		// Creates target/shots if it is missing; a shot with the same name is overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			draw().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}
}
