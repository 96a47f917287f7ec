/*
 * Listener contract notified of a recharge through an immutable RechargeEvent, and of a cancelled
 * scan-code payment by its order number.
 */
package com.brasavo.carpark;

import java.math.BigDecimal;

public interface RechargeListener {
	/**
	 * Value object whose six fields are set only in the constructor and have no setters; every
	 * field except payMethod may be null.
	 */
	public static class RechargeEvent {
		private String passport_number;
		private Integer medium_type;
		private String plateNumber;
		private BigDecimal paid_amount;
		private int payMethod;
		private String orderNumber;

		public RechargeEvent(String passport_number, Integer medium_type,
				String plateNumber, BigDecimal paid_amount, int payMethod,
				String orderNumber) {
			super();
			this.passport_number = passport_number;
			this.medium_type = medium_type;
			this.plateNumber = plateNumber;
			this.paid_amount = paid_amount;
			this.payMethod = payMethod;
			this.orderNumber = orderNumber;
		}

		public String getPassport_number() {
			return passport_number;
		}

		public Integer getMedium_type() {
			return medium_type;
		}

		public String getPlateNumber() {
			return plateNumber;
		}

		public BigDecimal getPaid_amount() {
			return paid_amount;
		}

		public int getPayMethod() {
			return payMethod;
		}

		public String getOrderNumber() {
			return orderNumber;
		}

		@Override
		public int hashCode() {
			// Combines the same six fields that equals compares, using a multiplier of 31 and 0
			// for nulls, so equal events always hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((medium_type == null) ? 0 : medium_type.hashCode());
			result = prime * result
					+ ((orderNumber == null) ? 0 : orderNumber.hashCode());
			result = prime * result
					+ ((paid_amount == null) ? 0 : paid_amount.hashCode());
			result = prime
					* result
					+ ((passport_number == null) ? 0 : passport_number
							.hashCode());
			result = prime * result + payMethod;
			result = prime * result
					+ ((plateNumber == null) ? 0 : plateNumber.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RechargeEvent other = (RechargeEvent) obj;
			if (medium_type == null) {
				if (other.medium_type != null)
					return false;
			} else if (!medium_type.equals(other.medium_type))
				return false;
			if (orderNumber == null) {
				if (other.orderNumber != null)
					return false;
			} else if (!orderNumber.equals(other.orderNumber))
				return false;
			if (paid_amount == null) {
				if (other.paid_amount != null)
					return false;
			} else if (!paid_amount.equals(other.paid_amount))
				return false;
			if (passport_number == null) {
				if (other.passport_number != null)
					return false;
			} else if (!passport_number.equals(other.passport_number))
				return false;
			if (payMethod != other.payMethod)
				return false;
			if (plateNumber == null) {
				if (other.plateNumber != null)
					return false;
			} else if (!plateNumber.equals(other.plateNumber))
				return false;
			return true;
		}

	}

	void onRecharge(RechargeEvent ev);

	void onScanCodePayCanncel(String orderNumber);

}
