/*
 * Tests TeleManager under Robolectric in the same way the example drives it. setUp resets the
 * manager's private statics by reflection, so every test starts without a singleton. start then
 * installs the service, calls init, takes the instance and listens with a Recorder, and finally
 * flushes the main looper. Tests send the broadcasts the phone would send, or call manager
 * methods. They then compare the Recorder's strings or the service's request log.
 */
package cn.bratanex.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.bratanex.tele.example.TeleExample;
import com.bratanex.tele.TeleService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * TeleManager的测试：如应用一样初始化、绑定服务替身并监听。
 */
@RunWith(RobolectricTestRunner.class)
public class TeleManagerTest {
    private Application app;
    private TeleService service;
    private TeleManager tele;
    /**
     * A new Recorder is made by every start call.
     */
    private Recorder recorder;

    /** 把回调记成字符串的监听。 */
    static class Recorder implements TeleStateListener {
        /**
         * Callbacks are kept in arrival order, so assertions check both order and count.
         */
        final List<String> heard = new ArrayList<>();
        public void onConnectStateChange(boolean c) { heard.add("connect " + c); }
        public void onCallStateChange(int s, String n, int id) { heard.add("call " + s + " " + n + " " + id); }
        public void onCallHistorySaved(long d, String r) { heard.add("saved " + d + " " + r); }
        public void onHookStateChange(boolean up, boolean t) { heard.add("hook " + up + " " + t); }
        public void onCarrierNetworkChange(String l, boolean a) { heard.add("line " + l + " " + a); }
        public void onDtmfKeyReceive(String k) { heard.add("key " + k); }
        /**
         * Only the state is recorded, not the elapsed milliseconds, so a test can match "ticks 2"
         * whatever the timing.
         */
        public void onCallTimerTicks(int s, int ms) { heard.add("ticks " + s); }
    }

    @Before
    public void setUp() throws Exception {
        // The singleton is static and outlives a test, so it is cleared to make this test's init
        // build a new one against this test's application.
        setStatic(TeleManager.class, "instance", null);
        // hookSave is static too and would keep its last value into the next test; it is put back
        // to -1.
        setStatic(TeleManager.class, "hookSave", -1);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The receiver is null because the fields are static; setAccessible is needed because they are
     * private.
     */
    private static void setStatic(Class<?> clz, String field, Object value) throws Exception {
        Field f = clz.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The service must be installed before init so the bind can resolve. With install false,
     * nothing answers the bind.
     */
    private void start(boolean install) throws Exception {
        if (install) service = TeleExample.installService(app);
        TeleManager.init(app);
        tele = TeleManager.getInstance();
        recorder = new Recorder();
        tele.listen(recorder);
        idle();
    }

    /**
     * Without this, broadcasts and bind callbacks stay queued and the Recorder hears nothing.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every event carries number 100, date 5 and record r. The subscription id is a long extra but
     * reaches the listener as an int, so 1 becomes "call 1 100 1".
     */
    private void phoneState(String state, long subId) {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE2").putExtra("state", state)
                .putExtra("incoming_number", "100").putExtra("subscription_id", subId)
                .putExtra("date", 5L).putExtra("record", "r"));
    }

    @Test
    public void connectsToServiceFoundByAction() throws Exception {
        start(true);
        // "connect true" arrives once the idle in start has run the bind callback.
        assertEquals(Arrays.asList("connect true"), recorder.heard);

        Recorder second = new Recorder();
        // Listening again replaces the first listener. It also reports the current connection at
        // once, with no idle, so second already has "connect true". Later events reach only
        // second.
        tele.listen(second);
        assertEquals(Arrays.asList("connect true"), second.heard);
        // A VTS_EVENT with vtskey reaches the listener as onDtmfKeyReceive.
        app.sendBroadcast(new Intent("bratanex.tele.VTS_EVENT").putExtra("vtskey", "1"));
        idle();
        assertEquals(Arrays.asList("connect true"), recorder.heard);
        assertEquals(Arrays.asList("connect true", "key 1"), second.heard);
    }

    @Test
    public void keepsReceivingAfterTheInitActivityIsDestroyed() throws Exception {
        service = TeleExample.installService(app);
        // 活动的上下文：销毁时Android会注销经它注册的广播接收者。
        final List<BroadcastReceiver> registered = new ArrayList<>();
        // This wrapper stands for an activity context and records every receiver registered
        // through it.
        TeleManager.init(new ContextWrapper(app) {
            @Override public Intent registerReceiver(BroadcastReceiver r, IntentFilter f) {
                registered.add(r);
                return super.registerReceiver(r, f);
            }
        });
        // Unregistering them copies what Android does when the activity is destroyed. key 1 can
        // still arrive only if the receivers carrying it were not registered through this wrapper.
        for (BroadcastReceiver r : registered) app.unregisterReceiver(r);
        start(false); // 已初始化：只取单例并监听
        app.sendBroadcast(new Intent("bratanex.tele.VTS_EVENT").putExtra("vtskey", "1"));
        idle();
        assertEquals(Arrays.asList("connect true", "key 1"), recorder.heard);
    }

    @Test
    public void rebindsWhenServiceIsLost() throws Exception {
        start(true);
        // Losing the service is simulated by calling onServiceDisconnected on the connection the
        // manager bound with.
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(app, TeleService.class));
        // Right after the loss, with nothing idled, the manager already answers -1, its
        // not-connected state.
        assertEquals(-1, tele.getTeleState());
        idle();
        // After idling, the listener has heard the loss and then a fresh connection, and the state
        // reads the service's initial 0.
        assertEquals(Arrays.asList("connect true", "connect false", "connect true"), recorder.heard);
        assertEquals(0, tele.getTeleState());
    }

