/*
 * Lets the user pick a .license file, checks it and, once the user confirms the result, puts the
 * parsed authorization into the service context and copies the file's first line into the config
 * directory. createDialog builds and shows the dialog on the Swing thread and completes its own
 * future with the dialog. Callers then wait on getResultFuture, which init0 creates; OK completes
 * it with the accepted AuthInfo and Trial completes it with null. init0 and getTitileBarHeight
 * read mainSize, which createDialog sets before calling init. Status text reaches msgLabel through
 * setprocessMessage0.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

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
	 * Created in init0 and null before that; completed once by either the OK confirmation or the
	 * Trial button.
	 */
	private OperationFutureHandler<AuthInfo> resultFuture;
	/**
	 * Screen size taken in createDialog; every size in the dialog is a fraction of its height,
	 * mostly against a 768-pixel reference.
	 */
	private Dimension mainSize;
	CarparkLocalConfig localConfig;

	private JButton chooseButton;
	private JButton upateButton;

	private JLabel textLabel;
	private JLabel msgLabel;

	private JTextField filePathText;
	private JButton useTestButton;
	private JButton downLoadKeyButton;

	public JButton getUseTestButton() {
		return useTestButton;
	}

	/**
	 * Returns at once and does the work later on the Swing thread; the returned future gets the
	 * shown dialog, or any Throwable thrown while building it. A null or non-Component parent
	 * gives an unowned dialog; otherwise the owner is the parent's window, using the constructor
	 * that matches its type.
	 */
	public static OperationFuture<LicenseDialog> createDialog(final Object parentCompent, final boolean modal,
			final CarparkLocalConfig localConfig) {
		final OperationFutureHandler<LicenseDialog> f = ServiceUtil.getServiceContext().createOperationFuture();
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					Window rootWidnow = null;
					Component c = null;
					if (parentCompent != null && parentCompent instanceof Component) {
						c = (Component) parentCompent;
					}
					LicenseDialog dilog;
					if (c == null) {
						dilog = new LicenseDialog();
					} else {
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
						// Passed to init as the parent component; stays null when no component
						// parent was given.
						rootWidnow = w;
					}
					dilog.mainSize = SwingUtil.getScreenSize();
					dilog.localConfig = localConfig;
					// Both sides scale from screen height: on a 1080-pixel-high screen, width =
					// round(1080*400/768) = 563 and height = round(1080*250/768) = 352.
					int width = (int) Math.round(dilog.mainSize.getHeight() * 400d / 768d);
					int hegiht = (int) Math.round(dilog.mainSize.getHeight() * 250d / 768d);

					Dimension dialogSieze = new Dimension(width, hegiht);
					dilog.init(dialogSieze, rootWidnow);
					Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
					dilog.setIconImage(logo);
					dilog.setVisible(true);
					f.setResult(dilog);
				} catch (Throwable ex) {
					f.setException(ex);
				}
			}
		});
		return f;

	}

	public LicenseDialog() {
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
		// Uses a 900-pixel reference instead of 768: a 1080-high screen gives round(1080*30/900) =
		// 36.
		return (int) Math.round(this.mainSize.getHeight() * 30d / 900d);
	}

	public OperationFutureHandler<AuthInfo> getResultFuture() {
		return resultFuture;
	}

	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		Dimension size = panelSize;
		resultFuture = ServiceUtil.getServiceContext().createOperationFuture();

		setTitleInfo("Authorization");
		body.setLayout(new XYLayout());
		// On a 768-high screen these are 13 and 12; on 1080 they become round(18.28) = 18 and
		// round(16.875) = 17.
		int font13Size = (int) Math.round(mainSize.getHeight() * 13d / 768d);
		int font12Size = (int) Math.round(mainSize.getHeight() * 12d / 768d);
		String fontName = SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		Font font13 = new Font(fontName, Font.PLAIN, font13Size);
		Font font12 = new Font(fontName, Font.PLAIN, font12Size);

		int marg = (int) Math.round(mainSize.getHeight() * 3d / 768d);

		chooseButton = new JButton();
		ImageIcon selectFileIcon = new ImageIcon(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("selectFile"));
		filePathText = new JTextField();
		filePathText.setEditable(true);
		filePathText.setMargin(new Insets(0, marg, 0, marg));
		filePathText.setFont(font12);

		// Scales as height*16/768 but has a floor of 24, which applies to any screen under 1128
		// pixels high: 1080 gives round(22.5) = 23, which is raised to 24.
		int picWidthHeight = (int) Math.round(mainSize.getHeight() * 16d / 768d);
		if (picWidthHeight < 24) {
			picWidthHeight = 24;
		}

		final Dimension screenSize = mainSize;
		selectFileIcon = new ImageIcon(
				SwingUtil.resizeImage(selectFileIcon.getImage(), picWidthHeight, picWidthHeight));

		chooseButton.setIcon(selectFileIcon);
		chooseButton.setContentAreaFilled(false);
		chooseButton.setBorderPainted(false);
		chooseButton.setToolTipText("Click to select authorization file");

		chooseButton.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		chooseButton.setBackground(Color.decode("#00B3CA"));
		chooseButton.setForeground(Color.WHITE);
		chooseButton.addActionListener(new ActionListener() {

			// Created on the first click and kept, so later clicks reuse the same chooser.
			JFileChooser fileChooser;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (fileChooser == null) {
					fileChooser = new JFileChooser() {
						private static final long serialVersionUID = 1L;

						// Overridden so the chooser's window shows the folder icon and a title
						// specific to this task.
						protected JDialog createDialog(Component parent) throws HeadlessException {
							JDialog d = super.createDialog(parent);
							d.setIconImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("folder"));
							d.setTitle("Please select authorization file");
							return d;
						}
					};
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
						String extension = ".license";

						@Override
						public String getDescription() {
							return extension;
						}

						@Override
						public boolean accept(File f) {
							if (f.isDirectory()) {
								return true;
							} else {
								if (f.getName().endsWith(extension)) {
									return true;
								}
								return false;
							}
						}
					});

				}
				// A typed path that names an existing file opens the chooser in that file's parent
				// directory. An empty field opens it at FileSystemView's home directory. Any other
				// text leaves the chooser's previous directory in place.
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
					// Only fills the field; nothing is checked until OK calls doOk.
					filePathText.setText(fileChooser.getSelectedFile().getAbsolutePath());
				}

			}
		});

		upateButton = new JButton("OK");
		upateButton.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		upateButton.setBackground(Color.decode("#38A0F4"));
		upateButton.setForeground(Color.WHITE);
		upateButton.setRolloverEnabled(false);
		upateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doOk();
			}
		});
		upateButton.setFont(font12);

		useTestButton = new JButton("Trial");
		useTestButton.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		// The finally still completes the future with null if dispose throws, so a waiting caller
		// gets an answer either way.
		useTestButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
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

		downLoadKeyButton = new JButton("Download");
		downLoadKeyButton.setToolTipText("Download signature Key");
		downLoadKeyButton.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		downLoadKeyButton.setForeground(Color.WHITE);
		downLoadKeyButton.setBackground(Color.decode("#249E92"));
		downLoadKeyButton.setRolloverEnabled(false);
		downLoadKeyButton.addActionListener(new ActionListener() {

			JFileChooser fileChooser;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (fileChooser == null) {
					fileChooser = new JFileChooser() {
						private static final long serialVersionUID = 1L;

						protected JDialog createDialog(Component parent) throws HeadlessException {
							JDialog d = super.createDialog(parent);
							d.setIconImage(CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("folder"));
							d.setTitle("Please select the directory to save the signature key file");
							return d;
						}
					};
					// Only a directory can be chosen; the key file name is fixed below.
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fileChooser.setApproveButtonText("OK");

				}
				// Always opens at the home directory, unlike the license chooser, which follows
				// the typed path.
				File desktopDir = FileSystemView.getFileSystemView().getHomeDirectory();
				if (desktopDir.exists() && desktopDir.isDirectory()) {
					fileChooser.setCurrentDirectory(desktopDir);
				}

				int reurnV = fileChooser.showOpenDialog(LicenseDialog.this);
				if (reurnV == JFileChooser.APPROVE_OPTION) {
					File saveDir = fileChooser.getSelectedFile();
					// If the selection is an existing file, nothing happens. A missing directory
					// is created, but the mkdirs result is not checked, so a failure shows up as
					// the write exception below.
					if (saveDir.isFile()) {
						return;
					}
					if (!saveDir.exists()) {
						saveDir.mkdirs();
					}

					// Opening the stream truncates any existing carparkSign.key in that directory
					// before the UTF-8 bytes of the sign key are written.
					File file1 = new File(saveDir, "carparkSign.key");
					boolean saveSuccess = true;
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file1);
						out.write(ServiceUtil.getAuthSignKey().getBytes("UTF-8"));
					} catch (Exception ex) {
						// Clearing the flag stops the success alert, so the user sees only one of
						// the two alerts.
						saveSuccess = false;
						GuiLog.getLog().warn("Save file exception:" + file1, ex);
						MacOptionDialog.showAlertDialog(LicenseDialog.this, "Save file exception",
								"Unable to save file to specified path: " + file1.getAbsolutePath() + ", cause: "
										+ ex.getMessage(),
								null, "Close");
					} finally {
						if (out != null) {
							try {
								// A failure while closing is ignored, so the success alert still
								// shows after a completed write.
								out.close();
							} catch (IOException ex) {
							}
						}
					}
					if (saveSuccess) {
						MacOptionDialog.showAlertDialog(LicenseDialog.this, "Save file successfully",
								"The file has been saved to the specified path: " + file1.getAbsolutePath(), null,
								"Got it");
					}
				}

			}
		});

		textLabel = new JLabel("Please select authorization file");
		textLabel.setFont(font13);

		msgLabel = new JLabel();
		msgLabel.setFont(font12);

		// At a 768-pixel screen height, the margins and row height are 30 and the gap is 10.
		int marginLeft = (int) Math.round(screenSize.getHeight() * 30d / 768d);
		int marginTop = (int) Math.round(screenSize.getHeight() * 30d / 768d);

		int textLabelHeight = (int) Math.round(screenSize.getHeight() * 30d / 768d);

		int grap = (int) Math.round(screenSize.getHeight() * 10d / 768d);

		int x = marginLeft;
		int y = marginTop;
		int w = size.width - marginLeft * 2;
		int h = textLabelHeight;

		body.add(textLabel, new XYConstraints(x, y, w, h));

		x = marginLeft;
		y += h;
		// Leaves room for both side margins, the gap and the square button: a 400-wide panel on a
		// 768 screen gives 400 - 60 - 10 - 24 = 306.
		w = size.width - x * 2 - grap - picWidthHeight;
		body.add(filePathText, new XYConstraints(x, y, w, h));

		x += w + grap;

		// Centres the icon vertically in the row: a 30-high row and a 24-pixel icon give an offset
		// of 3.
		int tY = (h - picWidthHeight) / 2;
		body.add(chooseButton, new XYConstraints(x, y + tY, picWidthHeight, picWidthHeight));

		int mzr = (int) Math.round(screenSize.getHeight() * 15d / 768d);
		y += h + mzr;

		int butonWidth = (int) Math.round(screenSize.getHeight() * 100d / 768d);
		int butonHeight = (int) Math.round(screenSize.getHeight() * 25d / 768d);

		// Centres OK horizontally: a 400-wide panel and a 100-wide button put it at x = 150.
		int x1 = (size.width - butonWidth) / 2;
		x = x1;

		body.add(upateButton, new XYConstraints(x, y, butonWidth, butonHeight));

		x = marginLeft;
		w = size.width - x * 2;
		int margz = (int) Math.round(screenSize.getHeight() * 3d / 768d);
		y += butonHeight + margz;
		body.add(msgLabel, new XYConstraints(x, y, w, butonHeight));

		// Trial and Download are placed from the bottom edge of the panel rather than after the
		// message line.
		y = size.height - marginTop - butonHeight;
		x = marginLeft;
		useTestButton.setFont(font12);
		body.add(useTestButton, new XYConstraints(x, y, butonWidth, butonHeight));

		x = size.width - butonWidth - marginLeft;
		downLoadKeyButton.setFont(font12);
		body.add(downLoadKeyButton, new XYConstraints(x, y, butonWidth, butonHeight));

	}

	/**
	 * Checks the input in order and stops at the first failure with a red message. The path must
	 * be non-blank and not shaped like a code. The file must exist and be named .license. Its
	 * first line must be non-empty, parse, and pass checkAuthInfo. Only that first line is read.
	 * Any exception, read errors included, ends in the generic invalid-file message.
	 */
	private void doOk() {
		try {
			String path = filePathText.getText();
			// The trimmed text replaces the raw text, so leading and trailing spaces are ignored
			// by every later check.
			if (path == null || (path = path.trim()).length() == 0) {
				setprocessMessage0("Please select authorization file", Color.RED);
				return;
			}
			// A 19-character value with four dash-separated parts is a code, not a file path
			if (path.length() == 19 && path.split("-").length == 4) {
				setprocessMessage0("Incorrect authorization code", Color.RED);
				return;
			}
			File f = new File(path);
			if (!f.exists() || !f.isFile()) {
				setprocessMessage0("The file does not exist, please select again", Color.RED);
				return;
			}
			// Case-sensitive, matching the chooser's filter.
			if (!f.getName().endsWith(".license")) {
				setprocessMessage0("Authorization file format error", Color.RED);
				return;
			}
			BufferedReader r = new BufferedReader(new FileReader(f));
			String line = null;
			try {
				line = r.readLine();
			} finally {
				r.close();
			}
			if (line == null || line.length() == 0) {
				setprocessMessage0("Invalid authorization file, please select again", Color.RED);
				return;
			}
			AuthInfo ath = ServiceUtil.parseAuthInfo(line);
			if (ath == null) {
				setprocessMessage0("Invalid authorization file, please select again", Color.RED);
				return;
			}
			// Per the messages, 2 means expired and 0 means accepted; any other value gets the
			// generic invalid message.
			int checkResult = ServiceUtil.checkAuthInfo(ath);
			if (checkResult == 2) {
				setprocessMessage0("The authorization file has expired, please select again!", Color.RED);
				return;
			} else if (checkResult == 0) {
				String msg = "Authorized\n";
				msg += "Expiry date: " + ath.getValidDate();
				msg += "\nAuthorization Code: " + ath.getD();
				msg += "\nCertificate ID: " + ath.getG();
				final AuthInfo ath0 = ath;
				final String linesCode = line;
				// On success, doOk only builds the message and hands all install work to the
				// Runnable passed to the alert.
				MacOptionDialog.showAlertDialog(this, "Authorized", msg, new Runnable() {
					@Override
					public void run() {
						try {
							((com.brasavo.carpark.internel.DefaultServiceContext) ServiceUtil.getServiceContext())
									.setAuthInfo(ath0);

							// Writes only the first line, replacing any earlier
							// parking_auth.license. A write failure is only logged, and the dialog
							// still closes with the new AuthInfo already set in memory.
							File dir = PathFinder.findConfDir();
							try {
								FileOutputStream out = new FileOutputStream(new File(dir, "parking_auth.license"));
								try {
									out.write(linesCode.getBytes(StandardCharsets.UTF_8));
								} finally {
									out.close();
								}
							} catch (Exception ex) {
								LogUtil.getLog().error("Save license error! ", ex);
							}
							dispose();
						} finally {
							// Completes the future with the accepted AuthInfo even if setting it,
							// saving or dispose throws.
							resultFuture.setResult(ath0);
						}

					}
				}, "Ok", Color.WHITE);
			} else {
				setprocessMessage0("Invalid authorization file, please select again", Color.RED);
			}
			

		} catch (Exception ex) {
			setprocessMessage0("Invalid authorization file, please select again", Color.RED);
		}

	}

	/**
	 * Does nothing before init0 creates msgLabel; otherwise the update runs later on the Swing
	 * thread, so callers on any thread can use it. A null color keeps the current foreground.
	 */
	public void setprocessMessage0(final String processMessage, final Color color) {
		if (msgLabel != null) {
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (color != null) {
						msgLabel.setForeground(color);
					}
					msgLabel.setText(processMessage);
				}
			});
		}
	}

}
