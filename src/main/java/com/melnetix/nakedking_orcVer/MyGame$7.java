package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;
import android.widget.EditText;

class MyGame$7 implements DialogInterface.OnClickListener {
    final MyGame this$0;
    private final EditText val$input2;
    
    MyGame$7(MyGame game, EditText editText) {
        this$0 = game;
        val$input2 = editText;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String value = val$input2.getText().toString();
        // Event code: empty input does nothing. When offline, pending message 19 is shown instead.
        if(value.length() > 0){
            if(this$0.isNetworkAvailable()){
                this$0.startRequest((byte)15, "id="+MMain.userId, "num="+value, null);
            }else{
                BaseView.setPendingSave(19, (byte)0);
            }
        }
    }
}
