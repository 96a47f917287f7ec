/*
 * Supplies GUI images and branding texts, preferring entries from feature.skin and falling back to
 * classpath resources under images/. The skin map is built once, lazily, on the first
 * getDefineSkinInfo call, which reaches the loader by reflection. Image lookups consult that map
 * before resolving a classpath URL, and decoded images go into a shared cache. Subclasses can
 * remap names through getImageRealName or override the skin hooks.
 */
package com.brasavo.carpark.gui.skin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * 默认的停车场图片加载类
 * 
 */
public class DefaultCarparkGuiSkin implements CarparkGuiSkin {
	protected static final String[] imgz = { ".png", ".gif", ".jpg" ,".bmp","jpeg"};
	protected static final String IMAGEPATH = "images/";
	/**
	 * Only decoded images are cached, so a name that yields null is looked up again on every call.
	 */
	protected Map<String, BufferedImage> cache = new ConcurrentHashMap<String, BufferedImage>();
	protected Map<String,Object> defineSkinInfo;
	public DefaultCarparkGuiSkin() {

	}

	public BufferedImage getBufferedImage(String imgFile) {
		if ((imgFile == null) || (imgFile.length() == 0)) {
			return null;
		}
		BufferedImage img = this.cache.get(imgFile);
		if (img == null) {
			img = newBufferedImage(imgFile);
			if (img != null) {
				// putIfAbsent keeps the first image stored when two threads decode the same name,
				// so later callers share one instance.
				BufferedImage old = this.cache.putIfAbsent(imgFile, img);
				if (old != null)
					img = old;
			}
		}
		return img;
	}

	public Image getImage(String imgFile) {
		return getBufferedImage(imgFile);
	}

	public Image newImage(String imgFile) {
		return newBufferedImage(imgFile);
	}
	
	protected void loadFromDefineSkinIfNot(){
		if(this.defineSkinInfo != null){
			return;
		}
		// The field is checked again under the lock so only one thread runs the loader.
		synchronized (this) {
			if(this.defineSkinInfo != null){
				return;
			}
			Map<String, Object> localSkinInfo = new HashMap<String, Object>();
			try{
				// Every Throwable is caught, so a missing loader class or a damaged file only
				// prints a message.
				Class<?> clazz = Class.forName("com.brasavo.carpark.gui.skin.CarparkDefineSkinLoader");
				clazz.getMethod("readFeatureSkin",Map.class).invoke(clazz, localSkinInfo);
			}catch(Throwable e){
				System.err.println("无法加载 feature.skin, 原因："+e.getMessage());
			}finally{
				// Assigned in finally, so even after a failure the empty or partly filled map is
				// kept and loading is not retried.
				this.defineSkinInfo = localSkinInfo;
			}
		}
	}
	
	protected InputStream readFromDefineSkin(String imgName,StringBuilder ext){
		Map<String, Object> dfMap = getDefineSkinInfo();
		if(dfMap == null){
			return null;
		}
		Object obj = dfMap.get(imgName);
		if(obj == null){
			return null;
		}
		// A byte[] entry is an image stored under its full name; the text after its last dot goes
		// into ext.
		if(obj instanceof byte[]){//图片
			if(ext != null){
				int z = imgName.lastIndexOf('.');
				if(z != -1){
					ext.append(imgName.substring(z+1));
				}
			}
		}else if(obj instanceof String){
			// A String entry is followed one step as an alias, e.g. logo -> logo.png, and must
			// lead to image bytes; text without a dot gives null.
			String v = (String)obj;
			if(v.lastIndexOf('.') == -1){
				return null;
			}
			obj =  dfMap.get(v);
			if(obj == null){
				return null;
			}
			if(!(obj instanceof byte[])){
				return null;
			}
			if(ext != null){
				ext.append(v.substring(v.lastIndexOf('.')+1));
			}
		}else{
			return null;
		}
		return new ByteArrayInputStream((byte[])obj);
	}

	public BufferedImage newImageFromClassPath(String imgFile) {
		URL imgURL = getImgURL(imgFile);
		if (imgURL != null)
			try {
				return ImageIO.read(imgURL);
			} catch (IOException e) {
				// A decoding IOException is rethrown unchecked, while a missing resource returns
				// null.
				throw new RuntimeException(e.getMessage(),e);
			}
		return null;
	}

	public BufferedImage newBufferedImage(String imgfile) {
		BufferedImage img = null;
		try{
			// ImageIO.read gives null when no reader fits the bytes, and exceptions are dropped,
			// so both cases fall back to the classpath.
			InputStream is = this.readFromDefineSkin(imgfile, null);
			if(is != null){
				img = ImageIO.read(is);
			}
		}catch(Exception e){
			img = null;
		}
		if(img != null){
			return img;
		}
		
		return newImageFromClassPath(imgfile);
	}

	public URL getImgURL(String imgName) {
		return getImageUrl(imgName, IMAGEPATH);
	}
	protected String getImageRealName(String imageName){
		return imageName;
	}

