/*
 * Reads a text file under the web root for the page. It joins the request path to getWebRootPath
 * and rejects anything that resolves outside that root. It then reads the file through
 * CachedFileReader with the requested encoding and returns the text, or an error message, via
 * sendCallback.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.api.bridge.filecache.CachedFileReader;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.browser.BrowserTab;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class ReadFileTask implements Runnable {

	final WebView webView;

	final JSONObject params;

	ReadFileTask(JSONObject args, WebView wv) {
		params = args;
		webView = wv;
	}

	public void run() {
		boolean success = true;
		String consoleMsg = "";
		String callbackId = null;
		String data = null;
		try {
			callbackId = params.getString("callbackId");
			BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
			String path = params.getString("path");
			String basePath = app.getWebRootPath();
			String fullPath = basePath + path;
			String encoding = params.getString("encoding");
			// A null result from the reader is reported as file not found.
			if (isWithinBase(basePath, fullPath)) {
				data = CachedFileReader.readFile(fullPath, encoding);
				if (data == null) {
					consoleMsg = "file not found";
					success = false;
				} else {
					// Each match of SINGLE_QUOTE_PATTERN is replaced by a backslash followed by a
					// single quote before the text is handed to sendCallback.
					data = BrivoViaClientJSBridge.SINGLE_QUOTE_PATTERN.matcher(data).replaceAll("\\\'");
				}
			} else {
				consoleMsg = "invalid path";
				success = false;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			consoleMsg = e.getMessage();
			success = false;
		}
		BrivoViaClientJSBridge.sendCallback((BrowserTab)webView, callbackId, success, consoleMsg, data);
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symlinks. The base gets a trailing
	 * separator before the prefix test, so a sibling such as /web2/x is not accepted for base
	 * /web. For example, base /web and path /../etc/x resolve to /etc/x and return false. An
	 * IOException during canonicalization also returns false.
	 */
	private static boolean isWithinBase(String basePath, String fullPath) {
		try {
			String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
			String target = new File(fullPath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
