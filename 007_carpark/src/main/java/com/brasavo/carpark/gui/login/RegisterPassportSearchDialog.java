/*
 * Provides a single shared Swing dialog that searches the current car park's passport records by
 * plate, passport type and an owner attribute, and shows them in a paged table. Every search goes
 * through gotoPage. It reads and normalizes the inputs on the event thread, disables the search
 * button as a busy flag, and hands the database work to the shared worker pool. The worker runs
 * the main joined query, then adds presence, occupied-count and space-count values to each
 * returned row map before passing the list back to the event thread. SetTableModel turns those row
 * maps into display text, resolving type names, balances, deadlines and state from the config
 * cache.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * 月卡查询
 */
public class RegisterPassportSearchDialog extends MainSearchDialog implements GotoPageHandler, ActionListener {
	
    private static final long serialVersionUID = 1611902195748503281L;
    /**
     * Holds the one live dialog. showDialog sets it and the close paths clear it, so the static
     * helpers can tell whether a dialog exists.
     */
    private static RegisterPassportSearchDialog instance = null;
	private PaginationPanel pagePanel;
	private JComboBox<ComboBoxEntry<String>> passportTypeSelect;
	private JTextField plateSeach;
	private JComboBox<ComboBoxEntry<String>> arrSelect;
	private JTextField attrTextField;
	private JButton searchButton;
	/**
	 * 表格
	 */
	private JTable eqTable;
	private JScrollPane resultTablePanel;
	/**
	 * Page size used by every search this class starts itself: the button, the type selector,
	 * Enter and the automatic first load.
	 */
	private static int recordPageSize = 15;
	
	/**
	 * Returns true only while an instance exists and is visible.
	 */
	public static boolean isDShowing() {
		if (instance != null && instance.isVisible()) {
			return true;
		}
		return false;
	}
	
	public static RegisterPassportSearchDialog getInstance() {
		return instance;
	}
	
	/**
	 * A visible dialog is brought to the front instead of being rebuilt. Otherwise a new dialog
	 * replaces any hidden one and loads page 1 at once; recordsCount -1 asks gotoPage to compute
	 * the total.
	 */
	public static void showDialog(CarparkMainFrame frame) {
		if (instance != null && instance.isVisible()) {
			instance.toFront();
			return;
		}
		
		instance = new RegisterPassportSearchDialog(frame);
		instance.setTitleInfo("月卡查询");
		instance.setVisible(true);
		
		//自动查询
		instance.gotoPage(1, recordPageSize, -1, 0, 0);
	}
	
	/**
	 * Does nothing when no dialog is visible, so a hidden but non-null instance is left in place.
	 */
	public static void colseIfShow() {
		if (instance != null && instance.isVisible()) {
			instance.dispose();
			instance = null;
		}
	}
	
	/**
	 * Clearing the reference after the base close handling makes the next showDialog build a fresh
	 * dialog, with combo entries reloaded from the cache.
	 */
	@Override
	protected void doPressCloseButton() {
		super.doPressCloseButton();
		instance = null;
	}
	
	protected RegisterPassportSearchDialog(CarparkMainFrame frame) {
		super(frame);
	}
	
	/**
	 * 事件处理
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The type selector and the search button both restart at page 1 with a fresh total count.
		// Any other or missing action command is ignored.
		String cmd = e.getActionCommand();
		if (cmd == null) {
			return;
		}
		if ("passportTypeSelect".equals(cmd) || "querybutton".equals(cmd)) {
			//月卡类型下拉时或查询时自动查询
			gotoPage(1, recordPageSize, -1, 0, 0);
		}
	}

	@Override
	protected void onPressEnter() {
		//回车跳转到第一页
		gotoPage(1, recordPageSize, -1, 0, 0);
	}
	
	/**
	 * 获取车牌并处理
	 * @return 处理后的车牌
	 */
	private String getPlate() {
		String originalText = plateSeach.getText();
		String normalized = originalText;
		if (normalized == null) {
			normalized = "";
		} else {
			normalized = normalized.trim();
		}
		
		normalized = normalized.toUpperCase();
		normalized = normalized.replaceAll("\u3000", "");
		normalized = normalized.replaceAll(" ", "");
		//只有I去转1
		normalized = normalized.replaceAll("I", "1");
		
		if (!normalized.equals(originalText)) {
			plateSeach.setText(normalized);
		}
		
		return normalized;
	}
	
