/*
 * Wraps a remote telephony service reached through the ITeleService binder, and passes telephony
 * broadcasts on to registered TeleStateListener objects. init builds the single instance, which
 * registers a receiver for five broadcast actions, starts binding the service and starts a timer
 * thread. The public call methods forward to the binder when it is connected and return a default
 * result otherwise. Broadcasts and timer ticks become listener callbacks that are always posted to
 * the main-thread Handler and run while holding the listeners lock. Per-line call states taken
 * from state broadcasts are kept in states and ticks; the timer reads them to report call
 * durations, and its wait interval shrinks while any line is ringing or off hook.
 */
package cn.bratanex.tele;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bratanex.tele.ITeleService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电话服务管理类，绑定电话服务并将电话广播分发给已注册的监听。
 * @see TeleStateListener
 */
public class TeleManager {
    private static final String TAG = "BrataNex.TeleManager";
    /**
     * Set only by init and never cleared, so getInstance stays null until init has run once.
     */
    private static TeleManager instance = null;
    
    /**
     * Application context, so the singleton does not hold on to the component that passed ctx; it
     * is used for the receiver, startService and bindService.
     */
    private Context mContext;
    /**
     * Also serves as the lock object for every pass over the listeners in this class.
     */
    private final List<TeleStateListener> listeners;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every forwarding method
     * checks it before calling.
     */
    private ITeleService teleService;
    
    /**
     * Field initializers such as mHandler, teleConnection, states and ticks run before this body,
     * so loadTeleService and the receiver can already use them here.
     */
    private TeleManager(Context ctx) {
        mContext = ctx.getApplicationContext();
        listeners = new ArrayList<>();
        // 注册多路电话广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("bratanex.tele.LINE_ACTION");
        filter.addAction("bratanex.tele.HOOK_CTRL");
        filter.addAction("android.intent.action.PHONE_STATE2");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL2");
        filter.addAction("bratanex.tele.VTS_EVENT");
        // The receiver is registered before binding, so broadcasts can reach listeners even while
        // the service is not yet connected.
        mContext.registerReceiver(new TeleReceiver(), filter);
        
        // If the service cannot be started now, loadTeleService schedules a retry through mHandler
        // instead of failing init.
        loadTeleService("init");
        // Start call timer.
        timer = new TimerThread(); timer.start();
    }
    
    /**
     * Only the first call creates the instance; later calls return at once, even with a different
     * context.
     */
    public static void init(Context ctx) {
        if (instance != null) return;
        debugLog(TAG, "init ...");
        instance = new TeleManager(ctx);
    }
    
    /**
     * 获取单例对象，使用前需先调用{@link TeleManager#init(Context)}方法初始化，
     * 未初始化时返回null。
     */
    public static TeleManager getInstance() {
        return instance;
    }
    
    /**
     * 设置授权码。
     */
    public static void setAuth(String auth) {
        // Only hands the value to TeleSettings; nothing here sends it to the service.
        TeleSettings.setAuth(auth);
    }
    
    // Listener
    
    private int[] states = new int[6];
    /**
     * Index i covers subscription id 90 + i, so the six slots cover ids 90 to 95. ticks holds the
     * time of the last state change for each slot, and states holds the last call state, with -1
     * for unknown.
     */
    private long[] ticks = new long[6];
    /**
     * Static and starting at -1, so a HOOK_CTRL broadcast with no hookstatus extra (read as -1) is
     * ignored until some other status has arrived.
     */
    private static int hookSave = -1;
    
    private static boolean debug = false;
    
    /**
     * 打开关闭调试模式，默认未开启，不打印调试信息。
     */
    public static void setDebugLevel(int lvl) {
        // Any value above zero turns on debugLog output; zero or a negative value turns it off.
        debug = lvl > 0;
    }
    
