/*
 * 话机电话服务的替身：真正的服务属于话机，本机没有。它记录收到的请求，
 * 按请求保存通话状态并据此应答，话机自有的数据从调用方填入的answers中取。
 * 它不发送广播，话机的事件由示例和测试自己发送。
 */
package com.bratanex.tele;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 电话服务替身。
 */
public class TeleService extends Service {
    /** 按顺序收到的请求，如"call sip1:10086"。 */
    public final List<String> requests = new ArrayList<>();
    /** 话机自有数据的应答，以指令为键，如"getlocal:10086"。 */
    public final Map<String, String> answers = new HashMap<>();

    private int state;
    private String line = "";

    private final ITeleService.Stub binder = new ITeleService.Stub() {
        @Override public boolean handlePinMmi(String dialString) {
            requests.add("handlePinMmi " + dialString);
            return !"{}".equals(dialString);
        }

        @Override public int getTeleState(String devId) {
            return line.equals(devId) ? state : 0;
        }

        @Override public int getCallState() {
            return state;
        }

        @Override public void call(String number) {
            requests.add("call " + number);
            if (number.startsWith("VTS")) return; // 通话中的按键
            int colon = number.indexOf(':');
            line = colon < 0 ? "" : number.substring(0, colon);
            state = 2;
        }

        @Override public void answerRingingCall() {
            requests.add("answerRingingCall");
            state = 2;
        }

        @Override public boolean endCall() {
            requests.add("endCall");
            boolean up = state != 0;
            state = 0;
            return up;
        }

        @Override public void silenceRinger() {
            requests.add("silenceRinger");
        }

        @Override public void cancelMissedCallsNotification() {
            requests.add("cancelMissedCallsNotification");
        }

        @Override public String callManage(String cmd) {
            requests.add("callManage " + cmd);
            return "incallui".equals(cmd) ? "OK" : answers.get(cmd);
        }

        @Override public String userManage(String cmd) {
            requests.add("userManage " + cmd);
            return answers.get(cmd);
        }
    };

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }
}
