package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;

class MyGame$2 implements DialogInterface.OnClickListener {
    final MyGame this$0;

    MyGame$2(MyGame game) {
        this$0 = game;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Negative review button: closes the dialog without changing any saved state.
        return;
    }
}
