/*
 * Shows the latest car pass record as pictures on the left half of the panel and eight text rows
 * on the right. Records come in through setPassRecord, and the display work is posted with
 * SwingUtil.invokeLater and runs under setRecordLock. While the panel is deselected, only the
 * newest record is kept in needUpdateRef, and onSelect replays it. A record with an exit time
 * shows the entry and exit pictures stacked in halfPicPanel, and an entry-only record shows one
 * picture in onePicPanel; the chosen panel is moved to the front of the layered pane. init must
 * run first, since it creates every component the other methods use.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MainPassRecordPanel extends JPanel {

	private static final long serialVersionUID = -5340416092495993752L;
	/**
	 * Holds a blank panel, onePicPanel and halfPicPanel on one bounds; setPicSelectedComponent
	 * decides which of them is visible in front.
	 */
	private JLayeredPane picLayer;
	private JPanel onePicPanel;
	private PicLabel onePicLabel;
	/**
	 * Target size that pictures are scaled to in the single-picture view; the two half sizes below
	 * play the same part for the stacked view.
	 */
	private Dimension onePicSize;

	private JPanel halfPicPanel;
	private PicLabel topPicLabel;
	private PicLabel bottomPicLabel;
	private Dimension halfTopPicSize;
	private Dimension halfBottomPicSize;
	/**
	 * Eight labels, one per row; the meaning of each row depends on whether setEnterRecord or
	 * setExitRecord filled it last.
	 */
	private List<JLabel> infoLabelList;
	/**
	 * Screen reference size; init and createImage scale margins, fonts and the plate overlay
	 * against it.
	 */
	private Dimension rootSize;
    /**
     * Panel currently moved to the front, so repeated selections of the same panel skip
     * moveToFront.
     */
    private volatile Component picSelectP = null;
	/**
	 * Starts true, so records are shown right away until onDisSelect is called.
	 */
	private volatile boolean selected = true;
	/**
	 * Newest record received while deselected; onSelect consumes it and resets it to null.
	 */
	private AtomicReference<CarparkPassRecord> needUpdateRef = new AtomicReference<CarparkPassRecord>();
	/**
	 * Only written inside the posted runnable under setRecordLock, so it changes when the display
	 * is rendered, not when setPassRecord is called.
	 */
	private volatile CarparkPassRecord lastDisplayRecord;
	private final Object setRecordLock = new Object();

	/**
	 * The left half of size.width is for pictures, then a gap of 8/1024 of the root width, and the
	 * remaining width holds the eight rows. For example, size 800x300 with a root width of 1024
	 * gives a 400x300 picture area, a gap of 8, and text starting at x=408 with a width of 392.
	 */
	public void init(Dimension size, CarparkMainFrame frame) {
		rootSize = frame.getRootSize();
		setLayout(new XYLayout());
		int halfWidth = size.width / 2;
		picLayer = new JLayeredPane();
		Dimension halfSize = new Dimension(halfWidth, size.height);
		picLayer.setPreferredSize(halfSize);
		// Position 0 is the front of the default layer, so this blank panel covers the picture
		// panels until setPicSelectedComponent moves one of them forward.
		JPanel blankPanel0 = new JPanel();
		blankPanel0.setBackground(getBackground());
		blankPanel0.setBounds(0, 0, halfSize.width, halfSize.height);
		picLayer.add(blankPanel0, 0);

		onePicPanel = new JPanel();
		onePicPanel.setLayout(new GridLayout(1, 1, 0, 0));
		onePicPanel.setBackground(this.getBackground());
		onePicSize = halfSize;

		onePicLabel = new PicLabel();
		onePicPanel.add(onePicLabel);
		onePicPanel.setBounds(0, 0, halfSize.width, halfSize.height);
		picLayer.add(onePicPanel, 1);

		halfPicPanel = new JPanel();
		halfPicPanel.setLayout(new XYLayout());
		halfPicPanel.setBackground(this.getBackground());
		halfPicPanel.setBounds(0, 0, halfSize.width, halfSize.height);
		picLayer.add(halfPicPanel, 2);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridLayout(1, 1, 0, 0));
		topPanel.setBackground(this.getBackground());
		topPicLabel = new PicLabel();
		topPanel.add(topPicLabel);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridLayout(1, 1, 0, 0));
		bottomPicLabel = new PicLabel();
		bottomPanel.setBackground(this.getBackground());
		bottomPanel.add(bottomPicLabel);

		// One-pixel line reserved for the matte border under the top picture.
		int lineH = 1;

		int topx = 0;
		int topy = 0;
		int topW = halfSize.width;
		int topHeight = (halfSize.height - lineH) / 2;
		topPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.decode("#DBDBDB")));
		halfTopPicSize = new Dimension(topW, topHeight);
		XYConstraints topPanelCons = new XYConstraints(topx, topy, topW, topHeight + lineH);
		halfPicPanel.add(topPanel, topPanelCons);
		topy += topPanelCons.getHeight();
		halfBottomPicSize = new Dimension(topW, size.height - topy);
		halfPicPanel.add(bottomPanel, new XYConstraints(topx, topy, halfBottomPicSize.width, halfBottomPicSize.height));

		int x = 0;
		int y = 0;
		add(picLayer, new XYConstraints(x, y, halfSize.width, halfSize.height));

		JPanel rightPanel = new JPanel();
		rightPanel.setBackground(this.getBackground());
		// Gap scales with the screen width: 8 px at 1024 wide, 10 px at 1280.
		int marginLeft = (int) Math.round(frame.getRootSize().getWidth() * 8 / 1024);
		x = x + halfSize.width + marginLeft;
		int infoWidth = size.width - x;
		add(rightPanel, new XYConstraints(x, y, infoWidth, halfSize.height));
		int count = 8;
		rightPanel.setLayout(new GridLayout(count, 1, 0, 0));

		infoLabelList = new ArrayList<JLabel>(count);
		// Font grows with the screen height: 12 at 768 high, round(16.875)=17 at 1080.
		int fontSize = (int) Math.round(frame.getRootSize().getHeight() * 12d / 768d);
		
		Font textFont = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
		Color color = Color.BLACK;

		for (int i = 0; i < count; i++) {

			JLabel inoLabel = new JLabel();
			inoLabel.setFont(textFont);
			inoLabel.setForeground(color);
			infoLabelList.add(inoLabel);
			rightPanel.add(inoLabel);
		}
	}

	/**
	 * Falls back to the pending record when nothing has been rendered yet. lastDisplayRecord only
	 * updates once the posted runnable runs, so right after setPassRecord this can still return
	 * the previous record.
	 */
	public CarparkPassRecord getLastDisplayRecord() {
		if (lastDisplayRecord != null) {
			return lastDisplayRecord;
		}
		return needUpdateRef.get();
	}

	/**
	 * Retries only the pictures whose last load failed (loadImageOk false), and passes newSet
	 * false so a failed retry keeps the current icon. It picks labels with the same
	 * exit-then-entry test that setPassRecord uses to choose the view.
	 */
	public void refreshPic() {
		if (!selected) {
			return;
		}
		SwingUtil.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Checked again because the panel may have been deselected between posting and
				// running.
				if (!selected) {
					return;
				}
				synchronized (MainPassRecordPanel.this.setRecordLock) {
					CarparkPassRecord passRecord = MainPassRecordPanel.this.lastDisplayRecord;
					if (passRecord == null) {
						return;
					}
					if (passRecord.getExit_time() != null) {
						String enterCarPic = passRecord.getEnter_car_pic();
						String enterPlatePic = passRecord.getEnter_plate_pic();
						if (enterCarPic != null && enterCarPic.length() > 0) {
							if (!MainPassRecordPanel.this.topPicLabel.loadImageOk) {
								loadPic(enterCarPic, enterPlatePic, MainPassRecordPanel.this.topPicLabel, halfTopPicSize,
										false);
							}
						}
						String exitCarPic = passRecord.getExit_car_pic();
						String exitPlatePic = passRecord.getExit_plate_pic();
						if (exitCarPic != null && exitCarPic.length() > 0) {
							if (!MainPassRecordPanel.this.bottomPicLabel.loadImageOk) {
								loadPic(exitCarPic, exitPlatePic, MainPassRecordPanel.this.bottomPicLabel, halfBottomPicSize,
										false);
							}
						}
					} else if (passRecord.getEnter_time() != null) {
						String enterCarPic = passRecord.getEnter_car_pic();
						String enterPlatePic = passRecord.getEnter_plate_pic();
						if (enterCarPic != null && enterCarPic.length() > 0) {
							if (!MainPassRecordPanel.this.onePicLabel.loadImageOk) {
								loadPic(enterCarPic, enterPlatePic, MainPassRecordPanel.this.onePicLabel, onePicSize, false);
							}
						}
					}
				}
			}
		});
	}

	public void setPassRecord(final CarparkPassRecord passRecord) {
		// Records without a pass time are ignored; the ordering checks below dereference
		// getPass_time and rely on this.
		if (passRecord == null || passRecord.getPass_time() == null) {
			return;
		}
		if (!selected) {
			// While hidden, keep only the newest record so it can be shown on selection
			CarparkPassRecord old = needUpdateRef.get();
			if (old != null) {
				// An equal pass time replaces the pending record, so of two records with the same
				// time the later arrival wins.
				if (old.getPass_time().getTime() <= passRecord.getPass_time().getTime()) {
					needUpdateRef.set(passRecord);
				}
			} else {
				// With nothing pending, the record is queued only if it is not older than what is
				// already shown.
				CarparkPassRecord cur = lastDisplayRecord;
				if (cur == null || cur.getPass_time() == null) {
					needUpdateRef.set(passRecord);
				} else if (cur.getPass_time().getTime() <= passRecord.getPass_time().getTime()) {
					needUpdateRef.set(passRecord);
				}
			}
			return;
		} else {
			// Drops a record older than the displayed one. The comparison uses lastDisplayRecord
			// as it is now, which records already posted but not yet run have not updated.
			CarparkPassRecord cur = lastDisplayRecord;
			if (cur != null) {
				if (cur.getPass_time().getTime() > passRecord.getPass_time().getTime()) {
					return;
				}
			}
		}
		SwingUtil.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					synchronized (setRecordLock) {
						// Set before rendering so refreshPic retries against this record. A record
						// with neither an exit nor an entry time still becomes lastDisplayRecord
						// but leaves the display unchanged.
						MainPassRecordPanel.this.lastDisplayRecord = passRecord;
						if (passRecord.getExit_time() != null) {
							setExitRecord(passRecord);
						} else if (passRecord.getEnter_time() != null) {
							setEnterRecord(passRecord);
						}
					}

				} catch (Exception ex) {
					GuiLog.getLog().warn("", ex);
				}
			}
		});
	}

	private void setPicSelectedComponent(Component c) {
		if (picSelectP != c) {
			picLayer.moveToFront(c);
			picSelectP = c;
		}
	}

	/**
	 * Both pictures are loaded with newSet true, so a missing or unreadable file shows the no_pic
	 * placeholder instead of the previous vehicle's picture.
	 */
	private void setExitRecord(CarparkPassRecord passRecord) {
		String enterCarPic = passRecord.getEnter_car_pic();
		String enterPlatePic = passRecord.getEnter_plate_pic();
		String exitCarPic = passRecord.getExit_car_pic();
		String exitPlatePic = passRecord.getExit_plate_pic();
		loadPic(enterCarPic, enterPlatePic, topPicLabel, halfTopPicSize, true);
		loadPic(exitCarPic, exitPlatePic, bottomPicLabel, halfBottomPicSize, true);
		setPicSelectedComponent(halfPicPanel);
		infoLabelList.get(7).setToolTipText(null);

		// A null state becomes 0, which matches no branch and leaves t null. Codes 6, 8, 7 and 4
		// map to message keys, and t is placed in a free row later.
		int passStateValue = passRecord.getPass_state_value() == null ? 0 : passRecord.getPass_state_value();
		String t = null;
		if (passStateValue == 6) {
			t = L.get("blacklistCar");
		} else if (passStateValue == 8) {
			t = L.get("disabled");
		} else if (passStateValue == 7) {
			t = L.get("notEnabled");
		} else if (passStateValue == 4) {
			t = L.get("monthlyPassExpired");
		}
		// The plate source code adds a suffix after the plate. Code 3 appends the literal "OBU: "
		// with no message key, and any other code appends nothing.
		String plate = passRecord.getExit_plate();
		if (plate != null && plate.length() > 0) {
			if (passRecord.getExit_plate_source() != null) {
				if (passRecord.getExit_plate_source() == 0) {
					plate += ", " + L.get("labelRecognition");
				} else if (passRecord.getExit_plate_source() == 1) {
					plate += ", " + L.get("labelManualInput");
				} else if (passRecord.getExit_plate_source() == 2) {
					plate += ", " + L.get("labelManualModify");
				} else if (passRecord.getExit_plate_source() == 3) {
					plate += ", OBU: ";
				}else if (passRecord.getExit_plate_source() == 4) {
					plate += ", " + L.get("labelFuzzyMatch");
				}
			}
		}

		infoLabelList.get(0).setText(plate);

		// Without an entry time, the rows are: 1 a no-match message, 2 exit time (SHORT), 3 exit
		// channel, 4 pass and car type, 5 area, 6 owner, 7 expiry or balance.
		if (passRecord.getEnter_time() == null) {
			infoLabelList.get(4).setToolTipText(null);
			infoLabelList.get(2).setToolTipText(null);
			infoLabelList.get(1).setText(L.get("noMatchEntryRecord"));
			infoLabelList.get(2).setText(
					DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(passRecord.getExit_time()));
			infoLabelList.get(3).setText(passRecord.getExit_channel_name());
			infoLabelList.get(4).setText(passRecord.getPassport_type_name() + ", " + passRecord.getExit_car_type_name());
			infoLabelList.get(5).setText(passRecord.getArea_name());
			if (passRecord.getCar_owner_name() != null && passRecord.getCar_owner_name().length() > 0) {
				infoLabelList.get(6).setText(passRecord.getCar_owner_name());
			} else {
				infoLabelList.get(6).setText(null);
			}
			// Pass type 2 with a valid date shows the expiry date, and type 1 with a balance shows
			// the balance; anything else leaves row 7 empty.
			if (passRecord.getPass_type() != null) {
				if (passRecord.getExit_valid_date() != null && passRecord.getPass_type() == 2) {
					infoLabelList.get(7).setText(
							L.get("expiryDate") + ": "
									+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(passRecord.getExit_valid_date()));
				} else if (passRecord.getExit_balance() != null && passRecord.getPass_type() == 1) {
					infoLabelList.get(7).setText(L.get("balance") + ": " + passRecord.getExit_balance());
				} else {
					infoLabelList.get(7).setText(null);
				}
			} else {
				infoLabelList.get(7).setText(null);
			}
			// Status text goes into the first empty row of 6 and 7. If both are filled, it is
			// appended to row 6, for example "Owner, Disabled".
			if (t != null) {
				if (infoLabelList.get(6).getText() == null) {
					infoLabelList.get(6).setText(t);
				} else if (infoLabelList.get(7).getText() == null) {
					infoLabelList.get(7).setText(t);
				} else {
					String v = infoLabelList.get(6).getText();
					infoLabelList.get(6).setText(v + ", " + t);
				}
			}

		} else {
			// With an entry time, the rows are: 1 entry channel, 2 entry time, 3 exit channel, 4
			// exit time, 5 type names, 6 expiry/balance or owner or duration, 7 money summary or
			// owner.
			infoLabelList.get(1).setText(passRecord.getEnter_channel_name());
			infoLabelList.get(3).setText(passRecord.getExit_channel_name());
			infoLabelList.get(2).setText(
					DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale()).format(passRecord.getEnter_time()));
			infoLabelList.get(4).setText(
					DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale()).format(passRecord.getExit_time()));
			// Minutes are truncated: entering at 10:00:00 and leaving at 11:30:59 gives 90.
			int parkLen = (int) TimeUnit.MILLISECONDS.toMinutes(passRecord.getExit_time().getTime() - passRecord.getEnter_time().getTime());
			ApplicationService apps = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			infoLabelList.get(4).setToolTipText(L.get("parking") + ": " + apps.getTimeLenDes(parkLen));
			// Both time rows share the same parking-duration tooltip; setEnterRecord and the
			// no-entry branch clear it again.
			infoLabelList.get(2).setToolTipText(infoLabelList.get(4).getToolTipText());
			infoLabelList.get(5).setText(passRecord.getPassport_type_name() + ", " + passRecord.getExit_car_type_name());
			if (passRecord.getPass_type() != null) {
				if (passRecord.getExit_valid_date() != null && passRecord.getPass_type() == 2) {
					infoLabelList.get(6).setText(
							L.get("expiryDate") + ": "
									+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(passRecord.getExit_valid_date()));
				} else if (passRecord.getExit_balance() != null && passRecord.getPass_type() == 1) {
					infoLabelList.get(6).setText(L.get("balance") + ": " + passRecord.getExit_balance());
				} else {
					infoLabelList.get(6).setText(null);
				}
			} else {
				infoLabelList.get(6).setText(null);
			}
			// The money summary is built only when the charge due is positive. Null or
			// non-positive amounts below count as 0.
			if (passRecord.getExit_should_charge() != null && passRecord.getExit_should_charge().doubleValue() > 0) {
				double decuctMoney = 0;
				double discountMoney = 0;
				double alreadPaid = 0;
				double cash = 0;
				if (passRecord.getDeduct_money() != null && passRecord.getDeduct_money().doubleValue() > 0) {
					decuctMoney = passRecord.getDeduct_money().doubleValue();
				}

				if (passRecord.getAlready_paid() != null && passRecord.getAlready_paid().doubleValue() > 0) {
					alreadPaid = passRecord.getAlready_paid().doubleValue();
				}
				if (passRecord.getCash_pay() != null && passRecord.getCash_pay().doubleValue() > 0) {
					cash = passRecord.getCash_pay().doubleValue();
				}


				if (passRecord.getDiscount_money() != null && passRecord.getDiscount_money().doubleValue() > 0) {
					discountMoney = passRecord.getDiscount_money().doubleValue();
				}
				// Period free money is added to the discount, so a discount of 2 plus 3
				// period-free shows "Discount: 5".
				if (passRecord.getPeriod_multi_free() != null && passRecord.getPeriod_multi_free().doubleValue() > 0) {
					discountMoney = discountMoney + passRecord.getPeriod_multi_free().doubleValue();
				}
				String v = null;
				// A single payment source is shown by name with its original amount. For example,
				// deduction 2 alone gives "Deduction: 2". Mixed sources are summed into a cost:
				// paid 5 plus cash 3 gives "Cost: 8".
				if (decuctMoney > 0 && alreadPaid == 0 && cash == 0) {
					v = L.get("labelDeduction") + ": " + ServiceUtil.getMoneyStr(passRecord.getDeduct_money());
				} else if (cash > 0 && decuctMoney == 0 && alreadPaid == 0) {
					v = L.get("paymentMethodCash") + ": " + ServiceUtil.getMoneyStr(passRecord.getCash_pay());
				} else {
					alreadPaid = alreadPaid + cash + decuctMoney;
					if (alreadPaid > 0) {
						v = L.get("labelCost") + ": " + ServiceUtil.getMoneyStr(new BigDecimal(alreadPaid));
					}
				}
				if (discountMoney > 0) {
					if (v == null || v.length() == 0) {
						v = L.get("labelDiscount") + ": " + ServiceUtil.getMoneyStr(new BigDecimal(discountMoney));
					} else {
						v = v + ", " + L.get("labelDiscount") + ": " + ServiceUtil.getMoneyStr(new BigDecimal(discountMoney));
					}
				}
				// When every amount is 0, the summary still shows "Cost: 0".
				if (v == null || v.length() == 0) {
					v = L.get("labelCost") + ": " + ServiceUtil.getMoneyStr(BigDecimal.valueOf(0));
				}
				// When row 6 holds no expiry or balance, it gets the owner with any status text,
				// or else the parking duration. In this branch, status text only appears together
				// with an owner name.
				if (infoLabelList.get(6).getText() == null) {

					if (passRecord.getCar_owner_name() != null && passRecord.getCar_owner_name().length() > 0) {
						if (t != null && t.length() > 0) {
							infoLabelList.get(6).setText(passRecord.getCar_owner_name() + ", " + t);
						} else {
							infoLabelList.get(6).setText(passRecord.getCar_owner_name());
						}
					} else {
						infoLabelList.get(6).setText(infoLabelList.get(4).getToolTipText());
					}
				}
				infoLabelList.get(7).setText(v);
			} else {
				// With no charge due, row 6 falls back to the duration, and row 7 shows the owner
				// (with any status text) or a zero cost.
				if (infoLabelList.get(6).getText() == null) {
					infoLabelList.get(6).setText(infoLabelList.get(4).getToolTipText());
				}
				if (passRecord.getCar_owner_name() != null && passRecord.getCar_owner_name().length() > 0) {
					if (t != null && t.length() > 0) {
						infoLabelList.get(7).setText(passRecord.getCar_owner_name() + ", " + t);
					} else {
						infoLabelList.get(7).setText(passRecord.getCar_owner_name());
					}
				} else {
					infoLabelList.get(7).setText(L.get("labelCost") + ": " + ServiceUtil.getMoneyStr(BigDecimal.valueOf(0)));
				}
			}
		}
	}

	/**
	 * Uses the single-picture view and clears the tooltips left on rows 2, 4 and 7 by an exit
	 * display.
	 */
	private void setEnterRecord(CarparkPassRecord passRecord) {
		String enterCarPic = passRecord.getEnter_car_pic();
		String enterPlatePic = passRecord.getEnter_plate_pic();

		loadPic(enterCarPic, enterPlatePic, onePicLabel, onePicSize, true);
		setPicSelectedComponent(onePicPanel);
		infoLabelList.get(7).setToolTipText(null);
		infoLabelList.get(4).setToolTipText(null);
		infoLabelList.get(2).setToolTipText(null);
		String plate = passRecord.getEnter_plate();
		if (plate != null && plate.length() > 0) {
			if (passRecord.getEnter_plate_source() != null) {
				if (passRecord.getEnter_plate_source() == 0) {
					plate += ", " + L.get("labelRecognition");
				} else if (passRecord.getEnter_plate_source() == 1) {
					plate += ", " + L.get("labelManualInput");
				} else if (passRecord.getEnter_plate_source() == 2) {
					plate += ", " + L.get("labelManualModify");
				} else if (passRecord.getEnter_plate_source() == 3) {
					// Code 3 appends "OBU" without the colon used by the exit display.
					plate += ", OBU";
				} else if (passRecord.getEnter_plate_source() == 4) {
					plate += ", " + L.get("labelFuzzyMatch");
				}
			}
		}
		infoLabelList.get(2).setHorizontalAlignment(SwingConstants.LEFT);
		infoLabelList.get(4).setHorizontalAlignment(SwingConstants.LEFT);
		// Rows are: 0 plate, 1 entry channel, 2 area, 3 entry time (MEDIUM), 4 pass type, 5 car
		// type, 6 owner, 7 expiry or balance.
		infoLabelList.get(0).setText(plate);
		infoLabelList.get(1).setText(passRecord.getEnter_channel_name());
		infoLabelList.get(2).setText(passRecord.getArea_name());
		infoLabelList.get(3).setText(
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale()).format(passRecord.getEnter_time()));
		infoLabelList.get(4).setText(passRecord.getPassport_type_name());
		infoLabelList.get(5).setText(passRecord.getEnter_car_type_name());
		if (passRecord.getCar_owner_name() != null && passRecord.getCar_owner_name().length() > 0) {
			infoLabelList.get(6).setText(passRecord.getCar_owner_name());
		} else {
			infoLabelList.get(6).setText(null);
		}
		if (passRecord.getPass_type() != null) {
			if (passRecord.getEnter_valid_date() != null && passRecord.getPass_type() == 2) {
				infoLabelList.get(7).setText(
						L.get("expiryDate") + ": "
								+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale()).format(passRecord.getEnter_valid_date()));
			} else if (passRecord.getEnter_balance() != null && passRecord.getPass_type() == 1) {
				infoLabelList.get(7).setText(L.get("balance") + ": " + passRecord.getEnter_balance());
			} else {
				infoLabelList.get(7).setText(null);
			}
		} else {
			infoLabelList.get(7).setText(null);
		}
		// Same codes as for an exit, plus code 1, which maps to a no-permission-to-enter message.
		int passStateValue = passRecord.getPass_state_value() == null ? 0 : passRecord.getPass_state_value();
		String t = null;
		if (passStateValue == 6) {
			t = L.get("blacklistCar");
		} else if (passStateValue == 8) {
			t = L.get("disabled");
		} else if (passStateValue == 7) {
			t = L.get("notEnabled");
		} else if (passStateValue == 4) {
			t = L.get("monthlyPassExpired");
		} else if (passStateValue == 1) {
			t = L.get("noPermissionToEntry");
		}
		if (t != null) {
			if (infoLabelList.get(6).getText() == null) {
				infoLabelList.get(6).setText(t);
			} else if (infoLabelList.get(7).getText() == null) {
				infoLabelList.get(7).setText(t);
			} else {
				String v = infoLabelList.get(6).getText();
				infoLabelList.get(6).setText(v + ", " + t);
			}

		}
	}

	/**
	 * Label that remembers whether its current icon is a real picture, so refreshPic can retry
	 * only the failures.
	 */
	private static class PicLabel extends JLabel {

		private static final long serialVersionUID = 1L;
		private volatile boolean loadImageOk = false;

	}

	/**
	 * bigPath is the car picture and smallPath the optional plate picture; each is mapped to a
	 * local file by RecordSaveService. With newSet true, any failure shows the placeholder and
	 * clears loadImageOk. With newSet false, a failure leaves the label untouched.
	 */
	private void loadPic(String bigPath, String smallPath, PicLabel picLabel, Dimension size, boolean newSet) {
		if (bigPath == null || bigPath.length() == 0) {

			if (newSet) {
				picLabel.setIcon(getNoPicImage(size));
				picLabel.setText(null);
				picLabel.loadImageOk = false;
			}
			return;
		}
		RecordSaveService s = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		String path = s.getLocalPicPath(bigPath);
		String localCarPath = null;
		String localPlatePath = null;
		File file = new File(path);
		// Only an existing regular file counts. A missing car picture means nothing to show, while
		// a missing plate picture only removes the overlay.
		if (file.exists() && file.isFile()) {
			localCarPath = file.getAbsolutePath();
		}
		if (smallPath != null && smallPath.length() > 0) {
			path = s.getLocalPicPath(smallPath);
			file = new File(path);
			if (file.exists() && file.isFile()) {
				localPlatePath = file.getAbsolutePath();
			}
		}

		if (localCarPath != null) {
			Image image = loadImage(localCarPath, localPlatePath, size);
			if (image == null) {
				if (newSet) {
					picLabel.setIcon(getNoPicImage(size));
					picLabel.setText(null);
					picLabel.loadImageOk = false;
				}
				return;
			}
			picLabel.setIcon(new ImageIcon(image));
			picLabel.setText(null);
			// Success marks the label loaded whether this was a new display or a retry.
			picLabel.loadImageOk = true;
			return;

		}
		if (newSet) {
			picLabel.setIcon(getNoPicImage(size));
			picLabel.setText(null);
			picLabel.loadImageOk = false;
		}

	}

	/**
	 * Returns null for an empty path, a missing or unreadable file, or a decode failure.
	 * ImageIO.read itself returns null when no reader handles the format. Any throwable is logged
	 * and turned into null.
	 */
	private BufferedImage loadImage(String path) {
		try {

			if (path == null || path.length() <= 0) {
				return null;
			}

			File file = new File(path);
			if (!file.exists() || !file.isFile()) {
				return null;
			}
			if (!file.canRead()) {
				return null;
			}
			return ImageIO.read(file);

		} catch (Throwable ex) {
			GuiLog.getLog().warn(new StringBuilder("loading Pic error! path：").append(path).append(", cause:").append(ex.getMessage()).toString());
			return null;
		}
	}

	/**
	 * Only the car picture is required; a null plate picture just skips the overlay in
	 * createImage.
	 */
	private BufferedImage loadImage(String bigPath, String smallPath, Dimension picSize) {
		BufferedImage bigImage = loadImage(bigPath);
		if (bigImage == null) {
			return null;
		}
		BufferedImage smallImage = loadImage(smallPath);
		return createImage(bigImage, smallImage, picSize);
	}

	/**
	 * Returns null when the skin has no no_pic image, and setIcon(null) then leaves the label
	 * without an icon.
	 */
	private ImageIcon getNoPicImage(Dimension picSize) {
		Image image = getNoPicImage0(picSize);
		if (image != null) {
			return new ImageIcon(image);
		}
		return null;
	}

	private Image getNoPicImage0(Dimension picSize) {
		Image image = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("no_pic");

		if (image != null) {
			if (picSize == null) {
				return image;
			}
			return SwingUtil.resizeImage(image, picSize.width, picSize.height);
		}
		return null;
	}

	/**
	 * Scales the car picture to the given size and draws the plate picture in
	 * its lower left corner.
	 */
	private BufferedImage createImage(BufferedImage bigImage, BufferedImage smallImage, Dimension picSize) {
		if (bigImage == null) {
			return null;
		}
		if (picSize == null) {
			return bigImage;
		}
		int bigWith = picSize.width;
		int bigHeight = picSize.height;

		try {
			// The copy keeps the source image type. A custom-typed source makes the BufferedImage
			// constructor throw, and the catch below then falls back to a plain resize.
			BufferedImage newImage = new BufferedImage(bigWith, bigHeight, bigImage.getType());
			Graphics g = newImage.getGraphics();
			try {
				Image image = bigImage.getScaledInstance(bigWith, bigHeight, Image.SCALE_SMOOTH);

				g.drawImage(image, 0, 0, null);
				if (smallImage != null) {

					int smallImageWidth = smallImage.getWidth();
					// The plate is capped at 110x45 before scaling to the screen, so large plate
					// crops do not cover the car picture.
					if (smallImageWidth > 110) {
						smallImageWidth = 110;
					}
					int smallImageHegiht = smallImage.getHeight();
					if (smallImageHegiht > 45) {
						smallImageHegiht = 45;
					}

					// At a root size of 1280x768, a 200x60 plate is capped to 110x45 and drawn at
					// 100x45. At 1920x1080, it becomes round(165)-10=155 by round(63.28)=63.
					int smallWidth = (int) Math.round(rootSize.getWidth() * smallImageWidth / 1280) - 10;
					int smallHeight = (int) Math.round(rootSize.getHeight() * smallImageHegiht / 768);
					// Never larger than the target picture.
					if (smallWidth > bigWith) {
						smallWidth = bigWith;
					}
					if (smallHeight > bigHeight) {
						smallHeight = bigHeight;
					}
					Image i = SwingUtil.resizeImage((Image) smallImage, smallWidth, smallHeight);
					int marginLeft = 0;
					int marginBottom = 3;
					int x = marginLeft;

					// The plate sits at the left edge, 3 px above the bottom. y is clamped to 0
					// when the plate fills the height.
					int y = bigHeight - marginBottom - smallHeight;

					if (y < 0) {
						y = 0;
					}
					g.drawImage(i, x, y, null);
				}

			} finally {
				g.dispose();
			}
			return newImage;
		} catch (Throwable ex) {
			try {
				return SwingUtil.resizeImage(bigImage, bigWith, bigHeight);
			} catch (Throwable ex1) {
				return bigImage;
			}
		}

	}

	/**
	 * The pending slot is cleared before replaying, and since selected is already true,
	 * setPassRecord takes the visible path and still drops the record if an equal-or-newer one is
	 * shown.
	 */
	public void onSelect() {
		selected = true;
		CarparkPassRecord r = needUpdateRef.get();
		if (r != null) {
			needUpdateRef.set(null);
			setPassRecord(r);
		}
	}

	/**
	 * After this, refreshPic does nothing and setPassRecord only stores records in needUpdateRef.
	 */
	public void onDisSelect() {
		selected = false;
	}
}
