/*
 * Builds a detail dialog for one car park pass record, showing entry and exit pictures above a
 * grid of text rows with times, channels, plates, exception state, vehicle data and, for level-1
 * areas, charge, discount and payment details. The static showDialog method creates the dialog
 * against the owner window, stores the record and a reference screen size, then calls init; init0
 * wires the Esc key and delegates to init1, which lays everything out with XYLayout using sizes
 * scaled from that reference size. Most row text comes from private builder methods that read the
 * record, and some of them also set tooltips or change a plate label's text. When a record has
 * several discounts or in-area payments, setMutiInfo queries them on a worker thread and fills the
 * waiting labels later on the Swing event thread.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.awt.Color;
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
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * 出场记录详情对话框
 */
@SuppressWarnings("nls")
public class ExitRecordDetailDialog extends MacDialog implements ActionListener {

	private static final long serialVersionUID = 5944188282441526085L;

	/**
	 * Reference screen size that every pixel measure is scaled from. Must be set before init runs,
	 * because getTitileBarHeight and init1 dereference it.
	 */
	private Dimension mainSize;
	
	/**
	 * Pass record whose fields fill every picture and text row; set by showDialog before init and
	 * read by every builder method.
	 */
	private CarparkPassRecord record;
	
	/**
	 * One label per picture slot, in order: entry, exit, then certificate when present; indexes 0
	 * to 2 are used directly by the loader calls.
	 */
	private List<JLabel> picLabels;
	
	/**
	 * Chooses the constructor that matches the owner window type, so a modal dialog blocks the
	 * right parent. mainSize and record are assigned before init is called, because the title bar
	 * height and layout code read both and would throw on null. A null component, or a component
	 * with no window, gives an ownerless dialog.
	 */
	public static ExitRecordDetailDialog showDialog(CarparkPassRecord record,Component c,Dimension size,Dimension mainSize,boolean modal){
		Window rootWidnow = null;
		ExitRecordDetailDialog dilog;
		if(c == null){
			dilog = new ExitRecordDetailDialog();
		}else{
			Window w = SwingUtil.getWindowForComponent(c);
			if(w instanceof Frame){
				dilog = new ExitRecordDetailDialog((Frame)w, "", modal);
			}else if(w instanceof Dialog){
				dilog = new ExitRecordDetailDialog((Dialog)w, "", modal);
			}else if(w instanceof Window){
				dilog = new ExitRecordDetailDialog((Window)w, "", modal);
			}else{
				dilog = new ExitRecordDetailDialog();
			}
			rootWidnow = w;
		}
		dilog.mainSize = mainSize;
		dilog.record = record;
		dilog.init(size,rootWidnow);
		dilog.setVisible(true);
		return dilog;
	}
	
	public ExitRecordDetailDialog() {
		super();
	}

	public ExitRecordDetailDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public ExitRecordDetailDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public ExitRecordDetailDialog(Window owner, String title, boolean modal) {
		super(owner, title, modal);
	}
	
	/**
	 * Scales the title bar to 30 pixels per 900 of reference height; for example a height of 768
	 * gives round(25.6) = 26.
	 */
	@Override
	public int getTitileBarHeight() {
		return (int)Math.round(mainSize.getHeight() * 30D/900D);
	}

	@Override
	protected void init0(JPanel body,Dimension panelSize,Component parentComponent) {
		// Any Throwable during setup is only logged, so a failure leaves a partly built dialog
		// open instead of propagating to the caller.
		try{
			showCloseButton(getTitileBarHeight());
			// The "vk_esc" command string must match the check in actionPerformed, which disposes
			// the dialog on Esc.
			rootPanel.registerKeyboardAction(this, "vk_esc", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			init1(body, panelSize);
		}catch(Throwable ex){
			GuiLog.getLog().warn(ex.getMessage(), ex);
		}
	}

	/**
	 * Lays out the body top to bottom with one running x/y cursor: picture slots with captions, a
	 * grey separator line, then rows of labels. Rows are three columns wide except the vehicle row
	 * and the level-1 charge rows, which span the full width.
	 */
	protected void init1(JPanel body,Dimension panelSize) {
		body.setLayout(new XYLayout());
		
		// Two slots always exist, for the entry and exit pictures; a non-empty certificate picture
		// adds a third.
		final int picSize;
		{
			int v = 2;
			if(record.getCertificate_pic() != null && record.getCertificate_pic().length() > 0){
				v++;
			}
			picSize = v;
		}
		
		// Vertical sizes are scaled against a 768-pixel reference height; marginLeft reuses the
		// same value so gaps match on both axes.
		final int marginTop = (int)Math.round(mainSize.getHeight() * 5D/768D);
		final int picHeight = (int)Math.round(mainSize.getHeight() * 220D/768D);
		final int marginLeft = marginTop;
		// Splits the width into picSize slots with picSize + 1 gaps. For example, width 1000 with
		// 3 slots and a margin of 5 gives (1000 - 4*5)/3 = 326.
		final int picWidth = (panelSize.width - (picSize + 1) * marginLeft)/picSize;
		final int fontSize = (int)Math.round(mainSize.getHeight() * 13D/768D);
		final Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),Font.PLAIN,fontSize);
		final int picInfoLabelHeight = (int)Math.round(mainSize.getHeight() * 20D/768D);
		
