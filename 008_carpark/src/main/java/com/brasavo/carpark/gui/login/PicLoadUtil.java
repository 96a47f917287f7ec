/*
 * Shows a vehicle picture in a JLabel at a requested size, with an optional smaller plate picture
 * drawn in its bottom-left corner. loadPic looks for each file first under the path
 * RecordSaveService maps it to, then at the name as given, and composes a local big picture at
 * once through loadImage and createImage. Otherwise, unless onlyLocal is set or picHost is empty,
 * it shows a loading message and asks ApplicationService for both names asynchronously. The label
 * is updated through SwingUtil.invokeLater when the future completes. A missing or failed image
 * ends in the skin's no_pic placeholder.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.OperationFuture;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * 
 * 图片加载工具
 *
 */
public class PicLoadUtil {
	
	
	/**
	 * 加载图片
	 * @param label
	 * @param picHost
	 * @param bigPic 大图的文件全路径
	 * @param picSize
	 * @param smallPic 小图的文件名，只有文件名
	 * @param rootSize
	 * @param onlyLocal 是否只能从本地加载该图片
	 */
	public static void loadPic(final JLabel label,String picHost,String bigPic,final Dimension picSize,String smallPic,final Dimension rootSize,boolean onlyLocal)
	{
		try {
			// Final copies let the anonymous completion listener capture the names.
			final String enterCarPic = bigPic;
			final String enterPlatePic = smallPic;
			// Without a big picture nothing else is tried, even when a plate picture is given.
			if (enterCarPic == null || enterCarPic.length() == 0) {
				label.setIcon(getNoPicImage(picSize));
				label.setText(null);
				return;
			}
			RecordSaveService recordSaveService=ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			// The mapped local path is tried first, and the name itself is used as a file path
			// only if that path does not exist.
			String path=recordSaveService.getLocalPicPath(enterCarPic);
			String localCarPath=null;
			String localPlatePath=null;
			File f1=new File(path);
			if (f1.exists() && f1.isFile())
			{
				localCarPath=f1.getAbsolutePath();
			}else
			{
				f1=new File(enterCarPic);
				if (f1.exists() && f1.isFile())
				{
					localCarPath=f1.getAbsolutePath();
				}
			}
			
			if (enterPlatePic!=null && enterPlatePic.length()>0)
			{
				path=recordSaveService.getLocalPicPath(enterPlatePic);
				f1=new File(path);
				if (f1.exists() && f1.isFile())
				{
					localPlatePath=f1.getAbsolutePath();
				}else
				{
					f1=new File(enterPlatePic);
					if (f1.exists() && f1.isFile())
					{
						localPlatePath=f1.getAbsolutePath();
					}
				}
			}
			
			// A local big picture is used even if the plate picture was not found locally, so the
			// remote host is never asked for the plate alone.
			if (localCarPath!=null)
			{
				Image image=loadImage(localCarPath,localPlatePath,picSize,rootSize);
				if (image==null)
				{
					label.setIcon(getNoPicImage(picSize));
					label.setText(null);
					return;
				}
				label.setIcon(new ImageIcon(image));
				label.setText(null);
				return;
			}
			// onlyLocal turns "not found locally" straight into the placeholder, with no remote
			// request.
			if (onlyLocal)
			{
				label.setIcon(getNoPicImage(picSize));
				label.setText(null);
			}else
			{
				//本地不存在，查看该协助服务器是否已经被初始化
				if (picHost==null || picHost.length()==0)
				{
					//协助服务未配置
					label.setIcon(getNoPicImage(picSize));
					label.setText(null);
					return;
				}
				ApplicationService appservice=ServiceUtil.getServiceContext().getService(ApplicationService.class);
				// The big name comes first, and the result map is read back with these same
				// strings as keys.
				final List<String> picNames=new ArrayList<String>(2);
				picNames.add(enterCarPic);
				if (enterPlatePic!=null && enterPlatePic.length()>0)
				{
					picNames.add(enterPlatePic);
				}
				setLoading(label,L.get("labelLoading"));
				OperationFuture<Map<String, BufferedImage>> op=appservice.asynLoadRemotePic(picHost, picNames.toArray(new String[picNames.size()]));
				op.addCompleteListener(new OperationFuture.CompleteListener<Map<String, BufferedImage>>(){

					@Override
					public void operationComplete(OperationFuture<Map<String, BufferedImage>> future) {
						// A cancelled or failed future, a null map or a missing car picture all
						// lead to the placeholder. A missing plate picture just drops the overlay.
						if (future.isCancelled() || future.getException()!=null)
						{
							setNopic();
							return;
						}
						final Map<String, BufferedImage> images=future.getResult();
						
						if (images==null)
						{
							setNopic();
							return;
						}
						
						final BufferedImage carImage=images.get(enterCarPic);
						if (carImage==null)
						{
							setNopic();
							return;
						}
						
						BufferedImage image;
						if (enterPlatePic!=null && enterPlatePic.length()>0)
						{
							image=images.get(enterPlatePic);
						}else
						{
							image=null;
						}
						final BufferedImage plateImage=image;
						
						// Composition and the label change are posted through
						// SwingUtil.invokeLater instead of running on the thread that completed
						// the future.
						SwingUtil.invokeLater(new Runnable()
						{
							@Override
							public void run() {
								BufferedImage image=createImage(carImage,plateImage,picSize,rootSize);
								if (image==null)
								{
									label.setIcon(getNoPicImage(picSize));
									label.setText(null);
									return;
								}
								label.setIcon(new ImageIcon(image));
								label.setText(null);
							}
						});
					}

					// A timed-out wait is treated the same as a failed load.
					@Override
					public void waitCompleteTimeout() {
						setNopic();
					}
					
					private void setNopic()
					{
						SwingUtil.invokeLater(new Runnable()
							{
								@Override
								public void run() {
									label.setIcon(getNoPicImage(picSize));
									label.setText(null);
								}
							});
					}
				});
			}
		}catch(Exception ex)
		{
			// Any exception is logged, and a placeholder is attempted. A second failure while
			// setting it is swallowed so that loadPic never throws.
			GuiLog.getLog().warn("", ex);
			try {
				label.setIcon(getNoPicImage(picSize));
				label.setText(null);
			}catch(Exception p)
			{
			}
		}
	}
	
