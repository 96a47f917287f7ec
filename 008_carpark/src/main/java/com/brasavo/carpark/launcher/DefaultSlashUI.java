/*
 * Shows the startup splash window and reports loading progress on it. showSlashWindow first reads
 * optional splash and logo images from skin/feature.skin under the home directory. It then builds
 * the window on the event dispatch thread and returns a latch that opens once the window is shown
 * or building fails. setTotalPlugins sets the total that addProcessCount turns into a percentage
 * on the bar. alert and disposeWindow also return latches, so a launcher thread can wait for the
 * dialog to close or the window to go away.
 */
package com.brasavo.carpark.launcher;

import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * 默认的 Slash 窗体。
 */
public class DefaultSlashUI implements SlashUI {

	/**
	 * Created on the event dispatch thread in showSlashWindow, set back to null by disposeWindow,
	 * and used by alert as the dialog owner.
	 */
	private JWindow slashWindow;

	/**
	 * 加载处理进度条。
	 */
	private JProgressBar loadProgressBar;

	/**
	 * 信息提示。
	 */
	private JLabel jLabel2;

	private int totalProcessCount;
	/**
	 * Running count of finished steps, updated only inside addProcessCount on the event dispatch
	 * thread.
	 */
	private AtomicInteger finishCount = new AtomicInteger(0);

