package com.melnetix.nakedking_orcVer;
import android.graphics.Bitmap;
import android.graphics.Paint;

public class GameScene extends BaseView
{
	/**
	 * Static, so it is shared by every GameScene instance.
	 */
	static byte difficulty;

	Bitmap[] bombImages;
	Bitmap backgroundBitmap2;
	Bitmap[] digitImages;
	Bitmap[] monsterImages;
	MMain game;
	int bonusCounter;
	int comboCounter;
	boolean bossAlive;
	byte[] flags;
	int activeCount;
	byte lastAction;
	int phaseStep;
	int effectCount;
	GridCell[][] enemyPool;
	GridCell[][] gridB;
	GridCell[][] gridC;
	byte[] bufferA;
	byte[] bufferB;
	byte[] bufferC;

	int timerStart;
	int timerMark;
	int timerPaused; // 전체 타이머에서 일시중지되어있는 시간의 양
	int elapsed;

	Player[] blocks;
	Stage[] defenders;
	int enemyNum;
	int enemyCount;
	int heroIndex;
	public byte netData;
	Enemy[] enemies;
	BattleUnit[] bullets;
	SceneData sceneData;
	Projectile[] bubbles;
	BarSprite[] barSprites;
	InfoCard[] infoCards;
	Building[] effects2;
	Bitmap[] effectImages;
	Bitmap[] bodyBitmaps;
	Bitmap[] effectBitmaps2;
	Bitmap[] bannerBitmaps;
	Bitmap[] frameImages;
	Paint paint = new Paint();
	Bitmap[] frameBitmaps2 = null;
	char[] charBuffer = null;

	// 상태값이 2인 유닛을 배열 앞쪽으로 한 칸씩 옮긴다
	public void sortHSprites() {
		int i;
		// Going from the end, a status-2 unit moved to i-1 is checked again on the next pass, so
		// it travels all the way to index 0 in one call.
		for( i = enemyNum-1 ; i > 0; i--)
		{
			if( (bullets[i] != null) && (bullets[i].active) && (bullets[i].status[10]==2) )
			{
				BattleUnit temp;
				Player tmpJumpSprite;
				temp = bullets[i];
				tmpJumpSprite = temp.sprite;
				
				bullets[i] = bullets[i-1];
				bullets[i].sprite = bullets[i-1].sprite;
				bullets[i-1] = temp;
				bullets[i-1].sprite = tmpJumpSprite;
				
				// The unit pushed back from i-1 now sits at i, so heroIndex follows it.
				if( i-1 == heroIndex )
					heroIndex = i;
			}
		}
	}

	// 상태값이 2인 적을 배열 앞쪽으로 한 칸씩 옮긴다
	public void sortGSprites() {
		int i;
		// Same pass as sortHSprites: a status-2 enemy reaches index 0 in one call, with no hero
		// index to track.
		for (i = enemyCount - 1; i > 0; i--) {
			if ((enemies[i] != null) && (enemies[i].active)
					&& (enemies[i].status[10] == 2)) {
				Enemy temp;
				Player tmpJumpSprite;
				temp = enemies[i];
				tmpJumpSprite = temp.sprite;
				enemies[i] = enemies[i - 1];
				enemies[i].sprite = enemies[i - 1].sprite;
				enemies[i - 1] = temp;
				enemies[i - 1].sprite = tmpJumpSprite;
			}
		}
	}	
	
	public void updateGSprites() {		
		for (int i = 0; i < enemyCount; i++) {
			if ((enemies[i] != null) && (enemies[i].active)) {
				enemies[i].sprite.update(false);
			}
		}
	}

	public void tick() {
		// The first tick after bossAlive is cleared resets the combo count.
		if(bossAlive == false)
		{
			bossAlive = true;
			comboCounter = 0;
		}
		bonusCounter++;
	}
	
	public void setGameMode( byte diff ) {
		difficulty = diff;
	}

	public void setMain( MMain main ) {
		game = main;
	}
	
	public void setNetData( int b ) {
		// Stored offset by 21 and narrowed to a byte: 22 gives 1, and 21 gives 0.
		netData = (byte)(b-21);
	}
	
