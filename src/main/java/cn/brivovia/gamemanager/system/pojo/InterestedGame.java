/*
 * Public fields with no constructor, filled one at a time; unset ones stay 0 or null.
 */
package cn.brivovia.gamemanager.system.pojo;

/**
 * A followed game, as kept in the interested_games table (GameSubscribeTable).
 */
public class InterestedGame {

    public int gameId;
    public String gameName;
    public String pkgName;
    public String iconUrl;
    public String summary;
}