	public InputStream obtainImageInput(String imgName, StringBuilder ext) {
		InputStream is =null;
		try {
			is = this.readFromDefineSkin(imgName, ext);
			if(is != null){
				return is;
			}
		} catch (Exception e) {
		}
		// On the classpath fallback the extension comes from the URL path, and the caller must
		// close the returned stream.
		URL url = getImgURL(imgName);
		if (url == null) {
			return null;
		}
		try {
			if(ext != null){
				String path = url.getPath();
				int dotIndex = path.lastIndexOf('.');
				if(dotIndex!=-1){
					ext.append(path.substring(dotIndex+1));
				}
			}
			return url.openStream();
		} catch (IOException e) {
			return null;
		}
	}
	/**
	 * Unlike getImageUrl, this static variant applies no getImageRealName mapping and turns a null
	 * base path into images/.
	 */
	public static URL getImageUrlFromClassPath(String imageName, String sourceBasePath)
	  {
	    if ((imageName == null) || (imageName.length() == 0)) {
	      return null;
	    }
	    if (sourceBasePath == null) {
	      sourceBasePath = "images/";
	    }
	    // A name without a dot is tried with each suffix in imgz order, and the first resource
	    // found wins.
	    if (imageName.lastIndexOf('.') == -1) {
	      for (String suffix : imgz) {
	        String resPath = sourceBasePath + imageName + suffix;
	 
	        URL imgUrl = DefaultCarparkGuiSkin.class.getResource(resPath);
	        if (imgUrl == null) {
	          imgUrl = DefaultCarparkGuiSkin.class.getClassLoader().getResource(resPath);
	          if (imgUrl == null) {
	            imgUrl = Thread.currentThread().getContextClassLoader()
	              .getResource(resPath);
	          }
	        }
	        if (imgUrl != null) {
	          return imgUrl;
	        }
	      }
	      return null;
	    }
	    String resPath = sourceBasePath + imageName;
	    URL imgUrl = DefaultCarparkGuiSkin.class.getResource(resPath);
	    if (imgUrl == null) {
	      imgUrl = DefaultCarparkGuiSkin.class.getClassLoader().getResource(resPath);
	      if (imgUrl == null) {
	        imgUrl = Thread.currentThread().getContextClassLoader().getResource(
	          resPath);
	      }
	    }
	    if (imgUrl != null) {
	      return imgUrl;
	    }
	    return null;
	  }
	  
	 
	protected URL getImageUrl(String imageName, String sourceBasePath)
	  {
	    // Subclasses can rename here before lookup.
	    imageName = getImageRealName(imageName);
	    if ((imageName == null) || (imageName.length() == 0)) {
	      return null;
	    }
	    if (imageName.lastIndexOf('.') == -1) {
	      for (String suffix : imgz) {
	    	String resPath = sourceBasePath + imageName + suffix;

	        // Each path is tried relative to this class's package, then from the root of its class
	        // loader, then from the thread's context loader.
	        URL imgUrl = DefaultCarparkGuiSkin.class.getResource(resPath);
	        if (imgUrl == null) {
	          imgUrl = DefaultCarparkGuiSkin.class.getClassLoader().getResource(resPath);
	          if (imgUrl == null) {
	            imgUrl = Thread.currentThread().getContextClassLoader().getResource(resPath);
	          }
	        }
	        if (imgUrl != null) {
	          return imgUrl;
	        }
	      }
	      return null;
	    }
	    String resPath = sourceBasePath + imageName;
	    URL imgUrl = DefaultCarparkGuiSkin.class.getResource(resPath);
	    if (imgUrl == null) {
	      imgUrl = DefaultCarparkGuiSkin.class.getClassLoader().getResource(resPath);
	      if (imgUrl == null) {
	        imgUrl = Thread.currentThread().getContextClassLoader().getResource(resPath);
	      }
	    }
	    if (imgUrl != null) {
	      return imgUrl;
	    }
	    return null;
	  }


	@Override
	public String getSystemName() {
		Map<String, Object> dfMap = this.getDefineSkinInfo();
		if(dfMap != null){
			Object v = dfMap.get("systemName");
			// The instanceof check stops image bytes under the same key from being returned as
			// text; otherwise the built-in default is used.
			if(v != null && v instanceof String){
				return (String)v;
			}
		}
		return "示例科技·智能停车系统";
	}

	@Override
	public String getCopyrightCompany() {
		Map<String, Object> dfMap = this.getDefineSkinInfo();
		if(dfMap != null){
			Object v = dfMap.get("copyrightCompany");
			if(v != null && v instanceof String){
				return (String)v;
			}
		}
		return "示例科技软件开发有限公司";
	}

	@Override
	public String getManageBrandtext() {
		Map<String, Object> dfMap = this.getDefineSkinInfo();
		if(dfMap != null){
			Object v = dfMap.get("manageBrandtext");
			if(v != null && v instanceof String){
				return (String)v;
			}
		}
		return "停车管理系统";
	}

	@Override
	public Map<String, Object> getDefineSkinInfo() {
		// Triggers the one-time skin load; the result is null in a subclass whose load hook does
		// nothing.
		loadFromDefineSkinIfNot();
		return this.defineSkinInfo;
	}
}