    @Test
    public void answersNotConnectedWithoutService() throws Exception {
        // No service is installed, so the bind never connects and no connect callback comes.
        start(false);
        assertTrue(recorder.heard.isEmpty());
        tele.dialNumber("10086", 1);
        tele.answerRingingCall();
        // Without a service, states are -1, most booleans are false and string queries give null.
        // teleRingOff still returns true.
        assertEquals(-1, tele.getTeleState());
        assertEquals(-1, tele.getTeleState("pstn"));
        assertFalse(tele.endCall());
        assertTrue(tele.teleRingOff());
        assertFalse(tele.setMicphoneMute(true));
        assertFalse(tele.isSettingsApiSupported());
        assertFalse(tele.teleSettings("{}"));
        assertFalse(tele.switchToSysCallUI());
        assertNull(tele.getLocal("10086"));
        assertNull(tele.getUiInfoDelays("sip1"));
        assertNull(tele.getContact("10086"));
        assertNull(tele.updateNote(1, 7, "n"));
    }

    @Test
    public void dialsOnTheLineOfItsType() throws Exception {
        start(true);
        // Type 1 dials on pstn, type 3 on sip2, and type 0 sends the bare number. teleSendKey
        // sends "VTS" plus the key through the same call, and the service leaves its state alone
        // for that.
        tele.dialNumber("10086", 1);
        tele.dialNumber("10086", 3);
        tele.dialNumber("10086", 0);
        tele.teleSendKey("#");
        assertEquals(Arrays.asList("call pstn:10086", "call sip2:10086", "call 10086", "call VTS#"),
                service.requests);
    }

    @Test
    public void sendsCallControlCommands() throws Exception {
        start(true);
        tele.answerRingingCall();
        // This is true because answerRingingCall set the service's state to 2.
        assertTrue(tele.endCall());
        assertTrue(tele.teleRingOff());
        // Mute and recording go through handlePinMmi as mute_on/mute_off and rec_on/rec_off.
        // Handsfree goes through callManage. The service returns true for any handlePinMmi string
        // except {}.
        assertTrue(tele.setMicphoneMute(true));
        tele.setMicphoneMute(false);
        tele.startRecording();
        tele.stopRecording();
        tele.cancelMissedCalls();
        tele.setHandfreeFlag(true);
        tele.setHandfreeFlag(false);
        assertEquals(Arrays.asList("answerRingingCall", "endCall", "silenceRinger",
                "handlePinMmi mute_on", "handlePinMmi mute_off", "handlePinMmi rec_on",
                "handlePinMmi rec_off", "cancelMissedCallsNotification",
                "callManage handfree:on", "callManage handfree:off"), service.requests);
    }

