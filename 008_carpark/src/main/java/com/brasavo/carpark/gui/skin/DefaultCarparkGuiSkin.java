/*
 * Supplies the UI's images and brand texts, preferring entries from a custom skin map and falling
 * back to classpath resources under images/. The map is read lazily, once per instance, by
 * reflectively calling CarparkDefineSkinLoader.readFeatureSkin, and getDefineSkinInfo triggers
 * that load for every image and text lookup. Images are decoded by newBufferedImage, which tries
 * the map first and then the classpath, and getBufferedImage keeps the results in a per-name
 * cache. Subclasses can change behaviour through getImageRealName, loadFromDefineSkinIfNot and
 * readFromDefineSkin.
 */
package com.brasavo.carpark.gui.skin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 *默认的皮肤组件实现<br> 
 */
public class DefaultCarparkGuiSkin implements CarparkGuiSkin {
	/**
	 * Suffixes tried in this order for names without a dot; the first one that resolves wins.
	 */
	protected  static final String[] imgz = { ".png", ".gif",
			".jpg", ".bmp", "jpeg" };
	protected static final String IMAGEPATH = "images/";
	
	/**
	 * Holds decoded images keyed by the requested name. Failed loads are never stored, so they are
	 * retried on every call.
	 */
	protected Map<String, BufferedImage> cache = new ConcurrentHashMap<>();
	
	/**
	 * 业务系统定制信息<br> 
	 */
	protected Map<String,Object> defineSkinInfo;
	@Override
	public BufferedImage getBufferedImage(String n) {
		if(n == null || n.length() == 0 )
			return null;
		// If two threads miss at once, both decode, but putIfAbsent keeps the first stored image
		// and the other caller returns it, so every caller shares one instance.
		BufferedImage img = cache.get(n);
		if(img == null) {
			img= newBufferedImage(n);
			if(img != null) {
				BufferedImage v =cache.putIfAbsent(n, img);
				if(v != null)
					return v;
			}
		}
		return img;
	}
	
	@Override
	public Image getImage(String n) {		
		return (Image) getBufferedImage(n);
	}

	@Override
	public Image newImage(String n) {
		return (Image) newBufferedImage(n);
	}
	
	protected void loadFromDefineSkinIfNot() {
		if(defineSkinInfo == null ) {
			// The second null check inside the lock stops a waiting thread from reading the file
			// again.
			synchronized (this) {
				if(defineSkinInfo == null) {
					// A local map is filled and only assigned to the field in finally. Even after
					// an error the field is set, so a failed or partial read is never retried.
					Map<String,Object> defineSkinInfo = new HashMap<>();
					try {
						Class<?> cl=Class.forName("com.brasavo.carpark.gui.skin.CarparkDefineSkinLoader");
						Method m = cl.getMethod("readFeatureSkin",   new Class<?>[]{Map.class});
						// readFeatureSkin is static, so the receiver is ignored. A missing skin
						// directory or file leaves the map empty.
						m.invoke(cl,  defineSkinInfo);	
					} catch(Throwable ex) {
						System.err.println(new StringBuilder("unable to load feature.skin, cause：").append(ex.getMessage()).toString());
					} finally {
						this.defineSkinInfo  = defineSkinInfo;
					}
				}
			}
		}
	}
	
