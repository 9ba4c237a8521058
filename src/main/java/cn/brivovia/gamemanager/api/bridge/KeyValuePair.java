/*
 * Plain mutable holder for one string key and its string value.
 */
package cn.brivovia.gamemanager.api.bridge;

public class KeyValuePair {

	public String key;

	public String value;
}
