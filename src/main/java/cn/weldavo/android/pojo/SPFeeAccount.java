package cn.weldavo.android.pojo;

/**
 * A carrier billing account; spFlag is the source flag (1 China Mobile, 3 Unicom).
 */
public class SPFeeAccount {
	private String mobileNo;
	private String feePassword;
	private int spFlag;
	private String createTime;
	private int isPriority;

	public SPFeeAccount(String mobileNo, String feePassword, int spFlag) {
		this.mobileNo = mobileNo;
		this.feePassword = feePassword;
		this.spFlag = spFlag;
	}

	public SPFeeAccount(String mobileNo, String feePassword, int spFlag, String createTime, int isPriority) {
		this(mobileNo, feePassword, spFlag);
		this.createTime = createTime;
		this.isPriority = isPriority;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public String getFeePassword() {
		return feePassword;
	}

	public int getSpFlag() {
		return spFlag;
	}
}