		picLabels = new ArrayList<JLabel>(picSize);
		int x,y,w,h;
		x = marginLeft;
		y = marginTop;
		w = picWidth;
		h = picHeight;
		// One shared size object passed to every picture load, so all slots render at the same
		// dimensions.
		final Dimension picSS = new Dimension(w, h);
		
		// Each slot gets a picture label plus a centred caption directly below it; x advances by
		// one slot width plus one margin.
		for(int i = 0;i < picSize;i++){
			JLabel picLabel = new JLabel();
			picLabels.add(picLabel);
			body.add(picLabel,new XYConstraints(x, y, w, h));
			
			JLabel infoLabel = new JLabel();
			infoLabel.setFont(font);
			infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
			body.add(infoLabel,new XYConstraints(x, y + h, w, picInfoLabelHeight));
			
			if(i == 0){
				infoLabel.setText("入场图片");
			}else if(i == 1){
				infoLabel.setText("出场图片");
			}else if(i == 2){
				infoLabel.setText("证件抓拍图片");
			}
			x += marginLeft + w;
		}
		
		// The entry and exit loads pass both the car picture and the plate picture. The
		// certificate slot uses the exit host number and no plate picture, and is loaded only when
		// the third slot was created.
		PicLoadUtil.loadPic(picLabels.get(0), record.getEnter_host_no(), record.getEnter_car_pic(),
				picSS, record.getEnter_plate_pic(), mainSize, false);
		PicLoadUtil.loadPic(picLabels.get(1), record.getExit_host_no(), record.getExit_car_pic(), picSS,
				record.getExit_plate_pic(), mainSize, false);
		if(picSize == 3){
			PicLoadUtil.loadPic(picLabels.get(2), record.getExit_host_no(), record.getCertificate_pic(), picSS,
					null, mainSize, false);
		}
		
		// Moves the cursor below the captions, then adds a one-pixel-scaled separator line
		// spanning the width between the two margins.
		y += h + picInfoLabelHeight;
		final int linemarginTop = (int)Math.round(mainSize.getHeight() * 5D/768D);
		final int lineHeight = (int)Math.round(mainSize.getHeight() * 1D/768D);
		JPanel linePanel = new JPanel();
		linePanel.setBackground(Color.decode("#C0C0C0"));
		x = marginLeft;
		y += linemarginTop;
		w = panelSize.width - marginLeft - marginLeft;
		h = lineHeight;
		body.add(linePanel,new XYConstraints(x, y, w, h));
		
		//具体信息
		y += h;
		final int infoMarginTop = (int)Math.round(mainSize.getHeight() * 10D/768D);
		final int infoMarginBottom = (int)Math.round(mainSize.getHeight() * 15D/768D);
		// Height left for the text rows after the pictures, line and margins; it is shared equally
		// among infoCount rows.
		final int infoTotalHegiht = panelSize.height - y - infoMarginTop - infoMarginBottom;
		final int infoMarginLeft = (int)Math.round(mainSize.getWidth() * 15D/1024D);
		final int infoMarginRight = (int)Math.round(mainSize.getWidth() * 15D/1024D);
		final int infoWidth = panelSize.width - infoMarginLeft - infoMarginRight;
		// Base row count, plus one for each optional level-1 row (paid amount, period
		// accumulation, discounts). For example, 300 pixels of remaining height with all three
		// extras gives 300/10 = 30 pixels per row.
		int infoCount = 7;
		if(record.getArea_level() != null && record.getArea_level() == 1){
			if(record.getAlready_paid() != null && record.getAlready_paid().doubleValue() > 0){
				infoCount ++;
			}
			if(record.getPeriod_multi_start() != null && record.getNext_period_multi_cur() != null){
				infoCount ++;
			}
			if(record.getDiscount_times() != null && record.getDiscount_times() > 0){
				infoCount ++;
			}
		}
		final int avgHeight = infoTotalHegiht/infoCount;
		
		x = infoMarginLeft;
		y += infoMarginTop;
		w = infoWidth;
		h = avgHeight;
		// Three equal columns; full-width rows later reset w to infoWidth.
		int avgWidth  = infoWidth/3;
		w = avgWidth;
		
		JLabel label = new JLabel("入场通道："+(record.getEnter_channel_name() == null?"":record.getEnter_channel_name()));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		x += w;
		
		label = new JLabel("入场值班员："+(record.getEnter_duty_user_name() == null?"":record.getEnter_duty_user_name()));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		x += w;
		
		label = new JLabel("入场岗亭/电脑："+(record.getEnter_host_name() == null?"":record.getEnter_host_name()));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		
		// Shared formatter for the entry and exit times, which show seconds; the other builders
		// format to the minute.
		final SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
		
		y += h;
		x = infoMarginLeft;
		final JLabel enterPlateLabel = 
				new JLabel("入场车牌："+(record.getEnter_plate() == null?"":record.getEnter_plate()));
		enterPlateLabel.setFont(font);
		body.add(enterPlateLabel,new XYConstraints(x, y, w, h));
		x += w;
		
		label = new JLabel("入场时间："
				+(record.getEnter_time() == null?"":df.format(record.getEnter_time())));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		x += w;
		
		// Called only after enterPlateLabel exists, because for some plate sources it appends a
		// marker to that label's text.
		label = new JLabel(getEnterPassInfo(enterPlateLabel));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		
		y += h;
		x = infoMarginLeft;
		label = new JLabel("出场通道："+(record.getExit_channel_name() == null?"":record.getExit_channel_name()));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		x += w;
		
