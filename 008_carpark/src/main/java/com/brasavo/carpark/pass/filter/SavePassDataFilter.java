/*
 * Persists one vehicle pass as database rows and then queues those rows and their pictures for
 * dispatch. createSavePassData reads the PassSession and builds a SavePassData: exit pass records
 * (one per exit area), entry pass records (one per entry area), charge transactions, new discount
 * records, update statements for existing discounts, and dispatch tasks. doSaveSessionData writes
 * all of that in one SqlSession and commits or rolls back as a unit. It then stores results on the
 * session, moves the session to WAIT_CAR_LEAVE and runs the dispatch tasks, after a delay if a
 * capture was still in progress. doFilter makes the save happen at most once per session, and
 * getLanState supplies the network state stamped on each record.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalPassDataCache;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPlateCarType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.SavePassData;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;

/**
 * Holds no instance state besides a constant key, so everything a save needs travels through the
 * PassSession argument and the service context.
 */
public class SavePassDataFilter implements PassFilter {

  /**
   * Session attribute key that marks a session as saved; it is set only after doSaveSessionData
   * returns normally, so a save that throws leaves it unset and a later filter call tries again.
   */
  private static final String SAVEPASSDATASUCCESS = "SavePassDataFilter.SAVEPASSDATASUCCESS";

  /**
   * Locks on the session object so the check of the saved flag, the save, and the setting of the
   * flag happen as one step; a second thread filtering the same session waits, then sees the flag
   * and skips. It returns true even when nothing is saved, so the filter chain always continues,
   * and exceptions from the save propagate to the caller.
   */
  @Override
  public boolean doFilter(PassSession session) throws Exception {
    //保存通行数据

    synchronized (session) {
      if (session.getAttribute(SAVEPASSDATASUCCESS) == null) {
        doSaveSessionData(session);
        session.setAttribute(SAVEPASSDATASUCCESS, Boolean.TRUE);
      }
    }
    return true;
  }

  /**
   * Builds all data for one pass without writing it. It still has side effects: it allocates ids
   * from the local record sequences, queries earlier pass records and stored discount records,
   * takes the recognition task list off the plate event, and may rewrite the id of a discount in
   * the Cost. The session must carry a ChannelArea under "channelArea", and for each record built
   * the passport, passport type, pass channel and car type must be non-null, because they are
   * dereferenced without checks.
   */
  public SavePassData createSavePassData(PassSession session) {
    ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
    Date passTime = (Date) session.getAttribute("passTime");

    List<CarparkPassRecord> passRecordList = new LinkedList<>();
    LinkedList<CarparkDispatchTask> dispatchTaskList = new LinkedList<>();
    LinkedList<CarparkDispatchTask> regPlateTaskList = null;
    ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
    Set<String> dispatchPicPaths = new LinkedHashSet<>();
    Set<String> picAlreadyDispathPaths = new HashSet<>();
    CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
    PlateRecognizedEvent plateRecognizedEvent = session.getPlateRecognizedEvent();
    Collection<Integer> confirmExceptions = session.getConfirmPassExceptions();
    Collection<Integer> allowExceptions = session.getAllowPassExcetpions();
    Collection<Integer> forbidExceptions = session.getForbidPassExceptions();
    // Merges the confirm, allow and forbid exception codes into one set; null collections are
    // skipped and codes that appear in more than one collection count once.
    Set<Integer> exceptionValueSet = new HashSet<>();
    if (confirmExceptions != null) {
      exceptionValueSet.addAll(confirmExceptions);
    }
    if (allowExceptions != null) {
      exceptionValueSet.addAll(allowExceptions);
    }
    if (forbidExceptions != null) {
      exceptionValueSet.addAll(forbidExceptions);
    }
    // Picks one code for every record of this pass, with the first match winning in the order 6,
    // 7, 8, 4, 1. For example, the set {1, 7} gives 7, and {2} gives 0 because code 2 is only used
    // for the entry record state further down.
    int pass_state_value = 0;
    if (exceptionValueSet.contains(6)) {
      pass_state_value = 6;
    } else if (exceptionValueSet.contains(7)) {
      pass_state_value = 7;
    } else if (exceptionValueSet.contains(8)) {
      pass_state_value = 8;
    } else if (exceptionValueSet.contains(4)) {
      pass_state_value = 4;
    } else if (exceptionValueSet.contains(1)) {
      pass_state_value = 1;
    }
    // When no plate event sits on the session directly, the one carried by the
    // read-passport-number event is used, so pictures and recognized plates are still recorded for
    // card or OBU reads.
    if (plateRecognizedEvent == null && session.getReadPassportNumberEvent() != null) {
      plateRecognizedEvent = session.getReadPassportNumberEvent().getPlateRecognizedEvent();
    }

    UserSession userSession = appService.getUserSession();
    // Applies only when the plate event's pictures were already dispatched and the local host has
    // host_use 1. Its two picture paths are remembered so that the picture dispatch loop skips
    // them. Its pending recognition tasks are taken from the event and removed from the timeout
    // pool, so this save now owns them and queues them at the front of its own dispatch list.
    if (plateRecognizedEvent != null && plateRecognizedEvent.isPicAlreadyDispath() && localHost != null && localHost.getHost_use() == 1) {
      picAlreadyDispathPaths.add(plateRecognizedEvent.getPicDBPath());
      picAlreadyDispathPaths.add(plateRecognizedEvent.getPicDBSmallPath());
      regPlateTaskList = plateRecognizedEvent.removeRegRecordAndPicTaskList();
      if (regPlateTaskList != null) {
        ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(regPlateTaskList);
      }
    }

    CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);

    // Stays 0 unless some capture is still running while the record is built; it is then set to
    // 6000 and the whole dispatch is delayed by that many milliseconds.
    long dispathServerTimeMills = 0;

