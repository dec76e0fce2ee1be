package com.melnetix.nakedking_orcVer;

import com.google.android.gms.ads.AdListener;

class MyGame$1 extends AdListener {
    final MyGame this$0;
    
    MyGame$1(MyGame game) {
        super();
        this$0 = game;
    }
    
    @Override
    public void onAdClosed() {
        // Reloads the first slot after it closes so the next show has an ad ready.
        this$0.loadInterstitial(0);
    }
}
