package com.brasavo.carpark.equipment.driver;

import java.util.List;

/**
 * An event that a ZS recognition camera pushes as JSON (read with Gson, so the field names are
 * the JSON keys): its results, the ids of the full and small images that follow the JSON in the
 * packet, and the device's rule.
 */
public class ZSRGEvent {

	/**
	 * 事件唯一标识
	 */
	private String uid;
	private List<Result> results;
	private List<Image> full_image;
	private List<Image> small_image;
	private DeviceInfo device_info;

	public String getUid() {
		return uid;
	}

	public List<Result> getResults() {
		return results;
	}

	public List<Image> getFull_image() {
		return full_image;
	}

	public List<Image> getSmall_image() {
		return small_image;
	}

	public DeviceInfo getDevice_info() {
		return device_info;
	}

	/**
	 * 图片编号, matched with the image blocks of the packet
	 */
	public static class Image {
		private Long full_image_id;
		private Long small_image_id;

		public Long getFull_image_id() {
			return full_image_id;
		}

		public Long getSmall_image_id() {
			return small_image_id;
		}
	}

	/**
	 * 识别结果
	 */
	public static class Result {
		private Long result_id;
		private Long group_id;
		private Integer event_type;
		private String time;
		private PlateResult plate_result;

		public Long getResult_id() {
			return result_id;
		}

		public Long getGroup_id() {
			return group_id;
		}

		public Integer getEvent_type() {
			return event_type;
		}

		public String getTime() {
			return time;
		}

		public PlateResult getPlate_result() {
			return plate_result;
		}
	}

	/**
	 * 车牌识别结果; color, number and type are Base64 of UTF-8 text
	 */
	public static class PlateResult {
		private String color_type;
		private String license;
		private String type;
		private Integer confidence;
		private Integer plate_true_width;

		public String getColor_type() {
			return color_type;
		}

		public String getLicense() {
			return license;
		}

		public String getType() {
			return type;
		}

		public Integer getConfidence() {
			return confidence;
		}

		public Integer getPlate_true_width() {
			return plate_true_width;
		}
	}

	public static class DeviceInfo {
		/**
		 * 规则编号
		 */
		private Integer rule_id;

		public Integer getRule_id() {
			return rule_id;
		}
	}
}
