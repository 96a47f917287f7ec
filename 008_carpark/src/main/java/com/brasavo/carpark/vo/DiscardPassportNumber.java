/*
 * A request to discard a pass number. It holds the number, its medium type, a flag for whether
 * plate recognition was involved, and a list of per-channel entries, each with a channel number, a
 * delay in seconds and a reason.
 */
package com.brasavo.carpark.vo;

import java.util.List;

public class DiscardPassportNumber {
	private List<Chs> chsList;
	private String passportNumber;
	/**
	 * 卡类型
	 */
	private Integer mediumType;
	/**
	 * 是否用车牌识别到丢弃卡号
	 */
	private boolean plateReg;

	/**
	 * A static nested class, so channel entries can be created without an enclosing
	 * DiscardPassportNumber instance.
	 */
	public static class Chs {
		private String channelNo;
		/**
		 * 丢弃多久开启灵敏识别
		 */
		private Integer discardSec;
		private String discardReason;

		public String getChannelNo() {
			return channelNo;
		}

		public void setChannelNo(String channelNo) {
			this.channelNo = channelNo;
		}

		/**
		 * discardSec is boxed and reads as null when it was never set, so it must be checked
		 * before unboxing.
		 */
		public Integer getDiscardSec() {
			return discardSec;
		}

		public void setDiscardSec(Integer discardSec) {
			this.discardSec = discardSec;
		}

		public String getDiscardReason() {
			return discardReason;
		}

		public void setDiscardReason(String discardReason) {
			this.discardReason = discardReason;
		}

	}

	public List<Chs> getChsList() {
		return chsList;
	}

	public void setChsList(List<Chs> chsList) {
		this.chsList = chsList;
	}

	public String getPassportNumber() {
		return passportNumber;
	}

	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}

	public Integer getMediumType() {
		return mediumType;
	}

	public void setMediumType(Integer mediumType) {
		this.mediumType = mediumType;
	}

	/**
	 * plateReg is a primitive boolean, so it reads as false when never set, while the boxed fields
	 * read as null.
	 */
	public boolean isPlateReg() {
		return plateReg;
	}

	public void setPlateReg(boolean plateReg) {
		this.plateReg = plateReg;
	}

}
