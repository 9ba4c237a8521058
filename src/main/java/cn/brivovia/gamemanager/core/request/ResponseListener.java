/*
 * Callback interface with separate calls for a text result, a raw body stream and completion.
 */
package cn.brivovia.gamemanager.core.request;

import java.io.InputStream;

/**
 * Told about one server request made by ApiUrls.fetch: the body stream on success, the status
 * otherwise, and the end.
 */
public interface ResponseListener {
    void onResult(String response, int statusCode, boolean fromCache);

    void onStream(InputStream inputStream, int contentLength);

    void onFinish();
}
