package com.brasavo.carpark.gui.login;

/**
 * The card holder that a pass session carries (PassSession.SESSION_USER) while a scan payment
 * of an ISO card waits for its result: the card and the terminal it was read on.
 */
public class RegisteUser {

	/**
	 * ISO卡号
	 */
	private String isoCardNo;
	/**
	 * 主机终端编码
	 */
	private String masterMacCode;
	/**
	 * 主机终端号
	 */
	private String masterMacNo;
	private String userCode;

	public String getIsoCardNo() {
		return isoCardNo;
	}

	public void setIsoCardNo(String isoCardNo) {
		this.isoCardNo = isoCardNo;
	}

	public String getMasterMacCode() {
		return masterMacCode;
	}

	public void setMasterMacCode(String masterMacCode) {
		this.masterMacCode = masterMacCode;
	}

	public String getMasterMacNo() {
		return masterMacNo;
	}

	public void setMasterMacNo(String masterMacNo) {
		this.masterMacNo = masterMacNo;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
}
