/*
 * Value key built from a channel number, a passport number and a medium type, with equals and
 * hashCode over all three fields so that it can key hash-based collections. A static helper works
 * out which medium type to store in such a key from a read event, remapping one case. The fields
 * have setters, so a key changed after insertion into a hash map can no longer be found under its
 * new hash.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;

public class InvalidPassportNumberKey {
	private String channelNo;
	private String passportNumber;
	private int mediumType;

	public InvalidPassportNumberKey(String channelNo, String passportNumber, int mediumType) {
		this.channelNo = channelNo;
		this.passportNumber = passportNumber;
		this.mediumType = mediumType;
	}

	/**
	 * Returns 1 for a null event. Otherwise it returns the event's own medium type, except that
	 * type 6 becomes 7 when the detected pass event reports an OBU medium. For example, type 6
	 * with a null detected pass event stays 6.
	 */
	public static int getCacheMediumType(ReadPassportNumberEvent event) {
		if (event == null) {
			return 1;
		}
		if (event.getPassportMediumType() == 6 && event.getDetectedPassEvent() != null
				&& event.getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.OBU) {
			return 7;
		} else {
			return event.getPassportMediumType();
		}
	}

	/**
	 * @return the channelNo
	 */
	public String getChannelNo() {
		return channelNo;
	}

	/**
	 * @param channelNo
	 *            the channelNo to set
	 */
	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	/**
	 * @return the passportNumber
	 */
	public String getPassportNumber() {
		return passportNumber;
	}

	/**
	 * @param passportNumber
	 *            the passportNumber to set
	 */
	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}

	/**
	 * @return the mediumType
	 */
	public int getMediumType() {
		return mediumType;
	}

	/**
	 * @param mediumType
	 *            the mediumType to set
	 */
	public void setMediumType(int mediumType) {
		this.mediumType = mediumType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash mixes channel, medium type and passport in that order, with null strings
		// counted as 0, and uses the same fields that equals compares.
		result = prime * result + ((channelNo == null) ? 0 : channelNo.hashCode());
		result = prime * result + mediumType;
		result = prime * result + ((passportNumber == null) ? 0 : passportNumber.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means that a subclass instance never equals a plain key, even
		// when every field is identical.
		if (getClass() != obj.getClass()) {
			return false;
		}
		InvalidPassportNumberKey other = (InvalidPassportNumberKey) obj;
		// A null channel or passport number matches only another null.
		if (channelNo == null) {
			if (other.channelNo != null) {
				return false;
			}
		} else if (!channelNo.equals(other.channelNo)) {
			return false;
		}
		if (mediumType != other.mediumType) {
			return false;
		}
		if (passportNumber == null) {
			if (other.passportNumber != null) {
				return false;
			}
		} else if (!passportNumber.equals(other.passportNumber)) {
			return false;
		}
		return true;
	}

}
