/*
 * Holds the data for one imported entry (plate, entry time, car type, entry channel and entry
 * areas) and renders it as one readable line through toString.
 */
package com.brasavo.carpark.vo;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImportEnterPassVo {
	private String plateNumber;
	private Date enterTime;
	private CarparkCarType carType;
	private CarparkChannel enterChannel;
	private List<CarparkArea> enterAreaList;

	public String getPlateNumber() {
		return plateNumber;
	}

	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}

	public Date getEnterTime() {
		return enterTime;
	}

	public void setEnterTime(Date enterTime) {
		this.enterTime = enterTime;
	}

	public CarparkCarType getCarType() {
		return carType;
	}

	public void setCarType(CarparkCarType carType) {
		this.carType = carType;
	}

	public CarparkChannel getEnterChannel() {
		return enterChannel;
	}

	public void setEnterChannel(CarparkChannel enterChannel) {
		this.enterChannel = enterChannel;
	}

	public List<CarparkArea> getEnterAreaList() {
		return enterAreaList;
	}

	public void setEnterAreaList(List<CarparkArea> enterAreaList) {
		this.enterAreaList = enterAreaList;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ImportEnterPassVo {plateNumber=").append(plateNumber).append(", enterTime=")
				.append(enterTime == null ? "null" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(enterTime))
				.append(", carType=").append(carType == null ? "null" : carType.getCar_type_name()).append(", enterChannel=")
				.append(enterChannel == null ? "null" : enterChannel.getChannel_name()).append(", enterAreaList=");
		// Three cases: a null list prints null, an empty list prints [], and otherwise the area
		// names appear inside brackets.
		if (enterAreaList == null) {
			b.append("null");
		} else if (!enterAreaList.isEmpty()) {
			b.append('[');
			int ist = 0;
			for (CarparkArea a : enterAreaList) {
				if (ist > 0) {
					// U+3001, the ideographic comma, is written only before the second and later
					// items, so areas named North and South give [North、South].
					b.append('\u3001');
				}
				// A null element inside the list prints as null instead of throwing.
				if (a == null) {
					b.append("null");
				} else {
					b.append(a.getArea_name());
				}
				ist++;
			}
			b.append(']');
		} else {
			b.append("[]");
		}
		b.append("}");
		return b.toString();
	}

}
