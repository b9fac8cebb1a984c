/*
 * Installs a TeleService that bindService can reach by action, then uses TeleManager the way an
 * app would: init, listen, dial, take an incoming call, answer and hang up. Each listener callback
 * is printed. After each step that posts main-thread work, the main looper is idled so that work
 * runs. The service's request log is printed at the end.
 */
package cn.bratanex.tele.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.bratanex.tele.TeleManager;
import cn.bratanex.tele.TeleStateListener;
import com.bratanex.tele.TeleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例：先做宿主的部分，装上电话服务替身，再像应用一样使用TeleManager。
 */
@RunWith(RobolectricTestRunner.class)
public class TeleExample {
    /**
     * 宿主的部分：让包管理器按action找到服务替身，bindService交出它的binder。
     */
    public static TeleService installService(Application app) throws Exception {
        // The same ComponentName is used for the package manager entry and the bind result, so an
        // implicit bind that resolves to it gets the binder below.
        ComponentName name = new ComponentName(app, TeleService.class);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        // This filter is what lets an intent carrying only the action
        // com.bratanex.tele.TeleService resolve to this component.
        shadowOf(app.getPackageManager()).addIntentFilterForService(name,
                new IntentFilter("com.bratanex.tele.TeleService"));
        // setupService creates the service and runs its onCreate, so it is live before its binder
        // is handed out.
        TeleService service = Robolectric.setupService(TeleService.class);
        // onBind ignores its intent and always returns the same binder, so passing null is enough
        // here.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        // The service is returned so callers can read its requests and fill its answers.
        return service;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TeleService service = installService(app);

        // 应用：初始化、监听、拨号、来电、接听、挂断。
        TeleManager.init(app);
        TeleManager tele = TeleManager.getInstance();
        tele.listen(new TeleStateListener() {
            public void onConnectStateChange(boolean c) { System.out.println("connected: " + c); }
            public void onCallStateChange(int s, String n, int id) {
                System.out.println("call state: " + s + ", " + n + ", line " + id);
            }
            public void onCallHistorySaved(long d, String r) { System.out.println("saved: " + r); }
            public void onHookStateChange(boolean up, boolean t) { System.out.println("hook: " + up); }
            public void onCarrierNetworkChange(String l, boolean a) { System.out.println(l + ": " + a); }
            public void onDtmfKeyReceive(String k) { System.out.println("key: " + k); }
            public void onCallTimerTicks(int s, int ms) { System.out.println("in call: " + ms + " ms"); }
        });
        // Robolectric leaves the bind callback and listener notifications queued on the main
        // looper until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Type 2 is the sip1 line: the service records "call sip1:10086" and sets its state to 2.
        tele.dialNumber("10086", 2);
        System.out.println("sip1 state: " + tele.getTeleState("sip1"));
        // This prints true, because the service's state was 2 when the call ended.
        System.out.println("ended: " + tele.endCall());

        // This plays the phone's incoming call on subscription 90; the subscription extra is a
        // long.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE2")
                .putExtra("state", "RINGING").putExtra("incoming_number", "13800138000")
                .putExtra("subscription_id", 90L));
        shadowOf(Looper.getMainLooper()).idle();
        tele.answerRingingCall();
        System.out.println("state: " + tele.getTeleState());
        System.out.println("ended: " + tele.endCall());
        // The log lists the requests in order, beginning with "call sip1:10086".
        System.out.println("sent: " + service.requests);
    }
}
