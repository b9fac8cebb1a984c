package com.bratanex.tele;

/**
 * 电话服务接口，由话机的电话服务实现，TeleManager通过它调用服务。
 */
interface ITeleService {
    boolean handlePinMmi(String dialString);
    int getTeleState(String devId);
    int getCallState();
    void call(String number);
    void answerRingingCall();
    boolean endCall();
    void silenceRinger();
    void cancelMissedCallsNotification();
    String callManage(String cmd);
    String userManage(String cmd);
}
