/*
 * Click handler for the number dialog's cancel button; it keeps the game reference but uses
 * nothing, leaving the dialog to close by itself.
 */
package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;

class NumberCancelListener implements DialogInterface.OnClickListener {
    final MyGame game;
    
    NumberCancelListener(MyGame game) {
        this.game = game;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Cancel button: closes the dialog and starts no request.
        return;
    }
}
