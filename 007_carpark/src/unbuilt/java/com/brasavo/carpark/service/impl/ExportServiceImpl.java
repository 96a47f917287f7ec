/*
 * Exports parking records to spreadsheet form: one method builds an Excel workbook in memory for
 * vehicles present, and the others stream CSV for entry, illegal, discount, temporary payment,
 * exit, monthly payment and invoice records. Each export takes a map from row field key to column
 * heading. The header row and every data row walk that same map, so column order is the map's
 * iteration order, and a key absent from a row gives a blank cell. The CSV methods read rows 500
 * at a time from the shared CommonDaoService, ordered by id and filtered to ids above the last one
 * written. Four of them also sum money columns through addMoney and close with a totals row
 * formatted by getMoney.
 */
package com.brasavo.carpark.service.impl;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.internel.ServiceUtil;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Registered as a framework service with no fields, so each export call works only on its own
 * local writer, formatters and totals map.
 */
@Service
public class ExportServiceImpl implements ExportService
{
  /**
   * Writes one header row, then one row per record, into a single sheet, and writes the whole
   * workbook to out only after every row is built.
   */
  @Override
  public void exportPresenceRecordExcel(SearchParam searchParam, Map<String, String> headArr, OutputStream out)
    throws Exception
  {
    // The workbook is closed in the finally block whether or not writing succeeds; out itself is
    // not closed here.
    HSSFWorkbook workbook = new HSSFWorkbook();
    try
    {
      // Row 0 holds the headings; rowIndex then advances once per record, so data starts at row 1.
      HSSFSheet sheet = workbook.createSheet("在场车辆记录");
      int rowIndex = 0;
      int cellIndex = 0;
      HSSFRow headRow = sheet.createRow(rowIndex++);
      // Null headings become empty cells rather than passing null to setCellValue.
      for (Map.Entry<String, String> it : headArr.entrySet()) {
        headRow.createCell(cellIndex++).setCellValue(it.getValue() == null ? "" : 
          it.getValue());
      }

      // The DAO is fetched from the service context on each call rather than held in a field.
      CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
      // A single query with no Pagination object, unlike the CSV exports, which page by id.
      List<Map<String, Object>> dataList = commonDaoService.selectList(searchParam, null);
      // The full timestamp pattern is for enter_time; the date-only pattern is for
      // enter_valid_date.
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
      String enter_time = "enter_time";String 
        enter_valid_date = "enter_valid_date";String 
        enter_plate_source = "enter_plate_source";String 
        enter_balance = "enter_balance";String 
        _pass_type = "pass_type";
      // When no rows are found, the workbook holds just the header row.
      if ((dataList != null) && (!dataList.isEmpty())) {
        for (Map<String, Object> dataMap : dataList) {
          HSSFRow row = sheet.createRow(rowIndex++);
          // Reset per row so each record's cells line up under the headings from column 0.
          cellIndex = 0;
          for (Map.Entry<String, String> it : headArr.entrySet()) {
            String value = null;
            Object vobj = dataMap.get(it.getKey());
            // Each heading key picks a formatting rule; the raw value is cast to Date, so
            // enter_time must hold a java.util.Date when present.
            if ("enter_time".equals(it.getKey())) {
              if (vobj != null)
                value = df.format((Date)vobj);
            }
            else if ("enter_valid_date".equals(it.getKey())) {
              if (vobj != null) {
                // A validity date is shown only for pass_type 2; for example, a row with pass_type
                // 1 and a valid date gets a blank cell.
                Integer pass_type = (Integer)dataMap.get("pass_type");
                if ((pass_type != null) && (pass_type.intValue() == 2))
                  value = df1.format((Date)vobj);
              }
            }
            else if ("enter_balance".equals(it.getKey())) {
              if (vobj != null) {
                // The balance is shown only for pass_type 1, the mirror of the validity-date rule
                // above; a null pass_type blanks both.
                Integer pass_type = (Integer)dataMap.get("pass_type");
                if ((pass_type != null) && (pass_type.intValue() == 1))
                  value = vobj.toString();
              }
            }
            else if ("enter_plate_source".equals(it.getKey())) {
              if (vobj != null) {
                // Unboxing assumes the source is stored as an Integer; codes 0 to 5 map to fixed
                // labels and any other code leaves the cell blank.
                int plateSource = (Integer)vobj;
                if (plateSource == 0)
                  value = "车牌识别";
                else if (plateSource == 1)
                  value = "人工放行";
                else if (plateSource == 2) {
                  // Code 2 prefixes the modifying user's name to a fixed label when a name is
                  // present, and falls back to a separate fixed label when the name is null or
                  // empty.
                  String enter_plate_modify_user_name = (String)dataMap.get("enter_plate_modify_user_name");
                  if ((enter_plate_modify_user_name != null) && (enter_plate_modify_user_name.length() > 0))
                    value = 
                      enter_plate_modify_user_name + "修改车牌";
                  else
                    value = "人工修改车牌";
                }
                else if (plateSource == 3)
                  value = "ETC";
                else if (plateSource == 4)
                  value = "模糊匹配";
                else if (plateSource == 5)
                  value = "车主扫码";
              }

            }
            else if (vobj != null) {
              // Any other key is written with toString, so numbers and BigDecimal values keep
              // their own text form.
              value = vobj.toString();
            }

            row.createCell(cellIndex++).setCellValue(
              value == null ? "" : value);
          }
        }
      }

      // Nothing reaches out until this point, so a failure while building rows writes no partial
      // workbook.
      workbook.write(out);
    }
    finally {
      workbook.close();
    }
  }

