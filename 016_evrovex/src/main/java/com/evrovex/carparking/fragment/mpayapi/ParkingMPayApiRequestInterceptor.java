/*
 * Serves a signed JSON API under a fixed path prefix: each request is routed to a public handler
 * method of this class, found by reflection from the last path segment. The interceptor rejects
 * the call when this node runs as host or no API config is loaded. It reads the body into a sorted
 * string map, binds that map to the handler's request class and checks the caller's signature
 * against the configured key. It then invokes the handler and signs and writes its response.
 * Handlers look up vehicles and parking records, apply payment notices, add, change, delete and
 * list whitelist passports, and open or close gates; the lazily built method table is the only
 * state shared between requests.
 */
package com.evrovex.carparking.fragment.mpayapi;

import com.google.gson.reflect.TypeToken;
import com.evrovex.carparking.fragment.mpayapi.vo.BasicResponse;
import com.evrovex.carparking.fragment.mpayapi.vo.BasicVo;
import com.evrovex.carparking.fragment.mpayapi.vo.DelWhitelistRequest;
import com.evrovex.carparking.fragment.mpayapi.vo.GateControlRequest;
import com.evrovex.carparking.fragment.mpayapi.vo.PayNotifyRequest;
import com.evrovex.carparking.fragment.mpayapi.vo.Payment;
import com.evrovex.carparking.fragment.mpayapi.vo.QueryCurrentParkingRecordsRequest;
import com.evrovex.carparking.fragment.mpayapi.vo.QueryParkingVehiclesRequest;
import com.evrovex.carparking.fragment.mpayapi.vo.QueryParkingVehiclesResponse;
import com.evrovex.carparking.fragment.mpayapi.vo.QueryWhitelistRequest;
import com.evrovex.carparking.fragment.mpayapi.vo.RecordsResponse;
import com.evrovex.carparking.fragment.mpayapi.vo.SubAreaParking;
import com.evrovex.carparking.fragment.mpayapi.vo.WhitelistRequest;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DateUtil;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.web.WebLog;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.RequestIntercepter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

/**
 * Any public method of this class that returns a BasicResponse subtype and takes a BasicVo
 * subtype, alone or followed by an HttpServletRequest, is picked up by getMethodsMap and becomes
 * reachable as an endpoint. Adding or renaming such a method therefore adds or renames a route.
 */
public class ParkingMPayApiRequestInterceptor implements RequestIntercepter {
	/**
	 * Paths are matched by prefix; the remainder after it is the handler name, for example prefix
	 * + "pay-notify" becomes "pay-notify" and then "pay_notify".
	 */
	private final String intercepterPath = "/api/parking/mpay/v1/";

