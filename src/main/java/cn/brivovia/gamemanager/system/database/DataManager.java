/*
 * Gives callers one entry point to the app's database tables: it keeps one lazily created table
 * object per table and forwards most data calls to the matching table. Each getter except the
 * statistics one builds its table on first use from the helper inherited from BaseTable, then
 * returns the same object on later calls. The statistics store is built instead from a second
 * helper that DatabaseHelper supplies. The remaining methods are one-line delegates grouped by
 * table, each returning what the table method returns, or nothing when it is void.
 */
package cn.brivovia.gamemanager.system.database;

import cn.brivovia.gamemanager.system.pojo.CacheEntry;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.DownloadTask;
import cn.brivovia.gamemanager.system.pojo.GameInfo;
import cn.brivovia.gamemanager.system.pojo.MonitorApp;

import java.util.List;

import org.json.JSONObject;

public class DataManager extends BaseTable {

	/**
	 * Each field stays null until its getter first runs. Every method in this class reaches a
	 * table through its getter, never through the field, so none of them sees the null.
	 */
	private DownloadRecordTable downloadRecordTable;
	private AppInstallTable appInstallTable;
	private CacheTable cacheTable;
	private RecentTaskTable recentTaskTable;
	private BlacklistTable blacklistTable;
	private GameInfoTable gameInfoTable;
	private NetworkMonitorTable networkMonitorTable;
	private DownloadTaskTable downloadTaskTable;
	private GiftTable myGiftTable;
	private AppUpdateTable appUpdateTable;
	private GameSubscribeTable gameSubscribeTable;
	private StatStore statsTable;
	private NotificationTable notificationTable;

	/**
	 * BaseTable keeps this helper as helper, and every table built here except the statistics
	 * store receives that same helper.
	 */
	public DataManager(DatabaseHelper dbHelper) {
		super(dbHelper);
	}

	public DownloadRecordTable getDownloadRecordTable() {

		// The first call creates the table and later calls reuse it; the getters below follow the
		// same pattern.
		if (downloadRecordTable == null) {
			downloadRecordTable = new DownloadRecordTable(helper);
		}

		return downloadRecordTable;
	}

	public AppInstallTable getAppInstallTable() {

		if (appInstallTable == null) {
			appInstallTable = new AppInstallTable(helper);
		}

		return appInstallTable;
	}

	public CacheTable getCacheTable() {

		if (cacheTable == null) {
			cacheTable = new CacheTable(helper);
		}

		return cacheTable;
	}

	public RecentTaskTable getRecentTaskTable() {

		if (recentTaskTable == null) {
			recentTaskTable = new RecentTaskTable(helper);
		}

		return recentTaskTable;
	}

	public BlacklistTable getBlacklistTable() {

		if (blacklistTable == null) {
			blacklistTable = new BlacklistTable(helper);
		}

		return blacklistTable;
	}

	public GameInfoTable getGameInfoTable() {

		if (gameInfoTable == null) {
			gameInfoTable = new GameInfoTable(helper);
		}

		return gameInfoTable;
	}

	public NetworkMonitorTable getNetworkMonitorTable() {

		if (networkMonitorTable == null) {
			networkMonitorTable = new NetworkMonitorTable(helper);
		}

		return networkMonitorTable;
	}

	public DownloadTaskTable getDownloadTaskTable() {

		if (downloadTaskTable == null) {
			downloadTaskTable = new DownloadTaskTable(helper);
		}

		return downloadTaskTable;
	}

	/**
	 * Gifts, app updates, game subscriptions, statistics and notifications have no forwarding
	 * methods in this class, so callers work on the object returned by these getters.
	 */
	public GiftTable getMyGiftTable() {

		if (myGiftTable == null) {
			myGiftTable = new GiftTable(helper);
		}

		return myGiftTable;
	}

	public AppUpdateTable getAppUpdateTable() {

		if (appUpdateTable == null) {
			appUpdateTable = new AppUpdateTable(helper);
		}

		return appUpdateTable;
	}

	public GameSubscribeTable getGameSubscribeTable() {

		if (gameSubscribeTable == null) {
			gameSubscribeTable = new GameSubscribeTable(helper);
		}

		return gameSubscribeTable;
	}