  /**
   * Streams entry records as CSV using the same column rules as the Excel export, but reads the
   * rows in pages.
   */
  @Override
  public void exportEnterRecordCsv(SearchParam searchParam, Map<String, String> headArr, PrintWriter out)
    throws Exception
  {
    // Comma-separated writer around the caller's PrintWriter; the header row is written and
    // flushed before any query runs.
    CsvWriter writer = new CsvWriter(out, ',');

    for (Map.Entry<String, String> it : headArr.entrySet()) {
      writer.write(it.getValue());
    }
    writer.endRecord();
    writer.flush();
    // Sets the order on the caller's own SearchParam, so the page copies below inherit id ordering
    // and the caller sees this change after return.
    searchParam.setOrder_by("id");
    // Page size; a page shorter than this marks the last one.
    int fetchSize = 500;
    // Last id written; starting at 0 makes the first page ask for id > 0.
    long id = 0L;
    // Looked up once per call and reused for every page.
    CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // The formatters are created per call, so no SimpleDateFormat is shared between concurrent
    // exports.
    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
    String enter_time = "enter_time";String 
      enter_valid_date = "enter_valid_date";String 
      enter_plate_source = "enter_plate_source";String 
      enter_balance = "enter_balance";String 
      _pass_type = "pass_type";
    String idstr = "id";
    // Page through the rows in id order, starting after the last id seen
    while (true) {
      Pagination p = new Pagination();
      // Every page is requested as page 1 of size 500 without a count query, because the id
      // filter, not the page number, moves the window forward.
      p.setRecordsCount(fetchSize);
      p.setNeedQueryCount(false);
      p.setGotoPage(1);
      p.setPageSize(fetchSize);
      // A fresh copy per page keeps the id bound from piling up on the caller's SearchParam; each
      // copy carries only the latest bound.
      SearchParam searchParam0 = new SearchParam();
      searchParam.copyTo(searchParam0);
      searchParam0.addGT("id", id);
      List<Map<String, Object>> dataList = commonDaoService.selectList(searchParam0, p);
      // An empty page ends the export directly, since this method writes no totals row. Example:
      // 1000 matching rows give two full pages, then a third query returns nothing and the method
      // returns here.
      if ((dataList == null) || (dataList.isEmpty()))
        return;
      if ((dataList != null) && (!dataList.isEmpty())) {
        for (Map<String, Object> dataMap : dataList) {
          // Each row must carry its id as a Long; after the loop, id holds the last row's id,
          // which becomes the next page's lower bound because rows arrive in id order.
          id = (Long)dataMap.get(idstr);
          for (Map.Entry<String, String> it : headArr.entrySet()) {
            String value = null;
            Object vobj = dataMap.get(it.getKey());
            if ("enter_time".equals(it.getKey())) {
              if (vobj != null)
                value = df.format((Date)vobj);
            }
            else if ("enter_valid_date".equals(it.getKey())) {
              if (vobj != null) {
                Integer pass_type = (Integer)dataMap.get("pass_type");
                if ((pass_type != null) && (pass_type.intValue() == 2))
                  value = df1.format((Date)vobj);
              }
            }
            else if ("enter_balance".equals(it.getKey())) {
              if (vobj != null) {
                Integer pass_type = (Integer)dataMap.get("pass_type");
                if ((pass_type != null) && (pass_type.intValue() == 1))
                  value = vobj.toString();
              }
            }
            else if ("enter_plate_source".equals(it.getKey())) {
              if (vobj != null) {
                int plateSource = (Integer)vobj;
                if (plateSource == 0)
                  value = "车牌识别";
                else if (plateSource == 1)
                  value = "人工放行";
                else if (plateSource == 2) {
                  String enter_plate_modify_user_name = (String)dataMap.get("enter_plate_modify_user_name");
                  if ((enter_plate_modify_user_name != null) && (enter_plate_modify_user_name.length() > 0))
                    value = 
                      enter_plate_modify_user_name + "修改车牌";
                  else
                    value = "人工修改车牌";
                }
                else if (plateSource == 3)
                  value = "ETC";
                else if (plateSource == 4)
                  value = "模糊匹配";
                else if (plateSource == 5)
                  value = "车主扫码";
              }

            }
            else if (vobj != null) {
              value = vobj.toString();
            }
            writer.write(value == null ? "" : value);
          }
          writer.endRecord();
          // Flushed after every record so rows are handed on as they are produced rather than all
          // at the end.
          writer.flush();
        }
      }
      // Example: 1200 rows give pages of 500, 500 and 200; the short third page stops the loop
      // without a further query.
      if (dataList.size() < fetchSize)
        break;
    }
  }

