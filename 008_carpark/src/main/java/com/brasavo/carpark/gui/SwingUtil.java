/*
 * Static Swing helpers that pick an installed font from a comma-separated preference list, pick a
 * look and feel with fallbacks, find owner windows, build icon-only buttons, scale images, measure
 * text, restrict spinners to numbers, run tasks on the event dispatch thread with failures logged,
 * and set window opacity through reflection. Two lazily filled static caches are shared across
 * calls: the installed font family names and the reflected setOpacity method. Each is filled once
 * under a lock on first use.
 */
package com.brasavo.carpark.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class SwingUtil {
	/**
	 * Filled on the first getFontFamily call and never cleared. Font.DIALOG is always added, so
	 * the fallback name is always present.
	 */
	private static final Set<String> fontFamilyNames = new HashSet<String>();
	/**
	 * Comma-separated preference list read by getFontFamily, where the first installed name wins.
	 */
	public static String MIC_YAHEI_BOLD="微软雅黑,微軟雅黑,Microsoft YaHei UI,Microsoft YaHei,Serif,SansSerif";
	public static String DEFAULT_FONT_NAME = MIC_YAHEI_BOLD;
	
	/**
	 * 设置界面默认显示字体
	 * @param v
	 */
	public static void setMIC_YAHEI_BOLD(String v) {
		// A null value becomes empty, which getFontFamily resolves to Font.DIALOG.
		if(v==null) v="";
		MIC_YAHEI_BOLD = v;
		// DEFAULT_FONT_NAME copied the old string at class init, so it must be reassigned here or
		// it would keep the previous list.
		DEFAULT_FONT_NAME=MIC_YAHEI_BOLD;
	}

	/**
	 * Null means the opacity probe has not run. Once it is set, the probe is done, and a null
	 * setWindowOpacity then means opacity is unsupported.
	 */
	private static Class<?> transparentClass;
	private static Method setWindowOpacity;

	private static Object transparentCalssLock = new Object();

	/**
	 * 查找父级Window, 一般用来提供其它组件,作为显示父级 比如新建窗口需要显示在被操作窗口的中心 或者 需要在相对窗口组件之上显示
	 * 
	 * @param parentComponent
	 * @return
	 * @throws HeadlessException
	 */
	public static Window getWindowForComponent(Component parentComponent)
			throws HeadlessException {
		// With no parent, the shared JOptionPane root frame is used as owner.
		if (parentComponent == null) {
			return JOptionPane.getRootFrame();
		}
		// 如果父级组件是弹出的新窗口 或 父级组件是新的子窗体
		if (parentComponent instanceof Frame || parentComponent instanceof Dialog) {
			return (Window) parentComponent;
		}
		// Climbs the parent chain one level per call. A chain that ends without a Frame or Dialog
		// reaches null and returns the root frame.
		return getWindowForComponent(parentComponent.getParent());
	}

	/**
	 * 设置主题 比如 Nimbu l 系统主题
	 * 
	 * @param LookAndFeel
	 */
	public static void setLookAndFeel(String LookAndFeel) {
		// Null or blank input defaults to "Nimbus". Surrounding spaces are trimmed before
		// matching.
		if(LookAndFeel==null || (LookAndFeel=LookAndFeel.trim()).length()==0) LookAndFeel="Nimbus";

		String Nimbus = null;
		String Windows = null;
		String WindowsClassic = null;
		String gtk = null;

		UIManager.LookAndFeelInfo[] installedLookAndFeels = UIManager
				.getInstalledLookAndFeels();
		for (int idx = 0; idx < installedLookAndFeels.length; idx++) {
			String v = installedLookAndFeels[idx].getName();
			// Matches the display name exactly, case-sensitive. If installing it throws, the loop
			// continues and the fallback below is used.
			if (LookAndFeel.equals(v)) {
				try {
					UIManager.setLookAndFeel(installedLookAndFeels[idx]
							.getClassName());
					return;
				} catch (Exception ex) {
				}
			}
			if ("Nimbus".equals(v)) {
				Nimbus = installedLookAndFeels[idx].getClassName();
			} else if ("Windows".equals(v)) {
				Windows = installedLookAndFeels[idx].getClassName();
			} else if ("Windows Classic".equals(v)) {
				WindowsClassic = installedLookAndFeels[idx].getClassName();
			} else if ("gtk".equals(v)) {
				gtk = installedLookAndFeels[idx].getClassName();
			}
		}
		// Fallback order is Nimbus, Windows, Windows Classic, gtk. Only the first one found is
		// tried, and if it fails the current look and feel stays. For example, requesting an
		// uninstalled "Metal" where Nimbus exists installs Nimbus.
		if (Nimbus != null) {
			try {
				UIManager.setLookAndFeel(Nimbus);
			} catch (Exception ex) {
			}
		} else if (Windows != null) {
			try {
				UIManager.setLookAndFeel(Windows);
			} catch (Exception ex) {
			}
		} else if (WindowsClassic != null) {
			try {
				UIManager.setLookAndFeel(WindowsClassic);
			} catch (Exception ex) {
			}
		} else if (gtk != null) {
			try {
				UIManager.setLookAndFeel(gtk);
			} catch (Exception ex) {
			}

		}

	}

	/**
	 * 当前操作系统支持的字体
	 * 
	 * @return
	 */
	public static String getFontFamily(String familyNames) {
		// The first caller fills the set under the lock. The inner check stops a second thread
		// that was waiting from adding the names again.
		if (fontFamilyNames.isEmpty())
			synchronized (fontFamilyNames) {
				if (fontFamilyNames.isEmpty()) {
					String[] vs = GraphicsEnvironment
							.getLocalGraphicsEnvironment()
							.getAvailableFontFamilyNames();
					for (String v : vs) {
						fontFamilyNames.add(v);
					}
					if (!fontFamilyNames.contains(Font.DIALOG)) {
						fontFamilyNames.add(Font.DIALOG);
					}
				}
			}
		if (familyNames == null || familyNames.length() <= 0)
			return Font.DIALOG;

		// Tokens are trimmed and matched case-sensitively in order. With the default list, if no
		// YaHei name is installed but "Serif" is in the set, "Serif" is returned.
		StringTokenizer token = new StringTokenizer(familyNames, ",");
		String v;
		while (token.hasMoreTokens()) {
			v = token.nextToken().trim();

			if (fontFamilyNames.contains(v))
				return v;

		}
		return Font.DIALOG;
	}

	/**
	 * 创建透明按钮
	 * 
	 * @param icon
	 *            普通Icon Image
	 * @param rolloverIcon
	 *            滑过Icon
	 * @return
	 */
	public static JButton createImageButton(Icon icon, Icon rolloverIcon) {
		JButton b = new JButton();
		b.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// 设置边框透明
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);

		b.setIcon(icon);
		// A null rollover icon leaves the button's default rollover behaviour.
		if (	rolloverIcon != null) {
			b.setRolloverIcon(rolloverIcon);
		}
		// Any text set later is centred horizontally over the icon.
		b.setHorizontalTextPosition(SwingConstants.CENTER);
		return b;
	}

	/**
	 * 转换图片为缓存图像
	 * 
	 * @param image
	 * @return
	 */
	public static BufferedImage convertToBufferedImage(ImageIcon image) {
		// ARGB keeps the icon's alpha. A width or height of zero or less, such as -1 for an image
		// that failed to load, makes the BufferedImage constructor throw IllegalArgumentException.
		BufferedImage newImage = new BufferedImage(image.getIconWidth(),
				image.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = newImage.createGraphics();
		g.drawImage(image.getImage(), 0, 0, null);
		g.dispose();

		return newImage;
	}

	/**
	 * 设置Image大小
	 * 
	 * @param originalImage
	 * @return
	 */
	public static Image resizeImage(Image originalImage, int width, int height) {
		// Returns a lazily scaled Image, not a BufferedImage. The overload below draws it into
		// one.
		return originalImage.getScaledInstance(width, height,
				Image.SCALE_SMOOTH);
	}

	/**
	 * 设置Image大小 比如 Image，ImageIcon ，图片等等 为了取得BufferedImage
	 * 
	 * @param originalImage
	 * @param width
	 * @param height
	 * @return
	 */
	public static BufferedImage resizeImage(BufferedImage originalImage,
			int width, int height) {
		if (originalImage == null)
			return null;
		// When the size already matches, the same instance is returned, not a copy, so changes to
		// the result alter the input.
		if (originalImage.getWidth() == width
				&& originalImage.getHeight() == height) {
			return originalImage;
		}
		// Uses the source image type; a type of TYPE_CUSTOM (0) falls back to TYPE_INT_ARGB.
		BufferedImage newImage = new BufferedImage(width, height,
				originalImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB
						: originalImage.getType());
		// The finally block disposes the graphics even if scaling or drawing throws.
		Graphics g = newImage.getGraphics();
		try {
			Image image = originalImage.getScaledInstance(width, height,
					Image.SCALE_SMOOTH);

			g.drawImage(image, 0, 0, null);
		} finally {
			g.dispose();
		}
		return newImage;
	}

	
	/**
	 * 取得当前的屏幕分辨率
	 * 
	 * @return
	 */
	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}
	
	/**
	 * 请求事件轮询线程,执行runnable
	 * @param runnable
	 */
	public static void invokeLater(final Runnable runnable){
		if(runnable==null) return;
		// On the event dispatch thread the task runs synchronously before returning. Otherwise it
		// is queued and this returns at once. In both paths a Throwable is logged, not rethrown.
		if(SwingUtilities.isEventDispatchThread()){
			try{
				runnable.run();
			}catch(Throwable ex){
				GuiLog.getLog().error("", ex);
			}
		}else{
			SwingUtilities.invokeLater(new Runnable(){

				@Override
				public void run() {
					try{
						runnable.run();
					}catch(Throwable ex){
						GuiLog.getLog().error("", ex);
					}
					
				}
				
			});
		}
	}
	

	/**
	 * 取得字体大小
	 * 
	 * @param str
	 * @param font
	 * @return
	 */
	public static Dimension getStringFontSize(String str, Font font) {
		if (str == null || str.length() == 0)
			return new Dimension(0, 0);
		// Uses an identity transform with antialiasing and fractional metrics on. The int casts
		// truncate, so a width of 52.8 becomes 52.
		FontRenderContext frc = new FontRenderContext(new AffineTransform(),
				true, true);
		Rectangle2D r = font.getStringBounds(str, frc);
		return new Dimension((int) r.getWidth(), (int) r.getHeight());
	}
	/**
	 * 设置微调框为数字格式,不允许无效字符
	 * @param spinner
	 */
	public static void setSpin(JSpinner spinner) {
		// Pattern "0" shows whole numbers without grouping separators.
		JSpinner.NumberEditor ne = new JSpinner.NumberEditor(spinner, "0"); // 设置
																			// spinner
																			// 为数字。
		spinner.setEditor(ne);
		JFormattedTextField tf = ((JSpinner.NumberEditor) spinner.getEditor())
				.getTextField();
		tf.setEditable(true); // 2、设置 JFormattedTextField 可写。
		DefaultFormatterFactory factory = (DefaultFormatterFactory) tf
				.getFormatterFactory(); // 3. 获取 factory.
		// These casts rely on the factory and formatter that the NumberEditor installs.
		// Disallowing invalid input rejects keystrokes that would not parse.
		NumberFormatter formatter = (NumberFormatter) factory.getDefaultFormatter();
		formatter.setAllowsInvalid(false); // 4. 设置不允许无效字符。
	}

	/**
	 * 设置窗体透明度
	 * 
	 * @param w
	 * @param d
	 *            0-1 之间
	 */
	public static void setTransparent(Window w, float d) {
		try {
			// Probe already done and the method is missing, so return without locking.
			if(transparentClass != null && setWindowOpacity == null)
				return;
			
			// The probe runs once, under the lock, with the same double check as the font cache.
			if (transparentClass == null) {
				synchronized (transparentCalssLock) {
					if (transparentClass == null) {
						String className = "java.awt.Window";
						Class<?> cl;
						try {
							 cl = Class.forName(className);
						} catch (ClassNotFoundException e) {
							try {
								 cl = Class.forName(className, true,ClassLoader.getSystemClassLoader());
							} catch (ClassNotFoundException e1) {
								// Boolean.class marks the probe as done, so later calls exit at
								// the first check.
								transparentClass = Boolean.class;
								GuiLog.getLog().warn("Unable to load java.awt.Window, which will not use transparent settings");
								return;
							}
						}
						try {
							setWindowOpacity = cl.getMethod("setOpacity", float.class);
						} catch (Exception e) {

							GuiLog.getLog().warn(
									"Unable to get method Window.setOpacity, which will not use transparent settings",e);
						} finally {
							// Recording cl even when getMethod failed keeps the probe from
							// repeating.
							transparentClass = cl;
						}
					}
				}
			}
			if (setWindowOpacity == null)
				return;

			try {

				// Below full opacity a Frame or Dialog is made undecorated first. If the window is
				// already displayable, this throws and is logged below.
				if (d < 1) {
					if (w instanceof Frame) {
						if (!((Frame) w).isUndecorated())
							((Frame) w).setUndecorated(true);
					} else if (w instanceof Dialog) {
						if (!((Dialog) w).isUndecorated())
							((Dialog) w).setUndecorated(true);
					}
				}
				// d is expected between 0 and 1.
				setWindowOpacity.invoke(w, d);
			} catch (Exception e) {
				GuiLog.getLog().warn("Failed to set form transparency!",e);
			}
		}catch (Throwable ex){
			// Any other Throwable is logged, so callers never see a failure.
			GuiLog.getLog().warn("",ex);
		}
	}
}
