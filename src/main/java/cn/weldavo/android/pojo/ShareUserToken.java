package cn.weldavo.android.pojo;

/**
 * An access token of a sharing site (share_to names the site).
 */
public class ShareUserToken {
	private String shareTo;
	private String accessToken;
	private String expiresIn;
	private String refreshToken;
	private String createTime;

	public String getShareTo() {
		return shareTo;
	}

	public void setShareTo(String shareTo) {
		this.shareTo = shareTo;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
