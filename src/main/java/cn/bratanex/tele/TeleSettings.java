/*
 * Keeps the authorization code passed to setAuth in a static field.
 */
package cn.bratanex.tele;

/**
 * 电话设置，保存授权码。
 */
public class TeleSettings {
    private static String auth;

    /**
     * 设置授权码。
     */
    public static void setAuth(String code) {
        auth = code;
    }
}
