package com.brasavo.framework.db.sync;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.google.gson.Gson;

/**
 * Serves the rows and the sync log of a table to the {@link DefaultDataSyncService} of another
 * host (the HTTP side of the protocol that the UDP sync action speaks).
 * <p>
 * Request parameters: op ("syncAllData" or "syncLogData"), tableName, and for syncLogData
 * latest_sync_log_id, the id of the last log row the host applied. The answer is text/plain
 * UTF-8, one line each, "&lt;head&gt;:&lt;payload&gt;":
 * <ul>
 * <li>cc: the JSON of a row (whole table, in primary key order);</li>
 * <li>ee: a change: the JSON of the row (a {@link DelOp} for a delete), a comma, then the hex of
 * the UTF-8 JSON of its {@link SyncTableLog};</li>
 * <li>bb: the {@link SyncTableLog} JSON of the log position that a whole table sync ends at;</li>
 * <li>ff: the log no longer holds latest_sync_log_id: the host must sync the whole table;</li>
 * <li>dd: an error message.</li>
 * </ul>
 * syncAllData answers cc lines, then ee lines, then one bb line; syncLogData answers the ee
 * lines of the log rows after latest_sync_log_id, or ff.
 */
public class DataSyncServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String OP_SYNCALLDATA = "syncAllData";
	public static final String OP_SYNCLOGDATA = "syncLogData";
	static final String DATA = "cc", END = "bb", SYNC = "ee", ERROR = "dd", SYNCALL = "ff";
	private static final int FETCH_SIZE = 100;
	private final DataSyncWebHelper helper;

	public DataSyncServlet(DataSyncWebHelper helper) {
		this.helper = helper;
	}

	/**
	 * Adds conditions to the query of the rows of a whole table sync (the table is the param's
	 * physical_table_name); none here.
	 */
	public void setSyncAllDataParamP(SearchParam searchParam) {
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = response.getWriter();
		String op = request.getParameter("op");
		String tableName = request.getParameter("tableName");
		try {
			if (tableName == null || tableName.length() == 0) {
				line(out, ERROR, "missing tableName");
			} else if (OP_SYNCALLDATA.equals(op)) {
				syncAllData(tableName, out);
			} else if (OP_SYNCLOGDATA.equals(op)) {
				syncLogData(tableName, Long.valueOf(request.getParameter("latest_sync_log_id")), out);
			} else {
				line(out, ERROR, "unknown op:" + op);
			}
		} catch (Exception ex) {
			LogUtil.getLog().warn("sync table " + tableName + " error", ex);
			line(out, ERROR, "sync table " + tableName + " error:" + ex);
		}
		out.flush();
	}

	private static void line(PrintWriter out, String head, String payload) {
		out.print(head);
		out.print(':');
		out.print(payload.replace('\n', ' ').replace('\r', ' '));
		out.print('\n');
	}

	private static Pagination firstPage(int size) {
		Pagination pagination = new Pagination();
		pagination.setNeedQueryCount(false);
		pagination.setRecordsCount(size);
		pagination.setPageSize(size);
		pagination.setGotoPage(1);
		return pagination;
	}

	private void syncAllData(String tableName, PrintWriter out) throws Exception {
		CommonDaoService dao = helper.getCommonDaoService();
		Gson gson = GsonBuilder.create();
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.MILLISECOND, 0);
		Date opTime = cl.getTime();
		String primeryKey = dao.getPrimaryKeyNames(tableName)[0];
		Object lastId = null;
		while (true) {
			SearchParam searchParam = new SearchParam(tableName);
			if (lastId != null) {
				searchParam.addGT(primeryKey, lastId);
			}
			searchParam.setOrder_by(primeryKey + " ASC");
			setSyncAllDataParamP(searchParam);
			List<Map<String, Object>> rows = dao.selectList(searchParam, firstPage(FETCH_SIZE));
			for (Map<String, Object> row : rows) {
				line(out, DATA, gson.toJson(row));
			}
			if (rows.size() < FETCH_SIZE) {
				break;
			}
			lastId = rows.get(rows.size() - 1).get(primeryKey);
		}

		// the position: the last log row up to the start; when there is none, a marker row is
		// logged and the rows logged since the start are sent as changes
		String logTable = helper.getSyncLogTableName();
		Map<String, Object> latest = dao.selectOne(new SearchParam(logTable).addEQ("table_name", tableName)
				.addLTE("op_time", opTime).setOrerbySql("id DESC"), firstPage(1));
		if (latest == null) {
			CommonParam insertParam = new CommonParam(logTable);
			insertParam.addInsert("id", dao.getSequece(logTable + "_seq"));
			insertParam.addInsert("table_name", tableName);
			insertParam.addInsert("pk_value", 0L);
			insertParam.addInsert("op_type", "D");
			insertParam.addInsert("op_time", opTime);
			dao.insert(insertParam);
			List<Map<String, Object>> logs = dao.selectList(new SearchParam(logTable).addEQ("table_name", tableName)
					.addGTE("op_time", opTime).setOrerbySql("id ASC"));
			for (Map<String, Object> log : logs) {
				line(out, SYNC, syncLine(log, dao, gson));
				latest = log;
			}
		}
		line(out, END, gson.toJson(toSyncTableLog(latest, (String) latest.get("op_type"))));
	}

	private void syncLogData(String tableName, long latestSyncLogId, PrintWriter out) throws Exception {
		CommonDaoService dao = helper.getCommonDaoService();
		String logTable = helper.getSyncLogTableName();
		if (dao.selectCount(new SearchParam(logTable).addEQ("table_name", tableName).addEQ("id", latestSyncLogId)) == 0) {
			line(out, SYNCALL, "");
			return;
		}
		Gson gson = GsonBuilder.create();
		long lastId = latestSyncLogId;
		while (true) {
			List<Map<String, Object>> logs = dao.selectList(new SearchParam(logTable).addEQ("table_name", tableName)
					.addGT("id", lastId).setOrerbySql("id ASC"), firstPage(FETCH_SIZE));
			for (Map<String, Object> log : logs) {
				line(out, SYNC, syncLine(log, dao, gson));
			}
			if (logs.size() < FETCH_SIZE) {
				break;
			}
			lastId = ((Number) logs.get(logs.size() - 1).get("id")).longValue();
		}
	}

	private static SyncTableLog toSyncTableLog(Map<String, Object> log, String opType) {
		SyncTableLog slog = new SyncTableLog();
		slog.setLatest_sync_log_id(((Number) log.get("id")).longValue());
		slog.setLatest_sync_log_time((Date) log.get("op_time"));
		slog.setOp_type(opType);
		slog.setTable_name((String) log.get("table_name"));
		return slog;
	}

	/**
	 * The ee payload of a log row: the row as it is now, or a delete when the row is gone.
	 */
	private static String syncLine(Map<String, Object> log, CommonDaoService dao, Gson gson)
			throws UnsupportedEncodingException {
		String tableName = (String) log.get("table_name");
		String opType = (String) log.get("op_type");
		Object row = null;
		if (!"D".equals(opType)) {
			String primeryKey = dao.getPrimaryKeyNames(tableName)[0];
			Object id = DefaultDataSyncService.toKeyValue(dao.getPoClass(tableName), primeryKey, log.get("pk_value"), gson);
			row = dao.selectOne(new SearchParam(tableName).addEQ(primeryKey, id));
		}
		String data;
		if (row == null) {
			DelOp delOp = new DelOp();
			delOp.setPk_value(log.get("pk_value").toString());
			data = gson.toJson(delOp);
			opType = "D";
		} else {
			data = gson.toJson(row);
		}
		String slog = gson.toJson(toSyncTableLog(log, opType));
		return data + "," + BytesTool.byteArrayToHexString(slog.getBytes("UTF-8"));
	}
}
