/*
 * A singleton front for two tables reached through the application's DataManager: game records in
 * the app-update table and gift entries in the gift table. Each write returns the table's count or
 * row id. When that shows a change, a listener is told: record writes pass a one-element id list
 * to the record listener, and gift writes call the game-info listener with no arguments. Reads go
 * straight to the table, and listRecords turns a null result into an empty list.
 */
package cn.brivovia.gamemanager.system.monitor;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏记录管理类
 */
public class GameRecordManager {

    /**
     * Volatile, with a second null check under the class lock, so threads racing on the first call
     * end up sharing one instance.
     */
    private static volatile GameRecordManager instance = null;

    /**
     * Both listeners start as the default implementations; they are called only from the private
     * notify helpers below.
     */
    private cn.brivovia.gamemanager.system.listener.GameInfoChangeListener gameInfoListener = new cn.brivovia.gamemanager.system.listener.DefaultGameInfoChangeListener();
    private cn.brivovia.gamemanager.system.listener.RecordChangeListener recordListener = new cn.brivovia.gamemanager.system.listener.DefaultRecordChangeListener();


    public static GameRecordManager getInstance() {
        if (instance == null) {
            synchronized (GameRecordManager.class) {
                if (instance == null) {
                    instance = new GameRecordManager();
                }
            }
        }
        return instance;
    }

    private GameRecordManager() {
    }

    /**
     * 获取所有游戏记录
     *
     * @return 游戏列表
     */
    public List<cn.brivovia.gamemanager.system.pojo.GameRecord> listRecords() {
        List<cn.brivovia.gamemanager.system.pojo.GameRecord> rs = BrivoViaClientApplication.getInstance().getDataManager().getAppUpdateTable().queryAll();
        return rs == null ? new ArrayList<cn.brivovia.gamemanager.system.pojo.GameRecord>() : rs;
    }

    /**
     * 根据记录ID获取游戏记录
     *
     * @param gameId 游戏id，记录ID
     * @return 游戏记录
     */
    public cn.brivovia.gamemanager.system.pojo.GameRecord getRecord(int gameId) {
        return BrivoViaClientApplication.getInstance().getDataManager().getAppUpdateTable().query(gameId);
    }

    /**
     * 添加一条玩过的游戏记录
     *
     * @param gameRecord 游戏记录
     * @return 记录ID，-1表示失败
     */
    public int addRecord(cn.brivovia.gamemanager.system.pojo.GameRecord gameRecord) {
        // A null record returns -1 without touching the table; otherwise the table's row id is
        // returned cast to int, and listeners hear only about non-negative ids.
        if (gameRecord != null) {
            long rowId = BrivoViaClientApplication.getInstance().getDataManager().getAppUpdateTable().insert(gameRecord);
            if ((int) rowId >= 0) {
                notifyRecordAdded((int) rowId);
            }
            return (int) rowId;
        }
        return -1;
    }

    /**
     * 删除一条游戏记录
     *
     * @param gameId
     * @return 返回删除的记录数，如果此值为0则表示删除的记录不存在
     */
    public int removeRecord(int gameId) {
        // Overload choice matters: an int argument reaches this game-id delete, while a long such
        // as 5L goes to the package-code delete.
        return removeRecord(gameId, true);
    }

    /**
     * 根据包名删除最新一条此类型游戏记录
     *
     * @param packageCode 游戏的包名
     * @return 返回删除的记录数，如果此值为0则表示删除的记录不存在
     */
    public int removeRecord(long packageCode) {
        return removeRecord(packageCode, true);
    }

    /**
     * 删除一条游戏记录
     *
     * @param gameId
     * @param notify 是否通知监听者
     * @return 返回删除的记录数，如果此值为0则表示删除的记录不存在
     */
    public int removeRecord(int gameId, boolean notify) {
        // Listeners receive the game id that was passed in, and only when at least one row was
        // deleted and notify is true.
        int deleted = BrivoViaClientApplication.getInstance().getDataManager().getAppUpdateTable().delete(gameId);
        if (deleted > 0 && notify) {
            notifyRecordRemoved(gameId);
        }
        return deleted;
    }

