package com.calberio.ai.widget.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.StartupActivity;
import com.calberio.ai.commentbank.student.CommentBankStuIndexActivity;
import com.calberio.ai.commentbank.teacher.CommentBankTeaIndexActivity;
import com.model.RequestParams;

public class CommentBankWidgetReceiver extends BroadcastReceiver {

    /**
     * The provider sets this exact action on its click intent, and any other action reaching this
     * receiver is ignored.
     */
    public static final String ACTION_CLICK="ACTION_WIDGET_COMMENTBANK_CLICK";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String strAction=intent.getAction();
        if(ACTION_CLICK.equals(strAction)){
            // When MainActivity is not in the app's task, the tap goes through StartupActivity
            // (flagged isWidget), and the role screen is not opened here.
            if(!(((CalberioApp) context.getApplicationContext()).isActivityInTask(MainActivity.class))){
                Intent startIntent = new Intent(context, StartupActivity.class);
                startIntent.putExtra("isWidget",true);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
                return;
            }
            Intent intentActivity;
            // User type 1 opens the teacher index; every other value, 0 included, opens the
            // student index.
            if(RequestParams.getInstance(context).getUserType()==1){
                intentActivity = new Intent(context, CommentBankTeaIndexActivity.class);
            }else{
                intentActivity = new Intent(context, CommentBankStuIndexActivity.class);
            }
            // CLEAR_TOP with SINGLE_TOP reuses a running instance instead of stacking a new one.
            // NEW_TASK is required because a receiver context is not an activity.
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intentActivity.putExtra("isWidget",true);
            // The timestamp makes the data differ on every tap, so no two click intents compare
            // equal.
            intentActivity.setData(Uri.parse("myapp://" + System.currentTimeMillis()));
            context.startActivity(intentActivity);
        }
    }
}