	public StatStore getStatsTable() {

		if (statsTable == null) {
			// The statistics store does not use helper itself. helper is cast back to
			// DatabaseHelper to reach the separate helper returned by getStatHelper; the
			// constructor passes a DatabaseHelper to BaseTable.
			statsTable = new StatStore(((DatabaseHelper) helper).getStatHelper());
		}

		return statsTable;
	}

	public NotificationTable getNotificationTable() {

		if (notificationTable == null) {
			notificationTable = new NotificationTable(helper);
		}

		return notificationTable;
	}

	/**
	 * 保存下载记录
	 * 
	 * @param record
	 *            下载记录
	 */
	public boolean saveDownloadRecord(DownloadRecord record) {

		return getDownloadRecordTable().save(record);
	}

	public boolean removeDownloadRecord(DownloadRecord record) {

		return getDownloadRecordTable().remove(record);
	}

	public void deleteDownloadRecord(final int id) {
		getDownloadRecordTable().delete(id);
	}

	public List getDownloadRecords() {

		return getDownloadRecordTable().getAll();
	}

	public List getFinishedDownloadRecords() {

		return getDownloadRecordTable().getFinished();
	}

	public List getPendingDownloadRecords() {

		return getDownloadRecordTable().getPending();
	}

	/**
	 * The record is found by game id plus package name. updateDownloadStatus below finds it by a
	 * single row id instead, and both pass progress, total and the two status codes through
	 * unchanged.
	 */
	public void updateDownloadProgress(int gameId, String pkgName, long progress, long total, int status, final int secondaryStatus) {

		getDownloadRecordTable().updateProgress(gameId, pkgName, progress, total, status, secondaryStatus);
	}

	/**
	 * Same as updateDownloadProgress with secondaryStatus fixed at 100.
	 */
	public void updateDownloadProgressDefault(int gameId, String pkgName, long progress, long total, int status) {

		getDownloadRecordTable().updateProgress(gameId, pkgName, progress, total, status, 100);
	}

	public void updateDownloadStatus(int id, long progress, long total, int status, int secondaryStatus) {

		getDownloadRecordTable().updateStatus(id, progress, total, status, secondaryStatus);
	}

	/**
	 * Same as updateDownloadStatus with secondaryStatus fixed at 100.
	 */
	public void updateDownloadStatusDefault(int id, long progress, long total, int status) {

		getDownloadRecordTable().updateStatus(id, progress, total, status, 100);
	}

	public void setDownloadPath(final int id, final String downloadPath) {
		getDownloadRecordTable().setPath(id, downloadPath);
	}

	/**
	 * These three take no key, so each acts on the download-record table as a whole, with
	 * DownloadRecordTable deciding which rows change.
	 */
	public void clearDownloadStates() {
		getDownloadRecordTable().clearStates();
	}

	public void pauseDownloads() {
		getDownloadRecordTable().pauseAll();
	}

	public void resumeDownloads() {
		getDownloadRecordTable().resumeAll();
	}

	public DownloadRecord getApkDownloadRecord(final int gameId, final String pkgName) {
		return getDownloadRecordTable().getApk(gameId, pkgName);
	}

	public DownloadRecord getDownloadRecordById(final int id) {
		return getDownloadRecordTable().getById(id);
	}

	/**
	 * This matches a record on three values together: package name, version code and file size.
	 */
	public DownloadRecord getDownloadRecordByInstalledApk(final String pkgName, final int versionCode, final long fileSize) {
		return getDownloadRecordTable().getByInstalledApk(pkgName, versionCode, fileSize);
	}

	public int getDownloadRecordCount() {
		return getDownloadRecordTable().getCount();
	}

	public DownloadRecord getDataPackageDownloadRecord(final int gameId, final String pkgName) {
		return getDownloadRecordTable().getDataPackage(gameId, pkgName);
	}

	public JSONObject getDownloadRecordJson(final int gameId, final String pkgName) {
		return getDownloadRecordTable().getJson(gameId, pkgName);
	}

	public int getDownloadRecordStatus(final int gameId, final String pkgName) {
		return getDownloadRecordTable().getStatus(gameId, pkgName);
	}

	public List getAppInstallRecords() {
		return getAppInstallTable().getAll();
	}

