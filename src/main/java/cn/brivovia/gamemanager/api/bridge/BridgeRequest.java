/*
 * Parses a JSON bridge request string into a target class name (key "clz"), a method name and an
 * optional args object, exposed through getters.
 */
package cn.brivovia.gamemanager.api.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @解析jsBridge请求
 */ 
public class BridgeRequest {
	private String clazz;
	private String method;
	private JSONObject args;
	
	public String getClazz() {
		return clazz;
	}

	public String getMethod() {
		return method;
	}
	
	public JSONObject getArgs() {
		return args;
	}

	/**
	 * On malformed JSON or a missing clz or method key, the exception is printed and swallowed, so
	 * fields not yet set stay null; args stays null when absent.
	 */
	public BridgeRequest(String requestString) {
		
		try {
			JSONObject request = new JSONObject(requestString);
			this.clazz = request.get("clz").toString();
			this.method = request.get("method").toString();
			if (request.has("args")) {
				this.args = request.getJSONObject("args");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
