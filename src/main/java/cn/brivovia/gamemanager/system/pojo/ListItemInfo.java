package cn.brivovia.gamemanager.system.pojo;

/**
 * Plain bean holding name, count, offset and url. No value is checked, so count and offset accept
 * any int, including negatives. As a package-query item (GameQueryService) it holds an installed
 * package's name, version code, game id and channel.
 */
public class ListItemInfo {
	
	private String name;
	
	private int count;
	
	private int offset;
	
	private String url;

	private String pkgName;

	private int versionCode;

	private int gameId;

	private String channel;
	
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
	
	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

}
