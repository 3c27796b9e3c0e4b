/*
 * Bridges Cordova JavaScript calls to the Hyphenate chat client: execute hands each action to a
 * two-thread pool, which finds a method of the same name by reflection and runs it. login and
 * logout call the SDK and answer through the callback passed with that action. videoCall instead
 * stores its callback in the callbackContext field and opens VideoCallActivity for a result, and
 * onActivityResult later answers through that field. Toasts are posted to the UI thread because
 * actions run on worker threads.
 */
package com.talrerio.easemob.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.talrerio.easemob.activity.VideoCallActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class EasemobPlugin extends CordovaPlugin {
    private static final String LOG_TAG = "EasemobPlugin";



    /**
     * Shared between videoCall and onActivityResult; a later videoCall overwrites it, so only the
     * most recent call's result reaches JavaScript.
     */
    private CallbackContext callbackContext;
    private ExecutorService mThreadPool;


    public EasemobPlugin() {
        // Two worker threads, so at most two actions run at once while further ones wait in the
        // queue.
        mThreadPool = Executors.newFixedThreadPool(2);
    }


    public boolean isLoggedIn() {
        // True when the SDK already holds a login session; videoCall checks this before opening a
        // call.
        return EMClient.getInstance().isLoggedInBefore();
    }


    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Work leaves the calling thread here, and execute always returns true, so an unknown
        // action or a failure is reported only through the callback.
        mThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The name must match a method declared in this class with exactly these
                    // parameters. Otherwise the exception is printed and reported as an error
                    // through the callback.
                    Method method = EasemobPlugin.class.getDeclaredMethod(action, JSONArray.class, CallbackContext.class);
                    // invoke wraps an exception thrown inside the action in
                    // InvocationTargetException, so the error text sent back is that wrapper's
                    // toString.
                    method.invoke(EasemobPlugin.this, args, callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(e.toString());
                }
            }
        });
        return true;
    }



    void login(JSONArray args, final CallbackContext callbackContext) {
        // With no network that is both available and connected, the action fails at once with
        // "false" and shows no toast.
        if (isNetWorkConnected(cordova.getActivity())) {
            // optString gives an empty string for a missing entry, so absent arguments reach the
            // empty check below instead of throwing.
            String username = args.optString(0);
            String password = args.optString(1);
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

                // The SDK reports back through these callbacks: success sends "true", and failure
                // sends "false" while only the code is logged.
                EMClient.getInstance().login(username, password, new EMCallBack() {


                    @Override
                    public void onSuccess() {
                        Log.d(LOG_TAG, "login: onSuccess");
                        callbackContext.success("true");
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                        Log.d(LOG_TAG, "login: onProgress");
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        Log.d(LOG_TAG, "login: onError: " + code);
                        callbackContext.error("false");
                    }
                });
            } else {
                showToast(cordova.getActivity().getApplicationContext(), "账号或密码不能为空！", Toast.LENGTH_LONG);
                callbackContext.error("false");
            }
        } else {
            callbackContext.error("false");
        }
    }


    void videoCall(JSONArray args, CallbackContext callbackContext) {
        String toUserId = args.optString(0);
        String toUserName = args.optString(1);
        // Login is checked before the recipient; each failure shows a toast and sends the same
        // text as the error.
        if (!isLoggedIn()) {
            showToast(cordova.getActivity(), "服务器未连接上", Toast.LENGTH_SHORT);
            callbackContext.error("服务器未连接上");
        } else if (TextUtils.isEmpty(toUserId)) {
            showToast(cordova.getActivity(), "请填写接受方账号", Toast.LENGTH_SHORT);
            callbackContext.error("请填写接受方账号");
        } else {
            Intent intent = new Intent(cordova.getActivity(), VideoCallActivity.class);
            intent.putExtra("toUserId", toUserId);
            intent.putExtra("toUserName", toUserName);
            intent.putExtra("isComingCall", false);
            // Stored before the activity starts so onActivityResult can reply to this call.
            this.callbackContext = callbackContext;
            if(cordova != null) {
                // Request code 0 is passed, but onActivityResult does not check the request code.
                cordova.startActivityForResult((CordovaPlugin) this,
                        intent, 0);
            }
        }

    }

    void logout(JSONArray args, final CallbackContext callbackContext) {
        //登出, 不解绑定deviceToken
        EMClient.getInstance().logout(false, new EMCallBack() {
            @Override
            public void onSuccess() {
                callbackContext.success();
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                // The SDK's message is sent as the error text.
                callbackContext.error(message);
            }
        });
    }



    /**
     * Uses the field callbackContext, which videoCall sets. A cancel without data sends
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK && intent != null) {

            // The activity is expected to return its list under MULTIPLEFILENAMES, which is sent
            // back as a JSON array.
            ArrayList<String> fileNames = intent.getStringArrayListExtra("MULTIPLEFILENAMES");
            JSONArray res = new JSONArray(fileNames);
            callbackContext.success(res);

        } else if (resultCode == Activity.RESULT_CANCELED && intent != null) {
            String error = intent.getStringExtra("ERRORMESSAGE");
            this.callbackContext.error(error);

        } else if (resultCode != Activity.RESULT_CANCELED) {
            this.callbackContext.error("No images selected");

        }
    }


    /**
     * 在界面线程上显示Toast（动作在工作线程上执行，那里不能显示Toast）
     */
    private void showToast(final Context context, final String text, final int duration) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }


    /**
     * 判断是否有网络连接
     */
    public static boolean isNetWorkConnected(Context context) {
        // Starts false, so a null context or no active network gives false.
        boolean isNetWorkConnected = false;
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                boolean network_avaiable = mNetworkInfo.isAvailable();
                boolean network_connected = mNetworkInfo.isConnected();
                // Both must hold; an available but not yet connected network still counts as
                // offline.
                if (network_avaiable && network_connected)  {
                    isNetWorkConnected = true;
                }
            }
        }
        return isNetWorkConnected;
    }

}
