/*
 * Shows a Swing dialog that lets the user choose between the bundled database and one already
 * running on this machine, and reports the chosen connection settings through a future.
 * createDialog builds and shows the dialog on the event thread, sizing it from the screen height,
 * and init0 lays out every control with XYLayout in the same proportional units. actionPerformed
 * drives the rest: the bundled choice installs or starts the database on the work thread pool and
 * polls the connection, while the local choice checks the form, tests the connection, writes
 * conf/db.conf and completes the value future. Cancelling completes that future with null.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Implements ProcessMessageUI so the bundled-database setup, which receives this dialog, can push
 * progress text into infoLabel from a worker thread.
 */
public class DatabaseSetupDialog extends MacDialog implements ActionListener, ProcessMessageUI {
	private static final long serialVersionUID = 2270784747196424665L;
	private Dimension mainSize;
	/**
	 * True preselects the bundled option. It also picks the cancel wording, the messages setText
	 * shows, and whether the text fields start from defaultDbConfig.
	 */
	private boolean defaultShowSefdb;
	// 数据库设置
	private JLabel dbSetlabel;
	private JComboBox<ComboBoxEntry<Integer>> dbInstallSelect;
	private JLabel dbPortLabel;
	private JTextField dbPortTextField;
	private JLabel dbDatabaseNameLabel;
	private JTextField dbDatabaseNameTextField;
	private JLabel dbUserNameLabel;
	private JTextField dbUserNameTextField;
	private JLabel dbPasswordLabel;
	private JPasswordField dbPasswordField;
	/**
	 * Never null once createDialog has run, because a null argument is replaced with an empty
	 * Properties.
	 */
	private Properties defaultDbConfig;

	/**
	 * Completed exactly once per successful close: with null when the user cancels, or with the
	 * connection Properties after setup succeeds. A failed bundled setup leaves it incomplete so
	 * the user can retry.
	 */
	private OperationFutureHandler<Properties> opertaionValueFuture;
	private JLabel infoLabel;
	private JButton cancelButton;
	private JButton okButton;

