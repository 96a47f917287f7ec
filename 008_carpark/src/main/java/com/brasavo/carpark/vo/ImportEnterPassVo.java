/*
 * Carries one imported vehicle entry: the plate, the entry time, the car type, the entry channel
 * and the areas entered. toString builds a log line from the names of the referenced objects
 * instead of from their own toString, so it prints readable names.
 */
package com.brasavo.carpark.vo;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/*导入入场数据*/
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
		StringBuilder builder = new StringBuilder();
		builder.append("ImportEnterPassVo {plateNumber=");
		builder.append(plateNumber);

		builder.append(", enterTime=");
		// A new SimpleDateFormat is made on each call, with the pattern year-month-day and 24-hour
		// time to the second.
		builder.append(
				enterTime == null ? "null" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(enterTime));

		builder.append(", carType=");
		builder.append(carType == null ? "null" : carType.getCar_type_name());

		builder.append(", enterChannel=");
		builder.append(enterChannel == null ? "null" : enterChannel.getChannel_name());

		builder.append(", enterAreaList=");
		// A null list prints as null and an empty list prints as [], so the two cases can be told
		// apart; a null element inside the list prints as null.
		if (enterAreaList == null) {
			builder.append("null");
		} else if (!enterAreaList.isEmpty()) {
			builder.append('[');
			int ist = 0;
			for (CarparkArea area : enterAreaList) {
				// The separator is written before every element except the first, so two areas
				// give [A, B].
				if (ist > 0)
					builder.append(", ");

				if (area == null) {
					builder.append("null");
				} else {
					builder.append(area.getArea_name());
				}
				ist++;
			}

			builder.append(']');
		} else {
			builder.append("[]");
		}

		builder.append("}");
		return builder.toString();
	}

}
