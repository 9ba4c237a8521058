/*
 * Runs a bridged XHR request on a worker thread and makes up to three attempts. A non-200 status
 * is retried at once. An exception is retried after a 3-second sleep. The error is reported only
 * when the third attempt fails. A successful body may be stored in the shared TimedCache before it
 * is sent back. The outer finally frees the request through XMLHttpRequestDispatcher whether the
 * loop succeeded, failed or was aborted.
 */
package cn.brivovia.gamemanager.api.bridge.xhr;

import android.os.SystemClock;
import android.webkit.WebView;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.core.http.HttpClientProvider;
import cn.brivovia.gamemanager.common.cache.TimedCache;
import cn.brivovia.gamemanager.util.IoUtils;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * ajax xhr request task
 */
class XhrRequestTask implements Runnable {
    final int maxAge;
    final WebView webView;
    /**
     * When null, the response is not cached.
     */
    final String cacheKey;
    final TimedCache cache;
    final XhrRequest request;

    XhrRequestTask(XhrRequest request, WebView webView, String cacheKey,
                   TimedCache cache, int maxAge) {
        this.request = request;
        this.webView = webView;
        this.cacheKey = cacheKey;
        this.cache = cache;
        this.maxAge = maxAge;
    }

    public void run() {
        int statusCode;
        String reasonPhrase = null;
        HttpResponse response;
        StatusLine statusLine;

        try {
            // The URL is captured once, so each attempt rebuilds its request URL from the same
            // starting value rather than from the previous attempt's rewritten URI.
            String url = request.request.getURI().toString();
            // The counter is pre-incremented in the loop test, so attempts are numbered 1 to 3 and
            // the loop ends when it reaches 4.
            int retryCount = 0; // 超过3次搞不定，就忽略了
            request_start:
            while (++retryCount <= 3) {
                // This is checked at the start of every attempt, including the one after an
                // abort-triggered continue.
                if (request.aborted) {
                    return;
                }

                InputStream inputStream = null;
                HttpEntity entity = null;
                try {
                    String requestUrl = url;
                    if (url.startsWith("http")) {
                        // Absolute http/https URLs pass through ApiUrls.buildUrl with the
                        // WebView's context; relative URLs are used unchanged.
                        requestUrl = ApiUrls.buildUrl(webView.getContext(), url).toString();
                    }

                    URI uri = new URI(requestUrl);

                    request.request.setURI(uri);

                    response = HttpClientProvider.getClient().execute(request.request);
                    statusLine = response.getStatusLine();
                    // On a non-200 status, attempts 1 and 2 retry without sleeping. Only the third
                    // non-200 status sends that status and reason to the page.
                    if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                        // The finally below consumes its body, which releases the connection.
                        entity = response.getEntity();
                        // 返回非200时重试，第3次仍失败则返回错误
                        if (retryCount == 3) {
                            request.sendError(webView, statusLine.getStatusCode(),
                                    statusLine.getReasonPhrase());
                            return;
                        }
                        continue;
                    }
                    request.ignoreResponse(response);
                    request.sendHeaders(webView, response, statusLine);
                    entity = response.getEntity();
                    inputStream = entity.getContent();

                    String content = request.readStream(inputStream);
                    Logger.debug(">>>> XHR READ content length: " + content.length());

                    // Only non-empty content is cached, with maxAge passed through to TimedCache.
                    // The response is then sent whether or not it was cached.
                    if (cacheKey != null && content.length() > 0) {
                        cache.put(cacheKey, content, maxAge);
                    }
                    reasonPhrase = statusLine.getReasonPhrase();
                    statusCode = statusLine.getStatusCode();

                    request.sendResponse(webView, statusCode, reasonPhrase,
                            content, false);
                    break request_start;

                } catch (Exception e) {
                    e.printStackTrace();
                    // After an abort, the sleep and the error are skipped. If the abort happens on
                    // attempt 3, the counter reaches 4 and the loop ends with no callback.
                    if (request.request.isAborted()) {
                        continue request_start; // 已经中断对象了
                    }

                    // For example, attempt 1 throws and sleeps 3 s, attempt 2 throws and sleeps 3
                    // s, and attempt 3 throws and sends 500 with the message. That is at most 6 s
                    // of waiting.
                    if (retryCount < 3) {
                        // 小于3次，3秒后再试
                        SystemClock.sleep(3000);
                    } else {
                        request.sendError(webView, HttpStatus.SC_INTERNAL_SERVER_ERROR,
                                e.getMessage());
                    }
                } finally {
                    IoUtils.closeQuietly(inputStream);
                    request.consumeEntity(entity);
                }
            }

        } finally {
            // 释放内存
            XMLHttpRequestDispatcher.freeXMLHttpRequestObject(webView, request.id);
        }
    }
}