	@Override
	public void setTimer(int code) {
		final int TIMER_INIT = 0;
		final int TIMER_RENEWAL = 1;
		final int TIMER_PAUSE = 2;
		final int TIMER_UNPAUSE = 3;
		
		int now = (int)System.currentTimeMillis()/1000;
		switch(code) {
		case TIMER_INIT :
			timerStart = (int)System.currentTimeMillis()/1000;
			elapsed = 0;
			timerPaused = 0;
			timerMark = 0;
			break;
		case TIMER_RENEWAL :
			// Elapsed seconds exclude paused time: start 100, now 160 and paused 15 give 45.
			elapsed = now - timerStart - timerPaused;
			break;
		case TIMER_PAUSE :
			timerMark = now;
			break;
		case TIMER_UNPAUSE :
			// Adds the length of the pause just ended. It expects a PAUSE first, since INIT leaves
			// timerMark at 0.
			timerPaused += now - timerMark;
			break;
		default:
			break;
		}
	}

	public void setVib( byte num ) {
		if( MMain.vibrationOff ) return;
		// A new action is taken only when none is pending (-1). Action 3 always replaces the
		// current one and restarts its phase.
		if(lastAction == -1 || num == 3 ) {
			lastAction = num;
			phaseStep = 0;
		}
	}
	
	@Override
	public void releaseImages() // 비트맵 해제 후 객체 정리
	{
		try{
			if (digitImages != null) {
				for (int i = 0; i < digitImages.length; i++) {
					if (digitImages[i] != null) {
						digitImages[i].recycle();
					}
				}
			}
			
			if (effectBitmaps2 != null) {
				for (int i = 0; i < effectBitmaps2.length; i++) {
					if (effectBitmaps2[i] != null) {
						effectBitmaps2[i].recycle();
					}
				}
			}
			
			if (effectImages != null) {
				for (int i = 0; i < effectImages.length; i++) {
					if (effectImages[i] != null) {
						effectImages[i].recycle();
					}
				}
			}
			
			if (bannerBitmaps != null) {
				for (int i = 0; i < bannerBitmaps.length; i++) {
					if (bannerBitmaps[i] != null) {
						bannerBitmaps[i].recycle();
					}
				}
			}

			if (frameImages != null) {
				for (int i = 0; i < frameImages.length; i++) {
					if (frameImages[i] != null) {
						frameImages[i].recycle();
					}
				}
			}
			
			if (bodyBitmaps != null) {
				for (int i = 0; i < bodyBitmaps.length; i++) {
					if (bodyBitmaps[i] != null) {
						bodyBitmaps[i].recycle();
					}
				}
			}
			if (bombImages != null) {
				for (int i = 0; i < bombImages.length; i++) {
					if (bombImages[i] != null) {
						bombImages[i].recycle();
					}
				}
			}

			if (backgroundBitmap2 != null) {
				backgroundBitmap2.recycle();
			} 
			
			System.gc();
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The finally block runs releaseObjects even if recycling throws.
			System.gc();
			releaseObjects();
		}

	}
	
	public void releaseObjects()
	{
		charBuffer = null;
		barSprites = null;
		try{
			if (monsterImages != null) {
				for (int i = 0; i < monsterImages.length; i++) {
					if (monsterImages[i] != null) {
						monsterImages[i] = null;
					}
				}
			}
			
			if (frameBitmaps2 != null) {
				for (int i = 0; i < frameBitmaps2.length; i++) {
					if (frameBitmaps2[i] != null) {
						frameBitmaps2[i] = null;
					}
				}
			}
						
			if (defenders != null) {
				// Assumes defenders holds at least three entries.
				for (int i = 0; i < 3; i++) {
					defenders[i] = null;
				}
				defenders = null;
			}
			// Entries are cleared only up to each count; entries past it are left as they are.
			for (int i = 0; i < activeCount; i++) {
				blocks[i] = null;
			}
			for (int i = 0; i < enemyNum; i++) {
				if (bullets[i] != null) {
					bullets[i].release();
				}
				bullets[i] = null;
			}			
			for (int i = 0; i < enemyCount; i++) {
				if (enemies[i] != null) {
					enemies[i].release();
				}
				enemies[i] = null;
			}
			for (int i = 0; i < effectCount; i++) {
				if (effects2[i] != null) {
					effects2[i].clear();
				}
				effects2[i] = null;
			}

			enemyPool = null;
			
			bufferA = null;
			gridB = null;
			bufferB = null;
			gridC = null;
			bufferC = null;

			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			System.gc();
		}
	}
}