    /**
     * 添加或修改电话状态监听回调，同一类的监听只保留最后注册的一个，注册后会从
     * {@link TeleStateListener#onCallStateChange}
     * 回调中得到最新的状态。
     * @see TeleStateListener
     */
    public void listen(TeleStateListener listener) {
        synchronized (listeners) {
            // Listeners are matched by runtime class name, so registering a second object of the
            // same class replaces the first.
            String clz = listener.getClass().getName();
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (clz.equals(listeners.get(i).getClass().getName()))
                    listeners.remove(i);
            }
            listeners.add(listener);
            // When the service is already bound, the new listener gets onConnectStateChange(true)
            // right away on the caller's thread, while the lock is held.
            if (teleService != null)
                listener.onConnectStateChange(true);
        }
    }
    
    // High API level
    
    /**
     * 通过发送空指令检测当前ROM是否支持Settings相关功能API。
     */
    public boolean isSettingsApiSupported() {
        if (teleService != null) try {
            // Sends an empty JSON command and treats a false reply from the service as support;
            // with no service or a RemoteException the answer is false.
            return !teleService.handlePinMmi("{}");
        } catch (RemoteException e) {
            Log.e(TAG, "teleSettings", e);
        }
        return false;
    }
    
    /**
     * 发送Settings指令，返回服务的处理结果。
     * @param json 指令内容
     * @see #isSettingsApiSupported
     */
    public boolean teleSettings(String json) {
        if (teleService != null) try {
            return teleService.handlePinMmi(json);
        } catch (RemoteException e) {
            Log.e(TAG, "teleSettings", e);
        }
        return false;
    }
    
    /**
     * 获取指定线路的电话状态，服务未连接或出错时返回-1。
     * @param devId 线路标识
     */
    public int getTeleState(String devId) {
        if (teleService != null) try {
            // For example, calling before the service is bound, or after it is lost, gives -1
            // rather than a call state.
            return teleService.getTeleState(devId);
        } catch (RemoteException e) {
            Log.e(TAG, "getTeleState", e);
            return -1;
        }
        return -1;
    }
    
    /**
     * 获取当前电话状态，服务未连接或出错时返回-1。
     */
    public int getTeleState() {
        if (teleService != null) try {
            return teleService.getCallState();
        } catch (RemoteException e) {
            Log.e(TAG, "getTeleState", e);
            return -1;
        }
        return -1;
    }
    
    /**
     * 根据线路类型拨打电话。
     * @param type 1为PSTN，大于1为对应的SIP线路，其他为默认线路
     */
    public void dialNumber(String number, int type) {
        // Example: type 3 with number 100 dials "sip2:100", type 1 dials "pstn:100", and 0 or a
        // negative type sends the number unchanged.
        if (type == 1) {
            dialNumber("pstn:" + number);
        } else if (type > 1) {
            dialNumber("sip" + (type - 1) + ":" + number);
        } else {            
            dialNumber(number);
        }
    }

    /**
     * 拨打电话。
     * @param number 号码
     */
    public void dialNumber(String number) {
        // With no bound service the dial request is dropped without any report to the caller.
        if (teleService != null) try {
            teleService.call(number);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException", e);
        }
    }

    /**
     * 当来电时，调用此函数接听电话。
     */
    public void answerRingingCall() {
        if (teleService != null) try {
            teleService.answerRingingCall();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException", e);
        }
    }

    /**
     * 结束当前激活中的电话。
     */
    public boolean endCall() {
        if (teleService != null) try {
            // False both when the service reports failure and when it is not connected.
            return teleService.endCall();
        } catch (RemoteException e) {
            Log.e(TAG, "endCall", e);
        }
        return false;
    }
    
    /**
     * 发送当前通话的DTMF按键。
     * @param key (1,2，3等数字按键以及*,#,A,B,C,D)
     */
    public void teleSendKey(String key) {
        // DTMF keys travel through the dial path: key 5 is sent as "VTS5" to the service's call
        // method.
        dialNumber("VTS" + key);
    }
    
    /**
     * 关闭来电铃声，始终返回true。
     */
    public boolean teleRingOff() {
        if (teleService != null) try {
            teleService.silenceRinger();
        } catch (RemoteException e) {
            Log.e(TAG, "teleRingOff", e);
        }
        // The result does not depend on whether the service was reachable or the request
        // succeeded.
        return true;
    }

    /**
     * 静音当前通话的mic输入通道。
     * @param isMute 是否静音
     */
    public boolean setMicphoneMute(boolean isMute) {
        if (teleService != null) try {
            // Mute is sent as a text command through the same handlePinMmi entry point that the
            // settings methods use.
            return teleService.handlePinMmi(isMute ? "mute_on" : "mute_off");
        } catch (RemoteException e) {
            Log.e(TAG, "setMicphoneMute", e);
        }
        return false;
    }
    
    /**
     * 开始通话录音。
     */
    public void startRecording() {
        if (teleService != null) try {
            teleService.handlePinMmi("rec_on");
        } catch (RemoteException e) {
            Log.e(TAG, "startRecording", e);
        }
    }
    
    /**
     * 停止录音。
     */
    public void stopRecording() {
        if (teleService != null) try {
            teleService.handlePinMmi("rec_off");
        } catch (RemoteException e) {
            Log.e(TAG, "stopRecording", e);
        }
    }
    
    /**
     * 通过电话内置的服务来取消漏接电话通知栏图标。
     */
    public void cancelMissedCalls() {
        if (teleService != null) try {
            teleService.cancelMissedCallsNotification();
        } catch (RemoteException e) {
            Log.e(TAG, "cancelMissedCalls", e);
        }
    }
    
    /**
     * 设置通话免提标志。
     */
    public void setHandfreeFlag(boolean hf) {
        if (teleService != null) try {
            teleService.callManage("handfree:" + (hf ? "on" : "off"));
        } catch (RemoteException e) {
            Log.e(TAG, "", e);
        }
    }
    
    /**
     * 通过服务查询号码的本地信息。
     */
    public String getLocal(String number) {
        if (teleService != null) try {
            // Returns the service's raw reply string; null means the service is not bound or the
            // call failed.
            return teleService.callManage("getlocal:" + number);
        } catch (RemoteException e) {
            Log.e(TAG, "", e);
        }
        return null;
    }

    /**
     * 获取用户界面各信息切换的延迟时间。
     * @param active 当前激活的线路
     */
    public String getUiInfoDelays(String active) {
        if (teleService != null) try {
            return teleService.callManage("info_delays:" + active);
        } catch (RemoteException e) {
            Log.e(TAG, "getUiInfoDelays", e);
        }
        return null;
    }
    
    /**
     * 请求切换到系统通话界面，成功时返回true。
     */
    public boolean switchToSysCallUI() {
        if (teleService != null) try {
            // Only an exact "OK" reply counts as success; a null or other reply gives false.
            return "OK".equals(teleService.callManage("incallui"));
        } catch (RemoteException e) {
            Log.e(TAG, "", e);
        }
        return false;
    }
    
    // 以下用户、通讯录管理命令。
    
    /**
     * 通过号码获取本地通讯录联系人信息。
     */
    public String getContact(String number) {
        if (teleService != null) try {
            return teleService.userManage("get_contact:" + number);
        } catch (RemoteException e) {
            Log.e(TAG, "getContact", e);
        }
        return null;
    }
    
    /**
     * 更新指定记录的备注。
     */
    public String updateNote(int type, long id, String note) {
        if (teleService != null) try {
            // The three values go out as one JSON object with keys type, id and note, after the
            // "update_note:" prefix.
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("id", id);
            params.put("note", note);
            return teleService.userManage("update_note:" + params.toString());
        } catch (JSONException ej) {
            Log.e(TAG, "", ej);
        } catch (RemoteException e) {
            Log.e(TAG, "updateNote", e);
        }
        return null;
    }
    
    private class TeleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Maps the state text to TelephonyManager constants (IDLE 0, RINGING 1, OFFHOOK 2).
            // "SAVE" becomes 4, which marks a saved call record rather than a live state, and any
            // other text stays -1.
            if ("android.intent.action.PHONE_STATE2".equals(intent.getAction())) {
                // 通话状态的监听接收。
                String state = intent.getStringExtra("state");
                int iState = -1;
                if ("RINGING".equals(state)) iState = TelephonyManager.CALL_STATE_RINGING;
                else if ("OFFHOOK".equals(state)) iState = TelephonyManager.CALL_STATE_OFFHOOK;
                else if ("IDLE".equals(state)) iState = TelephonyManager.CALL_STATE_IDLE;
                else if ("SAVE".equals(state)) iState = 4;
                final int _iState = iState;
                
                final String number = intent.getStringExtra("incoming_number");
                // The extra is read as a long and cut down to int; with the extra missing, subId
                // is -1 and the states table below is skipped.
                final int subId = (int)intent.getLongExtra("subscription_id", -1);
                final long date = intent.getLongExtra("date", -1);
                final String rec = intent.getStringExtra("record");
                
                // Updates the table only for ids 90 to 95 and only when the state differs.
                // Example: id 92 going OFFHOOK sets states[2] = 2 and resets ticks[2]. A SAVE (4)
                // is stored as IDLE, so it also resets the tick when the slot held another state.
                if (subId >= 90 && subId < 90 + states.length && states[subId - 90] != _iState) {
                    states[subId - 90] = _iState == 4 ? TelephonyManager.CALL_STATE_IDLE : _iState;
                    ticks[subId - 90] = System.currentTimeMillis();
                    // A very long delay means no timer ticks while every line is idle or unknown;
                    // a RINGING or OFFHOOK slot (value above 0) drops the delay to 500 ms.
                    int delays = 10000000;
                    for (int si = 0; si < states.length; si++) {
                        if (states[si] > 0) {
                            delays = 500; // 有通话时缩短计时回调间隔
                        }
                    }
                    timer.setDelay(delays);
                    debugLog(TAG, "" + (subId - 90) + ", setDelay=" + delays + ", " + _iState);
                }
                
                debugLog(TAG, "android.intent.action.PHONE_STATE2: "
                        + listeners.size() + ", " + state + ", " + number + ", " + subId + ", " + date + ", " + rec);
                // Unknown states (-1) are not passed on. State 4 goes to onCallHistorySaved with
                // the date and record extras, and every other state goes to onCallStateChange.
                if (_iState >= 0 && listeners.size() > 0) {
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (listeners) {
                                for (TeleStateListener listener : listeners) {
                                    if (_iState == 4) {
                                        listener.onCallHistorySaved(date, rec);
                                    } else {
                                        listener.onCallStateChange(_iState, number, subId);
                                    }
                                }
                            }
                        }
                    });
                }
            } else if ("android.intent.action.NEW_OUTGOING_CALL2".equals(intent.getAction())) {
                // 拨号广播触发。
                String state = intent.getStringExtra("state");
                final String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                final int subId = (int)intent.getLongExtra("subscription_id", -1);
                
                debugLog(TAG, "android.intent.action.NEW_OUTGOING_CALL2: "
                        + listeners.size() + ", " + state + ", " + number + ", " + subId);
                if (listeners.size() > 0) {
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (listeners) {
                                for (TeleStateListener listener : listeners)
                                    listener.onCallStateChange(3, number, subId);
                            }
                        }
                    });
                }
            } else if ("bratanex.tele.HOOK_CTRL".equals(intent.getAction())) { 
                // 摘机状态广播触发，状态未变化时忽略。
                final int hookStatus = intent.getIntExtra("hookstatus", -1);
                // Repeated broadcasts with the same hook status are dropped, so listeners only see
                // changes; hookstatus 1 means hook up.
                if (hookStatus == hookSave) return;
                hookSave = hookStatus;
                final boolean hookUp = hookStatus == 1;
                final boolean talking = intent.getBooleanExtra("talking", false);
                
                debugLog(TAG, "bratanex.tele.HOOK_CTRL: " + listeners.size() + ", "
                        + hookUp + ", " + talking);
                if (listeners.size() > 0) mHandler.post(new Runnable() {
                    @Override public void run() {
                        synchronized (listeners) {
                            for (TeleStateListener listener : listeners)
                                listener.onHookStateChange(hookUp, talking);
                        }
                    }
                });
            } else if ("bratanex.tele.LINE_ACTION".equals(intent.getAction())) {
                final String line = intent.getStringExtra("type");
                final String status = intent.getStringExtra("status");
                final String reason = intent.getStringExtra("reason");
                // Only the exact status "CONNECTED" counts as active; any other or missing status
                // reports the line as inactive.
                final boolean active = "CONNECTED".equals(status);
                
                debugLog(TAG, "bratanex.tele.LINE_ACTION: " + listeners.size() + ", "
                        + line + ", " + status + ", " + reason);
                if (listeners.size() > 0) mHandler.post(new Runnable() {
                    @Override public void run() {
                        synchronized (listeners) {
                            for (TeleStateListener listener : listeners)
                                listener.onCarrierNetworkChange(line, active);
                        }
                    }
                });
            } else if ("bratanex.tele.VTS_EVENT".equals(intent.getAction())) {
                final String vts = intent.getStringExtra("vtskey");
                
                debugLog(TAG, "bratanex.tele.VTS_EVENT: " + listeners.size() + ", VTS" + vts);
                if (listeners.size() > 0) mHandler.post(new Runnable() {
                    @Override public void run() {
                        synchronized (listeners) {
                            for (TeleStateListener listener : listeners)
                                listener.onDtmfKeyReceive(vts);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Tied to the main looper, so every listener callback posted from the receiver, the timer or
     * the service connection runs on the main thread. Message 1 is the retry or rebind request for
     * loadTeleService.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            debugLog(TAG, "handleMessage: what=" + msg.what);
            if (msg.what == 1) {
                loadTeleService("post");
            }
        }
    };
    
    private TimerThread timer;
    
    private class TimerThread extends Thread {
        /**
         * Written from other threads without volatile; the waits in run and the notify in exit are
         * what bring the thread back to check it.
         */
        private boolean isRunning;
        private boolean isWaiting;
        private int delayMs = 1000;
        /**
         * Time at which the current wait is due to end; setDelay compares against it to decide
         * whether to wake the thread early.
         */
        private long msNextRun;
        
        TimerThread() {
        }

        /**
         * Clears the run flag and wakes a waiting thread, so the loop stops at its next check
         * instead of sleeping out the whole delay.
         */
        void exit() {
            isRunning = false;
            if (isWaiting) {
                synchronized (this) {
                    notify();
                }
            }
        }

        synchronized void setDelay(int ms) {
            if (delayMs == ms) return;
            delayMs = ms;
            // Wakes the thread early only for short delays and only if the current wait would end
            // more than 500 ms after the new delay would. Example: while idle the thread waits
            // 10,000,000 ms; a call starts, setDelay(500) notifies, and ticks begin at once
            // instead of after the long wait.
            if (ms < 100000 && msNextRun > System.currentTimeMillis() + delayMs + 500) {
                if (isWaiting) {
                    synchronized (this) { notify(); }
                }
            }
        }

        @Override public void run() {
            isRunning = true;
            while (isRunning) {
                isWaiting = false;
                long ms = System.currentTimeMillis();
                // Ticks are posted only while the delay is under 1,000,000 ms, so the idle delay
                // of 10,000,000 ms posts nothing. The first pass runs with the initial 1000 ms
                // delay.
                if (delayMs < 1000000 && listeners.size() > 0) {
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (listeners) {
                                for (TeleStateListener listener: listeners) {
                                    for (int si = 0; si < states.length; si++) {
                                        if (states[si] > 0) {
                                            // Elapsed time is measured from the slot's last state
                                            // change. Example: a line that went OFFHOOK 1500 ms
                                            // ago reports onCallTimerTicks(2, 1500) to each
                                            // listener.
                                            int elapsed = (int)(System.currentTimeMillis() - ticks[si]);
                                            listener.onCallTimerTicks(states[si], elapsed);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
                if (!isRunning) break;
                synchronized (this) {
                    // The next run time comes from the start of this pass, not from when the wait
                    // begins.
                    msNextRun = ms + delayMs;
                    isWaiting = true;
                    // Runs while holding this object's lock, which is the lock setDelay and exit
                    // take to notify; a notify ends the wait early and the loop runs again with
                    // the current delayMs.
                    waitMs(this, delayMs);
                }
            }
            debugLog(TAG, "TimerThread: exit.");
        }
    }
    
    // TeleService

    private static void waitMs(Object obj, long ms) {
        // An interrupt is logged and swallowed, so the caller simply carries on as if the wait had
        // ended.
        try {
            synchronized (obj) { obj.wait(ms); }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
        }
    }
    
    /**
     * Set while a bind is pending, so repeated calls from init and from message 1 do not start a
     * second bind; it is cleared on connection or on failure.
     */
    private boolean loading = false;
    private void loadTeleService(String from) {
        if (teleService != null) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;

        try {
            Intent intent = new Intent();
            intent.setAction("com.bratanex.tele.TeleService");
            Intent eintent = new Intent(getExplicitIntent(mContext, intent));
            // startService returns null when no service was started; the code then tries again
            // through message 1 a second later instead of binding.
            if (mContext.startService(eintent) != null) {
                mContext.bindService(eintent, teleConnection, Context.BIND_AUTO_CREATE);
            } else {
                loading = false;
                mHandler.sendEmptyMessageDelayed(1, 1000);
            }
        } catch (Exception e) {
            Log.w(TAG, "loadTeleService", e);
            loading = false;
            mHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }
    
    private ServiceConnection teleConnection = new ServiceConnection() {
        @Override public void onServiceConnected(final ComponentName name, IBinder service) {
            // The load is finished here, so a later loadTeleService call returns early because
            // teleService is set.
            loading = false;
            debugLog(TAG, "onServiceConnected: " + name.getClassName());
            teleService = ITeleService.Stub.asInterface(service);

            if (teleService != null && listeners.size() > 0) {
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        synchronized (listeners) {
                            for (TeleStateListener listener: listeners) {
                                listener.onConnectStateChange(true);
                            }
                        }
                    }
                });
            }
        }
        @Override public void onServiceDisconnected(final ComponentName name) {
            debugLog(TAG, "onServiceDisconnected: " + name.getClassName());
            // Listeners are told the link is down, and message 1 is sent right away to start a new
            // load, which resets loading through loadTeleService.
            teleService = null;
            if (listeners.size() > 0) mHandler.post(new Runnable() {
                @Override public void run() {
                    synchronized (listeners) {
                        for (TeleStateListener listener: listeners)
                            listener.onConnectStateChange(false);
                    }
                }
            });
            mHandler.sendEmptyMessage(1);
        }
    };
    
    private static Intent getExplicitIntent(Context context, Intent implicitIntent ) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        // Needs exactly one matching service; none or more than one gives null, and the caller
        // then lands in the failure path above.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    private static void debugLog(String tag, String msg) {
        // Debug output only appears after setDebugLevel has been called with a value above zero.
        if (debug) Log.d(tag, msg);
    }
}
