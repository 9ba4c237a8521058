/*
 * Builds server addresses and performs the client's HTTP calls. buildUrl prefixes relative paths
 * with the configured server and appends the version, channel, session and network parameters. The
 * JSON helpers run through the shared Apache HttpClient and return a JSONObject only for a 200
 * reply with parseable text. A transport error, a non-200 status, an empty body or text that is
 * not JSON all become null. fetch and downloadFile use HttpURLConnection instead, with a 15 s
 * connect and 30 s read timeout: fetch hands the stream to a listener, and downloadFile writes it
 * to a file.
 */
package cn.brivovia.gamemanager.api.request;

import android.content.Context;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.base.net.NetworkUtils;
import cn.brivovia.gamemanager.core.http.HttpClientProvider;
import cn.brivovia.gamemanager.core.request.ResponseListener;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.AppVersionHelper;
import cn.brivovia.gamemanager.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The addresses of the game-store server and the requests made to it. The server's base comes
 * from BrivoViaClientApplication.getServerUrl() (a setting).
 */
public class ApiUrls {

    /**
     * The server address of path with the client's common parameters, ending in a parameter so
     * that callers append "&k=v".
     */
    public static StringBuilder buildUrl(Context context, String path) {
        StringBuilder sb = new StringBuilder();
        // Any path that starts with http, including https, is treated as absolute and gets no
        // server prefix.
        if (!path.startsWith("http")) {
            sb.append(BrivoViaClientApplication.getInstance().getServerUrl());
        }
        sb.append(path);
        // The separator depends on whether path already has a query. For example, "/a.html" gives
        // "/a.html?ve=...", while "/a.html?id=1" gives "/a.html?id=1&ve=...".
        sb.append(path.indexOf('?') < 0 ? '?' : '&');
        sb.append("ve=").append(IoUtils.urlEncode(AppVersionHelper.getVersionName(context)));
        sb.append("&ch=").append(IoUtils.urlEncode(AppHelper.getChannelId(context)));
        sb.append("&si=").append(IoUtils.urlEncode(String.valueOf(BrivoViaClientApplication.getInstance().getSessionId())));
        // nt is the network type's raw value and is appended without url-encoding.
        sb.append("&nt=").append(NetworkUtils.getNetworkType(context).getValue());
        return sb;
    }

    public static String getDownloadInfoUrl(Context context, String resourceId) {
        // resourceId is url-encoded before it is joined, so an id containing & or spaces cannot
        // break the query.
        return buildUrl(context, "/tclient/downinfo.html?id=" + IoUtils.urlEncode(resourceId)).toString();
    }

    public static String getAssistantContent(Context context, String gameId) {
        // Returns the raw body text, not JSON, or null on any failure or non-200 status.
        return requestString(new HttpGet(buildUrl(context, "/tclient/assistant.html?gameId=" + IoUtils.urlEncode(gameId)).toString()));
    }

    public static JSONObject fetchGameDetail(Context context, String gameId) {
        // %7C is an encoded |, so the params value reads gid|<encoded id>. Passing a null request
        // makes requestUrl do a plain GET.
        return requestUrl(buildUrl(context, "/tclient.html?key=101&params=gid%7C" + IoUtils.urlEncode(gameId)).toString(), null);
    }