    @Test
    public void queriesHandBackServiceAnswers() throws Exception {
        start(true);
        tele.dialNumber("10086", 2);
        // After dialling type 2, the service holds line sip1 in state 2. The plain query and the
        // sip1 query both give 2, and any other line gives 0.
        assertEquals(2, tele.getTeleState());
        assertEquals(2, tele.getTeleState("sip1"));
        assertEquals(0, tele.getTeleState("pstn"));
        // The answers keys are the exact commands the manager builds; update_note carries its
        // arguments as JSON.
        service.answers.put("getlocal:10086", "local");
        service.answers.put("info_delays:sip1", "3000");
        service.answers.put("get_contact:10086", "contact");
        service.answers.put("update_note:{\"type\":1,\"id\":7,\"note\":\"n\"}", "noted");
        assertEquals("local", tele.getLocal("10086"));
        assertEquals("3000", tele.getUiInfoDelays("sip1"));
        // No answers entry is needed here: the service answers the command incallui with OK
        // itself.
        assertTrue(tele.switchToSysCallUI());
        assertEquals("contact", tele.getContact("10086"));
        assertEquals("noted", tele.updateNote(1, 7, "n"));
    }

    @Test
    public void settingsApi() throws Exception {
        start(true);
        // isSettingsApiSupported sends handlePinMmi with {}. It is still true here although the
        // service returns false for {}. teleSettings passes its JSON through the same call and
        // gets true back.
        assertTrue(tele.isSettingsApiSupported());
        assertTrue(tele.teleSettings("{\"ring\":1}"));
        assertEquals(Arrays.asList("handlePinMmi {}", "handlePinMmi {\"ring\":1}"), service.requests);
    }

    @Test
    public void passesPhoneEventsToListeners() throws Exception {
        start(true);
        // The earlier "connect true" is dropped so only the events below are compared.
        recorder.heard.clear();
        phoneState("RINGING", 1);
        phoneState("OFFHOOK", 1);
        phoneState("IDLE", 1);
        phoneState("SAVE", 1);
        // UNKNOWN gives no callback; SAVE gives onCallHistorySaved with the date and record
        // extras.
        phoneState("UNKNOWN", 1);
        app.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL2")
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "200").putExtra("subscription_id", 2L));
        // The repeated hookstatus 1 gives no second callback, so only the changes 1 and then 0 are
        // heard.
        for (int status : new int[] {1, 1, 0}) {
            app.sendBroadcast(new Intent("bratanex.tele.HOOK_CTRL")
                    .putExtra("hookstatus", status).putExtra("talking", status == 1));
        }
        for (String status : new String[] {"CONNECTED", "DISCONNECTED"}) {
            app.sendBroadcast(new Intent("bratanex.tele.LINE_ACTION")
                    .putExtra("type", "sip1").putExtra("status", status));
        }
        app.sendBroadcast(new Intent("bratanex.tele.VTS_EVENT").putExtra("vtskey", "5"));
        // One idle delivers every broadcast in the order it was sent.
        idle();
        assertEquals(Arrays.asList("call 1 100 1", "call 2 100 1", "call 0 100 1", "saved 5 r",
                "call 3 200 2", "hook true true", "hook false false", "line sip1 true",
                "line sip1 false", "key 5"), recorder.heard);
    }

    @Test
    public void ticksWhileALineIsInCall() throws Exception {
        start(true);
        // A line going off-hook on subscription 90 should start ticks with state 2.
        phoneState("OFFHOOK", 90);
        assertTrue(waitForTicks());
        phoneState("IDLE", 90);
        // The IDLE event is delivered before clearing, so ticks already queued are dropped and
        // only later ones would count.
        idle();
        recorder.heard.clear();
        assertFalse(waitForTicks());
    }

    /** 等待计时回调，最多约3秒。 */
    private boolean waitForTicks() throws InterruptedException {
        // Thirty rounds of 100 ms give about 3 seconds, several times the roughly 500 ms tick
        // interval. Real sleeps are needed because the ticks depend on elapsed time, and each
        // round idles so posted ticks reach the Recorder.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            idle();
            if (recorder.heard.contains("ticks 2")) return true;
        }
        return false;
    }

    @Test
    public void keepsAuthAndSwitchesDebugLog() throws Exception {
        TeleManager.setAuth("code");
        Field auth = TeleSettings.class.getDeclaredField("auth");
        auth.setAccessible(true);
        // setAuth on the manager ends up in TeleSettings' private static field.
        assertEquals("code", auth.get(null));

        // The level is set before start so that binding and listening are logged under the tag
        // BrataNex.TeleManager.
        TeleManager.setDebugLevel(1);
        start(true);
        assertFalse(ShadowLog.getLogsForTag("BrataNex.TeleManager").isEmpty());
        TeleManager.setDebugLevel(0);
        // The log is cleared so that only what follows the switch to level 0 is checked.
        ShadowLog.clear();
        phoneState("IDLE", 1);
        idle();
        assertTrue(ShadowLog.getLogsForTag("BrataNex.TeleManager").isEmpty());
    }
}
