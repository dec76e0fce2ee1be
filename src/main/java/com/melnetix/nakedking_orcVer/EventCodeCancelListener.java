/*
 * Handles the event code dialog's cancel button; its click starts nothing and changes no state.
 */
package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;

class EventCodeCancelListener implements DialogInterface.OnClickListener {
    final MyGame game;
    
    EventCodeCancelListener(MyGame game) {
        this.game = game;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Cancel button of the event code dialog: starts no request.
        return;
    }
}