	/**
	 * 加载图片
	 * @param path 图片文件路径
	 * @return
	 */
	public static BufferedImage loadImage(String path)
	{
		try {
			if (path==null || path.length()<=0)
			{
				return null;
			}
			File f1=new File(path);
			if (!f1.exists() || !f1.isFile())
			{
				//文件不存在
				return null;
			}
			// ImageIO.read returns null when no reader supports the file's format, and callers
			// treat that the same as a missing file.
			return ImageIO.read(f1);
		}catch(Throwable ex)
		{
			// Catching Throwable also turns decoding errors into a logged null result.
			GuiLog.getLog().warn(new StringBuilder().append("Load image error! path: ").append(path).append(", cause: ").append(ex.getMessage()).toString());
		}
		return null;
	}
	
	
	
	/**
	 * 加载
	 * @param bigPath 完整的大图路径
	 * @param smallPath 小图路径
	 * @param picSize
	 * @param rootSize
	 */
	public static BufferedImage loadImage(String bigPath,String smallPath,Dimension picSize,Dimension rootSize)
	{
		// The big image is required, while the small one may be null, which gives no overlay.
		BufferedImage bigImage=loadImage(bigPath);
		if (bigImage==null)
		{
			return null;
		}
		BufferedImage smallImage=loadImage(smallPath);
		return createImage(bigImage,smallImage,picSize,rootSize);
	}
	
	
	
