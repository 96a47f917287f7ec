package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Exit-confirmation panel. panel4 shows pass details on the left half and the fee breakdown on the
 * right half. panel5 holds the action buttons. This class handles action commands for the car-type
 * combo and buttons, and mouse events for the broadcast label.
 */
public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel, ActionListener, MouseListener {

	private MainPassConfirmDialog confirmDialog;

	private JPanel panel4;
	private JLabel passportTypeLabel, passportTypeText, carTypeLabel;
	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect;
	private JLabel discountLabel;
	private JPanel discountPanel;
	private Dimension discountPanelSize;
	private JLabel parkTimeLabel, parkTimeText;
	private JLabel infoLabel1, infoLabel2;

	private JLabel shouldChargeLabel, shouldChargeText;// 应收
	private JLabel periodFreeLabel, periodFreeText;// 周期优惠
	private JLabel discontFreeLabel, discontFreeText;// 折扣优惠
	private JLabel alreadyPayLabel, alreadyPayText;// 已收
	private JLabel actualChargeLabel, actualChargeText;// 实收
	private JLabel scanLabel;// 扫码支付
	JTextField scanTexts;

	private JPanel panel5;
	private JButton cancelButton, certCaptureButton, okButton;

	private Font fontCash;
	private Font fontCash1;

	/**
	 * Lays out panel4 as six equal rows in two columns. All sizes scale against a 1280x768
	 * reference root size.
	 */
	private void intPanel4(Dimension size) {
		int halfWidth = size.width / 2;
		// Rounded scaling from the 768 reference height, for example a 1080-high root gives
		// round(22.5) = 23.
		int fontSize = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 16.0 / 768.0);
		Font textFont = new Font(
				SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize);
		// Unlike the other sizes, this one is not rounded. The cast applies to the height alone
		// and the integer division truncates, so a 1000-high root gives 11000 / 768 = 14.
		int fontSize1f = (int) confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 11 / 768;
		Font textFont1 = new Font(
				SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize1f);
		Font textFont2 = new Font(
				SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
				(int) Math.round(
						confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0 / 768.0));
		Color titleColor = Color.decode("#F6F6F6");

		int rowSize = 6;
		// The remainder of the integer division is left unused at the bottom, for example 200 / 6
		// = 33 per row with 2 pixels spare.
		int avgHeight = size.height / rowSize;
		int leftTileW = fontSize * 3;
		int rightTitleW = fontSize * 5;
		// Reference width is 1280, so a 1920-wide root gives 21 - 5 = 16.
		int marginLeft = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getWidth() * 14.0 / 1280.0) - 5;
		int marginRight = 5;
		
		int x = marginLeft;
		int y = 0;
		// Used as the row height for the left column, equal to avgHeight.
		int w = avgHeight;
		int leftTextWith = halfWidth - marginLeft - marginRight - leftTileW;
		int rightTextWidth = halfWidth - rightTitleW;

		// 应收
		shouldChargeLabel = new JLabel("应收金额:");
		shouldChargeText = new JLabel();
		// 周期优惠
		periodFreeLabel = new JLabel("周期优惠:");
		periodFreeText = new JLabel();
		// 折扣优惠
		discontFreeLabel = new JLabel("折扣优惠:");
		discontFreeText = new JLabel();
		// 已收
		alreadyPayLabel = new JLabel("已收金额:");
		alreadyPayText = new JLabel();
		// 实收
		actualChargeLabel = new JLabel("实收金额:");
		actualChargeText = new JLabel();
		// 扫码支付
		scanLabel = new JLabel("扫码支付:");
		scanTexts = new JTextField();

		// List order is the top-to-bottom row order of the right column. The scan field must stay
		// last to fill the sixth row.
		List<KeyValueEntry<JLabel, Component>> list = new ArrayList<KeyValueEntry<JLabel, Component>>(rowSize);
		list.add(new KeyValueEntry<>(shouldChargeLabel, shouldChargeText));
		list.add(new KeyValueEntry<>(periodFreeLabel, periodFreeText));
		list.add(new KeyValueEntry<>(discontFreeLabel, discontFreeText));
		list.add(new KeyValueEntry<>(alreadyPayLabel, alreadyPayText));
		list.add(new KeyValueEntry<>(actualChargeLabel, actualChargeText));
		list.add(new KeyValueEntry<>(scanLabel, scanTexts));

		int costLeft = halfWidth;
		int x1 = costLeft;
		int y1 = 0;
		int w1 = rightTitleW;
		int w2 = rightTextWidth;
		int h1 = avgHeight;

		for (KeyValueEntry<JLabel, Component> e : list) {
			x1 = costLeft;
			e.getKey().setFont(textFont);
			e.getKey().setForeground(titleColor);
			panel4.add(e.getKey(), new XYConstraints(x1, y1, w1, h1));
			x1 += w1;
			e.getValue().setFont(textFont);
			if (e.getValue() instanceof JLabel) {
				// Only the actual-charge row gets the broadcast button. Its text is narrowed so
				// the button fits on the right within the same row.
				if (e.getValue() == actualChargeText) {
					int arc = (int) Math.round(
							confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 8.0 / 768.0);
					Color rbBgColor = Color.decode("#fafafa");
					Color moveOnBgColor = Color.decode("#e8e8e8");
					RoundBorder border = new RoundBorder(panel4.getBackground(), arc);
					CarparkMainFrame.RoundPanelButton rb1 = new CarparkMainFrame.RoundPanelButton(arc, arc);
					rb1.setBorder(border);
					rb1.setCmd("playCharge");
					rb1.setBackground(rbBgColor);
					Color rbfColor = Color.decode("#222222");
					int rbFontSize = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0
							/ 768.0);

					rb1.getTextLabel().setFont(
							new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
									rbFontSize));
					rb1.getTextLabel().setForeground(rbfColor);
					rb1.getTextLabel().setText("播报");
					rb1.getTextLabel().setToolTipText("点击播报缴费金额");
					rb1.getTextLabel().setCursor(new Cursor(Cursor.HAND_CURSOR));
					rb1.setMoveOutBgColor(rbBgColor);
					rb1.setMoveOutFontColor(rbfColor);
					rb1.setMoveOnBgColor(moveOnBgColor);
					rb1.setMoveOnFontColor(Color.decode("#002550"));
					rb1.getTextLabel().addMouseListener(this);
					// The width is the character count plus one, times the font size. For "播报" at
					// a 768-high root this is (2 + 1) * 13 = 39.
					int rb1Width = (rb1.getTextLabel().getText().length() + 1) * rbFontSize;// +1 考虑内边距
					int rb1Height = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 22.0
							/ 768.0);
					// Caps the button height so that with its 1-pixel inset the wrapper still fits
					// in the row.
					if (rb1Height > h1 - 2) {
						rb1Height = h1 - 2;
					}

					JPanel p1 = new JPanel();
					p1.setBackground(panel4.getBackground());
					p1.setLayout(new XYLayout());

					p1.add(rb1, new XYConstraints(1, 1, rb1Width, rb1Height));
					int p1w = rb1Width + 2;
					int p1h = rb1Height + 2;
					int y11 = (h1 - p1h) / 2;
					int p1y = y1 + y11;
					// Right-aligns the wrapper to the end of the value column.
					int p1x = x1 + w2 - p1w;
					panel4.add(p1, new XYConstraints(p1x, p1y, p1w, p1h));

					e.getValue().setForeground(Color.WHITE);
					// The amount text ends 1 pixel before the button wrapper so the two do not
					// overlap.
					int xwt = p1x - x1 - 1;
					panel4.add(e.getValue(), new XYConstraints(x1, y1, xwt, h1));
				} else {
					e.getValue().setForeground(Color.WHITE);
					panel4.add(e.getValue(), new XYConstraints(x1, y1, w2, h1));
				}
			} else {
				// Non-label values, here the scan field, are vertically centred at a scaled height
				// no taller than the row.
				int vl = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 25.0
						/ 768.0);
				if (vl > h1) {
					vl = h1;
				}
				int y11 = (h1 - vl) / 2;
				panel4.add(e.getValue(), new XYConstraints(x1, y1 + y11, w2, vl));
			}
			y1 += h1;
		}
		// 给右下角数值加粗
		int fontSize1 = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 20.0 / 768.0);
		// This overrides the white foreground set in the loop, so it must run after the loop.
		actualChargeText.setForeground(Color.decode("#C0FF80"));
		fontCash = new Font(
				SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD, fontSize1);
		int fontSize10 = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 13.0 / 768.0);
		fontCash1 = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
				fontSize10);

		// This replaces the textFont set in the loop with the larger bold cash font.
		actualChargeText.setFont(fontCash);

		passportTypeLabel = new JLabel("类型:");
		passportTypeLabel.setFont(textFont);
		passportTypeLabel.setForeground(titleColor);
		panel4.add(passportTypeLabel, new XYConstraints(x, y, leftTileW, w));

		x += leftTileW;
		passportTypeText = new JLabel();
		passportTypeText.setFont(textFont);
		passportTypeText.setForeground(Color.WHITE);
		panel4.add(passportTypeText, new XYConstraints(x, y, leftTextWith, w));

		x = marginLeft;
		y += avgHeight;
		carTypeLabel = new JLabel("车型:");
		carTypeLabel.setFont(textFont);
		carTypeLabel.setForeground(titleColor);
		panel4.add(carTypeLabel, new XYConstraints(x, y, leftTileW, w));
		x += leftTileW;
		Vector<ComboBoxEntry<CarparkCarType>> items = new Vector<>();
		// A null or empty map leaves the combo empty with no selection.
		Map<String, CarparkCarType> typeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		if (typeMap != null) {
			// Entry order follows the map's value iteration order.
			for (CarparkCarType t : typeMap.values()) {
				items.add(new ComboBoxEntry<>(t, t.getCar_type_name()));
			}
		}

		carTypeSelect = new JComboBox<>(items);
		if (!items.isEmpty()) {
			carTypeSelect.setSelectedIndex(0);
		}
		carTypeSelect.setFont(textFont);
		carTypeSelect.setBackground(Color.WHITE);
		int vl = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 25.0 / 768.0);
		if (vl > w) {
			vl = w;
		}
		// The vertical offset y11 is reused below to centre the discount panel, so it depends on
		// the vl value computed here.
		int y11 = (w - vl) / 2;
		panel4.add(carTypeSelect, new XYConstraints(x, y + y11, (int) (leftTextWith * 0.8), vl));
		carTypeSelect.setActionCommand("cartypeselect");
		carTypeSelect.addActionListener(this);

		x = marginLeft;
		y += avgHeight;
		parkTimeLabel = new JLabel("停车:");
		parkTimeLabel.setFont(textFont);
		parkTimeLabel.setForeground(titleColor);
		panel4.add(parkTimeLabel, new XYConstraints(x, y, leftTileW, w));
		x += leftTileW;
		parkTimeText = new JLabel();
		parkTimeText.setFont(textFont2);
		parkTimeText.setForeground(Color.WHITE);
		panel4.add(parkTimeText, new XYConstraints(x, y, leftTextWith, w));

		x = marginLeft;
		y += avgHeight;
		discountLabel = new JLabel("折扣:");
		discountLabel.setFont(textFont);
		discountLabel.setForeground(titleColor);
		panel4.add(discountLabel, new XYConstraints(x, y, leftTileW, w));
		x += leftTileW;
		discountPanel = new JPanel();
		discountPanel.setLayout(new XYLayout());
		// Keeps the size so the discount panel uses the same height as the car-type combo.
		discountPanelSize = new Dimension(leftTextWith, vl);
		discountPanel.setBackground(panel4.getBackground());
		panel4.add(discountPanel, new XYConstraints(x, y + y11, discountPanelSize.width, discountPanelSize.height));

		x = marginLeft;
		y += avgHeight;
		// Info rows span the whole left half without a title column.
		int widx = halfWidth - marginLeft - marginRight;
		infoLabel1 = new JLabel();
		infoLabel1.setFont(textFont);
		infoLabel1.setForeground(Color.WHITE);
		panel4.add(infoLabel1, new XYConstraints(x, y, widx, w));

		x = marginLeft;
		y += avgHeight;
		infoLabel2 = new JLabel();
		infoLabel2.setFont(textFont1);
		infoLabel2.setForeground(Color.decode("#FFD8E2"));
		panel4.add(infoLabel2, new XYConstraints(x, y, widx, w));

		if (scanTexts != null) {
			int fontSize11 = (int) Math.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 12.0
					/ 768.0);
			scanTexts.setFont(
					new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
							fontSize11));
		}
	}

	/**
	 * Places the three buttons centred vertically, with equal gaps between them and at both ends.
	 */
	private void initPanel5(Dimension size, int buttonHeight) {
		int rbfontSize = (int) Math
				.round(confirmDialog.getCarparkMainFrame().getRootSize().getHeight() * 14.0 / 768.0);

		Font rbFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),
				Font.PLAIN, rbfontSize);
		int rbWidth = rbfontSize * 6;
		int rbheight = buttonHeight;
		int rbY = (size.height - buttonHeight) / 2;
		int rbCount = 3;
		// Gap for equal spacing. With width 600 and font 14, the buttons are 84 wide and the gap
		// is (600 - 252) / 4 = 87. A panel narrower than the three buttons makes the gap negative.
		int rbgrap = (size.width - rbCount * rbWidth) / (rbCount + 1);
		int rbX = rbgrap;
		cancelButton = new JButton("取消放行");
		cancelButton.setFont(rbFont);
		cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		cancelButton.setForeground(Color.decode("#D01A00"));
		cancelButton.setActionCommand("cancelpass");
		cancelButton.addActionListener(this);
		panel5.add(cancelButton, new XYConstraints(rbX, rbY, rbWidth, rbheight));

		// The x position still advances when the capture button is not added. This keeps the
		// confirm button in the third slot, leaving an empty middle slot.
		rbX += (rbWidth + rbgrap);
		certCaptureButton = new JButton("证件抓拍");
		certCaptureButton.setFont(rbFont);
		certCaptureButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		certCaptureButton.setForeground(Color.decode("#002550"));
		certCaptureButton.setActionCommand("capturecet");
		// the capture button is only shown when the deploy type is not 1
		if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() == null
				|| ServiceUtil.getServiceContext().getCarparkLocalConfig()
						.getCarpark_deploy_type().intValue() != 1) {
			certCaptureButton.addActionListener(this);
			panel5.add(certCaptureButton, new XYConstraints(rbX, rbY, rbWidth, rbheight));
		}

		rbX += (rbgrap + rbWidth);
		okButton = new JButton("确认放行");
		okButton.setFont(rbFont);
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		okButton.setActionCommand("okpass");
		okButton.addActionListener(this);
		panel5.add(okButton, new XYConstraints(rbX, rbY, rbWidth, rbheight));
	}

}
