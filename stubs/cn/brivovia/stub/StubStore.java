/*
 * Server replacement (stubs/), the answering half of StubServer: it holds the games, gifts, notices,
 * articles and client parameters of stubdata.json and what was posted (stats, gift actions,
 * device specs), and computes every reply from them. It also makes the APK and data-package files
 * that the replies' download URLs point at.
 */
package cn.brivovia.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.crypto.core.CipherUtil;

final class StubStore {

    static final long HOUR = 3600000L;
    static final long DAY = 24 * HOUR;

    private final JSONObject data;
    /** Server start: gift start times and notice times and windows are counted from it. */
    private final long startTime;
    /** File name under /apk/ -> bytes. */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();

    // What was posted.
    final Map<String, Integer> statCounts = new LinkedHashMap<String, Integer>();
    private final Set<Long> subscribed = new HashSet<Long>();
    private final Map<Long, String> gotCodes = new HashMap<Long, String>();
    private final Map<Long, List<String>> handedCodes = new HashMap<Long, List<String>>();
    private final Map<Long, String> registered = new HashMap<Long, String>();
    private final Map<Long, Integer> dredged = new HashMap<Long, Integer>();
    private final List<JSONObject> deviceSpecs = new ArrayList<JSONObject>();

    StubStore(JSONObject data, long startTime) throws IOException, JSONException {
        this.data = data;
        this.startTime = startTime;
        JSONArray games = data.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            JSONObject g = games.getJSONObject(i);
            String pkg = g.getString("packageName");
            files.put(apkName(g), makeZip(pkg, g.getInt("versionCode"), g.optString("channel", "stub"), true));
            if (g.optBoolean("dataPkg")) {
                files.put(dataName(g), makeZip(pkg, g.getInt("versionCode"), null, false));
            }
        }
        JSONArray gifts = data.getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            for (int n = 0; n < gifts.getJSONObject(i).optInt("taken"); n++) {
                handOut(gifts.getJSONObject(i).getLong("sceneId"));
            }
        }
        JSONObject c = data.getJSONObject("client");
        files.put(clientName(c), makeZip(c.getString("packageName"), c.getInt("versionCode"), "stub", true));
    }

    // ---------------------------------------------------------------- files

    private static String apkName(JSONObject g) throws JSONException {
        return g.getString("packageName") + "_" + g.getInt("pkgId") + ".apk";
    }

    private static String dataName(JSONObject g) throws JSONException {
        return g.getString("packageName") + "_" + g.getInt("pkgId") + "_data.zip";
    }

    private static String clientName(JSONObject c) throws JSONException {
        return "client_" + c.getInt("versionCode") + ".apk";
    }

    /**
     * A real zip. An APK holds a manifest note and assets/UCGameConfig.ini, the channel line framed
     * the way AppHelper.readChannelFromApk reads it (Base64 of CipherUtil mode 5, zero key).
     */
    static byte[] makeZip(String pkg, int versionCode, String channel, boolean apk) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        if (apk) {
            // The manifest entry is plain text, and the zip holds no classes.dex and no signature,
            // so unlike an APK built by the Android tools, Android's package manager cannot parse
            // or install it.
            put(zip, "AndroidManifest.xml", "package=" + pkg + "\nversionCode=" + versionCode + "\n");
            byte[] frame = CipherUtil.encrypt(5, ("channel=" + channel).getBytes(StandardCharsets.UTF_8), new int[16]);
            put(zip, "assets/UCGameConfig.ini", Base64.getEncoder().encodeToString(frame) + "\n");
        } else {
            put(zip, pkg + "/data.txt", "data package of " + pkg + " " + versionCode + "\n");
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // ---------------------------------------------------------------- games

    private List<JSONObject> games() throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray games = data.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            list.add(games.getJSONObject(i));
        }
        return list;
    }

    JSONObject findGame(long id) throws JSONException {
        for (JSONObject g : games()) {
            if (g.getLong("id") == id) {
                return g;
            }
        }
        return null;
    }

    /** {game, gpkg} as the detail, search and package answers carry it. */
    private JSONObject fragment(JSONObject g, String base) throws JSONException {
        JSONObject game = new JSONObject();
        game.put("id", g.getInt("id"));
        game.put("name", g.getString("name"));
        game.put("logourl", base + "/img/game_" + g.getInt("id") + ".png");
        game.put("issimple", g.getBoolean("issimple"));
        game.put("category", g.getString("category"));
        JSONObject gpkg = new JSONObject();
        gpkg.put("packageName", g.getString("packageName"));
        gpkg.put("versionName", g.getString("versionName"));
        gpkg.put("orgVersionCode", g.getInt("versionCode"));
        gpkg.put("downUrl", base + "/apk/" + apkName(g));
        gpkg.put("fileSize", files.get(apkName(g)).length);
        gpkg.put("id", g.getInt("pkgId"));
        gpkg.put("dataPkgsField", dataPkgs(g, base));
        JSONObject frag = new JSONObject();
        frag.put("game", game);
        frag.put("gpkg", gpkg);
        return frag;
    }

    private JSONArray dataPkgs(JSONObject g, String base) throws JSONException {
        JSONArray array = new JSONArray();
        if (g.optBoolean("dataPkg")) {
            JSONObject d = new JSONObject();
            d.put("id", g.getInt("pkgId") * 10 + 1);
            d.put("downUrl", base + "/apk/" + dataName(g));
            d.put("datapkgInstallPath", "/sdcard/Android/obb/" + g.getString("packageName"));
            d.put("fileSize", files.get(dataName(g)).length);
            array.put(d);
        }
        return array;
    }

    /** The tclient column answer: {column_ary:[{total, data_frag:[...]}]}. */
    private static JSONObject column(List<JSONObject> frags, int total) throws JSONException {
        JSONObject col = new JSONObject();
        col.put("total", total);
        col.put("data_frag", new JSONArray(frags));
        JSONObject out = new JSONObject();
        out.put("column_ary", new JSONArray().put(col));
        return out;
    }

    /** params "a|1^b|2" as tclient takes them. */
    static Map<String, String> tclientParams(String params) {
        Map<String, String> map = new HashMap<String, String>();
        if (params != null) {
            for (String pair : params.split("\\^")) {
                int bar = pair.indexOf('|');
                if (bar > 0) {
                    map.put(pair.substring(0, bar), pair.substring(bar + 1));
                }
            }
        }
        return map;
    }

    /** GET /tclient.html?key=..&params=..: 101 game detail, 104 keyword search. */
    synchronized JSONObject tclient(String key, Map<String, String> p, String base) throws JSONException {
        List<JSONObject> frags = new ArrayList<JSONObject>();
        if ("101".equals(key)) {
            JSONObject g = findGame(parseLong(p.get("gid")));
            if (g != null) {
                frags.add(fragment(g, base));
            }
            return column(frags, frags.size());
        } else if ("104".equals(key)) {
            String kw = p.containsKey("kwds") ? p.get("kwds").trim().toLowerCase() : "";
            int count = p.containsKey("pcount") ? (int) parseLong(p.get("pcount")) : 10;
            int total = 0;
            for (JSONObject g : games()) {
                String text = (g.getString("name") + " " + g.optString("keywords")).toLowerCase();
                if (kw.length() > 0 && text.contains(kw)) {
                    if (total++ < count) {
                        frags.add(fragment(g, base));
                    }
                }
            }
            return column(frags, total);
        }
        return null;
    }

    /** GET /tclient/downinfo.html?id=gameId: the gameInfo a download starts from, or null. */
    JSONObject downloadInfo(String id, String base) throws JSONException {
        JSONObject g = findGame(parseLong(id));
        if (g == null) {
            return null;
        }
        JSONObject frag = fragment(g, base);
        JSONObject game = frag.getJSONObject("game");
        JSONObject gpkg = frag.getJSONObject("gpkg");
        JSONObject key = new JSONObject().put("gameId", g.getInt("id")).put("pkgName", g.getString("packageName"))
                .put("versionCode", g.getInt("versionCode")).put("pkgId", g.getInt("pkgId"));
        JSONObject baseInfo = new JSONObject().put("gameId", g.getInt("id")).put("gameName", game.getString("name"))
                .put("gameIcon", game.getString("logourl")).put("isSimple", game.getBoolean("issimple"))
                .put("category", game.getString("category"));
        JSONObject apk = new JSONObject().put("pkgName", g.getString("packageName"))
                .put("versionName", g.getString("versionName")).put("versionCode", g.getInt("versionCode"))
                .put("downloadUrl", gpkg.getString("downUrl")).put("fileSize", gpkg.getLong("fileSize"))
                .put("pkgId", g.getInt("pkgId"));
        JSONArray dataArray = new JSONArray();
        JSONArray dataPkgs = gpkg.getJSONArray("dataPkgsField");
        for (int i = 0; i < dataPkgs.length(); i++) {
            JSONObject d = dataPkgs.getJSONObject(i);
            dataArray.put(new JSONObject().put("pkgId", d.getInt("id")).put("downloadUrl", d.getString("downUrl"))
                    .put("extractPath", d.getString("datapkgInstallPath")).put("fileSize", d.getLong("fileSize")));
        }
        JSONObject pkg = new JSONObject().put("apk", apk).put("data", dataArray);
        JSONObject gameInfo = new JSONObject().put("key", key).put("base", baseInfo).put("pkg", pkg);
        return new JSONObject().put("gameInfo", gameInfo);
    }

    // ---------------------------------------------------------------- /api/

    static JSONObject state(String code, String msg) throws JSONException {
        return new JSONObject().put("state", new JSONObject().put("code", code).put("msg", msg));
    }

    /** POST /api/<name> with {data, page}; null for an unknown name. */
    synchronized JSONObject api(String name, JSONObject req, String base) throws JSONException {
        JSONObject d = req.has("data") ? req.getJSONObject("data") : req;
        if ("game.search.listByPkgName".equals(name)) {
            JSONObject page = req.optJSONObject("page");
            int pageNo = page == null ? 1 : Math.max(1, page.optInt("page", 1));
            int size = page == null ? 10 : Math.max(1, page.optInt("size", 10));
            List<JSONObject> hits = new ArrayList<JSONObject>();
            for (JSONObject g : games()) {
                if (g.getString("packageName").equals(d.optString("pkgName"))) {
                    hits.add(g);
                }
            }
            JSONArray list = new JSONArray();
            for (int i = (pageNo - 1) * size; i < hits.size() && i < pageNo * size; i++) {
                list.put(fragment(hits.get(i), base));
            }
            JSONObject out = state("200", "ok");
            out.put("page", new JSONObject().put("page", pageNo).put("size", size).put("total", hits.size()));
            out.put("data", new JSONObject().put("list", list));
            return out;
        } else if ("game.queryGames".equals(name)) {
            return queryGames(d.optJSONArray("list"), base);
        } else if (name.startsWith("op.ka.activity.")) {
            return gift(name.substring("op.ka.activity.".length()), d, base);
        }
        return null;
    }

    /**
     * For each posted {pkgName, versionCode, gameId, channel} whose package is known here (with that
     * channel, when one is given), an entry keyed by package name in the shape of
     * pref_upgradable_apps, with upgradable = a newer versionCode here.
     */
    private JSONObject queryGames(JSONArray list, String base) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String pkg = item.optString("pkgName");
            String channel = item.optString("channel");
            JSONObject best = null;
            for (JSONObject g : games()) {
                if (!g.getString("packageName").equals(pkg)
                        || channel.length() > 0 && !g.optString("channel", "stub").equals(channel)) {
                    continue;
                }
                if (best == null || g.getLong("id") == item.optLong("gameId")) {
                    best = g;
                }
            }
            if (best == null) {
                continue;
            }
            JSONObject frag = fragment(best, base);
            JSONObject gpkg = frag.getJSONObject("gpkg");
            JSONObject e = new JSONObject();
            e.put("gameId", best.getInt("id"));
            e.put("gameName", best.getString("name"));
            e.put("iconUrl", frag.getJSONObject("game").getString("logourl"));
            e.put("category", best.getString("category"));
            e.put("gameType", best.getBoolean("issimple") ? 1 : 2);
            e.put("versionName", best.getString("versionName"));
            e.put("versionCode", best.getInt("versionCode"));
            e.put("upgradable", best.getInt("versionCode") > item.optInt("versionCode"));
            e.put("description", best.optString("description"));
            e.put("packageId", best.getInt("pkgId"));
            e.put("appUrl", gpkg.getString("downUrl"));
            e.put("size", gpkg.getLong("fileSize"));
            e.put("dataPkgsField", gpkg.getJSONArray("dataPkgsField"));
            result.put(pkg, e);
        }
        return state("200", "ok").put("data", result);
    }

    private JSONObject findGift(long sceneId) throws JSONException {
        JSONArray gifts = data.getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            if (gifts.getJSONObject(i).getLong("sceneId") == sceneId) {
                return gifts.getJSONObject(i);
            }
        }
        return null;
    }

    private long giftStart(JSONObject gift) throws JSONException {
        return startTime + gift.getLong("startInHours") * HOUR;
    }

    private int remaining(JSONObject gift) throws JSONException {
        List<String> handed = handedCodes.get(gift.getLong("sceneId"));
        return gift.getInt("count") - (handed == null ? 0 : handed.size());
    }

    private JSONObject giftView(JSONObject gift, String base) throws JSONException {
        long id = gift.getLong("sceneId");
        return new JSONObject().put("sceneId", id).put("gameId", gift.getLong("gameId"))
                .put("name", gift.getString("name")).put("body", gift.getString("body"))
                .put("icon", base + "/img/game_" + gift.getLong("gameId") + ".png")
                .put("getStartTime", giftStart(gift)).put("remain", remaining(gift))
                .put("subscribed", subscribed.contains(id)).put("code", gotCodes.get(id));
    }

    /**
     * Gift actions of the one client: subscribe (only before the start), cancel (sceneIds, comma
     * separated), get (from the start, one code each, while codes remain), register (needs content),
     * dredge (a code already handed out, once none remain; a gift's "taken" codes were handed out to
     * others before the start). Codes that do not start with "200" fail.
     */
    private JSONObject gift(String action, JSONObject d, String base) throws JSONException {
        String ids = "cancel".equals(action) ? d.optString("sceneIds") : d.optString("sceneId");
        List<JSONObject> gifts = new ArrayList<JSONObject>();
        for (String s : ids.split(",")) {
            JSONObject gift = findGift(parseLong(s.trim()));
            if (gift == null) {
                return state("4040", "礼包不存在");
            }
            gifts.add(gift);
        }
        JSONObject gift = gifts.get(0);
        long id = gift.getLong("sceneId");
        long now = System.currentTimeMillis();
        JSONObject out = new JSONObject().put("sceneId", id);
        if ("subscribe".equals(action)) {
            if (now >= giftStart(gift)) {
                return state("4041", "礼包已开放领取");
            }
            subscribed.add(id);
            out.put("getStartTime", giftStart(gift));
        } else if ("cancel".equals(action)) {
            for (JSONObject g : gifts) {
                subscribed.remove(g.getLong("sceneId"));
            }
            return state("200", "ok");
        } else if ("get".equals(action)) {
            if (now < giftStart(gift)) {
                return state("4043", "未到领取时间");
            }
            if (!gotCodes.containsKey(id)) {
                if (remaining(gift) <= 0) {
                    return state("4044", "礼包已领完");
                }
                gotCodes.put(id, handOut(id));
                subscribed.remove(id);
            }
            out.put("property", "激活码").put("code", gotCodes.get(id));
        } else if ("register".equals(action)) {
            String content = d.optString("content").trim();
            if (content.length() == 0) {
                return state("4045", "请填写登记信息");
            }
            registered.put(id, content);
            out.put("property", "登记信息").put("code", content);
        } else if ("dredge".equals(action)) {
            List<String> handed = handedCodes.get(id);
            if (remaining(gift) > 0) {
                return state("4046", "礼包还有剩余，请直接领取");
            }
            if (handed == null || handed.isEmpty()) {
                return state("4047", "暂无可淘的号");
            }
            int n = dredged.containsKey(id) ? dredged.get(id) : 0;
            dredged.put(id, n + 1);
            out.put("property", "激活码").put("code", handed.get(n % handed.size()));
        } else {
            return null;
        }
        out.put("gift", giftView(gift, base));
        return state("200", "ok").put("data", out);
    }

    /** The next code of a gift, marked as handed out. */
    private String handOut(long id) {
        List<String> handed = handedCodes.get(id);
        if (handed == null) {
            handedCodes.put(id, handed = new ArrayList<String>());
        }
        String code = String.format("SC%d-%04d", id, handed.size() + 1);
        handed.add(code);
        return code;
    }

    // ---------------------------------------------------------------- tclient posts and the rest

    /** Stat body lines "key=count", summed per key. False if a line is not so formed. */
    synchronized boolean addStats(String text) {
        Map<String, Integer> parsed = new LinkedHashMap<String, Integer>();
        for (String line : text.split("\n")) {
            if (line.length() == 0) {
                continue;
            }
            int eq = line.lastIndexOf('=');
            try {
                String key = line.substring(0, eq);
                Integer old = parsed.get(key);
                parsed.put(key, (old == null ? 0 : old) + Integer.parseInt(line.substring(eq + 1).trim()));
            } catch (RuntimeException e) {
                return false;
            }
        }
        for (Map.Entry<String, Integer> e : parsed.entrySet()) {
            Integer old = statCounts.get(e.getKey());
            statCounts.put(e.getKey(), (old == null ? 0 : old) + e.getValue());
        }
        return true;
    }

    /**
     * Notices that came after the posted lasttime (ms; a notice's displayTime is displayInHours after
     * the server start) and are still valid now (a validDays window is counted from the server start:
     * from a day before it to validDays after it); one with forPackage only when the posted applist
     * names that package.
     */
    JSONObject notices(JSONObject req) throws JSONException {
        String applist = req.optString("applist");
        long lasttime = req.optLong("lasttime");
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        JSONArray notices = data.getJSONArray("notices");
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            long displayTime = startTime + n.getLong("displayInHours") * HOUR;
            if (displayTime <= lasttime || n.has("forPackage") && !applist.contains(n.getString("forPackage"))) {
                continue;
            }
            JSONObject out = new JSONObject();
            for (String k : new String[]{"msgId", "typeId", "title", "summary", "targetLocation", "showStartTime", "showEndTime"}) {
                if (n.has(k)) {
                    out.put(k, n.get(k));
                }
            }
            out.put("displayTime", displayTime);
            if (n.has("validDays")) {
                long end = startTime + n.getLong("validDays") * DAY;
                if (end <= now) {
                    continue;
                }
                out.put("validStartTime", startTime - DAY);
                out.put("validEndTime", end);
            }
            list.put(out);
        }
        return new JSONObject().put("total", list.length()).put("noticelist", list);
    }

    /**
     * Report fields type, info, gameId, gameVersion: "000000" for a given type and a known game, or
     * game 0 (the client itself: feedback).
     */
    JSONObject report(Map<String, String> f) throws JSONException {
        String status = "000000";
        if (f.get("type") == null || f.get("type").trim().length() == 0) {
            status = "100002";
        } else if (parseLong(f.get("gameId")) != 0 && findGame(parseLong(f.get("gameId"))) == null) {
            status = "100001";
        }
        return new JSONObject().put("status", status);
    }

    /** Device specs: kept when they carry model and api_level ("000000"), else "100002". */
    synchronized JSONObject deviceSpecs(JSONObject specs) throws JSONException {
        if (specs.optString("model").length() == 0 || specs.optInt("api_level") <= 0) {
            return new JSONObject().put("status", "100002");
        }
        deviceSpecs.add(specs);
        return new JSONObject().put("status", "000000");
    }

    /** Assistant content of a game: its articles grouped; groupType 1 when there is more than one group. */
    JSONObject assistant(String gameId, String base) throws JSONException {
        Map<String, JSONArray> groups = new LinkedHashMap<String, JSONArray>();
        JSONArray articles = data.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject a = articles.getJSONObject(i);
            if (a.getLong("gameId") == parseLong(gameId)) {
                JSONArray level = groups.get(a.getString("group"));
                if (level == null) {
                    groups.put(a.getString("group"), level = new JSONArray());
                }
                level.put(new JSONObject().put("article", String.valueOf(a.getLong("id"))).put("name", a.getString("name")));
            }
        }
        JSONArray strategy = new JSONArray();
        int i = 0;
        for (Map.Entry<String, JSONArray> e : groups.entrySet()) {
            strategy.put(new JSONObject().put("type", e.getKey()).put("iconUrl", base + "/img/group_" + i++ + ".png")
                    .put("level", e.getValue()));
        }
        return new JSONObject().put("groupType", groups.size() > 1 ? 1 : 0).put("strategy", strategy);
    }

    /** The next poll interval in ms: the data's pollInterval. */
    long pollInterval() throws JSONException {
        return data.getLong("pollInterval");
    }

    JSONObject clientParams() throws JSONException {
        return new JSONObject().put("params", data.getJSONObject("clientParams"));
    }

    /** Newer client than versionCode: hasNew, and force when versionCode is below minVersionCode. */
    JSONObject checkUpdate(long versionCode, String base) throws JSONException {
        JSONObject c = data.getJSONObject("client");
        if (c.getInt("versionCode") <= versionCode) {
            return new JSONObject().put("hasNew", false);
        }
        return new JSONObject().put("hasNew", true).put("description", c.getString("description"))
                .put("appUrl", base + "/apk/" + clientName(c)).put("force", versionCode < c.getInt("minVersionCode"))
                .put("versionName", c.getString("versionName")).put("versionCode", c.getInt("versionCode"));
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
