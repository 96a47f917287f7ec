package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.vo.PlateEntry;
import com.brasavo.framework.OperationFuture;

import java.util.Collection;

/**
 * 车牌识别相机
 */
public interface PlateRegCameraAction extends CameraAction {
	/**
	 * 是否支持白名单
	 * @return
	 */
    boolean isSupportWhiteList();
    /**
     * 是否支持黑名单
     * @return
     */
    boolean isSupportBlackList();
    /**
     * 同步所有白名单和黑名单车牌
     * @param allWhite 当前服务器保存的全部白名单车牌，不包括黑名单中
     * @param allBlack 当前服务器保存的全部黑名单车牌，不包括白名单中
     * @param importListener 网络或程序错误导致同步。通常的错误已经进行了重试。如果仍然出错，则会进行该回调将错误抛出。
     * @throws Exception
     */
    void downlodAllWhiteBlackList(Collection<PlateEntry> allWhite, Collection<PlateEntry> allBlack, ImportPlateCallback importListener) throws Exception;
    /**
     * 手动触发识别
     * @return 请用try，最好包在try种
     */
    OperationFuture<Integer> triggerRegPlate();
    
	/**
	 * 车牌识别回调
	 */
	interface ImportPlateCallback {
		/**
		 * 当开始下载
		 * @param taskId
		 */
		void onStartDownlod(String taskId);
		/**
		 * 下载白名单和黑名单结束后，通知
		 * @param taskId
		 * @param allWhite 当前最新的全部白名单车牌，不包括黑名单中
		 * @param allBlack 当前最新的全部黑名单车牌，不包括白名单中
		 * @param noBlackAndWhiteDownAdds 白名单，没有出现在黑名单中的新增白名单
		 * @param deleteWhiteValues 白名单，需要从服务端删除的数据
		 * @param noWhiteAndBlackDownAdds 黑名单，没有出现在白名单中的新增黑名单
		 * @param deleteBlackValues 黑名单，需要从服务端删除的数据
		 */
		void onFinishDownlod(String taskId, Collection<PlateEntry> allWhite, Collection<PlateEntry> allBlack,
				Collection<PlateEntry> noBlackAndWhiteDownAdds, Collection<PlateEntry> deleteWhiteValues, Collection<PlateEntry> noWhiteAndBlackDownAdds, Collection<PlateEntry> deleteBlackValues);
		/**
		 * 下载白名单和黑名单结过程中，出现异常
		 * @param taskId
		 * @param exception
		 */
		void onDownlodException(String taskId, Exception exception);
		
		/**
		 * 对比白名单和黑名单结果
		 * @param taskId
		 * @param isEqual 
		 */
		void onCheck(String taskId, boolean isEqual);
		
		/**
		 * 每次批量查询操作前调用
		 * @param taskId
		 */
		void onQueryAll(String taskId);
		
		/**
		 * 每次批量查询操作后，回调，可以在此制作进度条
		 * @param taskId
		 * @param whiteAllCount 总共查询到多少个数据
		 * @param blackAllCount
		 * @param fetchWhiteTotal 总共需要查询多少白名单数据
		 * @param fetchBlackTotal
		 */
		void onQueryAllFinish(String taskId, int whiteAllCount, int blackAllCount, int fetchWhiteTotal, int fetchBlackTotal);
		
		/**
		 * 服务器数据和相机数据对比后的结果
		 * 包括实际操作的添加，删除，修改的条数，以及不固定条数的操作失败条数
		 * @param taskId
		 * @param saveWhiteIncraseCouu 白名单数据，需要添加到相机的数据条数
		 * @param saveWhiteUpdateCount 白名单数据，需要修改到相机的数据条数
		 * @param removeWhiteCount 白名单数据，需要从相机中移除的数据条数
		 * @param whiteFailCount 白名单数据，操作失败的数据条数，失败的原因主要是接口超时
		 * @param saveBlackIncraseCouu
		 * @param saveBlackUpdateCount
		 * @param removeBlackCount
		 * @param blackFailCount
		 * @param isEqual
		 */
		void onCheckReusult(String taskId, int saveWhiteIncraseCouu, int saveWhiteUpdateCount, int removeWhiteCount, int whiteFailCount, 
				int saveBlackIncraseCouu, int saveBlackUpdateCount, int removeBlackCount, int blackFailCount, boolean isEqual);
	}
	
	/**
	 * 包括采样和识别范围
	 * <pre>
	 * 四个坐标点
	 * 0   A1-------A2
	 *     |         |
	 *     |         |
	 *     A4-------A3
	 * </pre>
	 */
	class XYRegRangle {
		/** 宽度 */
		public int width;
		/** 高度 */
		public int height;
		/** 第一个点 x 坐标 */
		public int leftTopX;
		/** 第一个点 y 坐标 */
		public int leftTopY;
		/** 第二个点 x 坐标 */
		public int leftBottomX;
		/** 第二个点 y 坐标 */
		public int leftBottomY;
		/** 第三个点 x 坐标 */
		public int rightBottomX;
		/** 第三个点 y 坐标 */
		public int rightBottomY;
		/** 第四个点 x 坐标 */
		public int rightTopX;
		/** 第四个点 y 坐标 */
		public int rightTopY;
		
		/**
		 * Scales all four corner points from this frame size to the given size and returns a new
		 * object, leaving this one unchanged.
		 */
		public XYRegRangle toXYRegRangle(int width, int height) {
			XYRegRangle newXYRegRangle = new XYRegRangle();
			newXYRegRangle.width = width;
			newXYRegRangle.height = height;
			// A zero source width or height gives a ratio of 0, so every coordinate on that axis
			// becomes 0 instead of dividing by zero.
			double rx = this.width == 0 ? 0 : width / (double) this.width;
			double ry = this.height == 0 ? 0 : height / (double) this.height;
			// The int cast truncates toward zero; for example x=333 from 1000 wide to 640 wide
			// gives 333*0.64=213.12, which becomes 213.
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
			StringBuilder builder = new StringBuilder();
			builder.append("XYRegRangle [width=");
			builder.append(width);
			builder.append(", height=");
			builder.append(height);
			builder.append(", leftTopX=");
			builder.append(leftTopX);
			builder.append(", leftTopY=");
			builder.append(leftTopY);
			builder.append(", leftBottomX=");
			builder.append(leftBottomX);
			builder.append(", leftBottomY=");
			builder.append(leftBottomY);
			builder.append(", rightBottomX=");
			builder.append(rightBottomX);
			builder.append(", rightBottomY=");
			builder.append(rightBottomY);
			builder.append(", rightTopX=");
			builder.append(rightTopX);
			builder.append(", rightTopY=");
			builder.append(rightTopY);
			builder.append("]");
			return builder.toString();
		}
		
	}
}