    /**
     * 根据包名删除最新一条此类型游戏记录
     *
     * @param packageCode 游戏的包名
     * @param notify      是否通知监听者
     * @return 返回删除的记录数，如果此值为0则表示删除的记录不存在
     */
    public int removeRecord(long packageCode, boolean notify) {
        cn.brivovia.gamemanager.system.database.AppUpdateTable appUpdateTable = BrivoViaClientApplication.getInstance().getDataManager().getAppUpdateTable();
        // The record is read first because deleteByPackageCode returns only a count, and the
        // listener needs the deleted record's game id.
        cn.brivovia.gamemanager.system.pojo.GameRecord gameRecord = appUpdateTable.queryByPackageCode(packageCode);
        if (gameRecord != null) {
            // GameRecord存在
            int deleted = appUpdateTable.deleteByPackageCode(packageCode);
            if (deleted > 0 && notify) {
                notifyRecordRemoved(gameRecord.gameId);
            }
            return deleted;
        }
        // Zero when no record has that package code; in that case no delete is attempted.
        return 0;
    }

    /**
     * 更新游戏记录的状态类型
     *
     * @param gameId 游戏ID
     * @param type   状态类型
     * @return 返回字段监控：ret
     */
    public int updateRecordStatus(int gameId, int type) {
        // A zero count, such as for an unknown game id, returns 0 with no notification.
        int updated = BrivoViaClientApplication.getInstance().getDataManager().getAppUpdateTable().updateType(gameId, type);
        if (updated > 0) {
            notifyRecordUpdated(gameId);
        }
        return updated;
    }

    /**
     * 添加礼包相关的游戏信息
     *
     * @return 记录ID，大于0表示成功
     */
    public int addGift(MyGiftInfo object) {
        // The insert's row id is cast to int, and only a value above 0 notifies, so 0 and negative
        // values both read as failure to the caller.
        int r = (int) BrivoViaClientApplication.getInstance().getDataManager().getMyGiftTable().insertGift(object);
        if (r > 0) {
            notifyGameInfoChanged();
        }
        return r;
    }

    /**
     * 删除一条游戏相关记录信息
     *
     * @param giftId
     * @return
     */
    public int removeGift(long giftId) {
        // Here and in removePickedGift and updateGift, a zero count changes nothing and tells
        // nobody.
        int r = BrivoViaClientApplication.getInstance().getDataManager().getMyGiftTable().deleteGift(giftId);
        if (r > 0) {
            notifyGameInfoChanged();
        }
        return r;
    }

    /**
     * 游戏相关记录信息清除
     *
     * @param giftId
     * @return
     */
    public int removePickedGift(long giftId) {
        int r = BrivoViaClientApplication.getInstance().getDataManager().getMyGiftTable().deletePickedGift(giftId);
        if (r > 0) {
            notifyGameInfoChanged();
        }
        return r;
    }

    /**
     * 更新gameinfo数据
     *
     * @param id             记录ID
     * @param expired        是否已过期
     * @param validTimeBegin 生效开始时间
     * @param validTimeEnd   生效结束时间
     * @return
     */
    public int updateGift(int id, int expired, long validTimeBegin, long validTimeEnd) {
        int ret = BrivoViaClientApplication.getInstance().getDataManager().getMyGiftTable().updateGift(id, expired, validTimeBegin, validTimeEnd);
        if (ret > 0) {
            notifyGameInfoChanged();
        }
        return ret;
    }

    /**
     * 执行游戏信息更新监听
     */
    private void notifyGameInfoChanged() {
        if (gameInfoListener != null) {
            gameInfoListener.onGameInfoChanged();
        }
    }

    /**
     * 执行游戏记录添加监听
     *
     * @param recordId 游戏记录ID
     */
    private void notifyRecordAdded(int recordId) {
        if (recordListener != null) {
            // A fresh one-element list is built per call, e.g. [42] for record 42, to fit the
            // list-based listener methods.
            List<Integer> list = new ArrayList<Integer>(1);
            list.add(recordId);
            recordListener.onRecordsAdded(list);
        }
    }

    /**
     * 执行游戏记录删除监听
     *
     * @param recordId 游戏ID
     */
    private void notifyRecordRemoved(int recordId) {
        if (recordListener != null) {
            List<Integer> list = new ArrayList<Integer>(1);
            list.add(recordId);
            recordListener.onRecordsRemoved(list);
        }
    }

    /**
     * 执行游戏记录更新监听
     *
     * @param recordId 游戏ID
     */
    private void notifyRecordUpdated(int recordId) {
        if (recordListener != null) {
            List<Integer> list = new ArrayList<Integer>(1);
            list.add(recordId);
            recordListener.onRecordsUpdated(list);
        }
    }
}
