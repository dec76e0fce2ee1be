/*
 * Click handler for the review prompt's negative button; unlike the neutral and positive handlers,
 * it leaves MMain.promptShown untouched and writes no options.
 */
package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;

class ReviewNegativeListener implements DialogInterface.OnClickListener {
    final MyGame game;

    ReviewNegativeListener(MyGame game) {
        this.game = game;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Negative review button: closes the dialog without changing any saved state.
        return;
    }
}
