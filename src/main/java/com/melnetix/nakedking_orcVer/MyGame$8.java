package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;

class MyGame$8 implements DialogInterface.OnClickListener {
    final MyGame this$0;
    
    MyGame$8(MyGame game) {
        this$0 = game;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Cancel button of the event code dialog: starts no request.
        return;
    }
}