    public static JSONObject submitReport(Context context, String type, String info, String gameId, String gameVersion) {
        try {
            // The form fields travel in a UTF-8 url-encoded body, while the common parameters stay
            // in the URL.
            HttpPost post = new HttpPost(buildUrl(context, "/tclient/report.html").toString());
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("type", type));
            form.add(new BasicNameValuePair("info", info));
            form.add(new BasicNameValuePair("gameId", gameId));
            form.add(new BasicNameValuePair("gameVersion", gameVersion));
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            return toJson(requestString(post));
        } catch (IOException e) {
            Logger.error("submitReport: " + e);
            return null;
        }
    }

    /** Calls a server API ("/api/<name>") with {"data": body}. */
    public static JSONObject request(JSONObject body, Context context, String apiPath) {
        // The same as requestApi with no page object.
        return requestApi(body, null, context, apiPath);
    }

    /** Calls a server API ("/api/<name>") with {"data": data, "page": page}. */
    public static JSONObject requestApi(JSONObject data, JSONObject page, Context context, String apiPath) {
        try {
            JSONObject body = new JSONObject();
            // A null data is sent as {}, so the body always contains a data object.
            body.put("data", data != null ? data : new JSONObject());
            if (page != null) {
                body.put("page", page);
            }
            return postJson(buildUrl(context, apiPath).toString(), body);
        } catch (Exception e) {
            Logger.error("requestApi " + apiPath + ": " + e);
            return null;
        }
    }

    /** Posts a JSON body and reads the JSON reply (null on failure). */
    public static JSONObject postJson(String url, JSONObject body) {
        try {
            HttpPost post = new HttpPost(url);
            // The body is encoded as UTF-8 bytes, so the declared charset matches the content.
            ByteArrayEntity entity = new ByteArrayEntity(body.toString().getBytes("UTF-8"));
            entity.setContentType("application/json; charset=utf-8");
            post.setEntity(entity);
            return toJson(requestString(post));
        } catch (IOException e) {
            return null;
        }
    }

    /** Runs the request (a GET of url when request is null) and reads the JSON reply. */
    public static JSONObject requestUrl(String url, HttpUriRequest request) {
        // Only a request whose URI is unset is given url. A request that already has a URI keeps
        // it, and url is ignored.
        if (request instanceof org.apache.http.client.methods.HttpRequestBase && request.getURI() == null) {
            ((org.apache.http.client.methods.HttpRequestBase) request).setURI(java.net.URI.create(url)); // a bare request (new HttpGet()) gets url
        }
        // A null request becomes a plain GET of url.
        return toJson(requestString(request != null ? request : new HttpGet(url)));
    }

    private static String requestString(HttpUriRequest request) {
        InputStream in = null;
        try {
            // Every JSON and text request goes through the client that HttpClientProvider returns.
            HttpResponse response = HttpClientProvider.getClient().execute(request);
            in = response.getEntity() != null ? response.getEntity().getContent() : null;
            // The body is read before the status is checked; on an error status its text is then
            // dropped.
            String text = in != null ? readString(in) : null;
            int status = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts. Any other code, including 204, gives null.
            if (status != 200) {
                Logger.warn("request " + request.getURI() + " -> " + status);
                return null;
            }
            return text;
        } catch (Exception e) {
            Logger.error("request " + request.getURI() + ": " + e);
            return null;
        } finally {
            // Closes the content stream on every path, including after exceptions.
            IoUtils.closeQuietly(in);
        }
    }

    private static JSONObject toJson(String text) {
        // Null text and empty text both give null without logging.
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            // Text that does not parse is logged in full and gives null.
            Logger.error("not json: " + text);
            return null;
        }
    }

    /** Reads the stream to its end as UTF-8 text. */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the whole reply, so all of it is held in memory.
        IoUtils.copy(in, out);
        return out.toString("UTF-8");
    }

    /**
     * GETs url and hands the body stream to the listener (onStream with the declared length),
     * or the status to onResult when it is not 200; onFinish always follows.
     */
    public static void fetch(String url, ResponseListener listener) {
        HttpURLConnection conn = null;
        try {
            // Bypasses HttpClientProvider and adds no common parameters unless url already
            // contains them.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int status = conn.getResponseCode();
            if (status == 200) {
                InputStream in = conn.getInputStream();
                try {
                    // getContentLength is -1 when the server sent no length. The stream is closed
                    // after onStream returns or throws.
                    listener.onStream(in, conn.getContentLength());
                } finally {
                    IoUtils.closeQuietly(in);
                }
            } else {
                // A non-200 status reaches onResult with a null body and false.
                listener.onResult(null, status, false);
            }
        } catch (IOException e) {
            Logger.error("fetch " + url + ": " + e);
            // -1 marks a connection or read failure, as opposed to an HTTP status.
            listener.onResult(null, -1, false);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Runs after onStream or onResult, and also when another exception propagates, so
            // onFinish is always the last call.
            listener.onFinish();
        }
    }

    /**
     * Downloads url into dest (through a temporary file, so dest is whole or absent). True when
     * dest was written. Every caller passes a null listener.
     */
    public static boolean downloadFile(String url, File dest, ResponseListener listener) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        // The temporary file sits next to dest; for example, game.apk downloads into game.apk.tmp.
        File tmp = new File(dest.getPath() + ".tmp");
        try {
            // Creates any missing parent folders first, because the temporary file is opened in
            // the same folder.
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // A non-200 status returns before the temporary file is created.
            if (conn.getResponseCode() != 200) {
                return false;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            IoUtils.copy(in, out);
            // Closed explicitly so all data is written before the rename. out is then set to null
            // so the finally block does not close it again.
            out.close();
            out = null;
            // dest appears only through this rename; if the rename fails, the method returns
            // false.
            return tmp.renameTo(dest);
        } catch (IOException e) {
            Logger.error("download " + url + ": " + e);
            return false;
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            // Removes a partial or failed temporary file. After a successful rename the file no
            // longer exists, and this does nothing.
            tmp.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