    // The exit record for the area in PASS_EXIT_AREA; only this record receives the take-charge
    // and Cost fields, and all transactions and discount records are built from it, so when it
    // stays null no money rows are produced.
    CarparkPassRecord rootExitRecord = null;
    CarparkPresenceRecord takeChargeRecord = (CarparkPresenceRecord) session.getAttribute("takeChargeRecord");
    Cost cost = (Cost) session.getAttribute("pass_cost");
    //出口通行记录
    if (channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()) {
      // Exit areas chosen earlier in the session; when the attribute is missing or empty, the
      // channel's last exit area is used. When the attribute holds an empty list, that same list
      // object receives the fallback area.
      List<CarparkArea> existAreaList = (List<CarparkArea>) session.getAttribute("PASS_EXIT_AREA_LIST");
      if (existAreaList == null) {
        existAreaList = new LinkedList<>();
      }
      if (existAreaList.isEmpty()) {

        // With exit areas [A, B, C] and nothing chosen in the session, only C gets an exit record.
        existAreaList.add(channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1));

      }
      CarparkArea rootArea = (CarparkArea) session.getAttribute("PASS_EXIT_AREA");
      // Maps area_no to the presence record of the vehicle's entry into that area; a missing map
      // or entry leaves enterRecord null, which later changes both the state logic and the removal
      // lookup.
      Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session.getAttribute("areaPresenceRecordMap");
      for (CarparkArea area : existAreaList) {
        CarparkPassRecord passRecord = new CarparkPassRecord();
        CarparkPresenceRecord enterRecord = null;
        if (areaPresenceRecordMap != null) {
          enterRecord = areaPresenceRecordMap.get(area.getArea_no());
        }

        if (enterRecord != null) {

          // Puts every property of the presence record whose name starts with "enter_" into a
          // JavaBeanMap over the new pass record under the same name. This is where the exit
          // record gets its entry-side values, such as enter_time and enter_plate, that the record
          // state rules below compare against.
          JavaBeanMap map1 = new JavaBeanMap(enterRecord);
          JavaBeanMap map2 = new JavaBeanMap(passRecord);
          Set<String> nemes = (Set<String>) map1.keySet();
          String enter_ = "enter_";
          for (String nem : nemes) {
            if (nem.startsWith(enter_)) {
              map2.put(nem, map1.get(nem));
            }
          }
          // Presence fields without the "enter_" prefix are copied one by one; plate color, logo
          // and car color may be replaced later by non-empty values from the plate event.
          passRecord.setSecret_free_payment(enterRecord.getSecret_free_payment()); //免密支付
          passRecord.setPlate_color(enterRecord.getPlate_color()); //车牌颜色
          passRecord.setCar_logo(enterRecord.getCar_logo()); // 车标
          passRecord.setCar_color(enterRecord.getCar_color());  //车颜色
          // The visit authorization number is carried over only when non-empty, so an empty value
          // never overwrites one.
          if (enterRecord.getVisit_auth_no() != null && enterRecord.getVisit_auth_no().length() > 0) {
            passRecord.setVisit_auth_no(enterRecord.getVisit_auth_no());
          }
        }

        // Each exit record gets a fresh id from the local pass record sequence, and its record
        // number is that id with a "C" prefix; id 1024 gives "C1024".
        long passRecordId = appService.createLocalRecordSeq("ck_carpark_pass_record_seq");
        passRecord.setId(passRecordId);
        passRecord.setCreated_time(ServiceUtil.getNow());
        passRecord.setExit_record_no("C" + passRecord.getId().toString());
        passRecord.setPassport_no(session.getPassport().getPassport_no());
        passRecord.setPassport_number(session.getPassport().getPassport_number());
        passRecord.setMedium_type(session.getPassport().getMedium_type());
        passRecord.setPass_type(session.getPassportType().getPass_type());
        passRecord.setPassport_type_no(session.getPassportType().getPassport_type_no());
        passRecord.setPassport_type_name(session.getPassportType().getPassport_type_name());

        if (session.getCarOwner() != null) {
          passRecord.setCar_owner_no(session.getCarOwner().getCar_owner_no());
          passRecord.setCar_owner_name(session.getCarOwner().getCar_owner_name());
          passRecord.setCar_owner_addr(ServiceUtil.getString(session.getCarOwner().getAddress(), 100));
        }

        passRecord.setArea_no(area.getArea_no());
        passRecord.setParent_area_no(area.getParent_area_no());
        passRecord.setArea_level(area.getArea_level());
        passRecord.setArea_name(area.getArea_name());
        passRecord.setPass_time(passTime);

        // A plate typed in the GUI is used only when the pass came from a card read and the input
        // is non-empty; otherwise the session's pass plate is used. The entry loop applies the
        // same rule.
        String sessionPassPlate = null;
        if (session.isReadCard()) {
          sessionPassPlate = (String) session.getAttribute("GUI_INPUT_PLATE");
        }
        if (sessionPassPlate == null || sessionPassPlate.length() == 0) {
          sessionPassPlate = session.getPassPlate();
        }
        passRecord.setPass_plate(sessionPassPlate);

        // Non-empty recognition values replace those copied from the presence record, each passed
        // through ServiceUtil.getString with a limit of 15 or 45; empty or null values leave the
        // copied value in place.
        if (plateRecognizedEvent != null) {
          if (plateRecognizedEvent.getPlateColor() != null && plateRecognizedEvent.getPlateColor().length() > 0) {
            passRecord.setPlate_color(ServiceUtil.getString(plateRecognizedEvent.getPlateColor(), 15)); //车牌颜色
          }
          if (plateRecognizedEvent.getCarLogo() != null && plateRecognizedEvent.getCarLogo().length() > 0) {
            passRecord.setCar_logo(ServiceUtil.getString(plateRecognizedEvent.getCarLogo(), 45)); // 车标
          }
          if (plateRecognizedEvent.getVehicleColor() != null && plateRecognizedEvent.getVehicleColor().length() > 0) {
            passRecord.setCar_color(ServiceUtil.getString(plateRecognizedEvent.getVehicleColor(), 15));  //车颜色
          }
        }

        passRecord.setExit_time(passTime);
        passRecord.setExit_channel_no(session.getPassChannel().getChannelNo());
        passRecord.setExit_channel_name(session.getPassChannel().getChannel().getChannel_name());

        passRecord.setExit_car_type_no(session.getCarType().getCar_type_no());
        passRecord.setExit_car_type_name(session.getCarType().getCar_type_name());
        // The session's default car type number is stored beside the actual car type, so both are
        // available from the record.
        String defaultCarTypeNo = (String) session.getAttribute("DEFAULT_CARTYPE_NO");
        passRecord.setExit_default_car_type_no(defaultCarTypeNo);
        passRecord.setExit_plate(passRecord.getPass_plate());

        //设置出口OBU车牌
        if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().getDetectedPassEvent() != null && session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber() != null && session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber().length() > 0 && session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.OBU) {
          passRecord.setExit_obu_plate(session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber());
        }

        if (plateRecognizedEvent != null) {
          passRecord.setExit_reg_plate(plateRecognizedEvent.getPlateNumber());
        }

