/*
 * A Swing panel that takes a vehicle plate in three parts: a left button for the one-character
 * prefix, a text field for the body and a right button for an optional suffix. popDialog opens a
 * grid of choices from the static head or tail set under the matching button. Picking a choice
 * writes it onto that button, closes the popup and runs the onSelect callback. popDialog keeps at
 * most one popup visible, and calling it again for the side already open closes it. getPlate joins
 * and normalises the three parts, and setPlate splits a full plate back into them.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * 车牌输入面板
 */
public class PlateInputPanel extends JPanel {
	private static final long serialVersionUID = 2357506792361993783L;

	// 车牌头字列表
	private static LinkedHashSet<String> platesHeadSet = new LinkedHashSet<String>();
	// 车牌尾字列表
	private static LinkedHashSet<String> platesTailSet = new LinkedHashSet<String>();

	// 弹出选择窗口
	private JDialog leftDialog = null;
	private JDialog rightDialog = null;

	// 外部容器,用于实现弹出窗口的位置计算
	private Point panelLeftPonit;
	private Point panelRightPonit;

	// 在容器中的坐标
	private XYConstraints leftXYConstraints;
	private XYConstraints rightXYConstraints;

	// 选择面板中一个块的大小
	private Dimension aBlockSize;

	// 字体
	private Font blockFont;

	// 边框大小
	private int borderSize;

	// 选择回调
	private Runnable onSelectRun;

	static {
		// LinkedHashSet keeps this order, which becomes the order of cells in the popup grid. The
		// trailing empty entry gives a blank cell whose choice clears the button. The 35 head
		// entries fill exactly 5 rows of 7, and the 8 tail entries fill one row of 8.
		String[] plates = { "京", "津", "沪", "渝", "蒙", "新", "藏", "宁", "桂", "贵", "云", "黑", "吉", "辽", "晋", "冀", "青", "鲁",
				"豫", "苏", "皖", "浙", "闽", "赣", "湘", "鄂", "粤", "琼", "甘", "陕", "川", "港", "澳", "使", "" };
		for (String s : plates) {
			platesHeadSet.add(s);
		}
		String[] tail = { "挂", "学", "警", "港", "澳", "使", "领", "" };
		for (String s : tail) {
			platesTailSet.add(s);
		}
	}

	// 容器大小
	private static Dimension rootSize;

	/**
	 * Lazily falls back to the screen size. The left popup uses this as the bound when it shifts
	 * itself back inside the visible area. setRootSize can replace it with a smaller container
	 * size.
	 */
	public static Dimension getRootSize() {
		if (rootSize == null) {
			rootSize = Toolkit.getDefaultToolkit().getScreenSize();
		}
		return rootSize;
	}

	public static void setRootSize(Dimension dimension) {
		rootSize = dimension;
	}

	/**
	 * leftRightsize is both the size of each side button and the size of each popup cell. When
	 * panelLeftPonit or panelRightPonit is non-null, popups are placed relative to that point
	 * instead of the button's screen location.
	 */
	public PlateInputPanel(Dimension leftRightsize, Dimension textSize, Font font, Point panelLeftPonit,
			Point panelRightPonit, int borderSize, Runnable onSelectRun) {
		this.aBlockSize = leftRightsize;
		this.blockFont = font;
		this.panelLeftPonit = panelLeftPonit;
		this.panelRightPonit = panelRightPonit;
		this.borderSize = borderSize;
		this.onSelectRun = onSelectRun;

		setLayout(new XYLayout());

		setBackground(Color.decode("#F0F0F0"));
		Color borderColor = Color.decode("#959B9E");
		setBorder(BorderFactory.createLineBorder(borderColor, 1));

		leftButton = new JButton("");
		leftButton.setFont(font);
		leftButton.setBorderPainted(false);
		leftButton.setContentAreaFilled(false);
		leftButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

		textField = new JTextField();
		textField.setBackground(Color.WHITE);
		textField.setBorder(BorderFactory.createMatteBorder(3, 3, 3, 3, Color.WHITE));
		textField.setFont(font);

		rightButton = new JButton("");
		rightButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		rightButton.setBorderPainted(false);
		rightButton.setContentAreaFilled(false);
		rightButton.setFont(font);

		// Lays the parts out left to right. With leftRightsize 40x36 and textSize width 120, the
		// left button spans x 0–40, the text field x 40–160 (y 3, height 30, inset 3 px top and
		// bottom) and the right button x 160–200.
		int posX = 0, posY = 0;
		int width = leftRightsize.width;
		int height = leftRightsize.height;
		leftXYConstraints = new XYConstraints(posX, posY, width, height);
		add(leftButton, leftXYConstraints);

		posX = posX + width;
		width = textSize.width;
		add(textField, new XYConstraints(posX, posY + 3, width, height - 6));

		posX = posX + width;
		width = leftRightsize.width;
		rightXYConstraints = new XYConstraints(posX, posY, width, height);
		add(rightButton, rightXYConstraints);
	}

