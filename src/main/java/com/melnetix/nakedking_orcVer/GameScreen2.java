package com.melnetix.nakedking_orcVer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

/* GameScreen2
 * Splash / loading screen shown on app launch.
 * screenState=1 → shows logo fading in; after ~50 frames advances to the loading state.
 * screenState=2 → progress bar, version text, server message overlays.
 */
public class GameScreen2 extends BaseView {

	static final byte STATE_LOGO = 1;
	static final byte STATE_LOADING = 2;

	int progress;       // loading progress (0-100)
	Sprite[] items = null;
	AnimatedSprite handler;
	Actor renderer;
	Paint fillPaint = new Paint();
	Paint textPaint = new Paint();
	byte screenState;        // screen sub-state
	int startupTick;     // general-purpose counter for timed transitions
	
	Bitmap logoBitmap;
	int loadHelpIndex;

	String updateMessage;     // version-check server result message
	String latestVersionName;        // version name string from server
	boolean showUpdateOffer; // true when version-check result overlay is shown
	boolean showNotice; // true when server notice overlay is shown
	boolean showDetail; // true when detailed message overlay is shown
	boolean showExit;   // true when the server requests the app to close

	public GameScreen2(Context c) {
		super(c);
	}

	/*
	 * enterLogoState: sets the logo screen state, loads logo bitmap.
	 */
	public void enterLogoState() {
		screenState = STATE_LOGO;
		this.logoBitmap = MMain.loadBitmap("logo");
	}

	/*
	 * onSelect: resets the screen and starts the logo state.
	 */
	@Override
	public void onSelect(int params) {
		this.onDestroy();
		this.startupTick = 0;
		this.enterLogoState();
		this.showExit = false;
	}

