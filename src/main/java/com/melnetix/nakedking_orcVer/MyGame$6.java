package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;

class MyGame$6 implements DialogInterface.OnClickListener {
    final MyGame this$0;
    
    MyGame$6(MyGame game) {
        this$0 = game;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Cancel button: closes the dialog and starts no request.
        return;
    }
}
