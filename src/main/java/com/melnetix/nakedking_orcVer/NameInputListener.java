/*
 * Handles the confirm button of a name-entry dialog. It reads the typed text and either shows a
 * pending popup (the name is too long, or there is no network) or stores the text as the player
 * name and starts request 6 with it as a name= parameter.
 */
package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;
import android.widget.EditText;

class NameInputListener implements DialogInterface.OnClickListener {
    final MyGame game;
    private final EditText input;
    
    NameInputListener(MyGame game, EditText editText) {
        this.game = game;
        input = editText;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String value = input.getText().toString();
        
        // Empty input does nothing. Names longer than 8 characters get pending message 26 instead
        // of a request.
        if(value.length() > 0){
            // Length counts UTF-16 chars, so a name of exactly 8 is still accepted.
            if(value.length() > 8){
                BaseView.showPopup(26, (byte)0);
            }else if(game.isNetworkAvailable()){
                // playerName is set before the request is sent.
                MMain.playerName = value;
                game.startRequest((byte)6, "name="+value, null, null);
            }else{
                //인터넷 연결되어 있는지 확인 필욯
                BaseView.showPopup(19, (byte)0);
            }
        }
    }
}