	/**
	 * 从定制皮肤信息中读取资源<br>
	 * @param name 实际的资源名称
	 * @return 输入流
	 */
	protected InputStream readFromDefineSkin(String name, StringBuilder out) {
		// Example: "logo" maps to the String "logo.png", which maps to file bytes, so "png" is
		// appended to out. A direct byte[] key such as "logo.png" appends the text after its last
		// dot. A String value without a dot (plain text) gives null.
		Map<String,Object> dfMap = getDefineSkinInfo();
		if(dfMap == null)
			return null;
		Object obj = dfMap.get(name);
		if(obj == null)
			return null;
		
		if(!( obj instanceof byte[])) {
			if(obj instanceof String) {
				String v = (String) obj;
				int pos = v.lastIndexOf('.');
				if(pos == -1)
					return null;
				obj = dfMap.get(v);
				if(obj== null )
					return null;
				if(!( obj instanceof byte[]))
					return null;
				if(out != null) {
					out.append(v.substring(v.lastIndexOf('.') + 1));
				}
			} else {
				return null;
			}
		} else {
			if(out != null) {
				int pos = name.lastIndexOf('.');
				if(pos != -1)
					out.append(name.substring(pos +1));
			}
		}
		
		return new ByteArrayInputStream((byte[])obj);
	}
	
	
	
	
	/**
	 * 从classpath中读取资源  并转化为BufferedImage.
	 * 找不到资源就返回null<br> 
	 */
	public BufferedImage newImageFromClassPath(String n) {
			URL url = getImgURL(n  );
			if(url == null)
				return null;
			try {
			 // Unlike the custom-skin path, an IOException here is rethrown unchecked.
			 return ImageIO.read(url);
			} catch(IOException ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
	}
	
	
	
	/**
	 * 先从定制皮肤加载, 失败则从classpath加载<br>
	 * @return 加载好的BufferedImage
	 */
	public BufferedImage newBufferedImage(String n) {
		BufferedImage img = null;
		try {
			// Bad custom bytes, or a format ImageIO cannot read (null), fall through to the
			// classpath.
			InputStream is = readFromDefineSkin(n, null);
			if(is != null) { //已经定制化了
				img =	ImageIO.read(is);
			}
		} catch(Exception ex) {
			img=null;
		}
		
		if(img != null) 
			return img;
		
		return   newImageFromClassPath(n);
	}
	
	public URL getImgURL(String n) {
		return getImageUrl(n, IMAGEPATH);
	}
	
	//处理类似 nologo 的例子
	protected String getImageRealName(String name) {
		return  name;
	}
	
	/**
	 * 
	 * @param out 追加图片的后缀名称, 如 png, 不带点
	 * @return  图片资源的 输入流
	 */
	public  InputStream  obtainImageInput(String n , StringBuilder out) {
		// Same precedence as newBufferedImage. out receives the extension either from the custom
		// entry or from the URL path, and gets nothing when the path has no dot.
		InputStream is=null;
		try {
			is = readFromDefineSkin(n, out);
			if(is != null) //已经定制化了
				return  is;
		} catch(Exception ex) {
		}
			
		URL url = getImgURL(n  );
		if(url == null)
			return null;
		
		try {
			if(out != null) {
				String path=url.getPath();
				int pos= path.lastIndexOf('.');
				if(pos == -1)
				  return url.openStream();
				out.append(path.substring(pos +1));
			}	
			return url.openStream();
		} catch (IOException e) {
			return null;
		}
	}
	
	protected URL getImageUrl(String imageName, String sourceBasePath) {
		imageName=getImageRealName(imageName);
		if (imageName == null || imageName.length() == 0)
			return null;
		// Example: "save" tries images/save.png, then images/save.gif, and so on. Each path is
		// looked up relative to this class's package, then on the class loader, then on the
		// thread's context loader.
		if (imageName.lastIndexOf('.') == -1) {
			for (String ext : imgz) {
				URL imageUrl;
				String path = sourceBasePath + imageName + ext;
				imageUrl = DefaultCarparkGuiSkin.class.getResource(path);
				if (imageUrl == null)
					imageUrl = DefaultCarparkGuiSkin.class.getClassLoader().getResource(path);
				if (imageUrl == null)
					imageUrl = Thread.currentThread()
							.getContextClassLoader().getResource(path);
				if (imageUrl != null)
					return imageUrl;
			}
			return null;
		} else {
			URL imageUrl;
			String path = sourceBasePath + imageName;
			imageUrl = DefaultCarparkGuiSkin.class.getResource(path);
			if (imageUrl == null)
				imageUrl = DefaultCarparkGuiSkin.class.getClassLoader().getResource(path);
			if (imageUrl == null)
				imageUrl = Thread.currentThread().getContextClassLoader()
						.getResource(path);
			if (imageUrl == null)
				return null;
			return imageUrl;
		}
	}

	public String getSystemName() {
		Map<String,Object> dfMap = getDefineSkinInfo();
		if(dfMap != null) {
			Object v = dfMap.get("systemName");
			// Values that are not Strings are ignored and the default is returned.
			if(v != null) { 
				if( v instanceof  String)
					return (String) v;
				
			}
			
		}
		return "";
	}
	
	public String getCopyrightCompany() {
		Map<String,Object> dfMap = getDefineSkinInfo();
		if(dfMap != null) {
			Object v = dfMap.get("copyrightCompany");
			if(v != null) {   
				if( v instanceof  String)
					return (String) v;
				
			}
		}
		return "Example Corporation";
	}
	
	public String getManageBrandtext() {
		Map<String,Object> dfMap = getDefineSkinInfo();
		if(dfMap != null) {
			Object v = dfMap.get("manageBrandtext");
			if(v != null) { 
				if( v instanceof  String)
					return (String) v;
			}
		}
		return "";
	}
	
	public Map<String,Object> getDefineSkinInfo(){
		this.loadFromDefineSkinIfNot();
		return defineSkinInfo;
	}
}
