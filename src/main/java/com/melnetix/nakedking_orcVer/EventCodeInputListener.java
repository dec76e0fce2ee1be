/*
 * When the dialog is confirmed, reads the event code typed into its EditText and sends it with the
 * user id through game.startRequest as request 15.
 */
package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;
import android.widget.EditText;

class EventCodeInputListener implements DialogInterface.OnClickListener {
    final MyGame game;
    private final EditText input;
    
    EventCodeInputListener(MyGame game, EditText editText) {
        this.game = game;
        input = editText;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String value = input.getText().toString();
        // Event code: empty input does nothing. When offline, pending message 19 is shown instead.
        if(value.length() > 0){
            if(game.isNetworkAvailable()){
                game.startRequest((byte)15, "id="+MMain.userId, "num="+value, null);
            }else{
                BaseView.showPopup(19, (byte)0);
            }
        }
    }
}