	/**
	 * 根据分页参数查询数据
	 * @param goPage 页
	 * @param pageSize 每页显示数
	 * @param recordsCount 总记录数-小于0会自动计算总记录数
	 * @param currentPage 当前页
	 * @param totalPages 总页数
	 */
	@Override
	public void gotoPage(int goPage, int pageSize, int recordsCount, int currentPage, int totalPages) {
		// Reads and rewrites Swing components, so it belongs on the event thread. The database
		// work runs on the worker pool, and results come back through invokeLater.
		Pagination pagination = new Pagination();
		// A negative recordsCount asks the DAO to count matching rows. Otherwise the known count
		// is reused and only the requested page is fetched.
		if (recordsCount < 0) {
			pagination.setNeedQueryCount(true);
			pagination.setPageSize(pageSize);
			pagination.setGotoPage(goPage);
		} else {
			pagination.setNeedQueryCount(false);
			pagination.setPageSize(pageSize);
			pagination.setGotoPage(goPage);
			pagination.setRecordsCount(recordsCount);
		}
		
		String plate = getPlate();
		
		String passport_type_no = null;
		// The "所有类型" entry has an empty key, which getSearchParam treats as no type filter.
		ComboBoxEntry<?> entry = (ComboBoxEntry<?>) passportTypeSelect.getSelectedItem();
		if (entry != null) {
			passport_type_no = (String) entry.getKey();
		}
		
		// The attribute text is trimmed in place, so the field shows the value actually searched.
		String atrrValue = attrTextField.getText();
		if (atrrValue != null) {
			String trimmed = atrrValue.trim();
			if (!trimmed.equals(atrrValue)) {
				attrTextField.setText(trimmed);
				atrrValue = trimmed;
			}
		}
		
		KeyValueEntry<String, String> likeEntry = null;
		String ref_plate = null;
		// An empty attribute value adds no condition. The "ref_plate" choice is normalized the
		// same way as getPlate and resolved on the worker thread. Every other choice is a
		// b.-prefixed column matched with LIKE.
		if (atrrValue != null && atrrValue.length() > 0) {
			entry = (ComboBoxEntry<?>) arrSelect.getSelectedItem();
			if (entry != null) {
				if ("ref_plate".equals(entry.getKey())) {
					ref_plate = atrrValue.trim();
					ref_plate = ref_plate.toUpperCase();
					ref_plate = ref_plate.replaceAll("\u3000", "");
					ref_plate = ref_plate.replaceAll(" ", "");
					//只有I去转1
					ref_plate = ref_plate.replaceAll("I", "1");
				} else {
					likeEntry = new KeyValueEntry<String, String>((String) entry.getKey(), atrrValue);
				}
			}
		}
		
		final String q_passport_type_no = passport_type_no;
		final SearchParam queryParam = getSearchParam(plate, q_passport_type_no, likeEntry);
		final String refPlate = ref_plate;
		
		// The disabled button doubles as a busy flag. While a query runs, further calls stop here,
		// after the input fields have already been normalized.
		if (!searchButton.isEnabled()) {
			//禁用中不执行查询
			return;
		}
		
		//禁用查询
		searchButton.setEnabled(false);
		//设置加载中状态
		bodyPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		// The worker uses the captured pagination, plate, queryParam and refPlate. It changes
		// pagination and the row maps, which are read again only inside the invokeLater task.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					List<Map<String, Object>> rList = null;
					CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					// A related-plate search first finds this car park's passports whose plate
					// contains refPlate and collects their owners. The main query can then list
					// every passport of those owners, not only the matching plate.
					if (refPlate != null && refPlate.length() > 0) {
						SearchParam p = new SearchParam(commonDaoService.getTableName(CarparkPassport.class));
						p.addLike("register_plate", refPlate);
						p.setQueryFields(new String[] {"id", "car_owner_no"});
						p.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
						List<Map<String, Object>> list = commonDaoService.selectList(p, null);
						if (list != null && !list.isEmpty()) {
							Set<String> cownerNos = new HashSet<String>();
							for (Map<String, Object> m : list) {
								String car_owner_no = (String) m.get("car_owner_no");
								if (car_owner_no != null && car_owner_no.length() > 0) {
									cownerNos.add(car_owner_no);
								}
							}
							// Rows matched but none has an owner. The main query falls back to a
							// plate LIKE on refPlate, unless a plate filter is already set, in
							// which case nothing is added.
							if (cownerNos.isEmpty()) {
								if (plate == null || plate.length() == 0) {
									queryParam.addLike("a.register_plate", refPlate);
								}
							} else {
								// One owner uses an equality test and several use an IN list. The
								// same EQ-or-IN choice repeats for each set-based query below.
								if (cownerNos.size() == 1) {
									queryParam.addEQ("a.car_owner_no", ServiceUtil.getFirstElement(cownerNos));
								} else {
									queryParam.addINList("a.car_owner_no", cownerNos);
								}
							}
						} else {
							// No passport matches the related plate, so the main query is skipped
							// and pagination is forced to zero records. calculatePage then derives
							// the page values the panel text shows.
							rList = new ArrayList<Map<String,Object>>(0);
							pagination.setRecordsCount(0L);
							pagination.calculatePage();
						}
					}
					
					// rList is still null unless the related-plate branch already settled on an
					// empty result.
					if (rList == null) {
						rList = commonDaoService.selectList(queryParam, pagination);
					}
					
					final List<Map<String, Object>> recordList = rList;
					
					// Annotation runs only for a non-empty page. It writes take_space_count,
					// space_count and enter_info into the row maps in place, and the table model
					// reads those keys as ordinary columns.
					if (recordList != null && !recordList.isEmpty()) {
						//处理结果
						//需要关联的车主标识
						Set<String> cownerNos = new HashSet<String>();
						//需要查询的注册车牌表
						Set<String> plateNos = new HashSet<String>();
						// plateNos gathers the page's registered plates for the presence lookup.
						// cownerNos gathers the values used to match car_owner_no in the passport
						// query below.
						for (Map<String, Object> map : recordList) {
							String register_plate = (String)map.get("register_plate");
							String car_owner_no = (String)map.get("car_owner_no");
							if (register_plate != null && register_plate.length() > 0) {
								cownerNos.add(register_plate);
							}
							if (car_owner_no != null && car_owner_no.length() > 0) {
								cownerNos.add(car_owner_no);
							}
							if (register_plate != null && register_plate.length() > 0) {
								plateNos.add(register_plate);
							}
						}
						
						//车主在场车辆数映射
						Map<String, Number> takeSpacesMap = new HashMap<String, Number>();
						//在场车辆的入场信息映射
						Map<String, String> enterInfo = new HashMap<String, String>();
						
						// Presence lookup is limited to area level 1 in this car park. Each plate
						// maps to "yyyy-MM-dd HH:mm:ss, channel name". When a plate has several
						// records, the last one returned wins.
						if (!plateNos.isEmpty()) {
							//查询入场明细
							SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
							sp.setQueryFields(new String[] {
									"id",
									"enter_time",
									"area_name",
									"enter_plate",
									"enter_channel_name"
							});
							if (plateNos.size() == 1) {
								sp.addEQ("enter_plate", ServiceUtil.getFirstElement(plateNos));
							} else {
								sp.addINList("enter_plate", plateNos);
							}
							//一级区域在场记录
							sp.addEQ("area_level", 1);
							sp.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
							List<Map<String, Object>> list = commonDaoService.selectList(sp, null);
							if (list != null && !list.isEmpty()) {
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								for (Map<String, Object> en : list) {
									String enter_plate = (String) en.get("enter_plate");
									Date enter_time = (Date) en.get("enter_time");
									String enter_channel_name = (String) en.get("enter_channel_name");
									// Records without a plate or an entry time are skipped, so
									// those plates later show 不在场.
									if (enter_plate != null && enter_plate.length() > 0 && enter_time != null) {
										enterInfo.put(enter_plate, new StringBuilder(df.format(enter_time)).append(", ").append(enter_channel_name).toString());
									}
								}
							}
						}
						
						if (!cownerNos.isEmpty()) {
							// Loads the collected owners' passports with medium_type 6 in this car
							// park. Each row supplies an owner, a plate and a type number for the
							// calculations below.
							SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPassport.class));
							sp.setQueryFields(new String[] {
									"car_owner_no",//标记绑定车牌的车主标识
									"register_plate",
									"passport_type_no"
							});
							if (cownerNos.size() == 1) {
								sp.addEQ("car_owner_no", ServiceUtil.getFirstElement(cownerNos));
							} else {
								sp.addINList("car_owner_no", cownerNos);
							}
							sp.addEQ("medium_type", 6);
							sp.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
							List<Map<String, Object>> pateList = commonDaoService.selectList(sp, null);
							
							Set<String> passportTypeNos = new HashSet<String>();
							
							//车位卡关联车牌
							Map<String, List<String>> plateListMap = new HashMap<String, List<String>>();
							Set<String> queryPlates = new HashSet<String>();
							// For types with use_muti_car 1 and pass type 2, 4 or 0, the
							// passport's plate is queued for the occupancy count. Every non-empty
							// type number is kept for the space count.
							for (Map<String, Object> map : pateList) {
								String car_owner_no = (String) map.get("car_owner_no");
								String register_plate = (String) map.get("register_plate");
								if (car_owner_no != null && car_owner_no.length() > 0 && register_plate != null && register_plate.length() > 0) {
									List<String> list = plateListMap.get(car_owner_no);
									if (list == null) {
										list = new LinkedList<String>();
										plateListMap.put(car_owner_no, list);
									}
									list.add(register_plate);
								}
								
								String passport_type_no = (String) map.get("passport_type_no");
								//查询车位类型影响
								if (passport_type_no != null && passport_type_no.length() > 0) {
									passportTypeNos.add(passport_type_no);
									CarparkPassportType t = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport_type_no);
									if (t != null) {
										if (t.getUse_muti_car().intValue() == 1
												&& (t.getPass_type().intValue() == 2
												|| t.getPass_type().intValue() == 4
												|| t.getPass_type().intValue() == 0)) {
											//多车位
											
											if (register_plate != null && register_plate.length() > 0) {
												//可能会影响待查询车牌
												queryPlates.add(register_plate);
											}
										}
									}
								}
							}
							
