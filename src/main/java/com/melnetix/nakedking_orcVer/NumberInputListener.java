/*
 * Handles the confirm button of a number-entry dialog by starting request 8 with the typed text as
 * a num= parameter, but only when the network is available.
 */
package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;
import android.widget.EditText;

class NumberInputListener implements DialogInterface.OnClickListener {
    final MyGame game;
    private final EditText input;
    
    NumberInputListener(MyGame game, EditText editText) {
        this.game = game;
        input = editText;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String value = input.getText().toString();
        // Empty input does nothing. The number is sent exactly as typed. When offline, pending
        // message 19 is shown instead.
        if(value.length() > 0){
            if(game.isNetworkAvailable()){
                // Unlike the name dialog, there is no length limit here, and nothing is stored
                // locally before the request.
                game.startRequest((byte)8, "num="+value, null, null);
            }else{
                //인터넷 연결되어 있는지 확인 필욯
                BaseView.showPopup(19, (byte)0);
            }
        }
    }
}
