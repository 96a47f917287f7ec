/*
 * Shows a license activation dialog and reports its outcome through futures. createDialog builds
 * the dialog on the Swing event thread, sets mainSize and localConfig before init, and resolves
 * its own future with the dialog once setVisible returns. init0 lays out every control with sizes
 * scaled from the screen height and creates resultFuture. doOk either checks a typed serial on a
 * worker thread (checkSn, with a proxy fallback) or reads the first line of a .license file. On
 * success it stores the auth text and resolves resultFuture with the AuthInfo. The trial button
 * resolves resultFuture with null instead.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.DefaultServiceContext;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

public class LicenseDialog extends MacDialog {

	private static final long serialVersionUID = -6234696894148248394L;

	/**
	 * Completed with the activated AuthInfo, or with null when the trial button is used. It is
	 * created in init0, so the getter returns null until init0 has run.
	 */
	private OperationFutureHandler<AuthInfo> resultFuture;

	/**
	 * Screen size that every pixel and font size in this dialog is scaled from. It is null until
	 * createDialog assigns it, and getTitileBarHeight and init0 both dereference it.
	 */
	private Dimension mainSize;
	/**
	 * Only read by checkSn, to decide whether a failed direct binding may be retried through the
	 * car park server proxy.
	 */
	private CarparkLocalConfig localConfig;
	private JButton chooseButton;
	/**
	 * Confirm button that runs doOk. While a serial is being checked on the worker thread it is
	 * disabled together with the other controls.
	 */
	private JButton upateButton;

	private JLabel textLabel;

	private JLabel msgLabel;

	/**
	 * Holds either a path to a .license file or a typed serial number; doOk tells the two apart by
	 * the shape of the text.
	 */
	private JTextField filePathText;

	private JButton useTestButton;

	public JButton getUseTestButton() {
		return useTestButton;
	}

	private JButton downLoadKeyButton;

	/**
	 * Returns before the dialog exists; all construction runs later on the event thread, and the
	 * returned future carries either the shown dialog or any Throwable thrown on the way.
	 */
	public static OperationFuture<LicenseDialog> createDialog(final Object parentCompent, final boolean modal,
			CarparkLocalConfig localConfig) {
		final OperationFutureHandler<LicenseDialog> f = ServiceUtil.getServiceContext().createOperationFuture();
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					LicenseDialog dilog = null;
					Window rootWidnow = null;
					Component c = null;
					// A non-Component parent, such as a plain object or null, falls through to the
					// ownerless constructor.
					if (parentCompent != null && parentCompent instanceof Component) {
						c = (Component) parentCompent;
					}
					if (c == null) {
						dilog = new LicenseDialog();
					} else {
						// Picks the constructor that matches the parent's window type, so the
						// dialog is owned by that Frame, Dialog or other Window; rootWidnow is
						// passed to init as the parent component.
						Window w = SwingUtil.getWindowForComponent(c);
						if (w instanceof Frame) {
							dilog = new LicenseDialog((Frame) w, modal);
						} else if (w instanceof Dialog) {
							dilog = new LicenseDialog((Dialog) w, modal);
						} else if (w instanceof Window) {
							dilog = new LicenseDialog(w, modal);
						} else {
							dilog = new LicenseDialog();
						}
						rootWidnow = w;
					}

					dilog.mainSize = SwingUtil.getScreenSize();
					dilog.localConfig = localConfig;
					// Both width and height are derived from the screen height so the 400:250
					// proportion holds. At height 768 the dialog is 400x250; at 1080 it is
					// round(562.5)=563 by round(351.56)=352.
					int width = (int) Math.round(dilog.mainSize.getHeight() * 400 / 768);
					int hegiht = (int) Math.round(dilog.mainSize.getHeight() * 250 / 768);
					Dimension dialogSieze = new Dimension(width, hegiht);

					dilog.init(dialogSieze, rootWidnow);
					Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
					dilog.setIconImage(logo);
					dilog.setVisible(true);
					f.setResult(dilog);
				} catch (Throwable ex) {
					// Any failure in construction, init or showing, for example a missing skin
					// image, ends up in the future rather than on the event thread.
					f.setException(ex);
				}
			}
		});
		return f;
	}

	public LicenseDialog() {
		super();
	}

	public LicenseDialog(Frame owner, boolean modal) {
		super(owner, "", modal);
	}

	public LicenseDialog(Dialog owner, boolean modal) {
		super(owner, "", modal);
	}

	public LicenseDialog(Window owner, boolean modal) {
		super(owner, "", modal);
	}

	@Override
	public int getTitileBarHeight() {
		// Scaled on a 900-pixel base, unlike the 768 base used elsewhere: 900 gives 30, 768 gives
		// round(25.6)=26. It depends on mainSize already being set.
		return (int) Math.round(mainSize.getHeight() * 30 / 900);
	}

	public OperationFutureHandler<AuthInfo> getResultFuture() {
		return resultFuture;
	}

	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		Dimension size = panelSize;
		// Created before any listener is attached, since the trial and confirm handlers complete
		// it.
		resultFuture = ServiceUtil.getServiceContext().createOperationFuture();
		setTitleInfo("软件授权认证");
		body.setLayout(new XYLayout());
		// Font sizes follow the screen height: 13 and 12 at 768, round(18.28)=18 and
		// round(16.88)=17 at 1080.
		int font13Size = (int) Math.round(mainSize.getHeight() * 13 / 768);
		int font12Size = (int) Math.round(mainSize.getHeight() * 12 / 768);
		String fontName = SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		Font font13 = new Font(fontName, Font.PLAIN, font13Size);
		Font font12 = new Font(fontName, Font.PLAIN, font12Size);

		int marg = (int) Math.round(mainSize.getHeight() * 3 / 768);
		chooseButton = new JButton();
		ImageIcon selectFileIcon = new ImageIcon(
				CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("selectFile"));
		filePathText = new JTextField();
		filePathText.setEditable(true);
		filePathText.setMargin(new Insets(0, marg, 0, marg));
		filePathText.setFont(font12);
		// The icon is 16/768 of the screen height but never below 24. It only exceeds 24 once the
		// height reaches 1176, where round(24.5)=25.
		int picWidthHeight = (int) Math.round(mainSize.getHeight() * 16 / 768);
		// 最小图片大小
		if (picWidthHeight < 24)
			picWidthHeight = 24;
		Dimension screenSize = mainSize;

		selectFileIcon = new ImageIcon(
				SwingUtil.resizeImage(selectFileIcon.getImage(), picWidthHeight, picWidthHeight));
		chooseButton.setIcon(selectFileIcon);

		chooseButton.setContentAreaFilled(false);
		chooseButton.setBorderPainted(false);
		chooseButton.setToolTipText("点击选择授权文件");
		chooseButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		chooseButton.setBackground(Color.decode("#00B3CA"));
		chooseButton.setForeground(Color.WHITE);

		// The chooser is built on the first click and then kept in the listener's field, so later
		// clicks reuse the same instance and its filter.
		chooseButton.addActionListener(new java.awt.event.ActionListener() {
			JFileChooser fileChooser;

			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (fileChooser == null) {
					fileChooser = new JFileChooser() {
						private static final long serialVersionUID = 1L;

						@Override
						protected JDialog createDialog(Component parent) throws HeadlessException {
							JDialog d = super.createDialog(parent);
							d.setIconImage(
									CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("folder"));
							d.setTitle("请选择授权文件");
							return d;
						}
					};
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// Directories stay visible so the user can navigate. File names must end in
					// .license exactly, so the match is case-sensitive.
					fileChooser.setFileFilter(new FileFilter() {
						String b = ".license";

						@Override
						public String getDescription() {
							return b;
						}

						@Override
						public boolean accept(File f) {
							if (f.isDirectory())
								return true;
							if (f.getName().endsWith(b))
								return true;
							return false;
						}
					});
				}
				// An existing file path makes the chooser open at that file's parent, because
				// JFileChooser uses the parent when given a non-directory. Empty text opens the
				// platform home directory. A non-empty path that is not a file leaves the last
				// directory in place.
				String txt = filePathText.getText();
				if (txt != null && txt.length() > 0) {
					File zf = new File(txt);
					if (zf.exists() && zf.isFile()) {
						fileChooser.setCurrentDirectory(zf);
					}
				} else {
					File desktopDir = FileSystemView.getFileSystemView().getHomeDirectory();
					if (desktopDir.exists() && desktopDir.isDirectory()) {
						fileChooser.setCurrentDirectory(desktopDir);
					}
				}
				int reurnV = fileChooser.showOpenDialog(LicenseDialog.this);
				if (reurnV == JFileChooser.APPROVE_OPTION) {
					// The absolute path goes back into the text field, which is where doOk reads
					// it from.
					filePathText.setText(fileChooser.getSelectedFile().getAbsolutePath());
				}
			}
		});

		upateButton = new JButton("确 定");
		upateButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		upateButton.setBackground(Color.decode("#38A0F4"));
		upateButton.setForeground(Color.WHITE);
		upateButton.setRolloverEnabled(false);
		upateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				doOk();
			}
		});
		upateButton.setFont(font12);

		useTestButton = new JButton("使用试用版");
		useTestButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Trial mode: the finally block ensures the future is completed with null even if dispose
		// throws.
		useTestButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				try {
					dispose();
				} finally {
					resultFuture.setResult(null);
				}
			}
		});
		useTestButton.setForeground(Color.WHITE);
		useTestButton.setBackground(Color.decode("#B761C5"));
		useTestButton.setRolloverEnabled(false);

		downLoadKeyButton = new JButton("下载签名秘钥");
		downLoadKeyButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		downLoadKeyButton.setForeground(Color.WHITE);
		downLoadKeyButton.setBackground(Color.decode("#249E92"));
		downLoadKeyButton.setRolloverEnabled(false);

		// Saves the signing key into a directory the user picks. This chooser is also created
		// once, but it always starts at the home directory.
		downLoadKeyButton.addActionListener(new java.awt.event.ActionListener() {
			JFileChooser fileChooser;

			public void actionPerformed(java.awt.event.ActionEvent e) {

				if (fileChooser == null) {
					fileChooser = new JFileChooser() {
						private static final long serialVersionUID = 1L;

						@Override
						protected JDialog createDialog(Component parent) throws HeadlessException {
							JDialog d = super.createDialog(parent);
							d.setIconImage(
									CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("folder"));
							d.setTitle("请选择签名秘钥文件保存目录");
							return d;
						}
					};
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fileChooser.setApproveButtonText("确定");

				}

				File desktopDir = FileSystemView.getFileSystemView().getHomeDirectory();
				if (desktopDir.exists() && desktopDir.isDirectory()) {
					fileChooser.setCurrentDirectory(desktopDir);
				}

				int reurnV = fileChooser.showOpenDialog(LicenseDialog.this);
				if (reurnV == JFileChooser.APPROVE_OPTION) {
					File saveDir = fileChooser.getSelectedFile();
					// A selected regular file is ignored without a message. A missing directory is
					// created with mkdirs, whose result is unchecked; a failure shows up when the
					// stream cannot be opened.
					if (saveDir.isFile()) {
						return;
					}

					if (!saveDir.exists()) {
						saveDir.mkdirs();
					}
					// Fixed file name, so an existing carparkSign.key in that directory is
					// overwritten.
					final File file1 = new File(saveDir, "carparkSign.key");
					boolean saveSuccess = true;
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file1);
						out.write(ServiceUtil.getAuthSignKey().getBytes("UTF-8"));
					} catch (Exception ex) {
						saveSuccess = false;
						GuiLog.getLog().warn("保存文件异常:" + file1, ex);
						MacOptionDialog.showAlertDialog(LicenseDialog.this, "保存文件异常",
								"无法保存文件到指定路径: " + file1.getAbsolutePath() + "，原因：" + ex.getMessage(), null, "关闭");
					} finally {
						if (out != null)
							try {
								out.close();
							} catch (IOException e1) {
								;
							}
					}
					// The success alert appears only when the write raised no exception; on
					// failure the catch block has already shown the error alert.
					if (saveSuccess) {
						MacOptionDialog.showAlertDialog(LicenseDialog.this, "保存文件成功",
								"文件已保存到指定路径: " + file1.getAbsolutePath(), null, "知道了");
					}

				}

			}
		});

		textLabel = new JLabel("请选择授权文件或输入授权序列号");
		textLabel.setFont(font13);

		msgLabel = new JLabel();
		msgLabel.setFont(font12);
		// Worked layout at screen height 768 on a panel 400 wide: margins 30, row height 30, gap
		// 10, icon 24. The label sits at y=30. The text field is at y=60 with width
		// 400-60-10-24=306. The choose button is at x=346, inset (30-24)/2=3 vertically.
		int marginLeft = (int) Math.round(screenSize.getHeight() * 30 / 768);
		int marginTop = (int) Math.round(screenSize.getHeight() * 30 / 768);
		int textLabelHeight = (int) Math.round(screenSize.getHeight() * 30 / 768);
		int grap = (int) Math.round(screenSize.getHeight() * 10 / 768);
		int x = marginLeft;
		int y = marginTop;
		int w = size.width - 2 * x;
		int h = textLabelHeight;
		body.add(textLabel, new XYConstraints(x, y, w, h));

		x = marginLeft;
		y += h;
		w = size.width - 2 * x - grap - picWidthHeight;
		body.add(filePathText, new XYConstraints(x, y, w, h));
		x += w + grap;

		int tY = (h - picWidthHeight) / 2;
		body.add(chooseButton, new XYConstraints(x, y + tY, picWidthHeight, picWidthHeight));
		int mzr = (int) Math.round(screenSize.getHeight() * 15 / 768);
		// The confirm row starts 15 below the field row (105 at height 768). The 100-wide button
		// is centred at x=(400-100)/2=150, and msgLabel follows at 105+25+3=133.
		y += h + mzr;

		int butonWidth = (int) Math.round(screenSize.getHeight() * 100 / 768);
		int butonHeight = (int) Math.round(screenSize.getHeight() * 25 / 768);
		int x1 = (size.width - butonWidth) / 2;
		x = x1;
		body.add(upateButton, new XYConstraints(x, y, butonWidth, butonHeight));

		x = marginLeft;
		w = size.width - 2 * x;
		int margz = (int) Math.round(screenSize.getHeight() * 3 / 768);
		y += butonHeight + margz;

		body.add(msgLabel, new XYConstraints(x, y, w, butonHeight));

		// The trial and download buttons are anchored to the panel's bottom edge,
		// marginTop+butonHeight above it, at the left and right margins respectively.
		y = size.height - marginTop - butonHeight;
		x = marginLeft;

		useTestButton.setFont(font12);
		body.add(useTestButton, new XYConstraints(x, y, butonWidth, butonHeight));
		x = size.width - butonWidth - marginLeft;

		downLoadKeyButton.setFont(font12);
		body.add(downLoadKeyButton, new XYConstraints(x, y, butonWidth, butonHeight));
	}

	/**
	 * Called from the worker thread in doOk. A null result or key -1 from the direct binding
	 * triggers the proxy retry only when host_use and net_mode are both 1 and a server host:port
	 * is configured. Otherwise the failed entry is returned unchanged.
	 */
	private KeyValueEntry<Integer, String> checkSn(String sn) {
		KeyValueEntry<Integer, String> entry = ServiceUtil.dirbindSeq(sn);
		if (entry == null || entry.getKey() == -1) {
			if (localConfig.getHost_use() == 1 && localConfig.getNet_mode() == 1
					&& localConfig.getServer_host_port() != null && localConfig.getServer_host_port().length() > 0) {
				// 未能连接云端,尝试代理模式
				setprocessMessage0("本机未能连接云端，正在尝试车场服务器代理模式...", Color.decode("#FF8000"));
				entry = ServiceUtil.bindSeqProxy(sn, localConfig.getServer_host_port());
			}
		}
		return entry;
	}

	private void doOk() {
		try {
			String path = filePathText.getText();
			// Surrounding whitespace is trimmed before the serial-versus-file decision, so "
			// ABCD-... " still counts as a serial.
			if (path == null || (path = path.trim()).length() == 0) {
				setprocessMessage0("请选择授权文件或输入授权序列号!", Color.RED);
				return;
			}
			// 输入的是授权序列号(XXXX-XXXX-XXXX-XXXX)时到服务器校验
			if (path.length() == 19 && path.split("-").length == 4) {
				final String seq = path.toUpperCase();
				setprocessMessage0("正在连接服务器校验中...", Color.BLUE);
				// Every input is locked so a second check cannot start while the worker runs; the
				// finally block below posts the re-enable to the event thread.
				upateButton.setEnabled(false);
				if (useTestButton != null)
					useTestButton.setEnabled(false);
				if (downLoadKeyButton != null)
					downLoadKeyButton.setEnabled(false);
				if (chooseButton != null)
					chooseButton.setEnabled(false);
				filePathText.setEditable(false);
				// The network call runs on the service context's work pool so the event thread,
				// and thus the dialog, keeps repainting.
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

					@Override
					public void run() {

						KeyValueEntry<Integer, String> entry = null;
						try {
							entry = checkSn(seq);
							if (entry == null) {
								setprocessMessage0("验证失败", Color.RED);
							}
						} catch (Throwable ex) {
							setprocessMessage0("验证异常", Color.RED);
							return;
						} finally {
							final KeyValueEntry<Integer, String> finalEntry = entry;
							SwingUtil.invokeLater(new Runnable() {
								@Override
								public void run() {
									upateButton.setEnabled(true);
									filePathText.setEditable(true);
									if (chooseButton != null)
										chooseButton.setEnabled(true);
									if (useTestButton != null)
										useTestButton.setEnabled(true);
									if (downLoadKeyButton != null)
										downLoadKeyButton.setEnabled(true);
									if (finalEntry != null) {
										// Key 0 with a value means the server returned auth text.
										// It is parsed, then checkAuthInfo must return 0; 2 means
										// expired, and any other code is shown as a failure with
										// the raw text.
										if (finalEntry.getKey() != null && finalEntry.getKey() == 0
												&& finalEntry.getValue() != null) {

											AuthInfo ath = ServiceUtil.parseAuthInfo(finalEntry.getValue());
											if (ath == null) {
												setprocessMessage0("服务器返回的授权文件异常!", Color.RED);
												return;
											}
											int a = ServiceUtil.checkAuthInfo(ath);
											if (a == 2) {
												setprocessMessage0("服务器返回的授权文件已过期!", Color.RED);
												return;
											}
											if (a != 0) {
												setprocessMessage0("授权失败：" + finalEntry.getValue(), Color.RED);
												return;
											}
											String msg = "软件已授权\n";
											msg += "有效期至：" + ath.getValidDate();
											msg += "\n授权序列号：" + ath.getSn();
											msg += "\n授权证书：" + ath.getG();
											final AuthInfo finalAuthInfo = ath;
											// 授权信息原文,保存到本地配置
											final String linesCode = finalEntry.getValue();
											MacOptionDialog.showAlertDialog(LicenseDialog.this, "软件已授权", msg,
													new Runnable() {
														@Override
														public void run() {
															// Runs when the success alert's button is pressed.
															// It sets the context's AuthInfo, updates auth_info
															// on the local config row with the current id, and
															// mirrors the value in memory. The finally block
															// resolves resultFuture even if the update throws.
															try {
																((DefaultServiceContext) ServiceUtil
																		.getServiceContext())
																				.setAuthInfo(finalAuthInfo);
																CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
																		.getServiceContext()
																		.getService(CommonDaoService.class);
																CommonParam update = new CommonParam(commonDaoService
																		.getTableName(CarparkLocalConfig.class));
																update.addUpdate("auth_info", linesCode);
																update.addEQ("id",
																		ServiceUtil.getServiceContext()
																				.getCarparkLocalConfig().getId());
																commonDaoService.update(update);
																ServiceUtil.getServiceContext()
																		.getCarparkLocalConfig()
																		.setAuth_info(linesCode);
																dispose();
															} finally {
																resultFuture.setResult(finalAuthInfo);
															}
														}
													}, "确定", Color.WHITE);

										} else if (finalEntry != null && finalEntry.getValue() != null) {
											setprocessMessage0("激活失败！" + finalEntry.getValue(), Color.RED);
										} else {
											setprocessMessage0("服务器返回的授权文件异常!", Color.RED);
										}
									}
								}
							});
						}
					}
				});

				return;
			}

			// File branch: the file must exist, be a regular file and end in .license before it is
			// opened.
			File f = new File(path);
			if (!f.exists() || !f.isFile()) {
				setprocessMessage0("文件不存在，请重新选择!", Color.RED);
				return;
			}
			if (!f.getName().endsWith(".license")) {
				setprocessMessage0("授权文件格式错误!", Color.RED);
				return;
			}
			// Only the first line is read; the reader is closed in finally even if readLine
			// throws.
			BufferedReader r = new BufferedReader(new FileReader(f));
			String line = null;
			try {
				line = r.readLine();
			} finally {
				r.close();
			}
			if (line == null || line.length() == 0) {
				setprocessMessage0("无效授权文件，请重新选择!", Color.RED);
				return;
			}
			AuthInfo ath = ServiceUtil.parseAuthInfo(line);
			if (ath == null) {
				setprocessMessage0("无效授权文件，请重新选择!", Color.RED);
				return;
			}
			// Same result codes as the serial path: 0 accepts, 2 means expired, and any other
			// value reports the file as no longer valid.
			int a = ServiceUtil.checkAuthInfo(ath);
			if (a == 2) {
				setprocessMessage0("授权文件已过期，请重新选择!", Color.RED);
				return;
			}
			if (a == 0) {
				String msg = "软件已授权\n";
				msg += "有效期至：" + ath.getValidDate();
				msg += "\n授权序列号：" + ath.getSn();
				msg += "\n授权证书ID：" + ath.getG();

				final AuthInfo finalAuthInfo = ath;
				// 授权信息原文,保存到本地配置
				final String linesCode = line;
				MacOptionDialog.showAlertDialog(this, "软件已授权", msg, new Runnable() {
					@Override
					public void run() {
						try {
							((DefaultServiceContext) ServiceUtil.getServiceContext()).setAuthInfo(finalAuthInfo);
							CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
									.getService(CommonDaoService.class);
							CommonParam update = new CommonParam(
									commonDaoService.getTableName(CarparkLocalConfig.class));
							update.addUpdate("auth_info", linesCode);
							update.addEQ("id", ServiceUtil.getServiceContext().getCarparkLocalConfig().getId());
							commonDaoService.update(update);
							ServiceUtil.getServiceContext().getCarparkLocalConfig().setAuth_info(linesCode);
							dispose();
						} finally {
							resultFuture.setResult(finalAuthInfo);
						}
					}
				}, "确定", Color.WHITE);

			} else {
				setprocessMessage0("授权文件已失效，请重新选择!", Color.RED);
			}
		} catch (Exception ex) {
			setprocessMessage0("无效授权文件，请重新选择!", Color.RED);
			return;
		}
	}

	/**
	 * 设置进度信息
	 * 
	 * @param processMessage 提示信息
	 * @param cl 文字颜色,为空时不改变
	 */
	public void setprocessMessage0(final String processMessage, final Color cl) {
		// Callable from any thread because the label update is posted to the event thread. Before
		// init0 creates msgLabel the call does nothing, and a null colour keeps the current one.
		if (msgLabel != null)
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (cl != null)
						msgLabel.setForeground(cl);
					msgLabel.setText(processMessage);
				}
			});
	}
}
