package com.melnetix.nakedking_orcVer;

import com.google.android.gms.ads.AdListener;

/**
 * Listener for the second slot. It grants a reward chosen by adTarget, but only if the ad stayed
 * open long enough.
 */
class MyGame$3 extends AdListener {
    int openTime;
    final MyGame this$0;

    MyGame$3(MyGame game) {
        super();
        this$0 = game;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdClosed() {
        if(this$0.adTarget == 1){
            // The reward is given only after more than 10 seconds since onAdOpened. If onAdOpened
            // never ran, openTime is still 0.
            if(MMain.currentSeconds() > openTime + 10){
                MMain.bonusActive = true;
                this$0.gameScreen.setState2((byte)5);
            }
            this$0.loadInterstitial(1);
        }else if(this$0.adTarget == 2){
            if(MMain.currentSeconds() > openTime + 10){
                MMain.bonusActive = true;
                this$0.gameScreen.setState2((byte)7);
            }
            this$0.loadInterstitial(1);
        }else if(this$0.adTarget == 3){
            this$0.loadInterstitial(1);
        }
        // The first slot is also reloaded on every close, whatever adTarget is.
        this$0.loadInterstitial(0);
    }

    @Override
    public void onAdOpened() {
        openTime = MMain.currentSeconds();
    }
}
