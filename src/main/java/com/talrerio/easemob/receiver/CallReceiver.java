/*
 * Handles incoming call broadcasts while a chat login exists: onReceive stores the sender, call
 * type and context in fields, then starts a thread that fetches the caller's nickname over HTTP.
 * That thread hands the nickname to a handler, which opens VideoCallActivity as an incoming call
 * when the type is "video". Because the fields are shared, a second broadcast that arrives before
 * the handler runs replaces the first caller's data.
 */
package com.talrerio.easemob.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.hyphenate.chat.EMClient;
import com.hyphenate.util.EMLog;
import com.talrerio.easemob.activity.VideoCallActivity;
import com.talrerio.health.patient.R;

public class CallReceiver extends BroadcastReceiver {


    public boolean isLoggedIn() {
        return EMClient.getInstance().isLoggedInBefore();
    }


    Context currentContext;
    String from;
    String type;

    String nicknameURL;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the receiver, so
     * handleMessage runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //更新UI

            String nickname = msg.getData().getString("nickname");
            // Only "video" opens the screen; other types are only logged, and the new-task flag is
            // needed when starting from a receiver context.
            if("video".equals(type))
                currentContext.startActivity(new Intent(currentContext, VideoCallActivity.class).putExtra("toUserId",from).putExtra("isComingCall",true).putExtra("toUserName",nickname).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            EMLog.d("CallReceiver", "app received a incoming call");
        }
    };

    Runnable networkTask = new Runnable() {
        @Override
        public void run() {
            // 在这里进行 http request.网络请求相关操作
            Message msg = new Message();
            Bundle data = new Bundle();
            // The query is "imId=" plus the sender id, and whatever string comes back is used as
            // the nickname.
            String nickname = HttpRequest.sendGet(nicknameURL, "imId=" + from);
            data.putString("nickname", nickname);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a stored login the broadcast is ignored and nothing is fetched.
        if (!isLoggedIn()) {
            return;
        }

        from = intent.getStringExtra("from");
        type = intent.getStringExtra("type");
        currentContext = context;
        nicknameURL = context.getString(R.string.im_user_info_url);
        new Thread(networkTask).start();

    }

}
