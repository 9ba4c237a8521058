/*
 * Proxies the page's XMLHttpRequest calls over the bridge. Each request is an id that open,
 * setHeader and send or sendPostData refer to. The result reaches the page as a setProperties
 * script with readyState 4. Tests check those properties and how many requests the stub server
 * actually received.
 */
package cn.brivovia.gamemanager.api.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C8: the page's XMLHttpRequest proxied through clz "XMLHttpRequest". */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeXhrTest extends BridgeTestBase {

    private String xhr(String method, String args) {
        return call("{\"clz\":\"XMLHttpRequest\",\"method\":\"" + method + "\",\"args\":" + args + "}");
    }

    /** The properties of the request's final XMLHttpRequest.setProperties({... readyState 4 ...}). */
    private JSONObject answer(int id) throws Exception {
        String js = js("\"id\":" + id + ",\"readyState\":4");
        // Keeps what lies between the first opening parenthesis and the last character, the
        // closing one of the call.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    @Test
    public void getIsProxiedAndCachedByJycacheTime() throws Exception {
        String url = base + "/tclient.html?key=104&params=kwds%7Cgoogle%5Epcount%7C1";
        // The same request runs twice, with ids 1 and 2.
        for (int id = 1; id <= 2; id++) {
            xhr("open", "{\"id\":" + id + ",\"method\":\"GET\",\"url\":\"" + url + "\"}");
            // Both requests carry jycache-time 60, so the second is answered without the server,
            // which sees only one.
            xhr("setHeader", "{\"id\":" + id + ",\"key\":\"jycache-time\",\"value\":\"60\"}");
            xhr("send", "{\"id\":" + id + "}");
            JSONObject a = answer(id);
            assertEquals(200, a.getInt("status"));
            assertTrue(a.getString("responseText").contains("谷歌框架"));
        }
        assertEquals(1, server.received("/tclient.html").size());
    }

    @Test
    public void postSendsTheBody() throws Exception {
        xhr("open", "{\"id\":3,\"method\":\"POST\",\"url\":\"" + base + "/api/op.ka.activity.get\"}");
        // The body is a JSON string inside the args, so its quotes are escaped once for JSON and
        // once more for Java.
        xhr("sendPostData", "{\"id\":3,\"data\":\"{\\\"data\\\":{\\\"sceneId\\\":\\\"3001\\\"}}\"}");
        JSONObject a = answer(3);
        assertEquals(200, a.getInt("status"));
        assertTrue(a.getString("responseText"), a.getString("responseText").contains("SC3001-0001"));
    }

    @Test
    public void failedAnswersReleaseTheirConnections() throws Exception {
        // More failed answers than the pool's ten connections a server: each must give its own back.
        for (int id = 10; id < 21; id++) {
            xhr("open", "{\"id\":" + id + ",\"method\":\"POST\",\"url\":\"" + base + "/missing\"}");
            xhr("sendPostData", "{\"id\":" + id + ",\"data\":\"{}\"}");
            assertEquals(404, answer(id).getInt("status"));
        }
        for (int id = 21; id < 25; id++) {
            xhr("open", "{\"id\":" + id + ",\"method\":\"GET\",\"url\":\"" + base + "/missing\"}");
            xhr("send", "{\"id\":" + id + "}");
            assertEquals(404, answer(id).getInt("status"));
        }
        // The 11 POSTs reached the server once each and the 4 GETs three times each, 23 requests
        // in all.
        assertEquals(11 + 4 * 3, server.received("/missing").size());
    }

    @Test
    public void localFilesAndBadMethods() throws Exception {
        File root = new File(app.getWebRootPath(), "data");
        root.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(root, "list.json"));
        out.write("[1,2]".getBytes("UTF-8"));
        out.close();
        // relative to the page (file://<web root>/index.html)
        xhr("open", "{\"id\":4,\"method\":\"GET\",\"url\":\"data/list.json\"}");
        xhr("send", "{\"id\":4}");
        // The file's content comes back with a newline after it.
        assertEquals("[1,2]\n", answer(4).getString("responseText"));

        xhr("open", "{\"id\":5,\"method\":\"PUT\",\"url\":\"" + base + "/x\"}");
        // PUT is refused at open with status 405, and a later send reaches no server.
        assertEquals(405, answer(5).getInt("status"));
        xhr("send", "{\"id\":5}");
        assertEquals(0, server.received("/x").size());
    }
}
