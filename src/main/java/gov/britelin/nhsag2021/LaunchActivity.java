/*
 * Splash screen: it shows a layout and, on each resume, starts a 2-second Timer. The timer sends a
 * message to a main-thread Handler, which opens CateActivity and finishes this screen. onPause
 * cancels the timer, so leaving early does not trigger the switch.
 */
package gov.britelin.nhsag2021;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class LaunchActivity extends Activity {
    //所有跟計時器有關的參數
    private Timer timer;
    //TimerTask並不能在不同的Task之間更新UI
    //所以這邊我們透過Handler來幫我們更新我們的UI
    @SuppressLint("HandlerLeak")
    private Handler mainThread = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                Intent intent = new Intent(LaunchActivity.this, CateActivity.class);
                // Clears any activities above an existing CateActivity and reuses it if it is
                // already on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                //當時間到的時候，我們取消計時器
                timer.cancel();
                //換頁並停止我們這個頁面的Activity
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_launch);
    }

    private void goNext(){
        // A new Timer is needed on each resume because a cancelled Timer throws
        // IllegalStateException if scheduled again.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Message message = new Message();
                //我們用message來記錄TimerTask傳給我們的訊息
                //並傳送到mainThread中讓handler幫我們處理
                message.what = 1;
                mainThread.sendMessage(message);
            }
        },2000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        goNext();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // timer is always set here, since onResume runs before every onPause.
        timer.cancel();

    }
}
