/*
 * Reads a response body of known length as text and parses it as an integer into result[0]. The
 * caller passes a one-element array to receive the value. The other two callbacks do nothing.
 */
package cn.brivovia.gamemanager.app;

import cn.brivovia.gamemanager.core.request.ResponseListener;

import java.io.InputStream;

class IntegerResponseReader implements ResponseListener {
    final BrivoViaClientApplication application;
    final int[] result;

    IntegerResponseReader(BrivoViaClientApplication application, int[] result) {
        this.application = application;
        this.result = result;
    }

    @Override
    public void onResult(String response, int statusCode, boolean fromCache) {
    }

    @Override
    public void onStream(InputStream inputStream, int contentLength) {
        // The loop reads until contentLength bytes arrive or the stream ends. For example, with a
        // length of 4, a read of 3 leaves 1 remaining for the next read.
        byte[] bytes = new byte[contentLength];
        int offset = 0;
        int remain = contentLength;
        try {
            int readCount;
            while (remain > 0) {
                readCount = inputStream.read(bytes, offset, remain);
                if (readCount == -1)
                    break;
                offset += readCount;
                remain = contentLength - offset;
            }
            String value = new String(bytes, "utf-8");
            // CR and LF are stripped, so "42\r\n" yields 42. If the bytes do not parse as an
            // integer, the exception is caught and result[0] keeps its previous value.
            result[0] = Integer.parseInt(value.replaceAll("[\r\n]", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinish() {
    }
}
