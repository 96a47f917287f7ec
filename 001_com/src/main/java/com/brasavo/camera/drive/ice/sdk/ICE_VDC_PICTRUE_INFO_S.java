package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * 识别结果
 * @param s32EventCode EVENT_CODE_TYP
 * @param s32LandId 是否人脸左右标志,0表示非人脸或者检测不到左右标志默认左脸
 * @param cFileName 特征值/图片二进制数据
 * @param pstVbrResult 识别结果
 */
@Structure.FieldOrder({"s32EventCode", "s32LandId", "cFileName", "pstVbrResult"})
public class ICE_VDC_PICTRUE_INFO_S extends Structure {
	/** C type : char[124] */
	public byte[] cFileName = new byte[124];
	public int s32EventCode;
	public int s32LandId;
	/** C type : VBR_RESULT_S* */
	public ICE_VBR_RESULT_S.ByReference pstVbrResult;
	public ICE_VDC_PICTRUE_INFO_S() {
		super();
		initFieldOrder();
	}
	
	/**
	 * Wraps memory that already exists at peer, typically memory handed to a callback. Fields are
	 * not read from it until read() is called.
	 */
	public ICE_VDC_PICTRUE_INFO_S(Pointer peer) {
		super(peer);
		initFieldOrder();
	}
	
	protected void initFieldOrder() {
		// This order differs from the declaration order of the Java fields. Native layout follows
		// this list, so the two ints come before cFileName.
	}
	/**
	 * class by reference object
	 *
	 */
	public static class ByReference extends ICE_VDC_PICTRUE_INFO_S implements Structure.ByReference {
		
	}
	
	/**
	 * class by value object
	 *
	 */
	public static class ByValue extends ICE_VDC_PICTRUE_INFO_S implements Structure.ByValue {
		
	}
}