	// 车牌头字选择按钮
	private JButton leftButton;
	// 输入文本区域
	private JTextField textField;
	// 车牌尾字选择按钮,默认为空字符串
	private JButton rightButton;

	public JButton getLeftButton() {
		return leftButton;
	}

	public JTextField getTextField() {
		return textField;
	}

	public JButton getRightButton() {
		return rightButton;
	}

	public void distory0() {
		closeAllDialog();
	}

	/**
	 * 关闭所有弹出窗口
	 */
	public void closeAllDialog() {
		if (leftDialog != null && leftDialog.isVisible()) {
			leftDialog.dispose();
		}
		if (rightDialog != null && rightDialog.isVisible()) {
			rightDialog.dispose();
		}
	}

	/**
	 * 弹出对应的选择对话框
	 */
	public void popDialog(boolean left) {
		// The popup is built and shown later through SwingUtil.invokeLater, not before this method
		// returns.
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (left) {
					showLeftDialog();
				} else {
					showRightDialog();
				}
			}
		});
	}

	/**
	 * 显示左侧选择框
	 */
	private void showLeftDialog() {
		if (rightDialog != null && rightDialog.isVisible()) {
			rightDialog.dispose();
		}
		// A visible left popup is closed instead of being rebuilt, so a second call acts as a
		// toggle. Otherwise a fresh dialog is created each time, with the button's current text
		// highlighted.
		if (leftDialog != null && leftDialog.isVisible()) {
			leftDialog.dispose();
		} else {
			JDialog dialog = createDialog(leftButton, platesHeadSet, leftButton.getText(), this.blockFont, 7,
					this.aBlockSize, this.onSelectRun);
			if (panelLeftPonit != null) {// 需要外部计算坐标
				dialog.setLocation(new Point(panelLeftPonit.x + leftXYConstraints.getX(),
						panelLeftPonit.y + leftXYConstraints.getY() + leftXYConstraints.getHeight()));
			} else {
				Point leftButtonP = leftButton.getLocationOnScreen();
				int x = leftButtonP.x;
				int y = leftButtonP.y + leftXYConstraints.getHeight();

				// Keeps the popup 5 px inside the root size. With x = 1800, dialog width 264 and
				// root width 1920, tw = 2069, so x shifts left by 149 to 1651. The height is
				// handled the same way.
				int tw = x + dialog.getWidth() + 5;
				int th = y + dialog.getHeight() + 5;

				Dimension maxSize = getRootSize();
				if (tw > maxSize.width) {
					x = x - (tw - maxSize.width);
				}

				if (th > maxSize.height) {
					y = y - (th - maxSize.height);
				}
				dialog.setLocation(x, y);
			}
			leftDialog = dialog;
			dialog.setVisible(true);
		}
	}

	private void showRightDialog() {
		if (leftDialog != null && leftDialog.isVisible()) {
			leftDialog.dispose();
		}
		if (rightDialog != null && rightDialog.isVisible()) {
			rightDialog.dispose();
		} else {
			int cos = 8;
			JDialog dialog = createDialog(rightButton, platesTailSet, rightButton.getText(), this.blockFont, cos,
					this.aBlockSize, this.onSelectRun);
			// The right popup is right-aligned with the right button's right edge, so its cells
			// open toward the text field.
			if (panelRightPonit != null) {// 需要外部计算坐标
				int y = panelRightPonit.y + rightXYConstraints.getY() + rightXYConstraints.getHeight();
				int x = panelRightPonit.x + rightXYConstraints.getX() + rightXYConstraints.getWidth() - dialog.getWidth()
						- 2;
				dialog.setLocation(new Point(x, y));
			} else {
				Point rightButtonP = rightButton.getLocationOnScreen();
				int x = rightButtonP.x + rightXYConstraints.getWidth() - dialog.getWidth();
				int y = rightButtonP.y + rightXYConstraints.getHeight();
				dialog.setLocation(new Point(x, y));
			}
			rightDialog = dialog;
			dialog.setVisible(true);
		}
	}

	/**
	 * 创建一个选择对话框,按 cols 列分多行显示
	 */
	private JDialog createDialog(Component textconpent, Set<String> labels, String defaultValue, Font font, int cols,
			Dimension blcokSize, Runnable onselect) {
		if (defaultValue == null) {
			defaultValue = "";
		}

		// The popup is owned by the window that holds the component, and it is non-modal and
		// undecorated, so it shows as a bare floating grid.
		Window window = SwingUtil.getWindowForComponent(textconpent);
		final JDialog dialog;
		if (window instanceof Frame) {
			dialog = new JDialog((Frame) window, "", false);
		} else {
			dialog = new JDialog((Dialog) window, "", false);
		}
		dialog.setUndecorated(true);
		if (cols <= 0) {
			cols = 1;
		}
		// Ceiling division. 35 labels in 7 columns give 5 rows, and 36 would give 6.
		int rows = labels.size() % cols == 0 ? labels.size() / cols : (labels.size() / cols) + 1;

		int magin = 5;
		GridLayout gridLayOut = new GridLayout(rows, cols, magin, magin);
		if (blcokSize == null) {
			blcokSize = new Dimension(30, 30);
		}

		// Each column adds the cell width plus the border on both sides, and the gaps add (cols +
		// 1) margins. With 30x30 cells, border 1 and 7 columns by 5 rows: (30 + 2) × 7 + 8 × 5 =
		// 264 wide and 30 × 5 + 6 × 5 = 180 high.
		int width = (blcokSize.width + (2 * borderSize)) * cols + (cols + 1) * magin;
		int height = blcokSize.height * rows + (rows + 1) * magin;
		dialog.setSize(new Dimension(width, height));

		JPanel outerPanel = new JPanel();
		outerPanel.setBackground(Color.WHITE);
		outerPanel.setLayout(new XYLayout());

		JPanel panel = new JPanel();
		outerPanel.add(panel, new XYConstraints(magin, magin, width - 2 * magin, height - 2 * magin));

		panel.setBackground(outerPanel.getBackground());
		panel.setLayout(gridLayOut);

		Color bgColor = Color.decode("#FAFAFA");

		Border lineBorder = BorderFactory.createLineBorder(Color.decode("#D1D9DE"), borderSize);

		Color fontColor = Color.decode("#758697");

		// Each cell's action command is its label. Choosing a cell copies the label onto the
		// owning button or label, disposes the popup and only then runs the callback. The callback
		// therefore already sees the new text.
		ActionListener clickListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String s = e.getActionCommand();
				if (s != null) {
					if (textconpent instanceof JButton) {
						((JButton) textconpent).setText(s);
					} else if (textconpent instanceof JLabel) {
						((JLabel) textconpent).setText(s);
					}
				}
				dialog.dispose();
				if (onselect != null) {
					onselect.run();
				}
			}
		};
		Cursor cursor = new Cursor(Cursor.HAND_CURSOR);
		for (String s : labels) {
			JPanel cell = new JPanel();
			cell.setLayout(new GridLayout(1, 1));
			cell.setBorder(lineBorder);
			JButton button = new JButton(s);
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
			button.setFont(font);
			button.setActionCommand(s);
			button.addActionListener(clickListener);
			button.setCursor(cursor);
			// The entry matching the current text is drawn white on blue to mark the current
			// choice.
			if (s.equals(defaultValue)) {
				button.setForeground(Color.WHITE);
				cell.setBackground(Color.decode("#38A0F4"));
			} else {
				button.setForeground(fontColor);
				cell.setBackground(bgColor);
			}
			cell.add(button);
			panel.add(cell);
		}

		dialog.getContentPane().add(outerPanel);
		return dialog;
	}

	public String getPlate() {
		String head = leftButton.getText();
		if (head == null) {
			head = "";
		}
		String tail = rightButton.getText();
		if (tail == null) {
			tail = "";
		}
		String plate = textField.getText();
		if (plate == null) {
			plate = "";
		} else {
			plate = plate.trim();
		}
		plate = plate.toUpperCase();
		plate = plate.replaceAll("　", "");
		plate = plate.replaceAll(" ", "");
		plate = plate.replaceAll("I", "1");
		plate = plate.replaceAll("O", "0");
		if (!plate.equals(textField.getText())) {
			textField.setText(plate);
		}
		return (head + plate + tail);
	}

	/**
	 * 车牌赋值
	 */
	public void setPlate(String carplate) {
		SwingUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A single character goes onto the left button only if it is a known head,
				// otherwise into the text field. A longer value has its first character taken as
				// head and its last as tail when they belong to the sets. For example, "京A12345学"
				// gives 京, "A12345" and 学, and "京学" leaves an empty body. 港, 澳 and 使 appear in
				// both sets, so they can match at either end.
				String plate = carplate == null ? null : carplate.trim();
				if (plate == null || plate.length() == 0) {
					leftButton.setText("");
					textField.setText("");
					rightButton.setText("");
				} else {
					if (plate.length() == 1) {
						if (platesHeadSet.contains(plate)) {
							leftButton.setText(plate);
							textField.setText("");
							rightButton.setText("");
						} else {
							leftButton.setText("");
							textField.setText(plate);
							rightButton.setText("");
						}
					} else {
						String head = plate.substring(0, 1);
						if (platesHeadSet.contains(head)) {
							plate = plate.substring(1, plate.length());
							leftButton.setText(head);
						} else {
							leftButton.setText("");
						}
						String last = plate.substring(plate.length() - 1, plate.length());
						if (platesTailSet.contains(last)) {
							plate = plate.substring(0, plate.length() - 1);
							rightButton.setText(last);
						} else {
							rightButton.setText("");
						}
						textField.setText(plate);
					}
				}
			}
		});
	}

	/**
	 * 禁用所有的子控件
	 */
	public void disable0() {
		leftButton.setEnabled(false);
		textField.setEnabled(false);
		rightButton.setEnabled(false);
	}

	/**
	 * 启用全部的子控件
	 */
	public void enable0() {
		leftButton.setEnabled(true);
		textField.setEnabled(true);
		rightButton.setEnabled(true);
	}
}
