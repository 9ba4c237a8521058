/*
 * Robolectric tests of DataManager over a fresh DatabaseHelper on a plain Application. setUp
 * builds the helper and the manager; tearDown closes the stat helper and then the main helper. The
 * tests cover download records keyed by game, package and type; matching an installed APK and
 * marking it complete; statuses counted as in use across pause and resume; gift rows split into
 * picked and pending with paired codes; and stat deletion limited to the rows that were sent.
 */
package cn.brivovia.gamemanager.system.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;
import cn.brivovia.gamemanager.system.pojo.StatRecord;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataManagerTest {

    private DatabaseHelper helper;
    private DataManager dm;

    @Before
    public void setUp() {
        helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        dm = new DataManager(helper);
    }

    @After
    public void tearDown() {
        helper.getStatHelper().close();
        helper.close();
    }

    /**
     * Builds a record for game 7 and package com.a.game with the given download type and total.
     * The fifth argument, 3, is the value the installed-APK lookup later matches; the other fields
     * are fixed.
     */
    private static DownloadRecord record(int type, long total) {
        return new DownloadRecord(7, "com.a.game", "Game", "1.0", 3, "http://x/a.apk", "/sd/a.apk", null, null, null, 0L, total, 0, 100,
                9, "rpg", type, null, 1);
    }

    @Test
    public void downloadRecordsAreKeyedByGamePackageAndType() {
        DownloadRecord apk = record(0, 1000);
        assertTrue(dm.saveDownloadRecord(apk));
        assertTrue(dm.saveDownloadRecord(record(1, 500)));
        DownloadRecord again = record(0, 2000);
        // Saving the same game, package and type again returns false and updates the existing row,
        // copying its id onto the new object. A different type makes a second row.
        assertFalse(dm.saveDownloadRecord(again));
        assertEquals(apk.id, again.id);

        assertEquals(2, dm.getDownloadRecordCount());
        // The update replaced the stored total: it now reads 2000 instead of 1000.
        assertEquals(2000, dm.getApkDownloadRecord(7, "com.a.game").totalBytes);
        assertEquals(1, dm.getDataPackageDownloadRecord(7, "com.a.game").downloadType);
        assertNull(dm.getApkDownloadRecord(8, "com.a.game"));

        dm.deleteDownloadRecord(apk.id);
        assertNull(dm.getApkDownloadRecord(7, "com.a.game"));
        assertEquals(1, dm.getDownloadRecordCount());
    }

    @Test
    public void installedApkIsMatchedAndMarkedCompleteLeavingSizesAlone() {
        DownloadRecord apk = record(0, 1000);
        dm.saveDownloadRecord(apk);
        // Sets 1000 bytes downloaded. The later checks show that -1 in a size position leaves the
        // stored size as it was.
        dm.updateDownloadStatus(apk.id, 1000, -1, 5, 300);

        // The lookup matches only when the package, the 3 from record() and the size 1000 all
        // agree; changing either number finds nothing.
        DownloadRecord found = dm.getDownloadRecordByInstalledApk("com.a.game", 3, 1000);
        assertEquals(apk.id, found.id);
        assertNull(dm.getDownloadRecordByInstalledApk("com.a.game", 4, 1000));
        assertNull(dm.getDownloadRecordByInstalledApk("com.a.game", 3, 999));

        dm.updateDownloadProgressDefault(found.gameId, found.pkgName, -1, -1, 3);
        DownloadRecord done = dm.getDownloadRecordById(apk.id);
        assertEquals(3, done.status);
        // Setting status 3 also sets secondaryStatus to 100, while both byte counts stay at 1000.
        assertEquals(100, done.secondaryStatus);
        assertEquals(1000, done.downloadedBytes);
        assertEquals(1000, done.totalBytes);
        assertEquals(3, dm.getDownloadRecordStatus(7, "com.a.game"));
    }

    @Test
    public void downloadsInUseFollowStatusChanges() {
        DownloadRecord apk = record(0, 1000);
        dm.saveDownloadRecord(apk);
        // A new record's status is among these six in-use statuses, so the table reports one in
        // use and its JSON list holds that record.
        int[] inUse = new int[] { 0, 1, 8, 7, 9, 4 };
        assertTrue(dm.getDownloadRecordTable().hasRecordInStatuses(inUse));
        assertEquals(1, dm.getDownloadRecordTable().toJson().optJSONArray("list").length());

        // pauseDownloads moves every in-use record out of those statuses. resumeDownloads then
        // sets status 8, which is in the set again.
        dm.pauseDownloads();
        assertFalse(dm.getDownloadRecordTable().hasRecordInStatuses(inUse));
        dm.resumeDownloads();
        assertEquals(8, dm.getDownloadRecordById(apk.id).status);
        dm.updateDownloadStatusDefault(apk.id, -1, -1, 3);
        // Status 3 is outside the in-use set, and the record also drops out of the JSON list.
        assertFalse(dm.getDownloadRecordTable().hasRecordInStatuses(inUse));
        assertEquals(0, dm.getDownloadRecordTable().toJson().optJSONArray("list").length());
    }

    /**
     * Builds a gift for game 7 with the given gift id, pickup type and code text. In the test
     * below, pickup type 1 lands in the picked list and 0 in the pending list.
     */
    private static MyGiftInfo gift(long giftId, int pickupType, String code) {
        return new MyGiftInfo(0, giftId, 7, "com.a.game", code, pickupType, 0, 0, "title", "sum", null, null, 0, 1L, 2L);
    }

    @Test
    public void giftsSplitIntoPickedAndPendingAndPairTheirCodes() {
        GiftTable gifts = dm.getMyGiftTable();
        // Items are paired by position: property "a,b" split on the comma gives rules a and b, and
        // code "x\ty" split on the tab gives x and y, so the second item is rule b with code y.
        long picked = gifts.insertGift(gift(11, 1, "{\"property\":\"a,b\",\"code\":\"x\ty\"}"));
        gifts.insertGift(gift(11, 0, null));
        gifts.insertGift(gift(12, 0, null));

        assertEquals(1, gifts.getPickedGifts().size());
        assertEquals(2, gifts.getPendingGifts().size());
        MyGiftInfo read = gifts.getGiftById((int) picked);
        assertEquals(11, read.giftId);
        assertEquals(2, read.pickupItems.size());
        assertEquals("b", read.pickupItems.get(1).rule);
        assertEquals("y", read.pickupItems.get(1).code);

        // deletePickedGift removes only gift 11's picked row and leaves both pending rows.
        // deleteGift then removes gift 11's pending row, so gift 12 is the first of what remains.
        assertEquals(1, gifts.deletePickedGift(11));
        assertEquals(2, gifts.getPendingGifts().size());
        assertEquals(1, gifts.deleteGift(11));
        assertEquals(12, gifts.getAllGifts().get(0).giftId);
    }

    @Test
    public void statUploadDeletesOnlyTheRecordsItSent() {
        StatStore store = dm.getStatsTable();
        store.insert(new StatRecord(0, new byte[] { 1 }, 1, 1L, 0, ""));
        // The snapshot is taken before the second insert, so deleteAll removes just that one row
        // and the record whose data starts with 2 remains.
        List<StatRecord> sent = store.queryAll();
        store.insert(new StatRecord(0, new byte[] { 2 }, 1, 2L, 0, ""));

        assertEquals(1, store.deleteAll(sent));
        List<StatRecord> left = store.queryAll();
        assertEquals(1, left.size());
        assertEquals(2, left.get(0).data[0]);
    }
}
