/*
 * Hands out one shared proxy skin whose calls go first to an installed skin and fall back to a
 * default skin chosen at class load, plus image-scaling helpers. The proxy reads the static skin
 * field on every call, so installSkin takes effect for callers already holding the proxy.
 */
package com.brasavo.carpark.gui.util;

import com.brasavo.carpark.gui.skin.CarparkGuiSkin;
import com.brasavo.carpark.gui.skin.DefaultCarparkGuiSkin;
import com.brasavo.carpark.gui.skin.NoLogoGuiSkin;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CarparkGuiSkinUtil implements InvocationHandler{

	private static CarparkGuiSkin skin;
	
	private static CarparkGuiSkin defaultSkin;
	
	private static CarparkGuiSkin instance;

	static{
    	// Only the exact value "1" selects the no-logo default; an absent property or any other
    	// value selects the standard skin.
    	String noLogo = System.getProperty("no_logo", "0");
    	if("1".equals(noLogo)){
            defaultSkin = new NoLogoGuiSkin();
    	}else{
            defaultSkin = new DefaultCarparkGuiSkin();	
    	}
	    instance = (CarparkGuiSkin) Proxy.newProxyInstance(CarparkGuiSkin.class.getClassLoader(), 
	    		new Class<?>[]{CarparkGuiSkin.class}, new CarparkGuiSkinUtil());
	}
	
	private CarparkGuiSkinUtil() {
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Object obj = null;
		if(skin != null)
			obj = method.invoke(skin, args);
		
		// A null result from the installed skin, including any void method, also sends the call to
		// the default, so void methods run on both skins.
		if(obj == null){
			obj = method.invoke(defaultSkin, args);
		}
		
		return obj;
	}
	
	public static CarparkGuiSkin getCarparkGuiSkin() {
		return instance;
	}
	
	public static void installSkin(CarparkGuiSkin newSkin) {
		skin = newSkin;
	}

	public static Image resizeImage(Image originalImage, int width, int height) {
        return originalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }
	
    public static BufferedImage resizeImage(BufferedImage originalImage, int width, int height) {
    	if(originalImage == null)
    		return null;
    	
    	// A request for the current size returns the same object, not a copy.
    	if(originalImage.getWidth() == width && originalImage.getHeight() == height)
    		return originalImage;
    	
        // 创建也新的目标图像对象
    	BufferedImage newImage = new BufferedImage(width, height,
    			originalImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : originalImage.getType());
    	
        // 获取Graphics对象
    	Graphics g = newImage.getGraphics();
    	
        try {
            // 缩放原始图像以适应目标尺寸
        	Image image = originalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
            // 绘制缩放后的图像
            g.drawImage(image, 0, 0, null);
        } finally {
            // 释放资源
            g.dispose();
        }
        
        return newImage;
    }
}