							// Counts level-1 presence records of the queued plates, grouped by
							// car_owner_no, into takeSpacesMap. Owners with no present car get no
							// entry and later show 0.
							if (queryPlates != null && !queryPlates.isEmpty()) {
								sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
								sp.setQueryFields(new String[] {
										"COUNT(id) AS count",
										"car_owner_no"
								});
								if (queryPlates.size() == 1) {
									sp.addEQ("enter_plate", ServiceUtil.getFirstElement(queryPlates));
								} else {
									sp.addINList("enter_plate", queryPlates);
								}
								sp.addEQ("area_level", 1);
								sp.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
								sp.setGoupbySql("car_owner_no");
								
								List<Map<String, Object>> list = commonDaoService.selectList(sp, null);
								if (list != null && !list.isEmpty()) {
									for (Map<String, Object> entr : list) {
										String owner = (String) entr.get("car_owner_no");
										Number count = (Number) entr.get("count");
										if (owner != null && owner.length() > 0 && count != null) {
											takeSpacesMap.put(owner, count);
										}
									}
								}
							}
							
							//每个车主的车位数
							Map<String, Map<String, Integer>> carOwnerSpaceMap = new HashMap<String, Map<String, Integer>>();
							Map<String, Integer> passSpaceTypeNumMap = new HashMap<String, Integer>();
							Map<String, CarparkPassportType> passSpaceTypeMap = new HashMap<String, CarparkPassportType>();
							
