package com.brasavo.carpark.gui.login;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDutyNumber;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.ParingSpaceVo;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CarparkMainFrame extends JFrame implements CarparkEventListener, GuiListener {

	private Dimension rootSize;

	private List<KeyValueEntry<JLabel, JLabel>> spaceLabelList;
	private JPanel centerRightPanel2;
	private XYConstraints centerRightPanel2XYConstraints;

	private JLabel dutyMoneyLabel;
	private JLabel dutyMoneyLabel1;
	private JLabel dutyUserNameLabel;
	private JLabel dutyTmeLabel;

	/**
	 * Builds the label and value pairs for the space display. "t-" keys give a taken-space count
	 * with no tooltip. "r-" keys give the remaining count, with a total and taken tooltip and the
	 * sub-area suffix removed from the name. Keys with any other prefix are skipped. A null space
	 * falls back to the ParkingSpace singleton.
	 */
	private List<KeyValueEntry<String, KeyValueEntry<String, String>>> getSpaceInfo(
			ParkingSpace sp) {
		Map<String, String> allSpaceInfoMap = ServiceUtil.getServiceContext()
				.getDBConfigCache().getDisplaySpaceInfoMap();
		List<KeyValueEntry<String, String>> list = getShowSpaceInfo(allSpaceInfoMap);
		if (sp == null)
			sp = ParkingSpace.getInstance();

		List<KeyValueEntry<String, KeyValueEntry<String, String>>> returnList = new ArrayList<KeyValueEntry<String, KeyValueEntry<String, String>>>(
				spaceLabelList.size());
		KeyValueEntry<String, KeyValueEntry<String, String>> entry;
		for (KeyValueEntry<String, String> s1 : list) {
			if (s1 == null)
				continue;
			String key = s1.getKey();
			if (key.startsWith("t-")) {
				int count = sp.getTookSpaceCount(key);
				entry = new KeyValueEntry<String, KeyValueEntry<String, String>>(
						s1.getValue(), new KeyValueEntry<String, String>(
								String.valueOf(count), null));
				returnList.add(entry);
			} else if (key.startsWith("r-")) {
				String spaceName = s1.getValue();
				if (spaceName != null) {
					String subAreaSuffix = "(含子区域)";
					String noSubAreaSuffix = "(不含子区域)";
					if (spaceName.endsWith(subAreaSuffix)) {
						spaceName = spaceName.substring(0, spaceName.length()
								- subAreaSuffix.length());
					} else {
						if (spaceName.endsWith(noSubAreaSuffix))
							spaceName = spaceName.substring(0, spaceName.length()
									- noSubAreaSuffix.length());
					}
				}

				ParingSpaceVo vo = sp.getRemainSpaceInfo(key);
				StringBuilder sb = new StringBuilder();
				sb.append("车位数:").append(vo.getTotal());
				sb.append(",已占用车位数:").append(vo.getTook());
				String tooTip = sb.toString();
				entry = new KeyValueEntry<String, KeyValueEntry<String, String>>(
						spaceName, new KeyValueEntry<String, String>(
								String.valueOf(vo.getRemain()), tooTip));
				returnList.add(entry);
			}
		}
		return returnList;
	}

	/**
	 * Fills at most spaceLabelList.size() entries in priority order: the whole-park area "r-a_0"
	 * first, then areas, then passport types, then car types. With more than one level-1 area,
	 * every area is listed. Otherwise only the inner areas are listed. Values come from
	 * allSpaceInfoMap and may be null when a key has no display text.
	 */
	private List<KeyValueEntry<String, String>> getDefaultDisplayInfo(
			Map<String, String> allSpaceInfoMap) {
		int index = 0;
		int count = spaceLabelList.size();
		List<KeyValueEntry<String, String>> returnList = new ArrayList<KeyValueEntry<String, String>>(
				count);
		String key;
		Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext()
				.getDBConfigCache().getAreasMap();
		int outArea = 0;
		int innerArea = 0;
		if (areaMap != null) {
			for (CarparkArea area : areaMap.values()) {
				// The area_level must be non-null for every area, or intValue throws.
				if (area.getArea_level().intValue() == 1) {
					outArea++;
				} else
					innerArea++;
			}
		}
		if (index < count) {
			key = "r-a_0";
			returnList.add(new KeyValueEntry<String, String>(key, allSpaceInfoMap
					.get(key)));
			index++;
		}
		if (outArea > 1) {
			for (CarparkArea area : areaMap.values()) {
				if (index < count) {
					key = new StringBuilder().append("r-a_")
							.append(area.getArea_no()).toString();
					returnList.add(new KeyValueEntry<String, String>(key, allSpaceInfoMap
							.get(key)));
					index++;
				}
			}
		} else if (innerArea > 0) {
			for (CarparkArea area : areaMap.values()) {
				if (area.getArea_level().intValue() > 1) {
					if (index < count) {
						key = new StringBuilder().append("r-a_")
								.append(area.getArea_no()).toString();
						returnList.add(new KeyValueEntry<String, String>(key, allSpaceInfoMap
								.get(key)));
						index++;
					}
				}
			}
		}

		if (index < count) {
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil
					.getServiceContext().getDBConfigCache().getPassportTypeMap();
			if (passportTypeMap != null) {
				for (CarparkPassportType t : passportTypeMap.values()) {
					if (index < count) {
						key = new StringBuilder().append("t-a_0-b_")
								.append(t.getPassport_type_no()).toString();
						returnList.add(new KeyValueEntry<String, String>(key, allSpaceInfoMap
								.get(key)));
						index++;
					}
				}
			}
		}

		if (index < count) {
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext()
					.getDBConfigCache().getCarTypeMap();
			if (carTypeMap != null) {
				for (CarparkCarType t : carTypeMap.values()) {
					if (index < count) {
						key = new StringBuilder("t-a_0-c_")
								.append(t.getCar_type_no()).toString();
						returnList.add(new KeyValueEntry<String, String>(key, allSpaceInfoMap
								.get(key)));
						index++;
					}
				}
			}
		}
		return returnList;
	}

	public JLabel getDutyMoneyLabel() {
		return this.dutyMoneyLabel;
	}

	/**
	 * The data is gathered on the calling thread, and only the label update is posted to the Swing
	 * event thread.
	 */
	private void rereshParkingSpaceInfo(final ParkingSpace sp) {
		final List<KeyValueEntry<String, KeyValueEntry<String, String>>> info = getSpaceInfo(sp);
		SwingUtil.invokeLater(new Runnable() {

					@Override
					public void run() {
						setParkingSpaceInfo(info);
					}

				});
	}

	/**
	 * Parses the comma-separated "monitor.panel.showpaymethods" property into pay method ids, for
	 * example "3,5" gives {3, 5}. If the property is missing or empty, or any part is not an
	 * integer (including " 5" with a space), the result is null.
	 */
	private int[] getDisplayPayMethodPlugins() {
		String showPayMethods = System
				.getProperty("monitor.panel.showpaymethods");
		if (showPayMethods == null || showPayMethods.length() <= 0)
			return null;
		int[] ids;
		try {
			String[] parts = showPayMethods.split(",");
			ids = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				ids[i] = Integer.parseInt(parts[i]);
			}
			return ids;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lays out the duty panel with absolute XYConstraints. Sizes scale from a 768-pixel root
	 * height and a 160 by 230 panel reference, so at a root height of 1536 the money font is
	 * round(1536*22/768) = 44. When the extra pay-method line is shown, fonts and gaps shrink so
	 * both totals fit. rootSize and centerRightPanel2XYConstraints must be set before this runs.
	 */
	private void initCenterRightPanel2() {
		int[] addPayMethods = getDisplayPayMethodPlugins();
		if (addPayMethods != null && addPayMethods.length > 0) {
			dutyMoneyLabel1 = new JLabel();
		}
		int moneyX = 5;
		int moneyWidth = centerRightPanel2XYConstraints.getWidth()
				- 2 * moneyX;
		int moneyFontSize = (int) Math
				.round(rootSize.getHeight() * 22.0 / 768);

		int moneyFontSize1;
		if (dutyMoneyLabel1 != null) {
			moneyFontSize1 = (int) Math.round(rootSize.getHeight() * 16.0 / 768);
		} else
			moneyFontSize1 = moneyFontSize;
		Color yellow = Color.decode("#FC8E22");
		int mxtFontSize = (int) Math
				.round(rootSize.getHeight() * 12.0 / 768);
		int mxtFontSize1;
		if (dutyMoneyLabel1 != null)
			mxtFontSize1 = (int) Math
					.round(rootSize.getHeight() * 10.0 / 768);
		else
			mxtFontSize1 = mxtFontSize;

		int dbMtop = (int) Math.round(centerRightPanel2XYConstraints
				.getHeight() * 7.0 / 160) - 3;
		// The vertical padding is clamped at zero for small panels, since 7/160 of a very short
		// height minus 3 goes negative.
		if (dbMtop < 0)
			dbMtop = 0;
		int moneyHeight = moneyFontSize1 + 2 * dbMtop;
		int moneyY = (int) Math.round(centerRightPanel2XYConstraints
				.getHeight() * 26.0 / 160)
				- dbMtop;
		if (dutyMoneyLabel1 != null) {
			moneyY = (int) Math.round(centerRightPanel2XYConstraints
					.getHeight() * 16.0 / 160)
					- dbMtop;
		}

		dutyMoneyLabel = new JLabel();
		dutyMoneyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		dutyMoneyLabel.setForeground(yellow);
		dutyMoneyLabel.setFont(new Font(SwingUtil
				.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD,
				moneyFontSize1));
		centerRightPanel2.add(dutyMoneyLabel, new XYConstraints(moneyX, moneyY,
				moneyWidth, moneyHeight));

		Color gray = Color.decode("#888888");
		JLabel mxt = new JLabel("本班收费(现金)");
		mxt.setHorizontalAlignment(SwingConstants.CENTER);
		mxt.setForeground(gray);
		mxt.setVerticalAlignment(SwingConstants.TOP);
		mxt.setFont(new Font(SwingUtil
				.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
				mxtFontSize1));
		int mxtWith = moneyWidth;
		int mxtX = moneyX;
		int mxtY = moneyY + moneyHeight;
		int mxzz = (int) Math.round(centerRightPanel2XYConstraints
				.getHeight() * 20.0 / 160) - 3;
		if (dutyMoneyLabel1 != null)
			mxzz = (int) Math
					.round(centerRightPanel2XYConstraints.getHeight()
							* 10.0 / 160) - 3;
		int mxtHeight = mxzz + mxtFontSize1;
		centerRightPanel2.add(mxt, new XYConstraints(mxtX, mxtY, mxtWith,
				mxtHeight));

		if (dutyMoneyLabel1 != null) {
			dutyMoneyLabel1.setHorizontalAlignment(SwingConstants.CENTER);
			dutyMoneyLabel1.setForeground(yellow);
			dutyMoneyLabel1.setFont(new Font(SwingUtil
					.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD,
					moneyFontSize1));
			// Stacks the second amount and its caption below the cash caption, advancing mxtY by
			// each row's height.
			mxtY+= mxtHeight;
			centerRightPanel2.add(dutyMoneyLabel1, new XYConstraints(moneyX,
					mxtY, moneyWidth, moneyHeight));

			String payMethodName = System
					.getProperty("monitor.panel.showpaymethodName");
			if (payMethodName == null)
				payMethodName = "";
			mxt = new JLabel("本班收费(" + payMethodName + ")");
			mxt.setHorizontalAlignment(SwingConstants.CENTER);
			mxt.setForeground(gray);
			mxt.setVerticalAlignment(SwingConstants.TOP);
			mxt.setFont(new Font(SwingUtil
					.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
					mxtFontSize1));
			
			mxtY += moneyHeight;
			centerRightPanel2.add(mxt, new XYConstraints(mxtX, mxtY, mxtWith,
					mxtHeight));
			mxtY += dbMtop;
		}

		JLabel userLabel = new JLabel("值班人员");
		userLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		userLabel.setForeground(gray);
		userLabel.setVerticalAlignment(SwingConstants.TOP);

		int txFontSize = (int) Math
				.round(rootSize.getHeight() * 14.0 / 768);
		if (dutyMoneyLabel1 != null)
			txFontSize = (int) Math
					.round(rootSize.getHeight() * 12.0 / 768);
		Font f1 = new Font(SwingUtil
				.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN,
				txFontSize);
		userLabel.setFont(f1);

		int y = mxtY + mxtHeight;
		int x = moneyX;
		int h = mxzz + txFontSize;
		int w = (int) Math.round(centerRightPanel2XYConstraints.getWidth()
				* 70.0 / 230);
		// This makes the label at least as wide as its characters at the font size plus a small
		// margin, so the four CJK characters are not clipped on narrow panels.
		int minW = userLabel.getText().length() * txFontSize + 11;
		if (w < minW)
			w = minW;
		centerRightPanel2.add(userLabel, new XYConstraints(x, y, w, h));

		Color black = Color.decode("#222222");
		dutyUserNameLabel = new JLabel();
		dutyUserNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		dutyUserNameLabel.setVerticalAlignment(SwingConstants.TOP);
		dutyUserNameLabel.setForeground(black);
		dutyUserNameLabel.setFont(f1);

		ApplicationService appService = (ApplicationService) ServiceUtil
				.getServiceContext().getService(ApplicationService.class);
		UserSession session = appService.getUserSession();
		if (session != null) {
			dutyUserNameLabel.setText(session.getUser().getUser_name());
		}
		int x1 = x
				+ w
				+ (int) Math.round(centerRightPanel2XYConstraints.getWidth()
						* 10.0 / 230);
		int w1 = centerRightPanel2XYConstraints.getWidth() - 3 - x1;
		centerRightPanel2.add(dutyUserNameLabel,
				new XYConstraints(x1, y, w1, h));

		y += h;
		// The duty-time row takes whatever height is left down to 3 pixels from the panel bottom.
		int h2 = centerRightPanel2XYConstraints.getHeight() - 3 - y;

		JLabel dutyLabel = new JLabel("上班时间");
		dutyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		dutyLabel.setForeground(gray);
		dutyLabel.setVerticalAlignment(SwingConstants.TOP);
		dutyLabel.setFont(f1);
		centerRightPanel2.add(dutyLabel, new XYConstraints(x, y, w, h2));

		dutyTmeLabel = new JLabel();
		dutyTmeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		dutyTmeLabel.setVerticalAlignment(SwingConstants.TOP);
		dutyTmeLabel.setForeground(black);
		dutyTmeLabel.setFont(f1);
		if (session != null && session.getDutyNumber() != null) {
			if (session.getDutyNumber().getStart_time() != null) {
				SimpleDateFormat df1 = new SimpleDateFormat("MM月dd日 HH:mm");
				dutyTmeLabel.setText(df1.format(session.getDutyNumber()
						.getStart_time()));
			}
		}
		centerRightPanel2.add(dutyTmeLabel, new XYConstraints(x1, y, w1, h2));
	}

	/**
	 * Unlike initCenterRightPanel2, this assumes a session with a duty and a start time are
	 * present. A null here throws.
	 */
	public void refreshDutyInfo() {
		ApplicationService appService = (ApplicationService) ServiceUtil
				.getServiceContext().getService(ApplicationService.class);
		UserSession session = appService.getUserSession();
		SimpleDateFormat df1 = new SimpleDateFormat("MM月dd日 HH:mm");
		dutyTmeLabel.setText(df1
				.format(session.getDutyNumber().getStart_time()));
		dutyUserNameLabel.setText(session.getUser().getUser_name());
		refreshTotalDutyCash();
	}

	private void refreshTotalDutyCash() {
		ServiceUtil.getServiceContext().getWorkThreadPool()
				.submit(new Runnable() {
			
					// Sums tran_money for the logged-in duty over the given pay methods, and
					// returns zero when there is no session or duty. payMethods must be non-null,
					// and an empty array adds no pay_method filter.
					public BigDecimal queryDutyTotalPays(
							ApplicationService appService, int[] payMethods,
							Date endDate) {
						UserSession loginUserSession = appService
								.getUserSession();
						if (loginUserSession == null)
							return Constants.MONEY_ZERO;
						CarparkDutyNumber dutyNumber = loginUserSession
								.getDutyNumber();
						if (dutyNumber == null)
							return Constants.MONEY_ZERO;
						CommonDaoService commonServie = (CommonDaoService) ServiceUtil
								.getServiceContext().getService(
										CommonDaoService.class);
						// Only transactions from the current duty's start time onward are summed;
						// a null endDate leaves the range open-ended.
						SearchParam p = new SearchParam(
								commonServie.getTableName(CarparkTransaction.class));
						p.addGTE("tran_time", dutyNumber.getStart_time());
						if (endDate != null) {
							p.addLTE("tran_time", endDate);
						}
						// A single id uses an equality match, and several ids are each added to an
						// IN condition on pay_method.
						if (payMethods.length == 1)
							p.addEQ("pay_method", payMethods[0]);
						else {
							for (int payMethod : payMethods) {
								p.addIN("pay_method", payMethod);
							}
						}

						Set<String> hostSet = new HashSet<String>();
						hostSet.add(ServiceUtil.getServiceContext()
								.getLocalHostNo());
						CarparkLocalConfig config = ServiceUtil
								.getServiceContext().getCarparkLocalConfig();
						if (config != null) {
							// Only when all three local-config values match (host_use 1, net_mode
							// 2, deploy type 1) are channel slave hosts added, so their
							// transactions count toward this duty's total.
							if (config.getHost_use().intValue() == 1
									&& config.getNet_mode().intValue() == 2
									&& config.getCarpark_deploy_type()
											.intValue() == 1) {
								Enumeration<PassChannel> channelEnum = ServiceUtil
										.getServiceContext()
										.getPassChannelManager().getChannels();
								if (channelEnum != null) {
									while (channelEnum.hasMoreElements()) {
										PassChannel chanel = channelEnum
												.nextElement();
										String slaveHostNo = chanel
												.getChannel()
												.getSlave_managed_host_no();
										if (slaveHostNo != null
												&& slaveHostNo.length() > 0)
											hostSet.add(slaveHostNo);
									}
								}
							}
						}

						// The set always holds the local host number, so size 1 means no extra
						// slave hosts were found and an equality match is enough.
						if (hostSet.size() == 1)
							p.addEQ("host_no", ServiceUtil.getServiceContext()
									.getLocalHostNo());
						else
							p.addINList("host_no", hostSet);
						p.addEQ("duty_no", dutyNumber.getDuty_no());
						p.addEQ("operate_user_code",
								dutyNumber.getLogin_duty_user_code());
						// Only rows with pay_scene 0 and tran_type 0 are summed.
						p.addEQ("pay_scene", 0);
						p.addEQ("tran_type", 0);
						p.addQueyField("SUM(tran_money) AS total_cash");
						Map<String, Object> map = commonServie.selectOne(p);
						// An empty result or a NULL SUM, which happens when no rows match, is
						// shown as zero rather than left blank.
						if (map == null || map.isEmpty())
							return Constants.MONEY_ZERO;
						BigDecimal money = (BigDecimal) map.get("total_cash");
						if (money == null)
							return Constants.MONEY_ZERO;
						return money;
					}

					@Override
					public void run() {
						try {
							ApplicationService appService = (ApplicationService) ServiceUtil
									.getServiceContext().getService(
											ApplicationService.class);
							BigDecimal money = appService
									.queryDutyTotalCash(null);
							NumberFormat sf = NumberFormat
									.getCurrencyInstance(Locale.CHINA);

							final String moneyDes = sf.format(money);
							String moneydes0 = null;
							// The second total is queried only when initCenterRightPanel2 created
							// dutyMoneyLabel1, which happens when the system property listed at
							// least one pay method.
							if (dutyMoneyLabel1 != null) {
								int[] addPayMethods = getDisplayPayMethodPlugins();
								if (addPayMethods != null
										&& addPayMethods.length > 0) {
									BigDecimal money1 = queryDutyTotalPays(
											appService, addPayMethods, null);
									if (money1 != null) {
										moneydes0 = sf.format(money1);
									}
								}
							}
							final String moneydes1 = moneydes0;
							SwingUtil.invokeLater(new Runnable() {
								@Override
								public void run() {
									dutyMoneyLabel.setText(moneyDes);
									if(dutyMoneyLabel1!=null){
										dutyMoneyLabel1.setText(moneydes1);
									}
								}
							});

						} catch (Exception ex) {
							GuiLog.getLog().warn("", ex);
						}
					}
				});
	}

}
