/*
 * Shows a small window where the user picks an interface language from a fixed list, and reports
 * the choice through a future. createDialog builds the window on the Swing event thread and sizes
 * it from the screen height. It then resolves its own future with the dialog once the dialog is
 * shown. init0 lays out a combo box, a message line and two buttons, and creates the result
 * future. In actionPerformed, changing the selection re-renders the title and message in the
 * chosen language, OK completes the result with the selected key, and cancel completes it with
 * null.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LanguageSelectDialog extends MacDialog implements
		ActionListener {

	private static final long serialVersionUID = 1840203210540908990L;

	/**
	 * Screen size captured in createDialog before init; every pixel and font size here scales from
	 * its height, so it must be set before init runs.
	 */
	private Dimension mainSize;

	/**
	 * Completed once, by OK with the language key or by cancel with null; assigned in init0 and
	 * null until then.
	 */
	private OperationFutureHandler<String> optionResultFuture;

	private JComboBox<ComboBoxEntry<String>> languageSelectBox;

	private JLabel msgLabel;
	private JButton closeButton;
	private JButton okButton;

	/**
	 * When true the restart warning is not shown and the close button uses the "buttonClose" text
	 * instead of "buttonCancel".
	 */
	private boolean initSystem;

	/**
	 * Index last rendered into the title and message, letting the combo box listener skip events
	 * that do not change the selection.
	 */
	private int currentSelectIndex;

	public static OperationFuture<LanguageSelectDialog> createDialog(
			final Object parentComponent, final boolean initSystem) {
		// Resolved with the dialog after it is shown, or with the thrown error; the chosen
		// language itself arrives later through getOptionResultFuture.
		final OperationFutureHandler<LanguageSelectDialog> future = ServiceUtil
				.getServiceContext().createOperationFuture();

		SwingUtil.invokeLater(new Runnable() {
			public void run() {
				try {
					LanguageSelectDialog dialog;

					Window rootWindow = null;

					Component component = null;
					// Parents that are not components, including null, fall back to an ownerless
					// dialog.
					if (parentComponent != null
							&& parentComponent instanceof Component) {
						component = (Component) parentComponent;
					}

					if (component == null) {
						dialog = new LanguageSelectDialog();
					} else {

						// Owned dialogs are built non-modal; if no Frame, Dialog or Window is
						// found the ownerless constructor is used, and rootWindow still receives
						// that possibly null window for init.
						Window window = SwingUtil.getWindowForComponent(component);

						if (window instanceof Frame) {
							dialog = new LanguageSelectDialog((Frame) window,
									false);
						} else if (window instanceof Dialog) {
							dialog = new LanguageSelectDialog((Dialog) window,
									false);
						} else if (window instanceof Window) {
							dialog = new LanguageSelectDialog(window, false);
						} else {
							dialog = new LanguageSelectDialog();
						}

						rootWindow = window;
					}

					dialog.initSystem = initSystem;

					dialog.mainSize = SwingUtil.getScreenSize();

					// Both sides scale with screen height only; on a 768-pixel-high screen width
					// is 768*400/1024 = 300 and height is 768*180/768 = 180.
					int width = (int) Math.round(dialog.mainSize.getHeight()
							* 400 / 1024);
					int height = (int) Math.round(dialog.mainSize.getHeight()
							* 180 / 768);

					Dimension dialogSize = new Dimension(width, height);

					dialog.init(dialogSize, rootWindow);

					Image logo = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage(
							"logo");
					dialog.setIconImage(logo);

					dialog.setVisible(true);

					future.setResult(dialog);
				} catch (Throwable ex) {
					future.setException(ex);
				}
			}
		});

		return future;
	}

	public LanguageSelectDialog() {
		super();
	}

	public LanguageSelectDialog(Frame owner, boolean modal) {
		super(owner, "", modal);
	}

	public LanguageSelectDialog(Dialog owner, boolean modal) {
		super(owner, "", modal);
	}

	public LanguageSelectDialog(Window owner, boolean modal) {
		super(owner, "", modal);
	}

	@Override
	public int getTitileBarHeight() {
		return (int) Math.round(mainSize.getHeight() * 30 / 900);
	}

	public OperationFuture<String> getOptionResultFuture() {
		return optionResultFuture;
	}

	public static String getTai() {
		return "ภาษาไทย";
	}

	private static String getTaiMessage() {
		return "หากภาษาถูกแก้ไข ซอฟต์แวร์จะรีสตาร์ท";// Khi thay đổi ngôn ngữ, phần mềm sẽ được khởi động lại
	}

	private static String getTaiTitle() {
		return "เลือกภาษา";// Chọn ngôn ngữ
	}

	/**
	 * Chooses by the key of the selected entry; keys without a case here, such as en_US, en_UK and
	 * vi_VN, get the English text. Assumes an item is selected.
	 */
	private String getLgMessage() {
		String lg = (String) ((ComboBoxEntry<?>) languageSelectBox.getSelectedItem()).getKey();

		if ("es".equals(lg)) {
			return "Si se modifica el idioma, el software se reiniciará";
		} else if ("zh_CN".equals(lg)) {
			return "如果修改了语言，软件将会重启";
		} else if ("zh_TW".equals(lg)) {
			return "如果修改了語言，軟件將重新啟動";
		} else if ("th".equals(lg)) {
			return getTaiMessage();
		}

		return "If the language is modified, the software will restart";
	}

	private String getLgTitle() {
		String lg = (String) ((ComboBoxEntry<?>) languageSelectBox.getSelectedItem()).getKey();

		if ("es".equals(lg)) {
			return "Seleccione el idioma";
		} else if ("zh_CN".equals(lg)) {
			return "选择语言";
		} else if ("zh_TW".equals(lg)) {
			return "选择语言";
		} else if ("th".equals(lg)) {
			return getTaiTitle();
		}

		return "Select Language";
	}

	/**
	 * Builds a new vector on each call; the first argument is the locale key returned as the
	 * result, the second the label shown. This order fixes the indices that init0 searches.
	 */
	public static Vector<ComboBoxEntry<String>> getAllLanguage() {
		Vector<ComboBoxEntry<String>> lSelect = new Vector<ComboBoxEntry<String>>();

		lSelect.add(new ComboBoxEntry<String>("en_US", "English(US)"));// Tiếng Anh (US)
		lSelect.add(new ComboBoxEntry<String>("en_UK", "English(UK)"));// Tiếng Anh (UK)
		lSelect.add(new ComboBoxEntry<String>("es", "Spanish(Español)"));
		lSelect.add(new ComboBoxEntry<String>("th", "Thai(" + getTai() + ")"));
		lSelect.add(new ComboBoxEntry<String>("vi_VN", "Vietnamese(Tiếng Việt)"));
		lSelect.add(new ComboBoxEntry<String>("zh_CN", "Simplified Chinese(简体中文)"));// Tiếng Trung (giản thể)
		lSelect.add(new ComboBoxEntry<String>("zh_TW", "Traditional Chinese(繁體中文)"));// Tiếng Trung (phồn thể)

		return lSelect;
	}

	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		String fontName = "Dialog";

		// Title
		titleLabel.setFont(new Font(fontName, Font.BOLD,
				getTitleFontSize(getTitileBarHeight())));

		// Created here, so each init gets a fresh result future.
		optionResultFuture = ServiceUtil.getServiceContext()
				.createOperationFuture();

		// Main panel setting
		body.setLayout(new XYLayout());

		// Font sizes truncate while layout sizes round; at screen height 768 these give 13, 12 and
		// 11.
		int font13Size = (int) (mainSize.getHeight() * 13 / 768);
		int font12Size = (int) (mainSize.getHeight() * 12 / 768);
		int font11Size = (int) (mainSize.getHeight() * 11 / 768);

		Font font13 = new Font(fontName, Font.PLAIN, font13Size);
		Font font12 = new Font(fontName, Font.PLAIN, font12Size);
		Font font11 = new Font(fontName, Font.PLAIN, font11Size);

		// layout start

		int boxHeight = (int) Math.round(mainSize.getHeight() * 28 / 768);
		int margin1 = (int) Math.round(mainSize.getHeight() * 3 / 768);
		int marginBottom = (int) Math.round(mainSize.getHeight() * 30 / 768);
		int buttonHeight = (int) Math.round(mainSize.getHeight() * 25 / 768);
		// Half the height left after the box, two margins, the bottom margin and two button-height
		// rows (message and buttons); e.g. panel height 150 at screen height 768 gives
		// (150-28-6-30-25-25)/2 = 18. It is used above the box and again before the buttons.
		int gap = (panelSize.height - boxHeight - 2 * margin1 - marginBottom
				- buttonHeight - buttonHeight) / 2;

		int marginLeft = (int) Math.round(mainSize.getHeight() * 20 / 768);

		int x = marginLeft, y = gap, boxWidth = panelSize.width - 2 * x, boxH = boxHeight;

		// Language select
		Vector<ComboBoxEntry<String>> languages = getAllLanguage();
		languageSelectBox = new JComboBox<ComboBoxEntry<String>>(languages);
		languageSelectBox.setBackground(Color.WHITE);
		languageSelectBox.setFont(font13);
		languageSelectBox.setActionCommand("languageSelect");
		// Listener is attached before the initial selection below, so setSelectedIndex can fire a
		// languageSelect event during init.
		languageSelectBox.addActionListener(this);
		body.add(languageSelectBox, new XYConstraints(x, y, boxWidth, boxH));

		y += boxH + margin1;

		boxH = buttonHeight;

		// message
		x = marginLeft;

		msgLabel = new JLabel();
		msgLabel.setFont(font11);
		body.add(msgLabel, new XYConstraints(x, y, boxWidth, boxH));

		y += boxH + margin1 + gap;

		// Preselects the configured locale; missing or empty falls back to en_US, and a value
		// matching no key leaves index 0, the first entry.
		String lang = ServiceUtil.getServiceContext().getConfig().getProperty(
				"trial_locale");
		if (lang == null || lang.length() == 0) {
			lang = "en_US";
		}

		int index = 0;
		for (int i = 0; i < languages.size(); i++) {
			if (lang.equals(languages.get(i).getKey())) {
				index = i;
				break;
			}
		}

		// Set before setSelectedIndex so any event it fires sees no change and skips re-rendering;
		// title and message are set explicitly below.
		currentSelectIndex = index;
		languageSelectBox.setSelectedIndex(index);

		// buttons
		closeButton = new JButton(initSystem?L.get("buttonClose"):L.get("buttonCancel"));// Đóng
		closeButton.setFont(font12);
		closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		closeButton.setActionCommand("cancel");
		closeButton.addActionListener(this);

		okButton = new JButton(L.get("buttonOk"));// Xác nhận
		okButton.setFont(font12);
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);

		titleLabel.setText(getLgTitle());
		if (!initSystem) {
			msgLabel.setText(getLgMessage());
		}

		int buttonH = buttonHeight;
		int buttonY = y;

		// Each width is the button text's rendered width plus a fixed extra string measured in the
		// same font, giving padding beyond the text.
		int buttonW1 = SwingUtil.getStringFontSize(
				closeButton.getText()
						+ "\u4F60\u54C8\u5965\u5B89\u5FBD", font12).width;
		int buttonW2 = SwingUtil.getStringFontSize(
				okButton.getText()
						+ "\u4F60\u54C8\u5965\u5B89\u5FBD", font12).width;

		// Remaining width splits into three equal gaps: left, between and right. E.g. panel 300
		// with widths 90 and 80 gives gap 43, close at x 43 and OK at 43+43+90 = 176.
		int buttonGap = (panelSize.width - buttonW1 - buttonW2) / 3;

		int buttonX = buttonGap;
		body.add(closeButton, new XYConstraints(buttonX, buttonY, buttonW1,
				buttonH));

		buttonX = buttonX + buttonGap + buttonW1;
		body.add(okButton, new XYConstraints(buttonX, buttonY, buttonW2,
				buttonH));
	}

	public void setprocessMessage0(final String processMessage,
			final Color color) {

		// Calls made before init0 creates the label are ignored.
		if (msgLabel == null) {
			return;
		}

		// The update runs on the Swing event thread, so callers may use any thread; a null color
		// keeps the current foreground.
		SwingUtil.invokeLater(new Runnable() {
			public void run() {
				if (color != null) {
					msgLabel.setForeground(color);
				}

				msgLabel.setText(processMessage);
			}
		});
	}

	public void actionPerformed(ActionEvent e) {

		String cmd = e.getActionCommand();
		if ("cancel".equals(cmd)) {
			try {
				// dispose sits in try so the finally block completes the future even if dispose
				// throws, leaving no waiter blocked.
				dispose();
			} finally {
				optionResultFuture.setResult(null);
			}
		} else if ("ok".equals(cmd)) {
			// Key is read before dispose, while the combo box still holds the selection.
			String lg = (String) ((ComboBoxEntry<?>) languageSelectBox.getSelectedItem()).getKey();
			try {
				dispose();
			} finally {
				optionResultFuture.setResult(lg);
			}
		} else if ("languageSelect".equals(cmd)) {
			int cIndex = languageSelectBox.getSelectedIndex();

			// Re-renders only when the index actually changed.
			if (currentSelectIndex != cIndex) {
				currentSelectIndex = cIndex;

				titleLabel.setText(getLgTitle());
				if (!initSystem) {
					msgLabel.setText(getLgMessage());
				}
			}

		}
	}
}
