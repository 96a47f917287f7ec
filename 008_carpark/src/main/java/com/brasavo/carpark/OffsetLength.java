/*
 * Offset-and-length page descriptor, with a helper that splits a total count into consecutive
 * pages.
 */
package com.brasavo.carpark;

import java.util.ArrayList;
import java.util.List;

/**
 * 偏移分页
 */
public class OffsetLength {
	
	private int offset;
	private int length;
	
	public OffsetLength() {
		
	}
	
	public OffsetLength(int offset,int length) {
		this.offset = offset;
		this.length = length;
	}

	/**
	 * 偏移量
	 * @return
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * 偏移量
	 * @param offset
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * 分页大小
	 * @return
	 */
	public int getLength() {
		return length;
	}

	/**
	 * 分页大小
	 * @param length
	 */
	public void setLength(int length) {
		this.length = length;
	}
	
	/**
	 * Returns an empty list when either size is zero or negative. The page count rounds up, and
	 * only the last page can be shorter than pageSize. For example, totalSize 25 and pageSize 10
	 * give (0,10), (10,10) and (20,5).
	 */
	public static List<OffsetLength> getPaginationList(int totalSize,int pageSize){
		if(pageSize <=0 || totalSize <= 0){
			return new ArrayList<>(0);
		}
		int totalPage = (totalSize % pageSize == 0) ? (totalSize / pageSize) : ((totalSize / pageSize) + 1);
		List<OffsetLength> list = new ArrayList<>(totalPage);
		int offset = 0;
		for(int i = 0;i < totalPage;i++){
			offset = pageSize * i;
			int tempOffset = offset + pageSize;
			int length = (tempOffset > totalSize) ? (totalSize - offset) : pageSize;
			list.add(new OffsetLength(offset, length));
		}
		return list;
	}
	
}
