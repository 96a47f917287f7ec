/*
 * Extends the camera contract with plate-recognition features: the latest input IO values,
 * white-list and black-list support flags, a bulk list download that reports progress through
 * ImportPlateCallback, and a manual recognition trigger. XYRegRangle holds a four-corner region
 * inside a frame of width by height and can rescale it to another frame size.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.vo.PlateEntry;
import com.brasavo.framework.OperationFuture;

import java.util.Collection;

public interface PlateRegCameraAction extends CameraAction {

	public int[] getLatestInputIoValues();

	public boolean isSupportWhiteList();

	public boolean isSupportBlackList();

	/**
	 * Declared to throw Exception, besides the callback's onDownlodException method.
	 */
	public void downlodAllWhiteBlackList(Collection<PlateEntry> whiteList, Collection<PlateEntry> blackList, ImportPlateCallback callback) throws Exception;
	
	public OperationFuture<Integer> triggerRegPlate();

	/**
	 * Receives progress for downlodAllWhiteBlackList. The finish method gets separate add, remove
	 * and update collections for both the white list and the black list.
	 */
	public static interface ImportPlateCallback {

		public void onCheck(String plateNo, boolean fullPlate);

		public void onQueryAll(String cameraSerialNo);

		public void onQueryAllFinish(String cameraSerialNo, int rowCount, int canUseCount, int fullPlateCount, int notCardCount);

		public void onCheckReusult(String cameraSerialNo, int totalCount, int canUseCount, int notCardCount, int whiteCount, int blackCount, int newWhiteCount, int updateWhiteCount,
				int deleteWhiteCount, boolean fullProcess);

		public void onStartDownlod(String cameraSerialNo);

		public void onFinishDownlod(String cameraSerialNo, Collection<PlateEntry> scWhiteAddList, Collection<PlateEntry> scWhiteRemoveList, Collection<PlateEntry> scBlackAddList,
				Collection<PlateEntry> scBlackRemoveList, Collection<PlateEntry> scWhiteUpdateInfo, Collection<PlateEntry> scBlackUpdateInfo);

		public void onDownlodException(String cameraSerialNo, Exception e);

	}

	/**
	 * A region given by four corner points inside a frame of width by height; all fields are
	 * public and mutable.
	 */
	class XYRegRangle {

		/**
		 * Frame size that the corner coordinates are measured in. A zero value here makes that
		 * axis's scale factor zero.
		 */
		public int width;
		public int height;

		public int leftTopX;
		public int leftTopY;
		public int leftBottomX;
		public int leftBottomY;
		public int rightBottomX;
		public int rightBottomY;
		public int rightTopX;
		public int rightTopY;

		/**
		 * 把当前点的坐标转到 目标区域里
		 */
		public XYRegRangle toXYRegRangle(int nWidth, int nHeight) {
			XYRegRangle newXYRegRangle = new XYRegRangle();
			newXYRegRangle.width = nWidth;
			newXYRegRangle.height = nHeight;
			int w = this.width;
			int h = this.height;
			// These are per-axis scale factors. A zero source size yields 0 rather than dividing
			// by zero, so every corner on that axis collapses to 0. For example, width 1920 scaled
			// to nWidth 960 gives rx 0.5.
			double rx = w == 0 ? 0 : nWidth / (double) w;
			double ry = h == 0 ? 0 : nHeight / (double) h;

			// Each corner is scaled, then truncated toward zero by the int cast, so leftTopX 101
			// times 0.5 becomes 50. The result is a new object and this one is left unchanged.
			newXYRegRangle.leftTopX = (int) (this.leftTopX * rx);
			newXYRegRangle.leftTopY = (int) (this.leftTopY * ry);
			newXYRegRangle.leftBottomX = (int) (this.leftBottomX * rx);
			newXYRegRangle.leftBottomY = (int) (this.leftBottomY * ry);
			newXYRegRangle.rightBottomX = (int) (this.rightBottomX * rx);
			newXYRegRangle.rightBottomY = (int) (this.rightBottomY * ry);
			newXYRegRangle.rightTopX = (int) (this.rightTopX * rx);
			newXYRegRangle.rightTopY = (int) (this.rightTopY * ry);
			return newXYRegRangle;
		}

		@Override
		public String toString() {
			// Lists width, height and the eight corner coordinates in declaration order.
			StringBuilder builder = new StringBuilder();
			builder.append("XYRegRangle [width=");
			builder.append(this.width);
			builder.append(", height=");
			builder.append(this.height);
			builder.append(", leftTopX=");
			builder.append(this.leftTopX);
			builder.append(", leftTopY=");
			builder.append(this.leftTopY);
			builder.append(", leftBottomX=");
			builder.append(this.leftBottomX);
			builder.append(", leftBottomY=");
			builder.append(this.leftBottomY);
			builder.append(", rightBottomX=");
			builder.append(this.rightBottomX);
			builder.append(", rightBottomY=");
			builder.append(this.rightBottomY);
			builder.append(", rightTopX=");
			builder.append(this.rightTopX);
			builder.append(", rightTopY=");
			builder.append(this.rightTopY);
			builder.append("]");
			return builder.toString();
		}

	}

}
