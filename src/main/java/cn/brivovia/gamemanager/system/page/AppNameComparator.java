/*
 * Orders GameAppInfo entries by their hint strings in natural String order, so a list sorted with
 * it groups rows by hint; a null hint throws NullPointerException.
 */
package cn.brivovia.gamemanager.system.page;

import cn.brivovia.gamemanager.system.pojo.GameAppInfo;

import java.util.Comparator;

class AppNameComparator implements Comparator {

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object lhs, Object rhs) {
        // 根据 hint 排序
        return compareByName((GameAppInfo) lhs, (GameAppInfo) rhs);
    }

    public AppNameComparator() {
    }

    /**
     * 根据 hint 排序
     */
    @SuppressWarnings("unchecked")
    public int compareByName(GameAppInfo lhs, GameAppInfo rhs) {
        return lhs.hint.compareTo(rhs.hint);
    }

}
