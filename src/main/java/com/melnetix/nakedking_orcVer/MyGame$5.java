package com.melnetix.nakedking_orcVer;

import android.content.DialogInterface;
import android.widget.EditText;

class MyGame$5 implements DialogInterface.OnClickListener {
    final MyGame this$0;
    private final EditText val$input2;
    
    MyGame$5(MyGame game, EditText editText) {
        this$0 = game;
        val$input2 = editText;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String value = val$input2.getText().toString();
        // Empty input does nothing. The number is sent exactly as typed. When offline, pending
        // message 19 is shown instead.
        if(value.length() > 0){
            if(this$0.isNetworkAvailable()){
                this$0.startRequest((byte)8, "num="+value, null, null);
            }else{
                //인터넷 연결되어 있는지 확인 필욯
                BaseView.setPendingSave(19, (byte)0);
            }
        }
    }
}