	/*
	 * drawContent: renders logo splash or loading screen depending on screenState.
	 * STATE_LOGO (1): black background + fading logo.
	 * STATE_LOADING (2): progress bar, version, active overlay message.
	 */
	@Override
	public void drawContent(Canvas canvas) {
		if (screenState == STATE_LOGO) {
			Draw.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216);
			// Alpha rises 10 per frame and is capped at 255, so the logo is fully opaque from
			// frame 26 (26*10 = 260).
			int color = startupTick * 10 > 255 ? 255 : startupTick * 10;
			Draw.drawImageAlpha(canvas, popupOriginX, popupOriginY - 50, logoBitmap, 0, 0, color);
		} else if (screenState == STATE_LOADING) {
			this.progress = startupTick * 2;
			if (this.progress > 100) {
				this.progress = 100;
			}
			int progressX = popupOriginX;
			int progressY = popupOriginY + 320;
			int halfTrackWidth = 250;
			Draw.fillRect(canvas, progressX - halfTrackWidth - 2, progressY, halfTrackWidth * 2 + 4, 16, -16708323, 250);
			// progress*5 maps 0-100 onto the 500-pixel track (2*halfTrackWidth). The backing rect is
			// 4 pixels wider for a 2-pixel border.
			Draw.fillRect(canvas, progressX - halfTrackWidth, progressY + 2, this.progress * 5, 12, -96000, 255);
			Draw.setTextSize(28);
			if (g_loadHelp != null) {
				// loadHelpIndex indexes g_loadHelp at 0-4; index 5 is used as the version prefix.
				Draw.drawText(canvas, popupOriginX, popupOriginY + 310, g_loadHelp[this.loadHelpIndex], -1, 2);
			}
			if (showUpdateOffer) {
				float scale = 1.7f;
				Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[43], scale, 0, 0);
				if (latestVersionName != null) {
					Draw.drawText(canvas, popupOriginX, popupOriginY - 250 + 40, g_loadHelp[5] + latestVersionName, -11331324, 2);
				}
				if (updateMessage != null) {
					Draw.drawTypedText(canvas, updateMessage.toCharArray(), updateMessage.length(), popupOriginX - 300 + 40, popupOriginY - 250 + 130, 520, 36, -11331324);
				}
				if (icons != null) {
					Draw.drawImage(canvas, popupOriginX - 150, BaseView.popupOriginY + 250 - 10, icons[49], 0, 2);
					Draw.drawImage(canvas, popupOriginX + 150, BaseView.popupOriginY + 250 - 10, icons[50], 0, 2);
				}
			} else if (showNotice) {
				float scale2 = 1.7f;
				Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[43], scale2, 0, 0);
				if (currentText != null) {
					Draw.drawTypedText(canvas, currentText.toCharArray(), currentText.length(), 
					      popupOriginX - 300, popupOriginY - 250 + 50, 600, 34, -11060469);
				}
				if (icons != null) {
					Draw.drawImage(canvas, popupOriginX, BaseView.popupOriginY + 250 - 10, icons[49], 0, 2);
				}
			} else if (showDetail) {
				float scale3 = 1.7f;
				Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[43], scale3, 0, 0);
				if (MMain.detailMessage != null) {
					Draw.drawHighlightText(canvas, MMain.detailMessage.toCharArray(), popupOriginX - 260, popupOriginY - 180, 23, -11331324, -4914491, -65536);
				}
				int movBgId = !MMain.isKorean ? 47 : 49;
				Draw.drawImage(canvas, popupOriginX, popupOriginY + 220, icons[movBgId], 0, 2);
			} else if (showExit) {
				float scale4 = 1.7f;
				Draw.drawImage(canvas, popupOriginX, popupOriginY, icons[43], scale4, 0, 0);
				Draw.drawTypedText(canvas, shotMessages[4].toCharArray(), shotMessages[4].length(), popupOriginX - 300, popupOriginY - 250 + 100, 600, 33, -65536);
				if (icons != null) {
					Draw.drawImage(canvas, popupOriginX, BaseView.popupOriginY + 250 - 10, icons[49], 0, 2);
				}
			}
			if (MMain.userId != null) {
				String userIdStr = "No. " + MMain.userId;
				Draw.drawText(canvas, popupOriginX - 600, 30, userIdStr, -4144960, 0);
			}
			Draw.drawText(canvas, popupOriginX + 600, 30, "ver." + v_versionName, -4144960, 1);
		}
		if (dataPending) {
			Draw.drawPopup(canvas);
		}
	}

	/*
	 * showLoading: transitions from logo state to loading state.
	 */
	public void showLoading() {
		this.screenState = STATE_LOADING;
		this.startupTick = 0;
	}

	/*
	 * onKeyCode: hardware volume keys — increase or decrease system volume.
	 */
	@Override
	public void onKeyCode(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// The value is kept within 0 and the stream maximum.
			int volume = SoundPlayer.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume < SoundPlayer.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC))
				volume++;
			SoundPlayer.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int volume = SoundPlayer.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume > 0)
				volume--;
			SoundPlayer.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
		}
	}

	/*
	 * onPreUpdate: startup sequence and network result message handling.
	 * Paused state → handles the pending server response according to mode.
	 * Active state → timed frame-by-frame initialization of user data.
	 */
	@Override
	public void onPreUpdate() {
		if (paused) {
			if (currentText == null) {
				// requestWaitTicks counts paused frames with no response yet. After 31 such frames the
				// screen resumes on its own, so a lost reply cannot stall startup.
				this.requestWaitTicks++;
				if (this.requestWaitTicks > 30) {
					paused = false;
					this.requestWaitTicks = 0;
				}
			} else if (mode == 3) {
				if (!showUpdateOffer) {
					// The response is read by position: characters 1-5 become latestVersionName, 7-8 a
					// two-digit version number and the rest from 9 the updateMessage. A reply shorter
					// than 9 characters or with non-digits there offers no update and resumes.
					int versionCode = -1;
					try {
						latestVersionName = currentText.substring(1, 6);
						String digit = currentText.substring(7, 9);
						versionCode = Integer.parseInt(digit);
					} catch (RuntimeException e) {
						MMain.log("VERSION REPLY ==============================" + e);
					}
					// The local versionCode is the server value and v_versionCode the installed
					// one. -1 means the installed value is unknown, so no update prompt is shown.
					if (v_versionCode != -1 && versionCode > v_versionCode) {
						this.showUpdateOffer = true;
						updateMessage = currentText.substring(9);
					} else {
						paused = false;
						this.requestWaitTicks = 0;
					}
				}
			} else if (mode == 4) {
				// Replies under 5 characters are treated as "nothing to show" and resume startup
				// at once.
				if (currentText.length() < 5) {
					paused = false;
					this.requestWaitTicks = 0;
				} else if (!this.showNotice) {
					this.showNotice = true;
				}
			} else if (mode == 9) {
				if (currentText.length() < 5) {
					paused = false;
					this.requestWaitTicks = 0;
				} else {
					MMain.detailMessage = currentText;
					if (!this.showDetail) {
						this.showDetail = true;
					}
				}
			} else if (mode == 16) {
				String result = currentText;
				// Only the exact reply "1" shows the exit overlay; anything else resumes.
				if (result.equals("1")) {
					this.showExit = true;
				} else {
					this.paused = false;
					this.requestWaitTicks = 0;
				}
			} else {
				paused = false;
				this.requestWaitTicks = 0;
			}
		} else {
			// startupTick stays frozen while data is pending, so the timed steps below wait for it.
			if (!dataPending) {
				this.startupTick++;
			}

			if (screenState == STATE_LOGO) {
				if (this.startupTick > 50) {
					this.showLoading();
				}
			} else if (screenState == STATE_LOADING) {
				// Each step fires on an exact frame number, so it runs once per entry to
				// STATE_LOADING because startupTick rises by one per frame.
				if (this.startupTick == 2) {
					loadResources();
				} else if (this.startupTick == 10) {
					soundManager.loadSounds();
					this.loadHelpIndex = 1;
				} else if (this.startupTick == 13) {
					MMain.userId = gameInstance.loadPref("userid2");
					if (MMain.userId == null) {
						// The id is created only when none is stored, then saved so later launches
						// reuse it.
						MMain.userId = MyGame.buildTimestampKey();
						gameInstance.savePref("userid2", MMain.userId);
					}
				} else if (this.startupTick == 16) {
					this.loadHelpIndex = 2;
					MMain.userName = gameInstance.loadPref("username2");
				} else if (this.startupTick == 20) {
					MMain.userName = gameInstance.loadPref("username2");
				} else if (this.startupTick == 25) {
					if (!gameInstance.isNetworkAvailable()) {
						showPopup(19, (byte) 0);
					}
				} else if (this.startupTick == 30) {
					// The request bytes 3, 16 and 4 match the mode values handled in the paused
					// branch above.
					gameInstance.startRequest((byte) 3, new String[] { null, null, null });
					this.loadHelpIndex = 3;
				} else if (this.startupTick == 35) {
					if (MMain.userId != null) {
						gameInstance.startRequest((byte) 16, "id=" + MMain.userId, null, null);
					}
				} else if (this.startupTick == 40) {
					gameInstance.startRequest((byte) 4, new String[] { null, null, null });
					this.loadHelpIndex = 4;
				} else if (this.startupTick > 50) {
					MMain.switchScreen(gameInstance.stageScreen, -1);
				}
			}
		}
		setRepaint(this);
	}

	/*
	 * onTouchEvent: handles taps on overlay buttons (version result, notice, detail, exit).
	 * Version result has 2 choices: update (store) or cancel.
	 * Notice/detail have single dismiss.
	 * Exit notice quits the Activity and calls System.exit.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while a redraw is outstanding.
		if (v_waitDraw) {
			return true;
		}
		// Both axes use the same screenHeight/scale factor to map touches into layout coordinates.
		float eventX = (event.getX() * MMain.screenHeight) / MMain.displayHeight;
		float eventY = (event.getY() * MMain.screenHeight) / MMain.displayHeight;
		if (screenState == STATE_LOADING) {
			if (showUpdateOffer) {
				if (MMain.isInside(SpriteTables.frameRects[52], eventX, eventY - 50)) {
					showUpdateOffer = false;
					paused = false;
					this.requestWaitTicks = 0;
					Intent storeIntent = new Intent(Intent.ACTION_VIEW);
					storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.melnetix.nakedking_orcVer"));
					MMain.activity.startActivity(storeIntent);
				} else if (MMain.isInside(SpriteTables.frameRects[53], eventX, eventY - 50)) {
					showUpdateOffer = false;
					this.paused = false;
					this.requestWaitTicks = 0;
				}
			} else if (this.showNotice) {
				if (MMain.isInside(SpriteTables.frameRects[54], eventX, eventY - 50)) {
					this.showNotice = false;
					this.paused = false;
					this.requestWaitTicks = 0;
				}
			} else if (this.showDetail) {
				if (MMain.isInside(SpriteTables.frameRects[54], eventX, eventY - 50)) {
					this.showDetail = false;
					this.paused = false;
					this.requestWaitTicks = 0;
				}
			} else if (this.showExit) {
				this.stopTimer();
				MMain.activity.finish();
				System.exit(0);
			}
		}
		// Index 19 is the pending save set at frame 25. A touch during that wait closes the app.
		if (dataPending && this.pendingIndex == 19) {
			this.stopTimer();
			MMain.activity.finish();
			System.exit(0);
		}
		return super.onTouchEvent(event);
	}

	/*
	 * onInit: recycles the logo bitmap.
	 */
	@Override
	public void onInit() {
		// Assumes enterLogoState loaded the logo. A second call would throw because the field is
		// nulled here.
		this.logoBitmap.recycle();
		this.logoBitmap = null;
		System.gc();
	}
}