	@Override
	public boolean intercepter(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Paths outside the prefix are passed on untouched, so this interceptor never reads their
		// body.
		String path = ServiceUtil.getServiceContext().getRequestActionManager().getRequestPath(request);
		if (!path.startsWith(intercepterPath)) {
			return true;
		}
		// 主机端不需要服务
		if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() == 1) {
			response.sendError(404);
			return false;
		}
		String methodPath = path.substring(intercepterPath.length());
		// The config supplies the signing key used by every reply, including the signed error
		// replies, so a missing config can only be answered with an unsigned 404.
		ParkingMPayApiConfig config = ParkingMPayApiService.getInstance().getConfig();
		if (config == null) {
			response.sendError(404);
			return false;
		}
		// Hyphens become underscores; a path written with underscores maps to the same handler
		// because replace leaves them as they are.
		String methodName = methodPath.replace('-', '_');
		KeyValueEntry<Method, Class<?>> kv = getMethodsMap().get(methodName);
		if (kv == null) {
			response.sendError(404);
			return false;
		}
		// The body is read once here; pay_notify gets the same text later through a request
		// attribute instead of reading the stream again.
		String json = WebUtil.readDataFromRequestStream(request);
		// From this point on every rejection is a signed JSON reply built by doSimpleResponse
		// rather than an HTTP error status.
		if (json == null || json.length() == 0) {
			doSimpleResponse("400", "Missing required request data", config, response);
			return false;
		}
		@SuppressWarnings("unchecked")
		TreeMap<String, String> jsonMap = null;
		BasicVo requestVo = null;
		try {
			// The body must be a flat JSON object whose values Gson can read as strings; a nested
			// object or array fails here and is answered with 400. The TreeMap keeps keys in
			// ascending order, and that ordered map is what getSignValue receives.
			jsonMap = ServiceUtil.getHtmlEscapingGson().fromJson(json, new TypeToken<TreeMap<String, String>>() {
			}.getType());
			// The target class comes from the method table, so each handler receives its own
			// request type; any binding failure is reported as unparseable data.
			requestVo = (BasicVo) new JavaBeanMap(jsonMap).toJavaBean(kv.getValue());
		} catch (Exception ex) {
			doSimpleResponse("400", "The requested data cannot be parsed", config, response);
			return false;
		}
		// random and sign are checked on the bound bean, so they must be properties the request
		// class exposes.
		if (requestVo.getRandom() == null || requestVo.getRandom().length() == 0) {
			doSimpleResponse("400", "Missing value for random", config, response);
			return false;
		}
		if (requestVo.getSign() == null || requestVo.getSign().length() == 0) {
			doSimpleResponse("400", "Missing value for sign", config, response);
			return false;
		}
		// The expected signature is computed over the raw parsed map rather than the bean, so keys
		// the request class has no property for are still passed to getSignValue.
		String signX = ParkingMPayApiService.getInstance().getSignValue(jsonMap, config.getSignKey());
		if (!signX.equals(requestVo.getSign())) {
			// The full request body is logged on a mismatch, and the caller gets a signed 401.
			LogUtil.getLog().warn("Signature verification failed. MPay-server request: " + json);
			doSimpleResponse("401", "Signature verification failed", config, response);
			return false;
		}
		BasicResponse responseData;
		Object[] paramObj;
		// Two-parameter handlers receive the servlet request, and the raw JSON is stored as an
		// attribute first so the handler can log exactly what arrived.
		if (kv.getKey().getParameterCount() == 2) {
			request.setAttribute("MPAY_REQUEST_JSON", json);
			paramObj = new Object[] { requestVo, request };
		} else {
			paramObj = new Object[] { requestVo };
		}
		try {
			// Method.invoke wraps a handler's exception in InvocationTargetException, which is why
			// the catch below searches the cause chain instead of catching ApiServiceException
			// directly.
			responseData = (BasicResponse) kv.getKey().invoke(this, paramObj);
		} catch (Throwable ex) {
			// An ApiServiceException anywhere in the chain becomes a normal signed reply carrying
			// its code and message; anything else is logged and answered with a generic signed
			// 500.
			ApiServiceException serviceExcepiton = getApiServiceException(ex);
			if (serviceExcepiton == null) {
				LogUtil.getLog().error(ex.getMessage(), ex);
				doSimpleResponse("500", "Internal server error", config, response);
				return false;
			}
			responseData = new BasicResponse(serviceExcepiton.getErrorCode(), serviceExcepiton.getMessage());
		}
		// Handlers normally leave random unset, so a fresh 16-character value is filled in here
		// before signing, as the signature covers it.
		if (responseData.getRandom() == null || responseData.getRandom().length() == 0) {
			responseData.setRandom(RandomStringGenerator.getDefaultInstance().getNewString(16));
		}
		// The signature is computed while sign is still unset on the response, so it covers the
		// other response properties as JavaBeanMap exposes them.
		String respSign = ParkingMPayApiService.getInstance().getSignValue(new JavaBeanMap(responseData),
				config.getSignKey());
		responseData.setSign(respSign);
		WebUtil.printFinshJson(response, ServiceUtil.getHtmlEscapingGson().toJson(responseData));
		return false;
	}

	/**
	 * Walks the cause chain recursively and returns the first ApiServiceException found, or null
	 * when the chain ends. For an InvocationTargetException wrapping a RuntimeException whose
	 * cause is an ApiServiceException, the search takes the target, then its cause, and returns
	 * the ApiServiceException on the third step.
	 */
	private static ApiServiceException getApiServiceException(Throwable ex) {
		if (ex == null)
			return null;
		if (ex instanceof ApiServiceException)
			return (ApiServiceException) ex;
		if (ex instanceof InvocationTargetException)
			return getApiServiceException(((InvocationTargetException) ex).getTargetException());
		return getApiServiceException(ex.getCause());
	}

	/**
	 * Builds the error reply with code, message and a new random value, signs that map and only
	 * then adds sign, so the signature covers exactly those three fields. The LinkedHashMap keeps
	 * them in that order in the JSON output. The caller must hold a non-null config, since the key
	 * is read from it.
	 */
	private void doSimpleResponse(String code, String message, ParkingMPayApiConfig config,
			HttpServletResponse response) {
		Map<String, String> respMap = new LinkedHashMap<>();
		respMap.put("code", code);
		respMap.put("message", message);
		respMap.put("random", RandomStringGenerator.getDefaultInstance().getNewString(16));
		String signValue = ParkingMPayApiService.getInstance().getSignValue(respMap, config.getSignKey());
		respMap.put("sign", signValue);
		WebUtil.printFinshJson(response, ServiceUtil.getHtmlEscapingGson().toJson(respMap));
	}

	/**
	 * Built on first use and then shared by every request handled by this instance; it maps
	 * handler name to the method and its request class.
	 */
	private Map<String, KeyValueEntry<Method, Class<?>>> methodsMap = null;

	/**
	 * Uses double-checked locking so the reflective scan runs once per instance. getMethods lists
	 * public methods, inherited ones included, so only public handlers are found. The stored class
	 * is the first parameter type and is the class bound from the JSON map in intercepter.
	 */
	private Map<String, KeyValueEntry<Method, Class<?>>> getMethodsMap() throws Exception {
		if (methodsMap == null) {
			synchronized (this) {
				if (methodsMap == null) {
					Map<String, KeyValueEntry<Method, Class<?>>> methods = new HashMap<>();
					for (Method method : this.getClass().getMethods()) {
						Class<?> returnType = method.getReturnType();
						if (returnType == null || !BasicResponse.class.isAssignableFrom(returnType)) {
							continue;
						}
						Class<?> cls[] = method.getParameterTypes();
						if (cls == null)
							continue;
						// One-parameter handlers need a BasicVo subtype; two-parameter handlers
						// need a BasicVo subtype followed by exactly HttpServletRequest, not a
						// subtype of it.
						if (cls.length == 1) {
							if (BasicVo.class.isAssignableFrom(cls[0])) {
								methods.put(method.getName(), new KeyValueEntry<>(method, cls[0]));
							}
						} else if (cls.length == 2 && BasicVo.class.isAssignableFrom(cls[0])
								&& HttpServletRequest.class == cls[1]) {
							methods.put(method.getName(), new KeyValueEntry<>(method, cls[0]));
						}
					}
					// The complete map is assigned in one step after the loop, so readers that
					// pass the null check see either nothing or the full table.
					methodsMap = methods;
				}
			}
		}
		return methodsMap;
	}

	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------
	// 以下是工具方法
	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------

	public static void checkNotEmptyData(Object obj, String... fields) throws ApiServiceException {
		// Each named property is read through JavaBeanMap; the first one that is null, or an empty
		// string, throws a 400 naming that field. Non-string values only have to be non-null, and
		// a string of spaces passes because nothing is trimmed.
		JavaBeanMap map = new JavaBeanMap(obj);
		for (String field : fields) {
			Object value = map.get(field);
			if (value == null) {
				throw new ApiServiceException("400", "Missing value for " + field);
			}
			if (value instanceof String) {
				if (((String) value).length() == 0) {
					throw new ApiServiceException("400", "Missing value for " + field);
				}
			}
		}
	}

	/**
	 * ApiServiceException is thrown here without a throws clause, so it is an unchecked exception
	 * and every handler can let it propagate to intercepter. A blank value throws only when must
	 * is true and otherwise yields null; any parse failure becomes a 400 naming the field.
	 */
	public static Date getDateTime(String dateTimeStr, boolean must, String fieldName) {
		if (dateTimeStr == null || dateTimeStr.length() == 0) {
			if (must) {
				throw new ApiServiceException("400", "Missing value for " + fieldName);
			}
			return null;
		}
		try {
			return DateUtil.parse(dateTimeStr, Date.class);
		} catch (Exception ex) {
			throw new ApiServiceException("400",
					"Invalid date format. Please use yyyy-MM-dd HH:mm:ss or ISO 8601 pattern. field: " + fieldName);
		}

	}

	/**
	 * Integer values pass through, other Numbers are truncated by intValue (3.9 becomes 3), and
	 * strings go through Integer.valueOf without trimming, so "12" gives 12 while " 12" or "1.0"
	 * raise a 400. An empty string counts as missing, like null.
	 */
	public static Integer getInteger(Object value, boolean must, String fieldName) throws ApiServiceException {
		if (value == null) {
			if (must) {
				throw new ApiServiceException("400", "Missing value for " + fieldName);
			}
			return null;
		}
		if (value instanceof Integer) {
			return (Integer) value;
		} else if (value instanceof Number) {
			return ((Number) value).intValue();
		} else if (value instanceof String) {
			String v = (String) value;
			if (v.length() == 0) {
				if (must) {
					throw new ApiServiceException("400", "Missing value for " + fieldName);
				}
				return null;
			}
			try {
				return Integer.valueOf(v);
			} catch (Exception ex) {
				throw new ApiServiceException("400", "The value must be an integer. field: " + fieldName);
			}
		} else {
			throw new ApiServiceException("400", "The value must be an integer. field: " + fieldName);
		}
	}

	/**
	 * Strings keep their exact decimal form, so "10.50" stays 10.50 with scale 2, while other
	 * Number types go through doubleValue and carry its binary expansion. new BigDecimal accepts
	 * no surrounding spaces, so " 1" is rejected with a 400.
	 */
	public static BigDecimal getBigDecimal(Object value, boolean must, String fieldName) throws ApiServiceException {
		if (value == null) {
			if (must) {
				throw new ApiServiceException("400", "Missing value for " + fieldName);
			}
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else if (value instanceof Number) {
			return new BigDecimal(((Number) value).doubleValue());
		} else if (value instanceof String) {
			String v = (String) value;
			if (v.length() == 0) {
				if (must) {
					throw new ApiServiceException("400", "Missing value for " + fieldName);
				}
				return null;
			}
			try {
				return new BigDecimal(v);
			} catch (Exception ex) {
				throw new ApiServiceException("400", "The value must be a number. field: " + fieldName);
			}
		} else {
			throw new ApiServiceException("400", "The value must be a number. field: " + fieldName);
		}
	}

	/**
	 * With a name given, the first type in map order whose name matches ignoring case is used; an
	 * unknown name or a type whose pass_type is neither 2 nor 4 throws a 400, which the messages
	 * call not being a whitelist. With no name and useDefault false the result is null. So a
	 * non-null result always has pass_type 2 or 4.
	 */
	public static CarparkPassportType findWhitelistPassType(String passPortTypeName, boolean useDefault)
			throws ApiServiceException {
		CarparkPassportType passportType = null;
		Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPassportTypeMap();
		if (passPortTypeName != null && passPortTypeName.length() > 0) {
			for (CarparkPassportType type : passportTypeTypeMap.values()) {
				if (passPortTypeName.equalsIgnoreCase(type.getPassport_type_name())) {
					passportType = type;
					break;
				}
			}
			if (passportType == null) {
				throw new ApiServiceException("400", "Invalid whitelist type name: " + passPortTypeName);
			}
			if (passportType.getPass_type().intValue() != 2
					&& passportType.getPass_type().intValue() != 4) {
				throw new ApiServiceException("400",
						"The type of '" + passportType.getPassport_type_name() + "' is not a whitelist");
			}
		}
		// The default pick scans only pass_type 2 and 4 types. A pass_type 2 type replaces a
		// current pick that is not 2; otherwise a type replaces the pick when its passport_type_no
		// compares lower as a string. For A(4,"03"), B(2,"05"), C(2,"02") in that order: A, then
		// B, then C because "02" < "05". Null means no such type exists.
		if (passportType == null && useDefault) {
			// 查找一个白名单
			for (CarparkPassportType type : passportTypeTypeMap.values()) {
				if (type.getPass_type().intValue() != 2
						&& type.getPass_type().intValue() != 4) {
					continue;
				}
				if (passportType == null) {
					passportType = type;
					continue;
				}
				if (type.getPass_type().intValue() == 2
						&& passportType.getPass_type().intValue() != 2) {
					passportType = type;
					continue;
				}
				if (type.getPassport_type_no().compareTo(passportType.getPassport_type_no()) < 0) {
					passportType = type;
				}
			}
			return passportType;
		}
		return passportType;
	}

	/**
	 * A type whose car_type_number is 0 wins as soon as it is reached; until then the pick is the
	 * type with the lowest car_type_no by string comparison. An empty map gives null, which
	 * add_whitelist reports as no vehicle types defined.
	 */
	public static CarparkCarType findDefaultWhitelistCarType() throws ApiServiceException {
		CarparkCarType carType = null;
		Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		// 查询默认车型
		for (CarparkCarType type : carTypeMap.values()) {
			if (carType == null) {
				carType = type;
				if (carType.getCar_type_number() != null && carType.getCar_type_number().intValue() == 0) {
					break;
				}
				continue;
			}
			if (type.getCar_type_number() != null && type.getCar_type_number().intValue() == 0) {
				carType = type;
				break;
			}
			if (type.getCar_type_no().compareTo(carType.getCar_type_no()) < 0) {
				carType = type;
			}
		}
		return carType;
	}

	/**
	 * Splits by the regex, trims each part, drops empty parts unless allowEmpty, optionally
	 * upper-cases, and keeps only the first occurrence of each value in input order. For "ab, AB
	 * ,,cd" with "," and uppercase on, the result is [AB, CD]. Null or empty input gives an
	 * immutable empty list.
	 */
	public static List<String> getValues(String values, String regex, boolean allowEmpty, boolean toUpperCase) {
		if (values == null || values.length() <= 0) {
			return Collections.emptyList();
		}
		String arrays[] = values.split(regex);
		List<String> list = new ArrayList<String>(arrays.length);
		Set<String> set = new HashSet<>();
		for (String str : arrays) {
			String v = str.trim();
			if (v.length() == 0 && !allowEmpty) {
				continue;
			}
			if (toUpperCase) {
				v = v.toUpperCase();
			}
			if (set.contains(v)) {
				continue;
			}
			set.add(v);
			list.add(v);
		}
		return list;
	}

	// *********************************************
	// *********************************************
	// 以下是具体的请求和处理方法
	// *********************************************
	// *********************************************

	public QueryParkingVehiclesResponse query_parking_vehicles(QueryParkingVehiclesRequest requestData)
			throws Throwable {
		// Only plate_number is checked here; the lookup below upper-cases it, so the match ignores
		// the letter case the caller used.
		if (requestData.getPlate_number() == null || requestData.getPlate_number().length() == 0) {
			throw new ApiServiceException("400", "Missing value for plate_number");
		}
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String tableName = daoService.getTableName(CarparkPresenceRecord.class);
		CarparkPresenceRecord record = null;
		String queryPlate = requestData.getPlate_number().toUpperCase();
		// The first pass matches the plate as a passport number with medium type 6, and the second
		// falls back to the plate read at entry. Both are limited to area level 1, this car park
		// and rows with an entry time, newest entry first, one row each, and the loop stops at the
		// first hit.
		for (int i = 0; i < 2; i++) {
			SearchParam sp = new SearchParam(tableName);
			if (i == 0) {
				sp.addEQ("passport_number", queryPlate).addEQ("medium_type", 6);
			} else {
				sp.addEQ("enter_plate", queryPlate);
			}
			sp.setQueryFields("id", "enter_record_no", "passport_number", "medium_type", "pass_type", "passport_type_no",
					"passport_type_name", "area_no", "area_level", "area_name", "enter_time", "enter_channel_no",
					"enter_channel_name", "enter_car_pic", "enter_plate_pic", "enter_host_no");
			sp.addEQ("area_level", 1);
			sp.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
			sp.addNotEQ("enter_time", null);
			sp.setOrder_by("enter_time desc"); // 优先使用入场时间最近的一条
			Pagination p = new Pagination();
			p.setGotoPage(1);
			p.setPageSize(1);
			p.setRecordsCount(1);
			p.setNeedQueryCount(false);
			record = daoService.selectOne(sp, CarparkPresenceRecord.class, p);
			if (record != null) {
				break;
			}
		}
		// A missing record is a normal 404 response object rather than an exception, so it still
		// goes through the usual signing in intercepter.
		if (record == null) {
			return new QueryParkingVehiclesResponse("404", "No parking record found");
		}
		// The exit session is read now but only used near the end to fill exit lane and time.
		Map<String, Object> queryPass = ParkingMPayApiService.getInstance().queryExitPassSesion(record.getArea_no(),
				record.getPassport_number(), record.getMedium_type(), queryPlate);
		String passportTableName = daoService.getTableName(CarparkPassport.class);
		// The passport is looked up with the presence record's passport number and medium type,
		// not the queried plate, so a record matched on the entry plate still finds a card-type
		// passport.
		CarparkPassport passport = daoService.selectOne(
				new SearchParam(passportTableName)
						.setQueryFields("id", "passport_number", "medium_type", "register_plate", "passport_type_no",
								"passport_state", "deadline", "start_date", "car_owner_no")
						.addEQ("passport_number", record.getPassport_number())
						.addEQ("medium_type", record.getMedium_type())
						.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
				CarparkPassport.class);
		QueryParkingVehiclesResponse res = new QueryParkingVehiclesResponse();
		res.setCode("200");
		res.setMessage("Success");
		res.setPlate_number(requestData.getPlate_number());
		res.setEntry_time(DateUtil.format(record.getEnter_time()));
		res.setParking_record_no(record.getEnter_record_no());
		res.setEntry_lane_code(record.getEnter_channel_no());
		res.setEntry_lane_name(record.getEnter_channel_name());
		res.setArea_code(record.getArea_no());
		res.setArea_name(record.getArea_name());
		res.setParking_pass_type_code(record.getPassport_type_no());
		res.setParking_pass_type_name(record.getPassport_type_name());
		// The flag starts as NO and turns YES only for a passport in state 0 whose type is known
		// and has pass_type 2 or 4.
		res.setIs_whitelist(Constants.NO_STR);
		if (passport != null && passport.getPassport_state() != null && passport.getPassport_state().intValue() == 0) {
			CarparkPassportType passportType = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap()
					.get(passport.getPassport_type_no());
			if (passportType != null) {
				CarparkCarOwner carOwner = null; // 车主信息
				// The owner is needed only for the multi-car check below; a passport with no owner
				// number skips that check.
				if (passport.getCar_owner_no() != null && passport.getCar_owner_no().length() > 0) {
					carOwner = daoService.selectOne(
							new SearchParam()
									.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId())
									.addEQ("car_owner_no", passport.getCar_owner_no()),
							CarparkCarOwner.class);
				}
				CarparkArea area = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap()
						.get(record.getArea_no());
				// The multi-car lookup runs only with both an owner and a known area. When it
				// returns both a type and a passport, those replace the current ones, both for the
				// pass type reported and for the whitelist checks that follow.
				if (carOwner != null && area != null) {
					ApplicationService applicationService = ServiceUtil.getServiceContext()
							.getService(ApplicationService.class);
					// 查看是否是多车环境
					AtomicReference<CarparkPresenceRecord> enterDateSetter = new AtomicReference<>();
					List<CarparkPresenceRecord> existMutiCarEnterRecords = new LinkedList<>();
					KeyValueEntry<CarparkPassportType, CarparkPassport> newPassport = applicationService
							.getPassportAndTypeByMutiCar(passport, passportType, 1, area, enterDateSetter,
									existMutiCarEnterRecords);
					if (newPassport != null && newPassport.getKey() != null && newPassport.getValue() != null) {
						passport = newPassport.getValue();
						passportType = newPassport.getKey();
						res.setParking_pass_type_code(passportType.getPassport_type_no());
						res.setParking_pass_type_name(passportType.getPassport_type_name());
					}
				}
				// Missing dates get fallbacks: the start becomes today at midnight in the system
				// zone, and the end becomes ten years after today for pass_type 4 and today at
				// midnight for pass_type 2.
				if (passportType.getPass_type().intValue() == 4
						|| passportType.getPass_type().intValue() == 2) {
					res.setIs_whitelist(Constants.YES_STR);
					res.setWhitelist_type_code(passportType.getPassport_type_no());
					res.setWhitelist_type_name(passportType.getPassport_type_name());
					if (passport.getStart_date() != null) {
						res.setWhitelist_start_time(DateUtil.format(passport.getStart_date()));
					} else {
						res.setWhitelist_start_time(DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault())));
					}
					if (passport.getDeadline() != null) {
						res.setWhitelist_end_time(DateUtil.format(passport.getDeadline()));
					} else {
						if (passportType.getPass_type().intValue() == 4) {
							res.setWhitelist_end_time(DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusYears(10)));
						} else {
							res.setWhitelist_end_time(DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault())));
						}
					}
				}
			}
		}
		// Exit lane and time are filled only when the session has both a non-empty exit channel
		// number and a non-empty pass time; the lane name may still be null.
		if (queryPass != null) {
			String exitChannelNo = (String) queryPass.get("exitChannelNo");
			if (exitChannelNo != null && exitChannelNo.length() > 0) {
				String exitChannelName = (String) queryPass.get("exitChannelName");
				String passTime = (String) queryPass.get("passTime");
				if (passTime != null && passTime.length() > 0) {
					res.setExit_lane_code(exitChannelNo);
					res.setExit_lane_name(exitChannelName);
					res.setExit_time(passTime);
				}
			}
		}
		// 查看子区域
		ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// Sub-area records without an entry time are skipped, and the list is stored as a JSON
		// string, so clients receive nested JSON text inside this field rather than an array.
		List<CarparkPassRecord> subList = appService.getSubAreaPassRecordList(record, ServiceUtil.getNow(), null);
		if (subList != null && !subList.isEmpty()) {
			List<SubAreaParking> subAreaParkingList = new ArrayList<>(subList.size());
			for (CarparkPassRecord sc : subList) {
				if (sc.getEnter_time() == null) {
					continue;
				}
				SubAreaParking subArea = new SubAreaParking();
				subArea.setSub_area_no(sc.getArea_no());
				subArea.setSub_area_name(sc.getArea_name());
				subArea.setEntry_lane_code(sc.getEnter_channel_no());
				subArea.setEntry_lane_name(sc.getEnter_channel_name());
				subArea.setEntry_time(DateUtil.format(sc.getEnter_time()));
				if (sc.getExit_time() != null) {
					subArea.setExit_time(DateUtil.format(sc.getExit_time()));
				}
				subAreaParkingList.add(subArea);
			}
			res.setSub_area_parking_list(ServiceUtil.getHtmlEscapingGson().toJson(subAreaParkingList));
		}
		// 查看是否有缴费记录
		KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> selepEntry = appService.getCarparkPassSelfPay(
				record.getPassport_number(), record.getMedium_type(), record.getEnter_time());
		CarparkPassSelfPay selfPay = null;
		if (selepEntry != null) {
			selfPay = selepEntry.getKey();
		}
		if (selepEntry != null && selfPay != null) {
			res.setIs_paid(Constants.YES_STR);
			if (selfPay.getPlan_leave_time() != null) {
				res.setExit_time_limit(DateUtil.format(selfPay.getPlan_leave_time()));
			}
			if (selepEntry.getValue() != null) {
				List<Payment> paymentList = new ArrayList<>(selepEntry.getValue().size());
				for (CarparkPassSelfPay self : selepEntry.getValue()) {
					Payment payment = ParkingMPayApiService.getInstance().toPayment(self);
					if (payment != null) {
						paymentList.add(payment);
					}
				}
				res.setPayment_list(ServiceUtil.getHtmlEscapingGson().toJson(paymentList));
			}
		} else {
			res.setIs_paid(Constants.NO_STR);
		}
		// The entry photo is loaded from the stored picture reference on the host that took it and
		// returned as Base64.
		res.setEntry_image(
				ParkingMPayApiService.getInstance().getBase64Pic(record.getEnter_car_pic(), record.getEnter_host_no()));
		return res;
	}

	/**
	 * Answers 200 Success for processed, invalid or unmatched notifications. Unexpected errors
	 * are logged and rethrown, so the notice is answered with a 500 and is not taken as accepted.
	 */
	public BasicResponse pay_notify(PayNotifyRequest requestData, HttpServletRequest request) throws Throwable {
		// Validation failures inside this try throw ApiServiceException, which the catch below
		// logs and swallows, so they also end in the 200 reply at the end rather than a 4xx from
		// intercepter.
		try {
			// The raw body comes from the attribute intercepter sets before invoking two-parameter
			// handlers.
			ServiceLog.getLog().info("Received notification of MPAY payment message: "
					+ (String) request.getAttribute("MPAY_REQUEST_JSON"));
			checkNotEmptyData(requestData, "plate_number", "payment_order_no", "payment_status", "payment_amount",
					"payment_time");
			// 检查几个字段
			Date enterTime = null;
			// Sub-second parts are dropped by integer division, for example an entry time ending
			// in 05.750 seconds becomes 05.000, so it can match stored times in the equality
			// lookups below.
			if (requestData.getEntry_time() != null && requestData.getEntry_time().length() > 0) {
				enterTime = getDateTime(requestData.getEntry_time(), true, "entry_time");
				// 精确到秒，相差的精度在1秒内，认为是相等的
				enterTime = new Date((enterTime.getTime() / 1000L) * 1000L);
			}
			String enterRecordNo = requestData.getParking_record_no();
			// At least one of entry_time or parking_record_no is needed, since every lookup below
			// keys on one of them.
			if (enterTime == null && (enterRecordNo == null || enterRecordNo.length() == 0)) {
				throw new ApiServiceException("400", "Missing entry_time or parking_record_no");
			}
			Date payTime = getDateTime(requestData.getPayment_time(), true, "payment_time");
			// Status is parsed with must set, so the unboxing to int cannot meet null; any value
			// other than 1 is acknowledged with 200 and ignored.
			int stauts = getInteger(requestData.getPayment_status(), true, "payment_status");
			if (stauts != 1) {// 等于1的时候才是成功的说明
				LogUtil.getLog().info("Discard MPAY non-payment success notification. ");
				return new BasicResponse("200", "Success");
			}
			BigDecimal paymentAmount = getBigDecimal(requestData.getPayment_amount(), true, "payment_amount");
			// Zero amounts are accepted; only negative ones are rejected.
			if (paymentAmount.doubleValue() < 0) {
				throw new ApiServiceException("400", "The payment amount is less than 0");
			}
			String queryPlateNumber = requestData.getPlate_number().toUpperCase();
			CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			String tableName = daoService.getTableName(CarparkPresenceRecord.class);
			CarparkPresenceRecord presenceRecord = null;
			// Lookups run in a fixed order and stop at the first hit: presence by plate as
			// passport number with medium 6 and entry time, then presence by entry plate and time,
			// then presence by record number and plate. Ordering by area_level puts the lowest
			// level first.
			if (enterTime != null) {// 车牌加入场时间
				presenceRecord = daoService.selectOne(
						new SearchParam(tableName).addEQ("passport_number", queryPlateNumber).addEQ("medium_type", 6)
								.addEQ("enter_time", enterTime)
								.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId())
								.setOrerbySql("area_level"),
						CarparkPresenceRecord.class);
				if (presenceRecord == null) {
					presenceRecord = daoService.selectOne(new SearchParam(tableName)
							.addEQ("enter_plate", queryPlateNumber).addEQ("enter_time", enterTime).setOrerbySql("area_level")
							.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
							CarparkPresenceRecord.class);
				}
			}
			if (presenceRecord == null && enterRecordNo != null && enterRecordNo.length() > 0) {
				presenceRecord = daoService.selectOne(new SearchParam(tableName)
						.addEQ("enter_record_no", enterRecordNo).addEQ("enter_plate", queryPlateNumber)
						.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
						CarparkPresenceRecord.class);
			}
			// CarparkPresenceRecord must be a subtype of CarparkPassRecord for this assignment, so
			// either kind of record can be passed to handlePayment.
			CarparkPassRecord enterRecord = presenceRecord;
			// If no presence row matched, pass records still open (no exit time) are tried, first
			// by plate with both pass and entry time equal to the entry time, then by plate and
			// record number.
			if (enterRecord == null && enterTime != null) {
				enterRecord = daoService.selectOne(new SearchParam(daoService.getTableName(CarparkPassRecord.class))
						.addEQ("pass_plate", queryPlateNumber).addEQ("pass_time", enterTime).addEQ("enter_time", enterTime)
						.addEQ("exit_time", null).addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId())
						.setOrerbySql("area_level"), CarparkPassRecord.class);
			}
			if (enterRecord == null && enterRecordNo != null && enterRecordNo.length() > 0) {// 入场流水号
				enterRecord = daoService.selectOne(new SearchParam(daoService.getTableName(CarparkPassRecord.class))
						.addEQ("pass_plate", queryPlateNumber).addEQ("enter_record_no", enterRecordNo)
						.addNotEQ("enter_time", null).addEQ("exit_time", null)
						.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkPassRecord.class);
			}
			// An unmatched notice is logged and acknowledged with 200 so the sender does not retry
			// it.
			if (enterRecord == null) {
				LogUtil.getLog()
						.warn("Unable to find parking or entry records for license plate " + queryPlateNumber
								+ ", discard the payment message for this license plate");
				return new BasicResponse("200", "Success");
			}
			// Missing or non-numeric payment_source and payment_method keep the defaults 13 and
			// 59; parse errors are swallowed on purpose.
			int paySource = 13;
			try {
				if (requestData.getPayment_source() != null && requestData.getPayment_source().length() > 0) {
					paySource = Integer.parseInt(requestData.getPayment_source());
				}
			} catch (Exception ex) {
			}
			int paymentMethod = 59;
			try {
				if (requestData.getPayment_method() != null && requestData.getPayment_method().length() > 0) {
					paymentMethod = Integer.parseInt(requestData.getPayment_method());
				}
			} catch (Exception ex) {
			}
			Date exit_time_limit = null;
			// An unparseable exit_time_limit is dropped silently, because the ApiServiceException
			// from getDateTime is caught here and the limit stays null.
			try {
				if (requestData.getExit_time_limit() != null && requestData.getExit_time_limit().length() > 0) {
					exit_time_limit = getDateTime(requestData.getExit_time_limit(), true, "exit_time_limit");
				}
			} catch (Exception ex) {
			}
			// 处理缴费
			ParkingMPayApiService.getInstance().handlePayment(enterRecord, requestData.getPayment_order_no(), payTime,
					paymentAmount, paySource, paymentMethod, requestData.getPayment_method_name(), exit_time_limit, null,
					true, null);
		} catch (Throwable ex) {
			if (ex instanceof ApiServiceException) {
				ServiceLog.getLog()
						.error("Discard the MPAY payment message notification. Cause: " + ex.getMessage());
			} else {
				ServiceLog.getLog().error("Exception handling for payment message.", ex);
				throw ex;
			}
		}
		return new BasicResponse("200", "Success");
	}

	public BasicResponse add_whitelist(WhitelistRequest requestData) throws Throwable {
		// status arrives as a string and must be non-empty here; its range is only checked after
		// the type and car type lookups, so those errors are reported first.
		checkNotEmptyData(requestData, "plate_number", "start_time", "end_time", "status");
		// 检查几个字段
		Date startTime = getDateTime(requestData.getStart_time(), true, "start_time");
		Date endTime = getDateTime(requestData.getEnd_time(), true, "end_time");
		// Equal start and end times are allowed; only a start strictly after the end is rejected.
		if (startTime.after(endTime)) {
			return new BasicResponse("400", "The start time cannot be later than the end time");
		}
		Integer status = getInteger(requestData.getStatus(), true, "status");
		String register_plate = requestData.getPlate_number().trim().toUpperCase();
		// The length limit counts UTF-8 bytes, not characters: seven characters of three bytes
		// each make 21 bytes and are rejected, while a 20-character ASCII plate passes.
		if (register_plate.length() < 1 || register_plate.getBytes(StandardCharsets.UTF_8).length > 20) // 车牌号码最大长度
		{
			return new BasicResponse("400", "plate_number: " + requestData.getPlate_number() + " is incorrect");
		} else {
			if (register_plate.indexOf("'") != -1 || register_plate.indexOf('\"') != -1)// 特殊字符判断
			{
				return new BasicResponse("400", "plate_number: " + requestData.getPlate_number() + " is incorrect");
			}
		}
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String passportTableName = daoService.getTableName(CarparkPassport.class);
		// Any existing passport with this register plate blocks the add with 406, so an add never
		// updates an existing entry; modify_whitelist does that.
		CarparkPassport passport = daoService.selectOne(
				new SearchParam(passportTableName).addEQ("register_plate", register_plate), CarparkPassport.class);
		if (passport != null) {
			return new BasicResponse("406", "plate_number: " + requestData.getPlate_number() + " already exists");
		}
		// With no type name given, the default whitelist type is used; a given name that is
		// unknown or not a whitelist type throws a 400 from findWhitelistPassType.
		CarparkPassportType passportType = findWhitelistPassType(requestData.getWhitelist_type_name(), true);
		if (passportType == null) {
			return new BasicResponse("400",
					"The parking lot software has not defined any whitelist types. Please add one first");
		}
		CarparkCarType carType = findDefaultWhitelistCarType();
		if (carType == null) {
			return new BasicResponse("400",
					"The parking lot software has not defined any vehicle types. Please add one first");
		}
		if (status.intValue() != 1 && status.intValue() != 0) {
			return new BasicResponse("400", "Invalid status value: " + status + ", can only be 0 or 1");
		}
		BigDecimal balance = Constants.MONEY_ZERO;
		String car_owner_no = requestData.getCar_owner_no();
		String car_owner_name = requestData.getCar_owner_name();
		String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
		CarparkCarOwner carOwner = null;
		if (car_owner_no != null && car_owner_no.length() > 0) {
			carOwner = daoService
					.selectOne(new SearchParam(carOwnerTableName).addEQ("car_owner_no", car_owner_no), CarparkCarOwner.class);
		}
		if (carOwner == null) {
			String address = requestData.getAddress();
			String phone_number = requestData.getPhone();
			String id_number = requestData.getId_number();
			boolean needCreateNew = false;
			// Any of owner number, name, address or ID number asks for a new owner; a phone number
			// alone does not.
			if (car_owner_no != null && car_owner_no.length() > 0) {
				needCreateNew = true;
			} else if (car_owner_name != null && car_owner_name.length() > 0) {
				needCreateNew = true;
			} else if (address != null && address.length() > 0) {
				needCreateNew = true;
			} else if (id_number != null && id_number.length() > 0) {
				needCreateNew = true;
			} else {
				needCreateNew = false;
			}
			// The type here comes from findWhitelistPassType, so its pass_type is 2 or 4 and this
			// check sets needCreateNew to true whenever it runs; when no existing owner was found,
			// one is therefore created.
			if (!needCreateNew) {
				if (passportType.getPass_type().intValue() == 0
						&& passportType.getUse_muti_car().intValue() == 0) {
					needCreateNew = false;
				}else {
					needCreateNew = true;
				}
			}
			if (needCreateNew) {
				// 创建车主信息
				carOwner = new CarparkCarOwner();
				if (car_owner_no != null && car_owner_no.length() > 0) {
					carOwner.setCar_owner_no(car_owner_no);
				}
				// A missing name is stored as "unknown", which the operation log text below leaves
				// out; name and address pass through ServiceUtil.getString with 45 and 200.
				if (car_owner_name == null || car_owner_name.length() == 0) {
					car_owner_name = "unknown";
				}
				carOwner.setCar_owner_name(ServiceUtil.getString(car_owner_name, 45));
				if (id_number != null && id_number.length() > 0) {
					carOwner.setId_number(id_number);
				}
				if (address != null && address.length() > 0) {
					carOwner.setAddress(ServiceUtil.getString(address, 200));
				}
				if (phone_number != null && phone_number.length() > 0) {
					carOwner.setPhone_number(phone_number);
				}
				carOwner.setSex(0);
				carOwner.setCreated_time(ServiceUtil.getNow());
				carOwner.setLast_updated_time(ServiceUtil.getNow());
				carOwner.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				carOwner.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			}
		}
		// 创建卡片信息
		passport = new CarparkPassport();
		passport.setBalance(balance);
		passport.setCar_color("");
		passport.setCar_logo("");
		passport.setCar_type_no(carType.getCar_type_no());
		passport.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		passport.setCash_pledge(Constants.MONEY_ZERO);
		passport.setCreated_time(ServiceUtil.getNow());
		passport.setDeadline(endTime);
		passport.setForbid_online_pay(0);
		passport.setIc_as_id(1);
		passport.setIc_key("");
		passport.setIc_sector("");
		passport.setLast_updated_time(ServiceUtil.getNow());
		passport.setMedium_type(6);
		passport.setNumber_times(0);
		passport.setParking_space_no("");
		passport.setPassport_number(register_plate);
		passport.setPassport_state(status);
		passport.setPassport_type_no(passportType.getPassport_type_no());
		passport.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		passport.setReg_source(3);
		passport.setReg_time(ServiceUtil.getNow());
		passport.setRegister_plate(register_plate);
		passport.setRemain_hours(0);
		passport.setRemark("");
		passport.setStart_date(startTime);
		passport.setStop_date(null);
		passport.setSurface_number("");
		passport.setValid_date(null);
		passport.setVehicle_number("");
		boolean needCreadCarOwner = false;
		if (carOwner != null) {
			// An id is drawn only for a newly built owner, which has none; an owner loaded from
			// the database keeps its id and number. A new owner with no number gets "C" followed
			// by its id.
			needCreadCarOwner = (carOwner.getId() == null);
			if (needCreadCarOwner) {
				carOwner.setId(daoService.getSequece("ck_common_seq"));
				if (carOwner.getCar_owner_no() == null || carOwner.getCar_owner_no().length() == 0) {
					carOwner.setCar_owner_no("C" + carOwner.getId().toString());
				}
			}
			passport.setCar_owner_no(carOwner.getCar_owner_no());
		}
		// The passport id comes from the same sequence after the owner's, and its passport number
		// is "C" followed by that id.
		passport.setId(daoService.getSequece("ck_common_seq"));
		passport.setPassport_no("C" + passport.getId());
		// 创建操作记录
		StringBuilder op_des = new StringBuilder(128);
		op_des.append("Third party system(MPAY) calls to register license plate:").append(passport.getRegister_plate())
				.append(", Type:");
		op_des.append(Constants.getPassTypeMap().get(passportType.getPass_type()));
		op_des.append(", ").append(passportType.getPassport_type_name());
		op_des.append(", ").append(carType.getCar_type_name());
		if (carOwner != null && carOwner.getCar_owner_name() != null && carOwner.getCar_owner_name().length() > 0
				&& !"unknown".equals(carOwner.getCar_owner_name())) {
			op_des.append(", Owner of the vehicle:").append(carOwner.getCar_owner_name());
		}
		CarparkOperationLog opLog = new CarparkOperationLog();
		opLog.setOp_cat(Constants.LOG_OP_CAT_1);
		opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_1_1); // 注册车辆
		opLog.setOp_time(ServiceUtil.getNow());
		opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
		opLog.setOp_user_code("MPAY");
		opLog.setOp_user_name("MPAY");
		opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		// 注入记录id
		ApplicationService applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
		opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
		// 保存数据
		SqlSession session = daoService.openSqlSession();
		try {
			daoService.insert(session, passport);
			if (carOwner != null && needCreadCarOwner) {
				daoService.insert(session, carOwner);
			}
			daoService.insert(session, opLog);
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		return new BasicResponse("200", "Success");
	}

	public BasicResponse modify_whitelist(WhitelistRequest requestData) throws Throwable {
		// Only plate_number is required; every other field is applied only when present and
		// different from the stored value.
		checkNotEmptyData(requestData, "plate_number");
		String register_plate = requestData.getPlate_number().trim().toUpperCase();

		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String passportTableName = daoService.getTableName(CarparkPassport.class);
		CarparkPassport passport = daoService.selectOne(
				new SearchParam(passportTableName).addEQ("register_plate", register_plate), CarparkPassport.class);
		if (passport == null) {
			return new BasicResponse("405",
					"plate_number: " + requestData.getPlate_number() + " does not exist");
		}
		// 检查是否被锁定
		if (passport.getPassport_state().intValue() != 1 && passport.getPassport_state().intValue() != 0) {
			return new BasicResponse("402",
					"The license plate status has been locked and may have been deactivated, it cannot be modified. Need to unlock it in the parking lot system");
		}
		StringBuilder op_des = new StringBuilder(128);
		op_des.append("Third party system(MAPY) call modification, ");
		if (passport.getMedium_type().intValue() == 6) {
			op_des.append("license plate: ").append(passport.getPassport_number());
		} else {
			op_des.append("Card number: ").append(passport.getPassport_number());
		}
		// updatePassport gathers only changed columns, and each change also appends a phrase to
		// the log text, so the two stay in step.
		CommonParam updatePassport = new CommonParam(passportTableName);
		// 开始时间
		if (requestData.getStart_time() != null && requestData.getStart_time().length() > 0) {
			Date startTime = getDateTime(requestData.getStart_time(), true, "start_time");
			// Times are compared as epoch milliseconds, and a stored null counts as a change.
			if (passport.getStart_date() == null || startTime.getTime() != passport.getStart_date().getTime()) {
				updatePassport.addUpdate("start_date", startTime);
				op_des.append(", modify the start time to:" + requestData.getStart_time());
			}
		}
		// 结束时间
		if (requestData.getEnd_time() != null && requestData.getEnd_time().length() > 0) {
			Date endTime = getDateTime(requestData.getEnd_time(), true, "end_time");
			if (passport.getDeadline() == null || endTime.getTime() != passport.getDeadline().getTime()) {
				updatePassport.addUpdate("deadline", endTime);
				op_des.append(", modify the end time to:" + requestData.getEnd_time());
			}
		}
		// 禁用状态
		if (requestData.getStatus() != null && requestData.getStatus().length() > 0) {
			Integer status = getInteger(requestData.getStatus(), true, "status");
			if (status.intValue() != 1 && status.intValue() != 0) {
				return new BasicResponse("400", "Invalid status value: " + status + ", can only be 0 or 1");
			}
			// The log wording treats state 1 as adding to the blacklist and 0 as removing from it;
			// an out-of-range status returns 400 before any write.
			if (status.intValue() != passport.getPassport_state().intValue()) {
				updatePassport.addUpdate("passport_state", status);
				if (status.intValue() == 1) {
					op_des.append(", Added to blacklist");
				} else {
					op_des.append(", Remove from blacklist");
				}
			}
		}
		if (requestData.getWhitelist_type_name() != null && requestData.getWhitelist_type_name().length() > 0) {
			// An unknown or non-whitelist type name throws a 400 here; a matching type is written
			// only when its number differs from the stored one.
			CarparkPassportType passportType = findWhitelistPassType(requestData.getWhitelist_type_name(), false);
			if (passportType != null && !passport.getPassport_type_no().equals(passportType.getPassport_type_no())) {
				updatePassport.addUpdate("passport_type_no", passportType.getPassport_type_no());
				op_des.append(", modify tye type is: " + passportType.getPassport_type_name());
			}
		}
		String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
		CarparkCarOwner carOwner = null;
		if (passport.getCar_owner_no() != null && passport.getCar_owner_no().length() > 0) {
			carOwner = daoService.selectOne(
					new SearchParam(carOwnerTableName).addEQ("car_owner_no", passport.getCar_owner_no()), CarparkCarOwner.class);
		}
		CommonParam updateCarOwnerP = null;
		// Owner fields can only change an owner that already exists; a passport without an owner
		// gets none here, and owner values in the request are then ignored.
		if (carOwner != null) {
			updateCarOwnerP = new CommonParam(carOwnerTableName);
			String car_owner_name = requestData.getCar_owner_name();
			if (car_owner_name != null && car_owner_name.length() > 0) {
				car_owner_name = ServiceUtil.getString(car_owner_name, 45);
				if (!car_owner_name.equals(carOwner.getCar_owner_name())) {
					updateCarOwnerP.addUpdate("car_owner_name", car_owner_name);
				}
			}
			String id_number = requestData.getId_number();
			if (id_number != null && id_number.length() > 0 && !id_number.equals(carOwner.getId_number())) {
				updateCarOwnerP.addUpdate("id_number", id_number);
			}
			String address = requestData.getAddress();
			if (address != null && address.length() > 0) {
				address = ServiceUtil.getString(address, 200);
				if (!address.equals(carOwner.getAddress())) {
					updateCarOwnerP.addUpdate("address", address);
				}
			}
			String phone_number = requestData.getPhone();
			if (phone_number != null && phone_number.length() > 0 && !phone_number.equals(carOwner.getPhone_number())) {
				updateCarOwnerP.addUpdate("phone_number", phone_number);
			}
		}
		// id and last_updated_time are added only inside the write block, after these checks, so
		// they never make an otherwise empty update count as a change.
		boolean uPassport = updatePassport != null && updatePassport.getUpdateKeyValues() != null
				&& !updatePassport.getUpdateKeyValues().isEmpty();
		boolean uCarOwner = carOwner != null && updateCarOwnerP != null && updateCarOwnerP.getUpdateKeyValues() != null
				&& !updateCarOwnerP.getUpdateKeyValues().isEmpty();
		CarparkOperationLog opLog = null;
		if (uPassport || uCarOwner) {
			// 保存操作记录
			if (uPassport) {
				opLog = new CarparkOperationLog();
				opLog.setOp_cat(Constants.LOG_OP_CAT_1);
				opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_1_2); // 修改车辆
				opLog.setOp_time(ServiceUtil.getNow());
				opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
				opLog.setOp_user_code("MPAY");
				opLog.setOp_user_name("MPAY");
				opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				// 注入记录id
				ApplicationService applicationService = ServiceUtil.getServiceContext()
						.getService(ApplicationService.class);
				opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
			}
			// All changes and the log share one SqlSession, committed together or rolled back
			// together.
			SqlSession session = daoService.openSqlSession();
			try {
				if (uPassport && updatePassport != null) {
					updatePassport.addEQ("id", passport.getId());
					updatePassport.addUpdate("last_updated_time", ServiceUtil.getNow());
					daoService.update(session, updatePassport);
				}
				if (uCarOwner) {
					updateCarOwnerP.addEQ("id", carOwner.getId());
					updateCarOwnerP.addUpdate("last_updated_time", ServiceUtil.getNow());
					daoService.update(session, updateCarOwnerP);
				}
				if (opLog != null) {
					daoService.insert(session, opLog);
				}
				session.commit();
			} catch (Exception ex) {
				session.rollback();
				throw ex;
			} finally {
				session.close();
			}
		}
		return new BasicResponse("200", "Success");
	}

	public BasicResponse del_whitelist(DelWhitelistRequest requestData) throws Throwable {
		// plate_numbers is a comma list that is trimmed, upper-cased and deduplicated, for example
		// "ab1, AB1,cd2" yields two plates; an empty result is rejected with 400.
		List<String> plateNumbers = getValues(requestData.getPlate_numbers(), ",", false, true);
		if (plateNumbers == null || plateNumbers.isEmpty()) {
			throw new ApiServiceException("400", "Missing value for plate_numbers");
		}
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String passportTableName = daoService.getTableName(CarparkPassport.class);
		// Each plate is handled with separate DAO calls and no shared SqlSession, so plates
		// handled before a failure stay deleted; plates with no passport are skipped and the reply
		// is 200 either way.
		for (String register_plate : plateNumbers) {
			CarparkPassport passport = daoService.selectOne(
					new SearchParam(passportTableName).addEQ("register_plate", register_plate), CarparkPassport.class);
			if (passport == null) {
				continue;
			}
			// The passport is deleted before the count, so the count sees only other passports
			// still using the owner; the owner row is removed when none remain.
			daoService.delete(new SearchParam(passportTableName).addEQ("id", passport.getId()));
			if (passport.getCar_owner_no() != null && passport.getCar_owner_no().length() > 0) {
				long count = daoService.selectCount(
						new SearchParam(passportTableName).addEQ("car_owner_no", passport.getCar_owner_no()));
				if (count == 0) {
					String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
					daoService.delete(
							new SearchParam(carOwnerTableName).addEQ("car_owner_no", passport.getCar_owner_no()));
				}
			}
			StringBuilder op_des = new StringBuilder(128);
			op_des.append("Third party system calls to delete registered license plate.");
			// Medium type 6 is labelled as a license plate in the log, other media as a card
			// number with any bound plate.
			if (passport.getMedium_type().intValue() == 6) {
				op_des.append("license plate:").append(passport.getPassport_number());
			} else {
				op_des.append("Card number:").append(passport.getPassport_number());
				if (passport.getRegister_plate() != null && passport.getRegister_plate().length() > 0) {
					op_des.append(",Bind license plate:").append(passport.getRegister_plate());
				}
			}
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getPassportTypeMap();
			CarparkPassportType passportType1 = passportTypeMap.get(passport.getPassport_type_no());
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			CarparkCarType carType = carTypeMap.get(passport.getCar_type_no());
			if (passportType1 != null) {
				op_des.append("type: ").append(passportType1.getPassport_type_name());
			}
			if (carType != null) {
				op_des.append(", ").append(carType.getCar_type_name());
			}
			CarparkOperationLog opLog = new CarparkOperationLog();
			opLog.setOp_cat(Constants.LOG_OP_CAT_1);
			opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_1_7); // 删除车辆
			opLog.setOp_time(ServiceUtil.getNow());
			opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
			opLog.setOp_user_code("MPAY");
			opLog.setOp_user_name("MPAY");
			opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			// 注入记录id
			ApplicationService applicationService = ServiceUtil.getServiceContext()
					.getService(ApplicationService.class);
			opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
			daoService.insert(opLog);
		}
		return new BasicResponse("200", "Success");
	}

	public RecordsResponse query_whitelist(QueryWhitelistRequest requestData) throws Throwable {
		// Paging defaults: a missing or non-positive page_size becomes 20, a size above 1000
		// becomes 1000, and a page_num below 1 becomes 1; for example sizes "0" and "5000" give 20
		// and 1000.
		int page_size = 0;
		int page_num = 0;
		if (requestData.getPage_size() != null && requestData.getPage_size().length() > 0) {
			page_size = getInteger(requestData.getPage_size(), true, "page_size");
		}
		if (requestData.getPage_num() != null && requestData.getPage_num().length() > 0) {
			page_num = getInteger(requestData.getPage_num(), true, "page_num");
		}
		if (page_size <= 0) {
			page_size = 20;
		} else if (page_size > 1000) {
			page_size = 1000;
		}
		if (page_num <= 0) {
			page_num = 1;
		}
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String passportTableName = daoService.getTableName(CarparkPassport.class);
		String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
		// Passports are joined with their owners by owner number, so owner fields come back null
		// for a passport without an owner.
		String queryStr[] = new String[] { "a.*", "b.car_owner_name", "b.id_number", "b.driver_number", "b.address",
				"b.phone_number", "b.email" };
		StringBuilder sbr = new StringBuilder(128);
		sbr.append(passportTableName).append(" a LEFT JOIN ").append(carOwnerTableName)
				.append(" b ON a.car_owner_no=b.car_owner_no");
		SearchParam sp = new SearchParam(sbr.toString());
		sp.setQueryFields(queryStr);
		List<String> plateNumbers = getValues(requestData.getPlate_numbers(), ",", false, true);
		Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPassportTypeMap();
		List<Map<String, Object>> dataList = null;
		Pagination pagination = new Pagination();
		pagination.setPageSize(page_size);
		pagination.setGotoPage(page_num);
		// 查出条件中的passportType类型
		CarparkPassportType query_passportType = null;
		// A non-empty type name either yields a whitelist type or throws a 400 from
		// findWhitelistPassType, so an unknown name fails the request instead of returning an
		// empty page.
		if (requestData.getWhitelist_type_name() != null && !requestData.getWhitelist_type_name().isEmpty()) {
			query_passportType = findWhitelistPassType(requestData.getWhitelist_type_name(), false);
			if (query_passportType == null) {
				dataList = Collections.emptyList();
				pagination.setRecordsCount(0);
				pagination.calculatePage();
			} else {
				sp.addEQ("a.passport_type_no", query_passportType.getPassport_type_no());
			}
		}
		if (dataList == null) {
			// With no plates the query covers every passport with a non-empty register plate; one
			// plate uses equality and several use an IN list.
			if (plateNumbers == null || plateNumbers.isEmpty()) {
				sp.setWhereString(" AND a.register_plate IS NOT NULL AND a.register_plate <> ''");
			} else {
				if (plateNumbers.size() == 1) {
					sp.addEQ("a.register_plate", plateNumbers.get(0));
				} else {
					sp.addINList("a.register_plate", plateNumbers);
				}
			}
			if (requestData.getStatus() != null && requestData.getStatus().length() > 0) {
				Integer status = getInteger(requestData.getStatus(), true, "status");
				// Status 1 selects state 1. Status 0 selects every other state and, without a type
				// filter, adds each pass_type 2 or 4 type number through addIN; other values add
				// no filter.
				if (status.intValue() == 1) {
					sp.addEQ("a.passport_state", 1);
				} else if (status.intValue() == 0) {
					sp.addNotEQ("a.passport_state", 1);
					if (query_passportType == null) {
						for (CarparkPassportType type : passportTypeTypeMap.values()) {
							if (type.getPass_type().intValue() != 4
									&& type.getPass_type().intValue() != 2) {
								continue;
							}
							sp.addIN("a.passport_type_no", type.getPassport_type_no());
						}
					}
				}
			}
			// Owner filters are exact matches; the name, ID number and phone filters apply to the
			// joined owner table.
			if (requestData.getCar_owner_no() != null && requestData.getCar_owner_no().length() > 0) {
				sp.addEQ("a.car_owner_no", requestData.getCar_owner_no());
			}
			if (requestData.getCar_owner_name() != null && requestData.getCar_owner_name().length() > 0) {
				sp.addEQ("b.car_owner_name", requestData.getCar_owner_name());
			}
			if (requestData.getId_number() != null && requestData.getId_number().length() > 0) {
				sp.addEQ("b.id_number", requestData.getId_number());
			}
			if (requestData.getPhone() != null && requestData.getPhone().length() > 0) {
				sp.addEQ("b.phone_number", requestData.getPhone());
			}
			// The count runs first with the full filter; a page past the last one returns an empty
			// list while total still reports the full count.
			long count = daoService.selectCount(sp);
			pagination.setNeedQueryCount(false);
			pagination.setRecordsCount(count);
			pagination.calculatePage();
			if (count == 0 || page_num > pagination.getTotalPages()) {
				dataList = Collections.emptyList();
			} else {
				// Rows are ordered by passport id so that page boundaries stay stable between
				// calls.
				dataList = daoService.selectList(sp.setOrerbySql("a.id ASC"), pagination);
				if (dataList == null) {
					dataList = Collections.emptyList();
				}
			}
		}
		List<WhitelistRequest> _dataList = null;
		if (!dataList.isEmpty()) {
			_dataList = new ArrayList<>(dataList.size());
			Date today = DateUtil.nowDateOnly();
			for (Map<String, Object> map : dataList) {
				WhitelistRequest whiltelist = new WhitelistRequest();
				whiltelist.setPlate_number((String) map.get("register_plate"));
				whiltelist.setCar_owner_no((String) map.get("car_owner_no"));
				whiltelist.setCar_owner_name((String) map.get("car_owner_name"));
				whiltelist.setId_number((String) map.get("id_number"));
				whiltelist.setPhone((String) map.get("phone_number"));
				whiltelist.setAddress((String) map.get("address"));
				Number passport_state = (Number) map.get("passport_state");
				CarparkPassportType passportType = passportTypeTypeMap.get((String) map.get("passport_type_no"));
				if (passportType == null) {
					whiltelist.setWhitelist_type_name("Invalid");
				} else {
					whiltelist.setWhitelist_type_name(passportType.getPassport_type_name());
				}
				// Status output: "1" for state 1, otherwise "0" for a known pass_type 2 or 4 type
				// and "2" for an unknown or other type.
				if (passport_state.intValue() == 1) {
					whiltelist.setStatus(Constants.YES_STR);
				} else if (passportType == null) {
					whiltelist.setStatus("2");
				} else if (passportType.getPass_type().intValue() == 4
						|| passportType.getPass_type().intValue() == 2) {
					whiltelist.setStatus(Constants.NO_STR);
				} else {
					whiltelist.setStatus("2");
				}
				// Start and end get the same fallbacks as in query_parking_vehicles, with today at
				// midnight as the base.
				Date startTime = (Date) map.get("start_date");
				Date endTime = (Date) map.get("deadline");
				if (startTime == null) {
					startTime = today;
				}
				whiltelist.setStart_time(DateUtil.format(startTime));
				if (endTime == null) {
					// passportType is null for unknown types, so a row with an unknown type and no
					// deadline is reported with today as its end time.
					if (passportType != null && passportType.getPass_type().intValue() == 4) {
						whiltelist.setEnd_time(DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusYears(10)));
					} else {
						whiltelist.setEnd_time(DateUtil.format(today));
					}
				} else {
					whiltelist.setEnd_time(DateUtil.format(endTime));
				}
				_dataList.add(whiltelist);
			}
		}
		RecordsResponse recordsResponse = new RecordsResponse();
		recordsResponse.setCode("200");
		recordsResponse.setMessage("Success");
		// The echoed page number and size are the normalized values, not the raw request strings.
		recordsResponse.setPage_num(String.valueOf(page_num));
		recordsResponse.setPage_size(String.valueOf(page_size));
		recordsResponse.setTotal(String.valueOf(pagination.getRecordsCount()));
		// data_list is a JSON string; no matching rows gives "[]".
		recordsResponse.setData_list(
				ServiceUtil.getHtmlEscapingGson().toJson(_dataList == null ? new ArrayList<>(0) : _dataList));
		return recordsResponse;
	}

	public RecordsResponse current_parking_records(QueryCurrentParkingRecordsRequest requestData) throws Throwable {
		int page_size = 0;
		int page_num = 0;
		// Paging uses the same defaults and limits as query_whitelist.
		if (requestData.getPage_size() != null && requestData.getPage_size().length() > 0) {
			page_size = getInteger(requestData.getPage_size(), true, "page_size");
		}
		if (requestData.getPage_num() != null && requestData.getPage_num().length() > 0) {
			page_num = getInteger(requestData.getPage_num(), true, "page_num");
		}
		if (page_size <= 0) {
			page_size = 20;
		} else if (page_size > 1000) {
			page_size = 1000;
		}
		if (page_num <= 0) {
			page_num = 1;
		}
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String tableName = daoService.getTableName(CarparkPresenceRecord.class);
		SearchParam sp = new SearchParam(tableName);
		// The upper-cased plate is a LIKE filter on the entry plate; without one, only records
		// with a non-empty entry plate are listed.
		if (requestData.getPlate_number() != null && requestData.getPlate_number().length() > 0) {
			sp.addLike("enter_plate", requestData.getPlate_number().toUpperCase());
		} else {
			sp.setWhereString(" AND enter_plate IS NOT NULL AND enter_plate <> ''");
		}
		sp.setQueryFields("id", "enter_record_no", "passport_number", "medium_type", "pass_type", "passport_type_no",
				"passport_type_name", "area_no", "area_level", "area_name", "enter_time", "enter_channel_no",
				"enter_channel_name");
		// Only top-level areas with an entry time are listed, ordered by entry time, passport
		// number and id, so rows with equal times keep a fixed order across pages.
		sp.addEQ("area_level", 1);
		sp.addNotEQ("enter_time", null);
		sp.setOrder_by("enter_time, passport_number, id");
		Pagination pagination = new Pagination();
		pagination.setPageSize(page_size);
		pagination.setGotoPage(page_num);
		List<CarparkPresenceRecord> list = daoService.selectList(sp, CarparkPresenceRecord.class, pagination);
		// A page past the last one yields an empty data list, while the total from the pagination
		// is still reported.
		if (page_num > pagination.getTotalPages()) {
			list = null;
		}
		List<QueryParkingVehiclesResponse> dataList = new ArrayList<>((list == null ? 0 : list.size()));
		if (list != null && !list.isEmpty()) {
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getPassportTypeMap();
			// Passports for the whole page are fetched with one IN query and indexed by passport
			// number, instead of one query per row.
			List<String> passportNumberList = new ArrayList<>(list.size());
			for (CarparkPresenceRecord r : list) {
				passportNumberList.add(r.getPassport_number());
			}
			String passportTableName = daoService.getTableName(CarparkPassport.class);
			List<CarparkPassport> pList = daoService.selectList(
					new SearchParam(passportTableName)
							.setQueryFields("id", "passport_number", "medium_type", "register_plate",
									"passport_type_no", "passport_state", "deadline", "start_date")
							.addINList("passport_number", passportNumberList)
							.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
					CarparkPassport.class, null);
			Map<String, CarparkPassport> passportNumberMap = ServiceUtil.toMap(pList, "passport_number");
			if (passportNumberMap == null) {
				passportNumberMap = Collections.emptyMap();
			}
			for (CarparkPresenceRecord r : list) {
				QueryParkingVehiclesResponse res = new QueryParkingVehiclesResponse();
				// The entry plate is preferred as the shown plate, with the passport number as the
				// fallback.
				if (r.getEnter_plate() == null || r.getEnter_plate().length() == 0) {
					res.setPlate_number(r.getPassport_number());
				} else {
					res.setPlate_number(r.getEnter_plate());
				}
				res.setEntry_time(DateUtil.format(r.getEnter_time()));
				res.setParking_record_no(r.getEnter_record_no());
				res.setEntry_lane_code(r.getEnter_channel_no());
				res.setEntry_lane_name(r.getEnter_channel_name());
				res.setArea_code(r.getArea_no());
				res.setArea_name(r.getArea_name());
				res.setIs_whitelist(Constants.NO_STR);
				CarparkPassport passport = passportNumberMap.get(r.getPassport_number());
				// The whitelist fields follow the same state-0, pass_type 2 or 4 rule and date
				// fallbacks as query_parking_vehicles, without its multi-car substitution.
				if (passport != null && passport.getPassport_state() != null
						&& passport.getPassport_state().intValue() == 0) {
					CarparkPassportType passportType = passportTypeMap.get(passport.getPassport_type_no());
					if (passportType != null && (passportType.getPass_type().intValue() == 4
							|| passportType.getPass_type().intValue() == 2)) {
						res.setIs_whitelist(Constants.YES_STR);
						res.setWhitelist_type_code(passportType.getPassport_type_no());
						res.setWhitelist_type_name(passportType.getPassport_type_name());
						if (passport.getStart_date() != null) {
							res.setWhitelist_start_time(DateUtil.format(passport.getStart_date()));
						} else {
							res.setWhitelist_start_time(DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault())));
						}
						if (passport.getDeadline() != null) {
							res.setWhitelist_end_time(DateUtil.format(passport.getDeadline()));
						} else {
							if (passportType.getPass_type().intValue() == 4) {
								res.setWhitelist_end_time(DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusYears(10)));
							} else {
								res.setWhitelist_end_time(DateUtil.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault())));
							}
						}
					}
				}
				dataList.add(res);
			}
		}
		RecordsResponse recordsResponse = new RecordsResponse();
		recordsResponse.setCode("200");
		recordsResponse.setMessage("Success");
		recordsResponse.setPage_num(String.valueOf(page_num));
		recordsResponse.setPage_size(String.valueOf(page_size));
		recordsResponse.setTotal(String.valueOf(pagination.getRecordsCount()));
		recordsResponse.setData_list(ServiceUtil.getHtmlEscapingGson().toJson(dataList));
		return recordsResponse;
	}

	public BasicResponse gates_control(GateControlRequest requestData) throws Throwable {
		if (requestData.getAction() == null || requestData.getAction().isEmpty()) {
			throw new ApiServiceException("400", "Missing action");
		}
		if (requestData.getLane_name() == null || requestData.getLane_name().isEmpty()) {
			throw new ApiServiceException("400", "Missing lane_name");
		}
		// Actions are compared case-sensitively, so only "open" and "close" are accepted.
		if (!"open".equals(requestData.getAction()) && !"close".equals(requestData.getAction())) {
			throw new ApiServiceException("400", "Invalid action: " + requestData.getAction());
		}
		// 查找是否存在相应的通道，匹配 lane_name
		CarparkChannel controlChannel = null;
		// The lane is matched by exact channel name; when several channels share a name, the first
		// in map order is used.
		Map<String, CarparkChannel> laneMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		for (CarparkChannel channel : laneMap.values()) {
			if (requestData.getLane_name().equals(channel.getChannel_name())) {
				controlChannel = channel;
				break;
			}
		}
		if (controlChannel == null) {
			throw new ApiServiceException("400", "Invalid lane: " + requestData.getLane_name());
		}
		if (controlChannel.getManaged_host_no() == null || controlChannel.getManaged_host_no().length() == 0) {
			throw new ApiServiceException("431", "CONFIG_ERROR: This lane is not assigned a management host");
		}
		CommonRemoteService commonRemoteService = null;
		// A lane managed by this node is driven through the local service; otherwise an RPC client
		// to its managing host is created, with 431 for an unknown host and 432 when no connection
		// can be made.
		if (controlChannel.getManaged_host_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())) // 监控的Host是本机
		{
			// 走停车场通信方式
			commonRemoteService = ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
		} else {
			// 走通道主机和停车场的远程连接RPC
			CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap()
					.get(controlChannel.getManaged_host_no());
			if (host == null) {
				throw new ApiServiceException("431",
						"CONFIG_ERROR: This lane is not assigned a management host");
			}
			RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext()
					.createRpcReomtecServiceFactory(host.getHost_no(), true);
			if (rpc == null) {
				throw new ApiServiceException("432",
						"CONNECT_ERROR: Unable to connect to the management host of this lane");
			}
			commonRemoteService = rpc.crateRemoteService(CommonRemoteService.class);
		}
		// 调用远程服务
		Map<String, String> paramMap = new HashMap<>();
		paramMap.put("channelNo", controlChannel.getChannel_no());
		paramMap.put("opUserCode", "MPAY-API");
		paramMap.put("opUserName", "MPAY-API");
		Map<String, Object> rpcResultMap;
		// Any failure of the gate call itself is logged and returned as a 500 ApiServiceException,
		// which intercepter sends as a signed reply with that message.
		try {
			if ("open".equals(requestData.getAction())) {
				WebLog.getLog().info("MPAY API call to open the gate");
				paramMap.put("opDes", "MPAY API call to open the gate");
				rpcResultMap = commonRemoteService.channelOpenPole(paramMap, new HashMap<>());
			} else {
				WebLog.getLog().info("MPAY API call to close the gate");
				paramMap.put("opDes", "MPAY API call to close the gate");
				rpcResultMap = commonRemoteService.channelDownPole(paramMap, new HashMap<>());
			}
		} catch (Throwable ex) {
			LogUtil.getLog().error("Internal Error", ex);
			throw new ApiServiceException("500", "Internal Error: Call service failed");
		}
		// Both responseCode and returnCode must be the string "0"; a failure in the first returns
		// 433 and in the second 434, each with the remote message or "Operation failed".
		if (!"0".equals(rpcResultMap.get("responseCode"))) {
			String responseMsg = (String) rpcResultMap.get("responseMsg");
			if (responseMsg == null || responseMsg.length() == 0) {
				responseMsg = "Operation failed";
			}
			throw new ApiServiceException("433", responseMsg);
		}
		if (!"0".equals(rpcResultMap.get("returnCode"))) {
			String returnMsg = (String) rpcResultMap.get("returnMsg");
			if (returnMsg == null || returnMsg.length() == 0) {
				returnMsg = "Operation failed";
			}
			throw new ApiServiceException("434", returnMsg);
		}
		return new BasicResponse("200", "Success");
	}

}