  /**
   * Streams illegal-pass records; only pass_time gets date formatting, and every other column is
   * written with toString.
   */
  @Override
  public void exportIllegalRecordCsv(SearchParam searchParam, Map<String, String> headArr, PrintWriter out) throws Exception
  {
    CsvWriter writer = new CsvWriter(out, ',');
    for (Map.Entry<String, String> it : headArr.entrySet()) {
      writer.write(it.getValue());
    }
    writer.endRecord();
    writer.flush();
    // Uses the same id-ordered paging as the entry export: 500 rows per query, each page filtered
    // to ids above the last one written.
    searchParam.setOrder_by("id");
    int fetchSize = 500;
    long id = 0L;
    CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String pass_time = "pass_time";
    String idstr = "id";
    while (true) {
      Pagination p = new Pagination();
      p.setRecordsCount(fetchSize);
      p.setNeedQueryCount(false);
      p.setGotoPage(1);
      p.setPageSize(fetchSize);
      SearchParam searchParam0 = new SearchParam();
      searchParam.copyTo(searchParam0);
      searchParam0.addGT("id", id);
      List<Map<String, Object>> dataList = commonDaoService.selectList(searchParam0, p);
      // There is no totals row here, so an empty page can return at once.
      if ((dataList == null) || (dataList.isEmpty()))
        return;
      if ((dataList != null) && (!dataList.isEmpty())) {
        for (Map<String, Object> dataMap : dataList) {
          // Records each row's id; the last one bounds the next page's query.
          id = (Long)dataMap.get(idstr);
          for (Map.Entry<String, String> it : headArr.entrySet()) {
            String value = null;
            Object vobj = dataMap.get(it.getKey());
            // pass_time must hold a Date when present.
            if ("pass_time".equals(it.getKey())) {
              if (vobj != null)
                value = df.format((Date)vobj);
            }
            else if (vobj != null) {
              value = vobj.toString();
            }
            writer.write(value == null ? "" : value);
          }
          writer.endRecord();
          writer.flush();
        }
      }
      if (dataList.size() < fetchSize)
        break;
    }
  }

  /**
   * Streams discount records; three time columns share the full timestamp format, and
   * discount_source is shown through the Constants lookup map.
   */
  @Override
  public void exportDiscountRecordCsv(SearchParam searchParam, Map<String, String> headArr, PrintWriter out) throws Exception
  {
    CsvWriter writer = new CsvWriter(out, ',');
    for (Map.Entry<String, String> it : headArr.entrySet()) {
      writer.write(it.getValue());
    }
    writer.endRecord();
    writer.flush();
    searchParam.setOrder_by("id");
    int fetchSize = 500;
    long id = 0L;
    CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String discount_source = "discount_source";String 
      enter_time = "enter_time";String 
      discount_time = "discount_time";String 
      exit_time = "exit_time";
    String idstr = "id";
    while (true) {
      Pagination p = new Pagination();
      p.setRecordsCount(fetchSize);
      p.setNeedQueryCount(false);
      p.setGotoPage(1);
      p.setPageSize(fetchSize);
      SearchParam searchParam0 = new SearchParam();
      searchParam.copyTo(searchParam0);
      searchParam0.addGT("id", id);
      List<Map<String, Object>> dataList = commonDaoService.selectList(searchParam0, p);
      if ((dataList == null) || (dataList.isEmpty()))
        return;
      if ((dataList != null) && (!dataList.isEmpty())) {
        for (Map<String, Object> dataMap : dataList) {
          id = (Long)dataMap.get(idstr);
          for (Map.Entry<String, String> it : headArr.entrySet()) {
            String value = null;
            Object vobj = dataMap.get(it.getKey());
            // Times use the full pattern; the discount_source branch that follows maps the code
            // through Constants, and a code absent from that map leaves the cell blank.
            if (("enter_time".equals(it.getKey())) || 
              ("discount_time".equals(it
              .getKey())) || 
              ("exit_time".equals(it
              .getKey()))) {
              if (vobj != null)
                value = df.format((Date)vobj);
            }
            else if ("discount_source".equals(it.getKey()))
              value = (String)Constants.getDisocuntSourceMap().get(dataMap
                .get("discount_source"));
            else if (vobj != null) {
              value = vobj.toString();
            }
            writer.write(value == null ? "" : value);
          }
          writer.endRecord();
          writer.flush();
        }
      }
      if (dataList.size() < fetchSize)
        break;
    }
  }

