package com.brasavo.carpark.gui.skin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 *皮肤组件, 提供 UI 使用的图片资源以及定制的文字信息. <br>
 *自定义皮肤时, 基本不修改代码, 只需要替换图片. <br>
 */
public interface CarparkGuiSkin {
	/**
	 * Resolves n to a resource URL under the image path, or null when none is found.
	 */
	URL getImgURL(String name);
	/**
	 * 获取一个图片的位图. 对于已经缓存过的图片, 就可以重用. <br>
	 * @param n 图片的name 比如 save.png 则 n的值 为save<br>
	 * @return  如果失败 , 返回 null
	 */
	BufferedImage getBufferedImage(String n);
	
	/**
	 * 功能类同getBufferedImage 不同的是 返回java.awt.Image<br>
	 * @param n 图片的name 比如 save.png 则 n的值 为save<br>
	 * @return  如果失败 , 返回 null
	 */
	Image getImage(String n);
	
	
	
	/**
	 * 新建一个图片, 不使用缓存<br>
	 * @param n  图片的name 比如 save.png 则 n的值 为save<br>
	 * @return 如果失败 , 返回 null
	 */
	Image newImage(String n);
	
	
	/**
	 * Like newImage but returns a BufferedImage. It never reads from or writes to the cache.
	 */
	BufferedImage newBufferedImage(String n);
	
	
	
	
	/**
	 * 
	 * @param out  追加图片的 扩展名.  如 bmp, png, jpg
	 */
	InputStream obtainImageInput(String n , StringBuilder out);
	
	
	/**
	 *  从classpath下的 images目录读取 图片 <br>。 
	 */
	BufferedImage newImageFromClassPath(String n );
	
	/** 
	 * 系统的名称. 如果没有定制. 就返回 "" 空字符串<br> 
	 */
	String getSystemName();
	
	/**
	 *  处于右下角版权所有的公司名称<br> 
	 */
	String getCopyrightCompany();
	
	/**
	 * 返回管理品牌<br> 
	 */
	String getManageBrandtext();
	
	/**
	 * 获取自定义皮肤的key 与 values 信息< br>
	 */
	Map<String, Object> getDefineSkinInfo();
}
