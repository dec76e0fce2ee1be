package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;

class MyGame$10 implements DialogInterface.OnClickListener {
    final MyGame this$0;
    
    MyGame$10(MyGame game) {
        this$0 = game;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Neutral review button: records that the review prompt is done and saves options.
        MMain.promptShown = true;
        BaseView.writeOptions(true);
    }
}
