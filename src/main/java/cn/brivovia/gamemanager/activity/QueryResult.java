/*
 * Mutable holder shared by a market lookup and its follow-up: the query fills count and gameId,
 * and checkPackageRegistered sets registered for GameDetailTask to read.
 */
package cn.brivovia.gamemanager.activity;

/**
 * One market lookup: type is "details" or "search". count and gameId stay -1 until the server
 * answers, so -1 means the lookup failed.
 */
class QueryResult {
    final LaunchMarketActivity activity;
    final String type;
    String pkgName;
    String keyword;
    int count = -1;
    int gameId = -1;
    boolean registered;

    QueryResult(LaunchMarketActivity activity, String type) {
        this.activity = activity;
        this.type = type;
    }
}
