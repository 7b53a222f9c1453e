/*
 * Wraps the TUIKit one-to-one chat screen so the app tracks it. A fresh launch registers the
 * activity with CalberioApp and sends an enter_im notification, while a recreation from saved
 * state is dropped in favor of StartupActivity. On destroy it unregisters and, if a chatId was
 * passed, sends a message-read request for message_id and the peer id taken from chatId.
 */
package com.calberio.ai.tim;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.StartupActivity;
import com.model.RequestParams;
import com.tencent.qcloud.tuikit.tuichat.ui.page.TUIC2CChatActivity;

public class IMC2CChatActivity extends TUIC2CChatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When restored from saved state, close and restart from the startup screen
        if (savedInstanceState != null){
            finish();
            startActivity(new Intent(this, StartupActivity.class));
            return;
        }
        CalberioApp.getInstance().addActivity(this);
        CalberioApp.getInstance().sendNotification(this,"","","enter_im","");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CalberioApp.getInstance().removeActivity(this);
        // The id is the part of chatId after the first "_"
        String fromUserIdWithSeParator = getIntent().getStringExtra("chatId");
        if (!TextUtils.isEmpty(fromUserIdWithSeParator)){
            // For a chatId of abc_12345, indexOf gives 3, so the substring starts at 4 and userId
            // is 12345.
            String userId = fromUserIdWithSeParator.substring(fromUserIdWithSeParator.substring(0,fromUserIdWithSeParator.indexOf("_")).length()+1,fromUserIdWithSeParator.length());
            // No callback is passed, so the result of the read request is not handled here.
            RequestParams.getInstance(this).startTask(RequestParams.buildImMessageReadParams(getIntent().getStringExtra("message_id"),userId),null);
        }
    }
}
