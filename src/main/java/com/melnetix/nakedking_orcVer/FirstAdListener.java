/*
 * Keeps the first interstitial slot filled: each time that ad closes, slot 0 is loaded again.
 */
package com.melnetix.nakedking_orcVer;

import com.google.android.gms.ads.AdListener;

class FirstAdListener extends AdListener {
    final MyGame game;
    
    FirstAdListener(MyGame game) {
        super();
        this.game = game;
    }
    
    @Override
    public void onAdClosed() {
        // Reloads the first slot after it closes so the next show has an ad ready.
        game.loadInterstitial(0);
    }
}
