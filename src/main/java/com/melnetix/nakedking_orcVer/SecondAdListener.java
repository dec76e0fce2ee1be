/*
 * Reacts to the close of an interstitial. adTarget picks which screen mode a bonus opens (5 or 7),
 * or that slot 1 is only reloaded, and onAdOpened stamps the time that the reward check compares
 * against.
 */
package com.melnetix.nakedking_orcVer;

import com.google.android.gms.ads.AdListener;

/**
 * Listener for the second slot. It grants a reward chosen by adTarget, but only if the ad stayed
 * open long enough.
 */
class SecondAdListener extends AdListener {
    /**
     * Seconds taken from MMain.currentSeconds() at the last onAdOpened; the value is kept between
     * ads, so a close with no new open compares against the previous stamp.
     */
    int openTime;
    final MyGame game;

    SecondAdListener(MyGame game) {
        super();
        this.game = game;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdClosed() {
        if(game.adTarget == 1){
            // The reward is given only after more than 10 seconds since onAdOpened. If onAdOpened
            // never ran, openTime is still 0.
            if(MMain.currentSeconds() > openTime + 10){
                MMain.bonusActive = true;
                game.gameScreen.setScreenMode((byte)5);
            }
            game.loadInterstitial(1);
        }else if(game.adTarget == 2){
            // For example, opened at 100 and closed at 111 grants the bonus, but closed at 110
            // does not, since the test is strictly greater.
            if(MMain.currentSeconds() > openTime + 10){
                MMain.bonusActive = true;
                game.gameScreen.setScreenMode((byte)7);
            }
            game.loadInterstitial(1);
        }else if(game.adTarget == 3){
            game.loadInterstitial(1);
        }
        // The first slot is also reloaded on every close, whatever adTarget is.
        game.loadInterstitial(0);
    }

    @Override
    public void onAdOpened() {
        openTime = MMain.currentSeconds();
    }
}
