/*
 * Runs the game as an Android activity. On create it fixes a landscape scale, opens a local SQLite
 * store of three blob tables, builds the menu, stage and game screens, loads saved options, game
 * data and items, picks the language, and prepares two interstitial ad slots and billing before
 * showing the menu. The static blob helpers reopen and close the shared database around each call,
 * and the lifecycle callbacks close it on pause, stop and destroy and rebuild the helper on
 * restart and resume. Purchases grant their reward and then report through startRequest, whose
 * request bodies are built by buildQueryBody or buildEncodedPayload.
 */
package com.melnetix.nakedking_orcVer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.icu.util.Calendar;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MyGame extends MMain{
	
	static long pendingTimeA;
	static long pendingTimeB;
	private String pendingMessage;


	/**
	 * Maps the real display onto a 1280x720 design space, always treating the longer side as
	 * width. Height drives scaleY, for example 1080 / 720 = 1.5. Width only scales on its own when
	 * the screen is narrower than 16:9. At 1280x1024, 1024 / 9 * 16 = 1808, so scaleX = 1280 /
	 * 1280 = 1. At 1920x1080, 1920 is not below 1920, so scaleX copies scaleY.
	 */
	private void configureScreen() {

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Point screenSize = new Point();

		Display display = getWindowManager().getDefaultDisplay();
		display.getRealSize(screenSize);

		int sizeX = screenSize.x;
		int sizeY = screenSize.y;

		if(sizeX > sizeY){
			screenWidth = sizeX;
			screenHeight = sizeY;
		}else{
			screenWidth = sizeY;
			screenHeight = sizeX;
		}

		baseWidth = 1280;
		baseHeight = 720;

		BaseView.scaleY = (float) screenHeight / (float) baseHeight;

		if(screenWidth < screenHeight / 9 * 16) {
			BaseView.scaleX = (float) screenWidth / (float) baseWidth;
		}else{
			BaseView.scaleX = BaseView.scaleY;
		}


		// 1280 + 300 gives a view width of 1580.
		MMain.viewWidth = baseWidth + 300;
		BaseView.popupOriginY = (baseHeight / 2);
		// Integer math throughout. At 1920x1080, 1920 * 9 / 1080 = 16, and 16 * 40 = 640, so baseAreaLeft
		// is 0. At 2340x1080, 19 * 40 = 760, so baseAreaLeft is 120.
		BaseView.popupOriginX = (screenWidth * 9 / screenHeight * (int)(80 * 0.5f));
		// The physical size moves to displayWidth/displayHeight; screenWidth/screenHeight become
		// the visible extent in base units.
		displayWidth = screenWidth;
		displayHeight = screenHeight;
		// Visible width in base units is twice popupOriginX: 1280 at 1920x1080 and 1520 at
		// 2340x1080.
		screenWidth = BaseView.popupOriginX * 2;
		screenHeight = baseHeight;
		BaseView.baseAreaLeft = BaseView.popupOriginX - 640;
		BaseView.viewTop = 0;
		BaseView.baseAreaWidth = baseWidth;
		BaseView.baseAreaHeight = baseHeight;

	}
	
	AesCipher cipher;
	static String publicKey = "YOUR_LICENSE_PUBLIC_KEY";
	
	static final String firstAdUnitId = "YOUR_FIRST_AD_UNIT_ID";
	static final String secondAdUnitId = "YOUR_SECOND_AD_UNIT_ID";

	InterstitialAd firstInterstitial;
	InterstitialAd secondInterstitial;
	
	/**
	 * Holds the slot (0 or 1) passed to the most recent showInterstitial call.
	 */
	int adTarget;
	int adCounter;
	public List<com.android.billingclient.api.SkuDetails> purchaseList;
	int productIndex;
	GameScreen2 menuScreen;
	StageScene stageScreen;
	GameScene gameScreen;
	com.android.vending.billing.IInAppBillingService billingHelper;
	public BillingManager shop;
	public com.android.billingclient.api.BillingClient billingClient;
	
	/**
	 * Returns null when the package lookup throws, and the exception is swallowed.
	 */
	public static String getAppVersionName(Context context) {
	    String name = null;

	    try {
	        PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        name = i.versionName;
	    } catch(Exception e) {
	    }

	    return name;
	}
	
	/**
	 * Returns -1 when the package lookup throws.
	 */
	public static int getVersionCode(Context context) {
	    int versionCode = -1;

	    try {
	        PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        versionCode = i.versionCode;
	    } catch(Exception e) {
	        e.printStackTrace();
	    }

	    return versionCode;
	}

	
	public static final String DB_NAME = "nakedorc.db";
	public static final String DATA_TABLE = "datatable";
	public static final String OPT_TABLE = "opttable";
	public static final String ITEM_TABLE = "itemtable";
	public static final int DB_VERSION = 1;
	
	public static final int TABLE_DATA = 0;
	public static final int TABLE_OPT = 1;
	public static final int TABLE_ITEM = 2;
	
	String lastError = null;
	
	static SQLiteDatabase database;
	public static Context appContext;
	static GameDatabaseHelper dbHelper;

	public static String[] dataColumns = {"_id", "data"};
	public static String[] optColumns = {"_id", "data"};
	public static String[] itemColumns = {"_id", "data"};
	
	/**
	 * Deletes the row whose _id is 0 from the chosen table. Any index other than TABLE_DATA or
	 * TABLE_OPT falls through to the item table, and the database is closed again before
	 * returning.
	 */
	public static void clearTable(int index, byte value) {
		
		if(database != null)
			database.close();
		
		database = null;
		database = dbHelper.getWritableDatabase();

		String whereClause;
		if(index == TABLE_DATA){
			whereClause = dataColumns[0] + "=" + 0;
			database.delete(DATA_TABLE, whereClause, null);
		}else if(index == TABLE_OPT){
			whereClause = optColumns[0] + "=" + 0;
			database.delete(OPT_TABLE, whereClause, null);
		}else{
			whereClause = itemColumns[0] + "=" + 0;
			database.delete(ITEM_TABLE, whereClause, null);
		}
		
		if(database != null)
			database.close();
		
	}

	/**
	 * Inserts a new row whose _id is count, so inserting a second time with the same count hits
	 * the table's key. The same fall-through to the item table applies.
	 */
	public static void insertBlob(int index, byte[] value, byte count) {
		
		if(database != null)
			database.close();
		
		database = null;
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		if(index == TABLE_DATA){
			values.put(dataColumns[0], count);
			values.put(dataColumns[1], value);
			database.insert(DATA_TABLE, null, values);
		}else if(index == TABLE_OPT){
			values.put(optColumns[0], count);
			values.put(optColumns[1], value);
			database.insert(OPT_TABLE, null, values);
		}else{
			values.put(itemColumns[0], count);
			values.put(itemColumns[1], value);
			database.insert(ITEM_TABLE, null, values);
		}

		if(database != null)
			database.close();
		
	}

	/**
	 * Rewrites the row matched by _id 0 and also sets its _id to count. With count 0 the row stays
	 * where clearTable and later updates look for it.
	 */
	public static void updateBlob(int index, byte[] value, byte count) {
		
		if(database != null)
			database.close();
		
		database = null;
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		String whereClause;
		if(index == TABLE_DATA){
			values.put(dataColumns[0], count);
			values.put(dataColumns[1], value);
			whereClause = dataColumns[0] + "=" + 0;
			database.update(DATA_TABLE, values, whereClause, null);
		}else if(index == TABLE_OPT){
			values.put(optColumns[0], count);
			values.put(optColumns[1], value);
			whereClause = optColumns[0] + "=" + 0;
			database.update(OPT_TABLE, values, whereClause, null);
		}else{
			values.put(itemColumns[0], count);
			values.put(itemColumns[1], value);
			whereClause = itemColumns[0] + "=" + 0;
			database.update(ITEM_TABLE, values, whereClause, null);
		}
		
		if(database != null)
			database.close();
		
	}
	
	/**
	 * Pre-API 24 path; setLanguage picks this one or setConfigLocaleApi24 by SDK level.
	 */
	public static void setConfigLocale( Configuration conf, Locale locale )
	{
	    conf.locale = locale;
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static void setConfigLocaleApi24( Configuration conf, Locale locale )
	{
	    conf.setLocale( locale );
	}

	/**
	 * Reads the data column of the first row returned. On an empty table moveToFirst fails,
	 * getBlob throws, and the catch turns that into null, so callers must handle a null result.
	 * The cursor is closed in finally before the database itself is closed.
	 */
	public static byte[] loadBlob(int index, byte value) {
		
		byte[] blob = null;
		
		Cursor cursor = null;
		
		try{
			if(database != null)
				database.close();
			
			database = null;
			database = dbHelper.getWritableDatabase();

			if(index == TABLE_DATA){
				cursor = database.query(false, DATA_TABLE, null, null, null, null, null, null, null);
				if(cursor != null){
					cursor.moveToFirst();
					blob = cursor.getBlob(cursor.getColumnIndex(dataColumns[1]));
				}
			}else if(index == TABLE_OPT){
				cursor = database.query(true, OPT_TABLE, null, null, null, null, null, null, null);
				if(cursor != null){
					cursor.moveToFirst();
					blob = cursor.getBlob(cursor.getColumnIndex(optColumns[1]));
				}
			}else{
				cursor = database.query(true, ITEM_TABLE, null, null, null, null, null, null, null);
				if(cursor != null){
					cursor.moveToFirst();
					blob = cursor.getBlob(cursor.getColumnIndex(itemColumns[1]));
				}
			}
		}
		catch (Exception e){
			blob = null;
		}

		finally{
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		}
		
		if(database != null)
			database.close();
		
		return blob;
	}

	
	public static void logStage(int index){}
	
	
	/**
	 * Builds month and day digits followed by a 0-9999 counter taken from tenths of a second. The
	 * long is cast to int before the modulo, which can go negative, so the sign is stripped. For
	 * example, val 1234 on March 5 gives "03051234". val is not zero-padded, so the key length
	 * varies: val 7 gives "03057".
	 */
	public static String buildTimestampKey()
	{
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat day =  new SimpleDateFormat("dd",Locale.getDefault());
		SimpleDateFormat month =  new SimpleDateFormat("MM",Locale.getDefault());
		long tenthsOfSecond = System.currentTimeMillis()/100;
		int val = (int)tenthsOfSecond % 10000;
		if(val < 0)val = -val;
		
		return month.format(date) + day.format(date) + Integer.toString(val);
	}

	/**
	 * Used by initGame below API 24; getLocaleFromList takes the first entry of the locale list on
	 * newer levels.
	 */
	public Locale getLegacyLocale()
	{
		return getApplicationContext().getResources().getConfiguration().locale;
	}

	@TargetApi(Build.VERSION_CODES.N)
	public Locale getLocaleFromList()
	{
		return getApplicationContext().getResources().getConfiguration().getLocales().get(0);
	}
	
	/**
	 * Order matters. initGame builds menuScreen and the database before the views and switchScreen
	 * use them. appContext must be set first because the preference helpers read it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		appContext = this;
		activity = this;

		initGame();
		shop = new BillingManager(this);

		new FlurryAgent.Builder()
		.withDataSaleOptOut(false)
		.withCaptureUncaughtExceptions(true)
		.withIncludeBackgroundSessionsInMetrics(true)
		.withLogLevel(Log.VERBOSE)
		.withPerformanceMetrics(FlurryPerformance.ALL)
		.build(this, "YOUR_FLURRY_API_KEY");
		initResources();
		initViews();
		
		//광고
        firstInterstitial = new InterstitialAd(appContext);
        // Each slot gets its own listener holding this activity.
        firstInterstitial.setAdUnitId(firstAdUnitId);
        firstInterstitial.setAdListener(new FirstAdListener(this));

        secondInterstitial = new InterstitialAd(appContext);
        secondInterstitial.setAdUnitId(secondAdUnitId);
        secondInterstitial.setAdListener(new SecondAdListener(this));
		// Both slots start loading at once, so showInterstitial usually finds them ready.
		loadInterstitial(0);
		loadInterstitial(1);

		switchScreen(menuScreen, -1);
	}
	
	/**
	 * Any target other than 1 loads the first slot.
	 */
	public void loadInterstitial(int target) {
		AdRequest interstitialAdRequest = new AdRequest.Builder().build();

		if(target == 1)
			secondInterstitial.loadAd(interstitialAdRequest);
		else
			firstInterstitial.loadAd(interstitialAdRequest);
	}
	
	/**
	 * When the chosen slot is not loaded yet, a load is started and show is still called right
	 * away. Slot 1 has no shopEnabled check, so it still shows after purchase 11.
	 */
	public void showInterstitial(int target) {
		adTarget = target;
		if(target == 0){
			// Ads removed by purchase 11: the plain interstitial is not shown.
			if(!MMain.shopEnabled) return;
			if(!firstInterstitial.isLoaded())
				loadInterstitial(0);
			firstInterstitial.show();
		}
		else{
			if(!secondInterstitial.isLoaded())
				loadInterstitial(1);
			secondInterstitial.show();
        	MMain.log("SHOWADS=======================" + target);
		}
	}


	/**
	 * Closes and nulls the database and helper, then stops the current view's timer and pauses
	 * audio before the framework teardown.
	 */
	@Override
	protected void onDestroy() {

		if(database != null)
			database.close();
		if(dbHelper != null)
			dbHelper.close();
		database = null;
		dbHelper = null;

		if(currentView != null){
			currentView.stopTimer();
			BaseView.pauseAudio();
		}

		super.onDestroy();
	}

	/**
	 * Every key down goes to currentView.onKeyCode and is consumed by returning true, so the
	 * system never sees it. currentView must be set by then.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String eventInfo;
		eventInfo = keyCode + "";
		Log.i("onKeyUp", eventInfo);
		currentView.onKeyCode(keyCode);
		return true;
	}

	/**
	 * Key up goes to onSpecialKey and is likewise consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		String eventInfo;
		eventInfo = keyCode + "";
		Log.i("onKeyDown", eventInfo);
		currentView.onSpecialKey(keyCode);
		return true;
	}

	/**
	 * The helper is nulled here, so onRestart or onResume must rebuild it before any blob helper
	 * runs again. The game screen gets setTimer(2) after its timer stops, paired with setTimer(3)
	 * in onResume.
	 */
	@Override
	protected void onPause() {
		if(database != null)
			database.close();
		if(dbHelper != null)
			dbHelper.close();
		database = null;
		dbHelper = null;

		if(currentView != null){
			currentView.stopTimer();

			BaseView.pauseAudio();
			
			if(currentView == gameScreen){
				currentView.setTimer(2);
			}
		}

		super.onPause();
	}

	/**
	 * Only the helper is rebuilt; each blob helper opens the database itself when called.
	 */
	@Override
	protected void onRestart() {
		
		if(dbHelper == null)
			dbHelper = new GameDatabaseHelper(this, this, DB_NAME, DB_VERSION);

		super.onRestart();
	}

	/**
	 * Rebuilds the helper nulled by onPause, restarts the view timer, and restarts music on the
	 * stage screen when music is on. The immersive full-screen flags are reapplied only while a
	 * view is current.
	 */
	@Override
	protected void onResume() {
		
		if(dbHelper == null)
			dbHelper = new GameDatabaseHelper(this, this, DB_NAME, DB_VERSION);

		if(currentView != null){
			currentView.startTimer();

			if(currentView == gameScreen){
				currentView.setTimer(3);
			}else if(currentView == stageScreen && MMain.musicOn){
				BaseView.soundManager.playMusic(0, true, 0.5f);
			}

		    getWindow().getDecorView().setSystemUiVisibility(0
		            |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		            |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		            |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		            |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		super.onResume();
	}

	/**
	 * Same cleanup as onPause, without the game-screen timer change.
	 */
	@Override
	protected void onStop() {
		
		if(database != null)
			database.close();
		if(dbHelper != null)
			dbHelper.close();
		database = null;
		dbHelper = null;

		if(currentView != null){
			currentView.stopTimer();
			BaseView.pauseAudio();
		}
		
		super.onStop();
	}
	
	
	@Override
	public void onInitGame(){}
	@Override
	public void onTitleShown() {}
	@Override
	public void onGameStart() {}
	@Override
	public void onGameEnd() {}
	@Override
	public void onSaveState() {}
	@Override
	public void onLoadState() {}

	/**
	 * configureScreen must run before the screens are built, since it sets the static scales. The
	 * three resetState calls clear static screen state before the new instances are made, and
	 * gameInstance is set before the three load calls.
	 */
	@Override
	public void initGame() {
		
		configureScreen();
		
		dbHelper = new GameDatabaseHelper(this, this, DB_NAME, DB_VERSION);
		
		if(database != null)
			database.close();
		database = null;
		database = dbHelper.getWritableDatabase();

		GameScreen2.resetState();
		StageScene.resetState();
		GameScene.resetState();

		menuScreen = new GameScreen2(this);
		stageScreen = new StageScene(this);
		gameScreen = new GameScene(this);

		BaseView.gameInstance = this;

		BaseView.loadOptions();
		BaseView.loadGameData();
		BaseView.loadItemData();

		// Runs once: starsCounted is saved through saveOptions, so later launches skip it. Stars
		// {3, 2, 0} would give a rewardCount of 5.
		if(!MMain.starsCounted){
			int total = 0;
			for(int i=0;i<GameData.stageStars.length;i++) total += GameData.stageStars[i];
			MMain.rewardCount = total;
			MMain.starsCounted = true;
			BaseView.saveOptions();
			BaseView.writeItemData(true);
			MMain.log("STAR=============================" + total);
		}

		// languageIndex 1 means follow the device. The country code is checked here, whereas
		// setLanguage checks the language code "ko".
		if(MMain.languageIndex != 1){
			setLanguage(MMain.languageIndex, false);
		} else {
			//문자열 로케일 설정
			//
			Locale lang = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				lang = getLocaleFromList();
			} else {
				lang = getLegacyLocale();
			}

			if("KR".equals(lang.getCountry())){
				MMain.isKorean = true;
			}else{
				MMain.isKorean = false;
			}
		}
	}
	
	/**
	 * value indexes GameData.languageCodes. Default locale and resources are updated in place.
	 */
	public void setLanguage(byte value, boolean reset) {
		String inLanguage = GameData.languageCodes[value];
		Configuration config = new Configuration();
		Locale locale = new Locale(inLanguage);
		if (locale != null) {
			//게임에 설정된 언어 적용 후 액티비티 리프레쉬.
			//
			Locale.setDefault(locale);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				setConfigLocaleApi24(config, locale);
			} else {
				setConfigLocale(config, locale);
			}

			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

			if("ko".equals(locale.getLanguage())){
				MMain.isKorean = true;
			}else{
				MMain.isKorean = false;
			}

			// With reset, the index is saved and recreate() runs onCreate again, so initGame
			// reapplies it through setLanguage(value, false), or through the device locale when
			// value is 1.
			if(reset){
				//액티비티 리프레쉬.
				//
				MMain.languageIndex = value;
				BaseView.saveOptions();
				MMain.log("" + (int)MMain.languageIndex + "RESET================================" + locale.getLanguage());

				recreate();
			}
		}
	}

	/**
	 * params must hold at least three strings, otherwise indexing throws; any extras are dropped.
	 * mode is stored before the task starts because buildQueryBody branches on BaseView.mode.
	 */
	public void startRequest(byte mode, String... params) {
		BaseView.paused = true;
		BaseView.requestWaitTicks = 0;
		BaseView.currentText = null;

		BaseView.mode = mode;
		new HttpRequestTask(this).execute(new String[]{params[0], params[1], params[2]});
	}


	/**
	 * productIndex 0-3 adds a score reward, doubled for indexes above 0 when doubleReward is set.
	 * 4-9 rewards hero 0-5 with state 1, 10 rewards all heroes with state 2, and 11 turns ads off.
	 */
	public void applyPurchase() {
        if(productIndex < 4){
			int coins = GameData.packAmounts[productIndex];
			// Index 0 is never doubled; with doubleReward, index 2 grants twice packAmounts[2].
			if(MMain.doubleReward && productIndex > 0) coins *= 2;
			gameScreen.addScore(coins);
			BaseView.layoutPopups();
        }else if(productIndex == 11){
        	// Turning shopEnabled off stops slot-0 interstitials in showInterstitial. Options are
        	// written and reloaded so the flag persists.
        	MMain.shopEnabled = false;
        	BaseView.writeOptions(true);
        	BaseView.loadOptions();
        }else if(productIndex == 10){
        	applyUnitResult(6, (byte)2);
        }else{
        	applyUnitResult(productIndex - 4, (byte)1);
        }

        // Below 100 the stage number is sent as is; otherwise the dungeon stage is offset by 100,
        // so dungeon 7 sends 107.
        int mapLevel = (MMain.stageProgress < 100)?(int)MMain.stageProgress:MMain.v_dungeonStage+100;

        // rewardTypes is indexed by the same productIndex, so it needs an entry for each of 0-11.
        startRequest((byte)0, "id="+userId, "type="+GameData.rewardTypes[productIndex], "map="+mapLevel);
	}

	/**
	 * reviewTexts[0] is the title and 1-3 label the positive, neutral and negative buttons.
	 */
	public void showPrompt() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(BaseView.reviewTexts[0]);
		alert.setPositiveButton(BaseView.reviewTexts[1], new ReviewPositiveListener(this));
		alert.setNeutralButton(BaseView.reviewTexts[2], new ReviewNeutralListener(this));
		alert.setNegativeButton(BaseView.reviewTexts[3], new ReviewNegativeListener(this));
		alert.create().show();
	}

	public void showInputDialog(String title, final byte which) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		final EditText input = new EditText(this);
		alert.setView(input);
		// which 0 offers only OK; 1 and 2 add a cancel button. Any other value shows the input
		// field with no buttons.
		if(which == 0)
			alert.setPositiveButton(BaseView.globalTexts[0], new NameInputListener(this, input));
		else if(which == 1){
			alert.setPositiveButton(BaseView.globalTexts[0], new NumberInputListener(this, input));
			alert.setNegativeButton(BaseView.globalTexts[1], new NumberCancelListener(this));
		}
		else if (which == 2){
			alert.setPositiveButton(BaseView.globalTexts[0], new EventCodeInputListener(this, input));
			alert.setNegativeButton(BaseView.globalTexts[1], new EventCodeCancelListener(this));
		}
		alert.show();
	}
	
	/**
	 * Serialises a fixed account object, encrypts it with cipher, and wraps the result as {"id":
	 * gameSN, "data": ciphertext} in UTF-8. Any exception, including one from cipher, is logged
	 * and null is returned.
	 */
	public byte[] buildEncodedPayload() {
		byte[] encodedData = null;

		try{
			JSONObject root = new JSONObject();

			long gameSN = Long.parseLong("598134325510144");

			root.put("gSN", gameSN);
			root.put("cSN", Long.parseLong("35184372088832"));
			root.put("gameAccountType", 1);
			root.put("gameAccountTypeID", "YOUR_GAME_ACCOUNT_TYPE_ID");

			String dataString = root.toString();

			MMain.log("ENCODING 0================================" + dataString);

			dataString = cipher.encrypt(dataString);

			MMain.log("ENCODING 1================================" + dataString);
			
			// 전송할 파라미터 - id, data
			root = new JSONObject();
			root.put("id", gameSN);
			root.put("data", dataString);

			dataString = root.toString();
			
			MMain.log("ENCODING 2================================" + dataString);

			encodedData = dataString.getBytes("UTF-8");
			
		}catch (Exception e){
			MMain.log("ENCODING ================================" + e);
		}

		return encodedData;
	}

	/**
	 * Builds a form body from BaseView.mode. For any mode other than 7 or 12 the map stays empty
	 * and null is returned.
	 */
	public byte[] buildQueryBody() {

		Map<String, Object> result = new LinkedHashMap<String, Object>();

		if(BaseView.mode == 7){
			result.put("id", userId);

			// Falls back to playerName when no userName is set.
			String sentName = (userName != null)?userName:playerName;
			result.put("name", sentName);

			result.put("map", stageProgress);
			result.put("score", totalScore);
			result.put("build", buildLevel);

			// deck holds unit ids in 0-3 and their levels in 4-7.
			for(int i=0;i<4;i++)
				result.put("unit" + i, deck[i]);
			for(int i=0;i<4;i++)
				result.put("lv" + i, deck[i+4]);
		}else if(BaseView.mode == 12){
			// Game data is reloaded so the snapshot reflects the saved state. Each unit's level is
			// then looked up by that unit's id.
			BaseView.loadGameData();

        	result.put("num", userId);
        	result.put("map", stageProgress);
        	result.put("build", buildLevel);

			for(int i=0;i<9;i++) result.put("unit" + i, GameData.g_units[i]);
			for(int i=0;i<9;i++) result.put("lv" + i, GameData.unitLevels[GameData.g_units[i]]);

			result.put("dungeon", v_dungeonStage);
			result.put("score", totalScore);

			for(int i=0;i<6;i++) result.put("hero" + i, GameData.heroOwned[i]);
			for(int i=0;i<6;i++) result.put("hlv" + i, GameData.heroLevels[i]);
		}

		StringBuilder bodyBuilder = new StringBuilder();
		byte[] postDataBytes = null;

		// LinkedHashMap keeps insertion order, so fields go out as put. Keys and values are
		// URL-encoded and joined with &, e.g. id 5 and name "A B" give "id=5&name=A+B". The bytes
		// are rebuilt each pass, so the last pass holds the whole body.
		for (Map.Entry<String, Object> param : result.entrySet()) {
			if (bodyBuilder.length() != 0) bodyBuilder.append('&');
			try {
				bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				bodyBuilder.append('=');
				bodyBuilder.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				postDataBytes = bodyBuilder.toString().getBytes("UTF-8");
			}catch (UnsupportedEncodingException e) {
				return null;
			}
		}

		return postDataBytes;
	}


	/**
	 * Writes to the private "pref" file through appContext; commit writes synchronously.
	 */
	public void savePref(String key, String value) {
		prefs = appContext.getSharedPreferences("pref", Context.MODE_PRIVATE); 
		if (prefs!=null) { 
			SharedPreferences.Editor editor = prefs.edit(); 
			editor.putString(key, value);
			editor.commit(); 
		} 
	}
	
    SharedPreferences prefs; 
    /**
     * Returns null when the key was never saved.
     */
    public String loadPref(String key) {
    	String value = null;
    	prefs = appContext.getSharedPreferences("pref", Context.MODE_PRIVATE); 
    	if (prefs!=null) { 
	        value = prefs.getString(key, null);
    	} 
    	return value;
    }
    
    /**
     * The hero rank comes from combined stage and dungeon progress: below 40 it is 0, otherwise
     * (total - 39) / 5. For example, 50 + 4 = 54 gives 15 / 5 = 3, and 44 gives rank 1. The byte
     * cast wraps any rank above 127.
     */
    public void applyUnitResult(int index, byte value) {
    	int unitRank;
    	int progressTotal = MMain.stageProgress + MMain.v_dungeonStage;
    	if(progressTotal < 40){
    		unitRank = 0;
    	}else{
    		progressTotal -= 39;
    		unitRank = progressTotal / 5;
    	}
    	
    	// Index 6 marks all six heroes as state 2 and ignores value.
    	if(index == 6){
    		for(int i=0;i<6;i++){
        		GameData.heroOwned[i] = 2;
        		GameData.heroLevels[i] = (byte)unitRank;
    		}
    	}else{
    		GameData.heroOwned[index] = value;
    		GameData.heroLevels[index] = (byte)unitRank;
    	}

		BaseView.soundManager.play(22, false);

		// Items are written and then reloaded so the in-memory copy matches storage.
		BaseView.writeItemData(true);
		BaseView.loadItemData();

    }

}
