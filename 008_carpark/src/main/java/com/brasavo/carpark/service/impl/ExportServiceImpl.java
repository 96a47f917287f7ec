/*
 * Turns query results from the shared CommonDaoService into reports: one Excel sheet of vehicles
 * currently parked, and CSV files for entry, illegal-pass, discount, temporary-payment,
 * monthly-payment, exit and invoice records. Every export takes headArr as its column plan, where
 * each key names a field in the row maps and each value is the header text, and it walks that same
 * map for the header, every data row and any totals row, so the columns stay aligned. The CSV
 * exports read in batches of 500 ordered by id, and each batch asks only for ids above the last
 * one written. Most dates follow the service context's date locale, coded values become localized
 * labels or config-cache names, and four exports sum money columns through addMoney and end with a
 * totals row built by getMoney.
 */
package com.brasavo.carpark.service.impl;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.framework.CsvWriter;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Holds no fields. Each method builds its own formatters, writer and lookup strings per call, so
 * no DateFormat or running total is shared between calls.
 */
@Service
public class ExportServiceImpl implements ExportService{

	/**
	 * Builds an in-memory workbook with one sheet named by the currentParkingVehicles label. Row 0
	 * holds the header values from headArr, and each record from a single selectList call follows
	 * on its own row. The workbook is written to out and then closed in finally, so it is closed
	 * even when the query or the formatting throws.
	 */
	@Override
	public void exportPresenceRecordExcel(SearchParam searchParam, Map<String,String> headArr,
			OutputStream out) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		try{
			HSSFSheet sheet = workbook.createSheet(L.get("currentParkingVehicles"));
			int rowIndex=0;
			int cellIndex=0;
			HSSFRow headRow = sheet.createRow(rowIndex++);
			for(Map.Entry<String, String> entry:headArr.entrySet()){
				// A null header value becomes an empty cell, so cellIndex still advances and later
				// headers keep their columns.
				headRow.createCell(cellIndex++).setCellValue(entry.getValue()==null?"":(String)entry.getValue());
			}
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			// A single query with no Pagination object; the CSV exports below read in id-ordered
			// batches instead.
			List<Map<String,Object>> dataList = commonDaoService.selectList(searchParam, null);
			// MEDIUM date-time is used for entry times, and the SHORT form below for valid-until
			// dates, both in the context's date locale.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, SimpleDateFormat.MEDIUM,ServiceUtil.getServiceContext().getDateLocale());
			DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, SimpleDateFormat.SHORT,ServiceUtil.getServiceContext().getDateLocale());
			String enter_time = "enter_time";
			String enter_valid_date = "enter_valid_date";
			String enter_plate_source = "enter_plate_source";
			String enter_balance = "enter_balance";
			String _pass_type = "pass_type";
			// With no records the sheet holds only the header row.
			if(dataList!=null && !dataList.isEmpty()){
				for(Map<String,Object> dataMap:dataList){
					HSSFRow row = sheet.createRow(rowIndex++);
					// The column index restarts for each row, so cell n lines up with the nth
					// headArr entry written in the header.
					cellIndex=0;
					for(Map.Entry<String, String> entry:headArr.entrySet()){
						String value = null;
						Object vobj = dataMap.get(entry.getKey()); 
						// Each cell is chosen by its headArr key. These casts require enter_time
						// to be a Date and, further down, enter_plate_source to be an Integer;
						// otherwise the export fails with a ClassCastException.
						if(enter_time.equals(entry.getKey())){
							if(vobj!=null){
								value = df.format((Date)vobj);
							}
						}else if(enter_valid_date.equals(entry.getKey())){	
							if(vobj!=null){
								// The valid date is shown only for rows whose pass_type is 2. For
								// any other or missing pass_type the cell stays blank, even when a
								// date is stored.
								Integer pass_type = (Integer)dataMap.get(_pass_type);
								if(pass_type!=null && pass_type == 2)
									value = df1.format((Date)vobj);
							}
						}else if(enter_balance.equals(entry.getKey())){
							if(vobj!=null){
								// The balance is shown only when pass_type is 1, and is otherwise
								// blank.
								Integer pass_type = (Integer)dataMap.get(_pass_type);
								if(pass_type!=null && pass_type == 1)
									value = vobj.toString();
							}	
						}else if(enter_plate_source.equals(entry.getKey())){
							if(vobj!=null){
								// Source codes 0 to 4 pick a label. Any other code falls through
								// to the last branch, which shows only the recognised or ETC
								// plate.
								int a = (Integer)vobj;
								if(a==0){
									value=L.get("labelRecognition");
								}else if(a==1){
									value=L.get("buttonPlateNumberPass");
								}else if(a==2){
									// For code 2, a non-empty modifier name gives the name
									// followed by the labelModified text; otherwise the cell gets
									// the labelManualModify text.
									String enter_plate_modify_user_name = (String)dataMap.get("enter_plate_modify_user_name");
									if(enter_plate_modify_user_name!=null && enter_plate_modify_user_name.length()>0){
										value=new StringBuilder().append(enter_plate_modify_user_name).append(" ").append(L.get("labelModified")).toString();
									}else{
										value=L.get("labelManualModify");
									}
									// Guards the appends below, since StringBuilder would write
									// the word null for a missing label.
									if(value==null) value="";
									// A recognised plate is appended in brackets after the
									// Recognition label and takes precedence over the ETC OBU
									// plate, which is appended only when no recognised plate
									// exists; plate ABC123 gives the label, then " [", the
									// Recognition text, ": ABC123]".
									String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
									if(enter_reg_plate!=null && enter_reg_plate.length()>0){
										value=new StringBuilder().append(value).append(" [").append(L.get("labelRecognition")).append(": ").append(enter_reg_plate).append("]").toString();
									}else{
										String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
										if(enter_obu_plate!=null && enter_obu_plate.length()>0){
											value=new StringBuilder().append(value).append(" [ETC: ").append(enter_obu_plate).append("]").toString();
										}
									}
								}else if(a==3){
									value="ETC";
								}else if(a==4){
									// Code 4 starts from the labelFuzzyMatch text and adds the
									// same bracketed recognised or ETC plate as code 2.
									value=L.get("labelFuzzyMatch");
									String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
									if(enter_reg_plate!=null && enter_reg_plate.length()>0){
										value=new StringBuilder().append(value).append(" [").append(L.get("labelRecognition")).append(": ").append(enter_reg_plate).append("]").toString();
									}else{
										String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
										if(enter_obu_plate!=null && enter_obu_plate.length()>0){
											value=new StringBuilder().append(value).append(" [ETC: ").append(enter_obu_plate).append("]").toString();
										}
									}
								}else{
									// For any other code the cell is just "Recognition: plate" or
									// "ETC: obu plate", and it stays blank if neither plate is
									// present.
									String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
									if(enter_reg_plate!=null && enter_reg_plate.length()>0){
										value=new StringBuilder().append(L.get("labelRecognition")).append(": ").append(enter_reg_plate).toString();
									}else{
										String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
										if(enter_obu_plate!=null && enter_obu_plate.length()>0){
											value=new StringBuilder().append("ETC: ").append(enter_obu_plate).toString();
										}
									}
								}
							}
						}else {
							// Every other column uses the value's toString, and a null value is
							// left as a blank cell.
							if(vobj!=null)
								value = vobj.toString();
						}
						row.createCell(cellIndex++).setCellValue(value==null?"":value);
					}
				}
			}
			// Runs only after every row is created, so an exception before this point writes
			// nothing to out.
			workbook.write(out);
		}finally{
			workbook.close();
		}
	}
	/**
	 * Writes the header line, then pages through entry records by id and writes one CSV line per
	 * record, using the same per-column rules as the parked-vehicle Excel export. The order is set
	 * on the caller's searchParam itself, before any copy is taken, so the caller's object has
	 * order_by set to id after the call.
	 */
	@Override
	public void exportEnterRecordCsv(SearchParam searchParam, Map<String,String> headArr,
			PrintWriter out) throws Exception {
		CsvWriter writer = new CsvWriter(out,',');
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			writer.write(entry.getValue());
		}
		writer.endRecord();
		writer.flush();
		searchParam.setOrder_by("id");
		// Batch size, used both as the page size and in the stop test at the end of the loop.
		int fetchSize = 500;
		// Keyset cursor holding the last id written; starting at 0 means the first batch covers
		// ids greater than 0.
		long id=0;
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, SimpleDateFormat.MEDIUM,ServiceUtil.getServiceContext().getDateLocale());
		DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, SimpleDateFormat.SHORT,ServiceUtil.getServiceContext().getDateLocale());
		String enter_time = "enter_time";
		String enter_valid_date = "enter_valid_date";
		String enter_plate_source = "enter_plate_source";
		String enter_balance = "enter_balance";
		String _pass_type = "pass_type";
		String idstr = "id";
		List<Map<String,Object>> dataList;
		// fetch in batches ordered by id, each batch continuing after the last id written
		do{
			// A fresh Pagination always asks for page 1, because the id filter, not the page
			// number, moves the window forward. The do-while repeats only while a batch comes back
			// full: 1,200 rows are read as 500, 500 and 200, and the short third batch ends the
			// loop.
			Pagination p = new Pagination();
			p.setRecordsCount(fetchSize);
			p.setNeedQueryCount(false);
			p.setGotoPage(1);
			p.setPageSize(fetchSize);
			// Each batch queries a copy, so the id filter added here does not pile up on the
			// caller's searchParam across batches.
			SearchParam searchParam0 = new SearchParam();
			searchParam.copyTo(searchParam0);
			searchParam0.addGT("id", id);
			dataList = commonDaoService.selectList(searchParam0, p);
			// A null or empty batch ends the export. This happens when the row total is an exact
			// multiple of 500: 1,000 rows give batches of 500 and 500, then an empty third query.
			if(dataList == null || dataList.isEmpty()){
				break;
			}
			if(dataList!=null && !dataList.isEmpty()){
				for(Map<String,Object> dataMap:dataList){
					// Every returned row must carry a Long id even when id is not a column. It
					// advances the cursor before the row is formatted.
					id = (Long)dataMap.get(idstr);
					for(Map.Entry<String, String> entry:headArr.entrySet()){
						String value = null;
						Object vobj = dataMap.get(entry.getKey()); 
						if(enter_time.equals(entry.getKey())){
							if(vobj!=null){
								value = df.format((Date)vobj);
							}
						}else if(enter_valid_date.equals(entry.getKey())){	
							if(vobj!=null){
								Integer pass_type = (Integer)dataMap.get(_pass_type);
								if(pass_type!=null && pass_type == 2)
									value = df1.format((Date)vobj);
							}
						}else if(enter_balance.equals(entry.getKey())){
							if(vobj!=null){
								Integer pass_type = (Integer)dataMap.get(_pass_type);
								if(pass_type!=null && pass_type == 1)
									value = vobj.toString();
							}	
						}else if(enter_plate_source.equals(entry.getKey())){
							if(vobj!=null){
								int a = (Integer)vobj;
								if(a==0){
									value=L.get("labelRecognition");
								}else if(a==1){
									value=L.get("buttonPlateNumberPass");
								}else if(a==2){
									String enter_plate_modify_user_name = (String)dataMap.get("enter_plate_modify_user_name");
									if(enter_plate_modify_user_name!=null && enter_plate_modify_user_name.length()>0){
										value=new StringBuilder().append(enter_plate_modify_user_name).append(" ").append(L.get("labelModified")).toString();
									}else{
										value=L.get("labelManualModify");
									}
									if(value==null) value="";
									String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
									if(enter_reg_plate!=null && enter_reg_plate.length()>0){
										value=new StringBuilder().append(value).append(" [").append(L.get("labelRecognition")).append(": ").append(enter_reg_plate).append("]").toString();
									}else{
										String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
										if(enter_obu_plate!=null && enter_obu_plate.length()>0){
											value=new StringBuilder().append(value).append(" [ETC: ").append(enter_obu_plate).append("]").toString();
										}
									}
								}else if(a==3){
									value="ETC";
								}else if(a==4){
									value=L.get("labelFuzzyMatch");
									String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
									if(enter_reg_plate!=null && enter_reg_plate.length()>0){
										value=new StringBuilder().append(value).append(" [").append(L.get("labelRecognition")).append(": ").append(enter_reg_plate).append("]").toString();
									}else{
										String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
										if(enter_obu_plate!=null && enter_obu_plate.length()>0){
											value=new StringBuilder().append(value).append(" [ETC: ").append(enter_obu_plate).append("]").toString();
										}
									}
								}else{
									String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
									if(enter_reg_plate!=null && enter_reg_plate.length()>0){
										value=new StringBuilder().append(L.get("labelRecognition")).append(": ").append(enter_reg_plate).toString();
									}else{
										String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
										if(enter_obu_plate!=null && enter_obu_plate.length()>0){
											value=new StringBuilder().append("ETC: ").append(enter_obu_plate).toString();
										}
									}
								}
							}
						}else {
							if(vobj!=null)
								value = vobj.toString();
						}
						// Writes one field per headArr entry, blank for null, so each line has as
						// many fields as the header.
						writer.write(value==null?"":value);
					}
					// The record is ended and flushed after every row, as the header was.
					writer.endRecord();
					writer.flush();
				}
			}
		}while(dataList.size()>=fetchSize);
	}
	/**
	 * Uses the same batched, id-ordered CSV flow as the entry export, but only pass_time gets date
	 * formatting; every other field prints its toString.
	 */
	@Override
	public void exportIllegalRecordCsv(SearchParam searchParam, Map<String,String> headArr,
			PrintWriter out) throws Exception {
		CsvWriter writer = new CsvWriter(out,',');
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			writer.write(entry.getValue());
		}
		writer.endRecord();
		writer.flush();
		searchParam.setOrder_by("id");
		int fetchSize = 500;
		long id=0;
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, SimpleDateFormat.MEDIUM,ServiceUtil.getServiceContext().getDateLocale());
		String pass_time = "pass_time";
		String idstr = "id";
		List<Map<String,Object>> dataList;
		do{
			Pagination p = new Pagination();
			p.setRecordsCount(fetchSize);
			p.setNeedQueryCount(false);
			p.setGotoPage(1);
			p.setPageSize(fetchSize);
			SearchParam searchParam0 = new SearchParam();
			searchParam.copyTo(searchParam0);
			searchParam0.addGT("id", id);
			dataList = commonDaoService.selectList(searchParam0, p);
			if(dataList == null || dataList.isEmpty()){
				break;
			}
			if(dataList!=null && !dataList.isEmpty()){
				for(Map<String,Object> dataMap:dataList){
					id = (Long)dataMap.get(idstr);
					for(Map.Entry<String, String> entry:headArr.entrySet()){
						String value = null;
						Object vobj = dataMap.get(entry.getKey()); 
						if(pass_time.equals(entry.getKey())){
							if(vobj!=null)
								value = df.format((Date)vobj);
						}else{
							if(vobj!=null)
								value = vobj.toString();
						}
						writer.write(value==null?"":value);
					}
					writer.endRecord();
					writer.flush();
				}
			}
		}while(dataList.size()>=fetchSize);
	}
	/**
	 * Batched, id-ordered CSV of discount records, in which the enter, discount and exit times
	 * share one MEDIUM formatter.
	 */
	@Override
	public void exportDiscountRecordCsv(SearchParam searchParam, Map<String,String> headArr,
			PrintWriter out) throws Exception {
		CsvWriter writer = new CsvWriter(out,',');
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			writer.write(entry.getValue());
		}
		writer.endRecord();
		writer.flush();
		searchParam.setOrder_by("id");
		int fetchSize = 500;
		long id=0;
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, SimpleDateFormat.MEDIUM,ServiceUtil.getServiceContext().getDateLocale());
		String discount_source = "discount_source";
		String enter_time = "enter_time";
		String discount_time = "discount_time";
		String exit_time = "exit_time";
		String idstr = "id";
		List<Map<String,Object>> dataList;
		do{
			Pagination p = new Pagination();
			p.setRecordsCount(fetchSize);
			p.setNeedQueryCount(false);
			p.setGotoPage(1);
			p.setPageSize(fetchSize);
			SearchParam searchParam0 = new SearchParam();
			searchParam.copyTo(searchParam0);
			searchParam0.addGT("id", id);
			dataList = commonDaoService.selectList(searchParam0, p);
			if(dataList == null || dataList.isEmpty()){
				break;
			}
			if(dataList!=null && !dataList.isEmpty()){
				for(Map<String,Object> dataMap:dataList){
					id = (Long)dataMap.get(idstr);
					for(Map.Entry<String, String> entry:headArr.entrySet()){
						String value = null;
						Object vobj = dataMap.get(entry.getKey()); 
						if(enter_time.equals(entry.getKey()) || discount_time.equals(entry.getKey()) || exit_time.equals(entry.getKey())){
							if(vobj!=null)
								value = df.format((Date)vobj);
						}else if(discount_source.equals(entry.getKey())){
							// discount_source is written as an empty field whatever the row holds.
							value="";
						}else {
							if(vobj!=null)
								value = vobj.toString();
						}
						writer.write(value==null?"":value);
					}
					writer.endRecord();
					writer.flush();
				}
			}
		}while(dataList.size()>=fetchSize);
	}
	/**
	 * Adds money into the running total kept under key. Anything null or not a BigDecimal is
	 * ignored, so a column read as another numeric type adds nothing. The first value for a key is
	 * stored as is. Later zero values return early, which leaves the sum unchanged, and other
	 * values are added: 5.00, then 0, then 3.50 gives 8.50.
	 */
	private void addMoney(Map<String, BigDecimal> totalMoneyMap,String key,Object money){
		if(money==null || !(money instanceof BigDecimal)) return;
		BigDecimal m = totalMoneyMap.get(key);
		if(m==null){
			totalMoneyMap.put(key, (BigDecimal)money);
		}else{
			BigDecimal m1=(BigDecimal)money;
			if(m1.doubleValue()==0) return;
			m=m.add(m1);
			totalMoneyMap.put(key, m);
		}
	}
	/**
	 * Formats the total for key in the totals row, using Constants.MONEY_ZERO when the column
	 * never received a BigDecimal. A negative total is formatted from its absolute value with a
	 * leading minus: -12.50 becomes "-" followed by getMoneyStr(12.50).
	 */
	private String getMoney(Map<String, BigDecimal> totalMoneyMap,String key){
		BigDecimal m1=totalMoneyMap.get(key);
		if(m1==null) m1=Constants.MONEY_ZERO;
		return m1.doubleValue()>=0?ServiceUtil.getMoneyStr(m1):new StringBuilder().append("-").append(ServiceUtil.getMoneyStr(m1.abs())).toString();
	}
	/**
	 * Batched CSV of temporary payment records that also sums tran_money and appends a totals row
	 * after the last batch.
	 */
	@Override
	public void exportTempPayRecordCsv(SearchParam searchParam, Map<String,String> headArr,
			PrintWriter out) throws Exception {
		CsvWriter writer = new CsvWriter(out,',');
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			writer.write(entry.getValue());
		}
		writer.endRecord();
		writer.flush();
		searchParam.setOrder_by("id");
		int fetchSize = 500;
		long id=0;
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		DateFormat dfx = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, SimpleDateFormat.MEDIUM,ServiceUtil.getServiceContext().getDateLocale());
		String enter_time = "enter_time";
		String tran_time = "tran_time";
		String tran_money = "tran_money";
		String pay_method = "pay_method";
		String pay_scene = "pay_scene";
		String charge_org = "charge_org";
		String created_time = "created_time";
		// Running totals per money column, filled by addMoney during the batches and read by
		// getMoney afterwards. Only keys in moneySet are summed.
		Map<String, BigDecimal> totalMoneyMap= new HashMap<String, BigDecimal>();
		Set<String> moneySet = new HashSet<String>();
		moneySet.add(tran_money);
		String idstr = "id";
		List<Map<String,Object>> dataList;
		do{
			Pagination p = new Pagination();
			p.setRecordsCount(fetchSize);
			p.setNeedQueryCount(false);
			p.setGotoPage(1);
			p.setPageSize(fetchSize);
			SearchParam searchParam0 = new SearchParam();
			searchParam.copyTo(searchParam0);
			searchParam0.addGT("id", id);
			dataList = commonDaoService.selectList(searchParam0, p);
			if(dataList == null || dataList.isEmpty()){
				break;
			}
			if(dataList!=null && !dataList.isEmpty()){
				for(Map<String,Object> dataMap:dataList){
					id = (Long)dataMap.get(idstr);
					for(Map.Entry<String, String> entry:headArr.entrySet()){
						String value = null;
						Object vobj = dataMap.get(entry.getKey()); 
						
						if(enter_time.equals(entry.getKey()) || tran_time.equals(entry.getKey())|| created_time.equals(entry.getKey())){
							if(vobj!=null)
								value = dfx.format((Date)vobj);
						}else if(pay_method.equals(entry.getKey())){
							if(vobj!=null){	
								// pay_method, pay_scene and charge_org hold Integer codes that are
								// resolved through the DB config cache maps. A code with no entry
								// in its map leaves the cell blank.
								value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get((Integer)vobj);
							}
						}else if(pay_scene.equals(entry.getKey())){
							if(vobj!=null){
								value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().get((Integer)vobj);
							}
						}else if(charge_org.equals(entry.getKey())){
							if(vobj!=null){
								value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getChargeOrgMap().get((Integer)vobj);
							}
						}else {
							if(vobj!=null)
								value = vobj.toString();
						}
						// Summing uses the raw column value, not the formatted text, and runs for
						// every row written.
						if(moneySet.contains(entry.getKey())){
							addMoney(totalMoneyMap,entry.getKey(),vobj);
						}
						writer.write(value==null?"":value);
					}
					writer.endRecord();
					writer.flush();
				}
			}
		}while(dataList.size()>=fetchSize);
		// Totals row: the tran_time column carries the chargeTotal label followed by ": ", money
		// columns carry their totals, and every other column is blank. If tran_time is not in
		// headArr, the row has no label.
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			if(tran_time.equals(entry.getKey())){
				writer.write(new StringBuilder().append(L.get("chargeTotal")).append(": ").toString());
			}else if(moneySet.contains(entry.getKey())){
				writer.write(getMoney(totalMoneyMap,entry.getKey()));
			}else{
				writer.write("");
			}
		}
		writer.endRecord();
		writer.flush();
	}
	/**
	 * Batched CSV of monthly pass payments. It has the same tran_money totals row as the temporary
	 * export, plus derived balances, localized service types and a readable purchase length.
	 */
	@Override
	public void exportMonthPayRecordCsv(SearchParam searchParam, Map<String,String> headArr,
			PrintWriter out) throws Exception {
		CsvWriter writer = new CsvWriter(out,',');
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			writer.write(entry.getValue());
		}
		writer.endRecord();
		writer.flush();
		searchParam.setOrder_by("id");
		int fetchSize = 500;
		long id=0;
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, SimpleDateFormat.MEDIUM,ServiceUtil.getServiceContext().getDateLocale());
		DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, SimpleDateFormat.SHORT,ServiceUtil.getServiceContext().getDateLocale());
		String tran_time = "tran_time";
		String created_time = "created_time";
		String tran_money = "tran_money";
		String pay_method = "pay_method";
		String pay_scene = "pay_scene";
		String charge_org = "charge_org";
		String valid_date_before = "valid_date_before";
		String start_date = "start_date";
		String end_date = "end_date";
		String tran_quantity = "tran_quantity";
		String N_recharge_money = "recharge_money";
		String N_balance_before = "balance_before";
		String N_balance = "balance";
		String N_service_type = "service_type";
		
		Map<String, BigDecimal> totalMoneyMap= new HashMap<String, BigDecimal>();
		Set<String> moneySet = new HashSet<String>();
		moneySet.add(tran_money);
		String idstr = "id";
		List<Map<String,Object>> dataList;
		do{
			Pagination p = new Pagination();
			p.setRecordsCount(fetchSize);
			p.setNeedQueryCount(false);
			p.setGotoPage(1);
			p.setPageSize(fetchSize);
			SearchParam searchParam0 = new SearchParam();
			searchParam.copyTo(searchParam0);
			searchParam0.addGT("id", id);
			dataList = commonDaoService.selectList(searchParam0, p);
			if(dataList == null || dataList.isEmpty()){
				break;
			}
			if(dataList!=null && !dataList.isEmpty()){
				for(Map<String,Object> dataMap:dataList){
					id = (Long)dataMap.get(idstr);
					// Read once per row, because the balance derivation, the service_type column
					// and the tran_quantity column all depend on it.
					Integer serviceType=(Integer)dataMap.get("service_type");
					// service type 5 without a stored balance: derive it from the recharge and the previous balance
					if(serviceType!=null && serviceType == 5){
						// Only fills a missing balance, and only when recharge_money is present. A
						// recharge of 50.00 with balance_before 20.00 gives a balance of 70.00,
						// which is written back into the row map so the balance column prints it.
						BigDecimal balance = (BigDecimal)dataMap.get(N_balance);
						if(balance==null){
							BigDecimal re = (BigDecimal)dataMap.get(N_recharge_money);
							if(re!=null){
								BigDecimal balanceBfor = (BigDecimal)dataMap.get(N_balance_before);
								// A missing previous balance counts as zero and is also stored, so
								// the balance_before column shows that zero instead of a blank.
								if(balanceBfor==null) {
									balanceBfor = Constants.MONEY_ZERO;
									dataMap.put(N_balance_before, balanceBfor);
								}
								balance = re.add(balanceBfor);
								dataMap.put(N_balance, balance);
							}
						}
					}
					for(Map.Entry<String, String> entry:headArr.entrySet()){
						String value = null;
						Object vobj = dataMap.get(entry.getKey()); 
						if(tran_time.equals(entry.getKey()) || created_time.equals(entry.getKey())){
							if(vobj!=null)
								value = df.format((Date)vobj);
						}else if(valid_date_before.equals(entry.getKey()) || start_date.equals(entry.getKey()) || end_date.equals(entry.getKey())){
							if(vobj!=null)
								value = df1.format((Date)vobj);
						}else if(pay_method.equals(entry.getKey())){
							if(vobj!=null){	
								value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get((Integer)vobj);
							}
						}else if(pay_scene.equals(entry.getKey())){
							if(vobj!=null){
								value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().get((Integer)vobj);
							}
						}else if(charge_org.equals(entry.getKey())){
							if(vobj!=null){
								value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getChargeOrgMap().get((Integer)vobj);
							}
						}else if(N_service_type.equals(entry.getKey())){
							// Looked up from the Integer read before the loop rather than from
							// vobj. An unmapped type gives a blank cell.
							value=(String)Constants.getTranServiceTypeMap().get(serviceType);
						}else if(tran_quantity.equals(entry.getKey())){
							Integer tran_unit=(Integer)dataMap.get("tran_unit");
							Integer _tran_quantity=(Integer)dataMap.get("tran_quantity");
							// Without both a quantity and a unit, service types 4 and 7 get a
							// blank cell and any other type gets the labelCustomDateRange text.
							if(_tran_quantity==null || tran_unit == null){
								if(serviceType!=null && (serviceType == 4 || serviceType == 7))
									value="";
								else
									value=L.get("labelCustomDateRange");
							}else{
								String vaa ;
								// Unit 1 means days, 2 months and 3 years, with the singular label
								// only for a quantity of 1: quantity 3 with unit 2 gives "3 " plus
								// the months label. An unknown unit leaves just the number and a
								// trailing space.
								if(tran_unit==1){
									vaa = _tran_quantity==1?L.get("day"):L.get("days");
								}else if(tran_unit==2){
									vaa = _tran_quantity==1?L.get("month"):L.get("months");
								}else if(tran_unit==3){ 
									vaa = _tran_quantity==1?L.get("year"):L.get("years");
								}else{
									vaa="";
								}
								value=_tran_quantity+" "+vaa;
							}
						}else {
							if(vobj!=null)
								value = vobj.toString();
						}
						if(moneySet.contains(entry.getKey())){
							addMoney(totalMoneyMap,entry.getKey(),vobj);
						}
						writer.write(value==null?"":value);
					}
					writer.endRecord();
					writer.flush();
				}
			}
		}while(dataList.size()>=fetchSize);
		// Totals row laid out as in the temporary payment export, with the label in the tran_time
		// column.
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			if(tran_time.equals(entry.getKey())){
				writer.write(new StringBuilder().append(L.get("chargeTotal")).append(": ").toString());
			}else if(moneySet.contains(entry.getKey())){
				writer.write(getMoney(totalMoneyMap,entry.getKey()));
			}else{
				writer.write("");
			}
		}
		writer.endRecord();
		writer.flush();
	}
	/**
	 * Batched CSV of exit records with a computed parking-duration column and totals for the six
	 * charge columns listed in moneySet.
	 */
	@Override
	public void exportExitRecordCsv(SearchParam searchParam, Map<String, String> headArr, PrintWriter out)
			throws Exception {
		CsvWriter writer = new CsvWriter(out,',');
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			writer.write(entry.getValue());
		}
		writer.endRecord();
		writer.flush();
		searchParam.setOrder_by("id");
		int fetchSize = 500;
		long id=0;
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, SimpleDateFormat.MEDIUM,ServiceUtil.getServiceContext().getDateLocale());
		DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, SimpleDateFormat.SHORT,ServiceUtil.getServiceContext().getDateLocale());
		String enter_time="enter_time";
		String exit_time="exit_time";
		String enter_valid_date = "enter_valid_date";
		String exit_valid_date = "exit_valid_date";
		String enter_plate_source = "enter_plate_source";
		String exit_plate_source = "exit_plate_source";
		String enter_balance = "enter_balance";
		String exit_balance = "exit_balance";
		String _pass_type = "pass_type";
		String parkTimeLen="parkTimeLen";
		String exit_fee_time_length = "exit_fee_time_length";
		Map<String, BigDecimal> totalMoneyMap= new HashMap<String, BigDecimal>();
		Set<String> moneySet = new HashSet<String>();
		moneySet.add("exit_should_charge");
		moneySet.add("period_multi_free");
		moneySet.add("discount_money");
		moneySet.add("already_paid");
		moneySet.add("cash_pay");
		moneySet.add("deduct_money");
		
		String idstr="id";
		// Turns minute counts into duration text for parkTimeLen and exit_fee_time_length.
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		List<Map<String,Object>> dataList;
		do{
			Pagination p = new Pagination();
			p.setRecordsCount(fetchSize);
			p.setNeedQueryCount(false);
			p.setGotoPage(1);
			p.setPageSize(fetchSize);
			SearchParam searchParam0 = new SearchParam();
			searchParam.copyTo(searchParam0);
			searchParam0.addGT("id", id);
			dataList = commonDaoService.selectList(searchParam0, p);
			if(dataList == null || dataList.isEmpty()){
				break;
			}
			if(dataList!=null && !dataList.isEmpty()){
				for(Map<String,Object> dataMap:dataList){
					id = (Long)dataMap.get(idstr);
					for(Map.Entry<String, String> entry:headArr.entrySet()){
						String value = null;
						
						Object vobj;
						// parkTimeLen is not read from the row but derived as exit_time minus
						// enter_time, both of which must be Dates: 10:00 to 11:30 is 5,400,000 ms,
						// which truncates to 90 minutes. A gap of zero or less gives the less1Mins
						// label, and a missing time gives a blank.
						if(parkTimeLen.equals(entry.getKey())){
							if(dataMap.get(enter_time)!=null && dataMap.get(exit_time)!=null){
								long a = ((Date)dataMap.get(exit_time)).getTime() - ((Date)dataMap.get(enter_time)).getTime();
								if(a>0){
									int min=(int)TimeUnit.MILLISECONDS.toMinutes(a);
									vobj = appService.getTimeLenDes(min);
								}else{
									vobj=L.get("less1Mins");
								}
							}else{
								vobj="";
							}
						}else{
							vobj = dataMap.get(entry.getKey());
						}
						// Each branch matches the enter column and the exit column together, so
						// each pair is formatted by the same rule.
						if(enter_time.equals(entry.getKey()) || exit_time.equals(entry.getKey())){
							if(vobj!=null)
								value = df.format((Date)vobj);
						}else if(enter_valid_date.equals(entry.getKey()) || exit_valid_date.equals(entry.getKey())){
							if(vobj!=null){
								Integer pass_type = (Integer)dataMap.get(_pass_type);
								if(pass_type!=null && pass_type == 2)
									value = df1.format((Date)vobj);
							}
						}else if(enter_balance.equals(entry.getKey()) || exit_balance.equals(entry.getKey())){
							if(vobj!=null){
								Integer pass_type = (Integer)dataMap.get(_pass_type);
								if(pass_type!=null && pass_type == 1)
									value = vobj.toString();
							}	
						}else if(enter_plate_source.equals(entry.getKey()) || exit_plate_source.equals(entry.getKey())){
							if(vobj!=null){
								// Unlike in the entry export, codes other than 0 to 4 leave the
								// cell blank and no plate details are appended. For code 2 the
								// modifier name comes from enter_plate_modify_user_name in both
								// the enter and exit columns.
								int a = (Integer)vobj;
								if(a==0){
									value=L.get("labelRecognition");
								}else if(a==1){
									value=L.get("buttonPlateNumberPass");
								}else if(a==2){
									String enter_plate_modify_user_name = (String)dataMap.get("enter_plate_modify_user_name");
									if(enter_plate_modify_user_name!=null && enter_plate_modify_user_name.length()>0){
										value=new StringBuilder().append(enter_plate_modify_user_name).append(" ").append(L.get("labelModified")).toString();
									}else{
										value=L.get("labelManualModify");
									}
								}else if(a==3){
									value="ETC";
								}else if(a==4){
									value=L.get("labelFuzzyMatch");
								}
							}
						}else if(exit_fee_time_length.equals(entry.getKey())){
							// An Integer passed to getTimeLenDes, the same call the duration
							// column feeds with minutes; a null or negative value gives a blank.
							Integer t = (Integer)vobj;
							if(t!=null && t>=0){
								value=appService.getTimeLenDes(t);
							}
						}else {
							if(vobj!=null)
								value = vobj.toString();
						}
						if(moneySet.contains(entry.getKey())){
							addMoney(totalMoneyMap,entry.getKey(),vobj);
						}
						writer.write(value==null?"":value);
					}
					writer.endRecord();
					writer.flush();
				}
			}
		}while(dataList.size()>=fetchSize);
		// The totals row puts the chargeTotal label in the exit_fee_time_length column.
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			if(exit_fee_time_length.equals(entry.getKey())){
				writer.write(new StringBuilder().append(L.get("chargeTotal")).append(": ").toString());
			}else if(moneySet.contains(entry.getKey())){
				writer.write(getMoney(totalMoneyMap,entry.getKey()));
			}else{
				writer.write("");
			}
		}
		writer.endRecord();
		writer.flush();
	}
	/**
	 * Batched CSV of invoice records. Times use a fixed yyyy-MM-dd HH:mm:ss pattern rather than
	 * the context locale, rates print as percentages, and the totals row sums three amount columns
	 * plus tran_count.
	 */
	@Override
	public void exportInvoiceRecordCsv(SearchParam searchParam,
			Map<String, String> headArr, PrintWriter out) throws Exception {
		CsvWriter writer = new CsvWriter(out,',');
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			writer.write(entry.getValue());
		}
		writer.endRecord();
		writer.flush();
		searchParam.setOrder_by("id");
		int fetchSize = 500;
		long id=0;
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String invoice_success_time="invoice_success_time";
		String created_time="created_time";
		String project_rateStr="project_rate";
		String project_countStr="project_count";
		String tran_countStr="tran_count";
		Map<String, BigDecimal> totalMoneyMap= new HashMap<String, BigDecimal>();
		Set<String> moneySet = new HashSet<String>();
		moneySet.add("project_amount");
		moneySet.add("project_rate_money");
		moneySet.add("project_rate_amount");
		moneySet.add("tran_count");
		String idstr="id";
		List<Map<String,Object>> dataList;
		do{
			Pagination p = new Pagination();
			p.setRecordsCount(fetchSize);
			p.setNeedQueryCount(false);
			p.setGotoPage(1);
			p.setPageSize(fetchSize);
			SearchParam searchParam0 = new SearchParam();
			searchParam.copyTo(searchParam0);
			searchParam0.addGT("id", id);
			dataList = commonDaoService.selectList(searchParam0, p);
			if(dataList == null || dataList.isEmpty()){
				break;
			}
			if(dataList!=null && !dataList.isEmpty()){
				for(Map<String,Object> dataMap:dataList){
					id = (Long)dataMap.get(idstr);
					// tran_count is replaced in the row map by a BigDecimal, with null counted as
					// 0, so that addMoney, which accepts only BigDecimal, can total it. The cell
					// itself prints the Integer kept in tranCout.
					Integer tranCout=(Integer)dataMap.get(tran_countStr);
					if(tranCout==null) tranCout=0;
					dataMap.put(tran_countStr, new BigDecimal(tranCout));
					for(Map.Entry<String, String> entry:headArr.entrySet()){
						String value = null;
						Object vobj = dataMap.get(entry.getKey()); 
						if(invoice_success_time.equals(entry.getKey()) || created_time.equals(entry.getKey())){
							if(vobj!=null)
								value = df.format((Date)vobj);
						}else if(project_rateStr.equals(entry.getKey())){
							if(vobj!=null){
								BigDecimal project_rate = (BigDecimal)vobj;
								if(project_rate!=null){
									// The rate is a fraction shown as a percent: 0.125 gives 12.5
									// and prints "12.5%", while 0.25 gives 25.0, which equals its
									// int and prints "25%".
									double a=project_rate.doubleValue()*100;
									if(a==(int)a){
										value = new StringBuilder().append((int)a).append("%").toString();
									}else{
										value = new StringBuilder().append(a).append("%").toString();
									}
								}
							}
						}else if(project_countStr.equals(entry.getKey())){
							if(vobj!=null){
								BigDecimal project_count = (BigDecimal)vobj;
								if(project_count!=null){
									// Whole counts print without decimals, so 3.00 prints "3",
									// while 2.5 prints "2.5".
									if(project_count.intValue() == project_count.doubleValue())
										value = String.valueOf(project_count.intValue());
									else
										value=project_count.toString();
								}
							}	
						}else if(tran_countStr.equals(entry.getKey())){
							value=tranCout.toString();
						}else {
							if(vobj!=null)
								value = vobj.toString();
						}
						if(moneySet.contains(entry.getKey())){
							addMoney(totalMoneyMap,entry.getKey(),vobj);
						}
						writer.write(value==null?"":value);
					}
					writer.endRecord();
					writer.flush();
				}
			}
		}while(dataList.size()>=fetchSize);
		for(Map.Entry<String, String> entry:headArr.entrySet()){
			// The totals label goes in the project_name column.
			if("project_name".equals(entry.getKey())){
				writer.write(new StringBuilder().append(L.get("chargeTotal")).append(": ").toString());
			}else if(moneySet.contains(entry.getKey())){
				// The tran_count total prints as a whole number truncated by intValue instead of
				// in the money format used for the amounts.
				if(tran_countStr.equals(entry.getKey())){
					BigDecimal m1=totalMoneyMap.get(entry.getKey());
					if(m1==null) m1=Constants.MONEY_ZERO;
					writer.write(String.valueOf(m1.intValue()));
				}else{
					writer.write(getMoney(totalMoneyMap,entry.getKey()));
				}
			}else{
				writer.write("");
			}
		}
		writer.endRecord();
		writer.flush();
	}
	
}