	/**
	 * The returned future holds the dialog itself, not the chosen settings; callers read those
	 * from getOpertaionValueFuture. Because the future is completed after setVisible(true), a
	 * modal dialog completes it only once the dialog closes, since Swing blocks that call while a
	 * modal dialog is open.
	 */
	public static OperationFuture<DatabaseSetupDialog> createDialog(final Object parentCompent, final boolean showSelfdb,
			final Properties dbConfig, final boolean modal) {
		final OperationFutureHandler<DatabaseSetupDialog> future = ServiceUtil.getServiceContext().createOperationFuture();
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					Window rootWidnow = null;
					Component c = null;
					if (parentCompent != null && parentCompent instanceof Component) {
						c = (Component) parentCompent;
					}
					DatabaseSetupDialog dilog;
					if (c == null) {
						dilog = new DatabaseSetupDialog();
					} else {
						// The owner window decides which super constructor runs, so the dialog
						// stays attached to a parent Frame, Dialog or plain Window. Any other case
						// falls back to the owner-less constructor.
						Window w = SwingUtil.getWindowForComponent(c);
						if (w instanceof Frame) {
							dilog = new DatabaseSetupDialog((Frame) w, modal);
						} else if (w instanceof Dialog) {
							dilog = new DatabaseSetupDialog((Dialog) w, modal);
						} else if (w instanceof Window) {
							dilog = new DatabaseSetupDialog((Window) w, modal);
						} else {
							dilog = new DatabaseSetupDialog();
						}

						rootWidnow = w;
					}

					// init0 and getTitileBarHeight both read mainSize, and init0 reads the two
					// defaults, so these assignments must come before init.
					dilog.mainSize = SwingUtil.getScreenSize();
					dilog.defaultShowSefdb = showSelfdb;
					dilog.defaultDbConfig = dbConfig == null ? new Properties() : dbConfig;
					// Both sides scale with screen height only, against a 768-pixel reference. A
					// 768-high screen gives 400 x 360; a 1080-high screen gives round(562.5)=563
					// by round(506.25)=506.
					int width = (int) Math.round(dilog.mainSize.getHeight() * 400.0 / 768.0);
					int hegiht = (int) Math.round(dilog.mainSize.getHeight() * 360.0 / 768.0);

					Dimension dialogSieze = new Dimension(width, hegiht);
					dilog.init(dialogSieze, rootWidnow);

					Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("logo");
					dilog.setIconImage(logo);
					dilog.setVisible(true);
					future.setResult(dilog);

				} catch (Throwable ex) {
					// Any failure while building or showing the dialog goes to the future instead
					// of being lost on the event thread.
					future.setException(ex);
				}
			}
		});

		return future;
	}

	public DatabaseSetupDialog() {

	}

	public DatabaseSetupDialog(Frame owner, boolean modal) {
		super(owner, "", modal);
	}

	public DatabaseSetupDialog(Dialog owner, boolean modal) {
		super(owner, "", modal);
	}

	public DatabaseSetupDialog(Window owner, boolean modal) {
		super(owner, "", modal);
	}

	@Override
	public int getTitileBarHeight() {
		// Scales against a 900-pixel reference: 30 pixels on a 900-high screen, 36 on a 1080-high
		// screen.
		return (int) Math.round(mainSize.getHeight() * 30.0 / 900.0);
	}

	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		// Created here rather than in a constructor, so getOpertaionValueFuture returns null until
		// init0 has run.
		opertaionValueFuture = ServiceUtil.getServiceContext().createOperationFuture();
		this.setTitleInfo("数据库安装设置向导");
		body.setLayout(new XYLayout());
		int font13Size = (int) Math.round(mainSize.getHeight() * 13.0 / 768.0);
		int font12Size = (int) Math.round(mainSize.getHeight() * 12.0 / 768.0);

		String fontName = SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		Font font13 = new Font(fontName, Font.PLAIN, font13Size);
		Font font12 = new Font(fontName, Font.PLAIN, font12Size);

		int marginLeft = (int) Math.round(mainSize.getHeight() * 20.0 / 768.0);
		int marginTop = (int) Math.round(mainSize.getHeight() * 15.0 / 768.0);

		int tempX = marginLeft;

		int tempH = (int) Math.round(mainSize.getHeight() * 30.0 / 768.0);
		int tempY = (int) Math.round(mainSize.getHeight() * 20.0 / 768.0);
		// Every label column uses the width of this one caption plus 5 pixels, so all the labels
		// line up. The fields then take the rest of the row up to the right margin.
		int fontWidth = SwingUtil.getStringFontSize("数据库设置：", font13).width + 5;

		dbSetlabel = new JLabel("数据库设置：");
		dbSetlabel.setFont(font13);
		int tempW = fontWidth;

		body.add(dbSetlabel, new XYConstraints(tempX, tempY, tempW, tempH));
		Vector<ComboBoxEntry<Integer>> sl = new Vector<ComboBoxEntry<Integer>>(2);
		sl.add(new ComboBoxEntry<Integer>(1, "使用系统自带数据库(推荐)"));
		sl.add(new ComboBoxEntry<Integer>(2, "使用本机已经安装的数据库"));

		dbInstallSelect = new JComboBox<ComboBoxEntry<Integer>>(sl);
		// The initial selection is made before the listener is added below, so it does not call
		// setText while the text fields it updates are still unbuilt.
		if (defaultShowSefdb) {
			dbInstallSelect.setSelectedIndex(0);
		} else {
			dbInstallSelect.setSelectedIndex(1);
		}
		dbInstallSelect.setFont(font13);
		dbInstallSelect.setBackground(Color.WHITE);
		dbInstallSelect.addActionListener(this);
		tempX = tempX + tempW;
		// tempX already includes marginLeft, so the field ends marginLeft before the panel's right
		// edge, giving the row equal left and right margins.
		int textWidth = panelSize.width - marginLeft - tempX;

		tempW = textWidth;

		body.add(dbInstallSelect, new XYConstraints(tempX, tempY, tempW, tempH));

		int textHeight = (int) Math.round(mainSize.getHeight() * 28.0 / 768.0);

		tempY = tempY + tempH + marginTop;
		tempX = marginLeft;
		tempW = fontWidth;
		tempH = textHeight;
		dbPortLabel = new JLabel("数据库端口：");
		dbPortLabel.setFont(font13);
		body.add(dbPortLabel, new XYConstraints(tempX, tempY, tempW, tempH));

		tempX = tempX + tempW;
		tempW = textWidth;
		tempH = textHeight;
		dbPortTextField = new JTextField();
		dbPortTextField.setFont(font13);
		body.add(dbPortTextField, new XYConstraints(tempX, tempY, tempW, tempH));
		// These config values are shown only for the local-database case. setText, called at the
		// end of init0, keeps them for that case.
		if (!defaultShowSefdb) {
			dbPortTextField.setText(defaultDbConfig.getProperty("port", ""));

		}

		tempY = tempY + tempH + marginTop;
		tempX = marginLeft;
		tempW = fontWidth;
		tempH = textHeight;
		dbDatabaseNameLabel = new JLabel("数据库名称：");
		dbDatabaseNameLabel.setFont(font13);
		body.add(dbDatabaseNameLabel, new XYConstraints(tempX, tempY, tempW, tempH));

		tempX = tempX + tempW;
		tempW = textWidth;
		tempH = textHeight;
		dbDatabaseNameTextField = new JTextField();
		dbDatabaseNameTextField.setFont(font13);
		body.add(dbDatabaseNameTextField, new XYConstraints(tempX, tempY, tempW, tempH));
		if (!defaultShowSefdb) {
			dbDatabaseNameTextField.setText(defaultDbConfig.getProperty("dbname", ""));

		}
		tempY = tempY + tempH + marginTop;
		tempX = marginLeft;
		tempW = fontWidth;
		tempH = textHeight;
		dbUserNameLabel = new JLabel("数据库用户：");
		dbUserNameLabel.setFont(font13);
		body.add(dbUserNameLabel, new XYConstraints(tempX, tempY, tempW, tempH));

		tempX = tempX + tempW;
		tempW = textWidth;
		tempH = textHeight;
		dbUserNameTextField = new JTextField();
		dbUserNameTextField.setFont(font13);
		body.add(dbUserNameTextField, new XYConstraints(tempX, tempY, tempW, tempH));
		if (!defaultShowSefdb) {
			dbUserNameTextField.setText(defaultDbConfig.getProperty("user", ""));

		}
		tempY = tempY + tempH + marginTop;
		tempX = marginLeft;
		tempW = fontWidth;
		tempH = textHeight;
		dbPasswordLabel = new JLabel("数据库密码：");
		dbPasswordLabel.setFont(font13);
		body.add(dbPasswordLabel, new XYConstraints(tempX, tempY, tempW, tempH));

		tempX = tempX + tempW;
		tempW = textWidth;
		tempH = textHeight;
		dbPasswordField = new JPasswordField();
		dbPasswordField.setFont(font13);
		body.add(dbPasswordField, new XYConstraints(tempX, tempY, tempW, tempH));

		if (!defaultShowSefdb) {
			dbPasswordField.setText(defaultDbConfig.getProperty("pwd", ""));

		}

		// The initial text is replaced almost at once by the setText call at the end of init0.
		infoLabel = new JLabel("正在安装数据库...");
		infoLabel.setFont(font12);
		tempY = tempY + tempH + marginTop / 2;
		tempX = marginLeft;
		tempW = panelSize.width - 2 * tempX;
		tempH = textHeight;
		body.add(infoLabel, new XYConstraints(tempX, tempY, tempW, tempH));
		infoLabel.setForeground(Color.decode("#3F7F7F"));

		// 确定取消
		tempY = tempY + tempH + marginTop;
		tempW = (int) Math.round(mainSize.getHeight() * 80.0 / 768.0);
		// Splits the leftover width into three equal gaps. With a 400-wide panel and 80-wide
		// buttons the gap is 80, so Cancel sits at x=80 and OK at x=80+80+80=240.
		tempX = (int) (panelSize.width - 2 * tempW) / 3;
		tempH = (int) Math.round(mainSize.getHeight() * 25.0 / 768.0);

		cancelButton = new JButton("取消");
		cancelButton.setFont(font12);
		cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		cancelButton.setToolTipText("如果取消，将退出系统");
		cancelButton.addActionListener(this);
		cancelButton.setBackground(Color.decode("#FAFAFA"));
		cancelButton.setRolloverEnabled(false);

		okButton = new JButton("确定");
		okButton.setFont(font12);
		okButton.addActionListener(this);
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		okButton.setBackground(Color.decode("#38A0F4"));
		okButton.setForeground(Color.WHITE);
		okButton.setRolloverEnabled(false);

		body.add(cancelButton, new XYConstraints(tempX, tempY, tempW, tempH));
		tempX = tempX + tempX + tempW;
		body.add(okButton, new XYConstraints(tempX, tempY, tempW, tempH));
		setText();

	}

	/**
	 * Callers wait on this future for the final settings.
	 */
	public OperationFutureHandler<Properties> getOpertaionValueFuture() {
		return opertaionValueFuture;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (cancelButton == source) {
			MacOptionDialog.showConfirmDialog(this, defaultShowSefdb ? "放弃安装" : "退出软件",
					defaultShowSefdb ? "您确定要放弃本次安装吗？" : "你确定要退出吗？", null, "取消", new Runnable() {
						@Override
						public void run() {
							try {
								// dispose sits in try with setResult in finally, so waiters are
								// released even if closing the window throws.
								dispose();
							} finally {
								opertaionValueFuture.setResult(null);
							}
						}
					}, "确定", Color.WHITE);

		} else if (dbInstallSelect == source) {
			setText();
		}
		// 确定
		else if (okButton == source) {
			// Index 0 is the bundled database (entry value 1) and index 1 the local one (entry
			// value 2), matching the order in which init0 fills the combo box.
			if (dbInstallSelect.getSelectedIndex() == 0) {
				// Guards against a second click while a setup is already running, since the
				// controls are disabled until the worker reports back.
				if (!okButton.isEnabled()) {
					return;
				}
				okButton.getParent().setCursor(new Cursor(Cursor.WAIT_CURSOR));
				okButton.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				dbInstallSelect.setEnabled(false);
				cancelButton.setEnabled(false);
				okButton.setEnabled(false);

				infoLabel.setText("正在初始化库...请不要关闭程序");
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

					@Override
					public void run() {

						Throwable initException = null;
						Properties initConfig = null;
						try {
							// Passing this dialog lets the installer report its progress through
							// setprocessMessage.
							Properties newConfig = WindowsPostgres.checkOrInstallOrStartDataBase(DatabaseSetupDialog.this);
							boolean connected = false;
							long t1 = ServiceUtil.getServiceContext().currentTimeMillis();
							int waitcount = 10;

							// Tries up to 10 times, at least 2 seconds apart, with no sleep after
							// the last try. A connection that is never made therefore waits about
							// 18 seconds before failing. If an attempt itself took 500 ms, the
							// sleep is 1500 ms.
							for (int i = 0; i < waitcount; i++) {
								setprocessMessage("正在检测数据库连接...." + (i + 1));
								connected = ServiceUtil.getLibStartService().textConnection(newConfig);
								long t2 = ServiceUtil.getServiceContext().currentTimeMillis();
								if (connected) {
									break;
								}
								if (i < waitcount - 1) {
									if (t2 - t1 < 2000) {
										// 每次检测至少间隔2秒
										Thread.sleep(2000 - (t2 - t1));
									}
									// Restarts the interval clock after the sleep, so each gap
									// counts from the start of the next attempt.
									t1 = ServiceUtil.getServiceContext().currentTimeMillis();
								}
							}
							if (!connected) {
								setprocessMessage("无法连接数据库!");
								throw new RuntimeException("无连接数据库");
							}
							initConfig = newConfig;
						} catch (Throwable ex) {
							initException = ex;
							ServiceLog.getLog().warn("初始化数据库错误！" + ex.getMessage());
						} finally {
							// Copied into final locals so the event-thread Runnable can read the
							// outcome. Every control is re-enabled whatever the result, but the
							// dialog closes only on success.
							final Throwable resultError = initException;
							final Properties resultConfig = initConfig;
							SwingUtil.invokeLater(new Runnable() {
								@Override
								public void run() {
									if (resultError != null) {
										MacOptionDialog.showAlertDialog(DatabaseSetupDialog.this, "错误",
												"初始化数据库异常!" + resultError.getMessage(), null, "关闭", Color.WHITE);
									}
									dbInstallSelect.setEnabled(true);
									cancelButton.setEnabled(true);
									okButton.setEnabled(true);
									okButton.getParent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
									okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
									if (resultConfig != null) {
										try {
											dispose();
										} finally {
											opertaionValueFuture.setResult(resultConfig);
										}
									}
								}
							});
						}

					}
				});
			} else if (dbInstallSelect.getSelectedIndex() == 1) {

				// Checks run in this order: the port must be present, numeric and within 1 to
				// 65535, then the database name and user name must be present. The first failure
				// shows a message, focuses that field and stops. For example, " 5432 " is trimmed
				// and accepted, "0" fails the range check, and "abc" fails the numeric check.
				String port = dbPortTextField.getText();
				if (port == null || (port = port.trim()).length() == 0) {
					this.infoLabel.setText("请输入本机数据库端口号!");
					this.dbPortTextField.requestFocus();
					return;
				}
				try {
					int p = Integer.parseInt(port);
					if (p < 1 || p > 65535) {
						this.infoLabel.setText("数据库端口号应该在[1,65535]之间!");
						this.dbPortTextField.requestFocus();
						return;
					}
				} catch (Exception ex) {
					this.infoLabel.setText("数据库端口号必须是数字");
					this.dbPortTextField.requestFocus();
					return;
				}

				String dbName = dbDatabaseNameTextField.getText();
				if (dbName == null || (dbName = dbName.trim()).length() == 0) {
					this.infoLabel.setText("请输入本机数据库名称!");
					this.dbDatabaseNameTextField.requestFocus();
					return;
				}
				String userName = dbUserNameTextField.getText();
				if (userName == null || (userName = userName.trim()).length() == 0) {
					this.infoLabel.setText("请输入本机数据库用户名!");
					this.dbUserNameTextField.requestFocus();
					return;
				}

				// An empty password is allowed. Only surrounding spaces are trimmed.
				char[] pwd0 = dbPasswordField.getPassword();
				if (pwd0 == null) {
					pwd0 = new char[0];
				}
				String pwd = new String(pwd0).trim();
				String host = "127.0.0.1";
				Properties p = WindowsPostgres.createNoEncriptDbconf(host, port, userName, pwd, dbName, "0");
				// Nothing is saved until a connection test with these exact values succeeds.
				if (!ServiceUtil.getLibStartService().textConnection(p)) {
					this.infoLabel.setText("无法连接数据库，请检查配置！");
					return;
				}
				Properties dbConfig;
				try {
					// This second configuration is the one written to db.conf. The future below is
					// completed with p instead.
					dbConfig = WindowsPostgres.createDbConf(host, port, userName, pwd, dbName, "0");
				} catch (Exception ex) {
					this.infoLabel.setText("内部错误！");
					return;
				}
				try {

					Properties dbconf = new Properties();
					File dbConfDir = new File(PathFinder.findLocalDir(), "conf");
					if (!dbConfDir.exists() || !dbConfDir.isDirectory()) {
						dbConfDir.mkdirs();
					}
					File dbConfFile = new File(dbConfDir, "db.conf");
					// A missing file leaves dbconf empty, so the comparison below always differs
					// and the file is written.
					if (dbConfFile.exists() && dbConfFile.isFile()) {
						FileInputStream in = new FileInputStream(dbConfFile);
						try {
							dbconf.load(in);
						} finally {
							in.close();
						}
					}
					// Properties compare entry by entry, so an unchanged configuration is not
					// rewritten.
					if (!dbconf.equals(dbConfig)) {
						FileOutputStream dbconfigout = new FileOutputStream(dbConfFile);
						try {
							dbConfig.store(dbconfigout, "");
						} finally {
							dbconfigout.close();
						}
					}
				} catch (Exception ex) {
					this.infoLabel.setText("保存文件异常！");
					return;
				}
				try {
					dispose();
				} finally {
					opertaionValueFuture.setResult(p);
				}
			}

		}
	}

	/**
	 * Runs at the end of init0 and on every combo-box change. It enables the four fields only for
	 * the local option and picks the hint shown in infoLabel.
	 */
	private void setText() {
		int x = dbInstallSelect.getSelectedIndex();
		// Ignores any index outside the two entries, such as -1 when nothing is selected.
		if (x == 0 || x == 1) {

		} else {
			return;
		}
		boolean enabled = x == 1;

		dbPortLabel.setEnabled(enabled);
		dbPortTextField.setEnabled(enabled);
		dbDatabaseNameLabel.setEnabled(enabled);
		dbDatabaseNameTextField.setEnabled(enabled);
		dbUserNameLabel.setEnabled(enabled);
		dbUserNameTextField.setEnabled(enabled);
		dbPasswordLabel.setEnabled(enabled);
		dbPasswordField.setEnabled(enabled);
		// The local option starts with the usual PostgreSQL port, database and user, or with the
		// saved values when the dialog was opened for a local database. Switching to
		// the bundled option clears all four fields, including the password.
		if (enabled) {
			dbPortTextField.setText(defaultShowSefdb ? "5432" : defaultDbConfig.getProperty("port", "5432"));
			dbDatabaseNameTextField.setText(defaultShowSefdb ? "postgres" : defaultDbConfig.getProperty("dbname", "postgres"));
			dbUserNameTextField.setText(defaultShowSefdb ? "postgres" : defaultDbConfig.getProperty("user", "postgres"));
		} else {
			dbPortTextField.setText("");
			dbDatabaseNameTextField.setText("");
			dbUserNameTextField.setText("");
			dbPasswordField.setText("");
		}

		String msg1;
		String msg2;
		if (defaultShowSefdb) {
			msg1 = "点击下方【确定】完成数据库设置与初始化";
			msg2 = "请完成上述配置";
		} else {
			msg1 = "系统之前使用的不是自带数据库，这会导致之前的数据丢失！";
			msg2 = "无法连接数据库，请检查配置是否正确或数据库是否正常启动！";

		}

		// The local option shows the second message of the pair and the bundled option the first.
		// Which pair is used depends on defaultShowSefdb.
		infoLabel.setText(enabled ? msg2 : msg1);
	}

	@Override
	public void setprocessMessage(final String processMessage) {
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				infoLabel.setText(processMessage);
			}
		});
	}

}
