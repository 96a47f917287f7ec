/*
 * Builds a details dialog for one vehicle entry record, with a scaled entry picture in the top
 * half of the body and text rows in the bottom half. showDialog picks an owner window, stores the
 * record and main-window size, then calls init. The init0 override adds the close button and
 * Escape binding, then init1 lays out the picture and rows and fills them from the record. Every
 * size, margin and font size is scaled from mainSize. For a CarparkPresenceRecord at area level 1,
 * two extra rows are filled later by a worker-thread query for discounts and self-payments, and
 * the results are appended on the Swing event thread.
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
import com.brasavo.carpark.language.L;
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
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class EnterRecordDetailDialog extends MacDialog implements  ActionListener {
	private static final long serialVersionUID = -2536454847101325560L;
	/**
	 * Size of the main window; the title bar, picture, margins, row heights and font size are all
	 * derived from it by proportion.
	 */
	private Dimension mainSize;
	private CarparkPassRecord enterRecord;
	private JLabel picLabel;
	private Dimension picSize;
	/**
	 * One label per text row: 0 entry, 1 vehicle, 2 other, 3 owner, and for present records 4
	 * discount and 5 payment. init1 fills it and the background lookup appends to rows 4 and 5.
	 */
	private List<JLabel> infoLabelList;
	
	/**
	 * The constructor is chosen by the type of c's window (Frame, Dialog or other Window). A null
	 * c, or no window found, gives an ownerless dialog, and rootWidnow stays null when c is null.
	 * For a modal dialog setVisible blocks, so this returns only after the dialog closes.
	 */
	public static EnterRecordDetailDialog showDialog(CarparkPassRecord enterRecord, Component c, Dimension size, Dimension mainSize, boolean modal) {
		EnterRecordDetailDialog dilog;
		Window rootWidnow = null;
		if (c == null) {
			dilog = new EnterRecordDetailDialog();
		} else {
			
			Window w = SwingUtil.getWindowForComponent(c);
			if (w instanceof Frame) {
				dilog = new EnterRecordDetailDialog((Frame)w, "", modal);
				
			} else if (w instanceof Dialog) {
				dilog = new EnterRecordDetailDialog((Dialog)w, "", modal);
			} else if (w instanceof Window) {
				dilog = new EnterRecordDetailDialog(w, "", modal);
			} else {
				dilog = new EnterRecordDetailDialog();
			}
			rootWidnow = w;
		}
		// Both fields are set before init because the layout code in init1 reads them without null
		// checks.
		dilog.mainSize = mainSize;
		dilog.enterRecord = enterRecord;
		dilog.init(size, rootWidnow);
		
		dilog.setVisible(true);
		return dilog;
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
	 * The title bar height is 30/900 of the main height: 900 gives 30, and 768 gives round(25.6) =
	 * 26.
	 */
	public int getTitileBarHeight() {
		return (int)Math.round(mainSize.getHeight() * 30 / 900);
	}

	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		// Any failure while building is only logged, so the dialog can still open partly filled.
		try {
			showCloseButton(getTitileBarHeight());
			// Key code 27 is Escape; pressing it anywhere in the focused window sends the "vk_esc"
			// command to actionPerformed.
			rootPanel.registerKeyboardAction(
					this,
					"vk_esc",
					KeyStroke.getKeyStroke(27,0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			init1(body, panelSize);
		} catch (Throwable ex) {
			GuiLog.getLog().warn(ex.getMessage(), ex);
			
		}
	}
	
	/**
	 * Lays out the body with absolute XY constraints, putting the picture at the top and count
	 * equal-height rows below it, then fills each row from the record fields.
	 */
	protected void init1(JPanel body, Dimension panelSize) {
		int marginTop, marginBottm, marginLeft, marginRight;
		int x, y, w, h;
		x  = 0;
		
		body.setLayout(new XYLayout());
		
		w = panelSize.width;
		// The picture gets the full panel width and the top half of the panel height.
		h = panelSize.height / 2;
		y = 0;
		picLabel = new JLabel();
		
		picSize = new Dimension(w, h);
		PicLoadUtil.loadPic(
				picLabel, enterRecord.getEnter_host_no(),
				enterRecord.getEnter_car_pic(), picSize, enterRecord.getEnter_plate_pic(),
				mainSize, false);
		body.add(picLabel, new XYConstraints(x, y, w, h));
		// Margins are 15 px for a 1024x768 main window and scale linearly; for example, a 1080 px
		// main height gives round(21.09) = 21.
		marginTop = (int)Math.round(mainSize.getHeight() * 15 / 768);
		marginBottm = (int)Math.round(mainSize.getHeight() * 15 / 768);
		marginLeft =  (int)Math.round(mainSize.getWidth() * 15 / 1024);
		marginRight = (int)Math.round(mainSize.getWidth() * 15 / 1024);
		y += (h + marginTop);
		int totalContentWidth = panelSize.width - marginLeft - marginRight;
		int totalContentHeight = panelSize.height - y - marginBottm;
		// Only a CarparkPresenceRecord at area level 1 gets the discount and payment rows. The
		// null check guards the Integer unboxing in the comparison.
		boolean isPresent = (enterRecord instanceof CarparkPresenceRecord)
				&& enterRecord.getArea_level() != null &&
				enterRecord.getArea_level() == 1;
			
		// The font is 12 px at a 768 px main height and scales linearly, so 1080 gives
		// round(16.875) = 17.
		int fontSize = (int)Math.round(mainSize.getHeight() * 12 / 768);
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
		int count = isPresent ? 6 : 4;
		// Each row has one title prefix that is prepended to its text, and rows 4 and 5 exist only
		// when isPresent.
		String[] title = new String[count];
		title[0] =  "";
		title[1] =  "";
		title[2] =  ""; 
		title[3] =  ""; 
		if (isPresent) {
			title[4] =  ""; 
			title[5] =  ""; 
		}
		
		// This uses integer division. With a 600 px panel, rows start at 300+15 = 315 and share
		// 600-315-15 = 270 px, which gives 45 px each for six rows or 67 px for four, leaving up
		// to count-1 px unused.
		int avgHeight = totalContentHeight / count;
		infoLabelList = new ArrayList<JLabel>(count);
		x = marginLeft;
		w = totalContentWidth;
		h = avgHeight;

		for (int i = 0; i <  count; i++) {
			JLabel l = new JLabel();
			l.setFont(font);
			infoLabelList.add(l);
			body.add(l, new XYConstraints(x, y, w, h));
			y += h;
		}
		
		
		
		
		infoLabelList.get(0).setToolTipText(L.get("labelEntryInfo"));
		infoLabelList.get(1).setToolTipText(L.get("labelVehicleInfo"));
		infoLabelList.get(2).setToolTipText(L.get("otherInfo"));
		infoLabelList.get(3).setToolTipText(L.get("labelCarOwnerInfo"));
		if (isPresent) {
			infoLabelList.get(4).setToolTipText(L.get("labelDiscountInfo"));
			infoLabelList.get(5).setToolTipText(L.get("labelPaidInfo"));
		}
		
		// The format is a short date and time in the service's configured date locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, 
				ServiceUtil.getServiceContext().getDateLocale());
		String v;
		StringBuilder sbr = new StringBuilder(128);
		String z = ", ";
		String enter_plate;
		String v2 = "";
		
		// Row 0 shows area, channel and, when known, enter time; host and duty user may be
		// appended further down.
		sbr.append(enterRecord.getArea_name()).append(z).append(enterRecord.getEnter_channel_name());
		if (enterRecord.getEnter_time() != null) {
			sbr.append(z).append(df.format(enterRecord.getEnter_time()));
		}
		
		infoLabelList.get(0).setText(title[0] + sbr.toString());
		
		// Row 1 shows the plate with a tag for how it was obtained, then plate colour, pass type,
		// car type, logo and car colour.
		sbr = new StringBuilder(128);
		
		enter_plate = enterRecord.getEnter_plate();
		v = "";
		v2 = "";
		// Plate source selects the tag: 0 recognition, 1 manual input, 2 manually modified (naming
		// the user if known), 3 ETC, 4 fuzzy match; null or any other value adds no tag. For 2 and
		// 4, v2 keeps the recognised plate or, failing that, the OBU plate for row 2.
		Integer enter_plate_source = enterRecord.getEnter_plate_source();
		if (enter_plate_source != null) {
			if (enter_plate_source == 0) {
				v = " [" + L.get("labelRecognition") + "]";
			} else if (enter_plate_source == 1) {
				v = " [" + L.get("labelManualInput") + "]";
			} else if (enter_plate_source == 2) {
				if (enterRecord.getEnter_plate_modify_user_name() != null
						&& enterRecord.getEnter_plate_modify_user_name().length() > 0) {
					v = "[" + enterRecord.getEnter_plate_modify_user_name() + " " + L.get("labelModified") + "]";
				} else {
					v = " [" + L.get("labelManualModify") + "]";
				}			
				String enter_reg_plate = enterRecord.getEnter_reg_plate();
				if (enter_reg_plate != null && enter_reg_plate.length() > 0) {
					v2 = L.get("labelRecognition") + " :" + enter_reg_plate;
					
				} else {
					String enter_obu_plate = enterRecord.getEnter_obu_plate();
					if (enter_obu_plate != null && enter_obu_plate.length() > 0) {
						v2 = "ETC:" + enter_obu_plate;
					}
				}
				
				// A modified plate with neither source still gets a fallback label, so row 2 is
				// never empty in that case.
				if (v2 == null || v2.length() == 0) {
					v2 = L.get("buttonPlateNumberPass");
				}
			} else if (enter_plate_source == 3) {
				v = "[ETC]";
			} else if (enter_plate_source == 4) {
				//模糊匹配
				v = "[" + L.get("labelFuzzyMatch") + "]";
				String enter_reg_plate = enterRecord.getEnter_reg_plate();
				if (enter_reg_plate != null && enter_reg_plate.length() > 0) {
					v2 = L.get("labelRecognition") + ": " + enter_reg_plate;
				} else {
					String enter_obu_plate = enterRecord.getEnter_obu_plate();
					if (enter_obu_plate != null && enter_obu_plate.length() > 0) {
						v2 = "ETC: " + enter_obu_plate;
					}
				}
			}
		}
		
		sbr.append(enter_plate).append(' ').append(v);
		if (enterRecord.getPlate_color() != null && enterRecord.getPlate_color().length() > 0) {
			sbr.append('[').append(enterRecord.getPlate_color()).append(']');
		}
		sbr.append(z).append(enterRecord.getPassport_type_name());
		
		sbr.append(z).append(enterRecord.getEnter_car_type_name());
		if (enterRecord.getCar_logo() != null && enterRecord.getCar_logo().length() > 0) {
			sbr.append(z).append(enterRecord.getCar_logo());
		}
		if (enterRecord.getCar_color() != null && enterRecord.getCar_color().length() > 0) {
			sbr.append(z).append(enterRecord.getCar_color());
		}
		
		infoLabelList.get(1).setText(title[1] + sbr.toString());
		
		// Row 2 collects these items separated by ", ": the alternate plate, the expiry date (pass
		// type 2) or balance (pass type 1), a pass-state warning and a repeat-entry notice.
		sbr = new StringBuilder(128);
	
		if (v2 != null && v2.length() > 0) {
			if (sbr.length() > 0) {
				sbr.append(z);
			}
			sbr.append(v2);
		}
		
		Integer pass_type = enterRecord.getPass_type();
		if (pass_type != null) {
			if (pass_type == 2) {
				Date enter_valid_date = enterRecord.getEnter_valid_date();
				if (enter_valid_date != null) {
					if (sbr.length() > 0) {
						sbr.append(z);
					}
					
					DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, 
							ServiceUtil.getServiceContext().getDateLocale());
					sbr.append(L.get("expiryDate") + ": ").append(df2.format(enter_valid_date));
				}
			} else if (pass_type == 1) {
				BigDecimal enter_balance = enterRecord.getEnter_balance();
				if (enter_balance != null) {
					if (sbr.length() > 0) {
						sbr.append(z);
					}
					
					sbr.append(L.get("balance") + ": ").append(enter_balance);
				}
			}
		}
		
		v = "";
		Integer pass_state_value = enterRecord.getPass_state_value();
		// Only states 1, 4, 6, 7 and 8 map to a warning; any other positive value adds nothing.
		if (pass_state_value != null && pass_state_value > 0) {
			if (pass_state_value == 6) {
				v = L.get("blacklistCar");
			} else if (pass_state_value == 7) {
				v = L.get("notEnabled");
			} else if (pass_state_value == 8) {
				v = L.get("disabled");
			} else if (pass_state_value == 4) {
				v = L.get("monthlyPassExpired");
			} else if (pass_state_value == 1) {
				v = L.get("noPermissionToEntry");
			}
		}
		
		if (v != null && v.length() > 0) {
			if (sbr.length() > 0) {
				sbr.append(z);
			}
			
			sbr.append(v);
		}
		
		if (enterRecord.getRecord_state() != null && enterRecord.getRecord_state() == 5) {
			//重复入场
			if (sbr.length() > 0) {
				sbr.append(z);
			}
			
			sbr.append(L.get("repeatEntryParkingArea"));
		}
		
		// Host name and duty user fill row 2 when it would otherwise be empty. Otherwise they are
		// appended to row 0, so they appear in exactly one row.
		if (sbr.length() == 0) {
			sbr.append(enterRecord.getEnter_host_name()).append(z).append(enterRecord.getEnter_duty_user_name());
		} else {
			String v1 = z + enterRecord.getEnter_host_name() + z + enterRecord.getEnter_duty_user_name();
			v1 = infoLabelList.get(0).getText() + v1;
			infoLabelList.get(0).setText(v1);
		}
		
		infoLabelList.get(2).setText(title[2] + sbr.toString());
		
		v = "";
		// The address is shown only next to an owner name; with no name, row 3 holds just its
		// title.
		if (enterRecord.getCar_owner_name() != null && enterRecord.getCar_owner_name().length() > 0) {
			v = enterRecord.getCar_owner_name();
			if (enterRecord.getCar_owner_addr() != null && enterRecord.getCar_owner_addr().length() > 0) {
				v += z + enterRecord.getCar_owner_addr();
			}
		}
		
		infoLabelList.get(3).setText(title[3] + v);
		
		// Rows 4 and 5 get their titles now, and the data is appended when the lookup finishes, so
		// the dialog opens without waiting on the database.
		if (isPresent) {
			infoLabelList.get(4).setText(title[4]);
			infoLabelList.get(5).setText(title[5]);
			// This runs on the shared work pool. Both queries match the record on passport number,
			// medium type and enter time.
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

				@Override
				public void run() {
					try {
						CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
						ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
						
						SearchParam sk = new SearchParam()
						.addEQ("passport_number", enterRecord.getPassport_number())
						.addEQ("medium_type", enterRecord.getMedium_type())
						.addEQ("enter_time", enterRecord.getEnter_time());
						sk.setOrder_by("discount_time");
						List<CarparkPassDiscount> discountList = commonDaoService.selectList(sk, CarparkPassDiscount.class, null);
						StringBuilder discountInfo =  new StringBuilder();
						if (discountList != null && !discountList.isEmpty()) {
							
							DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, 
									ServiceUtil.getServiceContext().getDateLocale());
							for (CarparkPassDiscount m : discountList) {
								if (discountInfo.length() > 0) {
									discountInfo.append("; ");
								}
								
								discountInfo.append(m.getDiscount_project_name());
								String v = m.getDiscount_value_des();
								
								// A discount with no stored description gets one computed from its
								// method and value, which is also written back onto that list
								// item.
								if ((v == null || v.length() == 0)  && m.getDiscount_method() != null && m.getDiscount_value() != null) {
									v = appService.getDiscountValueDes(m.getDiscount_method(), m.getDiscount_value());
									m.setDiscount_value_des(v);
								}
								
								if (v != null && v.length() > 0) {
									discountInfo.append('[').append(v).append(']');
								}
								
								if (m.getDiscount_time() != null) {
									// Each discount reads "name[desc], time", and entries are
									// joined by "; ".
									discountInfo.append(',').append(' ').append(df.format(m.getDiscount_time()));
								}
							}
						}
						
						SearchParam param =
						new SearchParam()
						.addEQ("passport_number", enterRecord.getPassport_number())
						.addEQ("medium_type", enterRecord.getMedium_type())
						.addEQ("enter_time", enterRecord.getEnter_time());
						param.setOrder_by("paid_time ASC");
						
						List<CarparkPassSelfPay> selfPayList = commonDaoService.selectList(param, CarparkPassSelfPay.class, null);
						
						StringBuilder selfPayInfo = new StringBuilder();
						
						if (selfPayList != null && !selfPayList.isEmpty()) {
							DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, 
									ServiceUtil.getServiceContext().getDateLocale());
							for (CarparkPassSelfPay p1 : selfPayList) {
								if (selfPayInfo.length() > 0) {
									selfPayInfo.append("; ");
								}
								
								// The payment method label comes from the cached pay-method map.
								// An unknown method leaves out the label and shows only the
								// amount.
								String paMdes = ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(p1.getPaid_method());
								if (paMdes != null) {
									selfPayInfo.append(paMdes).append(": ");
								}
								
								selfPayInfo.append(ServiceUtil.getMoneyStr(p1.getPaid_amount()));
								
								if (p1.getPaid_time() != null) {
									selfPayInfo.append(", ").append(df.format(p1.getPaid_time()));
								}
								
							}
						}
						
						// Labels are only touched on the Swing event thread, so results are handed
						// over with invokeLater. Nothing is scheduled when both lists are empty.
						if (discountInfo.length() > 0 || selfPayInfo.length() > 0) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (discountInfo.length() > 0) {
										// The lookup text is appended after the row's current
										// text, so the title set earlier stays in front.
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
						// A query failure is only logged, which leaves rows 4 and 5 showing just
						// their titles.
						GuiLog.getLog().warn("", ex);
					}
					
				}
				
			});
			
			
		}
		
	}
	
	/**
	 * Only the Escape command is handled, and it disposes the dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if ("vk_esc".equals(cmd)) {
			dispose();
			
			
		} 
		
	}
}
