/*
 * Records a client host's number, its signed-in user code and name, a duty number, a signature and
 * a timeout value, as plain properties.
 */
package com.brasavo.carpark.vo;

public class ClientHost {
	private String hostNo;
	private String userCode;
	private String userName;
	private String dutyNo;
	private String sign;
	/**
	 * timeount is a Long and may be null. Its accessors keep this spelling, so property-name
	 * mapping must use getTimeount and setTimeount.
	 */
	private Long timeount;

	public String getHostNo() {
		return hostNo;
	}

	public void setHostNo(String hostNo) {
		this.hostNo = hostNo;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDutyNo() {
		return dutyNo;
	}

	public void setDutyNo(String dutyNo) {
		this.dutyNo = dutyNo;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public Long getTimeount() {
		return timeount;
	}

	public void setTimeount(Long timeount) {
		this.timeount = timeount;
	}

	@Override
	public String toString() {
		// toString prints every field except sign, so the signature never appears in text built
		// from it, such as log lines.
		StringBuilder builder = new StringBuilder();
		builder.append("ClientHost [hostNo=");
		builder.append(hostNo);
		builder.append(", userCode=");
		builder.append(userCode);
		builder.append(", userName=");
		builder.append(userName);
		builder.append(", dutyNo=");
		builder.append(dutyNo);
		builder.append(", timeount=");
		builder.append(timeount);
		builder.append("]");
		return builder.toString();
	}

}
