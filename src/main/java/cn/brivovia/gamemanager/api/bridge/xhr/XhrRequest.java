/*
 * Native side of a script XMLHttpRequest. open builds a GET, POST or HEAD request, and send serves
 * it from the timed cache, from a local file, or through a pool task. Results go back to the page
 * as JSON passed to XMLHttpRequest.setProperties, each payload carrying id, and finished paths
 * free the dispatcher entry for that id. open must run before setHeader, send or abort, which use
 * request. readyState goes from 0 to 1 on send and to 4 once a response or error is sent.
 */
package cn.brivovia.gamemanager.api.bridge.xhr;

import android.webkit.WebView;

import cn.brivovia.gamemanager.api.bridge.JsBridgeHelper;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.common.cache.TimedCache;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.util.IoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class XhrRequest {
    /**
     * One pool of three threads is shared by all instances for network, POST and asynchronous file
     * work.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private int readyState = 0;
    private String charset;

    private String url;
    private boolean async;
    /**
     * Identifies this request to the page and to XMLHttpRequestDispatcher; every payload includes
     * it.
     */
    int id;
    /**
     * Set by abort. Once it is true, send does not start the network task and sendResponse sends
     * nothing.
     */
    boolean aborted;
    /**
     * Stays null when open was given an unsupported method; send then only frees the dispatcher
     * entry.
     */
    HttpRequestBase request;

    /**
     * requestUrl is kept as the cache key, while the url given to open builds the actual request.
     */
    public XhrRequest(int id, String requestUrl) {
        this.id = id;
        this.url=requestUrl;

    }

    /**
     * Headers are set only when createRequest produced a request; a null userAgent, referer or
     * cookie leaves that header unset.
     */
    public void open(WebView webview, String method, String url, boolean isAsynchronous, String userAgent, String referer, String cookie) {
        async = isAsynchronous;
        createRequest(webview, method, url);

        if(request != null) {
            if(userAgent!=null)
                request.setHeader("User-Agent", userAgent);
            if(referer!=null)
                request.setHeader("Referer", referer);
            if(cookie!=null)
                request.setHeader("Cookie", cookie);
        }
    }

    private void createRequest(WebView webview, String method, String url) {
        // The url is escaped by IoUtils.escapeUrl before parsing. Method matching ignores case, so
        // post works like POST.
        URI uri = URI.create(IoUtils.escapeUrl(url));

        if ("GET".equalsIgnoreCase(method)) {
            request = new HttpGet(uri);
        } else if ("POST".equalsIgnoreCase(method)) {
            request = new HttpPost(uri);
        } else if ("HEAD".equalsIgnoreCase(method)) {
            request = new HttpHead(uri);
        } else {
            // Any other method answers the page at once with status 405 and frees the entry,
            // leaving request null.
            sendError(webview, 405, "Method Not Allowed");
        }
    }

    /**
     * Reports a finished request with the given status and no responseText. The entry is freed in
     * finally even if building the JSON fails, and readyState becomes 4 afterwards.
     */
    void sendError(WebView webview, int status, String statusText) {
        JSONObject args = new JSONObject();
        try {
            args.put("id", id);
            args.put("readyState", 4);
            args.put("status", status);
            args.put("statusText", statusText);
            sendProperties(webview, args.toString(), false);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } finally{
        	XMLHttpRequestDispatcher.freeXMLHttpRequestObject(webview, id);
        }
        readyState = 4;
    }

    public void send(WebView webview) {
        TimedCache cache = null;
        String cacheKey = null;
        readyState = 1;

        if(request != null) {
            // The cache is used only when the jycache-time header parsed to a positive number; the
            // key is the url from the constructor.
            int cacheTime = getCacheTime();
            if(cacheTime > 0) {
                cacheKey = url ;
                cache = BrivoViaClientApplication.getInstance().getTimedCache();
                String data = cache.get(cacheKey);
                if(data != null) {
                    Logger.info(">>>> XHR send, match cache");
                    try {
                        // A cache hit answers with 200 and the cached text, then returns. If
                        // sending throws, execution falls through and the request is performed
                        // normally.
                        sendResponse(webview, 200, "OK", data, true);
                        XMLHttpRequestDispatcher.freeXMLHttpRequestObject(webview, id);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            boolean onHttpPage = false, onFilePage = false;
            // scheme is read before resolution, so for a relative URL it stays null even after the
            // page URL is applied below.
            String scheme = request.getURI().getScheme();
            String pageUrl = webview.getUrl();
            if(scheme == null && pageUrl.startsWith("http")) {
                onHttpPage = true;
            }
            if(scheme == null && pageUrl.startsWith("file")) {
                onFilePage = true;
            }
            // a URL without scheme is resolved against the page URL
            if(onHttpPage || onFilePage) {
                try {
                    URI pageUri = new URI(pageUrl);
                    request.setURI(pageUri.resolve(request.getURI()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // file: URLs, and relative URLs on a file page, are read locally. The async branch
            // runs SendFromFileTask on the pool, which passes false to sendFromFile, while the
            // synchronous branch passes true. Both return here, and sendFromFile frees the entry.
            if("file".equals(scheme) || onFilePage) {
                if(async) {
                    executor.execute(new SendFromFileTask(this, cacheKey, cache, cacheTime, webview));
                    return;
                } else {
                    sendFromFile(cacheKey, cache, cacheTime, webview, true);
                    return;
                }
            } else {
                // For network URLs, an already aborted request is freed without being sent;
                // otherwise XhrRequestTask performs the fetch on the pool.
                if(aborted) {
                	XMLHttpRequestDispatcher.freeXMLHttpRequestObject(webview, id);
                } else {
                    executor.execute(new XhrRequestTask(this, webview, cacheKey, cache, cacheTime));
                }
            }
        } else {
            XMLHttpRequestDispatcher.freeXMLHttpRequestObject(webview, id);
        }
    }

    /**
     * The URI path is mapped through the local file manager and read line by line. readLine drops
     * line terminators and one \n is appended after each line, so CRLF text comes back with LF and
     * any non-empty result ends in a newline.
     */
    void sendFromFile(String cacheKey, TimedCache cache, int cacheTime, WebView webview, boolean async) {
        BufferedReader reader = null;
        try {
            String path = request.getURI().getPath();
            String fullPath = BrivoViaClientApplication.getInstance().getLocalFileManager().getFullPath(path);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fullPath)));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
            String data = content.toString();
            // Empty content is never cached; non-empty content is stored under cacheKey for
            // cacheTime when caching is on.
            if(cacheKey != null && data.length() > 0)
                cache.put(cacheKey, data, cacheTime);
            sendResponse(webview, 200, "OK", data, async);
        } catch (Exception e) {
            // Any failure, including a missing file, becomes status 500 with the exception
            // message.
            sendError(webview, 500, e.getMessage());
        } finally {
            // The reader is closed and the entry freed whether or not the read succeeded.
            IoUtils.closeQuietly(reader);
            XMLHttpRequestDispatcher.freeXMLHttpRequestObject(webview, id);
        }
    }
    /**
     * Reads the jycache-time request header set through setHeader. A missing or non-numeric value
     * gives 0, and send treats 0 or less as no caching.
     */
    private int getCacheTime() {
        Header header = request.getFirstHeader("jycache-time");
        if(null != header) {
            try {
                return Integer.parseInt(header.getValue());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * Only POST requests get a body, checked case-insensitively, and XhrPostTask sends the data on
     * the pool. Any other request is ignored silently.
     */
    public void sendPostData(WebView webview, String data){
        if(request != null && "POST".equals(request.getMethod().toUpperCase())) {
            executor.execute(new XhrPostTask(this, data, webview));
        }
    }

    /**
     * Nothing is sent once the request is aborted, and readyState is left unchanged in that case.
     */
    void sendResponse(WebView webview, int status, String statusText, String responseText, boolean async) throws JSONException {
        if(!aborted) {
            JSONObject args = new JSONObject();

            args.put("id", id);
            args.put("readyState", 4);
            args.put("status", status);
            args.put("statusText", statusText);
            args.put("responseText", responseText);

            sendProperties(webview, args.toString(), async);
            readyState = 4;
        }
    }

    /**
     * Decodes the whole stream with the charset found by setCharset, or UTF-8 when none was found.
     * The loop stops on the first read that returns 0 or less.
     */
    String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytesRead;
        byte[] buf = IoUtils.getBuffer();
        while ((bytesRead = in.read(buf)) > 0)
            out.write(buf, 0, bytesRead);
        return new String(out.toByteArray(), charset == null ? "UTF-8" : charset);
    }

    /**
     * Sends readyState 2 with the status and headers to the page without changing the field.
     * Headers that share a name collapse to the last value because JSONObject.put replaces it. A
     * JSON failure is rethrown unchecked.
     */
    void sendHeaders(WebView webview, HttpResponse result, StatusLine status) {
        try {
            Header[] header = result.getAllHeaders();

            JSONObject headers = new JSONObject();
            for ( Header param : header ) {
                headers.put(param.getName(), param.getValue());
            }

            JSONObject args = new JSONObject();

            args.put("id", id);
            args.put("readyState", 2);
            args.put("status", status.getStatusCode());
            args.put("statusText", status.getReasonPhrase());
            args.put("headers", headers);
            sendProperties(webview, args.toString(), false);
        } catch (JSONException e1) {
            throw new RuntimeException(e1);
        }
    }

    public void setHeader(String key, String value) {
        // A Host header from the page is dropped; other keys replace any header of the same name.
        if(!"host".equalsIgnoreCase(key)) {
            request.setHeader(key, value);
        }

    }

    /**
     * Splits on ; and = and takes the token after charset, ignoring case; for example, text/html;
     * charset=GBK gives GBK. A later charset token overrides an earlier one, and a type without
     * one leaves charset unchanged.
     */
    public void setCharset(String contentType){
        StringTokenizer st = new StringTokenizer(contentType, ";=");
        while(st.hasMoreTokens()) {
            if(st.nextToken().trim().equalsIgnoreCase("charset") && st.hasMoreTokens()){
                charset = st.nextToken().trim();
            }
        }
    }

    void ignoreResponse(HttpResponse result) {
    }

    /**
     * async is passed through unchanged to callJsFunctionWithArg.
     */
    private void sendProperties(WebView webview, String args, boolean async) {
    	JsBridgeHelper.callJsFunctionWithArg((BrowserTab)webview, "XMLHttpRequest.setProperties", args, async);
    }

    /** Reads off what is left of the body and closes it, which releases the connection. */
    void consumeEntity(HttpEntity entity) {
        // An IOException while consuming is logged, not thrown.
        if( entity != null ) {
            try {
                EntityUtils.consume(entity);
            } catch (IOException ex) {
                Logger.error(ex.toString());
            }
        }
    }

    /**
     * Marks the request aborted first, so send and sendResponse see it. The HTTP request itself is
     * aborted only if readyState is not 4 and it is not already aborted.
     */
    public synchronized void abort() {
        aborted = true;
        if(readyState != 4 && !request.isAborted()) {
            request.abort();
        }
    }
}