		label = new JLabel("出场值班员："+(record.getExit_duty_user_name() == null?"":record.getExit_duty_user_name()));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		x += w;
		
		label = new JLabel("出场岗亭/电脑："+(record.getExit_host_name() == null?"":record.getExit_host_name()));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		
		y += h;
		x = infoMarginLeft;
		final JLabel exitPlateLabel = 
				new JLabel("出场车牌："+(record.getExit_plate() == null?"":record.getExit_plate()));
		exitPlateLabel.setFont(font);
		body.add(exitPlateLabel,new XYConstraints(x, y, w, h));
		x += w;
		
		label = new JLabel("出场时间："
				+(record.getExit_time() == null?"":df.format(record.getExit_time())));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		x += w;
		
		// Same ordering need as the entry row: getExitPassInfo may rewrite exitPlateLabel's text.
		label = new JLabel(getExitPassInfo(exitPlateLabel));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		
		y += h;
		x = infoMarginLeft;
		label = new JLabel("通行场区："+(record.getArea_name() == null?"":record.getArea_name()));
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		x += w;
		
		label = new JLabel("停车时长："+getParkingTimeLen());
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		x += w;
		
		label = new JLabel(getExceptionInfo());
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		
		y += h;
		x = infoMarginLeft;
		w = infoWidth;
		label = new JLabel(getCarInfo());
		label.setFont(font);
		body.add(label,new XYConstraints(x, y, w, h));
		
