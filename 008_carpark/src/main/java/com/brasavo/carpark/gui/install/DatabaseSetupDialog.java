/*
 * Shows a dialog in which the user either installs a new local database or enters connection
 * details for one already installed, and reports the chosen settings through a future.
 * createDialog builds and shows the dialog on the Swing thread, init0 lays out controls scaled to
 * screen height, and actionPerformed handles the buttons and the mode switch. The new-database
 * path installs and polls the connection on a worker thread, sending progress text through
 * setprocessMessage, then finishes back on the Swing thread. The installed-database path checks
 * the fields, tests the connection, writes conf/db.conf and finishes at once. Either way the
 * dialog is disposed before opertaionValueFuture gets its result, which is null after a confirmed
 * cancel.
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
import com.brasavo.carpark.language.L;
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

public class DatabaseSetupDialog extends MacDialog implements ActionListener, ProcessMessageUI {

	private static final long serialVersionUID = 2270784747196424665L;

	/**
	 * Builds the dialog on the Swing thread and returns a future that gets the shown dialog, or
	 * the Throwable thrown while building it. A non-Component parent, or none, gives an ownerless
	 * dialog. Otherwise the owner window picks the Frame, Dialog or Window constructor.
	 */
	public static OperationFuture<DatabaseSetupDialog> createDialog(final Object parentCompent, final boolean showSelfdb,
			final Properties dbConfig, final boolean modal) {
		final OperationFutureHandler<DatabaseSetupDialog> f = ServiceUtil.getServiceContext()
				.createOperationFuture();
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					DatabaseSetupDialog dilog;
					Window rootWidnow = null;
					Component c = null;
					if (parentCompent != null && parentCompent instanceof Component) {
						c = (Component) parentCompent;
					}
					if (c == null) {
						dilog = new DatabaseSetupDialog();
					} else {
						Window w = SwingUtil.getWindowForComponent(c);
						if (w instanceof Frame) {
							dilog = new DatabaseSetupDialog((Frame) w, modal);
						} else if (w instanceof Dialog) {
							dilog = new DatabaseSetupDialog((Dialog) w, modal);
						} else if (w instanceof Window) {
							dilog = new DatabaseSetupDialog(w, modal);
						} else {
							dilog = new DatabaseSetupDialog();
						}
						rootWidnow = w;
					}
					// mainSize, defaultShowSefdb and defaultDbConfig are read by init0, setText
					// and getTitileBarHeight, so they are assigned before init. A null config
					// becomes an empty Properties, so later getProperty calls fall back to their
					// defaults.
					dilog.mainSize = SwingUtil.getScreenSize();
					dilog.defaultShowSefdb = showSelfdb;
					dilog.defaultDbConfig = (dbConfig == null ? new Properties() : dbConfig);

					// Both sides scale with screen height only: a 768-pixel-high screen gives 400
					// by 360, and a 1080-pixel one gives 563 by 506.
					int width = (int) Math.round(dilog.mainSize.getHeight() * 400.0 / 768.0);
					int hegiht = (int) Math.round(dilog.mainSize.getHeight() * 360.0 / 768.0);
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

	private Dimension mainSize;

	/**
	 * True selects "create new database" (combo index 0) at start, and switches the cancel prompt
	 * and info messages to the install wording.
	 */
	private boolean defaultShowSefdb;

	/** 数据库设置信息 */
	
	private JLabel dbSetlabel;
	/**
	 * Index 0 holds the entry with value 1 (create new database) and index 1 holds value 2 (use
	 * installed database). actionPerformed and setText test the index, not the value.
	 */
	private JComboBox<ComboBoxEntry<Integer>> dbInstallSelect;
	private JLabel dbPortLabel;
	private JTextField dbPortTextField;
	private JLabel dbDatabaseNameLabel;
	private JTextField dbDatabaseNameTextField;
	private JLabel dbUserNameLabel;
	private JTextField dbUserNameTextField;
	private JLabel dbPasswordLabel;
	private JPasswordField dbPasswordField;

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
		// Scales against a 900-pixel reference height, unlike the 768 used elsewhere: a 900-high
		// screen gives 30 and a 768-high one gives 26.
		return (int) Math.round(mainSize.getHeight() * 30.0 / 900.0);
	}

	private JLabel infoLabel;
	private JButton cancelButton;
	private JButton okButton;

	private Properties defaultDbConfig;

	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		// Created here, so getOpertaionValueFuture returns null until init0 has run.
		opertaionValueFuture = ServiceUtil.getServiceContext().createOperationFuture();
		setTitleInfo(L.get("dbSetupWizard"));
		body.setLayout(new XYLayout());

		int font13Size = (int) Math.round(mainSize.getHeight() * 13.0 / 768.0);
		int font12Size = (int) Math.round(mainSize.getHeight() * 12.0 / 768.0);

		String fontName = SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME);
		Font font13 = new Font(fontName, Font.PLAIN, font13Size);
		Font font12 = new Font(fontName, Font.PLAIN, font12Size);

		int marginLeft = (int) Math.round(mainSize.getHeight() * 20.0 / 768.0);
		int marginTop = (int) Math.round(mainSize.getHeight() * 15.0 / 768.0);

		int tempX = marginLeft;
		int tempW;
		int tempH = (int) Math.round(mainSize.getHeight() * 30.0 / 768.0);
		int tempY = (int) Math.round(mainSize.getHeight() * 20.0 / 768.0);

		// Label column is a third of the panel width plus 5. Every row puts its label at
		// marginLeft and its field right after it.
		int fontWidth = (panelSize.width / 3) + 5;

		dbSetlabel = new JLabel(L.get("dbSettings") + ": ");
		dbSetlabel.setFont(font13);
		tempW = fontWidth;
		body.add(dbSetlabel, new XYConstraints(tempX, tempY, tempW, tempH));

		Vector<ComboBoxEntry<Integer>> sl = new Vector<ComboBoxEntry<Integer>>(2);
		sl.add(new ComboBoxEntry<Integer>(1, L.get("createNewDb")));
		sl.add(new ComboBoxEntry<Integer>(2, L.get("useInstalledDb")));
		dbInstallSelect = new JComboBox<ComboBoxEntry<Integer>>(sl);
		if (defaultShowSefdb) {
			dbInstallSelect.setSelectedIndex(0);
		} else {
			dbInstallSelect.setSelectedIndex(1);
		}
		dbInstallSelect.setFont(font13);
		dbInstallSelect.setBackground(Color.WHITE);
		dbInstallSelect.addActionListener(this);
		tempX += tempW;
		// Field width fills the rest of the row, leaving a right margin equal to marginLeft. For a
		// 400-wide panel on a 768-high screen: margin 20, label width 138, field x 158, field
		// width 222.
		int textWidth = panelSize.width - marginLeft - tempX;
		tempW = textWidth;
		body.add(dbInstallSelect, new XYConstraints(tempX, tempY, tempW, tempH));

		int textHeight = (int) Math.round(mainSize.getHeight() * 28.0 / 768.0);

		tempY = tempY + tempH + marginTop;
		tempX = marginLeft;

		tempW = fontWidth;
		tempH = textHeight;
		dbPortLabel = new JLabel(L.get("databasePort") + ": ");
		dbPortLabel.setFont(font13);

		body.add(dbPortLabel, new XYConstraints(tempX, tempY, tempW, tempH));

		tempX += tempW;
		tempW = textWidth;
		tempH = textHeight;
		dbPortTextField = new JTextField();
		dbPortTextField.setFont(font13);
		body.add(dbPortTextField, new XYConstraints(tempX, tempY, tempW, tempH));
		// setText() at the end of init0 puts these values in again, and uses the fixed defaults
		// for any that the config lacks.
		if (!defaultShowSefdb) {
			dbPortTextField.setText(defaultDbConfig.getProperty("port", ""));
		}

		tempY = tempY + tempH + marginTop;
		tempX = marginLeft;

		tempW = fontWidth;
		tempH = textHeight;
		dbDatabaseNameLabel = new JLabel(L.get("databaseName") + ": ");
		dbDatabaseNameLabel.setFont(font13);

		body.add(dbDatabaseNameLabel, new XYConstraints(tempX, tempY, tempW, tempH));

		tempX += tempW;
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
		dbUserNameLabel = new JLabel(L.get("databaseUser") + ":");
		dbUserNameLabel.setFont(font13);

		body.add(dbUserNameLabel, new XYConstraints(tempX, tempY, tempW, tempH));

		tempX += tempW;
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
		dbPasswordLabel = new JLabel(L.get("databasePwd") + ": ");
		dbPasswordLabel.setFont(font13);

		body.add(dbPasswordLabel, new XYConstraints(tempX, tempY, tempW, tempH));

		tempX += tempW;
		tempW = textWidth;
		tempH = textHeight;
		dbPasswordField = new JPasswordField();
		dbPasswordField.setFont(font13);
		body.add(dbPasswordField, new XYConstraints(tempX, tempY, tempW, tempH));
		if (!defaultShowSefdb) {
			dbPasswordField.setText(defaultDbConfig.getProperty("pwd", ""));
		}

		infoLabel = new JLabel(L.get("installingDb") + "...");
		infoLabel.setFont(font12);

		// Only half the usual gap sits above the info label, which spans the panel width minus
		// both margins.
		tempY = tempY + tempH + marginTop / 2;
		tempX = marginLeft;

		tempW = panelSize.width - 2 * tempX;
		tempH = textHeight;

		body.add(infoLabel, new XYConstraints(tempX, tempY, tempW, tempH));

		infoLabel.setForeground(Color.decode("#3F7F7F"));

		tempY = tempY + tempH + marginTop;

		tempW = (int) Math.round(mainSize.getHeight() * 80.0 / 768.0);
		// Splits the spare width into three equal gaps around the two buttons. For width 400 and
		// button width 80: gap (400-160)/3 = 80, cancel at 80, and the line below puts OK at
		// 80+80+80 = 240.
		tempX = (panelSize.width - 2 * tempW) / 3;
		tempH = (int) Math.round(mainSize.getHeight() * 25.0 / 768.0);

		cancelButton = new JButton(L.get("buttonCancel"));
		cancelButton.setFont(font12);
		cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		cancelButton.addActionListener(this);

		okButton = new JButton(L.get("buttonOk"));
		okButton.setFont(font12);
		okButton.addActionListener(this);
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

		body.add(cancelButton, new XYConstraints(tempX, tempY, tempW, tempH));

		tempX += (tempX + tempW);
		body.add(okButton, new XYConstraints(tempX, tempY, tempW, tempH));

		// Runs last because it needs every field and infoLabel in place; it decides which fields
		// are enabled and what they hold at start.
		setText();
	}

	/**
	 * Completed once per closing: null after a confirmed cancel, or the connection Properties
	 * after a successful OK.
	 */
	private OperationFutureHandler<Properties> opertaionValueFuture;

	public OperationFutureHandler<Properties> getOpertaionValueFuture() {
		return opertaionValueFuture;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (cancelButton == source) {
			// The prompt text depends on the starting mode, not the current selection. The
			// Runnable runs dispose and, in finally, completes the future with null, so a caller
			// waiting on it is released even if dispose throws.
			MacOptionDialog.showConfirmDialog(this, defaultShowSefdb ? L.get("abortInstall") : L.get("exitSoftware"),
					defaultShowSefdb ? L.get("abortInstallAsk") : L.get("exitSystemAsk"), null, L.get("buttonCancel"),
					new Runnable() {
						@Override
						public void run() {
							try {
								DatabaseSetupDialog.this.dispose();
							} finally {
								DatabaseSetupDialog.this.opertaionValueFuture.setResult(null);
							}

						}
					}, L.get("buttonOk"), Color.WHITE);
		} else if (dbInstallSelect == source) {
			setText();
		} else if (okButton == source) {
			if (dbInstallSelect.getSelectedIndex() == 0) {
				// OK stays disabled while a worker job runs, so a second click cannot start
				// another install.
				if (!okButton.isEnabled()) {
					return;
				}
				// Disables all three controls and shows wait cursors until the Swing-thread
				// callback below restores them.
				okButton.getParent().setCursor(new Cursor(Cursor.WAIT_CURSOR));
				okButton.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				dbInstallSelect.setEnabled(false);
				cancelButton.setEnabled(false);
				okButton.setEnabled(false);
				infoLabel.setText(L.get("infoInitDb"));
				// The install call gets this dialog as its ProcessMessageUI and can report
				// progress through setprocessMessage from the worker thread.
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						Throwable initException = null;
						Properties dbconfig = null;
						try {
							final Properties newP = WindowsPostgres
									.checkOrInstallOrStartDataBase(DatabaseSetupDialog.this);
							{
								// 检查数据库连接
								boolean connected = false;
								long t1 = ServiceUtil.getServiceContext().currentTimeMillis();
								final int waitcount = 10;
								// Up to 10 connection tests, started about 2 seconds apart: a test
								// that takes 500 ms is followed by a 1500 ms sleep, and one that
								// takes 2500 ms by none. There is no sleep after the tenth test.
								for (int i = 0; i < 10; i++) {
									DatabaseSetupDialog.this.setprocessMessage(
											L.get("detectDbConn") + " " + (i + 1));
									connected = ServiceUtil.getLibStartService().textConnection(newP);
									long t2 = ServiceUtil.getServiceContext().currentTimeMillis();
									if (connected) {
										break;
									}
									if (i < waitcount - 1) {
										if ((t2 - t1) < (2000)) {
											Thread.sleep(2000 - (t2 - t1));
										}
										t1 = ServiceUtil.getServiceContext().currentTimeMillis();
									}
								}
								// After ten failed tests this throws, so the catch below records
								// the failure and no config is returned.
								if (!connected) {
									DatabaseSetupDialog.this.setprocessMessage(L.get("dbConnFail1"));
									throw new RuntimeException(L.get("dbConnFail1"));
								}
							}
							dbconfig = newP;
						} catch (final Throwable ex) {
							initException = ex;
							ServiceLog.getLog()
									.warn(L.get("dbInitFail") + "!" + ex.getMessage());
						} finally {
							// Copies the outcome into final locals so the anonymous Runnable can
							// read them, then hands all UI changes to the Swing thread.
							Throwable failure = initException;
							Properties dbconfigResult = dbconfig;
							final Throwable aba2 = failure;
							final Properties dbconfig02 = dbconfigResult;
							SwingUtil.invokeLater(new Runnable() {
								@Override
								public void run() {
									// On failure the controls are re-enabled and the future stays
									// pending, so the user may retry or cancel. Only a non-null
									// config disposes the dialog and completes the future.
									if (aba2 != null) {
										DatabaseSetupDialog.this.infoLabel.setText(aba2.getMessage());
										MacOptionDialog.showAlertDialog(DatabaseSetupDialog.this, L.get("error"),
												L.get("dbInitFail") + "!\n" + aba2.getMessage(),
												null, L.get("buttonClose"), Color.WHITE);
									}
									DatabaseSetupDialog.this.dbInstallSelect.setEnabled(true);
									DatabaseSetupDialog.this.cancelButton.setEnabled(true);
									DatabaseSetupDialog.this.okButton.setEnabled(true);
									DatabaseSetupDialog.this.okButton.getParent()
											.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
									DatabaseSetupDialog.this.okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
									if (dbconfig02 != null) {
										try {
											DatabaseSetupDialog.this.dispose();
										} finally {
											DatabaseSetupDialog.this.opertaionValueFuture.setResult(dbconfig02);
										}
									}
								}
							});
						}

					}
				});
			} else if (dbInstallSelect.getSelectedIndex() == 1) {
				// Fields are checked in order (port, database name, user). The first failure shows
				// a message, focuses that field and stops without touching the future.
				String port = dbPortTextField.getText();

				if (port == null || (port = port.trim()).length() == 0) {
					infoLabel.setText(L.get("errorInputDbPort"));
					dbPortTextField.requestFocus();
					return;
				}
				try {
					// Accepts only 1 to 65535. Text such as "abc" or "70000" shows the
					// invalid-port message, and an empty or blank port shows the missing-port
					// message above.
					int p = Integer.parseInt(port);
					if (p < 1 || p > 65535) {
						infoLabel.setText(L.get("invalidInputDbPort"));
						dbPortTextField.requestFocus();
						return;
					}
				} catch (Exception ex) {
					infoLabel.setText(L.get("invalidInputDbPort"));
					dbPortTextField.requestFocus();
					return;
				}

				String dbName = dbDatabaseNameTextField.getText();

				if (dbName == null || (dbName = dbName.trim()).length() == 0) {
					infoLabel.setText(L.get("errorInputDbName"));
					dbDatabaseNameTextField.requestFocus();
					return;
				}

				String userName = dbUserNameTextField.getText();

				if (userName == null || (userName = userName.trim()).length() == 0) {
					infoLabel.setText(L.get("errorInputDbUser"));
					dbUserNameTextField.requestFocus();
					return;
				}

				// A missing password becomes empty. Trimming drops leading and trailing spaces
				// from the password before it is used.
				char[] pwd0 = dbPasswordField.getPassword();
				if (pwd0 == null) {
					pwd0 = new char[0];
				}
				String pwd = new String(pwd0).trim();
				// Only a local database is reachable on this path; there is no host field.
				String host = "127.0.0.1";

				// p is used for the connection test and becomes the future's result. The
				// createDbConf output below is what gets written to db.conf.
				Properties p = WindowsPostgres.createNoEncriptDbconf(host, port, userName, pwd, dbName, "0");
				if (!ServiceUtil.getLibStartService().textConnection(p)) {
					infoLabel.setText(L.get("dbConnError"));
					return;
				}

				Properties dbConfig;
				try {
					dbConfig = WindowsPostgres.createDbConf(host, port, userName, pwd, dbName, "0");
				} catch (Exception ex) {
					infoLabel.setText(L.get("internalError"));
					return;
				}

				try {

					Properties dbconf = new Properties();
					// The conf directory under the local dir is created if absent, before db.conf
					// is read or written.
					File dbConfDir = new File(PathFinder.findLocalDir(), "conf");
					if (!dbConfDir.exists() || !dbConfDir.isDirectory()) {
						dbConfDir.mkdirs();
					}
					File dbConfFile = new File(dbConfDir, "db.conf");

					// A missing file leaves dbconf empty, so the comparison below fails and the
					// file is written.
					if (dbConfFile.exists() && dbConfFile.isFile()) {
						FileInputStream in = new FileInputStream(dbConfFile);
						try {
							dbconf.load(in);
						} finally {
							in.close();
						}
					}

					// Properties.equals compares all entries, so the file is rewritten only when
					// some key or value differs from the new config.
					if (!dbconf.equals(dbConfig)) {

						FileOutputStream dbconfigout = new FileOutputStream(dbConfFile);
						try {
							dbConfig.store(dbconfigout, "");
						} finally {
							dbconfigout.close();
						}
					}
				} catch (Exception ex) {
					infoLabel.setText(L.get("saveFileError"));
					return;
				}

				// The future is completed in finally so the caller gets p even if dispose throws.
				try {
					this.dispose();
				} finally {
					this.opertaionValueFuture.setResult(p);
				}
			}
		}
	}

	/**
	 * Enables the manual connection fields only for "use installed". Each switch resets them,
	 * either to the supplied config (else the defaults 5432, postgres and postgres), or to empty. A password typed earlier
	 * survives a switch to index 1. It also picks the message shown for the current mode.
	 */
	private void setText() {
		// Any index other than 0 or 1, such as -1 with nothing selected, leaves fields and message
		// unchanged.
		int x = dbInstallSelect.getSelectedIndex();
		if (x != 0 && x != 1) {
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
			msg1 = L.get("infoInstallDbOk");
			msg2 = L.get("infoInstallDbConfig");
		} else {
			msg1 = L.get("infoDbTypeNotMatch");
			msg2 = L.get("infoCheckDbConnError");
		}
		// The field-entry hint shows in "use installed" mode and the other message in "create new"
		// mode. Both texts depend on the starting mode.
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
