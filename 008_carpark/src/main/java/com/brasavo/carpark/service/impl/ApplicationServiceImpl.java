/*
 * Serves the operator application of a car park host: it logs users in and keeps their duty rows,
 * charges a stay against its discounts and self-payments, finds pictures locally, on other hosts
 * or in the cloud, routes code payments, runs dispatch tasks and sends volumes to devices. The
 * logged-in user lives in the volatile userSession. doGuiLogin and changeShifts set it only after
 * their duty rows are committed, and queryDutyTotalCash, changeShifts and modifyEnterPlate read
 * it. Database access goes through the CommonDaoService looked up anew on each call. Every asyn
 * method hands its work to the context's work thread pool and returns at once.
 */
package com.brasavo.carpark.service.impl;

import com.brasavo.carpark.ChangeShiftsListener;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DefaultMutiSpaceCarAlgorithm;
import com.brasavo.carpark.MessageLog;
import com.brasavo.carpark.MessageLogHandler;
import com.brasavo.carpark.MutiSpaceCarAlgorithm;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.PayCodePayTask;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.charge.CarparkChargeFactory;
import com.brasavo.carpark.charge.ChargePassRecord;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.charge.Discount;
import com.brasavo.carpark.cloud.CarparkCloudConnection;
import com.brasavo.carpark.cloud.client.CloudCarparkDataSyncService;
import com.brasavo.carpark.dto.CarparkAppPayOrder;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkDutyNumber;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkOrderScanPayRefund;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.event.app.LocalPassRecordEvent;
import com.brasavo.carpark.event.app.PassRecordEvent;
import com.brasavo.carpark.event.app.SelfPaySuccessEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.pass.filter.FilterConstants;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CarparkCloudMessageHandler;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.apache.ibatis.session.SqlSession;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

//业务功能
@Service
public class ApplicationServiceImpl implements ApplicationService {

	/**
	 * The local volume setting is kept in this runtime data file.
	 */
	private static final String VOLUME_CONF = "volume.conf";

	/**
	 * The session attribute that loadOrderFreePay fills with the self-payments of the stay.
	 */
	public static final String ORDER_FREE_PAY = "ORDER_FREE_PAY";

	/**
	 * One message log for the whole service; getMessageLog hands out this same instance, so
	 * handlers registered through it receive every message logged through it.
	 */
	private final MessageLog messageLog = new DefaultMessageLog();

	/**
	 * Volatile so that a session set by the login thread is seen at once by pool threads and other
	 * callers; changeShifts and queryDutyTotalCash copy it to a local first, so a concurrent login
	 * cannot swap it halfway through.
	 */
	private volatile UserSession userSession;

	/**
	 * Copy-on-write so that listeners can be added or removed while a change of shifts notifies
	 * them.
	 */
	private final CopyOnWriteArrayList<ChangeShiftsListener> changeShiftsListeners = new CopyOnWriteArrayList<ChangeShiftsListener>();

	/**
	 * Used when the context holds no multi-car algorithm of its own.
	 */
	private final MutiSpaceCarAlgorithm defaultMutiSpaceCarAlgorithm = new DefaultMutiSpaceCarAlgorithm();

	public ApplicationServiceImpl() {

	}

	/**
	 * Looked up on every call rather than kept in a field, so the service always works with
	 * whatever DAO the context holds at that moment.
	 */
	private static CommonDaoService getDao() {
		return (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	}

	@Override
	public MessageLog getMessageLog() {
		return messageLog;
	}

	/**
	 * The plate as the rest of the program stores it: trimmed and upper case. An empty plate and
	 * the no-plate marker are returned as given.
	 */
	@Override
	public String replacePlate(String plate) {
		// Null, and whatever Constants.isNoPlate accepts, skip the normalising, so the marker
		// keeps its exact form.
		if (plate == null || Constants.isNoPlate(plate)) {
			return plate;
		}
		// Example: " ab123 " becomes "AB123"; a plate of spaces only trims to empty and is
		// returned untouched at the next check, spaces included.
		String p = plate.trim();
		if (p.length() == 0) {
			return plate;
		}
		return p.toUpperCase();
	}

	/**
	 * Equal plates, or plates of the same length that differ in at most matchLen positions.
	 */
	@Override
	public boolean plateEquals(String p1, String p2, int matchLen) {
		// A null on either side never matches, not even null against null.
		if (p1 == null || p2 == null) {
			return false;
		}
		// Exact equality is tested first, so two identical no-plate markers still match.
		if (p1.equals(p2)) {
			return true;
		}
		// Plates of unequal length never match by position count, and a no-plate marker only
		// matches itself exactly.
		if (p1.length() != p2.length() || Constants.isNoPlate(p1) || Constants.isNoPlate(p2)) {
			return false;
		}
		// Example: "AB123" and "AB128" differ in one position, so matchLen 1 gives true and
		// matchLen 0 gives false.
		return diffCount(p1, p2) <= matchLen;
	}

	/**
	 * Counts the positions whose characters differ; p2 must be at least as long as p1, which both
	 * callers ensure by checking equal lengths first.
	 */
	private static int diffCount(String p1, String p2) {
		int diff = 0;
		for (int i = 0; i < p1.length(); i++) {
			if (p1.charAt(i) != p2.charAt(i)) {
				diff++;
			}
		}
		return diff;
	}

	@Override
	public KeyValueEntry<CarparkPassportType, CarparkPassport> getPassportAndTypeByMutiCar(CarparkPassport passport,
			CarparkPassportType pt, int diff, CarparkArea area, AtomicReference<CarparkPresenceRecord> arc,
			List<CarparkPresenceRecord> cl) {
		// The context's algorithm is read on every call, so one installed later replaces the
		// default at once; all the arguments are handed on as given.
		MutiSpaceCarAlgorithm algorithm = ServiceUtil.getServiceContext().getMutiSpaceCarAlgorithm();
		if (algorithm == null) {
			algorithm = defaultMutiSpaceCarAlgorithm;
		}
		return algorithm.getPassportAndTypeByMutiCar(passport, pt, diff, area, arc, cl);
	}

	/**
	 * The next value of the named sequence, headed by this host's sequence prefix so that records
	 * made on different hosts keep apart.
	 */
	@Override
	public long createLocalRecordSeq(String passTime) {
		// Delegates to CloudCarparkDataSyncService with the current DAO and the pass time as
		// given.
		return CloudCarparkDataSyncService.createLocalRecordSeq(getDao(), passTime);
	}

	/**
	 * Checks the user's password and right to log in on this host, continues or opens the duty on
	 * this host and sets the user session. "returnValue" is "SUCCESS" or the reason of failure.
	 */
	@Override
	public Map<String, Object> doGuiLogin(String username, String password) {
		Map<String, Object> result = new HashMap<String, Object>();
		CommonDaoService dao = getDao();
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
		// findUser returns null for a null or empty name, so an empty login fails here as an
		// unknown user.
		CarparkUser user = findUser(dao, username);
		if (user == null) {
			result.put("returnValue", L.get("loginUserNotExist"));
			return result;
		}
		// The stored password is compared with the lower-cased MD5Encode result of the typed one,
		// so a stored value in upper case never matches; a null password fails like a wrong one.
		if (password == null || !CryptoUtil.MD5Encode(password).toLowerCase().equals(user.getPassword())) {
			result.put("returnValue", L.get("loginpasswordError"));
			return result;
		}
		// Checked before any duty row is touched, so a user without the right to log in here
		// leaves the duty table as it was.
		UserSession session = createUserSession(dao, user);
		if (session == null) {
			result.put("returnValue", L.get("tipNoLoginPermission"));
			return result;
		}
		Date now = ServiceUtil.getNow();
		// The latest duty opened on this host, in this car park and project, that has no end time
		// yet; firstRow limits the query to that single row.
		SearchParam p = new SearchParam().addEQ("login_host_no", localHostNo).addEQ("project_id", projectId)
				.addEQ("carpark_id", carparkId);
		p.setOrerbySql("last_login_time DESC").setWhereString(" AND end_time IS NULL");
		CarparkDutyNumber duty = dao.selectOne(p, CarparkDutyNumber.class, firstRow());
		// Closing a foreign duty and opening a new one share this SqlSession, so they are
		// committed together or, on a runtime exception, rolled back together, and the exception
		// reaches the caller with no session set.
		SqlSession s = dao.openSqlSession();
		try {
			// The same user logging in again resumes the open duty: its last login time moves to
			// now, its state goes back to 0 and no new duty number is issued.
			if (duty != null && user.getUser_code().equals(duty.getLogin_duty_user_code())) {
				// the user's own open duty goes on
				CommonParam up = new CommonParam(dao.getTableName(CarparkDutyNumber.class));
				up.addUpdate("last_login_time", now);
				up.addUpdate("state", Integer.valueOf(0));
				up.addEQ("id", duty.getId());
				dao.update(s, up);
				duty.setLast_login_time(now);
				duty.setState(0);
			} else {
				if (duty != null) {
					// another user's duty left open on this host ends here
					closeDuty(dao, s, duty, now);
				}
				// Example: user B logs in while user A's duty is still open on this host; A's duty
				// gets end time now and state 1, and B gets a new duty in the same transaction.
				duty = openDuty(dao, s, user.getUser_code(), now);
			}
			s.commit();
		} catch (RuntimeException ex) {
			s.rollback();
			throw ex;
		} finally {
			s.close();
		}
		// Set only after the commit, so a failed login never replaces the current session.
		session.setDutyNumber(duty);
		// Replaces any earlier session silently; unlike changeShifts, no change-shifts listener is
		// told.
		this.userSession = session;
		// On success the map also carries the user's name and code for the caller to show.
		result.put("returnValue", "SUCCESS");
		result.put("userName", user.getUser_name());
		result.put("userNo", user.getUser_code());
		return result;
	}

	/**
	 * Page 1 of size 1 without the count query, for places where only the first row of an ordered
	 * query is wanted.
	 */
	private static Pagination firstRow() {
		Pagination page = new Pagination();
		page.setGotoPage(1);
		page.setNeedQueryCount(false);
		page.setRecordsCount(1);
		page.setPageSize(1);
		return page;
	}

	/**
	 * The lookup is scoped to the context's car park and project, so the same code in another car
	 * park is not found.
	 */
	private static CarparkUser findUser(CommonDaoService dao, String userCode) {
		if (userCode == null || userCode.length() == 0) {
			return null;
		}
		return dao.selectOne(new SearchParam().addEQ("user_code", userCode)
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId())
				.addEQ("project_id", ServiceUtil.getServiceContext().getProjectId()), CarparkUser.class, null);
	}