  /**
   * Adds money to the running total under key. Values that are null or not BigDecimal are skipped,
   * so a column stored as another type never reaches the totals. The first value for a key is
   * stored as given, and later ones are added unless they are zero. Example: 10.00, then 2.50,
   * then 0 leaves 12.50.
   */
  private void addMoney(Map<String, BigDecimal> totalMoneyMap, String key, Object money)
  {
    if ((money == null) || (!(money instanceof BigDecimal)))
      return;
    BigDecimal m = totalMoneyMap.get(key);
    if (m == null) {
      totalMoneyMap.put(key, (BigDecimal)money);
    } else {
      BigDecimal m1 = (BigDecimal)money;
      // Skipping zero leaves the sum unchanged either way; the check compares by doubleValue, so
      // 0.00 also counts as zero.
      if (m1.doubleValue() != 0.0D) {
        m = m.add(m1);
        totalMoneyMap.put(key, m);
      }
    }
  }

  /**
   * Formats the total for key as a currency string for Locale.CHINA; a key that never received a
   * BigDecimal formats MONEY_ZERO instead.
   */
  private String getMoney(Map<String, BigDecimal> totalMoneyMap, String key) {
    BigDecimal m = totalMoneyMap.get(key);
    if (m == null)
      m = Constants.MONEY_ZERO;
    // A new formatter per call; NumberFormat instances are not synchronized, and this one never
    // leaves the method.
    NumberFormat sf = 
      NumberFormat.getCurrencyInstance(Locale.CHINA);
    return sf.format(m);
  }

  /**
   * Streams temporary payment records, sums tran_money across all pages and closes with a totals
   * row.
   */
  @Override
  public void exportTempPayRecordCsv(SearchParam searchParam, Map<String, String> headArr, PrintWriter out)
    throws Exception
  {
    CsvWriter writer = new CsvWriter(out, ',');
    for (Map.Entry<String, String> it : headArr.entrySet()) {
      writer.write(it.getValue());
    }
    writer.endRecord();
    writer.flush();
    searchParam.setOrder_by("id");
    int fetchSize = 500;
    long id = 0L;
    CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    SimpleDateFormat df = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");String 

      enter_time = "enter_time";String 
      tran_time = "tran_time";String 
      tran_money = "tran_money";String 
      pay_method = "pay_method";String 
      pay_scene = "pay_scene";String 
      charge_org = "charge_org";
    // Running totals keyed by column key; only keys in moneySet are summed.
    Map<String, BigDecimal> totalMoneyMap = new HashMap<>();
    Set<String> moneySet = new HashSet<>();
    moneySet.add("tran_money");
    String idstr = "id";
    while (true) {
      Pagination p = new Pagination();
      p.setRecordsCount(fetchSize);
      p.setNeedQueryCount(false);
      p.setGotoPage(1);
      p.setPageSize(fetchSize);
      SearchParam searchParam0 = new SearchParam();
      searchParam.copyTo(searchParam0);
      searchParam0.addGT("id", id);
      List<Map<String, Object>> dataList = commonDaoService.selectList(searchParam0, p);
      // Breaks instead of returning so the totals row below is still written, even when no rows
      // matched.
      if ((dataList == null) || (dataList.isEmpty())) break;
      if ((dataList != null) && (!dataList.isEmpty())) {
        for (Map<String, Object> dataMap : dataList) {
          id = (Long)dataMap.get(idstr);
          for (Map.Entry<String, String> it : headArr.entrySet()) {
            String value = null;
            Object vobj = dataMap.get(it.getKey());
            if (("enter_time".equals(it.getKey())) || 
              ("tran_time".equals(it
              .getKey()))) {
              if (vobj != null)
                value = df.format((Date)vobj);
            }
            else if ("pay_method".equals(it.getKey())) {
              // Payment method, scene and charge organisation are Integer codes looked up in the
              // cached configuration maps; a code missing from its map gives a blank cell.
              if (vobj != null)
                value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap()
                  .get((Integer)vobj);
            }
            else if ("pay_scene".equals(it.getKey())) {
              if (vobj != null)
                value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap()
                  .get((Integer)vobj);
            }
            else if ("charge_org".equals(it.getKey())) {
              if (vobj != null)
                value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getChargeOrgMap().get((Integer)vobj);
            }
            else if (vobj != null) {
              value = vobj.toString();
            }
            // Totals use the raw row value, not the formatted text, so addMoney receives the
            // BigDecimal itself.
            if (moneySet.contains(it.getKey()))
              addMoney(totalMoneyMap, it.getKey(), vobj);
            writer.write(value == null ? "" : value);
          }
          writer.endRecord();
          writer.flush();
        }
      }
      if (dataList.size() < fetchSize)
        break;
    }
    // Summary row with the money totals
    for (Map.Entry<String, String> it : headArr.entrySet())
      if ("tran_time".equals(it.getKey())) {
        // The fixed label goes in the tran_time column; if headArr has no tran_time key, the
        // totals row has no label.
        writer.write("总计：");
      } else if (moneySet.contains(it.getKey())) {
        // Each money column gets its formatted sum, and every other column is left empty so the
        // row stays aligned with the header.
        String vobj = getMoney(totalMoneyMap, it.getKey());
        writer.write(vobj);
      } else {
        writer.write("");
      }
    writer.endRecord();
    writer.flush();
  }

