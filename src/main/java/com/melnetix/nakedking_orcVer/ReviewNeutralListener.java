/*
 * Click handler for the review prompt's neutral button; it has the same two-step effect as
 * ReviewPositiveListener but opens no page.
 */
package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;

class ReviewNeutralListener implements DialogInterface.OnClickListener {
    final MyGame game;
    
    ReviewNeutralListener(MyGame game) {
        this.game = game;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Neutral review button: records that the review prompt is done and saves options.
        MMain.promptShown = true;
        BaseView.writeOptions(true);
    }
}
