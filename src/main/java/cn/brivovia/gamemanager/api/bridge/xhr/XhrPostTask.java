/*
 * Sends a bridged XHR as a form-encoded POST on a worker thread and reports the outcome to the
 * WebView through the XhrRequest. The body is attached as a UTF-8 entity and the request runs once
 * with the shared HTTP client, with no retry. A 200 response delivers headers and then the
 * content. Any other status, or any exception, becomes an error callback. The finally block runs
 * on every path: it closes the stream, consumes the entity and passes the request id to
 * XMLHttpRequestDispatcher.freeXMLHttpRequestObject.
 */
package cn.brivovia.gamemanager.api.bridge.xhr;

import android.webkit.WebView;

import cn.brivovia.gamemanager.core.http.HttpClientProvider;
import cn.brivovia.gamemanager.util.IoUtils;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

class XhrPostTask implements Runnable {
    final String body;
    final WebView webView;
    final XhrRequest request;

    XhrPostTask(XhrRequest request, String body, WebView webView) {
        this.request = request;
        this.body = body;
        this.webView = webView;
    }

    @Override
    public void run() {
        InputStream inputStream = null;
        HttpEntity entity = null;

        int statusCode;
        String reasonPhrase = null;
        HttpResponse response;
        StatusLine statusLine;

        try {
            // The following cast requires request.request to be an HttpPost; any other type throws
            // ClassCastException, which the catch reports as status 500.
            StringEntity postEntity = new StringEntity(body, "UTF-8");
            postEntity.setContentType("application/x-www-form-urlencoded");
            ((HttpPost) request.request).setEntity(postEntity);

            response = HttpClientProvider.getClient().execute(request.request);
            statusLine = response.getStatusLine();
            // Non-200 is reported as-is with no retry; the finally block still runs and consumes
            // its body, which releases the connection.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                entity = response.getEntity();
                request.sendError(webView, statusLine.getStatusCode(), statusLine.getReasonPhrase());
                return;
            }

            // Headers go out before the body is read, so if reading the content throws, the page
            // has already received headers and then gets the 500 error.
            request.sendHeaders(webView, response, statusLine);

            entity = response.getEntity();
            inputStream = entity.getContent();

            String content = request.readStream(inputStream);
            reasonPhrase = statusLine.getReasonPhrase();
            statusCode = statusLine.getStatusCode();

            request.sendResponse(webView, statusCode, reasonPhrase,
                    content, false);

        } catch (Exception e) {
            // An aborted request gets no callback. Every other exception is reported as 500 with
            // its message, which may be null.
            e.printStackTrace();
            // 已经中断对象了 , 直接返回
            if (request.request.isAborted()) {
                return;
            }

            request.sendError(webView, HttpStatus.SC_INTERNAL_SERVER_ERROR,
                    e.getMessage());
        } finally {
            IoUtils.closeQuietly(inputStream);
            request.consumeEntity(entity);
            XMLHttpRequestDispatcher.freeXMLHttpRequestObject(webView, request.id);
        }
    }
}
