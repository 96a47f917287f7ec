/*
 * Shows a dialog with the details of one car park entry record. The top half holds the entry
 * pictures and the bottom half holds four or six text rows built from the record's fields. The
 * static showDialog picks an owner window, stores the main-screen size and the record on the new
 * instance, then calls init and makes the dialog visible. Every pixel size scales from mainSize,
 * so it must be set before init runs. For presence records at area level 1, a worker thread loads
 * matching discounts and self payments and appends them to the last two rows on the Swing event
 * thread.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class EnterRecordDetailDialog extends MacDialog implements ActionListener{
	
	private static final long serialVersionUID = -2536454847101325560L;

	public static EnterRecordDetailDialog showDialog(CarparkPassRecord enterRecord, Component c
			, Dimension size, Dimension mainSize, boolean modal) {
		// The root window stays null when no component is given, so init receives no window to
		// relate the dialog to.
		Window rootWidnow = null;
		EnterRecordDetailDialog dialog = null;
		if (c == null) {
			dialog = new EnterRecordDetailDialog();
		} else {
			// The dialog is owned by the component's window, using the constructor matching its
			// type; when no window is found, an ownerless dialog is built instead.
			Window w = SwingUtil.getWindowForComponent(c);
			if (w instanceof Frame) {
				dialog = new EnterRecordDetailDialog((Frame)w, "", modal);
			} else if (w instanceof Dialog) {
				dialog = new EnterRecordDetailDialog((Dialog)w, "", modal);
			} else if (w instanceof Window) {
				dialog = new EnterRecordDetailDialog(w, "", modal);
			} else {
				dialog = new EnterRecordDetailDialog();
			}
			rootWidnow = w;
		}
		// Both fields must be assigned before init, because getTitileBarHeight and init1 read
		// mainSize and enterRecord.
		dialog.mainSize = mainSize;
		dialog.enterRecord = enterRecord;
		dialog.init(size, rootWidnow);
		dialog.setVisible(true);
		return dialog;
	}

	public EnterRecordDetailDialog() {
		super();
	}

	public EnterRecordDetailDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public EnterRecordDetailDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public EnterRecordDetailDialog(Window owner, String title, boolean modal) {
		super(owner, title, modal);
	}
	
	/**
	 * Reference screen size that every pixel value in the layout is scaled from.
	 */
	private Dimension mainSize;
	
	private CarparkPassRecord enterRecord;

	private JLabel picLabel;
	private Dimension picSize;
	/**
	 * Text rows in display order: entry, vehicle, other and owner, then discounts and self
	 * payments for presence records.
	 */
	private java.util.List<JLabel> infoLabelList;

	@Override
	public int getTitileBarHeight() {
		// Scales 30 pixels of a 900-pixel-high main screen; for example, a height of 768 gives
		// round(25.6) = 26.
		return (int)Math.round(mainSize.getHeight() * 30 / 900);
	}

	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		try {
			showCloseButton(getTitileBarHeight());
			// The WHEN_IN_FOCUSED_WINDOW binding fires while the dialog window has focus and sends
			// the "vk_esc" command to actionPerformed.
			rootPanel.registerKeyboardAction(this, "vk_esc", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					rootPanel.WHEN_IN_FOCUSED_WINDOW);
			init1(body, panelSize);
		} catch (Throwable ex) {
			// Any error while building the content is logged here rather than rethrown to the
			// caller.
			GuiLog.getLog().warn(ex.getMessage(), ex);
		}
	}
	
	protected void init1(JPanel body, Dimension panelSize) {
		body.setLayout(new XYLayout());
		int x = 0;
		int w = panelSize.width;
		// The picture takes the upper half of the body; integer division drops the odd pixel of an
		// odd height.
		int h = panelSize.height / 2;
		int y = 0;
		picLabel = new JLabel();
		picSize = new Dimension(w, h);
		PicLoadUtil.loadPic(picLabel, enterRecord.getEnter_host_no(), enterRecord.getEnter_car_pic()
				, picSize, enterRecord.getEnter_plate_pic(), mainSize, false);
		body.add(picLabel, new XYConstraints(x, y, w, h));
		
		// Margins are 15 pixels per 768 of height and per 1024 of width; for example, a 1920x1080
		// screen gives top round(21.09) = 21 and left round(28.125) = 28.
		int marginTop = (int)Math.round(mainSize.getHeight() * 15 / 768);
		int marginBottm = (int)Math.round(mainSize.getHeight() * 15 / 768);
		int marginLeft = (int)Math.round(mainSize.getWidth() * 15 / 1024);
		int marginRight = (int)Math.round(mainSize.getWidth() * 15 / 1024);
		
		y = y + h;
		y += marginTop;
		int totalContentWidth = panelSize.width - marginLeft - marginRight;
		int totalContentHeight = panelSize.height - y - marginBottm;
		
		// Only a presence record at area level exactly 1 gets the two extra rows; the null check
		// keeps a missing area level from failing on unboxing.
		boolean isPresent = enterRecord instanceof CarparkPresenceRecord
				&& enterRecord.getArea_level () != null && enterRecord.getArea_level() == 1;
		
		int fontSize = (int)Math.round(mainSize.getHeight() * 13 / 768);
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
		int count = 4;
		if (isPresent) {
			count = 6;
		}
		String[] title = new String[count];
		title[0] = "入场信息：";
		title[1] = "车辆信息：";
		title[2] = "其它信息：";
		title[3] = "车主信息：";
		if (isPresent) {
			title[4] = "场内打折：";
			title[5] = "场内支付：";
		}
		// Rows share the remaining height by integer division; for example, 250 pixels over 6 rows
		// gives 41 each and leaves 4 pixels unused at the bottom.
		int avgHeight = totalContentHeight / count;
		infoLabelList = new ArrayList<JLabel>(count);
		x = marginLeft;
		w = totalContentWidth;
		h = avgHeight;
		// Labels are stacked top to bottom, so the index in infoLabelList matches the index in
		// title.
		for (int i = 0; i < count; ++i) {
			JLabel l = new JLabel();
			l.setFont(font);
			infoLabelList.add(l);
			body.add(l, new XYConstraints(x, y, w, h));
			y += h;
		}
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sbr = new StringBuilder(128);
		final char separator = '、';
		sbr.append(enterRecord.getArea_name()).append(separator).append(enterRecord.getEnter_channel_name());
		if (enterRecord.getEnter_time() != null) {
			sbr.append(separator).append(df.format(enterRecord.getEnter_time()));
		}
		infoLabelList.get(0).setText(title[0] + sbr.toString());
		
		sbr = new StringBuilder(128);
		String enter_plate = enterRecord.getEnter_plate();
		String text = "";
		String extra = "";
		// Plate source codes 0 to 6 choose the bracketed tag. Codes 2 and 4 also put the
		// recognized plate, or failing that the ETC plate, into extra. Code 2 then falls back to
		// the manual-confirm text, while code 4 can leave extra empty. A null or unknown code
		// leaves both strings empty.
		Integer enter_plate_source = enterRecord.getEnter_plate_source();
		if (enter_plate_source != null) {
			if (enter_plate_source == 0) {
				text = "[车牌识别]";
			} else if (enter_plate_source == 1) {
				text = "[人工放行]";
			} else if (enter_plate_source == 2) {
				if (enterRecord.getEnter_plate_modify_user_name() != null
						&& enterRecord.getEnter_plate_modify_user_name().length() > 0) {
					text = "[" + enterRecord.getEnter_plate_modify_user_name() + "修改]";
				} else {
					text = "人工修改";
				}
				String enter_reg_plate = enterRecord.getEnter_reg_plate();
				if (enter_reg_plate != null && enter_reg_plate.length() > 0) {
					extra = "车牌识别:" + enter_reg_plate;
				} else {
					String enter_obu_plate = enterRecord.getEnter_obu_plate();
					if (enter_obu_plate != null && enter_obu_plate.length() > 0) {
						extra = "ETC:" + enter_obu_plate; 
					}
				}
				if (extra == null || extra.length() == 0) {
					extra = "人工确认放行";
				}
			} else if (enter_plate_source == 3) {
				text = "[ETC]";
			} else if (enter_plate_source == 4) {
				text = "[模糊匹配]";
				String enter_reg_plate = enterRecord.getEnter_reg_plate();
				if (enter_reg_plate != null && enter_reg_plate.length() > 0) {
					extra = "车牌识别:" + enter_reg_plate;
				} else {
					String enter_obu_plate = enterRecord.getEnter_obu_plate();
					if (enter_obu_plate != null && enter_obu_plate.length() > 0) {
						extra = "ETC:" + enter_obu_plate; 
					}
				}
			} else if (enter_plate_source == 5) {
				text = "[自助输入]";
				extra = "人工确认放行";
			} else if (enter_plate_source == 6) {
				text = "[放行框补录]";
				extra = "人工确认放行";
			}
		}
		// With no plate, the passport number is shown instead, and the source tag is dropped.
		if (enter_plate != null && enter_plate.length() > 0) {
			sbr.append(enter_plate).append(' ').append(text);
		} else {
			sbr.append(enterRecord.getPassport_number());
		}
		if (enterRecord.getPlate_color() != null && enterRecord.getPlate_color().length() > 0) {
			sbr.append('[').append(enterRecord.getPlate_color()).append('牌').append(']');
		}
		sbr.append(separator).append(enterRecord.getPassport_type_name());
		sbr.append(separator).append(enterRecord.getEnter_car_type_name());
		if (enterRecord.getCar_logo() != null && enterRecord.getCar_logo().length() > 0) {
			sbr.append(separator).append(enterRecord.getCar_logo());
		}
		if (enterRecord.getCar_color() != null && enterRecord.getCar_color().length() > 0) {
			sbr.append(separator).append(enterRecord.getCar_color());
		}
		infoLabelList.get(1).setText(title[1] + sbr.toString());
		
		sbr = new StringBuilder(128);
		// The extra text chosen for the plate source appears on the "other" row, not next to the
		// plate.
		if (extra != null && extra.length() > 0) {
			if (sbr.length() > 0) sbr.append(separator);
			sbr.append(extra);
		}
		Integer pass_type = enterRecord.getPass_type();
		// Type 2 shows the validity date at entry and type 1 shows the balance at entry; any other
		// type adds nothing.
		if (pass_type != null) {
			if (pass_type == 2) {
				Date enter_valid_date = enterRecord.getEnter_valid_date();
				if (enter_valid_date != null) {
					if (sbr.length() > 0) sbr.append(separator);
					sbr.append("入场时有效期:").append((new SimpleDateFormat("yy年MM月dd日").format(enter_valid_date)));
				}
			} else if (pass_type == 1) {
				BigDecimal enter_balance = enterRecord.getEnter_balance();
				if (enter_balance != null) {
					if (sbr.length() > 0) sbr.append(separator);
					sbr.append("入场时余额:").append(enter_balance);
				}
			}
		}
		text = "";
		Integer pass_state_value = enterRecord.getPass_state_value();
		// Only states 6, 7, 8, 4 and 1 map to a label; null, zero and other values add nothing.
		if (pass_state_value != null && pass_state_value > 0) {
			if (pass_state_value == 6) {
				text = "黑名单车";
			} else if (pass_state_value == 7) {
				text = "未启用";
			} else if (pass_state_value == 8) {
				text = "已停用";
			} else if (pass_state_value == 4) {
				text = "已过期";
			} else if (pass_state_value == 1) {
				text = "无权限";
			}
		}
		if (text != null && text.length() > 0) {
			if (sbr.length() > 0) sbr.append(separator);
			sbr.append(text);
		}
		// Record state 5 adds the repeated-entry marker.
		if (enterRecord.getRecord_state() != null && enterRecord.getRecord_state() == 5) {
			if (sbr.length() > 0) sbr.append(separator);
			sbr.append("重复入场");
		}
		// host and duty user go to the "other" line if it is empty, otherwise to the enter line
		if (sbr.length() == 0) {
			sbr.append(enterRecord.getEnter_host_name()).append(separator).append(enterRecord.getEnter_duty_user_name());
		} else {
			String hostText = separator + enterRecord.getEnter_host_name()
					+ separator + enterRecord.getEnter_duty_user_name();
			// Reads the entry row text set earlier, so this must run after row 0 is filled.
			hostText = infoLabelList.get(0).getText() + hostText;
			infoLabelList.get(0).setText(hostText);
		}
		
		// The owner name and address pass through the sensitive-info filter under the keys
		// "car_owner_name" and "address" before display; any masking is done by that filter.
		String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo()
				.getGuiSensitiveValue("car_owner_name", enterRecord.getCar_owner_name());
		String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo()
				.getGuiSensitiveValue("address", enterRecord.getCar_owner_addr());
		// Set only after the host decision, so an otherwise empty "other" row shows the host and
		// duty user.
		infoLabelList.get(2).setText(title[2] + sbr.toString());
			
		text = "";
		if (car_owner_name != null && car_owner_name.length() > 0) {
			text = car_owner_name;
			// The address is shown only alongside a non-empty owner name.
			if (car_owner_addr != null && car_owner_addr.length() > 0) {
				text += separator + car_owner_addr;
			}
		}
		// For medium types 0 or 1 with a passport number, a case-sensitive prefix check picks the
		// tag: "WX_", "AL_", "wx-" and "al-" each get their own, and anything else is tagged as a
		// card read. It is appended right after the owner text with no separator.
		if (enterRecord.getMedium_type() != null && (enterRecord.getMedium_type() == 0 || enterRecord.getMedium_type() == 1)
				&& enterRecord.getPassport_number() != null && enterRecord.getPassport_number().length() > 0) {
			if (enterRecord.getPassport_number().startsWith("WX_")) {
				text += "[微信名片]" + enterRecord.getPassport_number();
			} else if (enterRecord.getPassport_number().startsWith("AL_")) {
				text += "[支付宝名片]" + enterRecord.getPassport_number();
			} else if (enterRecord.getPassport_number().startsWith("wx-")) {
				text += "[微信扫一扫]" + enterRecord.getPassport_number();
			} else if (enterRecord.getPassport_number().startsWith("al-")) {
				text += "[支付宝扫一扫]" + enterRecord.getPassport_number();
			} else {
				text += "[读卡放行]" + enterRecord.getPassport_number();
			}
		}
		infoLabelList.get(3).setText(title[3] + text);
		
		if (isPresent) {
			// Rows 4 and 5 start with their titles only; the background task appends to whatever
			// text they hold.
			infoLabelList.get(4).setText(title[4]);
			infoLabelList.get(5).setText(title[5]);
			
			// discounts and self payments are loaded off the UI thread and appended afterwards
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				public void run() {
					try {
						CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
						ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
						// Discounts belong to this stay when passport number, medium type and
						// enter time all equal the record's values; results are ordered by
						// discount time.
						SearchParam sk = new SearchParam().addEQ("passport_number", enterRecord.getPassport_number())
								.addEQ("medium_type", enterRecord.getMedium_type()).addEQ("enter_time", enterRecord.getEnter_time());
						sk.setOrder_by("discount_time");
						java.util.List<CarparkPassDiscount> discountList = commonDaoService.selectList(sk, CarparkPassDiscount.class, null);
						
						final StringBuilder discountInfo = new StringBuilder();
						if (discountList != null && !discountList.isEmpty()) {
							// A separate formatter is made inside the worker, since
							// SimpleDateFormat instances are not thread-safe.
							SimpleDateFormat df1 = new SimpleDateFormat("yy/MM/dd HH:mm");
							for (CarparkPassDiscount m1 : discountList) {
								if (discountInfo.length() > 0) discountInfo.append('、');
								discountInfo.append(m1.getDiscount_project_name());
								String desc = m1.getDiscount_value_des();
								// When no description is stored, one is computed from the method
								// and value and set on the fetched object; nothing in this code
								// saves it back.
								if ((desc == null || desc.length() == 0) && m1.getDiscount_method() != null && m1.getDiscount_value() != null) {
									desc = appService.getDiscountValueDes(m1.getDiscount_method(), m1.getDiscount_value());
									m1.setDiscount_value_des(desc);
								}
								if (desc != null && desc.length() > 0) {
									discountInfo.append('[').append(desc).append(']');
								}
								if (m1.getDiscount_time() != null) {
									discountInfo.append(',').append(df1.format(m1.getDiscount_time()));
								}
							}
						}
						
						// Self payments use the same three-field match, ordered by paid time
						// ascending.
						SearchParam param = new SearchParam().addEQ("passport_number", enterRecord.getPassport_number())
								.addEQ("medium_type", enterRecord.getMedium_type()).addEQ("enter_time", enterRecord.getEnter_time());
						param.setOrder_by("paid_time ASC");
						java.util.List<CarparkPassSelfPay> selfPayList = commonDaoService
								.selectList(param,CarparkPassSelfPay.class, null);
						
						final StringBuilder selfPayInfo = new StringBuilder();
						if (selfPayList != null && !selfPayList.isEmpty()) {
							SimpleDateFormat df1 = new SimpleDateFormat("yy/MM/dd HH:mm");
							for (CarparkPassSelfPay p1 : selfPayList) {
								if (selfPayInfo.length() > 0) selfPayInfo.append('、');
								// The payment method label comes from the cached map keyed by paid
								// method; without an entry, only the amount and time are appended.
								String paMdes = ServiceUtil
										.getServiceContext().getDBConfigCache().getPayMethodMap().get(p1.getPaid_method());
								if (paMdes != null) {
									// Method 0 paid in scene 1 is labeled as cash already received
									// by the management office instead of the method label.
									if (p1.getPaid_method() == 0 && p1.getPay_scene() != null && p1.getPay_scene() == 1) {
										selfPayInfo.append("管理处已收现金:");
									} else {
										selfPayInfo.append(paMdes).append("已支付:");
									}
								}
								selfPayInfo.append(p1.getPaid_amount());
								if (p1.getPaid_time() != null) {
									selfPayInfo.append(',').append(df1.format(p1.getPaid_time()));
								}
							}
						}
						
						// Label changes are posted to the event dispatch thread because Swing
						// components must be changed there; nothing is posted when both lists are
						// empty.
						if (discountInfo.length() > 0 || selfPayInfo.length() > 0) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									if (discountInfo.length() > 0) {
										String t4 = infoLabelList.get(4).getText();
										infoLabelList.get(4).setText(t4 + discountInfo.toString());
									}
									if (selfPayInfo.length() > 0) {
										String t5 = infoLabelList.get(5).getText();
										infoLabelList.get(5).setText(t5 + selfPayInfo.toString());
									}
								}
							});
						}
						
					} catch (Exception ex) {
						// A query failure is logged and leaves rows 4 and 5 showing their titles
						// only.
						GuiLog.getLog().warn("", ex);
					}
				}
			});
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Only the Escape binding's command is handled; any other command is ignored.
		if ("vk_esc".equals(cmd)) {
			dispose();
		}
	}

}