	/**
	 * The session of a user whose role may log in on this host (role "1", or a role holding the
	 * host's client permission), with the role and its permissions; null when the user may not.
	 */
	private static UserSession createUserSession(CommonDaoService dao, CarparkUser user) {
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		// Role "1" skips the host permission check and gets no permission set loaded; every other
		// role needs the permission "long_host_client_" followed by this host's number, for
		// example "long_host_client_H2" on host "H2".
		if (!"1".equals(user.getRole_no())) {
			long n = dao.selectCount(new SearchParam(dao.getTableName(CarparkRolePermission.class))
					.addEQ("role_no", user.getRole_no())
					.addEQ("permission_no", "long_host_client_" + ServiceUtil.getServiceContext().getLocalHostNo())
					.addEQ("project_id", projectId).addEQ("carpark_id", carparkId));
			if (n <= 0) {
				return null;
			}
		}
		CarparkRole role = dao.selectOne(new SearchParam().addEQ("role_no", user.getRole_no())
				.addEQ("carpark_id", carparkId).addEQ("project_id", projectId), CarparkRole.class, null);
		// Even role "1" must have a role row, or the login is refused.
		if (role == null) {
			return null;
		}
		UserSession session = new UserSession(user);
		session.setRole(role);
		if (!"1".equals(user.getRole_no())) {
			// Only permission_no is read; null or empty numbers are dropped, and the HashSet
			// collapses duplicates across rows.
			List<CarparkRolePermission> pList = dao.selectList(new SearchParam().setQueryFields(new String[] { "permission_no" })
					.addEQ("role_no", user.getRole_no()).addEQ("project_id", projectId).addEQ("carpark_id", carparkId),
					CarparkRolePermission.class, null);
			Set<String> permissions = new HashSet<String>();
			for (CarparkRolePermission p1 : pList) {
				if (p1.getPermission_no() != null && p1.getPermission_no().length() > 0) {
					permissions.add(p1.getPermission_no());
				}
			}
			session.setPermissions(permissions);
		}
		return session;
	}

	/**
	 * State 1 marks a closed duty; the caller's object gets the same end time and state, so
	 * listeners and sessions holding it see them without reading the row again.
	 */
	private static void closeDuty(CommonDaoService dao, SqlSession s, CarparkDutyNumber duty, Date endTime) {
		CommonParam up = new CommonParam(dao.getTableName(CarparkDutyNumber.class));
		up.addUpdate("end_time", endTime);
		up.addUpdate("state", Integer.valueOf(1));
		up.addEQ("id", duty.getId());
		dao.update(s, up);
		duty.setEnd_time(endTime);
		duty.setState(1);
	}

	private static CarparkDutyNumber openDuty(CommonDaoService dao, SqlSession s, String userCode, Date startTime) {
		CarparkDutyNumber duty = new CarparkDutyNumber();
		// The id comes from the sequence and the duty number is "C" plus that id, so id 57 gives
		// "C57".
		duty.setId(dao.getSequece("ck_carpark_duty_number_seq"));
		duty.setDuty_no("C" + duty.getId());
		duty.setStart_time(startTime);
		duty.setLogin_duty_user_code(userCode);
		duty.setLogin_host_no(ServiceUtil.getServiceContext().getLocalHostNo());
		// The last login time is the current time even when startTime is a given shift time, so
		// the two may differ after changeShifts.
		duty.setLast_login_time(ServiceUtil.getNow());
		// State 0 marks an open duty, the same value doGuiLogin writes when it resumes one.
		duty.setState(0);
		duty.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		duty.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		dao.insert(s, duty);
		return duty;
	}

