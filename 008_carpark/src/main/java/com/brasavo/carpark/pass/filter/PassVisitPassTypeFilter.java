/*
 * Decides, for a temporary car, whether the pass should count as a visitor pass. If so, it
 * switches the session's passport type, and the passport's type number, to a type whose pass_type
 * is 5. On entry it first looks for a usable visit authorisation for the plate in the entered
 * areas. If none is found and the entry area is a sub-area, it reuses the type from the car's
 * presence record in the parent area, or in any level-1 area. On exit it reuses the type from the
 * presence record of the exit area, its parent, or any level-1 area. Every path returns true, so
 * the filter's only effect is the session state it sets.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkVisitAuth;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 判断是否访客。
 *
 */
public class PassVisitPassTypeFilter implements PassFilter {
    @Override
    public boolean doFilter(PassSession session) throws Exception {
        // Clears the visit authorisation first, so a session that matches none below ends with
        // none set.
        session.setVisitCar(null);
        //手动放行，直接退出
        if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger() && "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())) {
            return true;
        }
        // A car with a passport from the database keeps its own type; only cars without one go on.
        if (session.getDatabasePassport() != null) {
            return true;
        }
        //非临时车直接退出
        if (session.getPassportType().getPass_type() != 0) {
            return true;
        }
        // A car with a known owner is not turned into a visitor.
        if (session.getCarOwner() != null) {
            return true;
        }
        String plateNo = session.getPassPlate();
        // Only plates of 3 to 15 characters are checked; a 2-character reading, for example,
        // returns before any database query.
        if (plateNo == null || plateNo.length() < 3 || plateNo.length() > 15) {
            return true;
        }
        // This map, keyed by passport type number, resolves the type of each authorisation or
        // presence record below; without it nothing can be resolved.
        Map<String, CarparkPassportType> tm = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
        if (tm == null || tm.isEmpty()) {
            return true;
        }
        // The "channelArea" attribute is dereferenced unchecked, so it must be in the session;
        // non-empty enter areas select the entry branch, otherwise the exit branch runs.
        ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
        if (channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {//入场
            List<CarparkArea> areaList = channelArea.getEnterAreas();
            CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext()
                    .getService(CommonDaoService.class);
            SearchParam sp = new SearchParam(daoService.getTableName(CarparkVisitAuth.class));
            sp.addEQ("plate_number", plateNo);
            // A single area uses an equality test; with several areas, each area number goes
            // through addIN.
            if (areaList.size() != 1) {
                for (CarparkArea area : areaList) {
                    sp.addIN("visit_area_no", area.getArea_no());
                }
            } else {
                sp.addEQ("visit_area_no", areaList.get(0).getArea_no());
            }
            // The authorisation must cover the pass time: visit_begin_time <= passTime <=
            // visit_end_time.
            Date passTime = (Date) session.getAttribute("passTime");
            sp.addLTE("visit_begin_time", passTime);
            sp.addGTE("visit_end_time", passTime);
            sp.addEQ("status", 1);//未放行，未使用
            // Keeps only authorisations whose pass count is still below the authorised count, that
            // is, ones with uses left.
            sp.setWhereString("AND pass_times<auth_times");
            // Sorting by begin time and then id makes the earliest-starting authorisation the
            // first one tried.
            sp.setOrder_by("visit_begin_time,id");
            // Reads only the first page of at most 20 rows and skips the count query, so rows
            // beyond the 20th are never examined.
            Pagination p = new Pagination();
            int fetchSize = 20;
            p.setRecordsCount(fetchSize);
            p.setGotoPage(1);
            p.setNeedQueryCount(false);
            p.setPageSize(fetchSize);
            List<CarparkVisitAuth> authList = daoService.selectList(sp, CarparkVisitAuth.class, p);
            if (authList != null && !authList.isEmpty()) {
                // The first authorisation whose type resolves and has pass_type 5 wins, for
                // example rows with pass_type 0, 5, 5 pick the second; it becomes the visit car
                // and its type replaces the session's.
                for (CarparkVisitAuth auth : authList) {
                    CarparkPassportType t = (CarparkPassportType) tm.get(auth.getPassport_type_no());
                    if (t != null && t.getPass_type() == 5) {
                        session.setVisitCar(auth);
                        session.setPassportType(t);
                        // The session must hold a passport here; its type number is kept in step
                        // with the session's new type.
                        session.getPassport().setPassport_type_no(t.getPassport_type_no());
                        return true;
                    }
                }
            }
            // Reached when no authorisation matched; only the first enter area is considered for
            // the fallback.
            CarparkArea enterArea = (CarparkArea) channelArea.getEnterAreas().get(0);
            // Only sub-areas, with level above 1, fall back to a presence record; a level-1 entry
            // ends with no change.
            if (enterArea.getArea_level() > 1) {
                if (enterArea.getParent_area_no() == null) {
                    return true;
                }
                //入场区域为二级区域
                Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session.getAttribute("areaPresenceRecordMap");
                if (areaPresenceRecordMap == null || areaPresenceRecordMap.isEmpty()) {
                    return true;
                }
                // Presence records are keyed by area number; without one for the parent, the first
                // level-1 record met while iterating the map is used.
                CarparkPresenceRecord presenceRecord = areaPresenceRecordMap.get(enterArea.getParent_area_no());
                if (presenceRecord == null) {
                    for (CarparkPresenceRecord r : areaPresenceRecordMap.values()) {
                        if (r.getArea_level() != null && r.getArea_level() == 1) {
                            presenceRecord = r;
                            break;
                        }
                    }
                }
                // This path changes only the type; no visit car is set, unlike the authorisation
                // path.
                if (presenceRecord != null && presenceRecord.getPassport_type_no() != null) {
                    CarparkPassportType t = (CarparkPassportType) tm.get(presenceRecord.getPassport_type_no());
                    if (t != null && t.getPass_type() == 5) {
                        session.setPassportType(t);
                        session.getPassport().setPassport_type_no(t.getPassport_type_no());
                        return true;
                    }
                }
            }
        } else {
            // A channel with neither enter nor exit areas has nothing to check.
            if (channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty()) {
                return true;
            }
            Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session.getAttribute("areaPresenceRecordMap");
            if (areaPresenceRecordMap == null || areaPresenceRecordMap.isEmpty()) {
                return true;
            }
            // "PASS_EXIT_AREA" must be in the session; the record for the exit area itself is
            // tried first.
            CarparkArea exitArea = (CarparkArea) session.getAttribute("PASS_EXIT_AREA");
            CarparkPresenceRecord presenceRecord = areaPresenceRecordMap.get(exitArea.getArea_no());
            // With no record for the exit area, a level-1 exit stops here. A sub-area tries its
            // parent and then any level-1 record: for a level-2 exit with parent "A", the map
            // lookup falls to get("A") and then to the first level-1 record.
            if (presenceRecord == null) {
                if (exitArea.getArea_level() > 1) {
                    if (exitArea.getParent_area_no() == null) {
                        return true;
                    }
                    //出口区域为二级区域，入场时父区域为1级区域
                    presenceRecord = areaPresenceRecordMap.get(exitArea.getParent_area_no());
                    if (presenceRecord == null) {
                        for (CarparkPresenceRecord r : areaPresenceRecordMap.values()) {
                            if (r.getArea_level() != null && r.getArea_level() == 1) {
                                presenceRecord = r;
                                break;
                            }
                        }
                    }
                } else {
                    return true;
                }
            }
            // As on entry, a type is adopted only when it resolves and has pass_type 5.
            if (presenceRecord != null && presenceRecord.getPassport_type_no() != null) {
                CarparkPassportType t = (CarparkPassportType) tm.get(presenceRecord.getPassport_type_no());
                if (t != null && t.getPass_type() == 5) {
                    session.setPassportType(t);
                    session.getPassport().setPassport_type_no(t.getPassport_type_no());
                    return true;
                }
            }
        }
        // No visitor type was found, so the session keeps the passport type it came with.
        return true;
    }
}