	public void setprocessMessage(final String processMessage) {
		// Messages sent before showSlashWindow has created the label are dropped.
		if (processMessage == null || jLabel2 == null) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					jLabel2.setText(processMessage);
				}
			});
		} else {
			jLabel2.setText(processMessage);
		}
	}

	/**
	 * Fills images[0] with the splash picture and images[1] with the logo; a missing file, a bad
	 * record or any exception leaves the slots null, and the classpath defaults are used instead.
	 */
	private void loadImage(Image[] images) {
		try {
			File skinDir = new File(Launcher.findHomeDir(), "skin");
			if (!skinDir.exists() || !skinDir.isDirectory())
				return;
			File fs = new File(skinDir, "feature.skin");
			if (!fs.exists() || !fs.isFile())
				return;

			// The file holds records, each a four-byte big-endian length followed by that many
			// encoded bytes. state tracks which part is being collected, so a record may span
			// several buffer reads.
			int dataIndex = 0;
			byte[] data = null;

			byte[] buf = new byte[1048576];
			/**
			 * 0：读取数据长度；1：读取数据
			 */
			int state = 0;

			byte[] dataLenBytes = new byte[4];
			int dataLenIndexx = 0;

			FileInputStream in = new FileInputStream(fs);
			int maxLen = 15728640;
			boolean run = true;
			try {
				int len;
				while (run && (len = in.read(buf, 0, buf.length)) != -1) {
					for (int i = 0; i < len; i++) {
						if (state == 0) {
							dataLenBytes[dataLenIndexx++] = buf[i];
							if (dataLenIndexx == dataLenBytes.length) {
								int length = bytesToInt(dataLenBytes);
								// A length of zero, a negative one (top bit set) or one above
								// maxLen stops reading before any array is allocated.
								if (length <= 0 || length > maxLen) {
									System.err
											.println("File: feature.skin is corrupted!");
									return;
								}
								state = 1;
								data = new byte[length];
								dataIndex = 0;
							}
						} else if (state == 1) {
							data[dataIndex++] = buf[i];
							if (dataIndex == data.length) {
								// The payload is decoded in place with its own length bytes, then
								// split into a name and an image.
								data = decodeData(dataLenBytes, data);
								Object[] imageInfo = parseImage(data);
								if (imageInfo == null) {
									return;
								}
								String imageName = (String) imageInfo[0];
								// Reading continues only past slash_start.* records. The first
								// record with any other name ends the scan, and its image is kept
								// as the logo when the name starts with "logo.". The splash image
								// is therefore found only when its record comes before that one.
								if (!imageName.startsWith("slash_start."))
									if (imageName.startsWith("logo.")) {
										images[1] = (Image) imageInfo[1];
										return;
									} else {
										return;
									}
								/**
								 * 已经处理了一张图片，重新开始读取下一项
								 */
								data = null;
								dataIndex = 0;
								dataLenIndexx = 0;
								state = 0;
								images[0] = (Image) imageInfo[1];
							}
						}
					}
				}
			} finally {
				in.close();
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * 从数据中解析出图片名称和图片。
	 * 
	 * @param data
	 *            从 skin 文件中读取并解码之后得到的数据。
	 * @return 如果发生错误，则返回 null，否则返回数组。[0]:图片名，[1]:图片。
	 */
	private Object[] parseImage(byte[] data) {
		// Decoded layout: a flag byte that must be 1, a one-byte name length (0 to 255), the UTF-8
		// name, a four-byte big-endian image length, then exactly that many image bytes. An 8-byte
		// name with a 100-byte image needs 1+1+8+4+100 = 114 bytes.
		int index = 0;
		if (data.length == 0) {
			return null;
		}
		byte flag = data[index++];
		if (flag != 1) {
			return null;
		}
		// 图片名字
		int nameLen = data[index++] & 0xFF;
		if (nameLen + index > data.length) {
			return null;
		}
		String name;
		try {
			name = new String(data, index, nameLen, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			name = new String(data, index, nameLen);
		}
		index += nameLen;
		if (index + 4 > data.length) {
			return null;
		}
		// 图片字节码
		int valueLen = bytesToInt(data, index);
		index += 4;
		if (valueLen <= 0) {
			return null;
		}
		// Extra or missing bytes after the image invalidate the whole record.
		if (index + valueLen != data.length) {
			return null;
		}
		Object[] objs = new Object[2];
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(data, index,
					valueLen);

			// ImageIO.read returns null when no reader recognises the bytes, so slot [1] can still
			// be null.
			Image image = ImageIO.read(in);
			objs[0] = name;
			objs[1] = image;

			return objs;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 解码，解码结果存在原数组中。<br/>
	 * 
	 * @param dataLenBytes
	 *            数组
	 * @param data
	 *            数组
	 * @return data
	 */
	private byte[] decodeData(byte[] dataLenBytes, byte[] data) {
		// The key is the XOR of the four length bytes; for 00 00 01 02 it is 0x03. Applying the
		// same XOR twice restores the input.
		byte checksum = dataLenBytes[0];

		/*
		 * 将长度字节逐个异或得到解码字节
		 */
		for (int i = 1; i < dataLenBytes.length; i++) {
			checksum ^= dataLenBytes[i];
		}

		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (checksum ^ data[i]);
		}
		return data;
	}

	private static int bytesToInt(byte[] b) {
		return makeInt(b[0], b[1], b[2], b[3]);
	}

	private static int bytesToInt(byte[] b, int offset) {
		return makeInt(b[offset], b[offset + 1], b[offset + 2], b[offset + 3]);
	}

	private static int makeInt(byte b3, byte b2, byte b1, byte b0) {
		// b3 is the most significant byte, so 00 00 01 02 gives 258.
		return (((b3 & 0xff) << 24) | ((b2 & 0xff) << 16)
				| ((b1 & 0xff) << 8) | ((b0 & 0xff) << 0));
	}

	/**
	 * 显示启动画面窗口。
	 */
	public CountDownLatch showSlashWindow(final String lookAndFeel) {
		// Loaded on the calling thread before any Swing work; a null slot is later replaced by a
		// classpath image.
		final Image[] skinImage = new Image[2];
		loadImage(skinImage);
		// 按 1024x768 屏幕上 600x400 的比例计算窗口大小
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					slashWindow = new JWindow();

					Dimension screenSize = Toolkit.getDefaultToolkit()
							.getScreenSize();

					// On a 1920x1080 screen this gives 1125x563, placed at (397, 258).
					int windowWidth = (int) Math
							.round(screenSize.getWidth() * 600d / 1024);
					int windowHeight = (int) Math
							.round(screenSize.getHeight() * 400d / 768);
					slashWindow.setSize(windowWidth, windowHeight);

					slashWindow.setLocation((screenSize.width - windowWidth)
							/ 2, (screenSize.height - windowHeight) / 2);

					JProgressBar progressbar = new JProgressBar();
					loadProgressBar = progressbar;
					progressbar.setOrientation(JProgressBar.HORIZONTAL);
					progressbar.setMinimum(0);
					progressbar.setMaximum(100);
					progressbar.setValue(0);
					progressbar.setStringPainted(true);
					jLabel2 = new JLabel();
					Image logoImage = skinImage[1];
					if (logoImage == null) {
						logoImage = CarparkGuiSkinUtil.getCarparkGuiSkin()
								.newImageFromClassPath("logo");
					}
					slashWindow.setIconImage(logoImage);
					JPanel p1 = new JPanel(new BorderLayout());
					// Height of the bottom strip for the progress bar (21 on a 1080-high screen);
					// the picture is scaled to the remaining height.
					int pHeight = (int) Math.round(screenSize.getHeight() * 15d
							/ 768);
					Dimension processBarSize = new Dimension(windowWidth,
							pHeight);
					loadProgressBar.setPreferredSize(processBarSize);
					int picWidth = windowWidth;
					int picHeight = windowHeight - pHeight;
					Image originalImage = skinImage[0];
					if (originalImage == null) {
						originalImage = CarparkGuiSkinUtil.getCarparkGuiSkin()
								.newImageFromClassPath("slash_start");
					}
					Image rmag = originalImage.getScaledInstance(picWidth,
							picHeight, Image.SCALE_SMOOTH);
					ImageIcon inmgIcon = new ImageIcon(rmag);

					String fontNames = "";
					// With an empty name list there is nothing to match, so getFontFamily returns
					// Dialog.
					String fontName = getFontFamily(fontNames);
					int fontSize13 = (int) Math.round(screenSize.getHeight()
							* 11d / 768);
					loadProgressBar.setFont(new Font(fontName, Font.PLAIN,
							fontSize13));
					p1.add(loadProgressBar, BorderLayout.SOUTH);
					jLabel2.setText("Launching...");
					jLabel2.setForeground(Color.WHITE);
					jLabel2.setIcon(inmgIcon);
					int fontSize = (int) Math.round(screenSize.getHeight() * 12d
							/ 768);
					jLabel2.setFont(new Font(fontName, Font.PLAIN, fontSize));
					int marginLeft = (int) Math
							.round(screenSize.getWidth() * 8d / 1024);
					// The negative gap pulls the text back from the right of the icon so it sits
					// over the picture, marginLeft from its left edge; BOTTOM aligns it with the
					// picture's bottom.
					jLabel2.setIconTextGap(marginLeft - windowWidth);
					jLabel2.setVerticalTextPosition(SwingConstants.BOTTOM);
					p1.add(jLabel2, BorderLayout.CENTER);
					slashWindow.getContentPane().add(p1, BorderLayout.CENTER);
					// Counting down on windowOpened makes waiters resume only once the window is
					// shown; the catch below counts down too, so a failure never leaves them
					// blocked.
					slashWindow.addWindowListener(new WindowAdapter() {
						public void windowOpened(WindowEvent e) {
							countDownLatch.countDown();
						}
					});
					slashWindow.setVisible(true);
					slashWindow.toFront();
				} catch (Exception e) {
					countDownLatch.countDown();
				}
			}
		});
		return countDownLatch;
	}

	/**
	 * Returns the first installed family from the comma-separated list, treating Dialog as always
	 * available; a null list, an empty list or no match gives Dialog.
	 */
	private static String getFontFamily(String familyNames) {
		Set<String> fontFamilyNames = new HashSet<String>();
		for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getAvailableFontFamilyNames()) {
			fontFamilyNames.add(family);
		}
		if (!fontFamilyNames.contains("Dialog"))
			fontFamilyNames.add("Dialog");
		if (familyNames != null) {
			StringTokenizer token = new StringTokenizer(familyNames, ",");
			while (token.hasMoreTokens()) {
				String family = token.nextToken().trim();
				if (fontFamilyNames.contains(family)) {
					return family;
				}
			}
		}
		return "Dialog";
	}

	/**
	 * Always posted to the event dispatch thread; the latch opens from the dialog's Close
	 * callback.
	 */
	public CountDownLatch alert(String message, final String title) {
		final CountDownLatch latch = new CountDownLatch(1);
		final String msg = message;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MacOptionDialog.showAlertDialog(slashWindow, title, msg,
						new Runnable() {
							public void run() {
								latch.countDown();
							}
						}, "Close");
			}
		});
		return latch;
	}

	public CountDownLatch disposeWindow() {
		final CountDownLatch latch = new CountDownLatch(1);
		// The latch opens after dispose. With no window, or when called on the event dispatch
		// thread, it opens before returning; finally opens it even if dispose throws.
		if (slashWindow != null) {
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							slashWindow.dispose();
							slashWindow = null;
						} finally {
							latch.countDown();
						}
					}
				});
			} else {
				try {
					slashWindow.dispose();
					slashWindow = null;
				} finally {
					latch.countDown();
				}
			}
		} else {
			latch.countDown();
		}
		return latch;
	}

	public void addProcessCount(final int count, final String processMessage) {
		if (SwingUtilities.isEventDispatchThread()) {
			int finished = finishCount.addAndGet(count);
			// A total of 0 (setTotalPlugins not yet called) counts as 1 to avoid dividing by zero.
			// After setTotalPlugins(3) the total is 10, so counts of 4 and 10 show 40 and 99.
			int totalCount = totalProcessCount == 0 ? 1 : totalProcessCount;
			int percent;
			// The bar stops at 99; for example, 199 of 200 rounds to 100 and is capped.
			if (finished >= totalCount) {
				// 计数已满时停在 99，不显示 100。
				percent = 99;
			} else {
				percent = Math
						.round((float) finished / (float) totalCount * 100);
				if (percent >= 100) {
					percent = 99;
				}
			}
			if (loadProgressBar != null) {
				int value = loadProgressBar.getValue();
				if (value != percent) {
					loadProgressBar.setValue(percent);
				}
			}
			if (processMessage != null && jLabel2 != null) {
				jLabel2.setText(processMessage);
			}
		} else {
			// Same calculation, posted so that the counter and the components are touched only on
			// the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int finished = finishCount.addAndGet(count);
					int totalCount = totalProcessCount == 0 ? 1
							: totalProcessCount;
					int percent;
					if (finished >= totalCount) {
						// 计数已满时停在 99，不显示 100。
						percent = 99;
					} else {
						percent = Math.round((float) finished
								/ (float) totalCount * 100);
						if (percent >= 100) {
							percent = 99;
						}
					}
					if (loadProgressBar != null) {
						int value = loadProgressBar.getValue();
						if (value != percent) {
							loadProgressBar.setValue(percent);
						}
					}
					if (processMessage != null && jLabel2 != null) {
						jLabel2.setText(processMessage);
					}
				}
			});
		}
	}

	public void setTotalPlugins(int total) {
		// Adds 7 to the given count; addProcessCount divides by the result.
		totalProcessCount = total + 7;
	}

	public Object getSlashWindow() {
		return slashWindow;
	}
}
