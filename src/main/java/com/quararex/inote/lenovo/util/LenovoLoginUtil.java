/*
 * Drives the Lenovo single sign-on flow for an activity and then logs into the note service.
 * loginLenovoAction asks PsAuthenServiceL for a service ticket. Its callback hands the user name
 * and ticket to oAuthFinishHandler, which starts LoginLenovo in the background; failures other
 * than a cancel go to lenovoLoginException, which shows a toast. LoginLenovo shows the dialog
 * given by loginDialogID and exchanges the name and ticket for a token and user id. On success,
 * loginSucessHandler stores the name, broadcasts the login and opens the main tab screen.
 */
package com.quararex.inote.lenovo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.PsAuthenServiceL;
import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.TabMainActivity;
import com.quararex.inote.lenovo.api.MaiKuHttpApiV2;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.model.User;

public class LenovoLoginUtil {
    private Activity mContext;
    /**
     * Static, so one toast is shared by every instance; showToast cancels it before showing the
     * next, so messages replace each other instead of queueing.
     */
    private static Toast mToast;
    private boolean isFinish = false; //登陆成功后是否结束当前页面 
    private int loginDialogID; //登陆对话框 ID
    
    public LenovoLoginUtil(Activity context, boolean isLoginFinish, int loginDialogID){
        this.mContext = context;
        this.isFinish = isLoginFinish;
        this.loginDialogID = loginDialogID;
    }

    /*维护一个认证结束的handler，并在其回调函数实现登陆动作*/
    private Handler oAuthFinishHandler = new Handler(){
        // The handler is built with the no-argument constructor, so it runs on the looper of the
        // thread that created this object, and the task starts there whatever thread the callback
        // arrives on. The bundle key "para" must match the one written in loginLenovoAction.
        public void handleMessage(Message msg) {
            new LoginLenovo().execute(msg.getData().getStringArray("para"));
        }
    };
    /*维护一个登陆异常的handler，当连联想服务器失败时，给予提示*/
    private Handler lenovoLoginException = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(mContext, R.string.lenovo_local_login_faile, Toast.LENGTH_LONG).show();
        }
    }; 
    /** 
     * 主动调联想单点登陆的界面，尖实现登陆动作．
     */
    public void loginLenovoAction(){
        String rid = mContext.getResources().getString(R.string.lenovo_rid);
        PsAuthenServiceL.getStData(mContext, rid,
                new PsAuthenServiceL.OnAuthenListener() {
                    @Override
                    public void onFinished(boolean success, String st) {
                       // The event is tracked on every finish, including failures and cancels, and
                       // the user name is read and cached in Inote.lenovoUserName before the
                       // outcome is checked.
                       AnalyticsTracker.getInstance().trackEvent("Login","Login" ,null, 0);
                       String userName = PsAuthenServiceL.getUserName(mContext);
                       Inote.lenovoUserName = userName;
                       // Order matters: LoginLenovo reads index 0 as the user name and index 1 as
                       // the service ticket.
                       String[] para = new String[2];
                       para[0] = userName;
                       para[1] = st;
                       if (success) {
                           Message finishMessage = oAuthFinishHandler.obtainMessage(0);
                           Bundle bundle = new Bundle();
                           bundle.putStringArray("para", para);
                           finishMessage.setData(bundle);
                           finishMessage.sendToTarget();
                        }else{
                           // On failure st carries a reason; the literal "cancel" suppresses the
                           // error toast, and any other value shows it.
                           if(!st.equals("cancel"))
                               lenovoLoginException.sendMessage(new Message());
                        }
                    }
                   }, false);
    }
    
    /*联想账号登陆*/
    class LoginLenovo extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown as a managed dialog of the activity; onPostExecute dismisses the same id.
            mContext.showDialog(loginDialogID);
        }

        @Override
        public Integer doInBackground(String... params) {
            // Result codes: 0 means logged in, and 2 means an exception during the login or the
            // note upload. onPostExecute switches on these.
            int result = 0;
            Json json = null;
            try{
                // A first failure of the request is retried once with the same arguments; a second
                // failure falls to the outer catch and yields 2.
                try {
                    json = MaiKuHttpApiV2.userLoginLenovo(params[0], params[1]);
                } catch (Exception e) {
                    json = MaiKuHttpApiV2.userLoginLenovo(params[0], params[1]);
                }
                String token = json.getString("token");
                String sndaID = json.getString("userId");
                // The user is set before the notes step, so a failure in the upload still leaves
                // the new token in place while reporting 2.
                Inote.instance.setUser(new User(sndaID, token));
                // Local notes are updated to the remote account only when the count for "-1" is
                // above zero.
                int count = MaiKuStorageV2.getNoteTotalCountWithDelete("-1");
                if (count > 0) {
                    MaiKuStorageV2.updateLocalNoteInfo2Remote();
                }
            }catch(Exception e){
                result = 2;
                e.printStackTrace();
            }
            return result;
        }
        @Override
        public void onPostExecute(Integer result) {
            // Guarding on isFinishing avoids dismissing a dialog of an activity that is already
            // closing.
            if(!mContext.isFinishing()){
               mContext.dismissDialog(loginDialogID);
            }
            switch (result) {
            case 0:
                loginSucessHandler();
                break;
            case 2:
                showToast(mContext.getString(R.string.login_error_oa));
                if(!mContext.isFinishing())
                    mContext.dismissDialog(loginDialogID);
                break;
            }
        }
    }
    
    /**
     * Runs after a successful login. The HTTP manager is recreated and the sync lock flag cleared
     * before the broadcast goes out. Then the main tab screen is shown, and the caller's activity
     * is finished only if the constructor asked for it.
     */
    private void loginSucessHandler(){
        SharedPreferences sp = Inote.instance.getSharedPreferences("settings",  Context.MODE_PRIVATE);
        HttpManager.recreateHttpManager();
        MaiKuSyncService.needLock = false;   
        String name = PsAuthenServiceL.getUserName(mContext);
        // An empty or missing name leaves the previously saved lastUserName untouched.
        if (StringUtil.hasText(name)) {
            sp.edit().putString("lastUserName", name).commit();
        }
        mContext.sendBroadcast(new Intent("com.sdo.note.login"));
        TabMainActivity.showForLogin(mContext);
        if (isFinish)
            mContext.finish();
    }
    
    private void showToast(String context) {
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(mContext, context, Toast.LENGTH_LONG);
        mToast.show();
    }
}