        // Chooses the exit plate source, with the first matching case winning: a manual trigger
        // gives 1; a user scan that has a plate gives 5; an OBU plate gives 3 when it equals the
        // exit plate and 2 otherwise; a recognized plate gives 0 when equal, and 2 or 4 when it
        // differs. If no case matches, or the exit plate is empty, the source stays null.
        if (passRecord.getExit_plate() != null && passRecord.getExit_plate().length() > 0) { //未能识别的不写入
          if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()) {
            passRecord.setExit_plate_source(1);
          } else if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan() && session.getReadPassportNumberEvent().getPlateNumber() != null) {
            passRecord.setExit_plate_source(5);
          } else if (passRecord.getExit_obu_plate() != null && passRecord.getExit_obu_plate().length() > 0) {
            if (passRecord.getExit_plate().equals(passRecord.getExit_obu_plate())) {
              passRecord.setExit_plate_source(3);
            } else {
              passRecord.setExit_plate_source(2);
            }
          } else if (passRecord.getExit_reg_plate() != null && passRecord.getExit_reg_plate().length() > 0) {
            if (passRecord.getExit_plate().equals(passRecord.getExit_reg_plate())) {
              passRecord.setExit_plate_source(0);
            } else {
              // A recognized plate that differs from the exit plate counts as 2 only while the
              // confirmation dialog is open, and as 4 otherwise. For example, plate "AB123" with
              // recognized "AB128", no OBU plate and the dialog open gives 2.
              if (session.getSessionState() == PassSession.SessionState.OPEN_DIALOG) {
                passRecord.setExit_plate_source(2);
              } else {
                passRecord.setExit_plate_source(4);
              }
            }
          }
        }

        if (localHost != null) {
          passRecord.setExit_host_no(localHost.getHost_no());
          passRecord.setExit_host_name(localHost.getHost_name());
        }

        // Without a user session, duty number, or logged-in user, the fields fall back to duty
        // "0", code "admin" and the localized super-admin role name; the entry loop uses the same
        // fallback.
        if (userSession != null) {
          if (userSession.getDutyNumber() != null) {
            passRecord.setExit_duty_no(userSession.getDutyNumber().getDuty_no());
          } else {
            passRecord.setExit_duty_no("0");
          }
          if (userSession.getUser() != null) {
            passRecord.setExit_duty_user_code(userSession.getUser().getUser_code());
            passRecord.setExit_duty_user_name(userSession.getUser().getUser_name());
          } else {
            passRecord.setExit_duty_user_code("admin");
            passRecord.setExit_duty_user_name(L.get("roleSuperAdmin"));
          }
        } else {
          passRecord.setExit_duty_no("0");
          passRecord.setExit_duty_user_code("admin");
          passRecord.setExit_duty_user_name(L.get("roleSuperAdmin"));
        }

        // The network state is computed separately for each record, so several records of one pass
        // can differ if connectivity changes while they are built.
        passRecord.setExit_lan_state(getLanState(session));
        // Pictures from the plate event are set first; captures below only fill picture slots that
        // are still empty.
        if (plateRecognizedEvent != null) {
          passRecord.setExit_car_pic(plateRecognizedEvent.getPicDBPath());
          passRecord.setExit_plate_pic(plateRecognizedEvent.getPicDBSmallPath());
        }
        if (session.getReadPassportNumberEvent() != null) {
          // Walks the captures of the read event: picture_use 1 fills the car picture, 4 the face
          // picture and 8 the certificate picture. Because each slot is checked for emptiness, the
          // first usable capture for a slot wins. A capture with no handle or a cancelled handle
          // is skipped.
          List<CaptureEvent> capList = session.getReadPassportNumberEvent().getCaptures();
          if (capList != null && !capList.isEmpty()) {
            RecordSaveService rService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
            for (CaptureEvent cevent : capList) {
              if (cevent.getPicture_use() == 1) {
                if (passRecord.getExit_car_pic() == null || passRecord.getExit_car_pic().length() == 0) {
                  try {
                    if (cevent.getCaptureHandle() != null && !cevent.getCaptureHandle().isCancelled()) {
                      // A finished capture is used only when its result is the Integer 0; a null
                      // or non-zero result leaves the slot empty, and any exception thrown while
                      // reading the handle is swallowed with the slot unchanged.
                      if (cevent.getCaptureHandle().isDone()) {
                        Integer x = (Integer) cevent.getCaptureHandle().getResult();
                        if (x != null) {
                          if (x.intValue() == 0) {
                            passRecord.setExit_car_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
                          }
                        }
                      } else {
                        // A capture still in progress is accepted at once with the path its image
                        // will have, and the dispatch delay is set so the file has time to be
                        // written before it is sent out.
                        dispathServerTimeMills = 6000L;
                        passRecord.setExit_car_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
                      }
                    }
                  } catch (Exception ex) {
                  }
                }
              } else if (cevent.getPicture_use() == 4) {
                if (passRecord.getExit_face_pic() == null || passRecord.getExit_face_pic().length() == 0) {
                  try {
                    if (cevent.getCaptureHandle() != null && !cevent.getCaptureHandle().isCancelled()) {
                      if (cevent.getCaptureHandle().isDone()) {
                        Integer x = (Integer) cevent.getCaptureHandle().getResult();
                        if (x != null) {
                          if (x.intValue() == 0) {
                            passRecord.setExit_face_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
                          }
                        }
                      } else {
                        dispathServerTimeMills = 6000L;
                        passRecord.setExit_face_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
                      }
                    }
                  } catch (Exception ex) {
                  }
                }
              } else if (cevent.getPicture_use() == 8) {
                if (passRecord.getCertificate_pic() == null || passRecord.getCertificate_pic().length() == 0) {
                  try {
                    if (cevent.getCaptureHandle() != null && !cevent.getCaptureHandle().isCancelled()) {
                      if (cevent.getCaptureHandle().isDone()) {
                        Integer x = (Integer) cevent.getCaptureHandle().getResult();
                        if (x != null) {
                          if (x.intValue() == 0) {
                            passRecord.setCertificate_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
                          }
                        }
                      } else {
                        dispathServerTimeMills = 6000L;
                        passRecord.setCertificate_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
                      }
                    }
                  } catch (Exception ex) {
                  }
                }
              }
            }
          }
        }
        // Collects every non-empty picture path into an insertion-ordered set, so a picture shared
        // by several records, such as one plate shot used for all exit areas, produces dispatch
        // tasks only once.
        if (passRecord.getExit_car_pic() != null && passRecord.getExit_car_pic().length() > 0) {
          dispatchPicPaths.add(passRecord.getExit_car_pic());
        }
        if (passRecord.getExit_plate_pic() != null && passRecord.getExit_plate_pic().length() > 0) {
          dispatchPicPaths.add(passRecord.getExit_plate_pic());
        }
        if (passRecord.getExit_face_pic() != null && passRecord.getExit_face_pic().length() > 0) {
          dispatchPicPaths.add(passRecord.getExit_face_pic());
        }
        if (passRecord.getCertificate_pic() != null && passRecord.getCertificate_pic().length() > 0) {
          dispatchPicPaths.add(passRecord.getCertificate_pic());
        }

        // Starts with no exit remark; doSaveSessionData appends the timeout and gate remark text
        // at save time.
        passRecord.setExit_remark(null);
        // The passport's deadline is stored for pass_type 2 and its balance for pass_type 1; other
        // pass types get neither field.
        if (passRecord.getPass_type() != null && passRecord.getPass_type() == 2) {
          passRecord.setExit_valid_date(session.getPassport().getDeadline());
        }
        if (passRecord.getPass_type() != null && passRecord.getPass_type() == 1) {
          passRecord.setExit_balance(session.getPassport().getBalance());
        }
        passRecord.setPass_state_value(pass_state_value);
        passRecord.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
        passRecord.setProject_id(ServiceUtil.getServiceContext().getProjectId());
        // Sets record_state for an exit record. Without enter_time (no presence record was copied)
        // the base is 1, raised to 3, 4 or 7 for exit sources 1, 2 or 5. With enter_time, a plate
        // that differs from enter_plate gives 2, and a matching plate uses the exit source first
        // and the entry source second. An empty exit plate with enter_time gives 0.
        int state = 0;
        if (passRecord.getEnter_time() == null) {
          state = 1;
          if (passRecord.getExit_plate() != null && passRecord.getExit_plate().length() > 0 && passRecord.getExit_plate_source() != null) {
            if (passRecord.getExit_plate_source() == 1) {
              state = 3;
            } else if (passRecord.getExit_plate_source() == 2) {
              state = 4;
            } else if (passRecord.getExit_plate_source() == 5) {
              state = 7;
            }
          }
        } else {
          if (passRecord.getExit_plate() != null && passRecord.getExit_plate().length() > 0) {
            if (passRecord.getExit_plate().equals(passRecord.getEnter_plate())) {
              if (passRecord.getExit_plate_source() != null) {
                if (passRecord.getExit_plate_source() == 1) {
                  state = 3;
                } else if (passRecord.getExit_plate_source() == 2) {
                  state = 4;
                } else if (passRecord.getExit_plate_source() == 5) {
                  state = 7;
                }

              }
              // Reached only when the exit source left the state at 0. Entry source 1 gives 3 and
              // 5 gives 7. Entry source 2 gives 4 only when the entry recognized plate, or the OBU
              // plate if none was recognized, differs from enter_plate, and gives 3 when neither
              // plate exists. Example: enter plate "X1", exit plate "X1", exit source 0, entry
              // source 2 and recognized "X7" give 4.
              if (state == 0 && passRecord.getEnter_plate() != null && passRecord.getEnter_plate().length() > 0 && passRecord.getEnter_plate_source() != null) {
                if (passRecord.getEnter_plate_source() == 1) {
                  state = 3;
                } else if (passRecord.getEnter_plate_source() == 2) {
                  String plate = passRecord.getEnter_reg_plate();
                  if (plate == null || plate.length() == 0) {
                    plate = passRecord.getEnter_obu_plate();
                  }
                  if (plate != null && plate.length() > 0) {
                    if (!passRecord.getEnter_plate().equals(plate)) {
                      state = 4;
                    }
                  } else {
                    state = 3;
                  }
                } else if (passRecord.getEnter_plate_source() == 5) {
                  state = 7;
                }
              }
            } else {
              //车牌不一致
              state = 2;
            }
          }
        }
        passRecord.setRecord_state(state);
        // Copies the exit channel, user, host and car type into the shared pass_* columns, which
        // the entry loop fills from its entry fields, so both record kinds can be queried through
        // one set of columns.
        passRecord.setPass_channel_no(passRecord.getExit_channel_no());
        passRecord.setPass_duty_user_code(passRecord.getExit_duty_user_code());
        passRecord.setPass_host_no(passRecord.getExit_host_no());
        passRecord.setPass_car_type_no(passRecord.getExit_car_type_no());
        //无在场记录时，沿用上一条未出场且被移除的记录的移除信息
        if (enterRecord == null) {
          // Asks for a single row (page 1, page size 1, no count) holding the newest record in the
          // same area for the same passport number and medium, with pass_time strictly before this
          // pass, reading only the id, time and removal columns.
          Pagination xp = new Pagination();
          xp.setNeedQueryCount(false);
          xp.setRecordsCount(1);
          xp.setGotoPage(1);
          xp.setPageSize(1);
          SearchParam sp1x = new SearchParam();
          sp1x
                  .addEQ("area_no", passRecord.getArea_no())
                  .addEQ("passport_number", passRecord.getPassport_number())
                  .addEQ("medium_type", passRecord.getMedium_type())
                  .addLT("pass_time", passRecord.getPass_time())
                  .setOrder_by("pass_time DESC")
                  .setQueryFields(
                          new String[]{
                            "id",
                            "enter_time",
                            "exit_time",
                            "remove_user_code",
                            "remove_user_name",
                            "remove_enter_time",
                            "remove_op_time"
                          }
                  )
          ;
          CarparkPassRecord entp = (CarparkPassRecord) commonDaoService.selectOne(sp1x, CarparkPassRecord.class, xp);

          // Removal data is copied only when that earlier record entered but never exited and has
          // both a removal time and a removal user code; otherwise the removal fields stay empty.
          if (entp != null && entp.getEnter_time() != null && entp.getExit_time() == null) {
            if (entp.getRemove_op_time() != null && entp.getRemove_user_code() != null) {
              passRecord.setRemove_enter_time(entp.getRemove_enter_time());
              passRecord.setRemove_op_time(entp.getRemove_op_time());
              passRecord.setRemove_user_code(entp.getRemove_user_code());
              passRecord.setRemove_user_name(entp.getRemove_user_name());
            }
          }
        }
        // Only the exit record whose area_no equals the PASS_EXIT_AREA area becomes the root; with
        // several exit areas the others get no charge data. If no area matches, or the attribute
        // is null, there is no root.
        if (rootArea != null && rootArea.getArea_no().equals(area.getArea_no())) {
          rootExitRecord = passRecord;
          if (takeChargeRecord != null) {
            // The taken-over plate is the presence record's passport number when it is non-empty
            // and its medium_type is 6, and its enter plate in every other case.
            if (takeChargeRecord.getPassport_number() != null && takeChargeRecord.getPassport_number().length() > 0 && takeChargeRecord.getMedium_type() != null && takeChargeRecord.getMedium_type() == 6) {
              passRecord.setTake_plate_number(takeChargeRecord.getPassport_number());
            } else {
              passRecord.setTake_plate_number(takeChargeRecord.getEnter_plate());
            }
            passRecord.setTake_enter_time(takeChargeRecord.getEnter_time());
            // Prefers the passport type the vehicle entered with, and falls back to the presence
            // record's current passport type when that is empty.
            if (takeChargeRecord.getEnter_passport_type_no() != null && takeChargeRecord.getEnter_passport_type_no().length() > 0) {
              passRecord.setTake_passport_type_no(takeChargeRecord.getEnter_passport_type_no());
            } else {
              passRecord.setTake_passport_type_no(takeChargeRecord.getPassport_type_no());
            }

          }
          if (cost != null) {
            passRecord.setExit_fee_time_length(cost.getChargeTimeMinutes());
            passRecord.setExit_should_charge(cost.getShouldCharged());
            passRecord.setPeriod_multi_start(cost.getPeriod_multi_start());
            passRecord.setPeriod_multi_received(cost.getPeriod_multi_received());
            passRecord.setPeriod_multi_free(cost.getPeriod_multi_free());
            passRecord.setNext_period_multi_start(cost.getNext_period_multi_start());
            passRecord.setNext_period_multi_cur(cost.getNext_period_multi_cur());
            passRecord.setExit_fee_start_time(cost.getCharge_start_time());
            passRecord.setDiscount_money(cost.getDiscountMoney());
            passRecord.setAlready_paid(cost.getAlready_paid());
            passRecord.setAlready_paid_method(cost.getAlready_paid_method());
            passRecord.setAlready_paid_scene(cost.getAlready_paid_scene());
            passRecord.setAlready_paid_charge_org(cost.getAlready_paid_charge_org());
            passRecord.setAlready_paid_time(cost.getAlready_paid_time());
            // The payment count is the size of the Cost's already-paid list, and 0 when that list
            // is null.
            if (cost.getAlreadyPaidList() != null) {
              passRecord.setAlready_paid_times(cost.getAlreadyPaidList().size());
            } else {
              passRecord.setAlready_paid_times(0);
            }
            passRecord.setCash_pay(cost.getCash());
            passRecord.setDeduct_money(cost.getDeduct_money());

            // discount_times counts all discounts, but only the first discount's project,
            // merchant, method, value and time are copied onto the record. With three discounts,
            // times is 3 and the details come from index 0.
            List<CarparkPassDiscount> discountList = cost.getDiscountList();
            if (discountList != null && !discountList.isEmpty()) {

              passRecord.setDiscount_times(discountList.size());

              CarparkPassDiscount c = discountList.get(0);
              passRecord.setDiscount_project_no(c.getDiscount_project_no());
              passRecord.setDiscount_project_name(c.getDiscount_project_name());
              passRecord.setDiscount_merchant_type(c.getDiscount_merchant_type());
              passRecord.setDiscount_merchant_no(c.getDiscount_merchant_no());
              passRecord.setDiscount_merchant_name(c.getDiscount_merchant_name());
              passRecord.setDiscount_method(c.getDiscount_method());
              passRecord.setDiscount_source(c.getDiscount_source());
              passRecord.setDiscount_value(c.getDiscount_value());
              passRecord.setDiscount_time(c.getDiscount_time());
            } else {
              passRecord.setDiscount_times(0);
            }

          }
        }

        passRecordList.add(passRecord);
      }
    }
    //入口通行记录
    if (channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {
      // A pre-allocated entry id, if present, is used for the first entry area only and then
      // cleared; later areas draw new ids. With id 500 and two entry areas, the records get 500
      // and a fresh sequence value.
      Long preEntryRecordId = (Long) session.getAttribute("PRE_ENTRY_RECORD_ID");
      for (CarparkArea area : channelArea.getEnterAreas()) {
        long passRecordId;
        CarparkPassRecord passRecord = new CarparkPassRecord(); //通行记录
        if (preEntryRecordId != null) {
          passRecordId = preEntryRecordId;
          preEntryRecordId = null;
        } else {
          passRecordId = appService.createLocalRecordSeq("ck_carpark_pass_record_seq");
        }
        passRecord.setId(passRecordId);
        passRecord.setCreated_time(ServiceUtil.getNow());
        passRecord.setEnter_record_no("C" + passRecord.getId().toString());
        passRecord.setPassport_no(session.getPassport().getPassport_no());
        passRecord.setPassport_number(session.getPassport().getPassport_number());
        passRecord.setMedium_type(session.getPassport().getMedium_type());
        passRecord.setPass_type(session.getPassportType().getPass_type());
        passRecord.setPassport_type_no(session.getPassportType().getPassport_type_no());
        passRecord.setPassport_type_name(session.getPassportType().getPassport_type_name());

        if (session.getCarOwner() != null) {
          passRecord.setCar_owner_no(session.getCarOwner().getCar_owner_no());
          passRecord.setCar_owner_name(session.getCarOwner().getCar_owner_name());
          passRecord.setCar_owner_addr(ServiceUtil.getString(session.getCarOwner().getAddress(), 100));
        }

        passRecord.setArea_no(area.getArea_no());
        passRecord.setParent_area_no(area.getParent_area_no());
        passRecord.setArea_level(area.getArea_level());
        passRecord.setArea_name(area.getArea_name());
        passRecord.setPass_time(passTime);

        String sessionPassPlate = null;
        if (session.isReadCard()) {
          sessionPassPlate = (String) session.getAttribute("GUI_INPUT_PLATE");
        }
        if (sessionPassPlate == null || sessionPassPlate.length() == 0) {
          sessionPassPlate = session.getPassPlate();
        }
        passRecord.setPass_plate(sessionPassPlate);
        passRecord.setEnter_passport_type_no(session.getPassportType().getPassport_type_no());
        // The visit authorization applies only to the entry area that the visit was granted for.
        if (session.getVisitCar() != null && area.getArea_no().equals(session.getVisitCar().getVisit_area_no())) {
          passRecord.setVisit_auth_no(session.getVisitCar().getVisit_auth_no());
        }
        // Unlike the exit records, entry records take the plate color, logo and car color from the
        // plate event even when those values are empty.
        if (plateRecognizedEvent != null) {
          passRecord.setPlate_color(ServiceUtil.getString(plateRecognizedEvent.getPlateColor(), 15)); //车牌颜色
          passRecord.setCar_logo(ServiceUtil.getString(plateRecognizedEvent.getCarLogo(), 45)); // 车标
          passRecord.setCar_color(ServiceUtil.getString(plateRecognizedEvent.getVehicleColor(), 15));  //车颜色
        }
        passRecord.setEnter_time(passTime);
        passRecord.setEnter_channel_no(session.getPassChannel().getChannelNo());
        passRecord.setEnter_channel_name(session.getPassChannel().getChannel().getChannel_name());

        passRecord.setEnter_car_type_no(session.getCarType().getCar_type_no());
        passRecord.setEnter_car_type_name(session.getCarType().getCar_type_name());
        String defaultCarTypeNo = (String) session.getAttribute("DEFAULT_CARTYPE_NO");
        passRecord.setEnter_default_car_type_no(defaultCarTypeNo);
        passRecord.setEnter_plate(passRecord.getPass_plate());
        if (userSession != null) {
          if (userSession.getDutyNumber() != null) {
            passRecord.setEnter_duty_no(userSession.getDutyNumber().getDuty_no());
          } else {
            passRecord.setEnter_duty_no("0");
          }
          if (userSession.getUser() != null) {
            passRecord.setEnter_duty_user_code(userSession.getUser().getUser_code());
            passRecord.setEnter_duty_user_name(userSession.getUser().getUser_name());
          } else {
            passRecord.setEnter_duty_user_code("admin");
            passRecord.setEnter_duty_user_name(L.get("roleSuperAdmin"));
          }
        } else {
          passRecord.setEnter_duty_no("0");
          passRecord.setEnter_duty_user_code("admin");
          passRecord.setEnter_duty_user_name(L.get("roleSuperAdmin"));
        }

        //设置进口OBU车牌
        if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().getDetectedPassEvent() != null && session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber() != null && session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber().length() > 0 && session.getReadPassportNumberEvent().getDetectedPassEvent().getMediaType() == DetectedPassEvent.MediaType.OBU) {
          passRecord.setEnter_obu_plate(session.getReadPassportNumberEvent().getDetectedPassEvent().getPlateNumber());
        }
        if (plateRecognizedEvent != null) {
          passRecord.setEnter_reg_plate(plateRecognizedEvent.getPlateNumber());
        }

        //设置进口车牌来源
        if (passRecord.getEnter_plate() != null && passRecord.getEnter_plate().length() > 0) { //未能识别的不写入
          if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()) {
            passRecord.setEnter_plate_source(1);
          } else if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan() && session.getReadPassportNumberEvent().getPlateNumber() != null) {
            passRecord.setEnter_plate_source(5);
          } else if (passRecord.getEnter_obu_plate() != null && passRecord.getEnter_obu_plate().length() > 0) {
            if (passRecord.getEnter_plate().equals(passRecord.getEnter_obu_plate())) {
              passRecord.setEnter_plate_source(3);
            } else {

              passRecord.setEnter_plate_source(2);
              passRecord.setEnter_plate_modify_time(passTime);
              passRecord.setEnter_plate_modify_user_name(passRecord.getEnter_duty_user_name());
            }
          } else if (passRecord.getEnter_reg_plate() != null && passRecord.getEnter_reg_plate().length() > 0) {
            if (passRecord.getEnter_plate().equals(passRecord.getEnter_reg_plate())) {
              passRecord.setEnter_plate_source(0);
            } else {
              if (session.getSessionState() == PassSession.SessionState.OPEN_DIALOG) {
                passRecord.setEnter_plate_source(2);
                passRecord.setEnter_plate_modify_time(passTime);
                passRecord.setEnter_plate_modify_user_name(passRecord.getEnter_duty_user_name());
              } else {
                passRecord.setEnter_plate_source(4);
              }
            }
          }
        }

        if (localHost != null) {
          passRecord.setEnter_host_no(localHost.getHost_no());
          passRecord.setEnter_host_name(localHost.getHost_name());
        }

        passRecord.setEnter_lan_state(getLanState(session));

        if (plateRecognizedEvent != null) {
          passRecord.setEnter_car_pic(plateRecognizedEvent.getPicDBPath());
          passRecord.setEnter_plate_pic(plateRecognizedEvent.getPicDBSmallPath());
        }

        // Entry records take only car (picture_use 1) and face (picture_use 4) captures;
        // certificate captures are ignored here. Pending captures set the same dispatch delay as
        // on exit.
        if (session.getReadPassportNumberEvent() != null) {
          List<CaptureEvent> capList = session.getReadPassportNumberEvent().getCaptures();
          if (capList != null && !capList.isEmpty()) {
            RecordSaveService rService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);

            for (CaptureEvent cevent : capList) {
              if (cevent.getPicture_use() == 1) {
                if (passRecord.getEnter_car_pic() == null || passRecord.getEnter_car_pic().length() == 0) {
                  try {
                    if (cevent.getCaptureHandle() != null && !cevent.getCaptureHandle().isCancelled()) {
                      if (cevent.getCaptureHandle().isDone()) {
                        Integer x = (Integer) cevent.getCaptureHandle().getResult();
                        if (x != null) {
                          if (x.intValue() == 0) {
                            passRecord.setEnter_car_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
                          }
                        }
                      } else {
                        dispathServerTimeMills = 6000L;
                        passRecord.setEnter_car_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
                      }
                    }
                  } catch (Exception ex) {
                  }
                }
              } else if (cevent.getPicture_use() == 4) {
                if (passRecord.getEnter_face_pic() == null || passRecord.getEnter_face_pic().length() == 0) {
                  try {
                    if (cevent.getCaptureHandle() != null && !cevent.getCaptureHandle().isCancelled()) {
                      if (cevent.getCaptureHandle().isDone()) {
                        Integer x = (Integer) cevent.getCaptureHandle().getResult();
                        if (x != null) {
                          if (x.intValue() == 0) {
                            passRecord.setEnter_face_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
                          }
                        }
                      } else {
                        dispathServerTimeMills = 6000L;
                        passRecord.setEnter_face_pic(rService.getDbPicPath(cevent.getImgLocalPath()));
                      }
                    }
                  } catch (Exception ex) {
                  }
                }
              }
            }
          }
        }

        if (passRecord.getPass_type() != null && passRecord.getPass_type() == 2) {
          passRecord.setEnter_valid_date(session.getPassport().getDeadline());
        }
        if (passRecord.getPass_type() != null && passRecord.getPass_type() == 1) {
          passRecord.setEnter_balance(session.getPassport().getBalance());
        }
        passRecord.setPass_state_value(pass_state_value);
        // An entry record gets state 5 whenever exception code 2 is present, whatever the plate
        // source; otherwise sources 1, 2 and 5 map to 3, 4 and 7, and any other source, or none,
        // leaves 0.
        int state = 0;
        if (exceptionValueSet.contains(2)) {
          state = 5;
        } else if (passRecord.getEnter_plate_source() != null) {
          if (passRecord.getEnter_plate_source() == 1) {
            state = 3;
          } else if (passRecord.getEnter_plate_source() == 2) {
            state = 4;
          } else if (passRecord.getEnter_plate_source() == 5) {
            state = 7;
          }
        }
        passRecord.setRecord_state(state);
        passRecord.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
        passRecord.setProject_id(ServiceUtil.getServiceContext().getProjectId());
        passRecord.setPass_channel_no(passRecord.getEnter_channel_no());
        passRecord.setPass_duty_user_code(passRecord.getEnter_duty_user_code());
        passRecord.setPass_host_no(passRecord.getEnter_host_no());
        passRecord.setPass_car_type_no(passRecord.getEnter_car_type_no());
        if (passRecord.getEnter_car_pic() != null && passRecord.getEnter_car_pic().length() > 0) {
          dispatchPicPaths.add(passRecord.getEnter_car_pic());
        }
        if (passRecord.getEnter_plate_pic() != null && passRecord.getEnter_plate_pic().length() > 0) {
          dispatchPicPaths.add(passRecord.getEnter_plate_pic());
        }
        if (passRecord.getEnter_face_pic() != null && passRecord.getEnter_face_pic().length() > 0) {
          dispatchPicPaths.add(passRecord.getEnter_face_pic());
        }
        passRecordList.add(passRecord);
      }
    }

    // These stay null unless there is something to write; SavePassData and doSaveSessionData treat
    // null and empty lists alike.
    List<CarparkTransaction> trasactionList = null;
    List<CarparkDiscountRecord> dicountRecordList = null;
    CarparkTransaction deductTansaction = null;
    List<CommonParam> updateList = null;
    //生成交易数据
    if (rootExitRecord != null && cost != null) {
      // Cash above zero and a deduction above zero each produce their own transaction, with
      // payMethod 0 and 1 respectively, so one pass can yield two transactions. The deduction
      // transaction is also kept apart for RecordSaveService.deductMoney.
      if (cost.getCash() != null && cost.getCash().doubleValue() > 0) {
        if (trasactionList == null) {
          trasactionList = new LinkedList<>();
        }
        CarparkTransaction t = createCarparkTransaction(rootExitRecord, cost, cost.getCash(), 0);
        trasactionList.add(t);
      }

      if (cost.getDeduct_money() != null && cost.getDeduct_money().doubleValue() > 0) {

        if (trasactionList == null) {
          trasactionList = new LinkedList<>();
        }
        CarparkTransaction t = createCarparkTransaction(rootExitRecord, cost, cost.getDeduct_money(), 1);
        trasactionList.add(t);
        deductTansaction = t;
      }

      //优惠记录
      List<CarparkPassDiscount> pList = cost.getDiscountList();
      if (pList != null && !pList.isEmpty()) {
        // Discount handling splits three ways. A discount without an id becomes a new discount
        // record. One with an id and method 3 becomes a new record only when its amount is above
        // zero, and is skipped otherwise. Any other discount with an id updates the stored row and
        // is dispatched by id.
        for (CarparkPassDiscount d : pList) {
          if (d.getId() == null) {
            if (dicountRecordList == null) {
              dicountRecordList = new LinkedList<>();
            }
            // Copies same-named properties from the pass discount into a new discount record
            // through a map round trip, then adds the exit context and a new id whose discount
            // number is "C" plus the id.
            CarparkDiscountRecord rd = (CarparkDiscountRecord) (new JavaBeanMap(new JavaBeanMap(d).toMap())).toJavaBean(CarparkDiscountRecord.class);
            rd.setPassport_type_no(rootExitRecord.getPassport_type_no());
            rd.setPassport_type_name(rootExitRecord.getPassport_type_name());
            rd.setCertificate_pic(rootExitRecord.getCertificate_pic());
            rd.setExit_time(rootExitRecord.getExit_time());
            rd.setExit_record_no(rootExitRecord.getExit_record_no());
            rd.setDiscount_amount(d.getDiscount_amount());
            rd.setDiscount_duration(d.getDiscount_duration());
            long rdId = appService.createLocalRecordSeq("ck_carpark_discount_record_seq");
            rd.setId(rdId);
            rd.setDiscount_no("C" + rdId);
            dicountRecordList.add(rd);
          } else {
            if (d.getDiscount_method() != null && d.getDiscount_method() == 3) {
              if (d.getDiscount_amount() != null && d.getDiscount_amount().doubleValue() > 0) {
                if (dicountRecordList == null) {
                  dicountRecordList = new LinkedList<>();
                }
                CarparkDiscountRecord rd = (CarparkDiscountRecord) (new JavaBeanMap(new JavaBeanMap(d).toMap())).toJavaBean(CarparkDiscountRecord.class);
                rd.setPassport_type_no(rootExitRecord.getPassport_type_no());
                rd.setPassport_type_name(rootExitRecord.getPassport_type_name());
                rd.setCertificate_pic(rootExitRecord.getCertificate_pic());
                rd.setExit_time(rootExitRecord.getExit_time());
                rd.setExit_record_no(rootExitRecord.getExit_record_no());
                // Entry number and time are added only when the root record has an entry time; the
                // other branch does not set them.
                if (rootExitRecord.getEnter_time() != null) {
                  rd.setEnter_record_no(rootExitRecord.getEnter_record_no());
                  rd.setEnter_time(rootExitRecord.getEnter_time());
                }
                rd.setDiscount_amount(d.getDiscount_amount());
                rd.setDiscount_duration(d.getDiscount_duration());
                long rdId = appService.createLocalRecordSeq("ck_carpark_discount_record_seq");
                rd.setId(rdId);
                rd.setDiscount_no("C" + rdId);
                // The method-3 amount is stored as method 0 with its value in hundredths. For
                // example, 12.34 becomes 1234. Any fraction below a hundredth is truncated, so
                // 0.015 becomes 1.
                rd.setDiscount_method(0);
                rd.setDiscount_value(d.getDiscount_amount().multiply(new BigDecimal(100)).intValue());
                rd.setDiscount_value_des(rd.getDiscount_value_des());
                rd.setCreated_time(ServiceUtil.getNow());
                // The discount time is the exit time, or the creation time when the exit time is
                // null.
                rd.setDiscount_time(rootExitRecord.getExit_time() == null ? rd.getCreated_time() : rootExitRecord.getExit_time());
                dicountRecordList.add(rd);
              }
            } else {

              if (updateList == null) {
                updateList = new LinkedList<>();
              }
              CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkDiscountRecord.class));

              // Looks up the stored row by discount_no and carpark_id. If it exists under a
              // different id, the discount's id is replaced before the update and dispatch are
              // built. For example, an id of 7 against a stored id of 9 makes both target 9. The
              // change is made on the discount object inside the Cost's list.
              CarparkDiscountRecord dsr = (CarparkDiscountRecord) commonDaoService.selectOne(
                      new SearchParam()
                      .setQueryFields(new String[]{"id", "discount_no"})
                      .addEQ("discount_no", d.getDiscount_no())
                      .addEQ("carpark_id", d.getCarpark_id())
                      , CarparkDiscountRecord.class
              );
              if (dsr != null && dsr.getId() != null && d.getId() != null && d.getId().longValue() != dsr.getId().longValue()) {
                d.setId(dsr.getId());
              }
              updateP.addEQ("id", d.getId());
              updateP.addUpdate("exit_time", rootExitRecord.getExit_time());
              updateP.addUpdate("exit_record_no", rootExitRecord.getExit_record_no());
              // Null amounts are written as Constants.MONEY_ZERO and null durations as 0.
              updateP.addUpdate("discount_amount", (d.getDiscount_amount() == null ? Constants.MONEY_ZERO : d.getDiscount_amount()));
              updateP.addUpdate("discount_duration", (d.getDiscount_duration() == null ? 0 : d.getDiscount_duration()));

              updateP.addUpdate("passport_type_no", rootExitRecord.getPassport_type_no());
              updateP.addUpdate("passport_type_name", rootExitRecord.getPassport_type_name());

              updateList.add(updateP);

              // Dispatch for updated discounts is queued immediately, so these tasks come before
              // picture and record tasks in the list.
              dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkDiscountRecord.class), d.getId().toString(), "ALL_HOSTS"));
            }
          }
        }
      }
    }

    // Queues a picture dispatch for each collected path except those already sent with the plate
    // event; pictures target "ALL_HOSTS_PC" while record rows target "ALL_HOSTS".
    if (dispatchPicPaths != null && !dispatchPicPaths.isEmpty()) {
      for (String path : dispatchPicPaths) {
        if (picAlreadyDispathPaths != null && picAlreadyDispathPaths.contains(path)) {
          continue;
        }
        dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchLocalPicTaskList(path, "ALL_HOSTS_PC"));
      }
    }
    // Final task order is: discount updates, pictures, pass records, transactions, then new
    // discount records. doSaveSessionData later adds plate car-type sync tasks at the end and
    // moves the recognition tasks to the front.
    if (passRecordList != null && !passRecordList.isEmpty()) {
      String tableName = commonDaoService.getTableName(CarparkPassRecord.class);
      for (CarparkPassRecord r : passRecordList) {
        dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(tableName, r.getId().toString(), "ALL_HOSTS"));
      }
    }

    if (trasactionList != null && !trasactionList.isEmpty()) {
      String tableName = commonDaoService.getTableName(CarparkTransaction.class);
      for (CarparkTransaction r : trasactionList) {
        dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(tableName, r.getId().toString(), "ALL_HOSTS"));
      }
    }
    if (dicountRecordList != null && !dicountRecordList.isEmpty()) {
      String tableName = commonDaoService.getTableName(CarparkDiscountRecord.class);
      for (CarparkDiscountRecord r : dicountRecordList) {
        dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(tableName, r.getId().toString(), "ALL_HOSTS"));
      }
    }
    // The update list is passed through a setter rather than the constructor; a later reader must
    // take it from getUpdateList.
    SavePassData saveData = new SavePassData(passRecordList, deductTansaction, trasactionList, dicountRecordList, dispatchTaskList, dispathServerTimeMills, regPlateTaskList);
    saveData.setUpdateList(updateList);
    return saveData;
  }

  /**
   * Builds the pass data, optionally remembers the chosen car type for the plate, writes
   * everything in one SqlSession, and after a commit updates the session and dispatches the tasks.
   * If any write fails, the session is rolled back, the exception propagates, and nothing after
   * the transaction runs, including the session state change.
   */
  public void doSaveSessionData(PassSession session) throws Exception {
    ///保存通行数据
    SavePassData saveData = createSavePassData(session);
    List<CarparkPassRecord> passRecordList = saveData.getPassRecordList();
    CarparkTransaction deductTansaction = saveData.getDeductTansaction();
    List<CarparkTransaction> trasactionList = saveData.getTrasactionList();
    List<CarparkDiscountRecord> dicountRecordList = saveData.getDicountRecordList();
    List<CommonParam> updateList = saveData.getUpdateList();
    final LinkedList<CarparkDispatchTask> dispatchTaskList0 = saveData.getDispatchTaskList();
    // Replaces a missing task list with an empty one so the car-type sync tasks below can be
    // appended and the scheduled task has a list to run.
    LinkedList<CarparkDispatchTask> dispatchTaskList = dispatchTaskList0 == null ? new LinkedList<CarparkDispatchTask>() : dispatchTaskList0;
    long dispathServerTimeMills = saveData.getDispathServerTimeMills();
    LinkedList<CarparkDispatchTask> regPlateTaskList = saveData.getRegPlateTaskList();

    //保存数据
    CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
    String msg = null;
    // Builds one message from the timeout text and the gate remark, joined by ", "; timeout "T"
    // and remark "R" give "T, R". It stays null when neither exists, and nothing is appended then.
    if (session.getAttribute("TIMEOUT_AUTO_PASS") != null) {
      msg = L.get("confirmDialogTimeout");
    }
    String OPEN_GATE_REMARK = (String) session.getAttribute("OPEN_GATE_REMARK");
    if (OPEN_GATE_REMARK != null && OPEN_GATE_REMARK.length() > 0) {
      if (msg != null && msg.length() > 0) {
        msg += ", " + OPEN_GATE_REMARK;
      } else {
        msg = OPEN_GATE_REMARK;
      }
    }

    // Remembers a car type for the plate only when the deploy type is not 1, the dialog is open,
    // and the chosen car type differs from the system default temporary type. The plate must also
    // be 3 to 15 characters long.
    if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() != 1) {
      String systemDefaultTempCartypeNo = (String) session.getAttribute("DEFAULT_SYSTEM_TEMP_CARTYPE_NO");
      if (systemDefaultTempCartypeNo != null && systemDefaultTempCartypeNo.length() > 0 && session.getCarType() != null && session.getSessionState() == PassSession.SessionState.OPEN_DIALOG && !systemDefaultTempCartypeNo.equals(session.getCarType().getCar_type_no())) {//不等于系统默认的车型
        try {
          String passplte = session.getPassPlate();
          if (passplte != null && passplte.length() >= 3 && passplte.length() <= 15) {
            // The strategy value is clamped to 0..365, and unparsable or empty text counts as 0;
            // for example "abc" gives 0 and "400" gives 365. The clamped number is only tested for
            // being above zero.
            String vrese = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MEND_CAR_TYPE_MERMERY_DAYS");
            if (vrese == null || vrese.length() == 0) {
              vrese = "0";
            }
            int arc;
            try {
              arc = Integer.parseInt(vrese);
              if (arc < 0) {
                arc = 0;
              } else if (arc > 365) {
                arc = 365;
              }
            } catch (Exception ex) {
              arc = 0;
            }
            if (arc > 0) {

              // Locks on a key made from the plate so two passes with the same plate cannot both
              // insert or overwrite the mapping. These DAO calls run before the SqlSession below
              // is opened, so they are not undone if the pass data rolls back. The lock is
              // released in finally, even when the DAO throws.
              String lockkey = "handleMpdofyPlateCarType_" + passplte;
              KeyLockManager keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
              Object lock = keyLockManager.getLock(lockkey);
              Date opTime = ServiceUtil.getNow();
              try {
                synchronized (lock) {
                  CarparkPlateCarType platecarType = (CarparkPlateCarType) commonDaoService.selectOne(
                          new SearchParam()
                          .addEQ("plate_number", passplte)
                          , CarparkPlateCarType.class
                  );

                  // An unknown plate gets a new row with a fresh id; a known plate is updated only
                  // when its stored time is null or not later than now, so a newer change made
                  // elsewhere is kept.
                  if (platecarType == null) {
                    platecarType = new CarparkPlateCarType();
                    platecarType.setCar_type_no(session.getCarType().getCar_type_no());
                    platecarType.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
                    platecarType.setProject_id(ServiceUtil.getServiceContext().getProjectId());
                    ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
                    long plateCarTypeid = appService.createLocalRecordSeq("ck_carpark_plate_car_type_seq");
                    platecarType.setId(plateCarTypeid);
                    platecarType.setLast_updated_time(opTime);
                    platecarType.setPlate_number(passplte);
                    commonDaoService.insert(platecarType);
                  } else {
                    Date d = platecarType.getLast_updated_time();
                    if (d == null || d.getTime() <= opTime.getTime()) {
                      CommonParam p = new CommonParam(commonDaoService.getTableName(CarparkPlateCarType.class));
                      p.addEQ("plate_number", passplte);
                      p.addUpdate("last_updated_time", opTime);
                      p.addUpdate("car_type_no", session.getCarType().getCar_type_no());
                      commonDaoService.update(p);
                    }
                  }
                }
              } finally {
                keyLockManager.releaseLock(lock);
              }
              // The sync payload is queued even when the local update was skipped because a newer
              // time was stored; it carries the time formatted as yyyy-MM-dd HH:mm:ss.
              Map<String, String> pMap = new HashMap<>();
              pMap.put("car_type_no", session.getCarType().getCar_type_no());
              pMap.put("plate_number", passplte);
              pMap.put("last_updated_time", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(opTime)));

              String json_data = GsonBuilder.create().toJson(pMap);
              String serviceName = "transferDataService.syncLocalCartypeMer";
              dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchTaskList(serviceName, json_data, "ALL_HOSTS"));
            }
          }
        } catch (Exception ex) {
          ServiceLog.getLog().warn("", ex);
        }
      }
    }

    // Every pass record, deduction, transaction, discount insert and update, dispatch task and
    // cache deletion goes through this one session. It commits once at the end, rolls back and
    // rethrows on any exception, and is closed in every case.
    SqlSession sqlsession = commonDaoService.openSqlSession();
    try {
      if (passRecordList != null && !passRecordList.isEmpty()) {
        for (CarparkPassRecord r : passRecordList) {
          // The message goes into exit_remark for records with an exit time and into enter_remark
          // for the others. When a remark already exists, the message is appended after a comma
          // and the result is passed through ServiceUtil.getString with a limit of 100.
          if (msg != null) {
            if (r.getExit_time() != null) {
              String exit_remark0 = r.getExit_remark();
              if (exit_remark0 != null && exit_remark0.length() > 0) {
                r.setExit_remark(ServiceUtil.getString(exit_remark0 + "," + msg, 100));
              } else {
                r.setExit_remark(msg);
              }
            } else {
              String enter_remark0 = r.getEnter_remark();
              if (enter_remark0 != null && enter_remark0.length() > 0) {
                r.setEnter_remark(ServiceUtil.getString(enter_remark0 + "," + msg, 100));
              } else {
                r.setEnter_remark(msg);
              }
            }
          }
          // Each record is inserted before RecordSaveService handles its presence record and the
          // added pass record, all with the same session, so those handlers work inside this
          // transaction.
          commonDaoService.insert(sqlsession, r);
          recordSaveService.handlePresenceRecord(sqlsession, r);
          recordSaveService.onAddPassRecord(sqlsession, r, false);
        }
      }

      // The deduction is handed to RecordSaveService as well as inserted below with the other
      // transactions.
      if (deductTansaction != null) {
        recordSaveService.deductMoney(sqlsession, deductTansaction);
      }

      if (trasactionList != null && !trasactionList.isEmpty()) {
        for (CarparkTransaction r : trasactionList) {
          if (msg != null) {
            String res = r.getTran_des();
            // createCarparkTransaction always sets a description, so the message is normally
            // appended after a comma; the combined text is passed through ServiceUtil.getString
            // with a limit of 200.
            if (res != null && res.length() != 0) {
              r.setTran_des(ServiceUtil.getString(res + "," + msg, 200));
            } else {
              r.setTran_des(msg);
            }
          }
          commonDaoService.insert(sqlsession, r);
        }
      }

      if (dicountRecordList != null && !dicountRecordList.isEmpty()) {
        for (CarparkDiscountRecord r : dicountRecordList) {
          commonDaoService.insert(sqlsession, r);
        }
      }

      if (updateList != null && !updateList.isEmpty()) {
        for (CommonParam updateP : updateList) {
          commonDaoService.update(sqlsession, updateP);
        }
      }

      // Dispatch tasks are stored as rows in the same transaction, so they exist only if the pass
      // data they refer to was committed.
      if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
        for (CarparkDispatchTask t : dispatchTaskList) {
          commonDaoService.insert(sqlsession, t);
        }
      }

      Long saveCacheId = session.getSaveDataCacheId();
      if (saveCacheId != null) {
        // The local cache row for this pass is deleted inside the transaction, so it disappears
        // only together with a successful commit.
        commonDaoService.delete(sqlsession, new SearchParam(commonDaoService.getTableName(CarparkLocalPassDataCache.class)).addEQ("id", saveCacheId));
      }

      try {

        // Reads the remaining space of the first entry area before the commit and stores it on the
        // session; any failure, including a null channel area, is ignored and the attribute is
        // left unset.
        ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");

        if (channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {
          int rema = ParkingSpace.getInstance().getRemainSpace(channelArea.getEnterAreas().get(0).getArea_no());
          session.setAttribute("SAVE_PASS_BEFORE_REMIAN_SPACE", rema);
        }
      } catch (Exception ex) {
      }
      sqlsession.commit();
    } catch (Exception ex) {
      sqlsession.rollback();
      throw ex;
    } finally {
      sqlsession.close();
    }
    // The session's cache id is cleared only after a successful commit; after a failure the
    // exception has already left the method and the id is kept.
    if (session.getSaveDataCacheId() != null) {
      session.setSaveDataCacheId(null);
    }

    // Exposes the saved records, the save time and any transactions to later steps; the
    // transaction attribute is left unset when there were none.
    session.setAttribute("SAVED_PASSRECORD_LIST", passRecordList);
    session.setAttribute("SAVED_PASSRECORD_MILLS", ServiceUtil.getServiceContext().currentTimeMillis());
    if (trasactionList != null && !trasactionList.isEmpty()) {
      session.setAttribute("SAVED_TRANSATION_LIST", trasactionList);
    }
    session.setSessionState(PassSession.SessionState.WAIT_CAR_LEAVE);

    if (regPlateTaskList != null && !regPlateTaskList.isEmpty()) {
      //识别记录任务按原顺序放到队列最前面
      CarparkDispatchTask tka;
      // Taking from the tail and pushing onto the head keeps the recognition tasks in their order
      // at the front. Tasks [a, b] with recognition tasks [x, y] give [x, y, a, b], and the
      // recognition list ends empty.
      while ((tka = regPlateTaskList.pollLast()) != null) {
        dispatchTaskList.offerFirst(tka);
      }
    }
    // The delay is also stored on the session so later steps can see that dispatch was postponed.
    if (dispathServerTimeMills > 0) {
      session.setAttribute("passDataDelayDispatchServerMills", dispathServerTimeMills);
    }

    if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
      if (dispathServerTimeMills > 0) {
        // With a pending capture, the whole task list is handed to ApplicationService after the
        // delay on the scheduled executor, and failures there are only logged. Otherwise it is
        // handed over at once on the calling thread.
        ServiceUtil.getServiceContext().getScheduledExecutorService().schedule(new Runnable() {
          @Override
          public void run() {
            try {
              ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
              appService.asynTryRunDispatchTask(dispatchTaskList);
            } catch (Exception ex) {
              ServiceLog.getLog().warn("", ex);

            }
          }
        }, dispathServerTimeMills, TimeUnit.MILLISECONDS);
      } else {
        ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
        appService.asynTryRunDispatchTask(dispatchTaskList);
      }
    }
  }

  /**
   * @param payMethod 0 现金 1:圈存
   */
  public CarparkTransaction createCarparkTransaction(CarparkPassRecord r, Cost cost, BigDecimal tranMoney, int payMethod) {
    ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
    CarparkTransaction t = new CarparkTransaction(); //收费

    long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
    t.setId(tranId);
    t.setTansaction_no("C" + t.getId().toString());
    t.setTran_type(0);
    t.setService_type(0);
    t.setPlate_number(r.getPass_plate()); //缴费时的

    t.setPassport_no(r.getPassport_no());
    t.setPassport_number(r.getPassport_number());
    t.setMedium_type(r.getMedium_type());
    t.setPass_type(r.getPass_type());

    t.setPassport_type_no(r.getPassport_type_no());
    t.setPassport_type_name(r.getPassport_type_name());
    t.setCar_type_no(r.getExit_car_type_no());
    t.setCar_type_name(r.getExit_car_type_name());

    t.setOrder_no(t.getTansaction_no());

    t.setTran_money(tranMoney);
    t.setTran_des(L.get("paymentSceneExit"));
    t.setTran_time(ServiceUtil.getNow());
    t.setPay_method(payMethod);
    t.setPay_scene(0); //离场
    t.setCharge_org(0);
    t.setPay_entry(0);
    t.setTran_area_no(r.getArea_no());
    t.setTran_area_name(r.getArea_name());
    t.setTran_channel_no(r.getExit_channel_no());
    t.setTran_channel_name(r.getExit_channel_name());
    t.setTran_user_no(r.getCar_owner_no());
    t.setTran_user_name(r.getCar_owner_name());
    t.setDuty_no(r.getExit_duty_no());
    t.setEnter_record_no(r.getEnter_record_no());
    t.setEnter_time(r.getEnter_time());
    t.setOperate_user_code(r.getExit_duty_user_code());
    t.setOperate_user_name(r.getExit_duty_user_name());
    t.setShould_charge(cost.getShouldCharged());
    t.setDiscount_money(cost.getDiscountMoney());

    t.setAlready_paid(cost.getAlready_paid());
    t.setPeriod_multi_free(cost.getPeriod_multi_free());
    t.setHost_no(r.getExit_host_no());
    t.setHost_name(r.getExit_host_name());
    t.setCreated_time(t.getTran_time());
    t.setCarpark_id(r.getCarpark_id());
    t.setProject_id(r.getProject_id());
    t.setExit_time(r.getExit_time());
    return t;
  }

  /**
   * Returns 1 when the pass was triggered manually and at least one plate camera on the channel is
   * not working properly; an empty or missing camera list does not count. In every other case it
   * returns getLanState0.
   */
  public int getLanState(PassSession session) {
    int lanState = 0;
    if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()) {
      List<Equipment> camearas = session.getPassChannel().getPlateRegCameras();
      if (camearas != null && !camearas.isEmpty()) {
        boolean acc = true;
        for (Equipment e : camearas) {
          if (e.getEquipmentAction().isWorkingProperly() == false) {

            acc = false;
            break;
          }
        }
        if (acc == false) {
          lanState = 1;
        }
      }
    }

    if (lanState == 0) {
      lanState = getLanState0();
    }
    return lanState;
  }

  /**
   * Derives a network state code from the connections to other hosts in the cached host list, and
   * returns 0 when the local host is unknown. For a local host with host_use 1, a disconnected
   * host that makes existDishost true gives 3, and otherwise any disconnected host with a
   * different use gives 2. Other local hosts can only get 3 or 0.
   */
  public static int getLanState0() {
    int lanState = 0;

    CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
    if (localHost != null) {
      if (localHost.getHost_use() == 1) {
        boolean existDishost = false;
        boolean discnectServer = false;
        Map<String, CarparkChannel> chMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
        Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
        if (hostMap != null) {
          for (CarparkHost host : hostMap.values()) {
            if (!localHost.getHost_no().equals(host.getHost_no())) {
              if (host.getHost_use() == 1) {
                // For another host_use 1 host, a lost connection matters only if that host manages
                // at least one channel. Once such a host is found, later use-1 hosts are not
                // checked, but the loop continues to detect disconnected hosts of other uses.
                if (!existDishost && !ServiceUtil.getServiceContext().isConected(host.getHost_no())) {
                  if (chMap != null && !chMap.isEmpty()) {
                    for (CarparkChannel ch : chMap.values()) {
                      if (ch.getManaged_host_no() != null && ch.getManaged_host_no().equals(host.getHost_no())) {
                        existDishost = true;
                        break;
                      }
                    }
                  }
                }
              } else {
                // Any disconnected host of another use sets the 2 condition, and one with host_use
                // 3 also sets the 3 condition. For example, one other host of use 2 that is
                // offline, with no channel-managing host offline, gives 2.
                if (!ServiceUtil.getServiceContext().isConected(host.getHost_no())) {
                  discnectServer = true;
                  if (host.getHost_use() == 3) {
                    existDishost = true;
                  }
                }
              }
            }
          }
        }
        if (existDishost) {
          lanState = 3;
        } else if (discnectServer) {
          lanState = 2;
        }
      } else {
        Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
        if (hostMap != null) {
          Map<String, CarparkChannel> chMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
          for (CarparkHost host : hostMap.values()) {
            if (!localHost.getHost_no().equals(host.getHost_no())) {
              // Here only a disconnected host that manages a channel matters, and the first one
              // found ends the search with 3; hosts that manage no channel never change the
              // result.
              if (!ServiceUtil.getServiceContext().isConected(host.getHost_no())) {
                boolean existDishost = false;
                if (chMap != null && !chMap.isEmpty()) {
                  for (CarparkChannel ch : chMap.values()) {
                    if (ch.getManaged_host_no() != null && ch.getManaged_host_no().equals(host.getHost_no())) {
                      existDishost = true;
                      break;
                    }
                  }
                }
                if (existDishost) {
                  lanState = 3;
                  break;
                }
              }
            }
          }
        }
      }
    }
    return lanState;
  }
}
