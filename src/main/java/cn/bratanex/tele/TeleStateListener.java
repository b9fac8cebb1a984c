package cn.bratanex.tele;

/**
 * 电话状态监听，通过{@link TeleManager#listen}注册，回调在主线程中执行。
 */
public interface TeleStateListener {
    /**
     * 电话服务连接状态变化。
     * @param connected 已连接为true，断开为false
     */
    void onConnectStateChange(boolean connected);

    /**
     * 通话状态变化。
     * @param state 0空闲，1来电振铃，2通话中，3正在呼出
     * @param number 对方号码
     * @param subId 线路标识
     */
    void onCallStateChange(int state, String number, int subId);

    /**
     * 通话记录已保存。
     * @param date 记录时间
     * @param record 记录内容
     */
    void onCallHistorySaved(long date, String record);

    /**
     * 摘机状态变化。
     * @param hookUp 摘机为true，挂机为false
     * @param talking 是否在通话中
     */
    void onHookStateChange(boolean hookUp, boolean talking);

    /**
     * 线路网络状态变化。
     * @param line 线路类型
     * @param active 线路已连接为true
     */
    void onCarrierNetworkChange(String line, boolean active);

    /**
     * 收到DTMF按键。
     * @param key 按键
     */
    void onDtmfKeyReceive(String key);

    /**
     * 通话计时，有通话时每隔约500毫秒回调一次。
     * @param state 线路的通话状态
     * @param elapsed 通话开始以来的毫秒数
     */
    void onCallTimerTicks(int state, int elapsed);
}
