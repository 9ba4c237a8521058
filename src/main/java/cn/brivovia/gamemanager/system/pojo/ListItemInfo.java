package cn.brivovia.gamemanager.system.pojo;

/**
 * Plain bean holding name, count, offset and url. No value is checked, so count and offset accept
 * any int, including negatives.
 */
public class ListItemInfo {
	
	private String name;
	
	private int count;
	
	private int offset;
	
	private String url;
	
	/**
	 * 得到名字
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置名字
	 */
	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