	/**
	 * Hands the duty of the logged-in user to the user operatorNo (whose name is taxNo and
	 * password shiftNo) at shiftTime: the old duty ends, a new one begins, the session changes and
	 * the change-shifts listeners hear of it. "returnValue" is "SUCCESS" or the reason of failure.
	 */
	@Override
	public Map<String, Object> changeShifts(String operatorNo, String taxNo, String shiftNo, Date shiftTime) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Read once so that the whole change works on one session even if another thread logs in
		// meanwhile.
		UserSession oldSession = this.userSession;
		if (oldSession == null || oldSession.getUser() == null) {
			result.put("returnValue", L.get("loginFailed"));
			return result;
		}
		CommonDaoService dao = getDao();
		// operatorNo is the user code of the incoming user, and shiftNo, checked below, is that
		// user's password.
		CarparkUser user = findUser(dao, operatorNo);
		if (user == null) {
			result.put("returnValue", L.get("loginUserNotExist"));
			return result;
		}
		if (shiftNo == null || !CryptoUtil.MD5Encode(shiftNo).toLowerCase().equals(user.getPassword())) {
			result.put("returnValue", L.get("loginpasswordError"));
			return result;
		}
		UserSession newSession = createUserSession(dao, user);
		if (newSession == null) {
			result.put("returnValue", L.get("tipNoLoginPermission"));
			return result;
		}
		// Null means now; the same moment ends the old duty, starts the new one and bounds the
		// cash sum.
		if (shiftTime == null) {
			shiftTime = ServiceUtil.getNow();
		}
		// Computed before the session switches, because queryDutyTotalCash reads this.userSession;
		// moved after the switch it would sum the new duty instead of the old one.
		BigDecimal cash = queryDutyTotalCash(shiftTime);
		CarparkDutyNumber oldDuty = oldSession.getDutyNumber();
		CarparkDutyNumber newDuty;
		SqlSession s = dao.openSqlSession();
		try {
			// An old duty without an id was never stored, so only a new one is opened.
			if (oldDuty != null && oldDuty.getId() != null) {
				closeDuty(dao, s, oldDuty, shiftTime);
			}
			newDuty = openDuty(dao, s, user.getUser_code(), shiftTime);
			s.commit();
		} catch (RuntimeException ex) {
			s.rollback();
			throw ex;
		} finally {
			s.close();
		}
		newSession.setDutyNumber(newDuty);
		// The new session takes over only after the commit; a failed transaction leaves the old
		// user logged in.
		this.userSession = newSession;
		// Each listener gets the old duty and user, the new duty and user, and the old duty's
		// cash; one that throws is logged, the rest are still told and the change itself stands.
		for (ChangeShiftsListener l : changeShiftsListeners) {
			try {
				l.onChangeShifts(oldDuty, oldSession.getUser(), newDuty, user, cash);
			} catch (Throwable ex) {
				ServiceLog.getLog().warn("", ex);
			}
		}
		result.put("returnValue", "SUCCESS");
		return result;
	}

	@Override
	public UserSession getUserSession() {
		return userSession;
	}

	@Override
	public void setUserSession(UserSession userSession) {
		// Sets the session as given, with no check and no duty rows written; null leaves no
		// logged-in user, so queryDutyTotalCash returns zero and changeShifts refuses.
		this.userSession = userSession;
	}

	/**
	 * Runs a dispatch task: the task's service name is "service.method", the method is called with
	 * the task's json data and host number, and the task is deleted once it returns true. A task
	 * whose host is not connected is left for the next drain.
	 */
	@Override
	public void exeDispatchTask(CarparkDispatchTask carparkDispatchTask) {
		CarparkDispatchTask t = carparkDispatchTask;
		// A task without service name or host is ignored and stays in the table.
		if (t == null || t.getService_name() == null || t.getHost_no() == null) {
			return;
		}
		// A task for a host that is not connected returns before anything runs and is not deleted.
		if (!ServiceUtil.getServiceContext().isConected(t.getHost_no())) {
			return;
		}
		// Split at the last dot: "a.b.c" calls method "c" on service "a.b"; a name without a dot
		// or starting with one is logged and skipped.
		int dot = t.getService_name().lastIndexOf('.');
		if (dot <= 0) {
			ServiceLog.getLog().warn("Invalid dispatch service name: " + t.getService_name());
			return;
		}
		String serviceName = t.getService_name().substring(0, dot);
		String methodName = t.getService_name().substring(dot + 1);
		Object service = ServiceUtil.getServiceContext().getService(serviceName);
		if (service == null) {
			ServiceLog.getLog().warn("Dispatch service not found: " + serviceName);
			return;
		}
		Object r;
		try {
			// The method must be public and take exactly two Strings, the json data and the host
			// number; a missing method becomes a RuntimeException.
			Method m = service.getClass().getMethod(methodName, String.class, String.class);
			r = m.invoke(service, t.getJson_data(), t.getHost_no());
		} catch (java.lang.reflect.InvocationTargetException ex) {
			// The target's own exception is unwrapped so the caller sees its message instead of
			// the reflection wrapper's.
			throw new RuntimeException(ex.getCause().getMessage(), ex.getCause());
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
		// Only Boolean.TRUE deletes the task; false, null or any other result keeps it for another
		// run, as does any exception above.
		if (Boolean.TRUE.equals(r) && t.getId() != null) {
			CommonDaoService dao = getDao();
			dao.delete(new SearchParam(dao.getTableName(CarparkDispatchTask.class)).addEQ("id", t.getId()));
		}
	}

	@Override
	public void asynTryRunDispatchTask(final Collection<CarparkDispatchTask> ct) {
		// Nothing is submitted for null or an empty collection.
		if (ct == null || ct.isEmpty()) {
			return;
		}
		// Copied so the caller may change its collection after the call.
		final List<CarparkDispatchTask> tasks = new ArrayList<CarparkDispatchTask>(ct);
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				// The tasks run one after another on a single pool thread; one that throws is
				// logged and the next still runs.
				for (CarparkDispatchTask t : tasks) {
					try {
						exeDispatchTask(t);
					} catch (Throwable ex) {
						ServiceLog.getLog().warn(ex.getMessage(), ex);
					}
				}
			}
		});
	}

	/**
	 * The visits of the same passport to the areas inside the parent record's area since its
	 * entry: those left (pass records) and those still inside (presence records, from predList when
	 * given), ordered by entry time.
	 */
	@Override
	public List<CarparkPassRecord> getSubAreaPassRecordList(CarparkPassRecord parentRecord, Date enterTime,
			List<CarparkPresenceRecord> predList) {
		List<CarparkPassRecord> list = new ArrayList<CarparkPassRecord>();
		// Missing parent data gives an empty list, never null.
		if (parentRecord == null || parentRecord.getArea_no() == null || parentRecord.getEnter_time() == null
				|| parentRecord.getPassport_number() == null) {
			return list;
		}
		// With no areas inside the parent's area there is nothing to add.
		List<String> subAreas = ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(parentRecord.getArea_no());
		if (subAreas == null || subAreas.isEmpty()) {
			return list;
		}
		CommonDaoService dao = getDao();
		// Finished visits only: same passport, an inner area, entry not before the parent's entry,
		// before enterTime when given, and an exit time set.
		SearchParam p = new SearchParam().addEQ("passport_number", parentRecord.getPassport_number())
				.addINList("area_no", subAreas).addGTE("enter_time", parentRecord.getEnter_time());
		if (parentRecord.getMedium_type() != null) {
			p.addEQ("medium_type", parentRecord.getMedium_type());
		}
		if (enterTime != null) {
			p.addLT("enter_time", enterTime);
		}
		p.setWhereString(" AND exit_time IS NOT NULL");
		list.addAll(dao.selectList(p, CarparkPassRecord.class, null));
		// Given predList, it replaces the presence-record query; its records are kept when their
		// area is an inner area and they entered no earlier than the parent.
		if (predList != null) {
			for (CarparkPresenceRecord r : predList) {
				if (r.getArea_no() != null && subAreas.contains(r.getArea_no()) && r.getEnter_time() != null
						&& !r.getEnter_time().before(parentRecord.getEnter_time())) {
					list.add(r);
				}
			}
		} else {
			// Without predList the presence records are read with the same passport, area, medium
			// and time bounds as the finished visits, but without the exit-time condition.
			SearchParam p2 = new SearchParam().addEQ("passport_number", parentRecord.getPassport_number())
					.addINList("area_no", subAreas).addGTE("enter_time", parentRecord.getEnter_time());
			if (parentRecord.getMedium_type() != null) {
				p2.addEQ("medium_type", parentRecord.getMedium_type());
			}
			if (enterTime != null) {
				p2.addLT("enter_time", enterTime);
			}
			list.addAll(dao.selectList(p2, CarparkPresenceRecord.class, null));
		}
		// Ascending entry time; every record here has one, and Collections.sort is stable, so
		// equal times keep finished visits ahead of those still inside.
		Collections.sort(list, new Comparator<CarparkPassRecord>() {
			@Override
			public int compare(CarparkPassRecord o1, CarparkPassRecord o2) {
				return o1.getEnter_time().compareTo(o2.getEnter_time());
			}
		});
		return list;
	}

	/**
	 * The charge of the stay of record from enterTime to chargeStartTime (the pass time) under the
	 * charging strategy: the inner-area visits, the given discount, the stay's stored discounts
	 * and publicDiscountList, and what self-pay already paid. A periodic passport's validity runs
	 * from payTime to exitTime. Unless readOnly, a stay that leaves within the planned leave time
	 * of its last self-pay is charged up to that payment only. Nothing is written.
	 */
	@Override
	public Cost charge(CarparkPassRecord record, Date chargeStartTime, String plateNo, String carTypeNo, Date payTime,
			Date exitTime, String passportTypeNo, String seatTypeNo, Integer seatNo, Date enterTime,
			CarparkPassDiscount discount, CarparkPassRecord selfPayRecord, List<CarparkPresenceRecord> areaReccords,
			List<CarparkPassDiscount> publicDiscountList, boolean readOnly, String operatorNo) {
		// the callers hand over: pass time, passport type, car type, validity start and end,
		// plate, passport number and medium type, in this order
		Date passTime = chargeStartTime;
		String passportTypeNo0 = plateNo;
		String carTypeNo0 = carTypeNo;
		Date periodStart = payTime;
		Date periodEnd = exitTime;
		String plate = passportTypeNo;
		String passportNumber = seatTypeNo;
		Integer mediumType = seatNo;
		// A null enterTime falls back to the record's, and a null passport number takes both
		// number and medium type from the record.
		if (enterTime == null) {
			enterTime = record.getEnter_time();
		}
		if (passportNumber == null) {
			passportNumber = record.getPassport_number();
			mediumType = record.getMedium_type();
		}

		// The self-payments of this stay paid up to the pass time; none found, or no passport
		// number, gives null.
		KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> selfPays = passportNumber == null ? null
				: getCarparkPassSelfPay(passportNumber, mediumType, enterTime, passTime);
		Date chargeEnd = passTime;
		// Example: entry 08:00, last payment 10:00 with planned leave 10:15; a pass at 10:10 is
		// charged 08:00 to 10:00, a pass at 10:20 is past the planned leave and is charged 08:00
		// to 10:20. readOnly always charges up to the pass time.
		if (!readOnly && selfPays != null) {
			CarparkPassSelfPay last = selfPays.getKey();
			if (last.getPlan_leave_time() != null && last.getPaid_time() != null
					&& !passTime.after(last.getPlan_leave_time()) && last.getPaid_time().after(enterTime)
					&& last.getPaid_time().before(passTime)) {
				chargeEnd = last.getPaid_time();
			}
		}

		// Stored discounts first, then the given one, then the public ones; the loop after the
		// charge depends on this list and discounts matching index by index.
		List<CarparkPassDiscount> passDiscounts = new ArrayList<CarparkPassDiscount>();
		if (passportNumber != null) {
			passDiscounts.addAll(getPassDiscountList(passportNumber, mediumType, enterTime, passTime));
		}
		if (discount != null) {
			passDiscounts.add(discount);
		}
		if (publicDiscountList != null) {
			passDiscounts.addAll(publicDiscountList);
		}
		List<Discount> discounts = new ArrayList<Discount>(passDiscounts.size());
		for (CarparkPassDiscount d : passDiscounts) {
			discounts.add(toDiscount(d));
		}

		ChargePassRecord outer = new ChargePassRecord();
		outer.setRecordNo(record.getEnter_record_no());
		outer.setAreaNo(record.getArea_no());
		// The outer stay defaults to area level 1, and inner visits below to level 2, when the
		// record holds none.
		outer.setAreaLevel(record.getArea_level() == null ? 1 : record.getArea_level().intValue());
		outer.setParentAreaNo(record.getParent_area_no());
		outer.setEnterTime(enterTime);
		outer.setExitTime(chargeEnd);

		List<ChargePassRecord> inner = new ArrayList<ChargePassRecord>();
		for (CarparkPassRecord r : getSubAreaPassRecordList(record, passTime, areaReccords)) {
			ChargePassRecord c = new ChargePassRecord();
			c.setRecordNo(r.getEnter_record_no());
			c.setAreaNo(r.getArea_no());
			c.setAreaLevel(r.getArea_level() == null ? 2 : r.getArea_level().intValue());
			c.setParentAreaNo(r.getParent_area_no());
			c.setEnterTime(r.getEnter_time());
			// Visits still inside, or left after the charge end, are cut at chargeEnd: a visit
			// left at 10:30 with chargeEnd 10:00 counts up to 10:00.
			c.setExitTime(r.getExit_time() == null || r.getExit_time().after(chargeEnd) ? chargeEnd : r.getExit_time());
			inner.add(c);
		}

		// Inner visits go in as null rather than as an empty list when there are none.
		Cost cost = CarparkChargeFactory.getCarparkCharge().exitCharge(ServiceUtil.getServiceContext().getProjectId(),
				ServiceUtil.getServiceContext().getCarparkId(), passportTypeNo0, carTypeNo0, periodStart, periodEnd, outer,
				inner.isEmpty() ? null : inner, plate, discounts, CarparkChargeFactory.getChargeContextFactory().create(),
				CarparkChargeFactory.getChargeAlgorithm());
		// The charge start falls back to the stay's entry when the algorithm left it unset.
		if (cost.getCharge_start_time() == null) {
			cost.setCharge_start_time(enterTime);
		}
		// The amounts and durations that the algorithm put into each Discount are copied back onto
		// the matching CarparkPassDiscount objects, the caller's discount and public list entries
		// included; a null amount becomes zero.
		for (int i = 0; i < discounts.size(); i++) {
			Discount d = discounts.get(i);
			passDiscounts.get(i).setDiscount_amount(d.getAmount() == null ? Constants.MONEY_ZERO : d.getAmount());
			passDiscounts.get(i).setDiscount_duration(d.getDuration());
		}
		cost.setDiscountList(passDiscounts);

		if (selfPays != null) {
			CarparkPassSelfPay last = selfPays.getKey();
			// Already paid is the sum of every payment's paid_amount, so 5.00 then 3.00 gives
			// 8.00; time, method, scene, charge org and planned leave come from the latest
			// payment.
			BigDecimal paid = Constants.MONEY_ZERO;
			for (CarparkPassSelfPay sp : selfPays.getValue()) {
				if (sp.getPaid_amount() != null) {
					paid = paid.add(sp.getPaid_amount());
				}
			}
			cost.setAlready_paid(paid);
			cost.setAlready_paid_time(last.getPaid_time());
			cost.setAlready_paid_method(last.getPaid_method());
			cost.setAlready_paid_scene(last.getPay_scene());
			cost.setAlready_paid_charge_org(last.getCharge_org());
			cost.setPlan_leave_time(last.getPlan_leave_time());
			cost.setAlreadyPaidList(selfPays.getValue());
		}
		BigDecimal ac = cost.getActualCharge();
		// Cash is set to the actual charge and nothing is deducted.
		cost.setCash(ac);
		cost.setDeduct_money(Cost.ZERO);
		return cost;
	}

	/**
	 * The minute from which free-time discount values are counted.
	 */
	private static long freeTimeEpoch() {
		// Local midnight of 1 January 2018 in the JVM's time zone: value 0 is that moment and 1440
		// is midnight of 2 January.
		Calendar cl = Calendar.getInstance();
		cl.set(2018, 0, 1, 0, 0, 0);
		cl.set(Calendar.MILLISECOND, 0);
		return cl.getTimeInMillis();
	}

	private static Discount toDiscount(CarparkPassDiscount d) {
		Discount x = new Discount();
		// A null method becomes -1 and a null value 0, so the Discount always receives plain
		// numbers.
		x.setDiscount_method(d.getDiscount_method() == null ? -1 : d.getDiscount_method().intValue());
		x.setDiscount_value(d.getDiscount_value() == null ? 0 : d.getDiscount_value().intValue());
		x.setDiscount_no(d.getDiscount_no());
		if (x.getDiscount_method() == Constants.DISCOUNT_FREE_TIME) {
			// Free-time values count minutes from that epoch, so 90 gives 01:30 on 1 January 2018;
			// other methods keep the stored discount time.
			x.setDiscountTime(new Date(freeTimeEpoch() + x.getDiscount_value() * 60000L));
		} else {
			x.setDiscountTime(d.getDiscount_time());
		}
		return x;
	}

	/**
	 * The discounts given to the stay of passport n (medium i) that entered at st, up to et when
	 * given, in the order they were given.
	 */
	@Override
	public List<CarparkPassDiscount> getPassDiscountList(String n, Integer i, Date st, Date et) {
		CommonDaoService dao = getDao();
		// Opens its own SqlSession for the read and closes it whatever happens; the overload below
		// uses a session the caller owns.
		SqlSession s = dao.openSqlSession();
		try {
			return getPassDiscountList(s, n, i, st, et);
		} finally {
			s.close();
		}
	}

	@Override
	public List<CarparkPassDiscount> getPassDiscountList(SqlSession s, String n, Integer i, Date st, Date st2) {
		// A stay is matched by passport and its exact entry time; the upper bound on discount time
		// is inclusive.
		SearchParam p = new SearchParam().addEQ("passport_number", n).addEQ("enter_time", st);
		if (i != null) {
			p.addEQ("medium_type", i);
		}
		if (st2 != null) {
			p.addLTE("discount_time", st2);
		}
		// Discounts given at the same moment keep the order of their ids.
		p.setOrerbySql("discount_time ASC, id ASC");
		// Runs in the caller's session, which the caller must close.
		return getDao().selectList(s, p, CarparkPassDiscount.class, null);
	}

	@Override
	public KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> getCarparkPassSelfPay(String passportNo,
			Integer passportType, Date time) {
		// No upper bound on payment time.
		return getCarparkPassSelfPay(passportNo, passportType, time, null);
	}

	/**
	 * The self-payments of the stay that entered at beginTime, paid up to endTime when given.
	 */
	@Override
	public KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> getCarparkPassSelfPay(String passportNo,
			Integer passportType, Date beginTime, Date endTime) {
		CommonDaoService dao = getDao();
		SqlSession s = dao.openSqlSession();
		try {
			return getCarparkPassSelfPay(s, passportNo, passportType, beginTime, endTime);
		} finally {
			s.close();
		}
	}

	/**
	 * The key is the latest payment (its paid_amount plus its already_paid is the total), the value
	 * all payments in the order paid; null when there is none.
	 */
	@Override
	public KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> getCarparkPassSelfPay(SqlSession s,
			String passportNo, Integer passportType, Date beginTime, Date endTime) {
		// A null passport or entry time gives null rather than a query.
		if (passportNo == null || beginTime == null) {
			return null;
		}
		SearchParam p = new SearchParam().addEQ("passport_number", passportNo).addEQ("enter_time", beginTime);
		if (passportType != null) {
			p.addEQ("medium_type", passportType);
		}
		if (endTime != null) {
			p.addLTE("paid_time", endTime);
		}
		// Ascending paid time then id, so the last row is the latest payment and becomes the key.
		p.setOrerbySql("paid_time ASC, id ASC");
		List<CarparkPassSelfPay> list = getDao().selectList(s, p, CarparkPassSelfPay.class, null);
		if (list == null || list.isEmpty()) {
			return null;
		}
		// The key is the last element of the same list that forms the value.
		return new KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>>(list.get(list.size() - 1), list);
	}

	/**
	 * Money in cents, minutes, a percentage, or the end of a free time (minutes since 2018-01-01).
	 */
	@Override
	public String getDiscountValueDes(int discountType, int discountValue) {
		switch (discountType) {
		case Constants.DISCOUNT_MONEY:
			// Example: 1250 cents becomes 12.50 before formatting.
			return ServiceUtil.getMoneyStr(new BigDecimal(discountValue).movePointLeft(2));
		case Constants.DISCOUNT_TIME_LEN:
			return getTimeLenDes(discountValue);
		case Constants.DISCOUNT_RATIO:
			// Example: 80 gives "80%".
			return discountValue + "%";
		case Constants.DISCOUNT_FREE_TIME:
			// Example: 90 gives the label, a space and "2018-01-01 01:30".
			return L.get("labelFreeParkingToCustomTime") + " "
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(freeTimeEpoch() + discountValue * 60000L));
		default:
			// Any other type shows the bare number.
			return String.valueOf(discountValue);
		}
	}

	@Override
	public String getTimeLenDes(int minutes) {
		// The three duration descriptions differ only in the unit, minutes or seconds, and in the
		// fifth flag passed to ServiceUtil, which is true only for the device form.
		return ServiceUtil.getTimeDurationDesByMinus(minutes, Calendar.DATE, true, true, false, null);
	}

	@Override
	public String getTimeLenDesUseDevice(int minutes) {
		return ServiceUtil.getTimeDurationDesByMinus(minutes, Calendar.DATE, true, true, true, null);
	}

	@Override
	public String getTimeLenSecDes(int timeLen) {
		return ServiceUtil.getTimeDurationDesBySecs(timeLen, Calendar.DATE, true, true, false, null);
	}

	/**
	 * Loads the pictures from the host in the background; the map holds the pictures found, by
	 * name.
	 */
	@Override
	public OperationFuture<Map<String, BufferedImage>> asynLoadRemotePic(final String deviceIp, final String... picNames) {
		// Returned at once; the map or the failure arrives later through this handler.
		final OperationFutureHandler<Map<String, BufferedImage>> future = new OperationFutureHandler<Map<String, BufferedImage>>();
		try {
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, BufferedImage> map = new HashMap<String, BufferedImage>();
						// Null or empty names are skipped; each name is tried on the host first
						// and then in the cloud, and names found in neither are left out of the
						// map.
						if (picNames != null) {
							for (String name : picNames) {
								if (name == null || name.length() == 0) {
									continue;
								}
								BufferedImage image = loadLanRemotePic(deviceIp, name);
								if (image == null) {
									image = loadCloudPic(name);
								}
								if (image != null) {
									map.put(name, image);
								}
							}
						}
						future.setResult(map);
					} catch (Throwable ex) {
						future.setException(ex);
					}
				}
			});
		} catch (Throwable ex) {
			// A submit that the pool refuses fails the future at once instead of throwing to the
			// caller.
			future.setException(ex);
		}
		return future;
	}

	/**
	 * A picture by its database path under the local picture dir, or by a full path; null when
	 * there is none.
	 */
	@Override
	public BufferedImage loadLocalPic(String picName) {
		if (picName == null || picName.length() == 0) {
			return null;
		}
		RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
				.getService(RecordSaveService.class);
		// The name is first taken as a path under the local picture folder, then as a path of its
		// own.
		File f = new File(recordSaveService.getLocalPicPath(picName));
		if (!f.isFile()) {
			f = new File(picName);
			if (!f.isFile()) {
				// Neither path names a file, so there is no picture.
				return null;
			}
		}
		try {
			// An unreadable file is logged and gives null, like a missing one.
			return ImageIO.read(f);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("Cannot read picture " + f + ": " + ex.getMessage());
			return null;
		}
	}

	/**
	 * A picture from the web server of another host (its host number, or "ip:port"), through its
	 * obtainlocalpic action; null when it cannot be had.
	 */
	@Override
	public BufferedImage loadLanRemotePic(String picFTPUrl, String picName) {
		if (picFTPUrl == null || picFTPUrl.length() == 0 || picName == null || picName.length() == 0) {
			return null;
		}
		String address = picFTPUrl;
		// A known host number is turned into that host's address; any other string is used as the
		// address itself.
		CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(picFTPUrl);
		if (host != null) {
			if (host.getHost_ip() == null || host.getHost_ip().length() == 0) {
				return null;
			}
			// The host's ip and port are joined by a colon; without a port the ip stands alone.
			address = host.getHost_ip() + (host.getHost_port() == null ? "" : ":" + host.getHost_port());
		}
		HttpURLConnection conn = null;
		try {
			// The picture name is packed by BytesTool.compressBytes and then URL-encoded into the
			// path parameter.
			String path = BytesTool.compressBytes(picName.getBytes("UTF-8"));
			URL url = new URL("http://" + address + "/obtainlocalpic.action?path=" + URLEncoder.encode(path, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			// Three seconds to connect and five to read keep an unreachable host from holding the
			// calling thread long.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return ImageIO.read(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			ServiceLog.getLog().warn("Cannot load picture " + picName + " from " + address + ": " + ex.getMessage());
			return null;
		} finally {
			// The connection is released on every path, failures included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static BufferedImage loadCloudPic(String picName) {
		try {
			// Every failure, an unreadable image included, gives null without a log.
			byte[] data = CloudCarparkDataSyncService.getRemotePic(picName, null);
			return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Local first; a picture of another host is then asked of that host, and of the cloud.
	 */
	@Override
	public BufferedImage loadPic(String ip, String picName) {
		BufferedImage image = loadLocalPic(picName);
		if (image != null) {
			return image;
		}
		// No host given, or this host, ends the search after the local miss.
		if (ip == null || ip.length() == 0 || ip.equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
			return null;
		}
		image = loadLanRemotePic(ip, picName);
		if (image == null) {
			image = loadCloudPic(picName);
		}
		return image;
	}

	/**
	 * The presence records in the area whose plates differ from the given plate in at most
	 * plateMatchNum positions (the plate itself left out), the most alike first; each map holds
	 * the fields named in similarCodes and the record's id, plate and entry time.
	 */
	@Override
	public List<Map<String, Object>> querySimilarPresenceRecord(String[] similarCodes, String plate, String area_no,
			int plateMatchNum) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// A missing or no-plate plate has no similar ones.
		if (plate == null || plate.length() == 0 || Constants.isNoPlate(plate)) {
			return result;
		}
		CommonDaoService dao = getDao();
		// id, plate and entry time are always read; requested fields are appended once each, in
		// the given order.
		List<String> fields = new ArrayList<String>();
		fields.add("id");
		fields.add("enter_plate");
		fields.add("enter_time");
		if (similarCodes != null) {
			for (String f : similarCodes) {
				if (!fields.contains(f)) {
					fields.add(f);
				}
			}
		}
		SearchParam p = new SearchParam(dao.getTableName(CarparkPresenceRecord.class))
				.setQueryFields(fields.toArray(new String[fields.size()]));
		// No area means every area.
		if (area_no != null && area_no.length() > 0) {
			p.addEQ("area_no", area_no);
		}
		List<Map<String, Object>> rows = dao.selectList(p);
		final Map<Map<String, Object>, Integer> diffs = new HashMap<Map<String, Object>, Integer>();
		for (Map<String, Object> row : rows) {
			String p2 = (String) row.get("enter_plate");
			// Rows with the same plate, no plate or another length are passed over.
			if (p2 == null || p2.equals(plate) || p2.length() != plate.length()) {
				continue;
			}
			// Example: plate "AB123" against rows "AB128" (1 difference) and "AC128" (2); with
			// plateMatchNum 1 only "AB128" is kept.
			int d = diffCount(plate, p2);
			if (d <= plateMatchNum) {
				// Each row is copied and used as a key; maps compare by content, and the id makes
				// each row's content different, so no two rows share a key.
				Map<String, Object> m = new LinkedHashMap<String, Object>(row);
				diffs.put(m, d);
				result.add(m);
			}
		}
		// Fewest differences first; the sort is stable, so rows with equal counts keep the query's
		// order.
		Collections.sort(result, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				return diffs.get(o1).compareTo(diffs.get(o2));
			}
		});
		return result;
	}

	/**
	 * Changes the plate of presence record recordId from passportNo to newPlate, by the operator
	 * carTypeNo (code) / remark (name) at enterTime, and tells the listeners of the changed pass
	 * record.
	 */
	@Override
	public void modifyEnterPlate(long recordId, String passportNo, String newPlate, Date enterTime, String carTypeNo,
			String remark) {
		CommonDaoService dao = getDao();
		RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
				.getService(RecordSaveService.class);
		// When no operator is given at all, the logged-in user is recorded as the operator.
		if (carTypeNo == null && remark == null && userSession != null && userSession.getUser() != null) {
			carTypeNo = userSession.getUser().getUser_code();
			remark = userSession.getUser().getUser_name();
		}
		// The plate change runs in one transaction; on a runtime exception it is rolled back and
		// none of the events below is thrown.
		SqlSession s = dao.openSqlSession();
		CarparkPassRecord record;
		try {
			record = recordSaveService.handleModifyPlate(s, recordId, passportNo, newPlate, enterTime, carTypeNo, remark);
			s.commit();
		} catch (RuntimeException ex) {
			s.rollback();
			throw ex;
		} finally {
			s.close();
		}
		if (record != null) {
			// Every changed record raises PassRecordEvent; LocalPassRecordEvent follows when it
			// entered on this host or its channel is one of this host's channels.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PassRecordEvent(this, record));
			boolean local = ServiceUtil.getServiceContext().getLocalHostNo().equals(record.getEnter_host_no());
			if (!local && record.getPass_channel_no() != null) {
				local = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(record.getPass_channel_no()) != null;
			}
			if (local) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new LocalPassRecordEvent(this, record));
			}
		}
	}

	/**
	 * The cash taken on the logged-in duty on this host from its start up to dutyOnTime (now when
	 * null).
	 */
	@Override
	public BigDecimal queryDutyTotalCash(Date dutyOnTime) {
		UserSession session = this.userSession;
		// No session, duty or duty start means zero.
		if (session == null || session.getDutyNumber() == null || session.getDutyNumber().getStart_time() == null) {
			return Constants.MONEY_ZERO;
		}
		CarparkDutyNumber duty = session.getDutyNumber();
		CommonDaoService dao = getDao();
		SearchParam p = new SearchParam(dao.getTableName(CarparkTransaction.class));
		// Cash transactions of this duty on this host by the duty's user, from the duty start up
		// to dutyOnTime inclusive; pay_scene and tran_type must both be 0.
		p.addGTE("tran_time", duty.getStart_time());
		if (dutyOnTime != null) {
			p.addLTE("tran_time", dutyOnTime);
		}
		p.addEQ("pay_method", Constants.PAY_METHOD_CASH);
		p.addEQ("host_no", ServiceUtil.getServiceContext().getLocalHostNo());
		p.addEQ("duty_no", duty.getDuty_no());
		p.addEQ("operate_user_code", duty.getLogin_duty_user_code());
		p.addEQ("pay_scene", 0);
		p.addEQ("tran_type", 0);
		p.addQueyField("SUM(tran_money) AS total_cash");
		// SUM over no rows comes back null and gives zero.
		Map<String, Object> map = dao.selectOne(p);
		if (map == null || map.get("total_cash") == null) {
			return Constants.MONEY_ZERO;
		}
		// Example: transactions of 10 and 5.5 give 15.50; the scale is set to two places, rounding
		// half up.
		return new BigDecimal(map.get("total_cash").toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	@Override
	public Volume getLocalConfigVolume() {
		Volume v = new Volume();
		// A missing file gives empty properties, so the Volume keeps whatever readFromProperties
		// leaves for absent keys.
		Properties p = ServiceUtil.getServiceContext().readLocalRuntimeData(null, VOLUME_CONF, VOLUME_CONF);
		v.readFromProperties(p == null ? new Properties() : p);
		return v;
	}

	@Override
	public void saveLocalConfigVolume(Volume volume) {
		Properties p = new Properties();
		// The whole file is replaced by the properties of this volume.
		volume.writeToProperties(p);
		ServiceUtil.getServiceContext().storeRuntimeDataToFile(null, VOLUME_CONF, VOLUME_CONF, p);
	}

	/**
	 * 0 changed, 1 new password empty, 2 no such user, 3 old password wrong. The passwords come in
	 * plain text and are kept as MD5.
	 */
	@Override
	public int modifyUserPwd(String username, String oldPwd, String newPwd) {
		// The checks run in this order, so an empty new password returns 1 even for an unknown
		// user.
		if (newPwd == null || newPwd.length() == 0) {
			return 1;
		}
		CommonDaoService dao = getDao();
		CarparkUser user = findUser(dao, username);
		if (user == null) {
			return 2;
		}
		if (oldPwd == null || !CryptoUtil.MD5Encode(oldPwd).toLowerCase().equals(user.getPassword())) {
			return 3;
		}
		CommonParam up = new CommonParam(dao.getTableName(CarparkUser.class));
		// The new password is stored the way login compares it, as the lower-cased MD5Encode
		// result, with the update time.
		up.addUpdate("password", CryptoUtil.MD5Encode(newPwd).toLowerCase());
		up.addUpdate("last_updated_time", ServiceUtil.getNow());
		up.addEQ("id", user.getId());
		dao.update(up);
		return 0;
	}

	@Override
	public String importPlateFromExcel(String excelName, InputStream in) throws Exception {
		throw new UnsupportedOperationException("importPlateFromExcel");
	}

	@Override
	public KeyValueEntry<Integer, String> importPresenceRecordFromExcel(String excelName, InputStream in, String type,
			String remark) throws Exception {
		throw new UnsupportedOperationException("importPresenceRecordFromExcel");
	}

	@Override
	public void exportImportTempExcel(OutputStream out) throws Exception {
		throw new UnsupportedOperationException("exportImportTempExcel");
	}

	/**
	 * Writes the rows as one sheet of an .xls workbook, the keys of the first row as the head.
	 */
	@Override
	public void exportPlateClientExcel(OutputStream out, List<Map<String, Object>> resultList) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		try {
			HSSFSheet sheet = workbook.createSheet();
			if (resultList != null && !resultList.isEmpty()) {
				// The head comes from the first row's keys; keys that only later rows have are
				// dropped, and a key a row lacks gives an empty cell.
				List<String> keys = new ArrayList<String>(resultList.get(0).keySet());
				int rowIndex = 0;
				HSSFRow head = sheet.createRow(rowIndex++);
				for (int i = 0; i < keys.size(); i++) {
					head.createCell(i).setCellValue(keys.get(i));
				}
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				for (Map<String, Object> m : resultList) {
					HSSFRow row = sheet.createRow(rowIndex++);
					for (int i = 0; i < keys.size(); i++) {
						Object v = m.get(keys.get(i));
						// Dates are written as yyyy-MM-dd HH:mm:ss text and everything else as its
						// toString, so numbers also land as text cells.
						row.createCell(i).setCellValue(v == null ? "" : v instanceof Date ? df.format((Date) v) : v.toString());
					}
				}
			}
			// A null or empty list still writes a workbook with one empty sheet; the stream is
			// written but not closed, so it stays the caller's.
			workbook.write(out);
		} finally {
			// Closing the workbook frees its resources even when writing fails.
			workbook.close();
		}
	}

	@Override
	public void asynHandleSelfPay(final CarparkPassSelfPay selfPay) {
		if (selfPay == null) {
			return;
		}
		// All channels are handled on one pool thread; the try spans the whole loop, so an
		// exception from one channel ends the handling of the channels after it.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					Enumeration<PassChannel> channels = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
					while (channels != null && channels.hasMoreElements()) {
						syncHandleSelfPay(selfPay, channels.nextElement());
					}
				} catch (Throwable ex) {
					ServiceLog.getLog().warn(ex.getMessage(), ex);
				}
			}
		});
	}

	/**
	 * Hands the self-payment to the channel's sessions of the same passport that wait for payment
	 * or for the dialog: their cost is charged again, a pay-code task waiting on it finishes, and
	 * the session hears of the payment (to pass when nothing is left to pay).
	 */
	@Override
	public void syncHandleSelfPay(CarparkPassSelfPay selfpay, PassChannel channel) {
		if (selfpay == null || channel == null || selfpay.getPassport_number() == null) {
			return;
		}
		for (PassSession session : channel.getSessions()) {
			// Only sessions showing the confirm dialog or waiting for payment take the payment.
			if (session.getSessionState() != SessionState.OPEN_DIALOG && session.getSessionState() != SessionState.WAIT_PAY) {
				continue;
			}
			CarparkPassport passport = session.getPassport();
			if (passport == null || !selfpay.getPassport_number().equals(passport.getPassport_number())) {
				continue;
			}
			// The medium type is compared only when both sides have one.
			if (selfpay.getMedium_type() != null && passport.getMedium_type() != null
					&& !selfpay.getMedium_type().equals(passport.getMedium_type())) {
				continue;
			}
			// Marks when the payment advice reached the session.
			session.getHandlePaySuccessAdviceMills().set(ServiceUtil.getServiceContext().currentTimeMillis());
			// the cost is charged again with the payment taken in; nothing left to pay lets the car pass
			boolean paidUp = false;
			try {
				// Holding the session's filter lock keeps two charge runs on the session, such as
				// this one and asynHandleDiscount's, from interleaving.
				synchronized (session.getExeFilterLock()) {
					ServiceUtil.getServiceContext().getPassFilterChain().getChargePassFilter().doFilter(session);
				}
				Cost cost = (Cost) session.getAttribute(FilterConstants.COST);
				// Paid up when the new cost is missing, has no cash value or has none left; if the
				// charge throws, paidUp stays false but the task and the event below still follow.
				paidUp = cost == null || cost.getCash() == null || cost.getCash().signum() <= 0;
			} catch (Throwable ex) {
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
			// A pay-code task waiting on the session is told of the payment before the event is
			// thrown.
			Object task = session.getAttribute(FilterConstants.PASS_SCANCODE_TASK);
			if (task instanceof PayCodePayTask) {
				((PayCodePayTask) task).onPaySeuccess(selfpay);
			}
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new SelfPaySuccessEvent(session, selfpay, paidUp));
		}
	}

	@Override
	public void addChangeShiftsListener(ChangeShiftsListener changeShiftsListener) {
		if (changeShiftsListener != null) {
			// addIfAbsent keeps a listener from being told twice; null is ignored.
			changeShiftsListeners.addIfAbsent(changeShiftsListener);
		}
	}

	@Override
	public void removeChangeShiftsListener(ChangeShiftsListener changeShiftsListener) {
		changeShiftsListeners.remove(changeShiftsListener);
	}

	@Override
	public Collection<ChangeShiftsListener> getChangeShiftsListeners() {
		// A read-only view of the live list, so later additions show through it.
		return Collections.unmodifiableCollection(changeShiftsListeners);
	}

	/**
	 * The local volume, with the day time and day and night volumes that the device's own
	 * configuration sets (DAY_TIME_SET "hh:mm:ss-hh:mm:ss", DAY_TIME_VOLUME, NIGHT_TIME_VOLUME).
	 */
	@Override
	public Volume getVolume(Equipment equipment) {
		// Starts from the local volume; without equipment or configuration that is the answer.
		Volume v = getLocalConfigVolume();
		EquipmentConfig config = equipment == null ? null : equipment.getEquipmentConfig();
		if (config == null) {
			return v;
		}
		Properties p = new Properties();
		v.writeToProperties(p);
		String dayTime = config.getConfigValue("DAY_TIME_SET");
		// Example: "07:00:00-19:30:00" gives day begin 07:00 and day end 19:30; the seconds are
		// ignored, and fewer than two parts on either side leave the local day time.
		if (dayTime != null && dayTime.indexOf('-') > 0) {
			String[] parts = dayTime.split("-");
			String[] b = parts[0].trim().split(":");
			String[] e = parts[1].trim().split(":");
			if (b.length >= 2 && e.length >= 2) {
				p.setProperty("dayBeginHour", b[0]);
				p.setProperty("dayBeginMins", b[1]);
				p.setProperty("dayEndHour", e[0]);
				p.setProperty("dayEndMins", e[1]);
			}
		}
		// Device values override the local ones after trimming; empty values keep the local
		// setting.
		String day = config.getConfigValue("DAY_TIME_VOLUME");
		if (day != null && day.length() > 0) {
			p.setProperty("dayVolume", day.trim());
		}
		String night = config.getConfigValue("NIGHT_TIME_VOLUME");
		if (night != null && night.length() > 0) {
			p.setProperty("nightVolume", night.trim());
		}
		// The device settings are never saved, so the local file keeps its own values.
		v.readFromProperties(p);
		return v;
	}

	/**
	 * Asks for the payment of what the session still owes by the scanned code: on the car park
	 * server (or a host linked to the cloud itself) through the cloud, otherwise through the car
	 * park server. The map holds RETURN_CODE, RETURN_VALUE and orderNo.
	 */
	@Override
	public Map<String, Object> doScanCodePay(String barCode, PassSession session, boolean isPaySuffice) {
		// Every value sent is a string; the session's plate, channel, passport, pass time, cost
		// and the entry record of the exit area go along when present.
		Map<String, Object> params = new HashMap<String, Object>();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		params.put("barCode", barCode);
		params.put("hostNo", ServiceUtil.getServiceContext().getLocalHostNo());
		params.put("isPaySuffice", String.valueOf(isPaySuffice));
		if (session != null) {
			params.put("plate", session.getPassPlate());
			if (session.getPassChannel() != null) {
				params.put("channelNo", session.getPassChannel().getChannelNo());
			}
			if (session.getPassport() != null) {
				params.put("passportNumber", session.getPassport().getPassport_number());
				params.put("mediumType", String.valueOf(session.getPassport().getMedium_type()));
			}
			Date passTime = (Date) session.getAttribute(FilterConstants.PASS_TIME);
			if (passTime != null) {
				params.put("passTime", df.format(passTime));
			}
			Cost cost = (Cost) session.getAttribute(FilterConstants.COST);
			if (cost != null) {
				params.put("shouldCharge", String.valueOf(cost.getShouldCharged()));
				// The amount asked for is the cost's cash, or its actual charge when no cash is
				// set.
				params.put("money", String.valueOf(cost.getCash() == null ? cost.getActualCharge() : cost.getCash()));
				if (cost.getCharge_start_time() != null) {
					params.put("chargeStartTime", df.format(cost.getCharge_start_time()));
				}
			}
			CarparkArea area = (CarparkArea) session.getAttribute(FilterConstants.PASS_EXIT_AREA);
			@SuppressWarnings("unchecked")
			Map<String, CarparkPresenceRecord> records = (Map<String, CarparkPresenceRecord>) session
					.getAttribute(FilterConstants.AREA_PRESENCE_RECORD_MAP);
			// The entry record is the presence record of the exit area, when both are known.
			if (area != null && records != null && records.get(area.getArea_no()) != null) {
				CarparkPresenceRecord r = records.get(area.getArea_no());
				params.put("enterRecordNo", r.getEnter_record_no());
				if (r.getEnter_time() != null) {
					params.put("enterTime", df.format(r.getEnter_time()));
				}
			}
		}
		return invokeScanPay(0, params);
	}

	/**
	 * 0 pay, 1 query, 2 cancel: here when this host reaches the cloud itself, else on the car
	 * park server.
	 */
	private Map<String, Object> invokeScanPay(int op, Map<String, Object> params) {
		CarparkHost local = ServiceUtil.getServiceContext().getLocalHost();
		CarparkHost server = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
		// A client host (host_use 1) hands the call to the car park server when that server is
		// another host and is connected; an RPC failure there gives FAIL without trying the cloud
		// here.
		boolean client = local != null && local.getHost_use() != null && local.getHost_use().intValue() == 1;
		if (client && server != null && !server.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())
				&& ServiceUtil.getServiceContext().isConected(server.getHost_no())) {
			try {
				CommonRemoteService remote = ServiceUtil.getServiceContext()
						.createRpcReomtecServiceFactory(server.getHost_no(), false).crateRemoteService(CommonRemoteService.class);
				Map<String, Object> context = new HashMap<String, Object>();
				if (op == 0) {
					return remote.doScanCodePay(params, context);
				} else if (op == 1) {
					return remote.doQueryScanPaySate(params, context);
				} else {
					return remote.doCancelScanPayOrder(params, context);
				}
			} catch (Exception ex) {
				ServiceLog.getLog().warn("Scan pay through the car park server failed: " + ex.getMessage(), ex);
				return scanPayResult("FAIL", "Connect server failed");
			}
		}
		// Every other case runs the operation on this host, which then needs its own cloud
		// connection.
		if (op == 0) {
			return doServerScanCodePay(params);
		} else if (op == 1) {
			return doServerQueryScanPayState(params);
		}
		return doServerCancelScanPay(params);
	}

	/**
	 * The result shape shared by all scan-pay paths: RETURN_CODE and RETURN_VALUE.
	 */
	private static Map<String, Object> scanPayResult(String code, String value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("RETURN_CODE", code);
		map.put("RETURN_VALUE", value);
		return map;
	}

	private static CarparkCloudConnection getCloudConnection() {
		// Null without a cloud context; a connection may be returned while not connected, and only
		// canScanCodePay checks that.
		if (ServiceUtil.getServiceContext().getCloudContext() == null) {
			return null;
		}
		CarparkCloudConnection conn = ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection();
		return conn;
	}

	@Override
	public Map<String, Object> doServerScanCodePay(Map<String, Object> params) {
		CarparkCloudConnection conn = getCloudConnection();
		if (conn == null) {
			return scanPayResult("FAIL", "Not connected to the cloud server");
		}
		// A null reply from the cloud becomes FAIL.
		Map<String, Object> r = conn.doScanCodePay(params);
		return r == null ? scanPayResult("FAIL", "Payment failed") : r;
	}

	@Override
	public Map<String, Object> doQueryScanPayState(String orderNo, String tradeNo) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", orderNo);
		params.put("orderNo", tradeNo);
		return invokeScanPay(1, params);
	}

	@Override
	public Map<String, Object> doServerQueryScanPayState(Map<String, Object> params) {
		CarparkCloudConnection conn = getCloudConnection();
		if (conn == null) {
			return scanPayResult("FAIL", "Not connected to the cloud server");
		}
		KeyValueEntry<String, String> kv = conn.doQueryScanPaySate(params);
		if (kv == null) {
			return scanPayResult("FAIL", "Query failed");
		}
		// The cloud's key and value become RETURN_CODE and RETURN_VALUE, and the request's orderNo
		// is echoed back.
		Map<String, Object> r = scanPayResult(kv.getKey(), kv.getValue());
		r.put("orderNo", params.get("orderNo"));
		return r;
	}

	@Override
	public Map<String, Object> doCancelScanPay(String orderNo, String tradeNo) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", orderNo);
		params.put("orderNo", tradeNo);
		return invokeScanPay(2, params);
	}

	@Override
	public Map<String, Object> doServerCancelScanPay(Map<String, Object> params) {
		CarparkCloudConnection conn = getCloudConnection();
		if (conn == null) {
			return scanPayResult("FAIL", "Not connected to the cloud server");
		}
		KeyValueEntry<String, String> kv = conn.doCancelScanPayOrder(params);
		if (kv == null) {
			return scanPayResult("FAIL", "Cancel failed");
		}
		Map<String, Object> r = scanPayResult(kv.getKey(), kv.getValue());
		r.put("orderNo", params.get("orderNo"));
		return r;
	}

	/**
	 * Runs the charge filter again for the open sessions of the discounted stay, so that their
	 * cost takes the new discount in.
	 */
	@Override
	public void asynHandleDiscount(final CarparkPassDiscount discount) {
		// A discount without a passport number concerns no session.
		if (discount == null || discount.getPassport_number() == null) {
			return;
		}
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				Enumeration<PassChannel> channels = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
				while (channels != null && channels.hasMoreElements()) {
					for (PassSession session : channels.nextElement().getSessions()) {
						// Sessions are matched by passport number only, with medium type and stay
						// not compared; each runs the charge filter under its lock, and a failure
						// is logged while the next session goes on.
						if (session.getSessionState() != SessionState.OPEN_DIALOG
								&& session.getSessionState() != SessionState.WAIT_PAY) {
							continue;
						}
						CarparkPassport passport = session.getPassport();
						if (passport == null || !discount.getPassport_number().equals(passport.getPassport_number())) {
							continue;
						}
						try {
							synchronized (session.getExeFilterLock()) {
								ServiceUtil.getServiceContext().getPassFilterChain().getChargePassFilter().doFilter(session);
							}
						} catch (Throwable ex) {
							ServiceLog.getLog().warn(ex.getMessage(), ex);
						}
					}
				}
			}
		});
	}

	/**
	 * An Alipay payment code: 16 to 24 digits beginning with 25 to 30.
	 */
	@Override
	public boolean isAlipayScanCode(String code) {
		if (code == null || !code.matches("\\d{16,24}")) {
			return false;
		}
		// Example: an 18-digit code beginning 28 is an Alipay code; one beginning 13 is not,
		// though it passes as a WeChat Pay code.
		int head = Integer.parseInt(code.substring(0, 2));
		return head >= 25 && head <= 30;
	}

	/**
	 * A WeChat Pay payment code: 18 digits beginning with 10 to 15.
	 */
	@Override
	public boolean isWeixinPayScanCode(String code) {
		if (code == null || !code.matches("\\d{18}")) {
			return false;
		}
		// Example: "13" followed by 16 digits is a WeChat Pay code; the same head with 17 digits
		// fails the length.
		int head = Integer.parseInt(code.substring(0, 2));
		return head >= 10 && head <= 15;
	}

	/**
	 * Code payments go through the cloud: possible when this host, or the car park server for a
	 * client host, is linked to it.
	 */
	private boolean canScanCodePay() {
		// This host's own connected cloud link suffices; otherwise a client host (host_use 1)
		// needs a connected car park server.
		CarparkCloudConnection conn = getCloudConnection();
		if (conn != null && conn.isConnected()) {
			return true;
		}
		CarparkHost local = ServiceUtil.getServiceContext().getLocalHost();
		CarparkHost server = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
		return local != null && local.getHost_use() != null && local.getHost_use().intValue() == 1 && server != null
				&& ServiceUtil.getServiceContext().isConected(server.getHost_no());
	}

	@Override
	public boolean isEnableWeixinPayCode() {
		// Both code types depend on the same condition.
		return canScanCodePay();
	}

	@Override
	public boolean isEnableAliPayCode() {
		return canScanCodePay();
	}

	/**
	 * Sends the volume that applies to each device to every device whose action can set one. The
	 * key lists the devices set, the value those that failed.
	 */
	@Override
	public KeyValueEntry<String, String> setVolume() {
		StringBuilder ok = new StringBuilder();
		StringBuilder fail = new StringBuilder();
		Enumeration<Equipment> all = ServiceUtil.getServiceContext().getEquipmentManager().getAllEquipments();
		while (all != null && all.hasMoreElements()) {
			Equipment e = all.nextElement();
			// Devices without an action, or whose action has no public setVolume(Volume), are
			// skipped and appear in neither list.
			Object action = e.getEquipmentAction();
			if (action == null) {
				continue;
			}
			Method m;
			try {
				m = action.getClass().getMethod("setVolume", Volume.class);
			} catch (NoSuchMethodException ex) {
				continue;
			}
			try {
				// The volume is worked out per device; a returned OperationFuture is waited on for
				// five seconds, and a timeout or failure puts the device in the fail list.
				Object f = m.invoke(action, getVolume(e));
				if (f instanceof OperationFuture) {
					((OperationFuture<?>) f).get(5, java.util.concurrent.TimeUnit.SECONDS);
				}
				ok.append(ok.length() > 0 ? ", " : "").append(e.getName());
			} catch (Exception ex) {
				ServiceLog.getLog().warn("Set volume of " + e.getName() + " failed: " + ex.getMessage());
				fail.append(fail.length() > 0 ? ", " : "").append(e.getName());
			}
		}
		// Example: devices A and B set and C failed give ("A, B", "C").
		return new KeyValueEntry<String, String>(ok.toString(), fail.toString());
	}

	/**
	 * Cancels the confirm dialogs and payment waits of the same passport on this host's other
	 * channels (all channels but parkingCode), when they opened before confirmDate if it is given.
	 */
	@Override
	public void closeConfirmDialogWithout(String parkingCode, String passDetailNo, int dialogType, Date confirmDate) {
		// Nothing is cancelled without a passport number.
		if (passDetailNo == null) {
			return;
		}
		Enumeration<PassChannel> channels = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
		while (channels != null && channels.hasMoreElements()) {
			PassChannel channel = channels.nextElement();
			// The channel that handles the passport keeps its session.
			if (channel.getChannelNo().equals(parkingCode)) {
				continue;
			}
			for (PassSession session : channel.getSessions()) {
				if (session.getSessionState() != SessionState.OPEN_DIALOG && session.getSessionState() != SessionState.WAIT_PAY) {
					continue;
				}
				// Sessions match by the passport number and the medium type of their read event.
				if (session.getReadPassportNumberEvent() == null
						|| !passDetailNo.equals(session.getReadPassportNumberEvent().getPassportNumber())
						|| session.getReadPassportNumberEvent().getPassportMediumType() != dialogType) {
					continue;
				}
				// Sessions created after confirmDate are newer than the confirmation and stay
				// open.
				if (confirmDate != null && session.getCreatedTimeMills() > confirmDate.getTime()) {
					continue;
				}
				// The GUI cancel flag is set first, so it is already present when the session
				// becomes CANCELED.
				session.setAttribute(FilterConstants.GUI_CANCEL, Boolean.TRUE);
				session.setSessionState(SessionState.CANCELED);
			}
		}
	}

	/**
	 * Tells the other connected hosts that this host handles the passport on channel parkingCode,
	 * so that they close their dialogs for it.
	 */
	@Override
	public void notifyOtherHostsHandling(final String parkingCode, final String passDetailNo, final int passType) {
		// The map is built once and copied for each host, so no two remote calls share a map.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("confirmHostNo", ServiceUtil.getServiceContext().getLocalHostNo());
		params.put("confirmChannelNo", parkingCode);
		params.put("confirmPassportNumber", passDetailNo);
		params.put("confirmPassMediaType", String.valueOf(passType));
		params.put("confirmPassTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ServiceUtil.getNow()));
		for (final CarparkHost host : ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().values()) {
			// This host and hosts not connected are skipped; each other host gets its own pool
			// task, and a failed call is only logged.
			if (host.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())
					|| !ServiceUtil.getServiceContext().isConected(host.getHost_no())) {
				continue;
			}
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					try {
						ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(), true)
								.crateRemoteService(CarparkCloudMessageHandler.class)
								.otherHostConfirming(new HashMap<String, String>(params), new HashMap<String, Object>());
					} catch (Throwable ex) {
						ServiceLog.getLog().warn("Notify host " + host.getHost_no() + " failed: " + ex.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Ends, in the background, the pay-code payment that the session waits for: its task times
	 * out at its next tick and cancels the order.
	 */
	@Override
	public void asynInterruptScandPayingOrder(final PassSession session) {
		if (session == null) {
			return;
		}
		// Runs on the pool; the caller does not wait.
		ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				interruptPayCodeTask(session);
			}
		});
	}

	private static boolean interruptPayCodeTask(PassSession session) {
		Object task = session.getAttribute(FilterConstants.PASS_SCANCODE_TASK);
		// A disposed task, or none at all, is left alone; a live task is told of a change from
		// WAIT_PAY to CANCELED while the session's own state is not touched.
		if (task instanceof PayCodePayTask && !((PayCodePayTask) task).isDisposed()) {
			((PayCodePayTask) task).sessionStateChanged(session, SessionState.WAIT_PAY, SessionState.CANCELED);
			// True only when a live task was told.
			return true;
		}
		return false;
	}

	/**
	 * Stops the session's waiting pay-code payment, whose task cancels its order; the state is
	 * finished once no payment of the session waits any more.
	 */
	@Override
	public CarparkOrderScanPayRefund refundScanPay(PassSession session, int refundType) {
		CarparkOrderScanPayRefund refund = new CarparkOrderScanPayRefund();
		// State 0 unless the payment is over; the refund object is only returned, not stored.
		refund.setState(0);
		if (session == null) {
			return refund;
		}
		interruptPayCodeTask(session);
		Object task = session.getAttribute(FilterConstants.PASS_SCANCODE_TASK);
		// After the interrupt, no task or a disposed one means no payment of the session waits any
		// more.
		if (!(task instanceof PayCodePayTask) || ((PayCodePayTask) task).isDisposed()) {
			refund.setState(CarparkOrderScanPayRefund.STATE_FINISH_OK);
		}
		return refund;
	}

	/**
	 * Puts the self-payments of the session's stay (see getCarparkPassSelfPay) into the session
	 * attribute ORDER_FREE_PAY, again when reload is set.
	 */
	@Override
	public void loadOrderFreePay(PassSession session, boolean reload) {
		// A loaded entry is kept unless reload is set.
		if (session == null || (!reload && session.getAttribute(ORDER_FREE_PAY) != null)) {
			return;
		}
		// The charged record comes first; otherwise the presence record of the exit area.
		CarparkPresenceRecord record = (CarparkPresenceRecord) session.getAttribute(FilterConstants.TAKE_CHARGE_RECORD);
		CarparkArea area = (CarparkArea) session.getAttribute(FilterConstants.PASS_EXIT_AREA);
		@SuppressWarnings("unchecked")
		Map<String, CarparkPresenceRecord> records = (Map<String, CarparkPresenceRecord>) session
				.getAttribute(FilterConstants.AREA_PRESENCE_RECORD_MAP);
		if (record == null && area != null && records != null) {
			record = records.get(area.getArea_no());
		}
		// No record, or no payment, removes the attribute so that no stale entry remains.
		if (record == null) {
			session.removeAttribute(ORDER_FREE_PAY);
			return;
		}
		// Payments of the whole stay, with no upper bound on payment time.
		KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> entry = getCarparkPassSelfPay(record.getPassport_number(),
				record.getMedium_type(), record.getEnter_time());
		if (entry == null) {
			session.removeAttribute(ORDER_FREE_PAY);
		} else {
			session.setAttribute(ORDER_FREE_PAY, entry);
		}
	}

	/**
	 * Asks for a code payment of the scanned ISO-card code; the order number, or null when no
	 * order was made.
	 */
	@Override
	public String scanChargeRequestIsocard(String scanCode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("barCode", scanCode);
		params.put("hostNo", ServiceUtil.getServiceContext().getLocalHostNo());
		params.put("chargeType", "isocard");
		Map<String, Object> r = invokeScanPay(0, params);
		String code = (String) r.get("RETURN_CODE");
		// SUCCESS, NEEDQUERY and USERPAYPWD all leave an order to follow up, so its number is
		// returned; any other code is logged and gives null.
		if ("SUCCESS".equals(code) || "NEEDQUERY".equals(code) || "USERPAYPWD".equals(code)) {
			return (String) r.get("orderNo");
		}
		ServiceLog.getLog().warn("ISO card charge request failed: " + r.get("RETURN_VALUE"));
		return null;
	}

	@Override
	public void cancelScanChargeRequestIsocard(String token, String orderNo) {
		// A failed cancel is only logged; the caller learns nothing of it.
		Map<String, Object> r = doCancelScanPay(token, orderNo);
		if (!"SUCCESS".equals(r.get("RETURN_CODE"))) {
			ServiceLog.getLog().warn("Cancel ISO card charge order " + orderNo + " failed: " + r.get("RETURN_VALUE"));
		}
	}

	/**
	 * "1" paid, "4" failed, "5" closed or cancelled, "0" still waiting.
	 */
	@Override
	public String scanChargeQueryChargeFinishIsocard(String isocardNo, String masterMacCode, String masterMacNo,
			String userCode, String orderNo) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", isocardNo);
		params.put("orderNo", orderNo);
		params.put("masterMacCode", masterMacCode);
		params.put("masterMacNo", masterMacNo);
		params.put("userCode", userCode);
		// Example: NEEDQUERY gives "0", REVOKED gives "5", and any code not listed, FAIL included,
		// gives "4".
		String code = (String) invokeScanPay(1, params).get("RETURN_CODE");
		if ("SUCCESS".equals(code)) {
			return "1";
		} else if ("NEEDQUERY".equals(code) || "USERPAYPWD".equals(code)) {
			return "0";
		} else if ("CLOSED".equals(code) || "CANCEL".equals(code) || "REVOKED".equals(code)) {
			return "5";
		}
		return "4";
	}

	/**
	 * The paid order of orderNo; no parking-lock device is driven by this program, so a paid
	 * order is only logged as released.
	 */
	@Override
	public void releasePaidParkingLock(String orderNo) {
		if (orderNo == null || orderNo.length() == 0) {
			return;
		}
		// The order is looked up by its number alone.
		CarparkAppPayOrder order = getDao().selectOne(new SearchParam().addEQ("order_no", orderNo), CarparkAppPayOrder.class);
		// An order that is missing, has no state or has any state but paid success is logged and
		// the lock stays.
		if (order == null || order.getOrder_state() == null
				|| order.getOrder_state().intValue() != CarparkAppPayOrder.ORDER_STATE_PAY_SUCCESS) {
			ServiceLog.getLog().warn("Order " + orderNo + " is not paid, the parking lock stays.");
			return;
		}
		ServiceLog.getLog().info("Order " + orderNo + " paid, parking lock of " + order.getPlate_number() + " released.");
	}

	/**
	 * Hands each message to the registered handlers. The two- and three-argument forms take the
	 * category (a channel number, for example) first.
	 */
	private static class DefaultMessageLog implements MessageLog {

		/**
		 * Copy-on-write so handlers may register or leave while a message is being handed out.
		 */
		private final CopyOnWriteArrayList<MessageLogHandler> handlers = new CopyOnWriteArrayList<MessageLogHandler>();

		@Override
		public boolean hasHandlers() {
			return !handlers.isEmpty();
		}

		@Override
		public void register(MessageLogHandler handler) {
			if (handler != null) {
				// A handler is held once; null is ignored.
				handlers.addIfAbsent(handler);
			}
		}

		@Override
		public void remove(MessageLogHandler handler) {
			handlers.remove(handler);
		}

		@Override
		public Enumeration<MessageLogHandler> getHandlers() {
			// Enumerates the handlers as they stood at this call; later changes do not show.
			return Collections.enumeration(handlers);
		}

		private void log(byte level, String category, Object message, Throwable throwable) {
			// Each handler gets the message in registration order; one that throws is logged and
			// the others still receive it.
			for (MessageLogHandler h : handlers) {
				try {
					h.handle(level, category, message, throwable);
				} catch (Throwable ex) {
					ServiceLog.getLog().warn(ex.getMessage(), ex);
				}
			}
		}

		@Override
		public void debug(Object message) {
			// The single-argument forms pass no category.
			log(MessageLogHandler.LEVEL_DEBUG, null, message, null);
		}

		@Override
		public void debug(String format, Object arg) {
			log(MessageLogHandler.LEVEL_DEBUG, format, arg, null);
		}

		@Override
		public void debug(String format, Object arg, Throwable throwable) {
			log(MessageLogHandler.LEVEL_DEBUG, format, arg, throwable);
		}

		@Override
		public void info(Object message) {
			log(MessageLogHandler.LEVEL_INFO, null, message, null);
		}

		@Override
		public void info(String format, Object arg) {
			log(MessageLogHandler.LEVEL_INFO, format, arg, null);
		}

		@Override
		public void info(String format, Object arg, Throwable throwable) {
			log(MessageLogHandler.LEVEL_INFO, format, arg, throwable);
		}

		@Override
		public void warn(Object message) {
			log(MessageLogHandler.LEVEL_WARN, null, message, null);
		}

		@Override
		public void warn(String format, Object arg) {
			log(MessageLogHandler.LEVEL_WARN, format, arg, null);
		}

		@Override
		public void warn(String format, Object arg, Throwable throwable) {
			log(MessageLogHandler.LEVEL_WARN, format, arg, throwable);
		}

		@Override
		public void error(Object message) {
			log(MessageLogHandler.LEVEL_ERROR, null, message, null);
		}

		@Override
		public void error(String format, Object arg) {
			log(MessageLogHandler.LEVEL_ERROR, format, arg, null);
		}

		@Override
		public void error(String format, Object arg, Throwable throwable) {
			log(MessageLogHandler.LEVEL_ERROR, format, arg, throwable);
		}
	}
}