	/**
	 * 创建目标图像
	 * @param bigImage 大图
	 * @param smallImage 小图
	 * @param picSize
	 * @param rootSize
	 * @return
	 */
	public static BufferedImage createImage(BufferedImage bigImage,BufferedImage smallImage,Dimension picSize,Dimension rootSize)
	{
		if (bigImage==null)
		{
			return null;
		}
		// Without a target size the big image is returned unscaled and the plate overlay is
		// skipped.
		if (picSize==null)
		{
			return bigImage;
		}
		int bigWith=picSize.width;
		int bigHeight=picSize.height;
		try {
			// The canvas uses the big image's type. A TYPE_CUSTOM source makes this constructor
			// throw IllegalArgumentException, which the catch below turns into a plain resize.
			BufferedImage newImage=new BufferedImage(bigWith,bigHeight,bigImage.getType());
			Graphics g=newImage.getGraphics();
			try {
				// The big image is stretched to exactly picSize, and the aspect ratio is not kept.
				Image image=bigImage.getScaledInstance(bigWith, bigHeight, Image.SCALE_SMOOTH);
				g.drawImage(image, 0, 0, null);
				if (smallImage!=null)
				{
					int smallWidth,smallHeight;
					// The plate size is capped at 110x45 source pixels, then scaled by the root
					// size relative to 1280x768. Example: root 1920x1080 with a 200x60 plate gives
					// 1920*110/1280-10=155 wide and 1080*45/768=63 high.
					if (rootSize!=null)
					{
						int smallImageWidth=smallImage.getWidth();
						if (smallImageWidth>110)
						{
							//最大宽度
							smallImageWidth=110;
						}
						int smallImageHegiht=smallImage.getHeight();
						if (smallImageHegiht>45)
						{
							//最大高度
							smallImageHegiht=45;
						}
						smallWidth=(int)Math.round(rootSize.getWidth()* smallImageWidth/1280)-10;
						smallHeight=(int)Math.round(rootSize.getHeight()* smallImageHegiht/768);
					}else
					{
						//使用默认值
						smallWidth=110;
						smallHeight=44;
					}
					// The overlay is clamped so it never exceeds the big picture.
					if (smallWidth>bigWith)
					{
						smallWidth=bigWith;
					}
					if (smallHeight>bigHeight)
					{
						smallHeight=bigHeight;
					}
					//调整尺寸
					Image smallImage1 = SwingUtil.resizeImage((Image)smallImage,smallWidth,smallHeight);
					//左侧间隔
					int marginLeft=0;
					//底部间隔
					int marginBottom=3;
					/**
					 * 小图的左上角x坐标
					 */
					int x=marginLeft;
					/**
					 * 小图的左上角的y坐标
					 */
					int y=bigHeight-marginBottom-smallHeight;
					// The overlay sits 3px above the bottom edge, for example y=300-3-63=234 on a
					// 400x300 picture, and is pinned to the top if it is taller.
					if (y<0)
					{
						y=0;
					}
					g.drawImage(smallImage1, x, y, null);
				}
			} finally {
				// The Graphics is released even when drawing fails.
				g.dispose();
			}
			return newImage;
		}catch(Throwable ex)
		{
			// If composition fails, a resized big image is tried, and after that the original.
			try {
				//合成失败，返回缩放后的大图
				return SwingUtil.resizeImage(bigImage, bigWith, bigHeight);
			}catch(Throwable ef)
			{
				return bigImage;
			}
		}
	}
	
	/**
	 * 设置读取中
	 * @param imageLabel
	 * @param msg
	 */
	public static void setLoading(JLabel imageLabel,String msg)
	{
		// The text goes to the right of the icon and the whole content is centred in the label.
		int h1=imageLabel.getHorizontalTextPosition();
		if (h1!=JLabel.TRAILING)
		{
			imageLabel.setHorizontalTextPosition(JLabel.TRAILING);
		}
		h1=imageLabel.getVerticalTextPosition();
		if (h1!=JLabel.CENTER)
		{
			imageLabel.setVerticalTextPosition(JLabel.CENTER);
		}
		h1=imageLabel.getHorizontalAlignment();
		if (h1!=JLabel.CENTER)
		{
			imageLabel.setHorizontalAlignment(JLabel.CENTER);
		}
		// If the skin has no "loading1" image, only the message is shown.
		Image load=CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("loading1");
		if (load==null)
		{
			imageLabel.setIcon(null);
		}else
		{
			imageLabel.setIcon(new ImageIcon(load));
		}
		imageLabel.setText(msg);
	}

	
	
	/**
	 * 获取没有图片图片
	 * @param picSize
	 * @return
	 */
	public static Image getNoPicImage0(Dimension picSize)
	{
		// Returns null when the skin has no "no_pic" image. Otherwise it is scaled to picSize, or
		// returned unscaled when picSize is null.
		Image image=CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("no_pic");
		if (image!=null)
		{
			if (picSize==null)
			{
				return image;
			}
			return SwingUtil.resizeImage(image,picSize.width,picSize.height);
		}
		return null;
	}
	
	/**
	 * 获取没有图片图片
	 * @param picSize
	 * @return
	 */
	public static ImageIcon getNoPicImage(Dimension picSize)
	{
		// A null result makes callers' setIcon(null) clear the label's icon instead.
		Image image=getNoPicImage0(picSize);
		if (image!=null)
		{
			return new ImageIcon(image);
		}
		return null;
	}
}
