/*
 * Builds and shows a dialog with the details of one car park pass record. The dialog has a row of
 * entry, exit and, when present, certificate pictures, then a grey separator line, then rows of
 * text about lanes, operators, hosts, times, plates, parking length, status and vehicle details.
 * For records whose area level is 1 it also adds charge, period, discount and payment rows.
 * showDialog stores mainSize and record before init runs, because every size is scaled from
 * mainSize and every text comes from record. Discount and payment lists for records with more than
 * one item are queried on a worker thread and written into their labels on the Swing event thread;
 * Escape disposes the dialog.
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
import com.brasavo.carpark.language.L;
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
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ExitRecordDetailDialog extends MacDialog implements ActionListener {

	private static final long serialVersionUID = 5944188282441526085L;
	/**
	 * Reference size that scales every margin, font and picture height. getTitileBarHeight and
	 * init1 read it, so it must be set before init runs, which showDialog does.
	 */
	private Dimension mainSize;
	/**
	 * Source of every picture and text in the dialog. If it is null, init1 fails, and init0
	 * catches and logs the exception.
	 */
	private CarparkPassRecord record;
	/**
	 * One label per picture slot, in the order entry, exit, certificate; indexes 0 to 2 are handed
	 * to PicLoadUtil.loadPic.
	 */
	private List<JLabel> picLabels;

	/**
	 * Finds the window that holds c and calls the constructor that matches its type, with an empty
	 * title and the given modality. When c is null the owner window passed to init stays null.
	 * Fields are assigned before init because the layout code reads them. Under the usual Swing
	 * rule, setVisible(true) on a modal dialog blocks until the dialog closes, so the dialog is
	 * then returned only after it is dismissed.
	 */
	public static ExitRecordDetailDialog showDialog(CarparkPassRecord record, Component c, Dimension size, Dimension mainSize, boolean modal) {
		Window rootWidnow = null;
		ExitRecordDetailDialog dilog;
		if (c == null) {
			dilog = new ExitRecordDetailDialog();
		} else {
			Window w = SwingUtil.getWindowForComponent(c);
			if (w instanceof Frame) {
				dilog = new ExitRecordDetailDialog((Frame) w, "", modal);
			} else if (w instanceof Dialog) {
				dilog = new ExitRecordDetailDialog((Dialog) w, "", modal);
			} else if (w instanceof Window) {
				dilog = new ExitRecordDetailDialog((Window) w, "", modal);
			} else {
				dilog = new ExitRecordDetailDialog();
			}
			// May be null here when c has no enclosing window.
			rootWidnow = w;
		}
		dilog.mainSize = mainSize;
		dilog.record = record;
		dilog.init(size, rootWidnow);
		dilog.setVisible(true);
		return dilog;
	}

	/**
	 * Parameterless constructor used when there is no owner; on this path the modal argument of
	 * showDialog is not applied.
	 */
	public ExitRecordDetailDialog() {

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
	 * Scales a 30-pixel bar designed for a 900-pixel-high screen. For example, a mainSize height
	 * of 900 gives 30, and 768 gives 25.6, which rounds to 26.
	 */
	@Override
	public int getTitileBarHeight() {
		return (int) Math.round(this.mainSize.getHeight() * 30D / 900D);
	}

	/**
	 * Hook called during init. It adds a close button sized to the title bar, binds Escape in the
	 * focused window to the action command "vk_esc", which actionPerformed handles, and then
	 * builds the content. Any Throwable is logged as a warning rather than thrown, so a bad record
	 * can leave the body only partly filled.
	 */
	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		try {
			showCloseButton(getTitileBarHeight());
			rootPanel.registerKeyboardAction(this, "vk_esc", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			init1(body, panelSize);
		} catch (Throwable ex) {
			GuiLog.getLog().warn(ex.getMessage(), ex);
		}
	}

	/**
	 * Lays out the body with absolute XYConstraints(x, y, w, h), moving a shared cursor (x, y)
	 * downward. Sizes are fractions of a 768-pixel-high design. With a mainSize height of 768 and
	 * a panel width of 900, the margin is 5, the picture height 220, the font 12 and the caption
	 * height 20. With three pictures each is (900 - 4*5) / 3 = 293 wide.
	 */
	protected void init1(JPanel body, Dimension panelSize) {
		body.setLayout(new XYLayout());
		// Entry and exit pictures are always shown; a non-empty certificate picture adds a third
		// slot.
		int picSize = 2;
		if (this.record.getCertificate_pic() != null && this.record.getCertificate_pic().length() > 0) {
			picSize++;
		}
		int marginTop = (int) Math.round(this.mainSize.getHeight() * 5D / 768D);
		int picHeight = (int) Math.round(this.mainSize.getHeight() * 220D / 768D);
		int marginLeft = marginTop;
		// The margin appears picSize + 1 times across the row: before each picture and after the
		// last one.
		int picWidth = (panelSize.width - (picSize + 1) * marginLeft) / picSize;
		int fontSize = (int) Math.round(this.mainSize.getHeight() * 12D / 768D);
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
		int picInfoLabelHeight = (int) Math.round(this.mainSize.getHeight() * 20D / 768D);

		picLabels = new ArrayList<>(picSize);
		int x = marginLeft;
		int y = marginTop;
		int w = picWidth;
		int h = picHeight;
		// The same target size is passed to each loadPic call.
		Dimension picSS = new Dimension(w, h);
		// Each slot places a picture label and a caption label right below it at y + h. x advances
		// by one gap plus one width, while y stays fixed, so the pictures sit side by side.
		for (int i = 0; i < picSize; i++) {
			JLabel picLabel = new JLabel();
			picLabels.add(picLabel);
			body.add(picLabel, new XYConstraints(x, y, w, h));
			final JLabel infoLabel = new JLabel();
			infoLabel.setFont(font);
			infoLabel.setHorizontalAlignment(JLabel.CENTER);
			body.add(infoLabel, new XYConstraints(x, y + h, w, picInfoLabelHeight));
			if (i == 0) {
				infoLabel.setText(L.get("entryPicture"));
			} else if (i == 1) {
				infoLabel.setText(L.get("exitPicture"));
			} else if (i == 2) {
				infoLabel.setText(L.get("credentialsPicture"));
			}
			x += marginLeft + w;
		}

		// The entry slot uses the entry host number with the entry car and plate pictures; the
		// exit slot does the same with the exit fields.
		PicLoadUtil.loadPic(picLabels.get(0), this.record.getEnter_host_no(), this.record.getEnter_car_pic(), picSS, this.record.getEnter_plate_pic(), mainSize, false);

		PicLoadUtil.loadPic(picLabels.get(1), this.record.getExit_host_no(), this.record.getExit_car_pic(), picSS, this.record.getExit_plate_pic(), mainSize, false);

		// Guarded by picSize so that index 2 exists. The certificate image is loaded through the
		// exit host and has no plate picture.
		if (picSize == 3) {
			PicLoadUtil.loadPic(picLabels.get(2), this.record.getExit_host_no(), this.record.getCertificate_pic(), picSS, null, mainSize, false);
		}
		// Moves the cursor below the captions before the separator is placed.
		y = y + h + picInfoLabelHeight;

		// The separator is 1/768 of the height, so 1 pixel at a height of 768. It spans the panel
		// width minus both margins.
		int linemarginTop = (int) Math.round(this.mainSize.getHeight() * 5D / 768D);
		int lineHeight = (int) Math.round(this.mainSize.getHeight() * 1D / 768D);
		JPanel linePanel = new JPanel();
		linePanel.setBackground(Color.decode("#C0C0C0"));
		x = marginLeft;
		y += linemarginTop;
		w = panelSize.width - marginLeft - marginLeft;
		h = lineHeight;
		body.add(linePanel, new XYConstraints(x, y, w, h));
		y += h;

		int infoMarginTop = (int) Math.round(this.mainSize.getHeight() * 10D / 768D);
		int infoMarginBottom = (int) Math.round(this.mainSize.getHeight() * 15D / 768D);
		// The height left below the line, minus the top and bottom info margins, is divided evenly
		// among the text rows.
		int infoTotalHegiht = panelSize.height - y - infoMarginTop - infoMarginBottom;
		int infoMarginLeft = (int) Math.round(this.mainSize.getWidth() * 15D / 1024D);
		int infoMarginRight = (int) Math.round(this.mainSize.getWidth() * 15D / 1024D);
		int infoWidth = panelSize.width - infoMarginLeft - infoMarginRight;
		// Starts from 7 row slots. Each optional area-level-1 row adds one under the same
		// condition that later adds that row, so the two sets of tests must be kept in step or the
		// rows will overflow or leave gaps.
		int infoCount = 7;
		if (this.record.getArea_level() != null && this.record.getArea_level().intValue() == 1) {
			if (this.record.getAlready_paid() != null && this.record.getAlready_paid().doubleValue() > 0D) {
				infoCount++;
			}

			if (this.record.getPeriod_multi_start() != null && this.record.getNext_period_multi_cur() != null) {
				infoCount++;
			}
			if (this.record.getDiscount_times() != null && this.record.getDiscount_times().intValue() > 0) {
				infoCount++;
			}
		}
		// Integer division drops any remainder. For example, 210 pixels over 7 rows gives 30 each;
		// over 10 rows it gives 21, with nothing lost.
		int avgHeight = infoTotalHegiht / infoCount;

		x = infoMarginLeft;
		y += infoMarginTop;
		w = infoWidth;
		h = avgHeight;
		// The first five rows have three equal columns of infoWidth / 3.
		int avgWidth = infoWidth / 3;
		w = avgWidth;
		// A null field is shown as an empty value after its caption.
		JLabel label = new JLabel(L.get("labelEntryLane") + ": " + (this.record.getEnter_channel_name() == null ? "" : this.record.getEnter_channel_name()));
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		x += w;
		label = new JLabel(L.get("entryOperator") + ": " + (this.record.getEnter_duty_user_name() == null ? "" : this.record.getEnter_duty_user_name()));
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));
		x += w;
		label = new JLabel(L.get("entryHost") + ": " + (this.record.getEnter_host_name() == null ? "" : this.record.getEnter_host_name()));
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		// Entry and exit times use a short date with a medium time (seconds included) in the
		// service context's date locale; the other dates use short date and time.
		final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
		y += h;
		x = infoMarginLeft;
		label = new JLabel(L.get("labelEntryTime") + ": " + (this.record.getEnter_time() == null ? "" : df.format(this.record.getEnter_time())));
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		x += w;
		// Kept in a variable because getEnterPassInfo may append a tag or tooltip to this label,
		// so the label must exist with its text before that call.
		final JLabel enterPlateLabel = new JLabel(L.get("entryPlateNumber") + ": " + (this.record.getEnter_plate() == null ? "" : this.record.getEnter_plate()));
		enterPlateLabel.setFont(font);
		body.add(enterPlateLabel, new XYConstraints(x, y, w, h));

		x += w;
		// The pass info may be null, and a JLabel with null text shows nothing.
		label = new JLabel(getEnterPassInfo(enterPlateLabel));

		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		y += h;
		x = infoMarginLeft;
		label = new JLabel(L.get("labelExitLane") + ": " + (this.record.getExit_channel_name() == null ? "" : this.record.getExit_channel_name()));
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));
		x += w;
		label = new JLabel(L.get("exitOperator") + ": " + (this.record.getExit_duty_user_name() == null ? "" : this.record.getExit_duty_user_name()));
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		x += w;
		label = new JLabel(L.get("exitHost") + ": " + (this.record.getExit_host_name() == null ? "" : this.record.getExit_host_name()));
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		y += h;
		x = infoMarginLeft;
		label = new JLabel(L.get("labelExittime") + ": " + (this.record.getExit_time() == null ? "" : df.format(this.record.getExit_time())));
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		x += w;
		// Kept for the same reason as the entry plate label: getExitPassInfo may append a tag to
		// its text.
		final JLabel exitPlateLabel = new JLabel(L.get("exitPlateNumber") + ": " + (this.record.getExit_plate() == null ? "" : this.record.getExit_plate()));
		exitPlateLabel.setFont(font);
		body.add(exitPlateLabel, new XYConstraints(x, y, w, h));

		x += w;
		label = new JLabel(getExitPassInfo(exitPlateLabel));

		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		y += h;
		x = infoMarginLeft;
		label = new JLabel(L.get("parkingArea") + ": " + (this.record.getArea_name() == null ? "" : this.record.getArea_name()));
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));
		x += w;
		// Shows the parking length, the missing-entry text, or nothing when there is no exit time.
		label = new JLabel(L.get("parking") + ": " + getParkingTimeLen());
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		x += w;
		// The third column shows the first status that getExceptionInfo finds.
		label = new JLabel(getExceptionInfo());
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		y += h;
		x = infoMarginLeft;
		// The vehicle row spans the full width, so w is reset from the column width.
		w = infoWidth;
		label = new JLabel(getCarInfo());
		label.setToolTipText(L.get("labelVehicleInfo"));
		label.setFont(font);
		body.add(label, new XYConstraints(x, y, w, h));

		// Rows for area level 1 are added in this order: charge, period, discount, payment. The
		// counting code above tests them in a different order, but the total is the same.
		if (this.record.getArea_level() != null && this.record.getArea_level().intValue() == 1) {
			y += h;
			x = infoMarginLeft;
			w = infoWidth;
			label = new JLabel();
			// The label is passed in so that getChageInfo can attach a tooltip about a temporary
			// space.
			label.setText(getChageInfo(label));
			label.setFont(font);
			body.add(label, new XYConstraints(x, y, w, h));

			if (this.record.getPeriod_multi_start() != null && this.record.getNext_period_multi_cur() != null) {
				y += h;
				x = infoMarginLeft;
				w = infoWidth;
				label = new JLabel();
				// getPeriodChageInfo also sets this label's tooltip and returns null when either
				// period start is missing.
				label.setText(getPeriodChageInfo(label));
				label.setFont(font);
				body.add(label, new XYConstraints(x, y, w, h));
			}
			// Set only when a row needs a list from the database; they stay null otherwise, and
			// setMutiInfo then skips that part.
			JLabel setMutiDiscountLabel = null;
			JLabel setMutiSelfPayLabel = null;
			if (this.record.getDiscount_times() != null && this.record.getDiscount_times().intValue() > 0) {
				y += h;
				x = infoMarginLeft;
				w = infoWidth;
				label = new JLabel();
				label.setFont(font);
				body.add(label, new XYConstraints(x, y, w, h));
				// Exactly one discount is built from the record's own fields. More than one leaves
				// the label blank until the background query fills it.
				if (this.record.getDiscount_times().intValue() == 1) {
					label.setText(getDicountInfo(label));
				} else {
					setMutiDiscountLabel = label;
				}
			}
			if (this.record.getAlready_paid() != null && this.record.getAlready_paid().doubleValue() > 0D) {
				y += h;
				x = infoMarginLeft;
				w = infoWidth;
				label = new JLabel();
				label.setFont(font);
				body.add(label, new XYConstraints(x, y, w, h));
				// Exactly one payment is built from the record's fields. Any other count,
				// including a null count, defers to the background query.
				if (this.record.getAlready_paid_times() != null && this.record.getAlready_paid_times().intValue() == 1) {
					label.setText(getSelfPayInfo(label));
				} else {
					setMutiSelfPayLabel = label;
				}
			}
			// Called last, after both labels are in the body, so that the later updates land on
			// labels that are already shown.
			setMutiInfo(setMutiDiscountLabel, setMutiSelfPayLabel);
		}

	}

	/**
	 * Returns without work when there is nothing to fill, or when the entry time or passport
	 * number is missing, since every query filters on them. The queries run on the service work
	 * thread pool, away from the Swing thread. If one throws, the warning is logged and both
	 * labels keep their empty text.
	 */
	private void setMutiInfo(JLabel setMutiDiscountLabel, JLabel setMutiSelfPayLabel) {
		if (setMutiDiscountLabel == null && setMutiSelfPayLabel == null) {
			return;
		}
		if (this.record.getEnter_time() == null || this.record.getPassport_number() == null || this.record.getPassport_number().length() == 0) {
			return;
		}
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				try {
					List<CarparkDiscountRecord> discouList0 = null;
					List<CarparkTransaction> transactionList0 = null;
					// Every query below is limited to the project and car park taken from the
					// service context.
					CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					Integer projectId = ServiceUtil.getServiceContext().getProjectId();
					Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
					if (setMutiDiscountLabel != null) {
						// minutes from 2018-01-01 to the entry time, compared with discount_value
						Calendar cl = Calendar.getInstance();
						cl.set(2018, 0, 1, 0, 0, 0);
						cl.set(Calendar.MILLISECOND, 0);
						// The Calendar uses the default time zone, and the minute count is
						// truncated. For example, an entry exactly one day after the base instant
						// gives 1440.
						int minute = (int) TimeUnit.MILLISECONDS.toMinutes(ExitRecordDetailDialog.this.record.getEnter_time().getTime() - cl.getTimeInMillis());
						// Discounts for the same passport from earlier entries, with
						// discount_method 3 and a discount_value above the computed minute,
						// ordered by discount time. The medium type is added as a filter only when
						// the record has one.
						SearchParam sp = new SearchParam().addEQ("project_id", projectId).addEQ("carpark_id", carparkId).addEQ("passport_number", ExitRecordDetailDialog.this.record.getPassport_number())
								.addLT("enter_time", ExitRecordDetailDialog.this.record.getEnter_time()).addEQ("discount_method", 3)
								.addGT("discount_value", minute);
						sp.setOrerbySql("discount_time");
						if (ExitRecordDetailDialog.this.record.getMedium_type() != null) {
							sp.addEQ("medium_type", ExitRecordDetailDialog.this.record.getMedium_type());
						}
						discouList0 = daoService.selectList(sp, CarparkDiscountRecord.class, null);

						// The second query finds the discounts tied to this exact entry time, with
						// the same passport and optional medium filters.
						sp = new SearchParam();
						sp.addEQ("passport_number", ExitRecordDetailDialog.this.record.getPassport_number());
						if (ExitRecordDetailDialog.this.record.getMedium_type() != null) {
							sp.addEQ("medium_type", ExitRecordDetailDialog.this.record.getMedium_type());
						}
						sp.addEQ("enter_time", ExitRecordDetailDialog.this.record.getEnter_time()).addEQ("project_id", projectId).addEQ("carpark_id", carparkId);
						sp.setOrerbySql("discount_time");
						List<CarparkDiscountRecord> l = daoService.selectList(sp, CarparkDiscountRecord.class, null);
						// The earlier-entry discounts come first, followed by this entry's own.
						// When the first query returns nothing, the second list is used alone.
						if (l != null && !l.isEmpty()) {
							if (discouList0 != null && !discouList0.isEmpty()) {
								discouList0.addAll(l);
							} else {
								discouList0 = l;
							}
						}
					}

					// Transactions for this entry with service_type 0, ordered by transaction
					// time.
					if (setMutiSelfPayLabel != null) {
						SearchParam sp = new SearchParam();
						sp.addEQ("passport_number", ExitRecordDetailDialog.this.record.getPassport_number());
						if (ExitRecordDetailDialog.this.record.getMedium_type() != null) {
							sp.addEQ("medium_type", ExitRecordDetailDialog.this.record.getMedium_type());
						}
						sp.addEQ("enter_time", ExitRecordDetailDialog.this.record.getEnter_time()).addEQ("project_id", projectId).addEQ("carpark_id", carparkId);
						sp.addEQ("service_type", 0);
						sp.setOrerbySql("tran_time");
						transactionList0 = daoService.selectList(sp, CarparkTransaction.class, null);
					}
					// Final copies are needed so the inner Runnable can capture the lists.
					final List<CarparkDiscountRecord> discouList = discouList0;
					final List<CarparkTransaction> transactionList = transactionList0;
					// Label updates are sent to the Swing event thread. Each setter returns early
					// when its label is null or its list is null or empty, so one call per list is
					// enough.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							setDiscountList(setMutiDiscountLabel, discouList);
							setSelfPayList(setMutiSelfPayLabel, transactionList);
						}
					});

				} catch (Exception ex) {
					GuiLog.getLog().warn(ex.getMessage(), ex);
				}
			}

		});
	}

	/**
	 * Joins each discount as " [name (value), merchant or time]" with "; " between items. The
	 * tooltip turns each "; " into a line break; the pattern has no regex metacharacters, so
	 * replaceAll matches it literally. For example, two items give " [A];  [B]" as text and "
	 * [A]<br> [B]" in the tooltip.
	 */
	private void setDiscountList(JLabel label, List<CarparkDiscountRecord> discountList) {
		if (label == null || discountList == null || discountList.isEmpty()) {
			return;
		}
		StringBuilder sbr = new StringBuilder(128);
		String z = ", ";
		String x = "; ";
		DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
		for (final CarparkDiscountRecord d : discountList) {

			if (sbr.length() > 0) {
				sbr.append(x);
			}
			sbr.append(' ').append('[');
			sbr.append(d.getDiscount_project_name());
			// The value description comes from ApplicationService and is added only when both the
			// method and the value are present.
			if (d.getDiscount_method() != null && d.getDiscount_value() != null) {
				ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				sbr.append(' ').append('(').append(appService.getDiscountValueDes(d.getDiscount_method(), d.getDiscount_value())).append(')');
			}
			if (d.getDiscount_merchant_no() != null && d.getDiscount_merchant_no().length() > 0) {
				// For merchant "0" whose name equals the car park discount merchant name, source 1
				// or any other non-zero source adds only the time, source 0 adds nothing, and a
				// null source adds the merchant name. Any other merchant adds its name and then
				// the time.
				if ("0".equals(d.getDiscount_merchant_no()) && Constants.getCarparkDisocuntMerchantName().equals(d.getDiscount_merchant_name())) {
					if (d.getDiscount_source() != null) {
						if (d.getDiscount_source().intValue() == 1) {
							if (d.getDiscount_time() != null) {
								sbr.append(z).append(df2.format(d.getDiscount_time()));
							}
						} else if (d.getDiscount_source().intValue() != 0) {
							if (d.getDiscount_time() != null) {
								sbr.append(z).append(df2.format(d.getDiscount_time()));
							}
						}
					} else {
						sbr.append(z).append(Constants.getCarparkDisocuntMerchantName());
					}

				} else {
					sbr.append(z).append(d.getDiscount_merchant_name());
					if (d.getDiscount_time() != null) {
						sbr.append(z).append(df2.format(d.getDiscount_time()));
					}
				}
			}
			sbr.append(']');

		}
		String v = sbr.toString();
		String tooTip = v.replaceAll(String.valueOf(x), "<br>");
		label.setToolTipText("<html>" + L.get("discountDetails") + ": <br>" + tooTip + "</html>");
		label.setText(L.get("discountDetails") + ": " + v);

	}

	/**
	 * Same joining and tooltip scheme as setDiscountList, applied to payments. Transactions with
	 * pay_scene 0 and pay_method 0 or 1 are skipped. If every item is skipped, the label shows
	 * only its caption.
	 */
	private void setSelfPayList(JLabel label, List<CarparkTransaction> transactionList) {
		if (label == null || transactionList == null || transactionList.isEmpty()) {
			return;
		}
		StringBuilder sbr = new StringBuilder(128);
		String z = ", ";
		String x = "; ";
		DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
		for (final CarparkTransaction t : transactionList) {
			if (t.getPay_method().intValue() == 0 && t.getPay_scene().intValue() == 0
					|| t.getPay_method().intValue() == 1 && t.getPay_scene().intValue() == 0) {
				continue;
			}
			if (sbr.length() > 0) {
				sbr.append(x);
			}
			sbr.append(' ').append('[');
			// The display name for the pay method is looked up in the cached pay method map, keyed
			// by the transaction's pay_method.
			String payMethod = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(t.getPay_method());
			sbr.append(payMethod).append(": ");
			if (t.getTran_money() != null) {
				sbr.append(ServiceUtil.getMoneyStr(t.getTran_money()));
			}
			if (t.getTran_time() != null) {
				sbr.append(z).append(df2.format(t.getTran_time()));
			}
			sbr.append(']');
		}

		String v = sbr.toString();
		String tooTip = v.replaceAll(String.valueOf(x), "<br>");
		label.setToolTipText("<html>" + L.get("tollHousePayment") + ": <br>" + tooTip + "</html>");
		label.setText(L.get("tollHousePayment") + ": " + v);
	}

	/**
	 * Formats the single payment row from the record's already-paid method, amount and time, with
	 * the same item layout as setSelfPayList. The label argument is not read here.
	 */
	private String getSelfPayInfo(JLabel label) {
		StringBuilder sbr = new StringBuilder(128);
		String z = ", ";
		DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
		sbr.append(L.get("tollHousePayment")).append(": ").append('[');
		String payMethod = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(this.record.getAlready_paid_method());
		sbr.append(payMethod).append(": ");
		if (this.record.getAlready_paid() != null) {
			sbr.append(ServiceUtil.getMoneyStr(this.record.getAlready_paid()));
		}
		if (this.record.getAlready_paid_time() != null) {
			sbr.append(z).append(df2.format(this.record.getAlready_paid_time()));
		}
		sbr.append(']');
		return sbr.toString();
	}

	/**
	 * Formats the single discount row from the record's own discount fields. It uses the same
	 * merchant and source rules as setDiscountList, except that a null merchant name for another
	 * merchant is shown as empty.
	 */
	private String getDicountInfo(JLabel label) {
		StringBuilder sbr = new StringBuilder(128);
		String z = ", ";

		sbr.append(L.get("discountDetails")).append(": ").append('[');
		sbr.append(this.record.getDiscount_project_name());
		if (this.record.getDiscount_method() != null && this.record.getDiscount_value() != null) {
			ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			sbr.append(' ').append('(').append(appService.getDiscountValueDes(this.record.getDiscount_method(), this.record.getDiscount_value())).append(')');
		}
		DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
		if (this.record.getDiscount_merchant_no() != null && this.record.getDiscount_merchant_no().length() > 0) {
			if ("0".equals(this.record.getDiscount_merchant_no()) && Constants.getCarparkDisocuntMerchantName().equals(this.record.getDiscount_merchant_name())) {
				if (this.record.getDiscount_source() != null) {
					if (this.record.getDiscount_source().intValue() == 1) {
						if (this.record.getDiscount_time() != null) {
							sbr.append(z).append(df2.format(this.record.getDiscount_time()));
						}
					} else if (this.record.getDiscount_source().intValue() != 0) {
						if (this.record.getDiscount_time() != null) {
							sbr.append(z).append(df2.format(this.record.getDiscount_time()));
						}
					}
				} else {
					sbr.append(z).append(Constants.getCarparkDisocuntMerchantName());
				}

			} else {

				String vd = this.record.getDiscount_merchant_name();
				if (vd == null) {
					vd = "";
				}
				sbr.append(z).append(vd);
				if (this.record.getDiscount_time() != null) {
					sbr.append(z).append(df2.format(this.record.getDiscount_time()));
				}
			}
		}

		sbr.append(']');
		return sbr.toString();
	}

	/**
	 * Returns null when either the period start or the next period start is missing. When the two
	 * starts differ, it shows this stay's offer, the new period's start and the new accumulation.
	 * When they are equal, it shows the cumulative amount and the offer. Null amounts are shown as
	 * MONEY_ZERO.
	 */
	private String getPeriodChageInfo(JLabel label) {
		if (this.record.getPeriod_multi_start() == null || this.record.getNext_period_multi_start() == null) {
			return null;
		}
		StringBuilder sbr = new StringBuilder(128);
		String z = ", ";
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
		sbr.append(L.get("labelPeriodStart")).append(": ").append(df.format(this.record.getPeriod_multi_start()));
		sbr.append(z).append(L.get("labelReceivedBefore")).append(": ")
				.append(ServiceUtil.getMoneyStr(this.record.getPeriod_multi_received() == null ? Constants.MONEY_ZERO : this.record.getPeriod_multi_received()));

		if (this.record.getPeriod_multi_start().getTime() != this.record.getNext_period_multi_start().getTime()) {

			sbr.append(z).append(L.get("labelThisParkingOffer")).append(": ")
					.append(ServiceUtil.getMoneyStr(this.record.getPeriod_multi_free() == null ? Constants.MONEY_ZERO : this.record.getPeriod_multi_free()));

			sbr.append(z).append(L.get("labelNewPeriodBegin")).append(": ").append(df.format(this.record.getNext_period_multi_start()));
			sbr.append(z).append(L.get("labelNewPeriodAccumulation")).append(": ")
					.append(ServiceUtil.getMoneyStr(this.record.getNext_period_multi_cur() == null ? Constants.MONEY_ZERO : this.record.getNext_period_multi_cur()));
		} else {
			sbr.append(z).append(L.get("labelThisTimeCumulative")).append(": ")
					.append(ServiceUtil.getMoneyStr(this.record.getNext_period_multi_cur() == null ? Constants.MONEY_ZERO : this.record.getNext_period_multi_cur()));
			sbr.append(z).append(L.get("labelThisParkingOffer")).append(": ")
					.append(ServiceUtil.getMoneyStr(this.record.getPeriod_multi_free() == null ? Constants.MONEY_ZERO : this.record.getPeriod_multi_free()));
		}
		String v = sbr.toString();
		// Each ", " separator becomes a line break, so the tooltip lists one item per line.
		String tooTip = v.replaceAll(String.valueOf(z), "<br>");
		label.setToolTipText("<html>" + L.get("labelDetailForMulitpleParking") + ": <br>" + tooTip + "</html>");
		return v;
	}

	/**
	 * Starts with the charge that should be paid (null shown as zero), then adds the period
	 * discount, discount, toll house payment, exit cash and deduction, each only when above zero.
	 * ax records whether any payment part appeared; if none did, an explicit zero payment is
	 * added. A charge-time section follows, and it may set a tooltip on the label.
	 */
	private String getChageInfo(JLabel label) {
		StringBuilder sbr = new StringBuilder(128);
		String z = ", ";
		sbr.append(L.get("parkingCharge")).append(": ");
		BigDecimal should = this.record.getExit_should_charge();
		if (should == null) {
			should = Constants.MONEY_ZERO;
		}
		sbr.append(ServiceUtil.getMoneyStr(should));
		BigDecimal pf = this.record.getPeriod_multi_free();
		if (pf != null && pf.doubleValue() > 0D) {
			sbr.append(z).append(L.get("labelPeriodDiscount")).append(": ").append(ServiceUtil.getMoneyStr(pf));
		}

		if (this.record.getDiscount_money() != null && this.record.getDiscount_money().doubleValue() > 0D) {
			sbr.append(z).append(L.get("labelDiscount")).append(": ").append(ServiceUtil.getMoneyStr(this.record.getDiscount_money()));
		}

		boolean ax = false;
		if (this.record.getAlready_paid() != null && this.record.getAlready_paid().doubleValue() > 0D) {
			sbr.append(z).append(L.get("tollHousePayment")).append(": ").append(ServiceUtil.getMoneyStr(this.record.getAlready_paid()));
			ax = true;
		}

		if (this.record.getCash_pay() != null && this.record.getCash_pay().doubleValue() > 0D) {
			sbr.append(z).append(L.get("labelExitCash")).append(": ").append(ServiceUtil.getMoneyStr(this.record.getCash_pay()));
			ax = true;
		}
		if (this.record.getDeduct_money() != null && this.record.getDeduct_money().doubleValue() > 0D) {
			sbr.append(z).append(L.get("labelExitDeduction")).append(": ").append(ServiceUtil.getMoneyStr(this.record.getDeduct_money()));
			ax = true;
		}
		if (!ax) {
			sbr.append(z).append(L.get("labelPayment")).append(": ").append(ServiceUtil.getMoneyStr(Constants.MONEY_ZERO));
		}

		if (this.record.getEnter_time() != null) {
			// This is -1 when either time is missing or the entry is after the exit, which skips
			// the charge-time comparison.
			int px = getParkingTimeLenInt();
			if (this.record.getExit_fee_time_length() != null) {
				if (px >= 0) {
					// The charge time is shown only when it differs from the real parking length.
					// For example, 125 minutes parked with a fee length of 60 adds "; " and the
					// charge time, plus the charge start when it differs from the entry time.
					if (px != this.record.getExit_fee_time_length().intValue()) {
						ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
						sbr.append("; ").append(L.get("chargeTime")).append(": ");
						sbr.append(appService.getTimeLenDes(this.record.getExit_fee_time_length()));
						if (this.record.getExit_fee_start_time() != null && this.record.getExit_fee_start_time().getTime() != this.record.getEnter_time().getTime()) {
							DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
							sbr.append(z).append(L.get("chargeStart")).append(": ").append(df.format(this.record.getExit_fee_start_time()));

							if (this.record.getTake_plate_number() != null && this.record.getTake_plate_number().length() > 0) {
								sbr.append(" (").append(this.record.getTake_plate_number()).append(")");
							}
						}
					}
				}
			}
			// When a taken plate number and its entry time are present, the label gets a tooltip
			// built from them. This is independent of the charge-time test above.
			if (this.record.getTake_plate_number() != null && this.record.getTake_plate_number().length() > 0) {
				if (this.record.getTake_enter_time() != null) {
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
					String x = L.get("temporarySpacesCharged", df.format(this.record.getTake_enter_time()), this.record.getTake_plate_number());
					label.setToolTipText(x);
				}
			}
		}

		return sbr.toString();
	}

	/**
	 * Joins the vehicle details with ", ". The pass type name comes first and is always appended,
	 * then the car type, plate colour and expiry date. The balance is added only when pass_type is
	 * 1. A status text is added for state values 1, 4, 6, 7 and 8 only; other values add nothing.
	 * Owner, address, colour, logo and exit remark follow.
	 */
	private String getCarInfo() {
		StringBuilder sbr = new StringBuilder(128);
		String z = ", ";
		sbr.append(this.record.getPassport_type_name());
		if (this.record.getExit_car_type_name() != null && this.record.getExit_car_type_name().length() > 0) {
			sbr.append(z).append(this.record.getExit_car_type_name());
		}

		if (this.record.getPlate_color() != null && this.record.getPlate_color().length() > 0) {
			sbr.append(z).append(this.record.getPlate_color());
		}
		if (this.record.getExit_valid_date() != null) {
			sbr.append(z);
			DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
			sbr.append(L.get("expiryDate") + ": ").append(df2.format(this.record.getExit_valid_date()));
		}
		if (this.record.getPass_type() != null && this.record.getPass_type().intValue() == 1) {
			if (this.record.getExit_balance() != null) {
				sbr.append(z);
				sbr.append(L.get("balance") + ": ").append(this.record.getExit_balance());
			}
		}
		String v = "";
		Integer pass_state_value = this.record.getPass_state_value();
		if (pass_state_value != null && pass_state_value.intValue() > 0) {
			if (pass_state_value.intValue() == 6) {
				v = L.get("blacklistCar");
			} else if (pass_state_value.intValue() == 7) {
				v = L.get("notEnabled");
			} else if (pass_state_value.intValue() == 8) {
				v = L.get("disabled");
			} else if (pass_state_value.intValue() == 4) {
				v = L.get("monthlyPassExpired");
			} else if (pass_state_value.intValue() == 1) {
				v = L.get("forbitExit");
			}
		}
		if (v != null && v.length() > 0) {
			sbr.append(z);
			sbr.append(v);
		}
		if (this.record.getCar_owner_name() != null && this.record.getCar_owner_name().length() > 0) {
			sbr.append(z);
			sbr.append(L.get("carOwner")).append(": ").append(this.record.getCar_owner_name());
			if (this.record.getCar_owner_addr() != null && this.record.getCar_owner_addr().length() > 0) {
				sbr.append(' ').append('[').append(this.record.getCar_owner_addr()).append(']');
			}
		}
		if (this.record.getCar_color() != null && this.record.getCar_color().length() > 0) {
			sbr.append(z);
			sbr.append(this.record.getCar_color());
		}
		// The logo follows the colour directly with no separator; a comma is added before it only
		// when there is no colour.
		if (this.record.getCar_logo() != null && this.record.getCar_logo().length() > 0) {
			if (this.record.getCar_color() == null || this.record.getCar_color().length() == 0) {
				sbr.append(z);
			}
			sbr.append(this.record.getCar_logo());
		}

		// The exit remark is shown only when there is an exit time.
		if (this.record.getExit_time() != null) {
			if (this.record.getExit_remark() != null && this.record.getExit_remark().length() > 0) {
				sbr.append(z).append(this.record.getExit_remark());
			}
		}
		return sbr.toString();
	}

	/**
	 * Returns the first status that matches, in fixed priority order, so an earlier check hides
	 * any later one. The order is: exit lane state 1 to 3; exit equipment plate differs from the
	 * exit plate; no entry time; entry plate differs from exit plate; entry equipment plate
	 * differs from the entry plate; entry lane state 1 to 3; otherwise the default label. For
	 * example, a record with no entry time and matching exit plates gives exitDetialLabel6.
	 */
	private String getExceptionInfo() {

		Integer lanState = this.record.getExit_lan_state();
		if (lanState != null) {
			if (lanState.intValue() == 1) {
				return L.get("exitDetialLabel7");
			} else if (lanState.intValue() == 2) {
				return L.get("exitDetialLabel8");
			} else if (lanState.intValue() == 3) {
				return L.get("exitDetialLabel9");
			}
		}

		// The recognized plate is preferred; the OBU plate is used only when the recognized plate
		// is null or empty.
		String exitEqplate = this.record.getExit_reg_plate();
		if (exitEqplate == null || exitEqplate.length() == 0) {

			exitEqplate = this.record.getExit_obu_plate();
		}
		String exitPlate = this.record.getExit_plate();
		// A null plate becomes an empty string, so the equals tests below cannot throw and treat
		// two missing plates as equal.
		if (exitPlate == null) {
			exitPlate = "";
		}
		if (exitEqplate != null && exitEqplate.length() > 0) {
			if (!exitEqplate.equals(exitPlate)) {
				return L.get("exitDetialLabel10");
			}
		}

		if (this.record.getEnter_time() == null) {
			return L.get("exitDetialLabel6");
		}
		String enterPlate = this.record.getEnter_plate();
		if (enterPlate == null) {
			enterPlate = "";
		}

		if (!enterPlate.equals(exitPlate)) {
			return L.get("exitDetialLabel5");
		}

		String enterEqplate = this.record.getEnter_reg_plate();
		if (enterEqplate == null || enterEqplate.length() == 0) {

			enterEqplate = this.record.getEnter_obu_plate();
		}

		if (enterEqplate != null && enterEqplate.length() > 0) {
			if (!enterEqplate.equals(enterPlate)) {
				return L.get("exitDetialLabel11");
			}
		}

		lanState = this.record.getEnter_lan_state();
		if (lanState != null) {
			if (lanState.intValue() == 1) {
				return L.get("exitDetialLabel4");
			} else if (lanState.intValue() == 2) {
				return L.get("exitDetialLabel3");
			} else if (lanState.intValue() == 3) {
				return L.get("exitDetialLabel2");
			}
		}
		return L.get("exitDetialLabel1");
	}

	/**
	 * Converts the whole minutes between entry and exit into a description through
	 * ApplicationService. For example, 125 minutes becomes getTimeLenDes(125). Without an exit
	 * time the result is empty text.
	 */
	private String getParkingTimeLen() {

		if (this.record.getEnter_time() == null) {
			return L.get("noEntryRecord");
		}
		if (this.record.getExit_time() == null) {
			return "";
		}
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		int min = (int) TimeUnit.MILLISECONDS.toMinutes(this.record.getExit_time().getTime() - this.record.getEnter_time().getTime());
		return appService.getTimeLenDes(min);
	}

	/**
	 * Returns the whole minutes parked, or -1 when a time is missing or the entry is after the
	 * exit. getChageInfo uses this as its comparison value.
	 */
	private int getParkingTimeLenInt() {

		if (this.record.getEnter_time() == null) {
			return -1;
		}
		if (this.record.getExit_time() == null) {
			return -1;
		}
		if (this.record.getEnter_time().after(this.record.getExit_time())) {
			return -1;
		}
		int min = (int) TimeUnit.MILLISECONDS.toMinutes(this.record.getExit_time().getTime() - this.record.getEnter_time().getTime());
		return min;
	}

	/**
	 * Must be called after exitPlateLabel has its text, because sources 2 and 4 append a tag to
	 * that text. Returns null when there is no exit time, and the card number when there is no
	 * exit plate. For sources 2 and 4 it prefers the recognized plate, then the OBU plate. After
	 * that, source 2 falls back to the manual-pass text and source 4 to null. Any other or null
	 * source gives null.
	 */
	private String getExitPassInfo(JLabel exitPlateLabel) {
		if (this.record.getExit_time() == null) {
			return null;
		}
		if (this.record.getExit_plate() == null || this.record.getExit_plate().length() == 0) {
			return L.get("cardNo") + ": " + this.record.getPassport_number();
		}
		Integer exit_plate_source = this.record.getExit_plate_source();
		if (exit_plate_source != null) {
			if (exit_plate_source.intValue() == 0) {
				return L.get("labelExitRecognition");
			} else if (exit_plate_source.intValue() == 1) {
				return L.get("exitManualPass");
			} else if (exit_plate_source.intValue() == 2) {
				String v = exitPlateLabel.getText();
				v = v + " [" + L.get("labelModified") + "]";
				exitPlateLabel.setText(v);

				String exit_reg_plate = this.record.getExit_reg_plate();
				if (exit_reg_plate != null && exit_reg_plate.length() > 0) {
					return L.get("labelRecognition") + ": " + exit_reg_plate;
				}
				String exit_obu_plate = this.record.getExit_obu_plate();
				if (exit_obu_plate != null && exit_obu_plate.length() > 0) {
					return "ETC: " + exit_obu_plate;
				}
				return L.get("exitManualPass");
			} else if (exit_plate_source.intValue() == 3) {
				return "ETC";
			} else if (exit_plate_source.intValue() == 4) {
				String v = exitPlateLabel.getText();
				v = v + " [" + L.get("labelFuzzyMatch") + "]";
				exitPlateLabel.setText(v);

				String exit_reg_plate = this.record.getExit_reg_plate();
				if (exit_reg_plate != null && exit_reg_plate.length() > 0) {
					return L.get("labelRecognition") + ": " + exit_reg_plate;
				}
				String exit_obu_plate = this.record.getExit_obu_plate();
				if (exit_obu_plate != null && exit_obu_plate.length() > 0) {
					return "ETC: " + exit_obu_plate;
				}
			}
		}
		return null;
	}

	/**
	 * Mirrors getExitPassInfo for the entry side, with two differences: a missing entry time gives
	 * the no-entry text, and an empty plate gives an empty string. For source 2, the plate label
	 * also gets a tooltip naming the user who modified the plate, when that name is known.
	 */
	private String getEnterPassInfo(JLabel enterPlateLabel) {
		if (this.record.getEnter_time() == null) {
			return L.get("noEntryRecord");
		}
		if (this.record.getEnter_plate() == null || this.record.getEnter_plate().length() == 0) {
			return "";
		}
		Integer enter_plate_source = this.record.getEnter_plate_source();
		if (enter_plate_source != null) {
			if (enter_plate_source.intValue() == 0) {
				return L.get("labelEntryRecognition");
			} else if (enter_plate_source.intValue() == 1) {
				return L.get("entryManualPass");
			} else if (enter_plate_source.intValue() == 2) {
				String v = enterPlateLabel.getText();
				v = v + " [" + L.get("labelModified") + "]";
				if (this.record.getEnter_plate_modify_user_name() != null && this.record.getEnter_plate_modify_user_name().length() > 0) {
					enterPlateLabel.setToolTipText(L.get("bySomebodyModified", this.record.getEnter_plate_modify_user_name()));
				}
				enterPlateLabel.setText(v);

				String enter_reg_plate = this.record.getEnter_reg_plate();
				if (enter_reg_plate != null && enter_reg_plate.length() > 0) {
					return L.get("labelRecognition") + ": " + enter_reg_plate;
				}
				String enter_obu_plate = this.record.getEnter_obu_plate();
				if (enter_obu_plate != null && enter_obu_plate.length() > 0) {
					return "ETC: " + enter_obu_plate;
				}
				return L.get("entryManualPass");
			} else if (enter_plate_source.intValue() == 3) {
				return "ETC";
			} else if (enter_plate_source.intValue() == 4) {
				String v = enterPlateLabel.getText();
				v = v + " [" + L.get("labelFuzzyMatch") + "]";
				enterPlateLabel.setText(v);

				String enter_reg_plate = this.record.getEnter_reg_plate();
				if (enter_reg_plate != null && enter_reg_plate.length() > 0) {
					return L.get("labelRecognition") + ": " + enter_reg_plate;
				}
				String enter_obu_plate = this.record.getEnter_obu_plate();
				if (enter_obu_plate != null && enter_obu_plate.length() > 0) {
					return "ETC: " + enter_obu_plate;
				}
			}
		}
		return null;
	}

	/**
	 * Only the "vk_esc" command bound in init0 is handled; it closes the dialog and releases its
	 * resources.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if ("vk_esc".equals(cmd)) {
			this.dispose();
		}
	}

}
