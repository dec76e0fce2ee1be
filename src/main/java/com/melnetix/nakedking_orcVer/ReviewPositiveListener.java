/*
 * Click handler for the review prompt's positive button. It builds an ACTION_VIEW intent for the
 * app's store listing, starts it from the game activity, then sets the same flag and saves options
 * as the neutral button does.
 */
package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ReviewPositiveListener implements DialogInterface.OnClickListener {
    final MyGame game;
    
    ReviewPositiveListener(MyGame game) {
        this.game = game;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Positive review button: opens the store page and, like the neutral button, marks the
        // review prompt as done.
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.melnetix.nakedking_orcVer"));
        game.startActivity(storeIntent);
        MMain.promptShown = true;
        BaseView.writeOptions(true);
    }
}