  /**
   * Streams exit records. It derives park duration, discount description and discount source text
   * per row, applies the entry export's rules to both enter_ and exit_ columns, and sums six money
   * columns into a closing totals row.
   */
  @Override
  public void exportExitRecordCsv(SearchParam searchParam, Map<String, String> headArr, PrintWriter out)
    throws Exception
  {
    CsvWriter writer = new CsvWriter(out, ',');
    for (Map.Entry<String, String> it : headArr.entrySet()) {
      writer.write(it.getValue());
    }
    writer.endRecord();
    writer.flush();
    searchParam.setOrder_by("id");
    int fetchSize = 500;
    long id = 0L;
    CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    SimpleDateFormat df = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");String 
      enter_time = "enter_time";String 
      exit_time = "exit_time";String 
      enter_valid_date = "enter_valid_date";String 
      exit_valid_date = "exit_valid_date";String 
      enter_plate_source = "enter_plate_source";String 
      exit_plate_source = "exit_plate_source";String 
      enter_balance = "enter_balance";String 
      exit_balance = "exit_balance";String 
      _pass_type = "pass_type";String 
      parkTimeLen = "parkTimeLen";String 
      exit_fee_time_length = "exit_fee_time_length";String 
      discount_des = "discount_des";String 
      discount_times = "discount_times";String 
      discount_source = "discount_source";String 
      discount_method = "discount_method";String 
      discount_value = "discount_value";String 
      discount_time = "discount_time";
    Map<String, BigDecimal> totalMoneyMap = new HashMap<>();
    // Six columns are summed; any of them missing from headArr is never totalled or shown.
    Set<String> moneySet = new HashSet<>();
    moneySet.add("exit_should_charge");
    moneySet.add("period_multi_free");
    moneySet.add("discount_money");
    moneySet.add("already_paid");
    moneySet.add("cash_pay");
    moneySet.add("deduct_money");
    String idstr = "id";
    // Supplies the duration and discount description texts used in the derived columns below.
    ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
    while (true) {
      Pagination p = new Pagination();
      p.setRecordsCount(fetchSize);
      p.setNeedQueryCount(false);
      p.setGotoPage(1);
      p.setPageSize(fetchSize);
      SearchParam searchParam0 = new SearchParam();
      searchParam.copyTo(searchParam0);
      searchParam0.addGT("id", id);
      List<Map<String, Object>> dataList = commonDaoService.selectList(searchParam0, p);
      if ((dataList == null) || (dataList.isEmpty())) break;
      if ((dataList != null) && (!dataList.isEmpty())) {
        for (Map<String, Object> dataMap : dataList) {
          id = (Long)dataMap.get(idstr);
          for (Map.Entry<String, String> it : headArr.entrySet()) {
            // Derived columns are computed here; the rest come straight from the row
            Object vobj;
            // Park duration is exit_time minus enter_time. Example: 10:00:00 to 11:30:15 is
            // 5,415,000 ms, so getTimeLenSecDes receives 5415 seconds.
            if ("parkTimeLen".equals(it.getKey())) {
              if ((dataMap.get("enter_time") != null) && 
                (dataMap
                .get("exit_time") != null)) {
                long parkMillis = ((Date)dataMap.get("exit_time")).getTime() - 
                  ((Date)dataMap.get("enter_time"))
                  .getTime();
                // A zero or negative difference, such as entry and exit stamped at the same
                // moment, gets a fixed label instead of a computed duration.
                if (parkMillis > 0L) {
                  int secs = (int)TimeUnit.MILLISECONDS.toSeconds(parkMillis);
                  vobj = 
                    appService.getTimeLenSecDes(secs);
                } else {
                  vobj = "不足1分钟";
                }
              }
              else {
                // If either time is missing, the empty string passes through the toString branch
                // below as a blank cell.
                vobj = "";
              }
            }
            else if ("discount_des".equals(it.getKey()))
            {
              Integer diM = (Integer)dataMap.get("discount_method");
              Integer diV = (Integer)dataMap.get("discount_value");
              Integer diT = (Integer)dataMap.get("discount_times");
              // A description is built only when method, value and times are all present and times
              // is above zero; for example, times 0 gives a blank cell even with a method and
              // value set.
              if ((diT != null) && (diM != null) && (diV != null) && (diT.intValue() > 0)) {
                vobj = appService.getDiscountValueDes(
                  diM, diV);
              }
              else
              {
                vobj = "";
              }
            }
            else if ("discount_source".equals(it.getKey())) {
              Integer s = (Integer)dataMap.get("discount_source");
              // A null source gives a blank cell; otherwise the code is looked up in the Constants
              // map.
              if (s == null)
                vobj = "";
              else
                vobj = Constants.getDisocuntSourceMap().get(s);
            }
            else
              vobj = dataMap.get(it.getKey());
            // From here, vobj is either a derived string or the raw field; derived strings fall
            // through to the final toString branch.
            String value = null;

            if (("enter_time".equals(it.getKey())) || 
              ("exit_time".equals(it
              .getKey())) || 
              ("discount_time".equals(it
              .getKey()))) {
              // Raw values for these three keys must be Dates when present.
              if (vobj != null)
                value = df.format((Date)vobj);
            }
            else if (("enter_valid_date".equals(it
              .getKey())) || 
              ("exit_valid_date".equals(it
              .getKey()))) {
              if (vobj != null) {
                Integer pass_type = (Integer)dataMap.get("pass_type");
                if ((pass_type != null) && (pass_type.intValue() == 2))
                  value = df1.format((Date)vobj);
              }
            }
            else if (("enter_balance".equals(it
              .getKey())) || 
              ("exit_balance".equals(it
              .getKey()))) {
              if (vobj != null) {
                Integer pass_type = (Integer)dataMap.get("pass_type");
                if ((pass_type != null) && (pass_type.intValue() == 1))
                  value = vobj.toString();
              }
            }
            else if (("enter_plate_source".equals(it
              .getKey())) || 
              ("exit_plate_source".equals(it
              .getKey()))) {
              if (vobj != null) {
                // Both plate-source columns share the same labels, and code 2 on either column
                // reads the name from enter_plate_modify_user_name.
                int plateSource = (Integer)vobj;
                if (plateSource == 0)
                  value = "车牌识别";
                else if (plateSource == 1)
                  value = "人工放行";
                else if (plateSource == 2) {
                  String enter_plate_modify_user_name = (String)dataMap.get("enter_plate_modify_user_name");
                  if ((enter_plate_modify_user_name != null) && (enter_plate_modify_user_name.length() > 0))
                    value = 
                      enter_plate_modify_user_name + "修改车牌";
                  else
                    value = "人工修改车牌";
                }
                else if (plateSource == 3)
                  value = "ETC";
                else if (plateSource == 4)
                  value = "模糊匹配";
                else if (plateSource == 5)
                  value = "车主扫码";
              }

            }
            else if ("exit_fee_time_length".equals(it
              .getKey())) {
              // A null or negative fee length leaves the cell blank; zero and above go to
              // getTimeLenDes.
              Integer t = (Integer)vobj;
              if ((t != null) && (t.intValue() >= 0))
                value = appService.getTimeLenDes(t);
            }
            else if (vobj != null) {
              value = vobj.toString();
            }
            // Totals take vobj, which is the raw BigDecimal for these keys because none of the six
            // money columns is derived.
            if (moneySet.contains(it.getKey()))
              addMoney(totalMoneyMap, it.getKey(), vobj);
            writer.write(value == null ? "" : value);
          }
          writer.endRecord();
          writer.flush();
        }
      }
      if (dataList.size() < fetchSize)
        break;
    }
    // Written even when no exit record matched, in which case every money column shows a zero
    // total.
    for (Map.Entry<String, String> it : headArr.entrySet())
      if ("exit_fee_time_length".equals(it.getKey())) {
        // The label sits in the exit_fee_time_length column of the totals row.
        writer.write("总计：");
      } else if (moneySet.contains(it.getKey())) {
        String vobj = getMoney(totalMoneyMap, it.getKey());
        writer.write(vobj);
      } else {
        writer.write("");
      }
    writer.endRecord();
    writer.flush();
  }