							// Only types with use_muti_car 1 and pass type 2 or 4 get a
							// per-passport space number. Pass type 0 counts toward occupancy above
							// but adds no spaces here.
							if (passportTypeNos != null && !passportTypeNos.isEmpty()) {
								for (String passportTypeNo : passportTypeNos) {
									CarparkPassportType t = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passportTypeNo);
									if (t != null && t.getUse_muti_car().intValue() == 1
											&& (t.getPass_type().intValue() == 2
											|| t.getPass_type().intValue() == 4)) {
										//多车位
										passSpaceTypeMap.put(t.getPassport_type_no(), t);
										String strategy_value = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(passportTypeNo
												, "PASSPORTTYPE_SPACE_NUM");
										// Defaults to 1. The PASSPORTTYPE_SPACE_NUM strategy
										// overrides it; unparsable text keeps 1, and parsed values
										// are clamped to 1..1000, so "0" gives 1 and "5000" gives
										// 1000.
										int num = 1;
										
										//策略修改
										if (strategy_value != null && strategy_value.length() > 0) {
											try {
												num = Integer.parseInt(strategy_value);
											} catch (Exception e) {
											}
											
											if (num < 1) {
												num = 1;
											}else if (num > 1000) {
												num = 1000;
											}
											
										}
										
										passSpaceTypeNumMap.put(t.getPassport_type_no(), num);
									}
								}
							}
							
							//统计每个卡车位数量
							for (Map<String, Object> map : pateList) {
								String car_owner_no = (String) map.get("car_owner_no");
								String passport_type_no = (String) map.get("passport_type_no");
								if (car_owner_no != null && car_owner_no.length() > 0
										&& passport_type_no != null && passport_type_no.length() > 0) {
									//查询车位影响
									if (passSpaceTypeNumMap.containsKey(passport_type_no)) {
										Integer spaceNum = passSpaceTypeNumMap.get(passport_type_no);
										Map<String, Integer> zmap = carOwnerSpaceMap.get(car_owner_no);
										if (zmap == null) {
											zmap = new HashMap<String, Integer>();
											carOwnerSpaceMap.put(car_owner_no, zmap);
										}
										
										Integer existing = zmap.get(passport_type_no);
										if (existing == null) {
											zmap.put(passport_type_no, spaceNum);
										} else {
											zmap.put(passport_type_no, spaceNum + existing);
										}
									}
								}
							}
							
							// Each row with an owner gets its owner's present-car count and the
							// sum of all its per-type spaces, both as strings. Every row also gets
							// its plate's entry info or 不在场.
							for (Map<String, Object> map : recordList) {
								String register_plate = (String)map.get("register_plate");
								String car_owner_no = (String) map.get("car_owner_no");
								if (car_owner_no != null && car_owner_no.length() > 0) {
									//在场车辆数
									Number taked = takeSpacesMap.get(car_owner_no);
									map.put("take_space_count", taked == null ? "0" : taked.toString());
									//车位数
									
									Map<String, Integer> zmap = carOwnerSpaceMap.get(car_owner_no);
									int total = 0;
									if (zmap != null && !zmap.isEmpty()) {
										for (Integer spaces : zmap.values()) {
											total += spaces;
										}
									}
									
									map.put("space_count", String.valueOf(total));
								}
								
								String enterV = enterInfo.get(register_plate);
								if (enterV != null) {
									map.put("enter_info", enterV);
								} else {
									map.put("enter_info", "不在场");
								}
							}
						}
					}
					
					// The model and pagination text are swapped on the event thread. The finally
					// block re-enables the button and resets the cursor even if building the model
					// throws.
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							try {
								RegisterPassportSearchDialog.this.eqTable.setModel(new SetTableModel(recordList));
								RegisterPassportSearchDialog.this.pagePanel.setPagination(pagination, "总记录数:" +
										pagination.getRecordsCount() + "，每页显示:" +
										pagination.getPageSize() + "，当前/总页:" +
										pagination.getCurrentPage() + "/" +
										pagination.getTotalPages());
							} finally {
								RegisterPassportSearchDialog.this.searchButton.setEnabled(true);
								RegisterPassportSearchDialog.this.bodyPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							}
						}
					});
				} catch (Throwable ex) {
					// Any failure in the worker restores the button and cursor so later searches
					// can still start, then logs the error. The table keeps its previous contents.
					RegisterPassportSearchDialog.this.searchButton.setEnabled(true);
					RegisterPassportSearchDialog.this.bodyPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					GuiLog.getLog().warn("", ex);
				}
			}
		});
	}
	
	/**
	 * Builds the main query over the passport table (alias a), left-joined to the car owner table
	 * (alias b) on owner number, car park and project, so passports without an owner row still
	 * appear. The plate and filter entries use LIKE and the type uses equality. Null or empty
	 * values are skipped, including a null entry passed through the varargs. Ordering by owner,
	 * then id, both descending, keeps each owner's passports next to each other, highest id first.
	 */
	private SearchParam getSearchParam(String plate, String passport_type_no, KeyValueEntry... serchParmLikes) {
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String qStr =
				commonDaoService.getTableName(
						CarparkPassport.class)
				+ " a LEFT JOIN " + commonDaoService.getTableName(CarparkCarOwner.class)
				+ " b ON a.car_owner_no=b.car_owner_no AND a.carpark_id=b.carpark_id AND a.project_id=b.project_id ";
		
		SearchParam p = new SearchParam(qStr);
		ArrayList<String> selectFields = new ArrayList<String>();
		selectFields.add("a.*");
		selectFields.add("b.remark AS remark1");
		
		String[] clientNames = commonDaoService.getColumnNames(commonDaoService.getTableName(CarparkCarOwner.class));
		Set<String> notX = ServiceUtil.toSet(new String[] {
				"id",
				"car_owner_no",
				"remark",
				"created_time",
				"last_updated_time",
				"project_id",
				"carpark_id"
		});
		for (String name : clientNames) {
			if (!notX.contains(name)) {
				selectFields.add("b." + name);
			}
		}
		
		if (plate != null && plate.length() > 0) {
			p.addLike("a.register_plate", plate);
		}
		
		if (passport_type_no != null && passport_type_no.length() > 0) {
			p.addEQ("a.passport_type_no", passport_type_no);
		}
		
		if (serchParmLikes != null && serchParmLikes.length > 0) {
			for (KeyValueEntry e : serchParmLikes) {
				if (e != null && e.getKey() != null && e.getValue() != null
						&& e.getValue() instanceof String
						&& ((String) e.getValue()).length() > 0) {
					p.addLike((String) e.getKey(), (String) e.getValue());
				}
			}
		}
		
		//降序排列
		p.setOrerbySql("a.car_owner_no DESC, a.id DESC");
		
		return p;
	}
	
	/**
	 * Lays out one search row, the result table and the pagination panel on an absolute XYLayout,
	 * scaling every size from a 1280x768 reference to mainSize.
	 */
	@Override
	protected void init(JPanel bodyPanel, Dimension bodySize, Dimension mainSize) {
		//设置布局
		bodyPanel.setLayout(new XYLayout());
		Color labelColor = Color.decode("#222222");
		//默认13号字体
		int fontSize = (int) Math.round((mainSize.getHeight() * 13) / 768.0);
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
		
		//查询标签宽度
		int searchTWidth = (int) Math.round((mainSize.getWidth() * 70) / 1280.0);
		int searchHeight = (int) Math.round((mainSize.getHeight() * 28) / 768.0);
		//查询属性宽度
		int searchAttrWidth = (int) Math.round((mainSize.getWidth() * 110) / 1280.0);
		int searchMarginTop = (int) Math.round((mainSize.getHeight() * 15) / 768.0);
		int grap = (int) Math.round((mainSize.getWidth() * 30) / 1280.0);
		
		//按钮宽度
		int searchButtonWidth = 5 * fontSize;
		// The three inputs share the body width left after two labels, the attribute selector, the
		// button and three gaps. At 1280x768 with a 1200-pixel body, that is
		// (1200-65-140-110-90)/3 = 265.
		int textWidth = (bodySize.width - searchButtonWidth - (2 * searchTWidth) - searchAttrWidth - (3 * grap)) / 3;
		
		// x advances left to right as each control is placed, with a gap after each input.
		int x = 0;
		int y = searchMarginTop;
		int w = searchTWidth;
		int h = searchHeight;
		
		JLabel lable = new JLabel("车牌类型");
		lable.setFont(font);
		lable.setForeground(labelColor);
		bodyPanel.add(lable, new XYConstraints(x, y, w, h));
		
		//月卡类型
		Map<String, CarparkPassportType> allTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		Vector<ComboBoxEntry<String>> allPassType = new Vector<ComboBoxEntry<String>>();
		// The first entry, with an empty key, means no type filter. The rest follow the cache
		// map's iteration order.
		allPassType.add(new ComboBoxEntry<String>("", "所有类型"));
		if (allTypeMap != null) {
			for (CarparkPassportType t : allTypeMap.values()) {
				allPassType.add(new ComboBoxEntry<String>(t.getPassport_type_no(), t.getPassport_type_name()));
			}
		}
		
		passportTypeSelect = new JComboBox<ComboBoxEntry<String>>(allPassType);
		passportTypeSelect.setBackground(Color.WHITE);
		passportTypeSelect.setFont(font);
		// The action command lets actionPerformed rerun the search whenever the selection changes.
		passportTypeSelect.setActionCommand("passportTypeSelect");
		passportTypeSelect.addActionListener(this);
		x += w;
		w = textWidth;
		bodyPanel.add(passportTypeSelect, new XYConstraints(x, y, w, h));
		
		x += w + grap;
		//注册车牌
		w = searchTWidth;
		lable = new JLabel("注册车牌");
		lable.setFont(font);
		lable.setForeground(labelColor);
		bodyPanel.add(lable, new XYConstraints(x, y, w, h));
		
		plateSeach = new JTextField();
		plateSeach.setFont(font);
		// A key listener sees keyTyped before the field inserts the character, so normalization is
		// deferred with invokeLater to act on the updated text.
		plateSeach.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						//延迟异步处理车牌
						getPlate();
					}
				});
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
			}
			@Override
			public void keyPressed(KeyEvent e) {
				
			}
		});
		x += w;
		w = textWidth;
		bodyPanel.add(plateSeach, new XYConstraints(x, y, w, h));
		
		//属性搜索
		Vector<ComboBoxEntry<String>> arrt = new Vector<ComboBoxEntry<String>>();
		//支持关联车牌查询
		arrt.add(new ComboBoxEntry<String>("ref_plate", "关联车牌"));
		arrt.add(new ComboBoxEntry<String>("b.address", "车主住址"));
		arrt.add(new ComboBoxEntry<String>("b.car_owner_name", "车主姓名"));
		
		//加载属性
		Map<String, CarparkAttribute> carOwnerAttrMap = ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap().get(8);
		if (carOwnerAttrMap != null && !carOwnerAttrMap.isEmpty()) {
			for (CarparkAttribute t : carOwnerAttrMap.values()) {
				arrt.add(new ComboBoxEntry<String>("b." + t.getAttribute_key(), t.getAttribute_value()));
			}
		}
		
		arrSelect = new JComboBox<ComboBoxEntry<String>>(arrt);
		arrSelect.setBackground(Color.WHITE);
		arrSelect.setFont(font);
		x += w + grap;
		w = searchAttrWidth;
		bodyPanel.add(arrSelect, new XYConstraints(x, y, w, h));
		
		//属性查询
		attrTextField = new JTextField();
		attrTextField.setFont(font);
		x += w;
		w = textWidth;
		bodyPanel.add(attrTextField, new XYConstraints(x, y, w, h));
		
		searchButton = new JButton("查询");
		// actionPerformed checks this command. The button's enabled state is also the busy flag
		// read by gotoPage.
		searchButton.setActionCommand("querybutton");
		searchButton.addActionListener(this);
		searchButton.setFont(font);
		searchButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		x += w + grap;
		w = searchButtonWidth;
		bodyPanel.add(searchButton, new XYConstraints(x, y, w, h));
		
		//初始化分页 7个按钮
		pagePanel = new PaginationPanel();
		// Registers this dialog as the page-change handler, so page navigation also runs through
		// gotoPage.
		pagePanel.setGotoPageHandler(this);
		pagePanel.setBackground(bodyPanel.getBackground());
		
		int pagePanelHeight = (int) Math.round((mainSize.getHeight() * 28) / 768.0);
		//理想宽度
		int apagePanelWidth = (int) Math.round((mainSize.getHeight() * 38) / 768.0);
		//底部间距
		int apagePanelMarButtom = (int) Math.round((mainSize.getHeight() * 8) / 768.0);
		int pagePanelWidth = bodySize.width;
		int pagePanelX = 0;
		// The pagination panel is pinned to the bottom edge with a scaled margin. The result area
		// is sized to fill the space between the search row and this panel.
		int pagePanelY = bodySize.height - pagePanelHeight - apagePanelMarButtom;
		bodyPanel.add(pagePanel, new XYConstraints(pagePanelX, pagePanelY, pagePanelWidth, pagePanelHeight));
		pagePanel.setInitPagePanelWidth(apagePanelWidth);
		pagePanel.init(new Dimension(pagePanelWidth, pagePanelHeight), mainSize, 7);
		
		//结果面板 -距离上个框16 -距离下一个框9
		JPanel dataPanel = new JPanel(new BorderLayout());
		dataPanel.setBackground(bodyPanel.getBackground());
		int dataMarginTop = (int) Math.round((mainSize.getHeight() * 16) / 768.0);
		int dataMarginBottom = (int) Math.round((mainSize.getHeight() * 9) / 768.0);
		int dataPanelX = 0;
		int dataPanelY = y + h + dataMarginTop;
		int dataPanelWidth = bodySize.width;
		int dataPanelHeight = pagePanelY - dataMarginBottom - dataPanelY;
		bodyPanel.add(dataPanel, new XYConstraints(dataPanelX, dataPanelY, dataPanelWidth, dataPanelHeight));
		
		int rowHeight = (int) Math.round((mainSize.getHeight() * 28) / 768.0);
		eqTable = new JTable();
		eqTable.setRowHeight(rowHeight);
		eqTable.setShowGrid(true);
		// A model with a null list shows the headers and zero rows until the first query returns.
		eqTable.setModel(new SetTableModel(null));
		eqTable.setBackground(dataPanel.getBackground());
		eqTable.setGridColor(Color.decode("#D4D8DC"));
		//12号字体
		int cellFontSize = (int) Math.round((mainSize.getHeight() * 12) / 768.0);
		Font cellFont = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, cellFontSize);
		eqTable.setFont(cellFont);
		eqTable.getTableHeader().setFont(font);
		resultTablePanel = new JScrollPane(eqTable);
		resultTablePanel.setBackground(dataPanel.getBackground());
		resultTablePanel.getViewport().setBackground(Color.decode("#F5F8FD"));
		dataPanel.add(resultTablePanel, BorderLayout.CENTER);
	}
	
	/**
	 * 表模型
	 *
	 */
	private static class SetTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 5225431626950004306L;
		/**
		 * Parallel arrays: titleHeaders[i] is the header for column i, and attrNameHeaders[i] is
		 * the row-map key read for it.
		 */
		private String[] titleHeaders;
		private String[] attrNameHeaders;
		/**
		 * Formats dates for the deadline and state columns.
		 */
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy年MM月dd日");
		private List<Map<String, Object>> dataList;
		
		private SetTableModel(List<Map<String, Object>> dataList) {
			// Insertion order fixes the column indexes getValueAt relies on: 1 is type, 2 balance,
			// 3 deadline and 4 state. Attributes are appended after address. An attribute whose
			// key already exists replaces that header text but keeps its position.
			Map<String, String> queryMap = new LinkedHashMap<String, String>();
			queryMap.put("register_plate", "注册车牌");
			queryMap.put("passport_type_no", "车牌类型");
			queryMap.put("balance", "账户余额");
			queryMap.put("deadline", "有效期限");
			queryMap.put("passport_state", "车牌状态");
			queryMap.put("car_owner_name", "车主姓名");
			queryMap.put("space_count", "车位数");
			queryMap.put("take_space_count", "在场车辆数");
			queryMap.put("enter_info", "入场信息");
			queryMap.put("phone_number", "手机号码");
			queryMap.put("address", "车主住址");
			//加载属性
			Map<String, CarparkAttribute> carOwnerAttrMap = ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap().get(8);
			if (carOwnerAttrMap != null && !carOwnerAttrMap.isEmpty()) {
				for (CarparkAttribute t : carOwnerAttrMap.values()) {
					queryMap.put(t.getAttribute_key(), t.getAttribute_value());
				}
			}
			
			titleHeaders = new String[queryMap.size()];
			attrNameHeaders = new String[queryMap.size()];
			int index = 0;
			for (Map.Entry<String, String> e : queryMap.entrySet()) {
				titleHeaders[index] = e.getValue();
				attrNameHeaders[index] = e.getKey();
				index++;
			}
			this.dataList = dataList;
		}
		@Override
		public int getColumnCount() {
			return titleHeaders.length;
		}

		@Override
		public int getRowCount() {
			// A null list, as given to the initial model, gives zero rows.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Columns 1 to 4 are computed from several row fields and the config cache. Every
			// other column shows its row-map value as text. Missing values become empty strings,
			// and the result passes through the sensitive-info filter keyed by the column's
			// attribute name.
			String value = null;
			if (dataList != null && !dataList.isEmpty()) {
				// A row past the end gives an empty cell instead of an exception.
				if (row >= dataList.size()) {
					return "";	
				}
				Map<String, Object> data = dataList.get(row);
				String attrNmae = attrNameHeaders[col];
    			// Joins the passport type name and the car type name with "、". If only one
    			// resolves, it is shown alone.
    			if (col == 1){
    				Map<String, CarparkPassportType> tMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
    				CarparkPassportType t = null;
    				if (tMap != null) {
    					t = tMap.get(data.get("passport_type_no"));
    				}
    				
    				if (t != null) {
    					value = t.getPassport_type_name();
    				}
    				
    				Map<String, CarparkCarType> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
					if (vmap != null) {
						CarparkCarType carType = vmap.get(data.get("car_type_no"));
						
						if (carType != null) {
							if (value != null && value.length() != 0) {
								value += "、";
								value += carType.getCar_type_name();
							} else {
								value = carType.getCar_type_name();
							}
						}
					}
    				
    			}else if(col == 2)
    			{
    				Map<String, CarparkPassportType> tMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
    				CarparkPassportType t = null;
    				if (tMap != null) {
    					t = tMap.get(data.get("passport_type_no"));
    				}
    				
    				// Only pass type 1 shows a balance; all other types show 0.00. When the car
    				// park's CAR_OWNER_ACCOUNT_BALANCE strategy and the type's
    				// STOREAGE_DECUNT_AOUHNT strategy are both "1", account_balance is shown
    				// instead of the row's balance.
    				if (t != null && t.getPass_type().intValue() == 1) {
						
						Object obj;
						if ("1".equals(ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("CAR_OWNER_ACCOUNT_BALANCE"))
								&& "1".equals(ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(t.getPassport_type_no(), "STOREAGE_DECUNT_AOUHNT"))) {
							//存在停车场总账户余额统一且在次类型车辆开启统一扣费，显示总账户余额
							obj = data.get("account_balance");
    					}else{
							//不是对统一账户,显示子账户余额
							obj = data.get(attrNmae);
    					}
						
						if (obj != null) {
							value = obj.toString();
						}
    				}else{
    					value = "0.00";
    				}
    			}else if(col == 3)
    			{
    				Map<String, CarparkPassportType> tMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
    				CarparkPassportType t = null;
    				if (tMap != null) {
    					t = tMap.get(data.get("passport_type_no"));
    				}
    				
    				// Only pass type 2 shows a deadline; other types leave the cell empty.
    				if (t != null && t.getPass_type().intValue() == 2) {
    					
    					Date deadline = (Date) data.get("deadline");
    					if (deadline != null) {
    						value = df1.format(deadline);
    					}
    				}
    			}else if(col == 4)
    			{
    				// States 1 and 2 take priority over the pass-type date checks. A null state
    				// stays 正常.
    				value = "正常";
    				Integer state = (Integer) data.get("passport_state");
    				if (state != null) {
        				Map<String, CarparkPassportType> tMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
        				CarparkPassportType t = null;
        				if (tMap != null) {
        					t = tMap.get(data.get("passport_type_no"));
        				}
        				
    					if (state.intValue() == 1) {
    						value = "已列入黑名单";
						}else if (state.intValue() == 2) {
	    							// Today is truncated to midnight. A stop date of tomorrow
	    							// shows the scheduled-stop text with its date, while one at or
	    							// before today's midnight shows 已停用 with the date appended.
	    							Calendar today1 = Calendar.getInstance();
	    							today1.set(Calendar.MILLISECOND, 0);
	    							today1.set(Calendar.SECOND, 0);
	    							today1.set(Calendar.MINUTE, 0);
	    							today1.set(Calendar.HOUR_OF_DAY, 0);
	    							Date today = today1.getTime();
	    							Date stop_date = (Date) data.get("stop_date");
	    							value = "已停用";
									if (stop_date != null) {
	    								if (stop_date.after(today)) {
	    									value = "已办理停用,停用生效日期:" + df1.format(stop_date);
	    								}else{
	    									value += ",停用日期:" + df1.format(stop_date);
	    								}
	    							}
								} else if (t != null && t.getPass_type().intValue() == 2) {
									Calendar today1 = Calendar.getInstance();
	    							today1.set(Calendar.MILLISECOND, 0);
	    							today1.set(Calendar.SECOND, 0);
	    							today1.set(Calendar.MINUTE, 0);
	    							today1.set(Calendar.HOUR_OF_DAY, 0);
	    							Date today = today1.getTime();
	    							Date start_date = (Date) data.get("start_date");
	    							if (start_date != null && start_date.after(today)) {
										value = "未启用,启用日期:" + df1.format(start_date);
	    							}else{
	    								Date deadline = (Date) data.get("deadline");
		    							if (deadline != null && deadline.before(today)) {
											value = "已过期";
										}
	    							}
								}
					}
    			}else
    			{
	    			Object obj = data.get(attrNmae);
					if (obj != null) {
						value = obj.toString();
					}
    			}
				if (value == null) {
					value = "";
				}
				
				// Masking runs after formatting, so it sees the final display text of every
				// column.
				value = ServiceUtil.getServiceContext().getHideSensitiveInfo().getGuiSensitiveValue(attrNmae, value);
				return value;
			}
			return "";
		}
		
		@Override
		public String getColumnName(int column) {
			// Headers come from the same ordered map as the keys, so each title matches the value
			// getValueAt returns for that index.
			return titleHeaders[column];
		}
	}
}