		// Charge, period and discount rows exist only for level-1 areas; a null area level shows
		// none of them.
		if(record.getArea_level() != null && record.getArea_level() == 1){
			y += h;
			x = infoMarginLeft;
			w = infoWidth;
			label = new JLabel();
			// The label is passed in so the builder can attach a tooltip to it before the text is
			// set.
			label.setText(getChageInfo(label));
			label.setFont(font);
			body.add(label,new XYConstraints(x, y, w, h));
			
			if(record.getPeriod_multi_start() != null && record.getNext_period_multi_cur() != null){
				y += h;
				x = infoMarginLeft;
				w = infoWidth;
				label = new JLabel();
				label.setText(getPeriodChageInfo(label));
				label.setFont(font);
				body.add(label,new XYConstraints(x, y, w, h));
			}
			
			// These stay null unless a row needs a list loaded in the background; a non-null label
			// is added empty and filled later by setMutiInfo.
			JLabel setMutiDiscountLabel = null;
			JLabel setMutiSelfPayLabel = null;
			if(record.getDiscount_times() != null && record.getDiscount_times() > 0){
				y += h;
				x = infoMarginLeft;
				w = infoWidth;
				label = new JLabel();
				label.setFont(font);
				body.add(label,new XYConstraints(x, y, w, h));
				
				// With exactly one discount, the record's own discount fields are enough; with
				// more, the full list must be queried.
				if(record.getDiscount_times() == 1){
					label.setText(getDicountInfo(label));
				}else{
					setMutiDiscountLabel = label;
				}
			}
			if(record.getAlready_paid() != null && record.getAlready_paid().doubleValue() > 0){
				y += h;
				x = infoMarginLeft;
				w = infoWidth;
				label = new JLabel();
				label.setFont(font);
				body.add(label,new XYConstraints(x, y, w, h));
				// Only an explicit count of 1 uses the record's own payment fields; a null or
				// larger count goes to the background query.
				if(record.getAlready_paid_times() != null && record.getAlready_paid_times() == 1){
					label.setText(getSelfPayInfo(label));
				}else{
					setMutiSelfPayLabel = label;
				}
			}
			// Called even when both labels are null; setMutiInfo returns at once in that case.
			setMutiInfo(setMutiDiscountLabel,setMutiSelfPayLabel);
		}
	}
	
	/**
	 * Fills the multi-entry labels without blocking the Swing thread. It returns early when no
	 * label is waiting, or when the enter time or passport number is missing, since every query is
	 * keyed on them; the labels then stay blank.
	 */
	private void setMutiInfo(final JLabel setMutiDiscountLabel,final JLabel setMutiSelfPayLabel){
		if(setMutiDiscountLabel == null && setMutiSelfPayLabel == null) return;
		if(record.getEnter_time() == null || record.getPassport_number() == null
				|| record.getPassport_number().length() == 0) return;
		
		// Database work runs on the shared worker pool; labels are touched only later, through
		// invokeLater.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					List<CarparkDiscountRecord> discouList0 = null;
					List<CarparkTransaction> transactionList0 = null;
					CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					Integer projectId = ServiceUtil.getServiceContext().getProjectId();
					Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
					if(setMutiDiscountLabel != null){
						// Minutes from a fixed calendar base (in the default time zone) to this
						// record's entry time; the first query compares discount_value against
						// this number.
						Calendar cl = Calendar.getInstance();
						cl.set(2018, 0, 1, 0, 0, 0);
						cl.set(Calendar.MILLISECOND, 0);
						int minute = (int)TimeUnit.MILLISECONDS.toMinutes(
								record.getEnter_time().getTime() - cl.getTimeInMillis());
						// First query: discount records for this passport in this project and car
						// park, with an earlier enter time, discount method 3 and discount value
						// above the computed minute count, ordered by discount time.
						SearchParam sp = new SearchParam()
								.addEQ("project_id", projectId)
								.addEQ("carpark_id", carparkId)
								.addEQ("passport_number",record.getPassport_number())
								.addLT("enter_time",record.getEnter_time())
								.addEQ("discount_method",3)
								.addGT("discount_value",minute)
								;
						sp.setOrerbySql("discount_time");
						if(record.getMedium_type() != null){
							sp.addEQ("medium_type", record.getMedium_type());
						}
						
						discouList0 = daoService
								.selectList(sp, CarparkDiscountRecord.class, null);
						
						// Second query: discount records tied to exactly this entry time, again
						// ordered by discount time.
						sp = new SearchParam();
						sp.addEQ("passport_number", record.getPassport_number());
						if(record.getMedium_type() != null){
							sp.addEQ("medium_type", record.getMedium_type());
						}
						sp.addEQ("enter_time", record.getEnter_time())
						.addEQ("project_id", projectId)
						.addEQ("carpark_id", carparkId)
						;
						sp.setOrerbySql("discount_time");
						List<CarparkDiscountRecord> l = daoService
								.selectList(sp, CarparkDiscountRecord.class, null);
						// Results of the second query go after those of the first, so the display
						// lists the earlier-entry records first and this entry's own discounts
						// last.
						if(l != null && !l.isEmpty()){
							if(discouList0 != null && !discouList0.isEmpty()){
								discouList0.addAll(l);
							}else{
								discouList0 = l;
							}
						}
					}
					
					if(setMutiSelfPayLabel != null){
						SearchParam sp = new SearchParam();
						sp.addEQ("passport_number",record.getPassport_number());
						if(record.getMedium_type() != null){
							sp.addEQ("medium_type", record.getMedium_type());
						}
						// In-area payments are matched on passport, entry time, project and car
						// park, limited to service type 0 and ordered by transaction time.
						sp.addEQ("enter_time", record.getEnter_time())
						.addEQ("project_id", projectId)
						.addEQ("carpark_id", carparkId)
						;
						sp.addEQ("service_type",0);
						sp.setOrerbySql("tran_time");
						transactionList0 = daoService.selectList(sp, 
								CarparkTransaction.class, null);
					}
					
					// Final copies so the event-thread runnable can read the lists; either may be
					// null, and the setters then leave their labels untouched.
					final List<CarparkDiscountRecord> discouList = discouList0;
					final List<CarparkTransaction> transactionList = transactionList0;
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							setDiscountList(setMutiDiscountLabel, discouList);
							setSelfPayList(setMutiSelfPayLabel, transactionList);
						}
					});
				} catch (Exception ex) {
					// A query failure is only logged, and the labels keep their empty text.
					GuiLog.getLog().warn(ex.getMessage(),ex);
				}
			}
		});
	}
	
	/**
	 * Joins each discount as a bracketed entry, separated by '、'. Each entry holds the project
	 * name, an optional value description and optional source and time parts. The tooltip replaces
	 * each separator with an HTML line break, so each entry appears on its own line.
	 */
	private void setDiscountList(final JLabel label,final List<CarparkDiscountRecord> discountList){
		if(label != null && discountList != null && !discountList.isEmpty()){
			StringBuilder sbr = new StringBuilder(128);
			final char z = '，';
			final char x = '、';
			for(CarparkDiscountRecord d : discountList){
				if(sbr.length() > 0){
					sbr.append(x);
				}
				sbr.append('[');
				sbr.append(d.getDiscount_project_name());
				if(d.getDiscount_method() != null && d.getDiscount_value() != null){
					ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
					sbr.append('(').append(appService
							.getDiscountValueDes(d.getDiscount_method(), d.getDiscount_value())).append(')');
				}
				if(d.getDiscount_merchant_no() != null && d.getDiscount_merchant_no().length() > 0){
					// A merchant number of "0" with the car park management name marks a discount
					// from the car park itself. Its source picks the wording: 1 adds the time, 0
					// adds no time, and any other value adds the time. A null source shows only
					// the management name.
					if("0".equals(d.getDiscount_merchant_no()) && "车场管理".equals(d.getDiscount_merchant_name())){
						if(d.getDiscount_source() != null){
							if(d.getDiscount_source() == 1){
								sbr.append(z).append("管理处打折");
								if(d.getDiscount_time() != null){
									sbr.append(z).append(new SimpleDateFormat("yy/MM/dd HH:mm").format(d.getDiscount_time()));
								}
							}else if(d.getDiscount_source() == 0){
								sbr.append(z).append("离场岗亭处打折");
							}else{
								sbr.append(z).append("管理员云端打折");
								if(d.getDiscount_time() != null){
									sbr.append(z).append(new SimpleDateFormat("yy/MM/dd HH:mm").format(d.getDiscount_time()));
								}
							}
						}else{
							sbr.append(z).append("车场管理");
						}
					}else{
						// Any other merchant shows the merchant name followed by the discount
						// word, plus the time when present.
						sbr.append(z).append(d.getDiscount_merchant_name()).append("打折");
						if(d.getDiscount_time() != null){
							sbr.append(z).append(new SimpleDateFormat("yy/MM/dd HH:mm").format(d.getDiscount_time()));
						}
					}
				}
				sbr.append(']');
			}
			String v = sbr.toString();
			String tooTip = v.replaceAll(String.valueOf(x), "<br>");
			label.setToolTipText("<html>折扣明细："+"<br>"+tooTip+"</html>");
			label.setText("折扣明细："+v);
		}
	}
	
	/**
	 * Joins in-area payment transactions into bracketed entries. Each entry shows the amount under
	 * the mapped pay method name, then the mapped scene, charge organisation and time when
	 * present. The text and tooltip are built the same way as the discount list.
	 */
	private void setSelfPayList(final JLabel label,final List<CarparkTransaction> transactionList){
		if(label != null && transactionList != null && !transactionList.isEmpty()){
			StringBuilder sbr = new StringBuilder(128);
			final char z = '，';
			final char x = '、';
			for(CarparkTransaction t : transactionList){
				// Transactions with pay method 0 or 1 in pay scene 0 are left out of the list
				// entirely.
				if(
						(t.getPay_method() == 0 && t.getPay_scene() == 0)
						||
						(t.getPay_method() == 1 && t.getPay_scene() == 0)
						){
					continue;
				}
				if(sbr.length() > 0){
					sbr.append(x);
				}
				sbr.append('[');
				String payMethod = ServiceUtil.getServiceContext().getDBConfigCache()
						.getPayMethodMap().get(t.getPay_method());
				String payScene = ServiceUtil.getServiceContext().getDBConfigCache()
						.getPaySceneMap().get(t.getPay_scene());
				String payOrg = ServiceUtil.getServiceContext().getDBConfigCache()
						.getChargeOrgMap().get(t.getCharge_org());
				sbr.append(payMethod).append('：').append(t.getTran_money());
				if(payScene != null && payScene.length() > 0){
					sbr.append(z).append(payScene);
				}
				if(payOrg != null && payOrg.length() > 0){
					sbr.append(z).append(payOrg);
				}
				if(t.getTran_time() != null){
					sbr.append(z).append(new SimpleDateFormat("yy/MM/dd HH:mm").format(t.getTran_time()));
				}
				sbr.append(']');
			}
			String v = sbr.toString();
			String tooTip = v.replaceAll(String.valueOf(x), "<br>");
			label.setToolTipText("<html>场内已支付明细："+"<br>"+tooTip+"</html>");
			label.setText("场内已支付明细："+v);
		}
	}
	
	/**
	 * Single-payment version of the self-pay text, built from the record's already_paid fields in
	 * the same bracketed format as one list entry.
	 */
	private String getSelfPayInfo(JLabel label){
		StringBuilder sbr = new StringBuilder(128);
		final char z = '，';
		sbr.append("场内已支付明细：").append('[');
		String payMethod = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPayMethodMap().get(record.getAlready_paid_method());
		String payScene = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPaySceneMap().get(record.getAlready_paid_scene());
		String payOrg = ServiceUtil.getServiceContext().getDBConfigCache()
				.getChargeOrgMap().get(record.getAlready_paid_charge_org());
		sbr.append(payMethod).append('：').append(record.getAlready_paid());
		if(payScene != null && payScene.length() > 0){
			sbr.append(z).append(payScene);
		}
		if(payOrg != null && payOrg.length() > 0){
			sbr.append(z).append(payOrg);
		}
		if(record.getAlready_paid_time() != null){
			sbr.append(z).append(new SimpleDateFormat("yy/MM/dd HH:mm").format(record.getAlready_paid_time()));
		}
		sbr.append(']');
		return sbr.toString();
	}
	
	/**
	 * Single-discount version of the discount text, built from the record's own discount fields;
	 * it uses the same source rules as setDiscountList.
	 */
	private String getDicountInfo(JLabel label){
		StringBuilder sbr = new StringBuilder(128);
		final char z = '，';
		sbr.append("折扣明细：").append('[');
		sbr.append(record.getDiscount_project_name());
		if(record.getDiscount_method() != null && record.getDiscount_value() != null){
			ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
			sbr.append('(').append(appService
					.getDiscountValueDes(record.getDiscount_method(), record.getDiscount_value())).append(')');
		}
		if(record.getDiscount_merchant_no() != null && record.getDiscount_merchant_no().length() > 0){
			if("0".equals(record.getDiscount_merchant_no()) && "车场管理".equals(record.getDiscount_merchant_name())){
				if(record.getDiscount_source() != null){
					if(record.getDiscount_source() == 1){
						sbr.append(z).append("管理处打折");
						if(record.getDiscount_time() != null){
							sbr.append(z).append(new SimpleDateFormat("yy/MM/dd HH:mm").format(record.getDiscount_time()));
						}
					}else if(record.getDiscount_source() == 0){
						sbr.append(z).append("离场岗亭处打折");
					}else{
						sbr.append(z).append("管理员云端打折");
						if(record.getDiscount_time() != null){
							sbr.append(z).append(new SimpleDateFormat("yy/MM/dd HH:mm").format(record.getDiscount_time()));
						}
					}
				}else{
					sbr.append(z).append("车场管理");
				}
			}else{
				String vd = record.getDiscount_merchant_name();
				// A null merchant name is replaced with an empty string, so only the discount word
				// is shown.
				if(vd == null) vd = "";
				sbr.append(z).append(vd).append("打折");
				if(record.getDiscount_time() != null){
					sbr.append(z).append(new SimpleDateFormat("yy/MM/dd HH:mm").format(record.getDiscount_time()));
				}
			}
		}
		sbr.append(']');
		return sbr.toString();
	}
	
	/**
	 * Returns null unless both the current and the next period start are present. Equal start
	 * times mean the stay stayed within one period, so the row shows the running total and this
	 * exit's free amount. Different start times mean a new period began, so it shows the free
	 * amount, the new start and the new period's total. Missing amounts print as
	 * Constants.MONEY_ZERO.
	 */
	private String getPeriodChageInfo(JLabel label){
		if(record.getPeriod_multi_start() == null || record.getNext_period_multi_start() == null){
			return null;
		}
		StringBuilder sbr = new StringBuilder(128);
		final char z = '、';
		SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm");
		sbr.append("周期开始：").append(df.format(record.getPeriod_multi_start()));
		sbr.append(z).append("之前已收：")
		.append(record.getPeriod_multi_received() == null?Constants.MONEY_ZERO:record.getPeriod_multi_received());
		if(record.getPeriod_multi_start().getTime() != record.getNext_period_multi_start().getTime()){
			//换周期了
			sbr.append(z).append("本次优惠：")
			.append(record.getPeriod_multi_free() == null?Constants.MONEY_ZERO:record.getPeriod_multi_free());
			sbr.append(z).append("新周期开始：")
			.append(df.format(record.getNext_period_multi_start()));
			sbr.append(z).append("新周期累计：")
			.append(record.getNext_period_multi_cur() == null?Constants.MONEY_ZERO:record.getNext_period_multi_cur());
		}else{
			sbr.append(z).append("本次累计：")
			.append(record.getNext_period_multi_cur() == null?Constants.MONEY_ZERO:record.getNext_period_multi_cur());
			sbr.append(z).append("本次优惠：")
			.append(record.getPeriod_multi_free() == null?Constants.MONEY_ZERO:record.getPeriod_multi_free());
		}
		String v = sbr.toString();
		// The tooltip repeats the row with each '、' turned into a line break, under a heading for
		// period accumulation details.
		String tooTip = v.replaceAll(String.valueOf(z), "<br>");
		label.setToolTipText("<html>周期内多次出入累计计费明细："+"<br>"+tooTip+"</html>");
		return v;
	}
	
	/**
	 * When GUI fees are disabled, returns an empty row and clears any tooltip. Otherwise it lists
	 * the amount due, then the period and discount reductions, then the actual payments.
	 */
	private String getChageInfo(JLabel label){
		if(ServiceUtil.isEnableGuiFee()){
			StringBuilder sbr = new StringBuilder(128);
			final char z = '、';
			sbr.append("出场应收：");
			BigDecimal should = record.getExit_should_charge();
			if(should == null) should = Constants.MONEY_ZERO;
			sbr.append(should);
			BigDecimal f = record.getPeriod_multi_free();
			// A positive period discount is shown as is; otherwise the item shows 0.00 only when
			// period accumulation data exists.
			if(f != null && f.doubleValue() > 0){
				sbr.append(z).append("周期优惠：").append(f);
			}else if(record.getPeriod_multi_start() != null 
					&& record.getNext_period_multi_cur() != null){
				sbr.append(z).append("周期优惠：").append("0.00");
			}
			if(record.getDiscount_money() != null && record.getDiscount_money().doubleValue() > 0){
				sbr.append(z).append("折扣减免：").append(record.getDiscount_money());
			}
			// Tracks whether any real payment (in-area paid, exit cash or exit deduction) was
			// listed; if none was, the row states a received amount of 0.00.
			boolean ax = false;
			if(record.getAlready_paid() != null && record.getAlready_paid().doubleValue() > 0){
				sbr.append(z).append("场内已付：").append(record.getAlready_paid());
				ax = true;
			}
			if(record.getCash_pay() != null && record.getCash_pay().doubleValue() > 0){
				sbr.append(z).append("出口现金：").append(record.getCash_pay());
				ax = true;
			}
			if(record.getDeduct_money() != null && record.getDeduct_money().doubleValue() > 0){
				sbr.append(z).append("出口扣费：").append(record.getDeduct_money());
				ax = true;
			}
			if(!ax){
				sbr.append(z).append("实收金额：").append("0.00");
			}
			if(record.getEnter_time() != null){
				if(record.getExit_fee_time_length() != null){
					ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
					sbr.append("；").append("计费时长：");
					sbr.append(appService.getTimeLenDes(record.getExit_fee_time_length()));
					// The fee start is shown only when it differs from the entry time, with the
					// borrowed plate in brackets when one is recorded.
					if(record.getExit_fee_start_time() != null 
							&& record.getExit_fee_start_time().getTime()!= record.getEnter_time().getTime()){
						sbr.append(z).append("计费开始：").append(new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(record.getExit_fee_start_time()));
						if(record.getTake_plate_number() != null && record.getTake_plate_number().length() > 0){
							sbr.append("(").append(record.getTake_plate_number()).append(")");
						}
					}
				}
				// The tooltip explains that billing started from another plate's entry time, which
				// occupied the temporary parking space; it is set only when both that plate and
				// its entry time exist.
				if((record.getTake_plate_number() != null && record.getTake_plate_number().length() > 0) 
						&& record.getTake_enter_time() != null){
					StringBuilder b1 = new StringBuilder(128);
					b1.append("从车牌【").append(record.getTake_plate_number());
					b1.append("】的入场时间【").append(new SimpleDateFormat("yy/MM/dd HH:mm").format(record.getTake_enter_time()));
					b1.append("】开始占用临停车位，并开始计费。");
					label.setToolTipText(b1.toString());
				}
			}
			
			return sbr.toString();
		}else{
			label.setToolTipText(null);
			return "";
		}
	}
	
	/**
	 * Starts with the pass type name, which is appended even when null. Optional parts then
	 * follow, separated by '、': car type, plate colour, exit validity date, balance for pass type
	 * 1, a status word, the owner, the car colour and logo, and the exit remark.
	 */
	private String getCarInfo(){
		StringBuilder sbr = new StringBuilder(128);
		final char z = '、';
		sbr.append("车辆信息：");
		sbr.append(record.getPassport_type_name());
		if(record.getExit_car_type_name() != null && record.getExit_car_type_name().length() > 0){
			sbr.append(z).append(record.getExit_car_type_name());
		}
		if(record.getPlate_color() != null && record.getPlate_color().length() > 0){
			sbr.append(z).append(record.getPlate_color()).append("牌车");
		}
		if(record.getExit_valid_date() != null){
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			sbr.append(z).append("出场有效期：").append(df.format(record.getExit_valid_date()));
		}
		if(record.getPass_type() != null && record.getPass_type() == 1 
				&& record.getExit_balance() != null){
			sbr.append(z).append("出场时余额：").append(record.getExit_balance());
		}
		
		// Owner name and address pass through the sensitive-info filter before display, so the
		// shown values may be masked.
		String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo()
				.getGuiSensitiveValue("car_owner_name", record.getCar_owner_name());
		String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo()
				.getGuiSensitiveValue("address", record.getCar_owner_addr());
		String v = "";
		Integer pass_state_value = record.getPass_state_value();
		// Only the listed state values (6, 7, 8, 4, 1, 9) add a status word; others add nothing.
		if(pass_state_value != null && pass_state_value > 0){
			if(pass_state_value == 6){
				v = "黑名单车";
			}else if(pass_state_value == 7){
				v = "未启用";
			}else if(pass_state_value == 8){
				v = "已停用";
			}else if(pass_state_value == 4){
				v = "已过期";
			}else if(pass_state_value == 1){
				v = "无权限";
			}else if(pass_state_value == 9){
				v = "匹配上一入场记录";
			}
		}
		if(v != null && v.length() > 0){
			sbr.append(z);
			sbr.append(v);
		}
		if(car_owner_name != null && car_owner_name.length() > 0){
			sbr.append(z);
			sbr.append("车主：").append(car_owner_name);
			if(car_owner_addr != null && car_owner_addr.length() > 0){
				sbr.append('[').append(car_owner_addr).append(']');
			}
		}
		if(record.getCar_color() != null && record.getCar_color().length() > 0){
			sbr.append(z);
			// Adds the colour suffix only when the stored colour lacks it, so a colour is never
			// shown with the suffix twice.
			if(!record.getCar_color().endsWith("色")){
				sbr.append(record.getCar_color() + "色");
			}else{
				sbr.append(record.getCar_color());
			}
		}
		// The logo joins the colour directly with no separator; a separator is added only when
		// there is no colour before it.
		if(record.getCar_logo() != null && record.getCar_logo().length() > 0){
			if(record.getCar_color() == null || record.getCar_color().length() == 0){
				sbr.append(z);
			}
			sbr.append(record.getCar_logo());
		}
		
		if(record.getExit_time() != null && record.getExit_remark() != null 
				&& record.getExit_remark().length() > 0){
			sbr.append(z).append(record.getExit_remark());
		}
		
		return sbr.toString();
	}
	
	/**
	 * Returns the first matching problem in a fixed priority order: exit network state, exit
	 * recognition mismatch, missing entry, entry/exit plate mismatch, entry recognition mismatch,
	 * entry network state. If none match, it returns a normal status. For example, an exit state
	 * of 0 with a camera plate of A and an exit plate of B yields the exit recognition mismatch.
	 */
	private String getExceptionInfo(){
		Integer lanState = record.getExit_lan_state();
		if(lanState != null){
			if(lanState == 1){
				return "出场异常：车牌识别相机断线";
			}
			if(lanState == 2){
				return "出场异常：与服务器断开连接";
			}
			if(lanState == 3){
				return "出场异常：存在离线岗亭主机";
			}
		}
		
		// The device-read plate prefers the camera-recognised plate and falls back to the ETC
		// (OBU) plate only when the camera value is null or empty.
		String exitEqplate = record.getExit_reg_plate();
		if(exitEqplate == null || exitEqplate.length() == 0){
			exitEqplate = record.getExit_obu_plate();
		}
		String exitPlate = record.getExit_plate();
		if(exitPlate == null) exitPlate = "";
		if(exitEqplate != null && exitEqplate.length() > 0
				&& !exitEqplate.equals(exitPlate)){
			return "出口识别："+exitEqplate+",与出场车牌不一致";
		}
		if(record.getEnter_time() == null){
			return "记录异常：无入场记录";
		}
		
		String enterPlate = record.getEnter_plate();
		if(enterPlate == null) enterPlate = "";
		// A null entry or exit plate is compared as an empty string, so two missing plates count
		// as matching.
		if(!enterPlate.equals(exitPlate)){
			return "记录异常：出入车牌不一致";
		}
		String enterEqplate = record.getEnter_reg_plate();
		if(enterEqplate == null || enterEqplate.length() == 0){
			enterEqplate = record.getEnter_obu_plate();
		}
		if(enterEqplate != null && enterEqplate.length() > 0
				&& !enterEqplate.equals(enterPlate)){
			return "入口识别："+enterEqplate+",与入场车牌不一致";
		}
		
		lanState = record.getEnter_lan_state();
		if(lanState != null){
			if(lanState == 1){
				return "入场异常：车牌识别相机断线";
			}
			if(lanState == 2){
				return "入场异常：与服务器断开连接";
			}
			if(lanState == 3){
				return "入场异常：存在离线岗亭主机";
			}
		}
		
		return "出入网络：正常";
	}
	
	/**
	 * Shows a no-entry note without an entry time, and an empty string while the car has not
	 * exited. Otherwise it formats the whole seconds between the two times; for example, an entry
	 * at 10:00:00 and an exit at 12:30:15 give 9015 seconds.
	 */
	private String getParkingTimeLen(){
		if(record.getEnter_time() == null){
			return "无入场记录";
		}
		if(record.getExit_time() == null){
			return "";
		}
		ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
		final int sec = (int)TimeUnit.MILLISECONDS.toSeconds(record.getExit_time().getTime()-record.getEnter_time().getTime());
		return appService.getTimeLenSecDes(sec);
	}
	
	/**
	 * Describes how the exit was released, from the exit plate source code. Source 2 (manual edit)
	 * and source 4 (fuzzy match) also append a marker to the exit plate label, then show the
	 * recognised plate instead. Returns null when there is no exit time or no matching source,
	 * which leaves the label blank.
	 */
	private String getExitPassInfo(final JLabel exitPlateLabel){
		if(record.getExit_time() == null){
			return null;
		}
		if(record.getExit_plate() == null || record.getExit_plate().length() == 0){
			return "出场放行：非车牌放行";
		}
		Integer exit_plate_source = record.getExit_plate_source();
		if(exit_plate_source != null){
			if(exit_plate_source == 0){
				return "出场放行：车牌识别";
			}
			if(exit_plate_source == 1){
				return "出场放行：人工放行";
			}
			if(exit_plate_source == 2){
				String v = exitPlateLabel.getText();
				v = v + "[人工修改]";
				exitPlateLabel.setText(v);
				
				String exit_reg_plate = record.getExit_reg_plate();
				if(exit_reg_plate != null && exit_reg_plate.length() > 0){
					return "出场车牌识别："+exit_reg_plate;
				}
				String exit_obu_plate = record.getExit_obu_plate();
				if(exit_obu_plate != null && exit_obu_plate.length() > 0){
					return "出场ETC识别："+exit_obu_plate;
				}
				// A manual edit with no recognised plate at all falls back to the manual release
				// text; source 4 has no such fallback and returns null.
				return "出场放行：人工放行";
			}
			if(exit_plate_source == 3){
				return "出场放行：ETC识别";
			}
			if(exit_plate_source == 4){
				String v = exitPlateLabel.getText();
				v = v + "[模糊匹配]";
				exitPlateLabel.setText(v);
				
				String exit_reg_plate = record.getExit_reg_plate();
				if(exit_reg_plate != null && exit_reg_plate.length() > 0){
					return "出场车牌识别："+exit_reg_plate;
				}
				String exit_obu_plate = record.getExit_obu_plate();
				if(exit_obu_plate != null && exit_obu_plate.length() > 0){
					return "出场ETC识别："+exit_obu_plate;
				}
			}
		}
		return null;
	}
	
	/**
	 * Entry-side version of getExitPassInfo. It differs in returning a "not entered" text when
	 * there is no entry time, and, for source 2, in naming the user who changed the plate when
	 * that name is recorded.
	 */
	private String getEnterPassInfo(final JLabel enterPlateLabel){
		if(record.getEnter_time() == null){
			return "入场放行：车未入场";
		}
		if(record.getEnter_plate() == null || record.getEnter_plate().length() == 0){
			return "入场放行：非车牌放行";
		}
		Integer enter_plate_source = record.getEnter_plate_source();
		if(enter_plate_source != null){
			if(enter_plate_source == 0){
				return "入场放行：车牌识别";
			}
			if(enter_plate_source == 1){
				return "入场放行：人工放行";
			}
			if(enter_plate_source == 2){
				String v = enterPlateLabel.getText();
				if(record.getEnter_plate_modify_user_name() != null 
						&& record.getEnter_plate_modify_user_name().length() > 0){
					v = v + "["+record.getEnter_plate_modify_user_name()+"修改]";
				}else{
					v = v + "[人工修改]";
				}
				enterPlateLabel.setText(v);
				
				String enter_reg_plate = record.getEnter_reg_plate();
				if(enter_reg_plate != null && enter_reg_plate.length() > 0){
					return "入场车牌识别："+enter_reg_plate;
				}
				String enter_obu_plate = record.getEnter_obu_plate();
				if(enter_obu_plate != null && enter_obu_plate.length() > 0){
					return "入场ETC识别："+enter_obu_plate;
				}
				return "入场放行：人工放行";
			}
			if(enter_plate_source == 3){
				return "入场放行：ETC识别";
			}
			if(enter_plate_source == 4){
				String v = enterPlateLabel.getText();
				v = v + "[模糊匹配]";
				enterPlateLabel.setText(v);
				
				String enter_reg_plate = record.getEnter_reg_plate();
				if(enter_reg_plate != null && enter_reg_plate.length() > 0){
					return "入场车牌识别："+enter_reg_plate;
				}
				String enter_obu_plate = record.getEnter_obu_plate();
				if(enter_obu_plate != null && enter_obu_plate.length() > 0){
					return "入场ETC识别："+enter_obu_plate;
				}
			}
		}
		return null;
	}

	/**
	 * Only the Esc binding's command is handled; any other action command is ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if("vk_esc".equals(cmd)){
			dispose();
		}
	}

}
