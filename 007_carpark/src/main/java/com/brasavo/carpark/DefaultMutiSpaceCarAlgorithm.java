/*
 * Decides which of a car owner's passports, and which passport type, a car should use at an area
 * gate when several of the owner's plates share a limited set of spaces.
 * getPassportAndTypeByMutiCar checks the passport and configuration. It sends pass-type-1 cases to
 * getPassportAndTypeByStorageMutiCar, and otherwise runs a general algorithm. That algorithm loads
 * the owner's passports, builds a list of pass-type-0 entries and a list of fixed entries (pass
 * types 2 and 4, repeated per configured space count), and reads the owner's cars now inside. It
 * matches those cars to fixed spaces in rounds, then hands the current car a leftover fixed space
 * or a pass-type-0 entry. A null result means no multi-car choice. Extra results come back through
 * existMutiCarEnterRecords, which has presence records appended, and takeRecordInfo, which may
 * receive one record.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds no fields; every call builds its own lists and maps from the database and the
 * configuration cache that ServiceUtil's service context exposes.
 */
public class DefaultMutiSpaceCarAlgorithm implements MutiSpaceCarAlgorithm {

	/**
	 * exitOrEnter 0 runs the entry rules; any other value runs the exit rules. The result is
	 * usually a clone of the incoming passport whose dates, type number and space plate come from
	 * the chosen owner entry. Some pass-type-0 and storage paths instead return the owner's loaded
	 * entry itself. The caller's existMutiCarEnterRecords list and takeRecordInfo reference are
	 * written as side outputs.
	 */
	@Override
	public KeyValueEntry<CarparkPassportType, CarparkPassport> getPassportAndTypeByMutiCar(CarparkPassport passport,
			CarparkPassportType passportType, int exitOrEnter, CarparkArea passArea,
			AtomicReference<CarparkPresenceRecord> takeRecordInfo, List<CarparkPresenceRecord> existMutiCarEnterRecords) {
		// Any exception, including a NullPointerException from incomplete data, is logged and
		// turned into null, so a caller cannot tell a failure from "not a multi-car case".
		try {
			// A null passport, type or area means there is nothing to resolve.
			if (passport == null || passportType == null || passArea == null) {
				return null;
			}
			// Only medium type 6 passports that carry both an owner number and a plate take part.
			// getMedium_type() is unboxed with intValue(), so a null medium type throws and ends
			// in the outer catch with null.
			if (passport.getMedium_type().intValue() != 6 
					|| passport.getCar_owner_no() == null 
					|| passport.getCar_owner_no().length()==0
					|| passport.getRegister_plate() == null
					|| passport.getRegister_plate().length()==0) {
				return null;
			}
			// Shared by the two type-specific branches and the general algorithm. If the
			// pass-type-0 branch loads it and does not delegate, the query at the general step is
			// skipped and this list is reused.
			List<CarparkPassport> passportList = null;
			// Type lookup keyed by passport type number; entries whose type number is missing from
			// this map are skipped everywhere below.
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getPassportTypeMap();
			// Pass-type-1 branch: every path inside returns, so such passports never reach the
			// general algorithm. It needs the carpark flag CAR_OWNER_ACCOUNT_BALANCE and both type
			// flags to equal "1"; a null or any other value returns null.
			if (passportType.getPass_type() == 1) {
				if (!"1".equals(ServiceUtil.getServiceContext().getDBConfigCache()
						.getCarparkStrategyValue("CAR_OWNER_ACCOUNT_BALANCE"))) {
					return null;
				}
				if (!"1".equals(ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(
						passportType.getPassport_type_no(), "STOREAGE_DECUNT_AOUHNT"))) {
					return null;
				}
				if (!"1".equals(ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(
						passportType.getPassport_type_no(), "STOREAGE_MUIT_SPACE_CAR"))) {
					return null;
				}
				// The DAO comes from the service context and is passed on to the storage method so
				// it does not look it up again.
				CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
						.getServiceContext().getService(CommonDaoService.class);
				Integer project_id = ServiceUtil.getServiceContext().getProjectId();
				Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
				// Loads every passport of the same owner number in the current carpark and
				// project; a single passport or none cannot share spaces, hence the size check
				// below.
				passportList = commonDaoService.selectList(new SearchParam().addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id).addEQ("car_owner_no", passport.getCar_owner_no()),
						CarparkPassport.class, null);
				if (passportList == null || passportList.size() <= 1) {
					return null;
				}
				// templist gathers the owner's pass-type-0 entries, storelist the pass-type-1
				// entries that pass both storage flags; both are handed to the storage method.
				LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> templist = new LinkedList<>();
				LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> storelist = new LinkedList<>();
				boolean existNotStoreType = false;
				boolean findCurrent = false;
				// Classifies the owner's passports: blank plates and unknown types are skipped,
				// pass type 1 goes to storelist only with both flags set, pass type 0 goes to
				// templist only with use_muti_car 1, and any other pass type with use_muti_car 1
				// stops the loop and makes the call return null.
				for (CarparkPassport carOwnerPassport : passportList) {
					if (carOwnerPassport.getRegister_plate() == null
							|| carOwnerPassport.getRegister_plate().length() == 0) {
						continue;
					}
					CarparkPassportType type = passportTypeMap.get(carOwnerPassport.getPassport_type_no());
					if (type == null) {
						continue;
					}
					if (type.getPass_type() == 1) {
						if (!"1".equals(
								ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(
										type.getPassport_type_no(), "STOREAGE_DECUNT_AOUHNT"))) {
							continue;
						}
						if (!"1".equals(
								ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(
										type.getPassport_type_no(), "STOREAGE_MUIT_SPACE_CAR"))) {
							continue;
						}
						storelist.add(new KeyValueEntry<CarparkPassportType, CarparkPassport>(type, carOwnerPassport));
						// In this branch the current plate must be found among the storage
						// entries, not among the pass-type-0 ones.
						if (!findCurrent && carOwnerPassport.getRegister_plate().equals(passport.getRegister_plate())) {
							findCurrent = true;
						}
					} else if (type.getPass_type() == 0) {
						if (type.getUse_muti_car() == null || type.getUse_muti_car() != 1) {
							continue;
						}
						templist.add(new KeyValueEntry<CarparkPassportType, CarparkPassport>(type, carOwnerPassport));
					} else {
						// A multi-car passport of any pass type other than 0 or 1 ends the loop at
						// once; the rest of the owner's list is not examined.
						if (type.getUse_muti_car() != null && type.getUse_muti_car() == 1) {
							existNotStoreType = true;
							break;
						}
					}
				}
				// Delegation needs no mixed type, the current plate among storage entries, and at
				// least one entry in each list; for example an owner with two pass-type-1
				// passports and no pass-type-0 passport gets null.
				if (existNotStoreType) {
					return null;
				}
				if (!findCurrent) {
					return null;
				}
				if (templist.isEmpty() || storelist.isEmpty()) {
					return null;
				}
				// Hands over the lists built here; the storage method sorts and consumes storelist
				// and polls templist.
				return getPassportAndTypeByStorageMutiCar(passport, passportType, exitOrEnter, passArea, takeRecordInfo,
						existMutiCarEnterRecords, templist, storelist, commonDaoService);
			}
			// Pass-type-0 branch with use_muti_car 1: it may delegate to the storage method, but
			// unlike the branch above every failed check falls through to the general algorithm
			// instead of returning null.
			if (passportType.getPass_type() == 0 && passportType.getUse_muti_car() != null
					&& passportType.getUse_muti_car() == 1) {
				// When the account-balance flag is not "1", no query runs here and passportList
				// stays null, so the general step loads it.
				if ("1".equals(ServiceUtil.getServiceContext().getDBConfigCache()
						.getCarparkStrategyValue("CAR_OWNER_ACCOUNT_BALANCE"))) {
					CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
							.getServiceContext().getService(CommonDaoService.class);
					Integer project_id = ServiceUtil.getServiceContext().getProjectId();
					Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
					passportList = commonDaoService.selectList(new SearchParam().addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id).addEQ("car_owner_no", passport.getCar_owner_no()),
							CarparkPassport.class, null);
					if (passportList == null || passportList.size() <= 1) {
						return null;
					}
					LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> templist = new LinkedList<>();
					LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> storelist = new LinkedList<>();
					boolean existNotStoreType = false;
					boolean findCurrent = false;
					// Same classification as the pass-type-1 branch, except that the current plate
					// is looked for among the pass-type-0 entries, since the incoming passport is
					// of pass type 0.
					for (CarparkPassport carOwnerPassport : passportList) {
						if (carOwnerPassport.getRegister_plate() == null
								|| carOwnerPassport.getRegister_plate().length() == 0) {
							continue;
						}
						CarparkPassportType type = passportTypeMap.get(carOwnerPassport.getPassport_type_no());
						if (type == null) {
							continue;
						}
						if (type.getPass_type() == 1) {
							if (!"1"
									.equals(
											ServiceUtil.getServiceContext().getDBConfigCache()
													.getPassportTypeStrategyValue(type.getPassport_type_no(),
															"STOREAGE_DECUNT_AOUHNT"))) {
								continue;
							}
							if (!"1"
									.equals(
											ServiceUtil.getServiceContext().getDBConfigCache()
													.getPassportTypeStrategyValue(type.getPassport_type_no(),
															"STOREAGE_MUIT_SPACE_CAR"))) {
								continue;
							}
							storelist.add(
									new KeyValueEntry<CarparkPassportType, CarparkPassport>(type, carOwnerPassport));
						} else if (type.getPass_type() == 0) {
							if (type.getUse_muti_car() != null && type.getUse_muti_car() == 1) {
								templist.add(
										new KeyValueEntry<CarparkPassportType, CarparkPassport>(type, carOwnerPassport));
								if (!findCurrent
										&& carOwnerPassport.getRegister_plate().equals(passport.getRegister_plate())) {
									findCurrent = true;
								}
							}
						} else {
							if (type.getUse_muti_car() != null && type.getUse_muti_car() == 1) {
								existNotStoreType = true;
								break;
							}
						}
					}
					// All four conditions must hold to use the storage rules; otherwise control
					// continues with the general algorithm, reusing passportList.
					if (!existNotStoreType && findCurrent && !templist.isEmpty() && !storelist.isEmpty()) {
						return getPassportAndTypeByStorageMutiCar(passport, passportType, exitOrEnter, passArea,
								takeRecordInfo, existMutiCarEnterRecords, templist, storelist, commonDaoService);
					}
				}
			}
			// The general algorithm needs the incoming type itself to allow multiple cars; this
			// also ends the pass-type-1 path for types without use_muti_car 1.
			if (passportType.getUse_muti_car() == null || passportType.getUse_muti_car() != 1) {
				return null;
			}
			// Carpark strategy that changes two places below: value "2" keeps pass-type-0 cars
			// from taking a space in the last top-area entry round, and it skips the top-area exit
			// rules.
			String ONESPACE_MUTICARS_VALUE = ServiceUtil.getServiceContext().getDBConfigCache()
					.getCarparkStrategyValue("ONESPACE_MUTICARS");
			// 未配置时默认为 1
			if (ONESPACE_MUTICARS_VALUE == null || ONESPACE_MUTICARS_VALUE.length() == 0) {
				ONESPACE_MUTICARS_VALUE = "1";
			}
			// 只支持 1 和 2
			if (!"1".equals(ONESPACE_MUTICARS_VALUE) && !"2".equals(ONESPACE_MUTICARS_VALUE)) {
				return null;
			}
			// Looked up again here because the branch-local DAO variables above are out of scope.
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
					.getService(CommonDaoService.class);
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			// Queried only when neither branch above loaded the list; the same fewer-than-two
			// check then applies.
			if (passportList == null)
				passportList = commonDaoService.selectList(new SearchParam().addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id).addEQ("car_owner_no", passport.getCar_owner_no()),
						CarparkPassport.class, null);
			if (passportList == null || passportList.size() <= 1) {
				return null;
			}
			// Entries of pass type 0; they are used only when no fixed space is left.
			LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> templist = new LinkedList<>();
			// Fixed entries (pass type 2 or 4), one copy per configured space, sorted below and
			// consumed as cars inside are matched to spaces.
			LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> fixedlist = new LinkedList<>();
			// Same entries as fixedlist but never consumed, so exit logic can still find a type
			// after fixedlist has been emptied.
			LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> fixedlist1 = new LinkedList<>();
			// Maps each accepted passport type number to its belong-area number, or to
			// Constants.NO_STR when no usable area is configured.
			Map<String, String> passportTypeAreaMap = new HashMap<>();
			// Set when at least one fixed space is either unrestricted or belongs to the pass
			// area.
			boolean hasAreaSpace = false;
			boolean isTempFinded = false;
			boolean isFixtFinded = false;
			// Plate to passport number for every accepted passport; used to limit the presence
			// query and to drop records of plates outside this set.
			Map<String, String> platesMap = new HashMap<>();
			// One timestamp for all start and stop date checks in the loop, so every passport is
			// judged against the same instant.
			final Date now = new Date();
			// Accepts a passport only if it has a plate, medium type 6, a known type, an allowed
			// state, use_muti_car 1 and pass type 0, 2 or 4.
			for (CarparkPassport p : passportList) {
				if (p.getRegister_plate() == null || p.getRegister_plate().length() == 0) {
					continue;
				}
				// getMedium_type() is auto-unboxed here; a null value throws and ends in the outer
				// catch.
				if (p.getMedium_type() != 6) {
					continue;
				}
				CarparkPassportType pt = passportTypeMap.get(p.getPassport_type_no());
				if (pt == null) {
					continue;
				}
				// State 0 is accepted; state 2 is accepted only while its stop date is null or not
				// yet past, so a stop date of yesterday drops it; every other state is dropped.
				if (p.getPassport_state() == 2) {
					boolean isStop = p.getStop_date() != null && p.getStop_date().before(now);
					if (isStop) {
						continue;
					}
				} else if (p.getPassport_state() != 0) {
					continue;
				}
				if (pt.getUse_muti_car() == null || pt.getUse_muti_car() != 1) {
					continue;
				}
				// Only pass type 2 is checked for a future start date; a pass-type-4 entry with a
				// later start is kept and pushed back by the sort instead.
				if (pt.getPass_type() == 2) {
					boolean isNotStart = p.getStart_date() != null && p.getStart_date().after(now);
					if (isNotStart) {
						continue;
					}
				}
				// Tri-state: TRUE for pass type 0, FALSE for fixed types 2 and 4, null for any
				// other pass type, which is skipped.
				Boolean temp = null;
				if (pt.getPass_type() == 0) {
					temp = Boolean.TRUE;
				} else if (pt.getPass_type() == 2 || pt.getPass_type() == 4) {
					temp = Boolean.FALSE;
				}
				if (temp == null) {
					continue;
				}
				// Filled before the list split, so plates of both pass-type-0 and fixed passports
				// count as the owner's cars in the presence filter.
				platesMap.put(p.getRegister_plate(), p.getPassport_no());
				KeyValueEntry<CarparkPassportType, CarparkPassport> e = new KeyValueEntry<CarparkPassportType, CarparkPassport>(
						pt, p);
				// Every accepted type starts as unrestricted; the area loop below overwrites it
				// only for a valid configured area.
				passportTypeAreaMap.put(pt.getPassport_type_no(), Constants.NO_STR);
				// isTempFinded and isFixtFinded record whether the current plate owns an accepted
				// entry of each kind; exit logic later reads isFixtFinded.
				if (temp) {
					templist.add(e);
					if (!isTempFinded && p.getRegister_plate().equals(passport.getRegister_plate())) {
						isTempFinded = true;
					}
				} else {
					// 按配置的车位数量重复加入
					String _num = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(
							e.getKey().getPassport_type_no(), "PASSPORTTYPE_SPACE_NUM");
					// PASSPORTTYPE_SPACE_NUM sets how many spaces one fixed passport provides: "3"
					// adds the entry three times, while empty, unparsable or "0" give 1 and "5000"
					// is capped at 1000.
					int num = 1;
					if (_num != null && _num.length() > 0) {
						try {
							num = Integer.parseInt(_num);
						} catch (Exception e1) {
						}
					}
					if (num < 1) {
						num = 1;
					} else if (num > 1000) {
						num = 1000;
					}
					// The same entry object is added each time, so identity checks later treat the
					// copies as one entry and area checks treat them alike.
					for (int i = 0; i < num; i++) {
						fixedlist.add(e);
						fixedlist1.add(e);
					}
					if (!isFixtFinded && p.getRegister_plate().equals(passport.getRegister_plate())) {
						isFixtFinded = true;
					}
				}
			}
			// Needs at least one fixed space and the current plate among the accepted entries of
			// either kind; otherwise there is nothing to share.
			if (fixedlist.isEmpty() || (!isFixtFinded && !isTempFinded)) {
				return null;
			}
			// Iterates a copy of the type numbers while the loop replaces values in
			// passportTypeAreaMap.
			List<String> passoprtTypeNos = new LinkedList<>();
			passoprtTypeNos.addAll(passportTypeAreaMap.keySet());
			boolean hasDefineAreaNo = false;
			// Only area numbers present in this map count; a type configured with an unknown area
			// stays unrestricted.
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			// Looks up each type's belong-area strategy; empty, NO_STR or unknown values leave
			// NO_STR in place.
			for (String x : passoprtTypeNos) {
				String configAreaNo = ServiceUtil.getServiceContext().getDBConfigCache()
						.getPassportTypeStrategyValue(x, "PASSPORTTYPE_BELONG_AREA");
				if (configAreaNo == null || configAreaNo.length() == 0) {
					continue;
				}
				if (Constants.NO_STR.equals(configAreaNo)) {
					continue;
				}
				if (!areaMap.containsKey(configAreaNo)) {
					continue;
				}
				// hasDefineAreaNo turns true once any of the owner's types is bound to a known
				// area.
				passportTypeAreaMap.put(x, configAreaNo);
				if (!hasDefineAreaNo) {
					hasDefineAreaNo = true;
				}
			}
			// Example: pass area A with fixed types bound to B and C only gives no usable space,
			// so the call returns null; one unrestricted or A-bound space is enough.
			for (KeyValueEntry<CarparkPassportType, CarparkPassport> en : fixedlist) {
				String areNo = passportTypeAreaMap.get(en.getKey().getPassport_type_no());
				if (Constants.NO_STR.equals(areNo)) {
					hasAreaSpace = true;
					break;
				} else if (passArea.getArea_no().equals(areNo)) {
					hasAreaSpace = true;
					break;
				}
			}
			if (!hasAreaSpace) {
				return null;
			}
			// Without pass-type-0 entries and without any area-bound type there is no fallback and
			// no area rule to apply, so the general algorithm gives up.
			if (templist.isEmpty() && !hasDefineAreaNo) {
				return null;
			}
			// 本区域车位优先,其次无区域限制的车位,再按类型和有效期排序
			final String passAreaNo = passArea.getArea_no();
			// Sort order for fixed spaces. First spaces bound to the pass area, then unrestricted
			// ones, then the rest. Within a tier, pass type 4 comes before others, and two type-4
			// entries compare by type number. After that an entry with a future start date moves
			// back, a null deadline comes before any dated one, a later deadline comes before an
			// earlier one, and remaining ties compare by passport or type number.
			Comparator<KeyValueEntry<CarparkPassportType, CarparkPassport>> spaceOrder = new Comparator<KeyValueEntry<CarparkPassportType, CarparkPassport>>() {
				// The comparator keeps its own timestamp, taken when it is created, separate from
				// the one used in the filtering loop.
				Date now = new Date();

				@Override
				public int compare(KeyValueEntry<CarparkPassportType, CarparkPassport> o1,
						KeyValueEntry<CarparkPassportType, CarparkPassport> o2) {
					// An empty or missing area number is treated as NO_STR so unrestricted spaces
					// fall into the second tier.
					String area1 = passportTypeAreaMap.get(o1.getKey().getPassport_type_no());
					String area2 = passportTypeAreaMap.get(o2.getKey().getPassport_type_no());
					if (area1 == null || area1.length() == 0) {
						area1 = Constants.NO_STR;
					}
					if (area2 == null || area2.length() == 0) {
						area2 = Constants.NO_STR;
					}
					// Pass-area spaces win over anything else; example with pass area A: A vs
					// NO_STR gives -1, NO_STR vs B gives -1.
					if (area1.equals(passAreaNo) && !area2.equals(passAreaNo)) {
						return -1;
					}
					if (!area1.equals(passAreaNo) && area2.equals(passAreaNo)) {
						return 1;
					}
					if (area1.equals(Constants.NO_STR) && !area2.equals(Constants.NO_STR)) {
						return -1;
					}
					if (!area1.equals(Constants.NO_STR) && area2.equals(Constants.NO_STR)) {
						return 1;
					}
					// Only reached when both entries share the same area tier.
					if (o1.getKey().getPass_type() == 4 && o2.getKey().getPass_type() == 4) {
						return o1.getKey().getPassport_type_no().compareTo(o2.getKey().getPassport_type_no());
					} else if (o1.getKey().getPass_type() == 4 && o2.getKey().getPass_type() != 4) {
						return -1;
					} else if (o1.getKey().getPass_type() != 4 && o2.getKey().getPass_type() == 4) {
						return 1;
					}

					// o1 is checked first, so when only o2 has a future start date o2 sorts after
					// o1.
					if (o1.getValue().getStart_date() != null && o1.getValue().getStart_date().after(now)) {
						return 1;
					}
					if (o2.getValue().getStart_date() != null && o2.getValue().getStart_date().after(now)) {
						return -1;
					}

					// Two passports without a deadline are ordered by passport number, which keeps
					// the order repeatable.
					if (o1.getValue().getDeadline() == null && o2.getValue().getDeadline() == null) {
						return o1.getValue().getPassport_no().compareTo(o2.getValue().getPassport_no());
					} else if (o1.getValue().getDeadline() != null && o2.getValue().getDeadline() == null) {
						return 1;
					} else if (o1.getValue().getDeadline() == null && o2.getValue().getDeadline() != null) {
						return -1;
					} else if (o1.getValue().getDeadline().after(o2.getValue().getDeadline())) {
						return -1;
					} else if (o1.getValue().getDeadline().before(o2.getValue().getDeadline())) {
						return 1;
					} else {
						return o1.getKey().getPassport_type_no().compareTo(o2.getKey().getPassport_type_no());
					}
				}
			};
			// Collections.sort is stable, so the repeated copies of one passport stay next to each
			// other and the head of fixedlist is the preferred space.
			Collections.sort(fixedlist, spaceOrder);
			// Raw rows from the presence query, filtered below into three groups by area level.
			List<CarparkPresenceRecord> prenseCarRecords = null;
			// Records at the pass area's own level, kept in enter_time order; matching rounds
			// remove entries as cars are paired with spaces.
			LinkedList<CarparkPresenceRecord> passAreaPresenceRecords = new LinkedList<>();
			// Records at level 1 while the pass area is deeper, keyed by plate; created only when
			// such a record exists.
			Map<String, CarparkPresenceRecord> parentAreaPresenceRecordsMap = null;
			// Records deeper than the pass area, keyed by plate; a later record for the same plate
			// replaces the earlier value.
			Map<String, CarparkPresenceRecord> subAreaPresenceRecordsMap = null;
			// Presence query for the owner's medium-6 cars in this carpark, with an area filter
			// chosen by direction and sorted by enter_time, so earlier arrivals come first in
			// every round below.
			SearchParam searchParam = new SearchParam();
			searchParam.addEQ("car_owner_no", passport.getCar_owner_no());
			// The plate IN list is added only up to 1000 plates; beyond that the query covers all
			// of the owner's cars and the platesMap check below does the filtering.
			if (platesMap.size() <= 1000) {
				searchParam.addINList("passport_number", platesMap.keySet());
			}
			searchParam.addEQ("medium_type", 6);
			// 进场时查询本区域及上下级区域的在场车,出场时只查询本区域
			if (exitOrEnter == 0) {
				// On entry a non-top area queries its parents, itself and its sub areas, a top
				// area with sub areas queries itself and the subs, and any other area queries only
				// itself.
				List<String> subAreaList = ServiceUtil.getServiceContext().getDBConfigCache()
						.getAllSbuArea(passArea.getArea_no());
				// 非顶层区域
				if (passArea.getArea_level() > 1) {
					// Parent areas are added only for areas below level 1; a level-1 area has no
					// parent list to read.
					List<String> parentAreaList = ServiceUtil.getServiceContext().getDBConfigCache()
							.getAllParentArea(passArea.getArea_no());
					if (parentAreaList != null && !parentAreaList.isEmpty()) {
						for (String s : parentAreaList) {
							searchParam.addIN("area_no", s);
						}
					}
					searchParam.addIN("area_no", passArea.getArea_no());
					if (subAreaList != null && !subAreaList.isEmpty()) {
						for (String s : subAreaList) {
							searchParam.addIN("area_no", s);
						}
					}
				} else if (subAreaList != null && !subAreaList.isEmpty()) {
					// Top-level area with sub areas: itself plus every sub area.
					searchParam.addIN("area_no", passArea.getArea_no());
					for (String s : subAreaList) {
						searchParam.addIN("area_no", s);
					}
				} else {
					// Area without parents or sub areas: a plain equality filter.
					searchParam.addEQ("area_no", passArea.getArea_no());
				}
			} else {
				// On exit only cars recorded in the pass area itself are considered.
				searchParam.addEQ("area_no", passArea.getArea_no());
			}
			searchParam.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
			searchParam.setOrerbySql("enter_time");
			// A null result is handled below as no cars inside.
			prenseCarRecords = commonDaoService.selectList(searchParam, CarparkPresenceRecord.class, null);
			if (prenseCarRecords != null && !prenseCarRecords.isEmpty()) {
				// Keeps only records that have a type, plate, area and level, belong to one of the
				// owner's accepted types, are still inside (enter time set, exit time null) and
				// have an accepted plate.
				for (CarparkPresenceRecord r : prenseCarRecords) {
					if (r.getPassport_type_no() == null || r.getPassport_type_no().length() == 0) {
						continue;
					}
					if (r.getEnter_plate() == null) {
						continue;
					}
					if (r.getArea_no() == null) {
						continue;
					}
					if (r.getArea_level() == null) {
						continue;
					}
					// 只保留本车主子母车类型的记录
					if (!passportTypeAreaMap.containsKey(r.getPassport_type_no())) {
						continue;
					}
					if (r.getEnter_time() == null || r.getExit_time() != null) {
						continue;
					}
					if (!platesMap.containsKey(r.getEnter_plate())) {
						continue;
					}
					// Same level goes to the list; deeper goes to the sub map; level 1 goes to the
					// parent map when the pass area is deeper. A record at a middle level above
					// the pass area but not level 1 is dropped.
					if (r.getArea_level().intValue() == passArea.getArea_level().intValue()) {
						passAreaPresenceRecords.add(r);
					} else if (r.getArea_level().intValue() > passArea.getArea_level().intValue()) {
						if (subAreaPresenceRecordsMap == null) {
							subAreaPresenceRecordsMap = new LinkedHashMap<>();
						}
						subAreaPresenceRecordsMap.put(r.getEnter_plate(), r);
					} else if (r.getArea_level().intValue() == 1) {
						if (parentAreaPresenceRecordsMap == null) {
							parentAreaPresenceRecordsMap = new LinkedHashMap<>();
						}
						parentAreaPresenceRecordsMap.put(r.getEnter_plate(), r);
					}
				}
			}
			{
				// Appended before any matching round removes records, so the caller gets every
				// same-level record found, including the current car's own one.
				if (existMutiCarEnterRecords != null && !passAreaPresenceRecords.isEmpty()) {
					existMutiCarEnterRecords.addAll(passAreaPresenceRecords);
				}
			}
			// 进场
			if (exitOrEnter == 0) {
				// First same-level record whose car gets a fixed space in the entry rounds; handed
				// to the caller through takeRecordInfo in the pass-type-0 fallbacks.
				CarparkPresenceRecord takeFixedRecord = null;
				// Sub-area phase: cars inside deeper areas are matched to fixed spaces first, so
				// they keep spaces before same-level cars are matched.
				if (subAreaPresenceRecordsMap != null && !subAreaPresenceRecordsMap.isEmpty()) {
					// The current plate is removed so it never takes its own space through a
					// sub-area record.
					subAreaPresenceRecordsMap.remove(passport.getRegister_plate());
					if (!subAreaPresenceRecordsMap.isEmpty()) {
						// 下级区域的车按占用车位匹配
						for (Iterator<Map.Entry<String, CarparkPresenceRecord>> it0 = subAreaPresenceRecordsMap
								.entrySet().iterator(); it0.hasNext();) {
							// Round 1: pairs a sub-area car with the fixed space whose plate
							// equals the space it already occupies; pass-type-0 records and
							// records without an occupied space are skipped.
							Map.Entry<String, CarparkPresenceRecord> en = it0.next();
							CarparkPresenceRecord r = en.getValue();
							CarparkPassportType pt = ServiceUtil.getServiceContext().getDBConfigCache()
									.getPassportTypeMap().get(r.getPassport_type_no());
							if (pt == null || pt.getPass_type() == 0) {
								continue;
							}
							if (r.getOccupy_space_reg_no() == null || r.getOccupy_space_reg_no().length() <= 0) {
								continue;
							}
							for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it1 = fixedlist
									.iterator(); it1.hasNext();) {
								KeyValueEntry<CarparkPassportType, CarparkPassport> space = it1.next();
								// A space matches only if its passport plate equals the occupied
								// space plate, its type has an area entry, and it is unrestricted
								// or bound to the record's own area.
								if (!space.getValue().getRegister_plate().equals(r.getOccupy_space_reg_no())) {
									continue;
								}
								String areaNo = passportTypeAreaMap.get(space.getKey().getPassport_type_no());
								if (areaNo == null) {
									continue;
								}
								if (!(areaNo.equals(Constants.NO_STR) || areaNo.equals(r.getArea_no()))) {
									continue;
								}
								// Each match removes the space, the sub record, the same plate's
								// pass-level record and its parent-level record, so one car never
								// holds two spaces.
								it1.remove();
								it0.remove();
								// The same plate at the pass level is removed at most once; the
								// first such record becomes takeFixedRecord.
								for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords
										.iterator(); itlist.hasNext();) {
									CarparkPresenceRecord r1 = itlist.next();
									if (!r1.getEnter_plate().equals(r.getEnter_plate())) {
										continue;
									}
									itlist.remove();
									if (takeFixedRecord == null) {
										takeFixedRecord = r1;
									}
									break;
								}
								if (parentAreaPresenceRecordsMap != null) {
									parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
								}
								break;
							}
							// Stops as soon as every fixed space has been paired.
							if (fixedlist.isEmpty()) {
								break;
							}
						}
					}
					// 下级区域的车按车牌和类型匹配
					if (!subAreaPresenceRecordsMap.isEmpty() && !fixedlist.isEmpty()) {
						// Round 2 pairs on the car's own plate and recorded type number together;
						// it needs no occupied-space value.
						for (Iterator<Map.Entry<String, CarparkPresenceRecord>> it0 = subAreaPresenceRecordsMap.entrySet()
								.iterator(); it0.hasNext();) {
							Map.Entry<String, CarparkPresenceRecord> en = it0.next();
							CarparkPresenceRecord r = en.getValue();
							CarparkPassportType pt = ServiceUtil.getServiceContext().getDBConfigCache()
									.getPassportTypeMap().get(r.getPassport_type_no());
							if (pt == null || pt.getPass_type() == 0) {
								continue;
							}
							for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it1 = fixedlist
									.iterator(); it1.hasNext();) {
								KeyValueEntry<CarparkPassportType, CarparkPassport> space = it1.next();
								if (!space.getValue().getRegister_plate().equals(r.getEnter_plate())) {
									continue;
								}
								if (!space.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
									continue;
								}
								String areaNo = passportTypeAreaMap.get(space.getKey().getPassport_type_no());
								if (areaNo == null) {
									continue;
								}
								if (!(areaNo.equals(Constants.NO_STR) || areaNo.equals(r.getArea_no()))) {
									continue;
								}
								it1.remove();
								it0.remove();
								for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords
										.iterator(); itlist.hasNext();) {
									CarparkPresenceRecord r1 = itlist.next();
									if (!r1.getEnter_plate().equals(r.getEnter_plate())) {
										continue;
									}
									itlist.remove();
									if (takeFixedRecord == null) {
										takeFixedRecord = r1;
									}
									break;
								}
								if (parentAreaPresenceRecordsMap != null) {
									parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
								}
								break;
							}
							if (fixedlist.isEmpty()) {
								break;
							}
						}
					}
					// 下级区域的车按类型匹配
					if (!subAreaPresenceRecordsMap.isEmpty() && !fixedlist.isEmpty()) {
						// Round 3 loosens the match to the type number alone, so any space of the
						// recorded type in a compatible area can be taken.
						for (Iterator<Map.Entry<String, CarparkPresenceRecord>> it0 = subAreaPresenceRecordsMap.entrySet()
								.iterator(); it0.hasNext();) {
							Map.Entry<String, CarparkPresenceRecord> en = it0.next();
							CarparkPresenceRecord r = en.getValue();
							CarparkPassportType pt = ServiceUtil.getServiceContext().getDBConfigCache()
									.getPassportTypeMap().get(r.getPassport_type_no());
							if (pt == null || pt.getPass_type() == 0) {
								continue;
							}
							for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it1 = fixedlist
									.iterator(); it1.hasNext();) {
								KeyValueEntry<CarparkPassportType, CarparkPassport> space = it1.next();
								if (!space.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
									continue;
								}
								String areaNo = passportTypeAreaMap.get(space.getKey().getPassport_type_no());
								if (areaNo == null) {
									continue;
								}
								if (!(areaNo.equals(Constants.NO_STR) || areaNo.equals(r.getArea_no()))) {
									continue;
								}
								it1.remove();
								it0.remove();
								for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords
										.iterator(); itlist.hasNext();) {
									CarparkPresenceRecord r1 = itlist.next();
									if (!r1.getEnter_plate().equals(r.getEnter_plate())) {
										continue;
									}
									itlist.remove();
									if (takeFixedRecord == null) {
										takeFixedRecord = r1;
									}
									break;
								}
								if (parentAreaPresenceRecordsMap != null) {
									parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
								}
								break;
							}
							if (fixedlist.isEmpty()) {
								break;
							}
						}
					}
					// 下级区域其余的车占用任一区域相符的车位
					if (!subAreaPresenceRecordsMap.isEmpty() && !fixedlist.isEmpty()) {
						// Round 4 ignores pass type and plate: each remaining sub-area car,
						// including pass-type-0 ones, takes the first area-compatible space in
						// sort order.
						for (Iterator<Map.Entry<String, CarparkPresenceRecord>> it0 = subAreaPresenceRecordsMap.entrySet()
								.iterator(); it0.hasNext();) {
							Map.Entry<String, CarparkPresenceRecord> en = it0.next();
							CarparkPresenceRecord r = en.getValue();
							for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it1 = fixedlist
									.iterator(); it1.hasNext();) {
								KeyValueEntry<CarparkPassportType, CarparkPassport> space = it1.next();
								String areaNo = passportTypeAreaMap.get(space.getKey().getPassport_type_no());
								if (areaNo == null) {
									continue;
								}
								if (!(areaNo.equals(Constants.NO_STR) || areaNo.equals(r.getArea_no()))) {
									continue;
								}
								it1.remove();
								it0.remove();
								for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords
										.iterator(); itlist.hasNext();) {
									CarparkPresenceRecord r1 = itlist.next();
									if (!r1.getEnter_plate().equals(r.getEnter_plate())) {
										continue;
									}
									itlist.remove();
									if (takeFixedRecord == null) {
										takeFixedRecord = r1;
									}
									break;
								}
								if (parentAreaPresenceRecordsMap != null) {
									parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
								}
								break;
							}
							if (fixedlist.isEmpty()) {
								break;
							}
						}
					}
				}
				// 顶层区域
				if (passArea.getArea_level() == 1) {
					// Top-level area: the rounds below work on same-level records only and run
					// without area checks, and every path of this block returns.
					if (!passAreaPresenceRecords.isEmpty()) {
						// 排除本车,按占用车位匹配
						for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords.iterator(); itlist
								.hasNext();) {
							// The current car's own record is dropped first so it never counts as
							// another car holding a space.
							CarparkPresenceRecord r = itlist.next();
							if (r.getEnter_plate().equals(passport.getRegister_plate())) {
								itlist.remove();
								continue;
							}
							// 下级区域有记录时以其类型和占用车位为准
							if (subAreaPresenceRecordsMap != null) {
								// The data is copied onto the same record object that was appended
								// to existMutiCarEnterRecords, so the caller sees the changed type
								// and occupied space.
								CarparkPresenceRecord r1 = subAreaPresenceRecordsMap.get(r.getEnter_plate());
								if (r1 != null) {
									r.setPassport_type_no(r1.getPassport_type_no());
									r.setPassport_type_name(r1.getPassport_type_name());
									r.setPass_type(r1.getPass_type());
									r.setOccupy_space_reg_no(r1.getOccupy_space_reg_no());
								}
							}
							// Round 1 for the top area: pairs by occupied space plate, skipping
							// records without one and pass-type-0 records.
							if (r.getOccupy_space_reg_no() == null || r.getOccupy_space_reg_no().length() <= 0) {
								continue;
							}
							CarparkPassportType pt = passportTypeMap.get(r.getPassport_type_no());
							if (pt == null || pt.getPass_type() == 0) {
								continue;
							}
							// No area check here, unlike the non-top rounds; a space bound to any
							// area can be paired.
							for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
									.iterator(); it.hasNext();) {
								KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
								if (!e.getValue().getRegister_plate().equals(r.getOccupy_space_reg_no())) {
									continue;
								}
								it.remove();
								itlist.remove();
								if (takeFixedRecord == null) {
									takeFixedRecord = r;
								}
								break;
							}
						}
					}
					// Round 2 pairs on plate and type number together, without checking the pass
					// type.
					if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
						for (Iterator<CarparkPresenceRecord> it1 = passAreaPresenceRecords.iterator(); it1.hasNext();) {
							CarparkPresenceRecord r = it1.next();
							for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
									.iterator(); it.hasNext();) {
								KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
								if (!e.getValue().getRegister_plate().equals(r.getEnter_plate())) {
									continue;
								}
								if (!e.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
									continue;
								}
								it.remove();
								it1.remove();
								if (takeFixedRecord == null) {
									takeFixedRecord = r;
								}
								break;
							}
							if (fixedlist.isEmpty()) {
								break;
							}
						}
					}
					// Round 3 pairs on type number alone for fixed-type records.
					if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
						for (Iterator<CarparkPresenceRecord> it1 = passAreaPresenceRecords.iterator(); it1.hasNext();) {
							CarparkPresenceRecord r = it1.next();
							CarparkPassportType pt = ServiceUtil.getServiceContext().getDBConfigCache()
									.getPassportTypeMap().get(r.getPassport_type_no());
							if (pt == null || pt.getPass_type() == 0) {
								continue;
							}
							for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
									.iterator(); it.hasNext();) {
								KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
								if (!e.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
									continue;
								}
								it.remove();
								it1.remove();
								if (takeFixedRecord == null) {
									takeFixedRecord = r;
								}
								break;
							}
							if (fixedlist.isEmpty()) {
								break;
							}
						}
					}
					// Round 4 gives each remaining car the head of the sorted fixed list. In mode
					// "2" pass-type-0 cars are skipped and keep no space.
					if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
						for (Iterator<CarparkPresenceRecord> it1 = passAreaPresenceRecords.iterator(); it1.hasNext();) {
							CarparkPresenceRecord r = it1.next();
							if ("2".equals(ONESPACE_MUTICARS_VALUE)) {
								CarparkPassportType pt = ServiceUtil.getServiceContext().getDBConfigCache()
										.getPassportTypeMap().get(r.getPassport_type_no());
								if (pt.getPass_type() == 0) {
									continue;
								}
								// 其余情况随意挑一个车位
								fixedlist.poll();
								it1.remove();
							} else {
								// 其余情况随意挑一个车位
								fixedlist.poll();
								it1.remove();
							}
							if (fixedlist.isEmpty()) {
								break;
							}
						}
					}
					// Some fixed space is left after every car inside has taken one, so the
					// current car gets a fixed space.
					if (!fixedlist.isEmpty()) {
						// The head is the best space by sort order; samePlateEn is the current
						// plate's own fixed passport if it is still free.
						KeyValueEntry<CarparkPassportType, CarparkPassport> firstEn = fixedlist.peek();
						KeyValueEntry<CarparkPassportType, CarparkPassport> samePlateEn = null;
						for (KeyValueEntry<CarparkPassportType, CarparkPassport> e : fixedlist) {
							if (e.getValue().getRegister_plate().equals(passport.getRegister_plate())) {
								samePlateEn = e;
								break;
							}
						}
						KeyValueEntry<CarparkPassportType, CarparkPassport> returnEn = firstEn;
						// 优先本车车位,本车车位区域不符且首个车位区域相符时用首个车位
						if (samePlateEn != null && samePlateEn != firstEn) {
							// Own space wins when it is in the pass area or unrestricted, and also
							// when the head space is neither. Example with pass area A: own space
							// bound to B, head bound to A gives the head; both bound to B gives
							// the own space.
							String areaNo = passportTypeAreaMap.get(samePlateEn.getKey().getPassport_type_no());
							if (areaNo != null
									&& (areaNo.equals(passArea.getArea_no()) || Constants.NO_STR.equals(areaNo))) {
								returnEn = samePlateEn;
							} else {
								areaNo = passportTypeAreaMap.get(firstEn.getKey().getPassport_type_no());
								if (areaNo == null || (!areaNo.equals(passArea.getArea_no())
										&& !Constants.NO_STR.equals(areaNo))) {
									returnEn = samePlateEn;
								}
							}
						}
						// The clone keeps the incoming passport's identity and takes the chosen
						// entry's dates, type number and plate as its space plate.
						CarparkPassport newPassporrt = passport.clone();
						newPassporrt.setStart_date(returnEn.getValue().getStart_date());
						newPassporrt.setStop_date(returnEn.getValue().getStop_date());
						newPassporrt.setValid_date(returnEn.getValue().getValid_date());
						newPassporrt.setDeadline(returnEn.getValue().getDeadline());
						newPassporrt.setPassport_type_no(returnEn.getKey().getPassport_type_no());
						newPassporrt.setSpace_reg_no(returnEn.getValue().getRegister_plate());
						return new KeyValueEntry<CarparkPassportType, CarparkPassport>(returnEn.getKey(), newPassporrt);
					} else {
						// Every fixed space is held by another car, so the current car falls back
						// to a pass-type-0 entry, or null if there is none.
						if (templist.isEmpty()) {
							return null;
						}
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = templist
								.iterator(); iterator.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> e = iterator.next();
							if (e.getValue().getRegister_plate().equals(passport.getRegister_plate())) {
								// Own pass-type-0 entry: the loaded passport itself is marked with
								// its own plate as space and returned without cloning, and
								// takeRecordInfo is left unset.
								e.getValue().setSpace_reg_no(e.getValue().getRegister_plate());
								return e;
							}
						}
						// Otherwise the first pass-type-0 entry's dates and type are lent to a
						// clone of the incoming passport.
						KeyValueEntry<CarparkPassportType, CarparkPassport> en = templist.poll();
						CarparkPassport newPassporrt = passport.clone();
						newPassporrt.setStart_date(en.getValue().getStart_date());
						newPassporrt.setStop_date(en.getValue().getStop_date());
						newPassporrt.setValid_date(en.getValue().getValid_date());
						newPassporrt.setDeadline(en.getValue().getDeadline());
						newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
						newPassporrt.setSpace_reg_no(en.getValue().getRegister_plate());
						// Reports the first car found holding a fixed space only on this
						// borrowed-entry path.
						if (takeRecordInfo != null && takeFixedRecord != null) {
							takeRecordInfo.set(takeFixedRecord);
						}
						return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(), newPassporrt);
					}
				}
				// 非顶层区域:排除本车,按占用车位匹配
				if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
					// Non-top area, round 1: same-level cars are paired by occupied space within a
					// compatible area; the current car's record is removed first.
					for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords.iterator(); itlist
							.hasNext();) {
						CarparkPresenceRecord r = itlist.next();
						// Removed only in this round; if the round is skipped because either list
						// is empty, the later rounds are skipped as well.
						if (r.getEnter_plate().equals(passport.getRegister_plate())) {
							itlist.remove();
							continue;
						}
						// Records without an occupied space, and pass-type-0 records, wait for
						// later rounds.
						if (r.getOccupy_space_reg_no() == null || r.getOccupy_space_reg_no().length() <= 0) {
							continue;
						}
						CarparkPassportType pt = passportTypeMap.get(r.getPassport_type_no());
						if (pt == null || pt.getPass_type() == 0) {
							continue;
						}
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
								.iterator(); it.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
							if (!e.getValue().getRegister_plate().equals(r.getOccupy_space_reg_no())) {
								continue;
							}
							// Compatible means the space's type is unrestricted or bound to the
							// record's own area; for example a space bound to B cannot be paired
							// with a car recorded in C.
							String areaNo = passportTypeAreaMap.get(e.getKey().getPassport_type_no());
							if (areaNo == null) {
								continue;
							}
							if (!(areaNo.equals(Constants.NO_STR) || areaNo.equals(r.getArea_no()))) {
								continue;
							}
							it.remove();
							itlist.remove();
							// The parent-level record of a paired car is dropped so the parent
							// preference below ignores it.
							if (parentAreaPresenceRecordsMap != null) {
								parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
							}
							if (takeFixedRecord == null) {
								takeFixedRecord = r;
							}
							break;
						}
					}
				}
				// 按车牌和类型匹配
				if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
					// Round 2 pairs on plate and type number together, still inside compatible
					// areas.
					for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords.iterator(); itlist
							.hasNext();) {
						CarparkPresenceRecord r = itlist.next();
						CarparkPassportType pt = passportTypeMap.get(r.getPassport_type_no());
						if (pt == null || pt.getPass_type() == 0) {
							continue;
						}
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
								.iterator(); it.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
							if (!e.getValue().getRegister_plate().equals(r.getEnter_plate())) {
								continue;
							}
							if (!e.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
								continue;
							}
							String areaNo = passportTypeAreaMap.get(e.getKey().getPassport_type_no());
							if (areaNo == null) {
								continue;
							}
							if (!(areaNo.equals(Constants.NO_STR) || areaNo.equals(r.getArea_no()))) {
								continue;
							}
							it.remove();
							itlist.remove();
							if (parentAreaPresenceRecordsMap != null) {
								parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
							}
							if (takeFixedRecord == null) {
								takeFixedRecord = r;
							}
							break;
						}
						if (fixedlist.isEmpty()) {
							break;
						}
					}
				}
				// 按类型匹配
				if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
					// Round 3 pairs on type number alone in compatible areas.
					for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords.iterator(); itlist
							.hasNext();) {
						CarparkPresenceRecord r = itlist.next();
						CarparkPassportType pt = passportTypeMap.get(r.getPassport_type_no());
						if (pt == null || pt.getPass_type() == 0) {
							continue;
						}
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
								.iterator(); it.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
							if (!e.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
								continue;
							}
							String areaNo = passportTypeAreaMap.get(e.getKey().getPassport_type_no());
							if (areaNo == null) {
								continue;
							}
							if (!(areaNo.equals(Constants.NO_STR) || areaNo.equals(r.getArea_no()))) {
								continue;
							}
							it.remove();
							itlist.remove();
							if (parentAreaPresenceRecordsMap != null) {
								parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
							}
							if (takeFixedRecord == null) {
								takeFixedRecord = r;
							}
							break;
						}
						if (fixedlist.isEmpty()) {
							break;
						}
					}
				}
				// 占用任一区域相符的车位
				if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
					// Round 4 gives each remaining car, of any pass type, the first space
					// compatible with its area.
					for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords.iterator(); itlist
							.hasNext();) {
						CarparkPresenceRecord r = itlist.next();
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it1 = fixedlist
								.iterator(); it1.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> space = it1.next();
							String areaNo = passportTypeAreaMap.get(space.getKey().getPassport_type_no());
							if (areaNo == null) {
								continue;
							}
							if (!(areaNo.equals(Constants.NO_STR) || areaNo.equals(r.getArea_no()))) {
								continue;
							}
							it1.remove();
							itlist.remove();
							if (takeFixedRecord == null) {
								takeFixedRecord = r;
							}
							if (parentAreaPresenceRecordsMap != null) {
								parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
							}
							break;
						}
						if (fixedlist.isEmpty()) {
							break;
						}
					}
				}
				// 不限区域,按占用车位匹配
				if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
					// The next three rounds repeat occupied-space, plate-and-type and type
					// matching without the area check, for cars whose compatible spaces ran out.
					for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords.iterator(); itlist
							.hasNext();) {
						CarparkPresenceRecord r = itlist.next();
						if (r.getOccupy_space_reg_no() == null || r.getOccupy_space_reg_no().length() <= 0) {
							continue;
						}
						CarparkPassportType pt = passportTypeMap.get(r.getPassport_type_no());
						if (pt == null || pt.getPass_type() == 0) {
							continue;
						}
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
								.iterator(); it.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
							if (!e.getValue().getRegister_plate().equals(r.getOccupy_space_reg_no())) {
								continue;
							}
							it.remove();
							itlist.remove();
							if (parentAreaPresenceRecordsMap != null) {
								parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
							}
							if (takeFixedRecord == null) {
								takeFixedRecord = r;
							}
							break;
						}
						if (fixedlist.isEmpty()) {
							break;
						}
					}
				}
				// 不限区域,按车牌和类型匹配
				if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
					for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords.iterator(); itlist
							.hasNext();) {
						CarparkPresenceRecord r = itlist.next();
						CarparkPassportType pt = passportTypeMap.get(r.getPassport_type_no());
						if (pt == null || pt.getPass_type() == 0) {
							continue;
						}
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
								.iterator(); it.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
							if (!e.getValue().getRegister_plate().equals(r.getEnter_plate())) {
								continue;
							}
							if (!e.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
								continue;
							}
							it.remove();
							itlist.remove();
							if (takeFixedRecord == null) {
								takeFixedRecord = r;
							}
							if (parentAreaPresenceRecordsMap != null) {
								parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
							}
							break;
						}
						if (fixedlist.isEmpty()) {
							break;
						}
					}
				}
				// 不限区域,按类型匹配
				if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
					for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords.iterator(); itlist
							.hasNext();) {
						CarparkPresenceRecord r = itlist.next();
						CarparkPassportType pt = passportTypeMap.get(r.getPassport_type_no());
						if (pt == null || pt.getPass_type() == 0) {
							continue;
						}
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
								.iterator(); it.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
							if (!e.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
								continue;
							}
							it.remove();
							itlist.remove();
							if (takeFixedRecord == null) {
								takeFixedRecord = r;
							}
							if (parentAreaPresenceRecordsMap != null) {
								parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
							}
							break;
						}
						if (fixedlist.isEmpty()) {
							break;
						}
					}
				}
				// 其余的车按顺序占用车位
				if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
					// Last round: each car still unpaired takes the head of fixedlist in
					// enter_time order until no space is left.
					for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords.iterator(); itlist
							.hasNext();) {
						CarparkPresenceRecord r = itlist.next();
						itlist.remove();
						fixedlist.poll();
						if (takeFixedRecord == null) {
							takeFixedRecord = r;
						}
						if (parentAreaPresenceRecordsMap != null) {
							parentAreaPresenceRecordsMap.remove(r.getEnter_plate());
						}
						if (fixedlist.isEmpty()) {
							break;
						}
					}
				}
				// A space is left for the current car; the own-plate versus head choice works as
				// in the top-area block.
				if (!fixedlist.isEmpty()) {
					KeyValueEntry<CarparkPassportType, CarparkPassport> firstEn = fixedlist.peek();
					KeyValueEntry<CarparkPassportType, CarparkPassport> samePlateEn = null;
					for (KeyValueEntry<CarparkPassportType, CarparkPassport> e : fixedlist) {
						if (e.getValue().getRegister_plate().equals(passport.getRegister_plate())) {
							samePlateEn = e;
							break;
						}
					}
					KeyValueEntry<CarparkPassportType, CarparkPassport> returnEn = firstEn;
					// 优先本车车位,本车车位区域不符且首个车位区域相符时用首个车位
					if (samePlateEn != null && samePlateEn != firstEn) {
						String areaNo = passportTypeAreaMap.get(samePlateEn.getKey().getPassport_type_no());
						if (areaNo != null
								&& (areaNo.equals(passArea.getArea_no()) || Constants.NO_STR.equals(areaNo))) {
							returnEn = samePlateEn;
						} else {
							areaNo = passportTypeAreaMap.get(firstEn.getKey().getPassport_type_no());
							if (areaNo == null || (!areaNo.equals(passArea.getArea_no())
									&& !Constants.NO_STR.equals(areaNo))) {
								returnEn = samePlateEn;
							}
						}
					}
					// 本车在上级区域有固定类型记录时,优先沿用其占用车位或同类型车位
					if (parentAreaPresenceRecordsMap != null) {
						// Applies only when the current plate also has a level-1 record of a fixed
						// pass type that no matching round removed.
						CarparkPresenceRecord r = parentAreaPresenceRecordsMap.get(passport.getRegister_plate());
						if (r != null && r.getPass_type() != null && r.getPass_type() != 0) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> fixSpace0 = null;
							KeyValueEntry<CarparkPassportType, CarparkPassport> fixSpace1 = null;
							// fixSpace0 is the last free space equal to the parent record's
							// occupied space; fixSpace1 is the last free space of the parent
							// record's type.
							for (KeyValueEntry<CarparkPassportType, CarparkPassport> e : fixedlist) {
								if (r.getOccupy_space_reg_no() != null && r.getOccupy_space_reg_no().length() > 0
										&& r.getOccupy_space_reg_no().equals(e.getValue().getRegister_plate())) {
									fixSpace0 = e;
								}
								if (e.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
									fixSpace1 = e;
								}
							}
							boolean find = false;
							// The parent's occupied space is preferred when it lies in the pass
							// area or is unrestricted; a null area fails both tests.
							if (fixSpace0 != null && fixSpace0 != returnEn) {
								String areaNo = passportTypeAreaMap.get(fixSpace0.getKey().getPassport_type_no());
								if ((areaNo != null && areaNo.equals(passArea.getArea_no()))
										|| Constants.NO_STR.equals(areaNo)) {
									returnEn = fixSpace0;
									find = true;
								}
							}
							// The same-type space is used only when its type differs from the
							// current choice and its area fits; otherwise the earlier choice
							// stays.
							if (!find && fixSpace1 != null && fixSpace1 != returnEn && fixSpace1 != fixSpace0) {
								if (!fixSpace1.getKey().getPassport_type_no()
										.equals(returnEn.getKey().getPassport_type_no())) {
									String areaNo = passportTypeAreaMap.get(fixSpace1.getKey().getPassport_type_no());
									if ((areaNo != null && areaNo.equals(passArea.getArea_no()))
											|| Constants.NO_STR.equals(areaNo)) {
										returnEn = fixSpace1;
									}
								}
							}
						}
					}
					// Cloned before the takeRecordInfo step so the returned passport reflects the
					// final returnEn.
					CarparkPassport newPassport = passport.clone();
					newPassport.setStart_date(returnEn.getValue().getStart_date());
					newPassport.setStop_date(returnEn.getValue().getStop_date());
					newPassport.setValid_date(returnEn.getValue().getValid_date());
					newPassport.setDeadline(returnEn.getValue().getDeadline());
					newPassport.setPassport_type_no(returnEn.getKey().getPassport_type_no());
					newPassport.setSpace_reg_no(returnEn.getValue().getRegister_plate());
					// When the parent-level record carries a different fixed type than the chosen
					// space, another parent-level car is reported through takeRecordInfo.
					if (parentAreaPresenceRecordsMap != null) {
						CarparkPresenceRecord r = parentAreaPresenceRecordsMap.get(passport.getRegister_plate());
						if (r != null && !r.getPassport_type_no().equals(returnEn.getKey().getPassport_type_no())) {
							boolean check = false;
							CarparkPassportType pt = passportTypeMap.get(r.getPassport_type_no());
							if (pt != null && pt.getPass_type() != 0) {
								check = true;
							}
							if (check) {
								CarparkPresenceRecord rzx1 = null;// 占用该车位的其他车辆记录
								CarparkPresenceRecord rzx2 = null;// 同类型的其他车辆记录
								// rzx1 is the last other parent record that occupies the chosen
								// space, rzx2 the first other parent record of the chosen type;
								// the loop ends once both are set.
								for (CarparkPresenceRecord r1 : parentAreaPresenceRecordsMap.values()) {
									if (r1.getEnter_plate().equals(passport.getRegister_plate())) {
										continue;
									}
									if (r1.getOccupy_space_reg_no() != null && r1.getOccupy_space_reg_no()
											.equals(returnEn.getValue().getRegister_plate())) {
										rzx1 = r1;
									} else if (rzx2 == null && r1.getPassport_type_no()
											.equals(returnEn.getKey().getPassport_type_no())) {
										rzx2 = r1;
									}
									if (rzx1 != null && rzx2 != null) {
										break;
									}
								}
								// The car occupying the chosen space is reported before one that
								// merely shares its type.
								if (rzx1 != null) {
									takeRecordInfo.set(rzx1);
								} else if (rzx2 != null) {
									takeRecordInfo.set(rzx2);
								}
							}
						}
					}
					return new KeyValueEntry<CarparkPassportType, CarparkPassport>(returnEn.getKey(), newPassport);
				}
				// Non-top fallback when no fixed space is left: null without pass-type-0 entries,
				// otherwise the same own-entry or first-entry choice as the top-area block.
				if (templist.isEmpty()) {
					return null;
				}
				for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = templist
						.iterator(); iterator.hasNext();) {
					KeyValueEntry<CarparkPassportType, CarparkPassport> e = iterator.next();
					if (e.getValue().getRegister_plate().equals(passport.getRegister_plate())) {
						e.getValue().setSpace_reg_no(e.getValue().getRegister_plate());
						return e;
					}
				}
				// Unlike the top-area fallback, no space plate is set on this clone.
				KeyValueEntry<CarparkPassportType, CarparkPassport> en = templist.poll();
				CarparkPassport newPassporrt = passport.clone();
				newPassporrt.setStart_date(en.getValue().getStart_date());
				newPassporrt.setStop_date(en.getValue().getStop_date());
				newPassporrt.setValid_date(en.getValue().getValid_date());
				newPassporrt.setDeadline(en.getValue().getDeadline());
				newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
				// As in the top-area fallback, the first car paired with a fixed space is reported
				// only when an entry is borrowed.
				if (takeRecordInfo != null && takeFixedRecord != null) {
					takeRecordInfo.set(takeFixedRecord);
				}
				return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(), newPassporrt);
			} else {
				// 出场,顶层区域:按进场顺序,前面的车占用固定车位
				if (!"2".equals(ONESPACE_MUTICARS_VALUE) && passArea.getArea_level() == 1) {
					// Exit from a top area outside mode "2": cars inside hold fixed spaces by
					// arrival order, and this block returns in every case.
					if (!passAreaPresenceRecords.isEmpty()) {
						CarparkPresenceRecord enterRecord = null;
						// The earliest arrivals, at most one per fixed space: with two spaces and
						// cars A, B and C inside in that order, A and B are fixed and C is not.
						List<CarparkPresenceRecord> fixedRecordList = new LinkedList<>();
						// fixedlist does not change in this loop, so the bound is the number of
						// fixed spaces.
						for (int i = 0; i < fixedlist.size(); i++) {
							CarparkPresenceRecord r = passAreaPresenceRecords.poll();
							if (r != null) {
								fixedRecordList.add(r);
								if (r.getEnter_plate().equals(passport.getRegister_plate())) {
									enterRecord = r;
								}
							}
							if (r == null || passAreaPresenceRecords.isEmpty()) {
								break;
							}
						}
						// 本车不在其中时在其余车中查找
						boolean asFixedExit = false;
						// When the current car is not among the earliest arrivals it is looked up
						// among the remaining cars; asFixedExit then stays false.
						if (enterRecord == null) {
							for (CarparkPresenceRecord r : passAreaPresenceRecords) {
								if (r.getEnter_plate().equals(passport.getRegister_plate())) {
									enterRecord = r;
									break;
								}
							}
						} else {
							asFixedExit = true;
						}
						if (enterRecord != null) {
							// 本车占用固定车位
							if (asFixedExit) {
								// 下一辆在场车作为接替记录,非临时类型时改用临时车位
								if (!passAreaPresenceRecords.isEmpty()) {
									// The earliest car still waiting takes over the space: a
									// pass-type-0 car is reported as it is, any other car is
									// rewritten with the first pass-type-0 entry and that entry's
									// plate.
									CarparkPresenceRecord r = passAreaPresenceRecords.peek();
									CarparkPassportType enterpt = passportTypeMap.get(r.getPassport_type_no());
									if (enterpt != null && enterpt.getPass_type() == 0) {
										takeRecordInfo.set(r);
									} else if (!templist.isEmpty()) {
										// The record rewritten here is the same object the caller
										// received in existMutiCarEnterRecords.
										KeyValueEntry<CarparkPassportType, CarparkPassport> en = templist.poll();
										r.setPassport_type_no(en.getKey().getPassport_type_no());
										r.setPassport_type_name(en.getKey().getPassport_type_name());
										r.setPass_type(en.getKey().getPass_type());
										r.setOccupy_space_reg_no(en.getValue().getRegister_plate());
										takeRecordInfo.set(r);
									}
								}
								// 本车为固定类型时优先沿用原车位
								CarparkPassportType enterPt = passportTypeMap.get(enterRecord.getPassport_type_no());
								// A leaving car with a fixed type first gets back the space it
								// occupies, then any space with its own plate and type.
								if (enterPt != null && enterPt.getPass_type() != 0) {
									if (enterRecord.getOccupy_space_reg_no() != null
											&& enterRecord.getOccupy_space_reg_no().length() > 0) {
										for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
												.iterator(); it.hasNext();) {
											KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
											if (!e.getValue().getRegister_plate()
													.equals(enterRecord.getOccupy_space_reg_no())) {
												continue;
											}
											CarparkPassport newPassporrt = passport.clone();
											newPassporrt.setStart_date(e.getValue().getStart_date());
											newPassporrt.setStop_date(e.getValue().getStop_date());
											newPassporrt.setValid_date(e.getValue().getValid_date());
											newPassporrt.setDeadline(e.getValue().getDeadline());
											newPassporrt
													.setPassport_type_no(e.getKey().getPassport_type_no());
											newPassporrt.setSpace_reg_no(e.getValue().getRegister_plate());
											return new KeyValueEntry<CarparkPassportType, CarparkPassport>(e.getKey(),
													newPassporrt);
										}
									}
									for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
											.iterator(); it.hasNext();) {
										KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
										if (e.getValue().getRegister_plate().equals(enterRecord.getEnter_plate())
												&& e.getKey().getPassport_type_no()
												.equals(enterRecord.getPassport_type_no())) {
											CarparkPassport newPassporrt = passport.clone();
											newPassporrt.setStart_date(e.getValue().getStart_date());
											newPassporrt.setStop_date(e.getValue().getStop_date());
											newPassporrt.setValid_date(e.getValue().getValid_date());
											newPassporrt.setDeadline(e.getValue().getDeadline());
											newPassporrt
													.setPassport_type_no(e.getKey().getPassport_type_no());
											newPassporrt.setSpace_reg_no(e.getValue().getRegister_plate());
											return new KeyValueEntry<CarparkPassportType, CarparkPassport>(e.getKey(),
													newPassporrt);
										}
									}
								}
								// 其他车按占用车位匹配
								if (fixedRecordList.size() > 1) {
									// Otherwise other fixed-type cars among the earliest arrivals
									// are paired first by occupied space, then by plate and type,
									// removing both sides.
									for (Iterator<CarparkPresenceRecord> it1 = fixedRecordList.iterator(); it1
											.hasNext();) {
										CarparkPresenceRecord r = it1.next();
										if (r.getEnter_plate().equals(passport.getRegister_plate())) {
											continue;
										}
										if (r.getOccupy_space_reg_no() == null
												|| r.getOccupy_space_reg_no().length() <= 0) {
											continue;
										}
										CarparkPassportType pt1 = passportTypeMap.get(r.getPassport_type_no());
										if (pt1 == null || pt1.getPass_type() == 0) {
											continue;
										}
										for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
												.iterator(); it.hasNext();) {
											KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
											if (!r.getOccupy_space_reg_no()
													.equals(e.getValue().getRegister_plate())) {
												continue;
											}
											it1.remove();
											it.remove();
											break;
										}
									}
								}
								// 其他车按车牌和类型匹配
								if (fixedRecordList.size() > 1) {
									for (Iterator<CarparkPresenceRecord> it1 = fixedRecordList.iterator(); it1
											.hasNext();) {
										CarparkPresenceRecord r = it1.next();
										if (r.getEnter_plate().equals(passport.getRegister_plate())) {
											continue;
										}
										CarparkPassportType pt1 = passportTypeMap.get(r.getPassport_type_no());
										if (pt1 == null || pt1.getPass_type() == 0) {
											continue;
										}
										for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
												.iterator(); it.hasNext();) {
											KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
											if (!e.getValue().getRegister_plate().equals(r.getEnter_plate())) {
												continue;
											}
											if (!e.getKey().getPassport_type_no()
													.equals(r.getPassport_type_no())) {
												continue;
											}
											it1.remove();
											it.remove();
											break;
										}
									}
								}
								// 按顺序分配剩余车位
								for (Iterator<CarparkPresenceRecord> it1 = fixedRecordList.iterator(); it1
										.hasNext();) {
									// Remaining arrivals take the remaining spaces in order; the
									// space polled on the current car's turn is the one returned.
									CarparkPresenceRecord r = it1.next();
									KeyValueEntry<CarparkPassportType, CarparkPassport> en = fixedlist.poll();
									if (r.getEnter_plate().equals(enterRecord.getEnter_plate())) {
										CarparkPassport newPassporrt = passport.clone();
										newPassporrt.setStart_date(en.getValue().getStart_date());
										newPassporrt.setStop_date(en.getValue().getStop_date());
										newPassporrt.setValid_date(en.getValue().getValid_date());
										newPassporrt.setDeadline(en.getValue().getDeadline());
										newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
										newPassporrt.setSpace_reg_no(en.getValue().getRegister_plate());
										return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(),
												newPassporrt);
									}
								}
								// Reached when the loop ends without the current car's turn.
								return null;
							}
							// 本车未占用固定车位时使用临时车位
							if (isFixtFinded && !templist.isEmpty()) {
								// A car that is not among the earliest arrivals but owns a fixed
								// passport leaves on the first pass-type-0 entry; otherwise null
								// follows.
								KeyValueEntry<CarparkPassportType, CarparkPassport> en = templist.poll();
								CarparkPassport newPassporrt = passport.clone();
								newPassporrt.setStart_date(en.getValue().getStart_date());
								newPassporrt.setStop_date(en.getValue().getStop_date());
								newPassporrt.setValid_date(en.getValue().getValid_date());
								newPassporrt.setDeadline(en.getValue().getDeadline());
								newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
								newPassporrt.setSpace_reg_no(en.getValue().getRegister_plate());
								return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(),
										newPassporrt);
							}
						}
					}
					return null;
				}
				// 出场:本车占用固定车位时沿用该车位,否则按类型匹配
				if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
					// Exit from a non-top area, or in mode "2": other cars holding occupied spaces
					// are paired first, and the current car's record decides below.
					for (Iterator<CarparkPresenceRecord> it1 = passAreaPresenceRecords.iterator(); it1
							.hasNext();) {
						CarparkPresenceRecord r = it1.next();
						// The current car keeps its occupied fixed space if that space is still
						// free; if its recorded type equals the incoming type there is nothing to
						// change and null is returned.
						if (r.getEnter_plate().equals(passport.getRegister_plate())) {
							// 本车占用的固定车位
							if (r.getOccupy_space_reg_no() != null && r.getOccupy_space_reg_no().length() > 0) {
								CarparkPassportType pt = passportTypeMap.get(r.getPassport_type_no());
								if (pt != null && pt.getPass_type() != 0) {
									for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
											.iterator(); it.hasNext();) {
										KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
										if (!e.getValue().getRegister_plate()
												.equals(r.getOccupy_space_reg_no())) {
											continue;
										}
										CarparkPassport newPassporrt = passport.clone();
										newPassporrt.setStart_date(e.getValue().getStart_date());
										newPassporrt.setStop_date(e.getValue().getStop_date());
										newPassporrt.setValid_date(e.getValue().getValid_date());
										newPassporrt.setDeadline(e.getValue().getDeadline());
										newPassporrt.setPassport_type_no(e.getKey().getPassport_type_no());
										newPassporrt.setSpace_reg_no(e.getValue().getRegister_plate());
										return new KeyValueEntry<CarparkPassportType, CarparkPassport>(e.getKey(),
												newPassporrt);
									}
								}
							}
							if (r.getPassport_type_no().equals(passportType.getPassport_type_no())) {
								return null;
							}
							continue;
						}
						// Other fixed-type cars with an occupied space claim that space so the
						// current car cannot be given it.
						if (r.getOccupy_space_reg_no() != null && r.getOccupy_space_reg_no().length() > 0) {
							CarparkPassportType pt = passportTypeMap.get(r.getPassport_type_no());
							if (pt == null || pt.getPass_type() == 0) {
								continue;
							}
							for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
									.iterator(); it.hasNext();) {
								KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
								if (!e.getValue().getRegister_plate().equals(r.getOccupy_space_reg_no())) {
									continue;
								}
								it.remove();
								it1.remove();
								break;
							}
						}
					}
					// Then other cars claim spaces matching their own plate and type.
					if (!passAreaPresenceRecords.isEmpty() && !fixedlist.isEmpty()) {
						for (Iterator<CarparkPresenceRecord> it1 = passAreaPresenceRecords.iterator(); it1
								.hasNext();) {
							CarparkPresenceRecord r = it1.next();
							if (r.getEnter_plate().equals(passport.getRegister_plate())) {
								continue;
							}
							for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
									.iterator(); it.hasNext();) {
								KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
								if (!e.getValue().getRegister_plate().equals(r.getEnter_plate())) {
									continue;
								}
								if (!e.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
									continue;
								}
								it.remove();
								it1.remove();
								break;
							}
							if (fixedlist.isEmpty()) {
								break;
							}
						}
					}
					// The current car's recorded type differs from the incoming one, so its
					// recorded type is looked up among free fixed spaces, then pass-type-0
					// entries, then all fixed entries in fixedlist1.
					for (Iterator<CarparkPresenceRecord> itlist = passAreaPresenceRecords.iterator(); itlist
							.hasNext();) {
						CarparkPresenceRecord r = itlist.next();
						if (!r.getEnter_plate().equals(passport.getRegister_plate())) {
							continue;
						}
						// A missing or matching recorded type leaves nothing to switch to, so the
						// loop stops and the method returns null.
						if (r.getPassport_type_no() == null) {
							break;
						}
						if (r.getPassport_type_no().equals(passportType.getPassport_type_no())) {
							break;
						}
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = fixedlist
								.iterator(); iterator.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> en = iterator.next();
							if (!en.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
								continue;
							}
							CarparkPassport newPassporrt = passport.clone();
							newPassporrt.setStart_date(en.getValue().getStart_date());
							newPassporrt.setStop_date(en.getValue().getStop_date());
							newPassporrt.setValid_date(en.getValue().getValid_date());
							newPassporrt.setDeadline(en.getValue().getDeadline());
							newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
							newPassporrt.setSpace_reg_no(en.getValue().getRegister_plate());
							return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(), newPassporrt);
						}
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = templist
								.iterator(); iterator.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> en = iterator.next();
							if (!en.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
								continue;
							}
							CarparkPassport newPassporrt = passport.clone();
							newPassporrt.setStart_date(en.getValue().getStart_date());
							newPassporrt.setStop_date(en.getValue().getStop_date());
							newPassporrt.setValid_date(en.getValue().getValid_date());
							newPassporrt.setDeadline(en.getValue().getDeadline());
							newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
							newPassporrt.setSpace_reg_no(en.getValue().getRegister_plate());
							return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(), newPassporrt);
						}
						// fixedlist1 still holds spaces that other cars claimed above, so the
						// recorded type is found even when every space is taken.
						for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = fixedlist1
								.iterator(); iterator.hasNext();) {
							KeyValueEntry<CarparkPassportType, CarparkPassport> en = iterator.next();
							if (!en.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
								continue;
							}
							CarparkPassport newPassporrt = passport.clone();
							newPassporrt.setStart_date(en.getValue().getStart_date());
							newPassporrt.setStop_date(en.getValue().getStop_date());
							newPassporrt.setValid_date(en.getValue().getValid_date());
							newPassporrt.setDeadline(en.getValue().getDeadline());
							newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
							newPassporrt.setSpace_reg_no(en.getValue().getRegister_plate());
							return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(), newPassporrt);
						}
						return null;
					}
				}
			}
			// Reached when no rule gave a result, for example on exit when the current car has no
			// presence record in the pass area.
			return null;
		} catch (Exception ex) {
			// Logs the exception and returns null, the same result as a case with no multi-car
			// choice.
			ServiceLog.getLog().warn("处理子母车算法异常", ex);
			return null;
		}
	}

	/**
	 * 储值类型子母车的车位匹配
	 * 
	 * @param tempEntries  车主名下可多车使用的临时类型
	 * @param storeEntries 车主名下可多车使用的储值类型
	 */
	protected KeyValueEntry<CarparkPassportType, CarparkPassport> getPassportAndTypeByStorageMutiCar(
			CarparkPassport passport, CarparkPassportType passportType, int exitOrEnter, CarparkArea passArea,
			AtomicReference<CarparkPresenceRecord> takeRecordInfo, List<CarparkPresenceRecord> existMutiCarEnterRecords,
			LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> tempEntries,
			LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> storeEntries,
			CommonDaoService commonDaoService) {
		// fixedlist is the caller's storeEntries list itself, so the sort and removals below
		// change it; templist is tempEntries and may be polled.
		LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> templist = tempEntries;
		LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> fixedlist = storeEntries;
		// Unconsumed copy of the storage entries, taken before any removal, for the exit fallback.
		LinkedList<KeyValueEntry<CarparkPassportType, CarparkPassport>> fixedlist1 = new LinkedList<>();
		// Plate to passport number for both kinds of entry; its keys limit the presence query.
		Map<String, String> platesMap = new HashMap<>();
		// Only the keys matter: records of any other passport type are dropped in both directions.
		Map<String, Boolean> validPassportTypes = new HashMap<>();
		for (KeyValueEntry<CarparkPassportType, CarparkPassport> entry : tempEntries) {
			platesMap.put(entry.getValue().getRegister_plate(), entry.getValue().getPassport_no());
			validPassportTypes.put(entry.getKey().getPassport_type_no(), Boolean.TRUE);
		}
		for (KeyValueEntry<CarparkPassportType, CarparkPassport> entry : storeEntries) {
			platesMap.put(entry.getValue().getRegister_plate(), entry.getValue().getPassport_no());
			fixedlist1.add(entry);
			validPassportTypes.put(entry.getKey().getPassport_type_no(), Boolean.FALSE);
		}
		// Storage spaces are ordered only by passport number; there is no area tier here, unlike
		// the general algorithm.
		Collections.sort(fixedlist, new Comparator<KeyValueEntry<CarparkPassportType, CarparkPassport>>() {
			@Override
			public int compare(KeyValueEntry<CarparkPassportType, CarparkPassport> o1,
					KeyValueEntry<CarparkPassportType, CarparkPassport> o2) {
				return o1.getValue().getPassport_no().compareTo(o2.getValue().getPassport_no());
			}
		});
		// Presence query limited to the owner's plates in the pass area only, with a SQL condition
		// for cars still inside; the plate IN list is always added.
		SearchParam searchParam = new SearchParam();
		searchParam.addEQ("car_owner_no", passport.getCar_owner_no());
		searchParam.addINList("enter_plate", platesMap.keySet());
		searchParam.addEQ("medium_type", 6);
		searchParam.addEQ("area_no", passArea.getArea_no());
		searchParam.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
		searchParam.setWhereString("AND enter_time IS NOT NULL AND exit_time IS NULL");
		searchParam.setOrerbySql("enter_time");
		final List<CarparkPresenceRecord> prenseCarRecords = commonDaoService.selectList(searchParam,
				CarparkPresenceRecord.class, null);
		// The caller receives the records before cleanup, so they include the current car's own
		// record and records the cleanup drops.
		if (prenseCarRecords != null && !prenseCarRecords.isEmpty() && existMutiCarEnterRecords != null) {
			existMutiCarEnterRecords.addAll(prenseCarRecords);
		}
		// Entry: the current car gets a storage space only if more are free than other cars still
		// need.
		if (exitOrEnter == 0) {
			// 清理无效记录和本车记录
			if (prenseCarRecords != null && !prenseCarRecords.isEmpty()) {
				// Repeats in memory the checks the query already applies, drops types outside this
				// owner's lists, and removes the current car's record.
				for (Iterator<CarparkPresenceRecord> itlist = prenseCarRecords.iterator(); itlist.hasNext();) {
					CarparkPresenceRecord r = itlist.next();
					if (r.getEnter_plate() == null) {
						itlist.remove();
						continue;
					}
					if (r.getEnter_time() == null) {
						itlist.remove();
						continue;
					}
					if (r.getExit_time() != null) {
						itlist.remove();
						continue;
					}
					if (r.getPassport_type_no() == null || r.getPassport_type_no().length() == 0) {
						itlist.remove();
						continue;
					}
					if (!validPassportTypes.containsKey(r.getPassport_type_no())) {
						itlist.remove();
						continue;
					}
					if (r.getEnter_plate().equals(passport.getRegister_plate())) {
						itlist.remove();
					}
				}
			}
			// 清理占用固定车位的车
			int fixtedSpcase = 0;
			// First car matched to a storage entry; reported to the caller only when a pass-type-0
			// entry is lent below.
			CarparkPresenceRecord takeFixedRecord = null;
			if (prenseCarRecords != null && !prenseCarRecords.isEmpty()) {
				// Phase 1: each car inside claims the storage entry with its own plate and type;
				// both the entry and the record are removed.
				for (Iterator<CarparkPresenceRecord> it1 = prenseCarRecords.iterator(); it1.hasNext();) {
					CarparkPresenceRecord r = it1.next();
					for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
							.iterator(); it.hasNext();) {
						KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
						if (!e.getValue().getRegister_plate().equals(r.getEnter_plate())) {
							continue;
						}
						if (!e.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
							continue;
						}
						it.remove();
						it1.remove();
						if (takeFixedRecord == null) {
							takeFixedRecord = r;
						}
						break;
					}
				}
				// Phase 2: every remaining car of a non-zero pass type claims any storage entry of
				// its type; a car finding none adds one to fixtedSpcase, the count of spaces owed
				// to cars still unserved.
				for (CarparkPresenceRecord r : prenseCarRecords) {
					CarparkPassportType pt = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap()
							.get(r.getPassport_type_no());
					if (pt == null || pt.getPass_type() == 0) {
						continue;
					}
					boolean fi = false;
					for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> it = fixedlist
							.iterator(); it.hasNext();) {
						KeyValueEntry<CarparkPassportType, CarparkPassport> e = it.next();
						if (!e.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
							continue;
						}
						it.remove();
						fi = true;
						if (takeFixedRecord == null) {
							takeFixedRecord = r;
						}
						break;
					}
					if (!fi) {
						fixtedSpcase++;
					}
				}
			}
			// The current car gets a storage space only when free entries exceed the spaces owed.
			// Example: three entries left and one owed gives a space; one left and one owed does
			// not.
			if (fixedlist.size() > fixtedSpcase) {
				for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = fixedlist
						.iterator(); iterator.hasNext();) {
					KeyValueEntry<CarparkPassportType, CarparkPassport> e = iterator.next();
					if (e.getValue().getRegister_plate().equals(passport.getRegister_plate())) {
						// Own storage entry: returned as loaded, not cloned.
						return e;
					}
				}
				// The owed spaces are taken from the head, so with three entries and one owed the
				// clone uses the second entry.
				for (int i = 0; i < fixtedSpcase; i++) {
					fixedlist.poll();
				}
				KeyValueEntry<CarparkPassportType, CarparkPassport> en = fixedlist.poll();
				CarparkPassport newPassporrt = passport.clone();
				newPassporrt.setStart_date(en.getValue().getStart_date());
				newPassporrt.setStop_date(en.getValue().getStop_date());
				newPassporrt.setValid_date(en.getValue().getValid_date());
				newPassporrt.setDeadline(en.getValue().getDeadline());
				newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
				// Only here and in the other storage returns is the entry's balance copied onto
				// the clone.
				newPassporrt.setBalance(en.getValue().getBalance());// 保存车位账户余额
				return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(), newPassporrt);
			}
			// No storage space is free: own pass-type-0 entry first, else the first one; both
			// callers pass a non-empty templist, so poll returns an entry.
			for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = templist
					.iterator(); iterator.hasNext();) {
				KeyValueEntry<CarparkPassportType, CarparkPassport> e = iterator.next();
				if (e.getValue().getRegister_plate().equals(passport.getRegister_plate())) {
					return e;
				}
			}
			KeyValueEntry<CarparkPassportType, CarparkPassport> en = templist.poll();
			CarparkPassport newPassporrt = passport.clone();
			newPassporrt.setStart_date(en.getValue().getStart_date());
			newPassporrt.setStop_date(en.getValue().getStop_date());
			newPassporrt.setValid_date(en.getValue().getValid_date());
			newPassporrt.setDeadline(en.getValue().getDeadline());
			newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
			newPassporrt.setBalance(en.getValue().getBalance());// 保存车位账户余额
			// Reports the first car matched to a storage entry only when a pass-type-0 entry is
			// lent.
			if (takeRecordInfo != null && takeFixedRecord != null) {
				takeRecordInfo.set(takeFixedRecord);
			}
			return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(), newPassporrt);
		}
		// Exit: cleans the records as on entry but keeps the current car's record, and lets other
		// cars claim storage entries by plate and type.
		if (prenseCarRecords != null && !prenseCarRecords.isEmpty()) {
			out: for (Iterator<CarparkPresenceRecord> it1 = prenseCarRecords.iterator(); it1.hasNext();) {
				CarparkPresenceRecord r = it1.next();
				if (r.getEnter_plate() == null) {
					it1.remove();
					continue;
				}
				if (r.getEnter_time() == null) {
					it1.remove();
					continue;
				}
				if (r.getExit_time() != null) {
					it1.remove();
					continue;
				}
				if (r.getPassport_type_no() == null || r.getPassport_type_no().length() == 0) {
					it1.remove();
					continue;
				}
				if (!validPassportTypes.containsKey(r.getPassport_type_no())) {
					it1.remove();
					continue;
				}
				// If the current car's record type equals the incoming type there is nothing to
				// switch and the method returns null; otherwise the record stays for the lookup
				// below.
				if (r.getEnter_plate().equals(passport.getRegister_plate())) {
					if (r.getPassport_type_no().equals(passportType.getPassport_type_no())) {
						return null;
					}
					continue;
				}
				for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = fixedlist
						.iterator(); iterator.hasNext();) {
					KeyValueEntry<CarparkPassportType, CarparkPassport> en = iterator.next();
					if (!en.getValue().getRegister_plate().equals(r.getEnter_plate())) {
						continue;
					}
					if (!en.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
						continue;
					}
					iterator.remove();
					it1.remove();
					// A car that claims its entry is removed and the outer loop moves to the next
					// record.
					continue out;
				}
			}
			// For the current car's recorded type, the choice is a free storage entry first, then
			// a pass-type-0 entry, then any storage entry in fixedlist1; each result is a clone
			// carrying the entry's balance.
			for (CarparkPresenceRecord r : prenseCarRecords) {
				if (r.getEnter_plate().equals(passport.getRegister_plate())) {
					if (r.getPassport_type_no() == null) {
						break;
					}
					if (r.getPassport_type_no().equals(passportType.getPassport_type_no())) {
						break;
					}
					for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = fixedlist
							.iterator(); iterator.hasNext();) {
						KeyValueEntry<CarparkPassportType, CarparkPassport> en = iterator.next();
						if (!en.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
							continue;
						}
						CarparkPassport newPassporrt = passport.clone();
						newPassporrt.setStart_date(en.getValue().getStart_date());
						newPassporrt.setStop_date(en.getValue().getStop_date());
						newPassporrt.setValid_date(en.getValue().getValid_date());
						newPassporrt.setDeadline(en.getValue().getDeadline());
						newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
						newPassporrt.setBalance(en.getValue().getBalance());// 保存车位账户余额
						return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(), newPassporrt);
					}
					for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = templist
							.iterator(); iterator.hasNext();) {
						KeyValueEntry<CarparkPassportType, CarparkPassport> en = iterator.next();
						if (!en.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
							continue;
						}
						CarparkPassport newPassporrt = passport.clone();
						newPassporrt.setStart_date(en.getValue().getStart_date());
						newPassporrt.setStop_date(en.getValue().getStop_date());
						newPassporrt.setValid_date(en.getValue().getValid_date());
						newPassporrt.setDeadline(en.getValue().getDeadline());
						newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
						newPassporrt.setBalance(en.getValue().getBalance());// 保存车位账户余额
						return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(), newPassporrt);
					}
					for (Iterator<KeyValueEntry<CarparkPassportType, CarparkPassport>> iterator = fixedlist1
							.iterator(); iterator.hasNext();) {
						KeyValueEntry<CarparkPassportType, CarparkPassport> en = iterator.next();
						if (!en.getKey().getPassport_type_no().equals(r.getPassport_type_no())) {
							continue;
						}
						CarparkPassport newPassporrt = passport.clone();
						newPassporrt.setStart_date(en.getValue().getStart_date());
						newPassporrt.setStop_date(en.getValue().getStop_date());
						newPassporrt.setValid_date(en.getValue().getValid_date());
						newPassporrt.setDeadline(en.getValue().getDeadline());
						newPassporrt.setPassport_type_no(en.getKey().getPassport_type_no());
						newPassporrt.setBalance(en.getValue().getBalance());// 保存车位账户余额
						return new KeyValueEntry<CarparkPassportType, CarparkPassport>(en.getKey(), newPassporrt);
					}
					// No entry of the recorded type exists in any list.
					return null;
				}
			}
		}
		// Reached on exit when no record remains or the current car has no record.
		return null;
	}
}
