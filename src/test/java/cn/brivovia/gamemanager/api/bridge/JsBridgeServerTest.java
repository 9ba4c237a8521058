/*
 * Runs the gift methods and DataApi over the bridge against the stub server. It checks both the
 * callback the page gets and what ends up in the app's tables. Each gift call takes its args from
 * gift(), so only the callbackId and sceneId differ between requests.
 */
package cn.brivovia.gamemanager.api.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.brivovia.gamemanager.system.pojo.GameRecord;
import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C2 gifts and C7 DataApi against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeServerTest extends BridgeTestBase {

    private static String gift(String callbackId, long sceneId) {
        // sceneId is sent as a string; gameId, names and userInput are the same for every call.
        return "{\"callbackId\":\"" + callbackId + "\",\"giftInfo\":{\"sceneId\":\"" + sceneId + "\",\"gameId\":1001,"
                + "\"name\":\"礼包\",\"body\":\"金币\",\"icon\":\"\",\"exchangeValid\":true,\"userInput\":\"qq 123\"}}";
    }

    @Test
    public void getAndRegisterStoreWhatTheServerHandsOut() throws Exception {
        call("getGift", gift("1", 3001));
        JSONObject cb = callback("1");
        assertTrue(cb.toString(), cb.getBoolean("result"));
        // The code sits in the server's reply, nested under data twice in the callback.
        String code = cb.getJSONObject("data").getJSONObject("data").getString("code");
        assertEquals("SC3001-0001", code);
        MyGiftInfo stored = app.getDataManager().getMyGiftTable().getGiftByGiftId(3001);
        // A gift taken with getGift is stored with pickupType 1, while registerGift below stores
        // 0.
        assertEquals(1, stored.pickupType);
        assertEquals("礼包", stored.title);
        assertTrue(call("readGiftInfo", "{\"sceneId\":3001}").contains(code));
        assertTrue(js("gift_state_changed").contains("SC3001-0001"));

        call("registerGift", gift("7", 3003)); // the user's input is what the server registers
        assertTrue(callback("7").getBoolean("result"));
        assertEquals(0, app.getDataManager().getMyGiftTable().getGiftByGiftId(3003).pickupType);
        // The stored record of a registered gift keeps the user's input, qq 123.
        assertTrue(call("readGiftInfo", "{\"sceneId\":3003}").contains("qq 123"));
    }

    @Test
    public void dredgeStoresACodeTakenBefore() throws Exception {
        call("dredgeGift", gift("10", 3004));
        JSONObject cb = callback("10");
        assertTrue(cb.toString(), cb.getBoolean("result"));
        assertEquals("SC3004-0001", cb.getJSONObject("data").getJSONObject("data").getString("code"));
        MyGiftInfo stored = app.getDataManager().getMyGiftTable().getGiftByGiftId(3004);
        assertEquals(1, stored.pickupType);
        // The code from the reply is kept in the stored record's giftCode.
        assertTrue(stored.giftCode.contains("SC3004-0001"));
    }

    @Test
    public void subscribeKeepsAReminderAndCancelDropsIt() throws Exception {
        call("subscribeGift", gift("2", 3002));
        JSONObject cb = callback("2");
        assertTrue(cb.toString(), cb.getBoolean("result"));
        long start = cb.getJSONObject("data").getJSONObject("data").getLong("getStartTime");
        GameRecord record = app.getDataManager().getAppUpdateTable().queryByPackageCode(3002);
        // The reminder is stored 1800000 ms, thirty minutes, before the gift's getStartTime.
        assertEquals(start - 1800000L, record.notifyTime);

        call("unsubscribeGift", gift("3", 3002));
        assertTrue(callback("3").getBoolean("result"));
        assertNull(app.getDataManager().getAppUpdateTable().queryByPackageCode(3002));
    }

    @Test
    public void refusedAndUnreachableGiftRequestsFail() throws Exception {
        call("getGift", gift("4", 3002));
        JSONObject cb = callback("4");
        assertFalse(cb.getBoolean("result"));
        // The server's refusal text is passed to the page as msg, and nothing is stored for 3002.
        assertEquals("未到领取时间", cb.getString("msg"));
        assertNull(app.getDataManager().getMyGiftTable().getGiftByGiftId(3002));

        // Stopping the server mid-test makes the next request fail, and the page gets the network
        // failure message.
        server.stop();
        call("registerGift", gift("5", 3003));
        cb = callback("5");
        assertFalse(cb.getBoolean("result"));
        assertEquals("网络连接失败,请确认后重试", cb.getString("msg"));
    }

    @Test
    public void dataApiAnswersWithTheServerReply() throws Exception {
        call("DataApi", "{\"callbackId\":\"6\",\"api\":\"game.search.listByPkgName\",\"data\":{\"pkgName\":\"com.google.android.gsf\"}}");
        JSONObject cb = callback("6");
        assertTrue(cb.getBoolean("result"));
        // The DataApi callback data is the server's reply for the named api, here a page with one
        // result.
        assertEquals(1, cb.getJSONObject("data").getJSONObject("page").getInt("total"));

        call("DataApi", "{\"callbackId\":\"9\",\"api\":\"no.such.api\",\"data\":{}}");
        // An api the server does not know answers result false.
        assertFalse(callback("9").getBoolean("result"));
    }
}