  /**
   * Streams monthly payment records. It fills in a missing balance for service type 5 rows before
   * formatting, renders the quantity with its unit and totals tran_money.
   */
  @Override
  public void exportMonthPayRecordCsv(SearchParam searchParam, Map<String, String> headArr, PrintWriter out)
    throws Exception
  {
    CsvWriter writer = new CsvWriter(out, ',');
    for (Map.Entry<String, String> it : headArr.entrySet()) {
      writer.write(it.getValue());
    }
    writer.endRecord();
    writer.flush();
    searchParam.setOrder_by("id");
    int fetchSize = 500;
    long id = 0L;
    CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    SimpleDateFormat df = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");String 
      tran_time = "tran_time";String 
      tran_money = "tran_money";String 
      pay_method = "pay_method";String 
      pay_scene = "pay_scene";String 
      charge_org = "charge_org";String 
      valid_date_before = "valid_date_before";String 
      start_date = "start_date";String 
      end_date = "end_date";String 
      tran_quantity = "tran_quantity";String 
      N_recharge_money = "recharge_money";String 
      N_balance_before = "balance_before";String 
      N_balance = "balance";
    String N_service_type = "service_type";
    Map<String, BigDecimal> totalMoneyMap = new HashMap<>();
    Set<String> moneySet = new HashSet<>();
    moneySet.add("tran_money");
    String idstr = "id";
    while (true) {
      Pagination p = new Pagination();
      p.setRecordsCount(fetchSize);
      p.setNeedQueryCount(false);
      p.setGotoPage(1);
      p.setPageSize(fetchSize);
      SearchParam searchParam0 = new SearchParam();
      searchParam.copyTo(searchParam0);
      searchParam0.addGT("id", id);
      List<Map<String, Object>> dataList = commonDaoService.selectList(searchParam0, p);
      if ((dataList == null) || (dataList.isEmpty())) break;
      if ((dataList != null) && (!dataList.isEmpty())) {
        for (Map<String, Object> dataMap : dataList) {
          id = (Long)dataMap.get(idstr);
          Integer serviceType = (Integer)dataMap.get("service_type");
          // Service type 5 without a stored balance: derive it from the recharge and the previous balance
          if ((serviceType != null) && (serviceType.intValue() == 5)) {
            // Only a null balance is filled in; a stored balance, even zero, is kept.
            BigDecimal balance = (BigDecimal)dataMap.get("balance");
            if (balance == null) {
              BigDecimal re = (BigDecimal)dataMap.get("recharge_money");
              if (re != null) {
                BigDecimal balanceBfor = (BigDecimal)dataMap.get("balance_before");
                // A missing previous balance counts as zero and is written back into the row, so
                // its own column shows that zero too.
                if (balanceBfor == null) {
                  balanceBfor = Constants.MONEY_ZERO;
                  dataMap.put("balance_before", balanceBfor);
                }
                // Example: a recharge of 100.00 on a previous balance of 20.00 stores 120.00 as
                // balance, which the column loop below then prints.
                balance = re.add(balanceBfor);
                dataMap.put("balance", balance);
              }
            }
          }

          for (Map.Entry<String, String> it : headArr.entrySet()) {
            String value = null;
            Object vobj = dataMap.get(it.getKey());
            // tran_time keeps the full timestamp while valid_date_before, start_date and end_date
            // use the date-only pattern.
            if ("tran_time".equals(it.getKey())) {
              if (vobj != null)
                value = df.format((Date)vobj);
            }
            else if (("valid_date_before".equals(it
              .getKey())) || 
              ("start_date".equals(it
              .getKey())) || 
              ("end_date".equals(it
              .getKey()))) {
              if (vobj != null)
                value = df1.format((Date)vobj);
            }
            else if ("pay_method".equals(it.getKey())) {
              if (vobj != null)
                value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap()
                  .get((Integer)vobj);
            }
            else if ("pay_scene".equals(it.getKey())) {
              if (vobj != null)
                value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap()
                  .get((Integer)vobj);
            }
            else if ("charge_org".equals(it.getKey())) {
              if (vobj != null)
                value = (String)ServiceUtil.getServiceContext().getDBConfigCache().getChargeOrgMap().get((Integer)vobj);
            }
            else if ("tran_quantity".equals(it.getKey())) {
              // Joins the quantity with a suffix chosen by tran_unit: units 1, 2 and 3 each add a
              // fixed suffix, and any other unit adds nothing. Example: quantity 3 with unit 2
              // prints 3 followed by the unit-2 suffix.
              Integer tran_unit = (Integer)dataMap.get("tran_unit");
              Integer _tran_quantity = (Integer)dataMap.get("tran_quantity");
              if ((_tran_quantity != null) && (tran_unit != null)) {
                String vaa;
                if (tran_unit.intValue() == 1)
                  vaa = "天";
                else if (tran_unit.intValue() == 2)
                  vaa = "个月";
                else if (tran_unit.intValue() == 3)
                  vaa = "年";
                else {
                  vaa = "";
                }
                value = _tran_quantity + vaa;
              }
              else
              {
                // If either field is missing, a fixed label is shown instead of a number.
                value = "自定义";
              }
            }
            else if (vobj != null) {
              value = vobj.toString();
            }
            if (moneySet.contains(it.getKey()))
              addMoney(totalMoneyMap, it.getKey(), vobj);
            writer.write(value == null ? "" : value);
          }
          writer.endRecord();
          writer.flush();
        }
      }
      if (dataList.size() < fetchSize)
        break;
    }
    for (Map.Entry<String, String> it : headArr.entrySet())
      if ("tran_time".equals(it.getKey())) {
        // The label goes in the tran_time column, and tran_money carries the formatted total.
        writer.write("总计：");
      } else if (moneySet.contains(it.getKey())) {
        String vobj = getMoney(totalMoneyMap, it.getKey());
        writer.write(vobj);
      } else {
        writer.write("");
      }
    writer.endRecord();
    writer.flush();
  }

