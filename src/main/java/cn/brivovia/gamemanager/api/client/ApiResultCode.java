/*
 * Holds the success code and a check for it that tolerates null.
 */
package cn.brivovia.gamemanager.api.client;

/**
 * Result codes in the "state.code" field of the game server's /api/ replies.
 */
public class ApiResultCode {
    public static final String SUCCESS = "200";

    public static boolean isSuccess(String code) {
        // The constant comes first, so a null code gives false instead of throwing.
        return SUCCESS.equals(code);
    }
}
