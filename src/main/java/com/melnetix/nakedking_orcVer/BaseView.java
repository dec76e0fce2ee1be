/*
 * Serves as the base Android View for the game's screens, and holds the state they share in static
 * fields. startTimer schedules a Timer task that calls onPreUpdate and then updateFrame on the
 * Timer thread. updateFrame waits for the first content draw, runs onUpdate, drains the key queue
 * that onKeyDown and onKeyUp fill, flushes the dirty box and sleeps out the frame budget. onDraw
 * scales the canvas and passes drawing to the drawContent and drawOverlay hooks. Static methods
 * load strings and sprites, apply server rewards, and pack options, progress and items into
 * big-endian byte blobs through MyGame, closing MyGame.database after each access.
 */
package com.melnetix.nakedking_orcVer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class BaseView extends View
{
	/**
	 * Only drawFrame uses this paint, to fill the screen black.
	 */
	Paint v_paint = new Paint();
	/**
	 * startTimer sets this to true and stopTimer sets it to false.
	 */
	protected boolean v_running = true;
	
	/**
	 * Timer period in milliseconds. The Timer thread runs one task at a time, so a run that lasts
	 * longer than this delays the next one.
	 */
	public static final int FRAME_PERIOD = 60;
	
	/**
	 * While this is false, drawFrame only fills the screen black and leaves v_waitDraw set, so
	 * updateFrame keeps waiting. Setting it to true lets content draws begin and releases that
	 * wait.
	 */
	public boolean u_contentOnly = false;
	
	/**
	 * While this is true, onKeyDown and onKeyUp drop keys. updateFrame clears it once the first
	 * content frame has drawn, and stopTimer sets it again.
	 */
	public boolean v_inputLocked = true;
	/**
	 * Volatile because drawFrame clears it on the UI thread while updateFrame polls it on the
	 * Timer thread.
	 */
	public volatile boolean v_waitDraw = true;
	public Path path = new Path();
	public static final boolean isFullVersion = true;

	
	public static int selectedIndex;
	public static int v_cursor;
	public static int v_popupIndex = 0;
	public static int v_page;
	/**
	 * Bounding box of pending invalidations, with inclusive edges. flushDirty resets it to an
	 * empty box, with left and top at the screen size and right and bottom at 0, so that the next
	 * invalidateRect takes its bounds through min and max.
	 */
	private int v_dirtyLeft;
	private int v_dirtyTop;
	private int v_dirtyBottom;
	private int v_dirtyRight;
	public static int popupOriginX;
	public static int popupOriginY;
	public static int baseAreaLeft;
	public static int viewTop;
	public static int baseAreaWidth;
	public static int baseAreaHeight;
	public static int v_menuIndex;
	public static int v_subMenuIndex;
	
	public static MyGame gameInstance;
	/**
	 * This string array and the ones that follow stay null until loadResources fills them from
	 * string-array resources.
	 */
	public static String[] g_popupMessages;
	public static String[] g_kingHelp;
	public static String[] g_unitDialog;
	public static String[] unitTips;
	public static String[] g_unitName;
	public static String[] infoTexts;
	public static String[] thanksTexts;

	public static String[] shotMessages;
	public static String[] v_mission;
	public static String[] helpTexts;
	public static String[] bossTexts;
	public static String[] g_bossName;
	public static String[] g_kingsItem;
	public static String[] g_dungeonItem;
	public static String[] stageNames;
	public static String[] tipTexts;
	public static String[] v_dungeonExplain;
	public static String[] g_loadHelp;
	public static String[] guideTexts;
	public static String[] g_flow;
	public static String[] g_tutorial;
	public static String[] g_dialog_0;
	public static String[] g_dialog_1;
	public static String[] g_dialog_2;
	
	public static Bitmap mdBitmap;

	public static String[] globalTexts;
	
	public static String[] optionTexts;
	public static String[] postTexts;
	public static String[] g_menu;
	public static String[] reviewTexts;
	
	public static String[] g_names;
	public static String[] monsterHelpTexts;
	public static String[] g_hnames;
	public static String[] g_hhelp;
	public static String[] g_unitStat;
	public static String[] priceTexts;
	public static String[] g_reward;
	public static String[] productDescriptions;
	public static String[] labelTexts;
	public static String[] noticeTexts;
	public static String[] eventTitles;
	public static String[] scoreLabels;
	/**
	 * showPopup sets these three together; resetState clears dataPending.
	 */
	public static int pendingIndex;
	public static byte popupKind;
	public static boolean dataPending;
	// Server request state: mode is the request kind, paused is set while it is out, requestWaitTicks
	// counts the ticks without a reply and currentText holds the reply.
	public static byte mode;
	public static boolean paused;
	public static int requestWaitTicks;
	public static String currentText;
	/**
	 * loadResources creates 20 of these. layoutPopups and resetPopups index them 0..19.
	 */
	public static JumpEffect[] popupItems;
	/**
	 * Pools of 20 sprites each. loadResources builds them.
	 */
	public static Sprite2[] p_sp;
	public static Sprite2[] p_sp_snow;
	public static int bannerStep;
	public static int v_ui;
	/**
	 * onDraw applies these to the canvas before drawing, so drawing code uses coordinates that
	 * these factors multiply.
	 */
	public static float scaleX;
	public static float scaleY;

	/**
	 * Key queue of 4 slots. head == tail means it is empty, so it holds 3 keys; a key that finds it
	 * full is dropped. The key handlers advance tail and processKeys advances head.
	 */
	protected static int[] v_keyBuf = new int[4];
	/**
	 * Volatile because the key handlers write the queue on the UI thread while processKeys reads
	 * it on the Timer thread.
	 */
	protected static volatile int v_keyHead = 0;
	protected static volatile int v_keyTail = 0;
	
	/**
	 * setState changes this and resets frameCount at the same time.
	 */
	protected static int u_state = 0;
	/**
	 * updateFrame adds one at the end of each run. setState and startTimer reset it to 0.
	 */
	public static int frameCount = 0;
	private static final int BUFFER_SIZE = 4;
	private static final boolean DEBUG = true;
	
	private static final int STATE_IDLE = 0;
	private static final int STATE_RUNNING = 1;

	/**
	 * The first updateFrame call sets this, and the shown code does not change it afterwards.
	 */
	public static Thread u_mainThread = null;
	
	/**
	 * setKingHelp sets this group of fields for the king's help text; v_kingHelpPos starts at 0
	 * for the typing effect.
	 */
	public static boolean kingHelpVisible;
	public static boolean v_kingHelpTyping;
	public static char[] v_helpTxt;
	public static char[] v_helpKingTxt;
	public static int v_kingHelpNo;
	public static int v_kingHelpPos;
	public static String v_message;
	public static byte bannerType;
	public static boolean bannerVisible;
	
	/**
	 * Only records the request in three statics. A second call before the request is used
	 * overwrites the first.
	 */
	public static void showPopup(int messageIndex, byte kind){
		dataPending = true;
		pendingIndex = messageIndex;
		popupKind = kind;
	}
	
	/** Clears the shared screen state (popup, server request, help, keys) before screens are built. */
	public static void resetState(){
		dataPending = false;
		mode = 0;
		paused = false;
		requestWaitTicks = 0;
		currentText = null;
		kingHelpVisible = false;
		bannerVisible = false;
		// Setting head equal to tail drops any keys still queued.
		v_keyHead = v_keyTail = 0;
	}

	/**
	 * The first BaseView constructor creates this, and every later view shares it.
	 */
	public static SoundPlayer soundManager;
	/**
	 * Set from getVol by applySound. playMusic plays only while this is nonzero.
	 */
	public static int v_sound;
	
	/**
	 * The null checks let these two run before any view has been built.
	 */
	public static void pauseAudio(){
		if(soundManager!=null) soundManager.pauseMusic();
	}
	
	public static void resumeAudio(){
		if(soundManager!=null) soundManager.replayLastSound();
	}
	
	/**
	 * The SoundPlayer takes the context of the first view built. The version fields are read again
	 * each time a view is constructed.
	 */
	public BaseView(Context context){
		super(context);
		if(soundManager == null){
			soundManager = new SoundPlayer(context);
		}
		
		v_versionName = MyGame.getAppVersionName(context);
		v_versionCode = MyGame.getVersionCode(context);
	}

	public void onInit(){}
	public void onDestroy(){ }

	/**
	 * Called on the Timer thread just before each updateFrame.
	 */
	public void onPreUpdate(){}

	/**
	 * flushDirty sets this to false and onDraw sets it back to true. updateFrame spins until it is
	 * true, and it is volatile because two threads share it.
	 */
	private volatile boolean v_drawn = true;
	/**
	 * invalidateRect and setRepaint set this; updateFrame tests and clears it once per frame.
	 */
	private boolean v_dirty = false;

	/**
	 * startTimer replaces this timer and task, and stopTimer cancels them.
	 */
	Timer timer;
	TimerTask myTask; 

	/**
	 * No null check, so soundManager must already exist. Refreshes v_sound from the new volume.
	 */
	public static void applySound(int id, boolean  loop){
		soundManager.resetSound(id,loop);
		v_sound = getVol();
	}
	
	public static int getVol(){
		return soundManager.getVolume();
	}
	
	/**
	 * Uses update rather than insert.
	 */
	public static void saveOptions(){
		writeOptions(true);
	}
	
	/**
	 * Options are stored as blob id 1, one byte per setting in slots 0..10. Any failure, such as no
	 * row or a short array, applies the defaults and inserts them as a new row.
	 */
	public static void loadOptions(){
		byte[] v_tmpData = null;
		try{
    		// A missing row or a record shorter than 11 bytes throws here or below, and the catch
    		// block handles it.
    		v_tmpData = MyGame.loadBlob(1, (byte)0);
    		
    		MMain.musicOn		= v_tmpData[0]==1;
    		MMain.soundOn		= v_tmpData[1]==1;
    		MMain.vibrateOff		= v_tmpData[2]==1;
    		MMain.languageIndex		= v_tmpData[3];
    		MMain.v_autoPlay	= v_tmpData[4]==1;
    		MMain.v_fastMode	= v_tmpData[5]==1;
    		MMain.v_hideTip		= v_tmpData[6]==1;
    		MMain.uploadPending	= v_tmpData[7]==1;
    		MMain.starsCounted	= v_tmpData[8]==1;
    		MMain.promptShown	= v_tmpData[9]==1;
    		// Slot 10 is 1 once ads are bought off, so records written before it keep the ads.
    		MMain.shopEnabled	= v_tmpData[10]!=1;
		}catch(Exception e){
			MMain.log("LOAD opt DATA EXCEP-----------------------" + e);
			// Any fields read before the failure are overwritten with these defaults.
			MMain.musicOn	= true;
    		MMain.soundOn	= true;
    		MMain.vibrateOff	= false;
    		MMain.languageIndex		= 1;
    		MMain.v_autoPlay		= false;
    		MMain.v_fastMode		= false;
    		MMain.v_hideTip		= false;
    		MMain.uploadPending		= true;
    		MMain.starsCounted		= false;
    		MMain.promptShown		= false;
    		MMain.shopEnabled		= true;
    		// Inserts a new row, because the failed load means the row may not exist.
    		writeOptions(false);
		}finally{
			if(MyGame.database!=null) MyGame.database.close();
		}
	}
	
	/**
	 * The record is 20 bytes and only the first 11 are filled. isUpdate picks update over insert.
	 * Errors are logged and swallowed.
	 */
	public static void writeOptions(boolean isUpdate){
		byte[] v_tmpData = null;
		try{
			if(v_tmpData==null) v_tmpData = new byte[20];
			v_tmpData[0] = (byte)(MMain.musicOn?1:0);
			v_tmpData[1] = (byte)(MMain.soundOn?1:0);
			v_tmpData[2] = (byte)(MMain.vibrateOff?1:0);
			v_tmpData[3] = MMain.languageIndex;
			v_tmpData[4] = (byte)(MMain.v_autoPlay?1:0);
			v_tmpData[5] = (byte)(MMain.v_fastMode?1:0);
			v_tmpData[6] = (byte)(MMain.v_hideTip?1:0);
			v_tmpData[7] = (byte)(MMain.uploadPending?1:0);
			v_tmpData[8] = (byte)(MMain.starsCounted?1:0);
			v_tmpData[9] = (byte)(MMain.promptShown?1:0);
			// Stored inverted: a true shopEnabled writes 0, which matches the != 1 test in
			// loadOptions.
			v_tmpData[10] = (byte)(MMain.shopEnabled?0:1);
			if(isUpdate) {
				MyGame.updateBlob(1, v_tmpData, (byte)0);
			}else{
				MyGame.insertBlob(1, v_tmpData, (byte)0);
			}
		}catch(Exception e){
			MMain.log("SAVE opt DATA EXCEP-----------------------" + e);
		}finally{
			if(MyGame.database!=null) MyGame.database.close();
		}
	}
	
	/**
	 * Updates the existing row for blob 0.
	 */
	public static void saveGameData(){
		writeGameData(true);
	}
	
	/**
	 * Reads the blob 0 layout that writeGameData writes. Bytes 0..4 are single progress bytes,
	 * gold sits at 5 and exp at 9 as big-endian ints, and from byte 13 come one byte per unit and
	 * per mission, four bytes per unit level and per exp, then the score. On any failure, fields
	 * already read keep their new values, and the in-memory state is inserted as a new row without
	 * being logged.
	 */
	public static void loadGameData(){
		byte[] v_tmpData = null;
    	try{
    		int idx = 0;
    		v_tmpData = MyGame.loadBlob(0, (byte)0);
    		
    		MMain.stageProgress			= v_tmpData[0];
    		MMain.buildLevel		= v_tmpData[1];
    		MMain.v_dungeonStage	= v_tmpData[2];
    		MMain.v_difficulty		= v_tmpData[3];
    		MMain.bossCleared		= v_tmpData[4];
    		
    		MMain.v_gold = readInt(v_tmpData, 5);
    		MMain.v_exp = readInt(v_tmpData, 9);
    		idx = 13;
    		// The array lengths must match those used when the record was written. If the arrays
    		// have grown since then, readInt runs past the end and control lands in the catch
    		// block.
    		for(int i = 0; i < GameData.g_units.length; i ++,idx ++) GameData.g_units[i] = v_tmpData[idx];
    		for(int i = 0; i < GameData.g_missionR.length; i ++,idx ++) GameData.g_missionR[i] = v_tmpData[idx];
    		for(int i = 0; i < GameData.unitLevels.length; i ++,idx += 4) GameData.unitLevels[i] = readInt(v_tmpData, idx);
    		for(int i = 0; i < GameData.unitExps.length;i ++,idx += 4) GameData.unitExps[i] = readInt(v_tmpData, idx);
    		MMain.totalScore = readInt(v_tmpData, idx);
    		
    	}catch(Exception e){
    		writeGameData(false);
    	}finally{
    		if(MyGame.database!=null) MyGame.database.close();
    	}
	}
	
	/**
	 * Writes the layout that loadGameData reads. isUpdate picks update over insert, and errors are
	 * logged and swallowed.
	 */
	public static void writeGameData(boolean isUpdate){
    	byte[] v_tmpData = null;
    	try{
    		int idx = 0;
    		// Size is 13 header bytes, one byte per unit and mission, four per level and exp
    		// entry and four for the score. For example, lengths 9, 10, 21 and 21 give 13+9+10+84+84+4 = 204.
    		int ds = 13+GameData.g_units.length+GameData.g_missionR.length+GameData.unitLevels.length*4+GameData.unitExps.length*4+4;
    		if(v_tmpData==null) v_tmpData = new byte[ds];
    		
    		v_tmpData[0] = MMain.stageProgress;
    		v_tmpData[1] = MMain.buildLevel;
    		v_tmpData[2] = MMain.v_dungeonStage;
    		v_tmpData[3] = MMain.v_difficulty;
    		v_tmpData[4] = MMain.bossCleared;
    		
    		writeInt(v_tmpData, 5, MMain.v_gold);
    		writeInt(v_tmpData, 9, MMain.v_exp);
    		idx = 13;
    		for(int i = 0; i < GameData.g_units.length; i ++,idx ++) v_tmpData[idx] = GameData.g_units[i];
    		for(int i = 0; i < GameData.g_missionR.length; i ++,idx ++) v_tmpData[idx] = GameData.g_missionR[i];
    		for(int i = 0; i < GameData.unitLevels.length; i ++,idx += 4) writeInt(v_tmpData, idx, GameData.unitLevels[i]);
    		for(int i = 0; i < GameData.unitExps.length;i ++,idx += 4) writeInt(v_tmpData, idx, GameData.unitExps[i]);
    		writeInt(v_tmpData, idx, MMain.totalScore);
    		if(isUpdate) {
    			MyGame.updateBlob(0, v_tmpData, (byte)0);
    		}else{
    			MyGame.insertBlob(0, v_tmpData, (byte)0);
    		}
    		
    	}catch(Exception e){
    		MMain.log("SAVE DATA EXCEPTION----------------------"+e);
    	}finally{
    		if(MyGame.database!=null) MyGame.database.close();
    	}
	}
	
	/**
	 * Reads the blob 2 layout in this order: upgrade bytes, flag bytes, item-count ints,
	 * stage-star bytes, the king level int, hero-owned bytes, hero level and hero exp ints, the
	 * reward count, then the event counters. On failure, fields already read stay, item counts 0
	 * and 4 are set to 3 and 500, and all item data is inserted as a new row.
	 */
	public static void loadItemData(){
		byte[] v_tmpData = null;
    	try{
    		int idx = 0;
    		v_tmpData = MyGame.loadBlob(2, (byte)0);
    		for(int i = 0; i < GameData.upgrades.length; i ++,idx ++) GameData.upgrades[i] = v_tmpData[idx];
    		for(int i = 0; i < GameData.g_globalFlags.length; i ++,idx ++) GameData.g_globalFlags[i] = v_tmpData[idx];
    		for(int i = 0; i < GameData.g_itemCounts.length; i ++,idx += 4) GameData.g_itemCounts[i] = readInt(v_tmpData, idx);
    		for(int i = 0; i < GameData.stageStars.length; i ++,idx ++) GameData.stageStars[i] = v_tmpData[idx];
    		MMain.v_kingLevel = readInt(v_tmpData,idx);
    		idx += 4;
    		for(int i = 0; i < GameData.heroOwned.length; i ++,idx ++) GameData.heroOwned[i] = v_tmpData[idx];
    		for(int i = 0; i < GameData.heroLevels.length; i ++,idx+=4) GameData.heroLevels[i] = readInt(v_tmpData,idx);
    		for(int i = 0; i < GameData.heroExps.length; i ++,idx+=4) GameData.heroExps[i] = readInt(v_tmpData,idx);
    		MMain.rewardCount = readInt(v_tmpData,idx);
    		// idx += 4 runs before each read, so rewardCount sits at idx and counter i sits at idx
    		// + 4*(i+1). For example, with rewardCount at 100 the counters start at 104.
    		// writeItemData uses the same order.
    		for(int i = 0; i < GameData.eventCounters.length; i ++) GameData.eventCounters[i] = readInt(v_tmpData,idx += 4);
    	}catch(Exception e){
    		GameData.g_itemCounts[0] = 3;
    		GameData.g_itemCounts[4] = 500;
    		writeItemData(false);
    	}finally{
    		if(MyGame.database!=null) MyGame.database.close();
    	}
	}
	
	public static void writeItemData(boolean isUpdate){
		byte[] v_tmpData = null;
		try{
    		int idx = 0;
    		// Sized from the first three arrays plus 200 spare bytes. Stage stars, the king level,
    		// the hero arrays, the reward count and the event counters must fit in those 200
    		// bytes, or writeInt throws and the save is logged and skipped.
    		int ds = GameData.upgrades.length+GameData.g_globalFlags.length+GameData.g_itemCounts.length*4+200;
    		if(v_tmpData==null) v_tmpData = new byte[ds];
    		for(int i = 0; i < GameData.upgrades.length; i ++,idx ++) v_tmpData[idx] = GameData.upgrades[i];
    		for(int i = 0; i < GameData.g_globalFlags.length; i ++,idx ++) v_tmpData[idx] = GameData.g_globalFlags[i];
    		for(int i = 0; i < GameData.g_itemCounts.length; i ++,idx += 4) writeInt(v_tmpData, idx,GameData.g_itemCounts[i]);
    		for(int i = 0; i < GameData.stageStars.length; i ++,idx ++) v_tmpData[idx] = GameData.stageStars[i];
    		writeInt(v_tmpData,idx, MMain.v_kingLevel);
    		idx += 4;
    		for(int i = 0; i < GameData.heroOwned.length; i++,idx ++) v_tmpData[idx] = GameData.heroOwned[i];
    		for(int i = 0; i < GameData.heroLevels.length; i ++,idx += 4) writeInt(v_tmpData,idx,GameData.heroLevels[i]);
    		for(int i = 0; i < GameData.heroExps.length; i ++,idx += 4) writeInt(v_tmpData,idx,GameData.heroExps[i]);
    		writeInt(v_tmpData,idx, MMain.rewardCount);
    		for(int i = 0; i < GameData.eventCounters.length; i ++) writeInt(v_tmpData,idx += 4,GameData.eventCounters[i]);
    		if(isUpdate) {
    			MyGame.updateBlob(2, v_tmpData, (byte)0);
    		}else{
    			MyGame.insertBlob(2, v_tmpData, (byte)0);
    		}
    	}catch(Exception e){
    		MMain.log("SAVE ITEM EXCEPTION----------------------"+e);
    	}finally{
    		if(MyGame.database!=null) MyGame.database.close();
    	}
	}
	
	/**
	 * Resets progress, unit slots, missions, stars, unit and hero levels and exp, and sets the
	 * king level to 1. Difficulty, bossCleared, totalScore, upgrades, flags, item counts and the
	 * reward count are kept. Both records are saved with update.
	 */
	public static void resetGameData(){
		MMain.stageProgress = 0;
		MMain.buildLevel = 0;
		MMain.v_gold = 0;
		MMain.v_exp = 0;
		MMain.v_dungeonStage = 0;
		for(int i = 0; i < GameData.g_units.length; i ++ ){
			// Slot 0 is set to 1 and every other slot is emptied.
			if(i==0) GameData.g_units[i] = 1;
			else GameData.g_units[i] = 0;
		}
		for(int i = 0; i < GameData.g_missionR.length; i++) GameData.g_missionR[i] = 0;
		for(int i = 0; i < GameData.stageStars.length;i++) GameData.stageStars[i] = 0;
		MMain.v_kingLevel = 1;
		for(int i = 0; i < GameData.unitLevels.length; i ++) GameData.unitLevels[i] =0;
		
		for(int i = 0; i < GameData.unitExps.length; i ++) GameData.unitExps[i] = 0;
		// Only entries equal to 1 are cleared; other owned values stay.
		for(int i = 0; i < GameData.heroOwned.length; i ++) if(GameData.heroOwned[i]==1) GameData.heroOwned[i] = 0;
		for(int i = 0; i < GameData.heroLevels.length; i++) GameData.heroLevels[i] = 0;
		for(int i = 0; i < GameData.heroExps.length; i++) GameData.heroExps[i] = 0;
		BaseView.saveGameData();
		BaseView.writeItemData(true);
	}
	
	/**
	 * Needs loadResources first for the 20 projectiles. They sit on a 5-by-4 grid: x offset
	 * -20..+20 in steps of 10, y offset 0..60 in steps of 20. For example, i = 7 starts at
	 * (baseAreaWidth, baseAreaHeight + 20).
	 */
	public static void layoutPopups(){
		for(int i = 0; i < 20; i ++){
			// Only hidden items are re-initialized, so visible ones keep their current state.
			if(!popupItems[i].visible){
				popupItems[i].init(baseAreaWidth - 20 + i % 5 * 10, baseAreaHeight + i / 5 * 20, (byte)4, (byte)i);
			}
		}
	}

	/**
	 * Hides all 20, so the next layoutPopups re-initializes every one of them.
	 */
	public static void resetPopups(){
		for(int i = 0; i < 20; i ++) popupItems[i].visible = false;
	}

	protected void onKeyPressed(int keyCode){ }
	/**
	 * processKeys calls these on the Timer thread: onKeyCode with key-down codes, and onSpecialKey
	 * with key-up codes after the 1000 offset is removed.
	 */
	protected void onSpecialKey(int keyCode){}
	protected void onKeyCode(int keyCode){}
	protected void onStateChanged(int newState){}
	
	/**
	 * onStateChanged runs before the assignment, so it still sees the old u_state.
	 */
	protected void setState(int newState){
		onStateChanged(newState);
		frameCount = 0;
		u_state = newState;
	}
	
	/**
	 * Called once per updateFrame, and drains every queued key before returning.
	 */
	private void processKeys(){
		while (v_keyHead != v_keyTail){
			int key = v_keyBuf[v_keyHead];
			v_keyHead = (v_keyHead + 1) % v_keyBuf.length;
			// key-up events are queued with an offset of 1000
			if (key >= 800) {
				key -= 1000;
				onSpecialKey(key);
			}else{
				onKeyCode(key);
			}
		}
	}

	/**
	 * Big-endian. The & 0xff masks stop sign extension, so the bytes 0, 0, 1, 0xF4 give 500. An
	 * idx within 3 of the end throws, which the load methods' catch blocks rely on.
	 */
	public static int readInt(byte data[], int idx){
		int intdata = (data[idx] & 0xff) << 24 | (data[idx + 1] & 0xff) << 16 | (data[idx + 2] & 0xff) << 8 | data[idx + 3] & 0xff;
		return intdata;
	}

	/**
	 * The inverse of readInt: writing 500 stores 0, 0, 1, 0xF4 from idx onward.
	 */
	public static void writeInt(byte data[],int idx,int value){
		data[idx] = (byte)(value>> 24 & 0xff);
		data[idx+ 1] =  (byte)(value>> 16 & 0xff);
		data[idx+ 2] =  (byte)(value>> 8 & 0xff);
		data[idx+ 3] =  (byte)(value & 0xff);
	}

	/**
	 * data[0] selects the reward. 120 completes all missions and sets the dungeon floor from
	 * data[20]. 121 sets up to 6 user items from data[22..27] with values from data[28..33]. Any
	 * other nonzero value is a stage. 0 applies a single unit. Returns false on any exception or a
	 * unit that can't be applied, and changes made before it stay in memory.
	 */
	public static boolean applyServerData(int[] data){
		try{
			if(data[0]==120){
				for(int i = 0; i < GameData.g_missionR.length; i ++) GameData.g_missionR[i] = 1;
				int floor = data[20];
				// For example, floor 35 gives bossCleared 3 and dungeon stage 35.
				MMain.bossCleared = (byte)(floor / 10);
				MMain.v_dungeonStage = (byte)floor;
			}else if(data[0]==121){
				for(int i = 0; i < 6; i ++){
					if(data[i + 22] > 0){
						GameData.heroOwned[i] = (byte)data[i + 22];
						GameData.heroLevels[i] = (byte)data[i + 28];
					}
				}
			}else if(data[0]!=0){
				MMain.stageProgress = (byte)data[0];
				MMain.buildLevel = (byte)data[1];
				// data[2..10] fill slots 0..8. Each unit's level comes from data[11..19] and is
				// stored by unit id, not by slot. For example, data[4] = 5 and data[13] = 7 set
				// g_units[2] = 5 and unitLevels[5] = 7.
				for(int i = 0; i < 9; i ++){
					byte unit = (byte)data[i + 2];
					if(unit > 0){
						GameData.g_units[i] = unit;
						GameData.unitLevels[unit] = data[i + 11];
					}
				}
				// Stage values above 99 mark all missions done, as 120 does. Otherwise
				// stageTable[stage * 7] gives how many leading missions to mark done; stage 3, for
				// example, reads stageTable[21].
				if(data[0] > 99){
					for(int i = 0; i < GameData.g_missionR.length; i ++) GameData.g_missionR[i] = 1;
					int floor = data[20];
					MMain.bossCleared = (byte)(floor / 10);
					MMain.v_dungeonStage = (byte)floor;
				}else{
					byte count = GameData.stageTable[data[0] * 7];
					for(int i = 0; i < count; i ++) GameData.g_missionR[i] = 1;
				}
				for(int i = 0; i < 6; i ++){
					if(data[i + 22] > 0){
						GameData.heroOwned[i] = (byte)data[i + 22];
						GameData.heroLevels[i] = (byte)data[i + 28];
					}
				}
			}else if(!applyUnitData(data)){
				return false;
			}
			// Writes both records, then reloads item data from the row just written.
			saveGameData();
			writeItemData(true);
			loadItemData();
			return true;
		}catch(Exception e){
			MMain.log("EXCEP ==============================" + e);
			return false;
		}
	}
	
	/**
	 * data[1] is the slot, data[2] the unit id and data[3] the level. For example, 2, 5 and 3 set
	 * g_units[2] = 5 and unitLevels[5] = 3. An index out of range returns false, and a slot change
	 * made before the failure stays in memory.
	 */
	public static boolean applyUnitData(int[] data){
		boolean result = true;
		try{
			byte slot = (byte)data[1];
			byte unit = (byte)data[2];
			byte level = (byte)data[3];
			GameData.g_units[slot] = unit;
			GameData.unitLevels[unit] = level;
			saveGameData();
		}catch(Exception e){
			result = false;
		}
		return result;
	}

	/**
	 * Records the name and loop flag even when nothing plays. Playback happens only when v_sound
	 * is nonzero and music is on, and it stops all sounds first.
	 */
	public static void playMusic(String name, boolean loop){
		v_loopMusic = loop;
		musicName = name;
		if(v_sound!=0&&MMain.musicOn==true){
    		if(soundManager!=null){
    			soundManager.stopAll();
    		}
			try{
    			soundManager.onData(null, loop);
			}catch(Exception e){
			}
		}
	}
	
	public static String musicName;
	public static boolean v_loopMusic = false;
	public static Bitmap[] icons;
	public static Bitmap[] optionIcons;
	public static Bitmap[] v_hasNumBitmapOp2;
	public static Bitmap[] mapImages;

	public void onUpdate(){ }

	
	/**
	 * Runs on the Timer thread once per tick. It waits for the first content draw, runs the update
	 * and key hooks, flushes any dirty box and waits for that draw, then sleeps the rest of the
	 * v_timerPlus budget.
	 */
	public void updateFrame()
	{
		
		if( u_mainThread == null )
			u_mainThread = Thread.currentThread( );// 현재 thread를 가져온다.
		try{
			// Blocks until the content branch of drawFrame clears v_waitDraw, so no update or key
			// runs before the first content frame. An interrupt ends the wait early.
			while(v_waitDraw){
				Thread.sleep(10);
			}
		}catch(Exception e){;}
		v_inputLocked = false;
		onUpdate( );
		
		// Taken after onUpdate, so key handling and the redraw wait count against the frame
		// budget.
		v_lastFrameTime = System.currentTimeMillis();
		processKeys();
		if( v_dirty == true ) 
		{
			v_dirty = false;
			flushDirty( this );
			
			// Spins until onDraw runs on the UI thread and sets v_drawn.
			while( v_drawn == false )
			{
				Thread.yield( );
			}
		}
		long ncurtime = System.currentTimeMillis();
		// For example, with v_timerPlus 50, a start of 1000 and a current time of 1030, the thread
		// sleeps 20 ms. At 1060 the result is -10, so it only yields.
		long sleepTime = BaseView.v_timerPlus + v_lastFrameTime - ncurtime;
		try
		{
			if( sleepTime > 0 )
			{
				v_lastFrameTime =  ncurtime + sleepTime;
				Thread.sleep(sleepTime);
			}else
			{
				v_lastFrameTime = ncurtime;
				Thread.yield( );
			}
		}catch(Exception E){
			System.out.println(E);
		}
		frameCount ++;
	}
	
	/**
	 * Setting v_drawn at the end releases the spin in updateFrame after a flush.
	 */
	@Override
	protected void onDraw(Canvas canvas){
		canvas.scale(scaleX, scaleY);
		canvas.save();
		drawFrame(canvas);
		v_drawn = true;
	}
	
	private void drawFrame(Canvas c){
		if(!u_contentOnly){
			v_paint.setColor(Color.rgb(0, 0, 0));
			c.drawRect(new RectF(0,0,MMain.screenWidth,MMain.screenHeight), v_paint);
		}else{
			drawContent(c);
			drawOverlay(c);
			// Cleared only here, which ends the first wait in updateFrame.
			v_waitDraw = false;
		}
	}
	

	protected void drawOverlay(Canvas canvas){}
	
	protected void drawContent(Canvas canvas){}
	
	public static void g_phone(){
	}
	
	public static int identity(int value){
		return value;
	}

	/**
	 * Synchronized with flushDirty. The right and bottom edges are inclusive, so x = 10 with width
	 * 20 gives right 29. postInvalidate without bounds schedules a redraw of the whole view; the
	 * box only records what changed.
	 */
	protected synchronized void invalidateRect(View v,int x, int y, int width, int height){
		v_dirtyLeft   = Math.min(x, v_dirtyLeft);
		v_dirtyTop    = Math.min(y, v_dirtyTop);
		v_dirtyRight  = Math.max(x + width - 1, v_dirtyRight);
		v_dirtyBottom = Math.max(y +height - 1, v_dirtyBottom );
		v_dirty = true;
		v.postInvalidate();
	}
	/**
	 * Builds the rectangle from the sprite's offset and its bitmap size.
	 */
	protected void invalidateSprite(View v,int x, int y, Sprite s)
	{
		invalidateRect(v,x - s.offsetX, y - s.offsetY, s.bitmap.getWidth( ), s.bitmap.getHeight( ));
	}
	
	/**
	 * Must run before layoutPopups and setKingHelp. Each group of 20 sprites shares one
	 * bitmap array.
	 */
	public void loadResources(){
		icons = MMain.loadBitmaps("n",60);
		optionIcons = MMain.loadBitmaps("ui_op", 4);
		
		mdBitmap = MMain.loadBitmap("md");
		p_sp 	 = new Sprite2[20];
		Bitmap[] tmpBitmap = MMain.loadBitmaps("tw",5);
		for(int i = 0; i < 20; i ++){
			p_sp[i] = new Sprite2(tmpBitmap,(byte)4);
		}
		
		tmpBitmap = MMain.loadBitmaps("snow",4);
		p_sp_snow = new Sprite2[20];
		for(int i = 0; i < 20; i ++){
			p_sp_snow[i] = new Sprite2(tmpBitmap,(byte)5);
		}
		
		mapImages = MMain.loadBitmaps("ui_map",13);
		g_popupMessages = this.getResources().getStringArray(R.array.popup_messages);
		g_kingHelp = this.getResources().getStringArray(R.array.king_help);
		thanksTexts = this.getResources().getStringArray(R.array.str_thanks);
		g_unitDialog = this.getResources().getStringArray(R.array.str_unitDlg);
		unitTips = this.getResources().getStringArray(R.array.str_UnitTip);
		g_unitName = this.getResources().getStringArray(R.array.strUnitName);
		infoTexts = this.getResources().getStringArray(R.array.strInfo);
		v_mission = this.getResources().getStringArray(R.array.str_mission);
		helpTexts = this.getResources().getStringArray(R.array.str_itemHelp);
		bossTexts = this.getResources().getStringArray(R.array.strBossDlg);
		g_bossName = this.getResources().getStringArray(R.array.strBossName);
		g_kingsItem = this.getResources().getStringArray(R.array.strKingsItem);
		g_dungeonItem = this.getResources().getStringArray(R.array.strDungeonItem);
		stageNames = this.getResources().getStringArray(R.array.strStageName);
		tipTexts = this.getResources().getStringArray(R.array.strTip);
		v_dungeonExplain = this.getResources().getStringArray(R.array.str_dungeonHelp);
		g_loadHelp = this.getResources().getStringArray(R.array.strLoadHelp);
		guideTexts = this.getResources().getStringArray(R.array.str_gameHelp);
		g_tutorial = this.getResources().getStringArray(R.array.strTutorial);
		g_dialog_0 = this.getResources().getStringArray(R.array.strDialog_0);
		g_dialog_1 = this.getResources().getStringArray(R.array.strDialog_1);
		g_dialog_2 = this.getResources().getStringArray(R.array.strDialog_2);
		shotMessages = this.getResources().getStringArray(R.array.shot_messages);
		globalTexts = this.getResources().getStringArray(R.array.strGlobal);
		optionTexts = this.getResources().getStringArray(R.array.strOption);
		g_flow = this.getResources().getStringArray(R.array.strEvent);
		postTexts = this.getResources().getStringArray(R.array.strPost);
		g_menu = this.getResources().getStringArray(R.array.strMenu);
		reviewTexts = this.getResources().getStringArray(R.array.strReview);
		g_names = this.getResources().getStringArray(R.array.strMonName);
		monsterHelpTexts = this.getResources().getStringArray(R.array.strMonHelp);
		g_hnames = this.getResources().getStringArray(R.array.strHeroName);
		g_hhelp = this.getResources().getStringArray(R.array.strHeroHelp);
		g_unitStat = this.getResources().getStringArray(R.array.strUnitStat);
		priceTexts = this.getResources().getStringArray(R.array.strInappPrice);
		g_reward = this.getResources().getStringArray(R.array.strReward);
		productDescriptions = this.getResources().getStringArray(R.array.strPackage);
		labelTexts = this.getResources().getStringArray(R.array.strHelp);
		noticeTexts = this.getResources().getStringArray(R.array.strNotice);
		eventTitles = this.getResources().getStringArray(R.array.strEventTitle);
		scoreLabels = this.getResources().getStringArray(R.array.strScoreLabel);

		popupItems = new JumpEffect[20];
		// All 20 popup items share the frames loaded from SpriteTables.itemFrames[4].
		Bitmap[] tmpsp1 = MMain.loadImages(SpriteTables.itemFrames[4]);
		for(int i = 0; i < 20; i ++){
			popupItems[i] = new JumpEffect(tmpsp1);
		}
	}

	
	protected synchronized void flushDirty(View v)
	{
		// Set to false before posting, so updateFrame waits for the matching onDraw.
		v_drawn = false;
		invalidateRect(v, v_dirtyLeft, v_dirtyTop, v_dirtyRight - v_dirtyLeft + 1,v_dirtyBottom - v_dirtyTop + 1);
		// Cleared after the call because invalidateRect sets it; otherwise the next frame would
		// flush again.
		v_dirty = false;
		v_dirtyLeft   = MMain.screenWidth;v_dirtyTop    = MMain.screenHeight;v_dirtyBottom = 0;v_dirtyRight  = 0;
	}
	protected synchronized void setRepaint(View v){
		// Marks the whole screen, from 0 to width-1 and from 0 to height-1, as dirty.
		v_dirtyLeft   = 0;v_dirtyTop    = 0;v_dirtyRight  = MMain.screenWidth - 1;v_dirtyBottom = MMain.screenHeight - 1;v_dirty = true;v.postInvalidate();
	}
	static long v_lastFrameTime;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg){
		Log.i("mCanvas onKeyDown "+v_inputLocked, ""+keyCode);
		// The queue is full when tail + 1 wraps onto head; for example, head 0 and tail 3.
		// Returning true consumes every key, including dropped ones.
		if(v_inputLocked==false && (v_keyTail + 1) % v_keyBuf.length != v_keyHead){
			v_keyBuf[v_keyTail] = keyCode;
			v_keyTail = (v_keyTail + 1) % v_keyBuf.length;
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg){
		Log.i("mCanvas onKeyUp "+v_inputLocked, ""+keyCode);
		if(v_inputLocked==false && (v_keyTail + 1) % v_keyBuf.length != v_keyHead) {
			// Adds the 1000 offset that processKeys uses to tell key-up from key-down.
			v_keyBuf[v_keyTail] = keyCode+1000;
			v_keyTail = (v_keyTail + 1) % v_keyBuf.length;
		}
		return true;
	}
	
	/**
	 * Cancels any earlier timer, then starts a new Timer whose thread runs onPreUpdate and
	 * updateFrame, with no delay and every FRAME_PERIOD ms after that.
	 */
	public void startTimer() {
        // make sure we're running
        v_running = true;
		frameCount = 0;
        // set up the timer task
        if(myTask!=null){
			myTask.cancel();
			myTask = null;
		}
        if(timer!=null){
        	timer.cancel();
        	timer = null;
		}
        
        try{
        	timer = new Timer();
            myTask = new TimerTask( ) { 
                 public void run( ) {
                	onPreUpdate();
                    updateFrame();
                 }
            }; 
            // start immediately, run every FRAME_PERIOD ms
            timer.schedule(myTask,0,FRAME_PERIOD);
        }catch( NullPointerException e ){
            e.printStackTrace( );
            System.out.println("timer::"+timer);
            System.out.println("myTask::"+myTask);
        }
    }

    /**
     * Relocks input and re-arms v_waitDraw so the next startTimer waits for a fresh draw.
     * soundManager must already exist.
     */
    public void stopTimer(){

    	v_inputLocked = true;
    	v_waitDraw = true;
       v_running = false;
        if(myTask!=null){
			myTask.cancel();
			myTask = null;
		}
		if(timer!=null){
			// Timer.cancel does not interrupt a run already in progress, so one last updateFrame
			// may still finish.
			timer.cancel();
			timer = null;
		}
		soundManager.stopAll();
    }
    
    public void onSelect(int arg){}
    
    /**
     * Sets the static frame budget that every view's updateFrame uses; it does not change the
     * Timer period.
     */
    public void setTimer(int period){
    	v_timerPlus = period;
    }
    
	public static String v_versionName;
	public static int v_versionCode;
	
	/**
	 * Frame budget in milliseconds for the sleep at the end of updateFrame.
	 */
	public static int v_timerPlus = 50;
	
	/**
	 * Needs g_kingHelp from loadResources, and a helpNo outside its range throws. Restarts typing
	 * from position 0 with the new text.
	 */
	public static void setKingHelp(int helpNo){
		kingHelpVisible = true;
		v_kingHelpTyping = true;
		v_kingHelpPos = 0;
		v_kingHelpNo = helpNo;
		v_helpKingTxt = null;
		System.gc();
		v_helpKingTxt = g_kingHelp[helpNo].toCharArray();
	}
	
	static int hasPendingHelp;
	static String v_helpTitle;
	static int v_title;
	static int v_subNo;
	
	/**
	 * Records a help title and two numbers; hasPendingHelp is set to 1 as the pending flag.
	 */
	public static void setHelpMessage(String title,int a,int b){
		hasPendingHelp = 1;
		v_helpTitle = title;
		v_title = a;
		v_subNo = b;
    }
	
}