  /**
   * Streams invoice records. It formats rates as percentages, trims whole counts and totals three
   * money columns plus tran_count in a closing row.
   */
  @Override
  public void exportInvoiceRecordCsv(SearchParam searchParam, Map<String, String> headArr, PrintWriter out)
    throws Exception
  {
    CsvWriter writer = new CsvWriter(out, ',');
    for (Map.Entry<String, String> it : headArr.entrySet()) {
      writer.write(it.getValue());
    }
    writer.endRecord();
    writer.flush();
    searchParam.setOrder_by("id");
    int fetchSize = 500;
    long id = 0L;
    CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    SimpleDateFormat df = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");String 
      invoice_success_time = "invoice_success_time";String 
      created_time = "created_time";String 
      project_rateStr = "project_rate";String 
      project_countStr = "project_count";String 
      tran_countStr = "tran_count";
    Map<String, BigDecimal> totalMoneyMap = new HashMap<>();
    Set<String> moneySet = new HashSet<>();
    moneySet.add("project_amount");
    moneySet.add("project_rate_money");
    moneySet.add("project_rate_amount");
    // tran_count is totalled alongside the money columns but printed as a plain integer in the
    // totals row.
    moneySet.add("tran_count");
    String idstr = "id";
    while (true) {
      Pagination p = new Pagination();
      p.setRecordsCount(fetchSize);
      p.setNeedQueryCount(false);
      p.setGotoPage(1);
      p.setPageSize(fetchSize);
      SearchParam searchParam0 = new SearchParam();
      searchParam.copyTo(searchParam0);
      searchParam0.addGT("id", id);
      List<Map<String, Object>> dataList = commonDaoService.selectList(searchParam0, p);
      if ((dataList == null) || (dataList.isEmpty()))
        break;
      if ((dataList != null) && (!dataList.isEmpty())) {
        for (Map<String, Object> dataMap : dataList) {
          id = (Long)dataMap.get(idstr);
          // Store the count as BigDecimal so it can be summed like the money columns
          Integer tranCout = (Integer)dataMap.get("tran_count");
          // A missing count becomes 0, so the cell shows 0 and the total is unaffected.
          if (tranCout == null)
            tranCout = 0;
          dataMap.put("tran_count", new BigDecimal(tranCout
            .intValue()));
          for (Map.Entry<String, String> it : headArr.entrySet()) {
            String value = null;
            Object vobj = dataMap.get(it.getKey());
            if (("invoice_success_time".equals(it.getKey())) || 
              ("created_time".equals(it
              .getKey()))) {
              if (vobj != null)
                value = df.format((Date)vobj);

            }
            else if ("project_rate".equals(it.getKey())) {
              if (vobj != null) {
                // Example: a rate of 0.5 gives 50.0, printed as 50%, while 0.125 gives 12.5,
                // printed as 12.5%.
                BigDecimal project_rate = (BigDecimal)vobj;
                if (project_rate != null) {
                  double ratePercent = project_rate
                    .doubleValue() * 100.0D;
                  if (ratePercent == (int)ratePercent)
                    value = ((int)ratePercent + "%");
                  else
                    value = (ratePercent + "%");
                }
              }
            }
            else if ("project_count".equals(it.getKey())) {
              if (vobj != null) {
                BigDecimal project_count = (BigDecimal)vobj;
                if (project_count != null) {
                  // Whole counts drop their decimals, so 2.00 prints as 2, while 2.5 keeps its
                  // BigDecimal text.
                  if (project_count.intValue() == project_count
                    .doubleValue())
                    value = String.valueOf(project_count
                      .intValue());
                  else
                    value = project_count.toString();
                }
              }
            }
            else if ("tran_count".equals(it.getKey())) {
              // Prints the Integer kept before the row map entry was replaced, so the cell shows a
              // plain number rather than the BigDecimal form.
              value = tranCout.toString();
            }
            else if (vobj != null) {
              value = vobj.toString();
            }
            if (moneySet.contains(it.getKey()))
              addMoney(totalMoneyMap, it.getKey(), vobj);
            writer.write(value == null ? "" : value);
          }
          writer.endRecord();
          writer.flush();
        }
      }
      if (dataList.size() < fetchSize)
        break;
    }
    // Written even when no invoice matched, in which case each money column shows a zero total and
    // tran_count shows 0.
    for (Map.Entry<String, String> it : headArr.entrySet())
      if ("project_name".equals(it.getKey())) {
        // The label goes in the project_name column.
        writer.write("总计：");
      } else if (moneySet.contains(it.getKey()))
        if ("tran_count".equals(it.getKey())) {
          // The count total is printed as its int value, not as currency; for example, counts of 3
          // and 4 over two rows give 7.
          BigDecimal m1 = totalMoneyMap.get(it.getKey());
          if (m1 == null)
            m1 = Constants.MONEY_ZERO;
          writer.write(String.valueOf(m1.intValue()));
        } else {
          // The remaining money columns use the same currency formatting as the other exports.
          String vobj = getMoney(totalMoneyMap, it.getKey());
          writer.write(vobj);
        }
      else {
        writer.write("");
      }
    writer.endRecord();
    writer.flush();
  }
}