	/**
	 * gameId is a String here, unlike the int game ids used by the download-record methods. The
	 * int results are passed back from AppInstallTable unchanged.
	 */
	public int saveAppInstall(String packageName, String gameId) {
		return getAppInstallTable().save(packageName, gameId);
	}

	public int deleteAppInstallById(int id) {
		return getAppInstallTable().deleteById(id);
	}

	public int deleteAppInstallByPackage(String packageName) {
		return getAppInstallTable().deleteByPackage(packageName);
	}

	public boolean hasAppInstall(String packageName) {
		return getAppInstallTable().contains(packageName);
	}

	public List getCacheEntries() {
		return getCacheTable().getAll();
	}

	public void saveCacheEntry(CacheEntry entry) {
		getCacheTable().save(entry);
	}

	public void deleteCacheEntry(int id) {
		getCacheTable().delete(id);
	}

	public boolean hasCacheEntry(int id) {
		return getCacheTable().contains(id);
	}

	/**
	 * The response cache (response_cache), kept in the table of getRecentTaskTable().
	 */
	public void saveCachedResponse(String key, String value, long expireTime) {
		getRecentTaskTable().save(key, value, expireTime);
	}

	public void deleteCachedResponse(String key) {
		getRecentTaskTable().delete(key);
	}

	/**
	 * The return type is the CacheEntry from the common.cache package. It is not the pojo
	 * CacheEntry imported above for the cache-table methods, which is why the name is fully
	 * qualified.
	 */
	public cn.brivovia.gamemanager.common.cache.CacheEntry getCachedResponse(String key) {
		return getRecentTaskTable().get(key);
	}

	public void clearCachedResponses() {
		getRecentTaskTable().clear();
	}

	/**
	 * The packages whose upgrades the user ignores (ignored_upgrades, getBlacklistTable()).
	 */
	public void saveIgnoredPackage(String packageName) {
		getBlacklistTable().save(packageName);
	}

	public void deleteIgnoredPackage(String packageName) {
		getBlacklistTable().delete(packageName);
	}

	public List getIgnoredPackages() {
		return getBlacklistTable().getAll();
	}

	public void saveGameInfoRecord(GameInfo gameInfo) {
		getGameInfoTable().save(gameInfo);
	}

	public void updateGameInfoStatus(int id, int statusFlag) {
		getGameInfoTable().updateStatus(id, statusFlag);
	}

	public void updateGameInfoRecord(GameInfo gameInfo) {
		getGameInfoTable().update(gameInfo);
	}

	/**
	 * gameType is a boxed Integer, so callers can pass null; GameInfoTable decides what null
	 * means.
	 */
	public List getGameInfosByType(int statusFlag, Integer gameType) {
		return getGameInfoTable().getByType(statusFlag, gameType);
	}

	public GameInfo getGameInfoById(int id) {
		return getGameInfoTable().getById(id);
	}

	public List getNetworkMonitorApps() {
		// The list comes back ordered by end_time, newest first. The table's save and delete
		// return success flags, but the void wrappers below drop them.
		return getNetworkMonitorTable().getAllMonitorApps();
	}

	public void saveNetworkMonitorApp(MonitorApp app) {
		getNetworkMonitorTable().saveMonitorApp(app);
	}

	public void deleteNetworkMonitorApp(String packageName) {
		getNetworkMonitorTable().deleteMonitorApp(packageName);
	}

	/**
	 * Download tasks are found and changed by URL rather than by a numeric id. Note that
	 * setDownloadTaskStatus takes status before url.
	 */
	public void saveDownloadTask(DownloadTask task) {
		getDownloadTaskTable().save(task);
	}

	public DownloadTask getDownloadTask(String url) {

		return getDownloadTaskTable().get(url);
	}

	public void setDownloadTaskStatus(int status, String url) {
		getDownloadTaskTable().setStatus(status, url);
	}

	public void updateDownloadTaskRecord(final DownloadTask downloadTask) {
		getDownloadTaskTable().update(downloadTask);
	}

	public List getAllDownloadTasks() {
		return getDownloadTaskTable().getAll();
	}

	public void clearDownloadTasks() {
		getDownloadTaskTable().clear();
	}
}
