/*
 * Builds the lists of configurable policies shown for four scopes: one lane, one pass type, one
 * lane combined with one pass type, and the whole car park. Each entry is a DesKeyValueEntry
 * built, as the calls here pass them, from a storage key, a localized label, a default value, a
 * description and an option list, which is null where no fixed choices are offered. Lane and
 * pass-type data come from the DB config cache reached through ServiceUtil.getServiceContext(),
 * and labels come from L.get. Which entries appear, and with what defaults, depends on whether the
 * lane has exit or enter areas, on area levels, on the lane mode and on the pass type. Each method
 * returns a fresh LinkedList in display order, or null where the two pass-type methods cannot
 * resolve their input.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.StrategyDefineAdapter;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.equipment.ProductDrivers;
import com.brasavo.carpark.gui.install.LanguageSelectDialog;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.carpark.vo.DesKeyValueEntry;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Strategy definer that overrides four list builders of StrategyDefineAdapter. It keeps no fields,
 * so every call rebuilds its lists from the current cache contents.
 */
public class DefaultStrategyDefine extends StrategyDefineAdapter {

   @Override
   public List<DesKeyValueEntry<String, String>> newChannelStrategyList(String channelNo) {
      List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();
 
      // This option list is reused through the variable; each reuse assigns a new list rather than
      // clearing it, because entries already added keep a reference to their own list.
      List<KeyValueEntry<String, String>> selectOptions = new ArrayList<KeyValueEntry<String, String>>(2);
      //是否启用车道授权
      selectOptions.add(new KeyValueEntry<String, String>("0", L.get("labelDisable")));
      selectOptions.add(new KeyValueEntry<String, String>("1", L.get("labelEnable")));
      // Lane authorization defaults to "0" (disabled). Its description is formatted with the
      // localized name of the vehicle permission menu.
      returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_AUTH", L.get("prolicyName_laneAuthorization"), "0", L.get("prolicyDesc_laneAuthorization", L.get("menuVehiclePermissionSettings")), selectOptions));

      List<KeyValueEntry<String, String>> plateLikeOptions = new ArrayList<KeyValueEntry<String, String>>(3);
      plateLikeOptions.add(new KeyValueEntry<String, String>("0", L.get("prolicyValue0_LicesePlateFuzzyMatch")));
      plateLikeOptions.add(new KeyValueEntry<String, String>("1", L.get("prolicyValue1_LicesePlateFuzzyMatch")));
      plateLikeOptions.add(new KeyValueEntry<String, String>("2", L.get("prolicyValue2_LicesePlateFuzzyMatch")));
      returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PLATE_LIKE", L.get("prolicyName_LicesePlateFuzzyMatch"), "0", L.get("prolicyDesc_LicesePlateFuzzyMatch"), plateLikeOptions));
      // Empty default and no option list, so this filter starts with no value.
      returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PLATE_FILTER", L.get("prolicyName_InvalidLicensePlateFilter"), "", L.get("prolicyDesc_InvalidLicensePlateFilter"), null));

      // A new list is needed here: clearing the old one would also empty the options of the
      // CHANNEL_AUTH entry added above.
      selectOptions = new ArrayList<KeyValueEntry<String, String>>(2);
      selectOptions.add(new KeyValueEntry<String, String>("1", L.get("prolicyValue1_SwipCardConditions")));
      selectOptions.add(new KeyValueEntry<String, String>("2", L.get("prolicyValue2_SwipCardConditions")));
      // Only values "1" and "2" are offered, and the default "2" is the second option.
      returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_SWIPE_CARD_PASS", L.get("prolicyName_SwipCardConditions"), "2", L.get("prolicyDesc_SwipCardConditions"), selectOptions));

      // Both repeat windows default to "60"; the key names give the unit as seconds.
      returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC", L.get("pendingRepeatIgnoreTime"), "60",
              L.get("pendingRepeatIgnoreTimeDes"), null));
      returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASS_SUCCESS_TIMEOUT_SEC", L.get("postPassRepeatIntervals"), "60",
              L.get("postPassRepeatIntervalsDes"), null));

      // The options are listed as "1" then "0", so reopening the gate comes first and is also the
      // default.
      List<KeyValueEntry<String, String>> successHandleOptions = new ArrayList<KeyValueEntry<String, String>>(2);
      successHandleOptions.add(new KeyValueEntry<String, String>("1", L.get("labelReopenGate")));
      successHandleOptions.add(new KeyValueEntry<String, String>("0", L.get("labelIgnore")));
      returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASS_SUCCESS_HANDLE_METHOD", L.get("postPassRepeatAction"), "1", L.get("postPassRepeatActionDes"), successHandleOptions));


      Map<String, ChannelArea> channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();

      ChannelArea channelArea = channelAreaMap.get(channelNo);
      // A lane counts as exit or entry when the matching area list is non-null and non-empty. It
      // may be both; the else-if below then takes only the exit branch, so such a lane gets no
      // CHANNEL_ENTER_* entries.
      boolean exitLane = channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty();
      boolean enterLane = channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty();

      // The next lookups relate lanes to areas: areaChannelMap gives the lane numbers in each
      // area, and channelMap gives each lane's number and display name.
      Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
      Map<String, List<String>> areaChannelMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreaChannelsMap();

      // One ignore-medium option list serves whichever branch runs. The values are not in numeric
      // order, and "7" is both first and the default in each branch.
      List<KeyValueEntry<String, String>> discardMeduim = new ArrayList<KeyValueEntry<String, String>>(7);
      discardMeduim.add(new KeyValueEntry<String, String>("7", L.get("oppositeLaneIgnoreType7")));
      discardMeduim.add(new KeyValueEntry<String, String>("1", L.get("oppositeLaneIgnoreType1")));
      discardMeduim.add(new KeyValueEntry<String, String>("2", L.get("oppositeLaneIgnoreType2")));
      discardMeduim.add(new KeyValueEntry<String, String>("4", L.get("oppositeLaneIgnoreType4")));
      discardMeduim.add(new KeyValueEntry<String, String>("6", L.get("oppositeLaneIgnoreType6")));
      discardMeduim.add(new KeyValueEntry<String, String>("3", L.get("oppositeLaneIgnoreType3")));
      discardMeduim.add(new KeyValueEntry<String, String>("5", L.get("oppositeLaneIgnoreType5")));

      // Exit lane: offer the ignore window, the medium, the linked opposite entry lane and
      // handling of an open confirm dialog when a new vehicle arrives.
      if(exitLane){

         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_EXIT_NOT_REG_SECS", L.get("oppositeLaneIgnoreTime"), "0", L.get("oppositeLaneIgnoreDes"), null));
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_EXIT_NOT_REG_MEDIUM", L.get("oppositeLaneIgnoreType"), "7", L.get("oppositeLaneIgnoreDes"), discardMeduim));

         // Option "0" means all entry lanes; the lanes that follow are those sharing one of this
         // lane's exit areas and having at least one enter area.
         List<KeyValueEntry<String, String>> exitRefOptions = new LinkedList<KeyValueEntry<String, String>>();
         exitRefOptions.add(new KeyValueEntry<String, String>("0", L.get("allEntryLanes")));
         // The LinkedHashMap drops duplicates when one lane belongs to several exit areas, and
         // keeps the order in which each lane was first seen. A later put only replaces the name,
         // not the position.
         Map<String, String> channelMaps = new LinkedHashMap<String, String>();
         for(CarparkArea area : channelArea.getExitAreas()){
            // With no area-to-lanes map nothing can be matched, so the loop stops and only option
            // "0" is offered.
            if(areaChannelMap == null){
               break;
            }
            List<String> channelNos = areaChannelMap.get(area.getArea_no());
            if(channelNos == null){
               continue;
            }
            for(String c : channelNos){
               // The lane never lists itself as its own opposite lane.
               if(channelNo.equals(c)){
                  continue;
               }
               ChannelArea ca = channelAreaMap.get(c);
               if(ca == null){
                  continue;
               }
               // Lanes without enter areas are skipped, so only lanes with an entry side are
               // offered as the opposite entry lane.
               if(ca.getEnterAreas() == null || ca.getEnterAreas().isEmpty()){
                  continue;
               }
               CarparkChannel channel = channelMap.get(c);
               // A lane known to the area maps but missing from channelMap is left out rather than
               // shown without a name.
               if(channel != null){
                  channelMaps.put(channel.getChannel_no(), channel.getChannel_name());
               }
            }

         }
         for(Map.Entry<String, String> entry : channelMaps.entrySet()){
            exitRefOptions.add(new KeyValueEntry<String, String>(entry.getKey(), entry.getValue()));
         }
         // Default "0" selects all entry lanes; it is always present because it is added before
         // the loop.
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_EXIT_NOT_REG_REF_ENTER", L.get("associatedOppositeLane"), "0", L.get("oppositeLaneIgnoreDes"), exitRefOptions));

         selectOptions = new LinkedList<KeyValueEntry<String, String>>();
         // Value "0" is both first and the default for the old-dialog handling choice.
         selectOptions.add(new KeyValueEntry<String, String>("0", L.get("previousWindowHandlingOnNewVehicle1")));
         selectOptions.add(new KeyValueEntry<String, String>("1", L.get("previousWindowHandlingOnNewVehicle2")));
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR", L.get("previousWindowHandlingOnNewVehicle"), "0", L.get("previousWindowHandlingOnNewVehicleDes"),
                 selectOptions));

      }
      else if(enterLane){
         // Enter-only lane: mirror of the exit block, with keys under CHANNEL_ENTER_ and an extra
         // option for suppressing entry while an exit is being processed.
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_ENTER_NOT_REG_SECS", L.get("oppositeLaneIgnoreTime"), "0", L.get("oppositeLaneIgnoreDes"), null));
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_ENTER_NOT_REG_MEDIUM", L.get("oppositeLaneIgnoreType"), "7", L.get("oppositeLaneIgnoreDes"), discardMeduim));

         List<KeyValueEntry<String, String>> enterRefOptions = new LinkedList<KeyValueEntry<String, String>>();
         enterRefOptions.add(new KeyValueEntry<String, String>("0", L.get("allExitLanes")));
         // Both lists receive the same lanes; only the meaning of "0" differs: all exit lanes in
         // one, disabled in the other.
         List<KeyValueEntry<String, String>> enterPayOptions = new LinkedList<KeyValueEntry<String, String>>();
         enterPayOptions.add(new KeyValueEntry<String, String>("0", L.get("labelDisabled")));
         Map<String, String> channelMaps = new LinkedHashMap<String, String>();
         // only the first enter area is considered
         for(CarparkArea area : channelArea.getEnterAreas()){
            if(areaChannelMap == null){
               break;
            }
            List<String> channelNos = areaChannelMap.get(area.getArea_no());
            if(channelNos == null){
               continue;
            }
            // There is no self-exclusion here: in this branch the lane has no exit areas, so the
            // exit-area test below already filters it out.
            for(String c : channelNos){
               ChannelArea ca = channelAreaMap.get(c);
               if(ca == null){
                  continue;
               }
               if(ca.getExitAreas() == null || ca.getExitAreas().isEmpty()){
                  continue;
               }
               CarparkChannel channel = channelMap.get(c);
               if(channel != null){
                  channelMaps.put(channel.getChannel_no(), channel.getChannel_name());
               }
            }
            // This break makes the loop handle only the first enter area, and it runs even when
            // that area has no lanes listed. For example, with enter areas [A1, A2], lanes found
            // only in A2 are never offered.
            break;
         }
         // Each found lane is added to both lists in the same order, after their fixed "0"
         // options.
         for(Map.Entry<String, String> entry : channelMaps.entrySet()){
            enterRefOptions.add(new KeyValueEntry<String, String>(entry.getKey(), entry.getValue()));
            enterPayOptions.add(new KeyValueEntry<String, String>(entry.getKey(), entry.getValue()));
         }
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_ENTER_NOT_REG_REF_EXIT", L.get("associatedOppositeLane"), "0", L.get("oppositeLaneIgnoreDes"), enterRefOptions));
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_ENTER_NOT_REG_EXIT_PAY", L.get("entrySuppressionDuringExitProcessing"), "0", L.get("entrySuppressionDuringExitProcessingDes"), enterPayOptions));

      }

      // Gives 14 options, "2" through "15" minutes, and the default "10" lies inside that range.
      List<KeyValueEntry<String, String>> minuteOptions = new ArrayList<KeyValueEntry<String, String>>(15);
      for(int i = 2; i <= 15; i++){
         minuteOptions.add(new KeyValueEntry<String, String>(String.valueOf(i), i + " " + L.get("minutes")));
      }
      returnList.add(new DesKeyValueEntry<String, String>("CHANEL_CONFIRM_DIALOGTIMEOUT", L.get("prolicyName_confirmDialogTimeout"), "10", L.get("prolicyDesc_confirmDialogTimeout"), minuteOptions));

      List<KeyValueEntry<String, String>> timeoutHandleOptions = new LinkedList<KeyValueEntry<String, String>>();
      // The values come from Constants.NO_STR and YES_STR instead of digits, and the default is
      // NO_STR.
      timeoutHandleOptions.add(new KeyValueEntry<String, String>(Constants.NO_STR, L.get("prolicyValue0_confirmDialogTimeoutHandle")));
      timeoutHandleOptions.add(new KeyValueEntry<String, String>(Constants.YES_STR, L.get("prolicyValue1_confirmDialogTimeoutHandle")));
      returnList.add(new DesKeyValueEntry<String, String>("CHANEL_CONFIRM_DIALOG_TIMEOUT_HANDLE", L.get("prolicyName_confirmDialogTimeoutHandle"),
              Constants.NO_STR, L.get("prolicyDesc_confirmDialogTimeoutHandle"), timeoutHandleOptions));


      List<KeyValueEntry<String, String>> cameraOptions = new ArrayList<KeyValueEntry<String, String>>(3);
      cameraOptions.add(new KeyValueEntry<String, String>("1", L.get("prolicyValue1_CameraBlackAndWhiteList")));
      cameraOptions.add(new KeyValueEntry<String, String>("2", L.get("prolicyValue2_CameraBlackAndWhiteList")));
      // Value "0" is put last, even though "1" is the default and is listed first.
      cameraOptions.add(new KeyValueEntry<String, String>("0", L.get("prolicyValue3_CameraBlackAndWhiteList")));

      returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_BLACKWHITELIST_CAMERA", L.get("prolicyName_CameraBlackAndWhiteList"), "1",
              L.get("prolicyDesc_CameraBlackAndWhiteList", L.get("labelParkingPolicy")), cameraOptions));


      // Only a lane with two or more enter areas needs a choice of area. The options are those
      // areas in list order, and the default is the first area's number.
      if(channelArea != null && channelArea.getEnterAreas() != null && channelArea.getEnterAreas().size() > 1){
         List<KeyValueEntry<String, String>> areaList = new ArrayList<KeyValueEntry<String, String>>(channelArea.getEnterAreas().size());
         for(CarparkArea area : channelArea.getEnterAreas()){
            areaList.add(new KeyValueEntry<String, String>(area.getArea_no(), area.getArea_name()));
         }
         String defaultV = areaList.get(0).getKey();
         CarparkPassportType multiCarType = null;
         Map<String, CarparkPassportType> passportTypes = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
         // Only whether a matching type exists matters, so the scan stops at the first pass type
         // with pass_type 0 and use_muti_car 1. Every type checked before it must have a non-null
         // pass_type.
         for(CarparkPassportType candidate : passportTypes.values()){
            if(candidate.getPass_type().intValue() == 0 && candidate.getUse_muti_car() != null && candidate.getUse_muti_car().intValue() == 1){
               multiCarType = candidate;
               break;
            }
         }
         // With no such pass type the area choice is left out completely, even on a lane with
         // several enter areas.
         if(multiCarType != null){ //只有存在一卡多车的卡类型需要让他选择
            returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_ENTER_MUTI_CAR_AREA", L.get("prolicyName_JuageAreaOfOneCardMultiVehicle"), defaultV, L.get("prolicyDesc_JuageAreaOfOneCardMultiVehicle"), areaList));
         }
      }

      String bindCarTypeStraName = null;

      // Only the first enter area's level is checked (a lane that only exits has no enter area).
      if(channelArea != null && channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty() && channelArea.getEnterAreas().get(0).getArea_level().intValue() == 1){
         bindCarTypeStraName = "CHANNEL_ENTER_BIND_CARTYPE";

      }
      // The exit test runs second and overwrites the enter result. For example, a lane whose first
      // enter area and last exit area both have level 1 gets CHANNEL_EXIT_BIND_CARTYPE only.
      if(channelArea != null && channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty() && channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1).getArea_level().intValue() == 1){
         bindCarTypeStraName = "CHANNEL_EXIT_BIND_CARTYPE";
      }
      if(bindCarTypeStraName != null){
         Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
         // The capacity allows for the extra "0" option. Option "0" (system default) comes first,
         // then every cached car type in the map's iteration order.
         List<KeyValueEntry<String, String>> carTypeOptions = new ArrayList<KeyValueEntry<String, String>>(carTypeMap.size() + 1);
         carTypeOptions.add(new KeyValueEntry<String, String>("0", L.get("labelSysDefault")));
         for(CarparkCarType type : carTypeMap.values()){
            carTypeOptions.add(new KeyValueEntry<String, String>(type.getCar_type_no(), type.getCar_type_name()));
         }
         returnList.add(new DesKeyValueEntry<String, String>(bindCarTypeStraName, L.get("prolicyName_vehicleTypeBind"), "0", L.get("prolicyDesc_vehicleTypeBind"), carTypeOptions));
      }

      return returnList;
   }

   @Override
   public List<DesKeyValueEntry<String, String>> newPassportTypeStrategyList(String passportTypeNo) {
      if(passportTypeNo == null){
         return null;
      }
      Map<String, CarparkPassportType> map = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
      if(map == null){
         return null;
      }
      CarparkPassportType type = map.get(passportTypeNo);
      if(type == null){
         return null;
      }
      // The default type is the first type in map iteration order whose passport_type_number is 0.
      // It stays null when none has that number.
      CarparkPassportType defaultType = null;
      for(CarparkPassportType candidate : map.values()){
         if(candidate.getPassport_type_number() != null && candidate.getPassport_type_number().intValue() == 0){
            defaultType = candidate;
            break;
         }
      }
      List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();

      // Pass type 2 gets the expiry-reminder and expiry-handling block and returns right away, so
      // the checks below never see it.
      if(type.getPass_type().intValue() == 2){
         returnList.add(new DesKeyValueEntry<String, String>("REMIND_PERIOD_DAYS", L.get("prolicyName_ReminderExpiryDate"), "7", L.get("prolicyDesc_ReminderExpiryDate"), null));

         //过期从哪一种卡扣费
         List<KeyValueEntry<String, String>> expirelist = new LinkedList<KeyValueEntry<String, String>>();
         expirelist.add(new KeyValueEntry<String, String>("0", L.get("releaseValue4")));
         // Every other cached type except this one is offered as the type to charge after expiry.
         // Each option's label is formatted with that type's name, after the fixed option "0".
         for(CarparkPassportType candidate : map.values()){
            if(!candidate.getPassport_type_no().equals(passportTypeNo)){
               expirelist.add(new KeyValueEntry<String, String>(candidate.getPassport_type_no(), L.get("prolicyValue_ExpiredProcessMode", candidate.getPassport_type_name())));
            }
         }
         // The default is the default type's number, or "0" when no default type exists.
         returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_EXPIRE_CHARGE_PASSTYPENO", L.get("prolicyName_ExpiredProcessMode"), (defaultType == null ? "0" : defaultType.getPassport_type_no()), L.get("prolicyDesc_ExpiredProcessMode"), expirelist));
         returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_ALLOW_EXPIRE_DAYS", L.get("prolicyName_AllowedDaysForExpired"), "0", L.get("prolicyDesc_AllowedDaysForExpired"), null));

         List<KeyValueEntry<String, String>> delayedStartOptions = new LinkedList<KeyValueEntry<String, String>>();
         delayedStartOptions.add(new KeyValueEntry<String, String>("0", L.get("prolicyValue0_StartDateforExpiredRenewal")));
         delayedStartOptions.add(new KeyValueEntry<String, String>("1", L.get("prolicyValue1_StartDateforExpiredRenewal")));
         // The description is formatted with the labels of both options, so it names them the same
         // way the choices show them.
         returnList.add(new DesKeyValueEntry<String, String>("DELAYED_START_TIME", L.get("prolicyName_StartDateforExpiredRenewal"), "0",
                 L.get("prolicyDesc_StartDateforExpiredRenewal", L.get("prolicyValue0_StartDateforExpiredRenewal"),
                         L.get("prolicyValue1_StartDateforExpiredRenewal")), delayedStartOptions));

         returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_EXPIREd_AUTO_DEL_DAYS", L.get("prolicyName_autoDeleteExpiredPlates"), "0", L.get("prolicyDesc_autoDeleteExpiredPlates"), null));

         return returnList;
      }
      // Pass type 1 gets only the low-balance reminder, with default "0".
      if(type.getPass_type().intValue() == 1){
         returnList.add(new DesKeyValueEntry<String, String>("REMIND_BLANCE_MONEY", L.get("prolicyName_ReminderInsufficientBalance"), "0", L.get("prolicyDesc_ReminderInsufficientBalance"), null));
      }
      else if((type.getPass_type().intValue() == 0 || type.getPass_type().intValue() == 5) && (type.getPassport_type_number() == null || type.getPassport_type_number().intValue() != 0)){
         List<KeyValueEntry<String, String>> clist = new LinkedList<KeyValueEntry<String, String>>();
         // When a default type exists, it is listed first under its own number, and value "0" is
         // labelled with this type's name. Without one, "0" is the only option and the default.
         if(defaultType != null){
            clist.add(new KeyValueEntry<String, String>(defaultType.getPassport_type_no(), L.get("prolicyValue_ExpiredProcessMode", defaultType.getPassport_type_name())));
         }
         clist.add(new KeyValueEntry<String, String>("0", L.get("prolicyValue_ExpiredProcessMode", type.getPassport_type_name())));
         returnList.add(new DesKeyValueEntry<String, String>("DEFALUT_CHARGE_PASSPORT_TYPE", "[" + type.getPassport_type_name() + "] " + L.get("prolicyName_defaultCargeRules"),
                 (defaultType == null ? "0" : defaultType.getPassport_type_no()), L.get("prolicyDesc_defaultCargeRules"), clist));
      }

      return returnList;
   }

   @Override
   public List<DesKeyValueEntry<String, String>> newChannelPassportTypeStrategyList(String channelNo,
                                                                                    String passportTypeNo) {
      if(channelNo == null || channelNo.length() == 0){
         return null;
      }
      Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
      if(channelMap == null){
         return null;
      }
      CarparkChannel channel = channelMap.get(channelNo);
      if(channel == null){
         return null;
      }
      Map<String, CarparkPassportType> map = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
      if(map == null){
         return null;
      }
      if(passportTypeNo == null || passportTypeNo.length() == 0){
         return null;
      }
      CarparkPassportType passportType = map.get(passportTypeNo);
      if(passportType == null){
         return null;
      }
      List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();
      ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);
      if(channelArea == null){
         return null;
      }

      boolean exit = channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty();
      boolean enter = channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty();

      // A lane is unmanned only when channel_mode is 1, and that value must not be null. Each
      // later key and option list depends on this flag.
      boolean unManned = channel.getChannel_mode().intValue() == 1;

      if(!unManned){
         String defaultValue;
         List<KeyValueEntry<String, String>> mannedOptions = new LinkedList<KeyValueEntry<String, String>>();
         // Manned exit lanes choose the default from the last exit area. At level above 1 the
         // default is "1". Otherwise pass_type 0 gets "2" unless it is multi-car, and any other
         // pass type gets "1". For example, a single-car type 0 on a level-1 exit defaults to "2".
         if(exit){
            CarparkArea outArea = channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1);
            if(outArea.getArea_level().intValue() > 1){
               defaultValue = "1";
               mannedOptions.add(new KeyValueEntry<String, String>("1", L.get("releaseValue1")));
            }
            else{
               if(passportType.getPass_type().intValue() == 0){
                  if(passportType.getUse_muti_car() != null && passportType.getUse_muti_car().intValue() == 1){
                     defaultValue = "1";
                  }
                  else{
                     defaultValue = "2";
                  }
               }
               else{
                  defaultValue = "1";
               }
               mannedOptions.add(new KeyValueEntry<String, String>("1", L.get("releaseValue1")));

            }
         }
         else{
            defaultValue = "1";
            mannedOptions.add(new KeyValueEntry<String, String>("1", L.get("releaseValue1")));
         }
         // Manned lanes always offer "1", "2" and "3", whatever default was chosen above.
         mannedOptions.add(new KeyValueEntry<String, String>("2", L.get("releaseValue2")));
         mannedOptions.add(new KeyValueEntry<String, String>("3", L.get("releaseValue3")));
         // Within this branch unManned is false, so the key is always CHANNEL_PASSTYPE_PASS_0; the
         // ternary keeps the key built the same way as in the unmanned branch.
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PASS_" + (unManned ? "1" : "0"), L.get("prolicyName_VehicleReleaseMode"), defaultValue, L.get("prolicyDesc_VehicleReleaseMode"), mannedOptions));
      }
      else{
         // Unmanned lanes offer only "1" and "3" and default to "1". Both sides of the exit test
         // add the same option.
         String defaultValue = "1";
         List<KeyValueEntry<String, String>> unmannedOptions = new LinkedList<KeyValueEntry<String, String>>();
         if(exit){
            unmannedOptions.add(new KeyValueEntry<String, String>("1", L.get("releaseValue1")));
         }
         else{
            unmannedOptions.add(new KeyValueEntry<String, String>("1", L.get("releaseValue1")));
         }
         unmannedOptions.add(new KeyValueEntry<String, String>("3", L.get("releaseValue3")));
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PASS_" + (unManned ? "1" : "0"), L.get("prolicyName_VehicleReleaseMode"), defaultValue, L.get("prolicyDesc_VehicleReleaseMode"), unmannedOptions));
      }

      // This list is shared by several entries below. Manned lanes put "2" first. Value "1"
      // carries the releaseValue4 label here, not releaseValue1 as in the release-mode lists.
      List<KeyValueEntry<String, String>> exceptionOptions = new LinkedList<KeyValueEntry<String, String>>();
      if(!unManned){
         exceptionOptions.add(new KeyValueEntry<String, String>("2", L.get("releaseValue2")));
      }
      exceptionOptions.add(new KeyValueEntry<String, String>("1", L.get("releaseValue4")));
      exceptionOptions.add(new KeyValueEntry<String, String>("3", L.get("releaseValue3")));

      // The no-entry-record entry exists only on exit lanes, and its options include "2" on
      // unmanned lanes too. Defaults: "1" when the last exit area's level is above 1 or the pass
      // type is 2 or 4; otherwise "3" when unmanned and "2" when manned.
      if(exit){
         CarparkArea outArea = channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1);
         String defaultValue;
         if(outArea.getArea_level().intValue() > 1){
            defaultValue = "1";
         }
         else{
            if(unManned){
               if(passportType.getPass_type().intValue() == 2 || passportType.getPass_type().intValue() == 4){
                  defaultValue = "1";
               }
               else{
                  defaultValue = "3";
               }
            }
            else{
               if(passportType.getPass_type().intValue() == 2 || passportType.getPass_type().intValue() == 4){
                  defaultValue = "1";
               }
               else{
                  defaultValue = "2";
               }
            }
         }

         List<KeyValueEntry<String, String>> noRecordOptions = new LinkedList<KeyValueEntry<String, String>>();
         noRecordOptions.add(new KeyValueEntry<String, String>("2", L.get("releaseValue2")));
         noRecordOptions.add(new KeyValueEntry<String, String>("1", L.get("releaseValue4")));
         noRecordOptions.add(new KeyValueEntry<String, String>("3", L.get("releaseValue3")));
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PASS_NOT_RECORD_" + (unManned ? "1" : "0"), L.get("noMatchEntryRecord"), defaultValue, "", noRecordOptions));
      }
      // Repeat-entry entries exist only on entry lanes. The plate case defaults to "1", while the
      // card case uses the default computed below from the first enter area.
      if(enter){
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_" + (unManned ? "1" : "0"), "[" + L.get("labelLicensePlate") + "] " + L.get("repeatEntryParkingArea"), "1", "", exceptionOptions));
         CarparkArea enterArea = channelArea.getEnterAreas().get(0);

         String defaultValue;
         // Both sides of this level test give the same result, so the card repeat-entry default is
         // "1" for pass types 2 and 4 and "3" for any other pass type.
         if(enterArea.getArea_level().intValue() > 1){

            if(passportType.getPass_type().intValue() == 2 || passportType.getPass_type().intValue() == 4){
               defaultValue = "1";
            }
            else{
               defaultValue = "3";
            }
         }
         else{

            if(passportType.getPass_type().intValue() == 2 || passportType.getPass_type().intValue() == 4){
               defaultValue = "1";
            }
            else{
               defaultValue = "3";
            }
         }


         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_" + (unManned ? "1" : "0"), "[" + L.get("labelSwipeCard") + "] " + L.get("repeatEntryParkingArea"), defaultValue, "", exceptionOptions));
      }

      // Manned lanes may choose "2" or "3", unmanned lanes only "3", and the default is "3" for
      // both.
      List<KeyValueEntry<String, String>> noPermissionOptions = new LinkedList<KeyValueEntry<String, String>>();
      if(!unManned){
         noPermissionOptions.add(new KeyValueEntry<String, String>("2", L.get("releaseValue2")));
      }
      noPermissionOptions.add(new KeyValueEntry<String, String>("3", L.get("releaseValue3")));

      String noPermissionKey;
      // A lane with both enter and exit areas takes the entry label.
      if(enter){
         noPermissionKey = "noPermissionToEntry";
      }
      else{
         noPermissionKey = "noPermissionToLeave";
      }
      returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_NO_PERMISSION_PASS_" + (unManned ? "1" : "0"), L.get(noPermissionKey), "3", "", noPermissionOptions));

      if(enter){
         // addAll copies the shared exception options into a new list, so adding "4" here does not
         // change the lists used by the other entries. The default is "1".
         List<KeyValueEntry<String, String>> fullOptions = new LinkedList<KeyValueEntry<String, String>>();
         fullOptions.addAll(exceptionOptions);
         fullOptions.add(new KeyValueEntry<String, String>("4", L.get("releaseValue5")));
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PARKING_FULL_" + (unManned ? "1" : "0"), L.get("parkingFull"), "1", "", fullOptions));
      }

      // Only pass type 2 gets the expired-card exception entry, and it reuses the shared exception
      // options.
      if(passportType.getPass_type().intValue() == 2){
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_" + (unManned ? "1" : "0"), L.get("labelCardExpired"), "1", "", exceptionOptions));
      }

      // Pass types 2 and 4 get the whitelist switch, which defaults to YES_STR.
      if(passportType.getPass_type().intValue() == 2 || passportType.getPass_type().intValue() == 4){
         List<KeyValueEntry<String, String>> whitelistOptions = new LinkedList<KeyValueEntry<String, String>>();
         whitelistOptions.add(new KeyValueEntry<String, String>(Constants.YES_STR, L.get("labelYes")));
         whitelistOptions.add(new KeyValueEntry<String, String>(Constants.NO_STR, L.get("labelNo")));
         returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_WHITELIST", L.get("prolicyName_WhererWhitelist"), Constants.YES_STR, L.get("prolicyDesc_WhererWhitelist"), whitelistOptions));
      }

      //开杆后的显示和语音
      returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASS_DISPLAY_VOICE", L.get("prolicyName_DisplayAndVoiceAfterOpeningGate"), "default", L.get("prolicyDesc_DisplayAndVoiceAfterOpeningGate"), null));

      // For each lane device with the named board driver, one read-condition entry is added, keyed
      // by the equipment number. The equipment map from the cache must not be null.
      Map<String, List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
      List<ChannelEquipmentVo> eqList = channelEqMap.get(channelNo);
      if(eqList != null && !eqList.isEmpty()){
         // A HashMap keeps equipment numbers unique, but its iteration order is unspecified, so
         // these entries may not follow the equipment list order.
         Map<String, String> eqMap = new HashMap<String, String>();
         for(ChannelEquipmentVo eq : eqList){
            if("wlyk_dnct_n12_board_driver".equals(eq.getEquipment_driver())){
               eqMap.put(eq.getEquipment_no(), eq.getEquipment_name());
            }
         }
         if(!eqMap.isEmpty()){
            // All per-device entries share this one list of options and default to "0" (no
            // restriction).
            List<KeyValueEntry<String, String>> ioList = new LinkedList<KeyValueEntry<String, String>>();
            ioList.add(new KeyValueEntry<String, String>("0", L.get("policyDeviceNoRestriction")));
            ioList.add(new KeyValueEntry<String, String>("2", L.get("policyDeviceReadConditionValue2")));
            ioList.add(new KeyValueEntry<String, String>("3", L.get("policyDeviceReadConditionValue3")));
            ioList.add(new KeyValueEntry<String, String>("4", L.get("policyDeviceReadConditionValue4")));
            ioList.add(new KeyValueEntry<String, String>("9", L.get("policyDeviceReadConditionValue9")));
            String configName = L.get("policyDeviceReadCondition");
            String configDesc = L.get("policyDeviceReadConditionDes");
            for(Map.Entry<String, String> entry : eqMap.entrySet()){
               // The label adds the equipment name in brackets, so two devices on the same lane
               // can be told apart.
               returnList.add(new DesKeyValueEntry<String, String>("CHTYPEEADEQ_" + entry.getKey(), configName + " (" + entry.getValue() + ")", "0", configDesc, ioList));
            }
         }
      }
      return returnList;
   }

   @Override
   public List<DesKeyValueEntry<String, String>> newCarparkStrategyList() {
      List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();
 
      List<KeyValueEntry<String, String>> defaultAddEqList = new ArrayList<KeyValueEntry<String, String>>(ProductDrivers.getProductDriverMap().size());
      Map<String, ProductDrivers.DriverName[]> driverMap = ProductDrivers.getProductDriverMap();
      Map<String, ProductDrivers.DriverName[]> selectMap = new LinkedHashMap<String, ProductDrivers.DriverName[]>();
      // "show.select.eqtypes" is a comma-separated list of driver names. Names are trimmed, blanks
      // are dropped, and only names known to ProductDrivers are kept, in the order they are
      // listed.
      String selectNames = ServiceUtil.getServiceContext().getConfig().getProperty("show.select.eqtypes");
      if(selectNames != null && selectNames.length() > 0){
         String[] splitNames = selectNames.split(",");
         for(String s : splitNames){
            s = s.trim();
            if(s.length() > 0 && driverMap.containsKey(s)){
               selectMap.put(s, driverMap.get(s));
            }
         }
      }
      // If no listed name is valid, or the property is absent, every driver is offered. Otherwise
      // the default product is appended when it is known and not yet listed. For example, " A, ,X"
      // with drivers {A, B} and default B gives [A, B].
      if(selectMap.isEmpty()){
         selectMap.putAll(driverMap);
      }
      else{
         String defaultV = ProductDrivers.getDefaultProductName();
         if(defaultV != null && !selectMap.containsKey(defaultV) && driverMap.containsKey(defaultV)){
            selectMap.put(defaultV, driverMap.get(defaultV));
         }
      }
      for(String name : selectMap.keySet()){
         // The alias lookup passes the driver name as its fallback, and a null or empty alias also
         // falls back to the name, so every option has a label.
         String alias = ServiceUtil.getServiceContext().getConfig().getProperty(name + ".alias", name);
         String label;
         if(alias == null || alias.length() <= 0){
            label = name;
         }
         else{
        	label = alias;
         }
         defaultAddEqList.add(new KeyValueEntry<String, String>(name, label));
      }

      // The default value is the default product name even if the selection excludes it; the step
      // at 524 adds it back whenever the driver map knows it.
      returnList.add(new DesKeyValueEntry<String, String>("DEFAULT_DQ_TYPES", L.get("defaultEqSeries"), ProductDrivers.getDefaultProductName(), L.get("defaultEqSeriesTip"), defaultAddEqList));

      List<KeyValueEntry<String, String>> currencyOptions = new LinkedList<KeyValueEntry<String, String>>();
      // "DEFAULT" is both the first option and the default; the other values are currency codes.
      currencyOptions.add(new KeyValueEntry<String, String>("DEFAULT", L.get("prolicyValue_CurrencyFormatDefault")));
      currencyOptions.add(new KeyValueEntry<String, String>("USD", L.get("prolicyValue_CurrencyFormatDollar")));
      currencyOptions.add(new KeyValueEntry<String, String>("GBP", L.get("prolicyValue_CurrencyFormatPound")));
      currencyOptions.add(new KeyValueEntry<String, String>("EUR", L.get("prolicyValue_CurrencyFormatEURO")));
      currencyOptions.add(new KeyValueEntry<String, String>("JPY", L.get("prolicyValue_CurrencyFormatYEN")));
      currencyOptions.add(new KeyValueEntry<String, String>("KRW", L.get("prolicyValue_CurrencyFormatKRW")));
      currencyOptions.add(new KeyValueEntry<String, String>("TWD", L.get("prolicyValue_CurrencyFormatTWD"))); //新台币
      currencyOptions.add(new KeyValueEntry<String, String>("HKD", L.get("prolicyValue_CurrencyFormatHKD"))); //港币
      currencyOptions.add(new KeyValueEntry<String, String>("CNY", L.get("prolicyValue_CurrencyFormatRMB")));
      currencyOptions.add(new KeyValueEntry<String, String>("THB", L.get("prolicyValue_CurrencyFormatTHB")));
      currencyOptions.add(new KeyValueEntry<String, String>("VND", L.get("prolicyValue_CurrencyFormatVND")));
      // This one label is a fixed literal instead of an L.get lookup.
      currencyOptions.add(new KeyValueEntry<String, String>("MYR", "Malaysia MYR"));
      currencyOptions.add(new KeyValueEntry<String, String>("MOP", L.get("prolicyValue_CurrencyFormatMOP")));
      returnList.add(new DesKeyValueEntry<String, String>("SYSTEM_CURRENCY_FORMAT", L.get("prolicyName_CurrencyFormat"), "DEFAULT", L.get("prolicyDesc_CurrencyFormat"), currencyOptions));

      List<KeyValueEntry<String, String>> languageOptions = new LinkedList<KeyValueEntry<String, String>>();
      // "0" is the default and selects the device default language; the other values are locale
      // codes with literal labels.
      languageOptions.add(new KeyValueEntry<String, String>("0", L.get("prolicyValue_devicelanguageDefault")));
      languageOptions.add(new KeyValueEntry<String, String>("en_US", "English(US)"));
      languageOptions.add(new KeyValueEntry<String, String>("en_UK", "English(UK)"));
      languageOptions.add(new KeyValueEntry<String, String>("es_ES", "Spanish(Español)")); //西班牙语
      languageOptions.add(new KeyValueEntry<String, String>("sv_SE", "Sweden(Sverige)"));
      // The Thai label takes its native-script part from LanguageSelectDialog.getTai().
      languageOptions.add(new KeyValueEntry<String, String>("th_TH", "Thai(" + LanguageSelectDialog.getTai() + ")"));//泰文
      languageOptions.add(new KeyValueEntry<String, String>("zh_CN", "Chinese(中文中国)"));
      languageOptions.add(new KeyValueEntry<String, String>("zh_HK", "Chinese(中文香港)")); //香港
      languageOptions.add(new KeyValueEntry<String, String>("zh_TW", "Chinese(中文臺灣)")); //臺灣
      languageOptions.add(new KeyValueEntry<String, String>("ja_JP", "Japanese(日本語)"));
      languageOptions.add(new KeyValueEntry<String, String>("vi_VN", "Vietnamese(Tiếng Việt)")); //越南

      returnList.add(new DesKeyValueEntry<String, String>("SYSTEM_DEVICE_LANGUAGE", L.get("prolicyName_devicelanguage"), "0", "", languageOptions));

      //计算车位数时的一卡多车算法
      List<KeyValueEntry<String, String>> oneCardOptions = new LinkedList<KeyValueEntry<String, String>>();
      oneCardOptions.add(new KeyValueEntry<String, String>("1", L.get("prolicyValue1_OneCardMultiVehicleAlgorithm")));
      oneCardOptions.add(new KeyValueEntry<String, String>("2", L.get("prolicyValue2_OneCardMultiVehicleAlgorithm")));
      // The description is formatted with both option labels, the same way as the renewal
      // start-date policy.
      returnList.add(new DesKeyValueEntry<String, String>("ONESPACE_MUTICARS", L.get("prolicyName_OneCardMultiVehicleAlgorithm"), "1",
              L.get("prolicyDesc_OneCardMultiVehicleAlgorithm", L.get("prolicyValue1_OneCardMultiVehicleAlgorithm"),
                      L.get("prolicyValue2_OneCardMultiVehicleAlgorithm")), oneCardOptions));

      returnList.add(new DesKeyValueEntry<String, String>("TEMP_SPACE_TAKE_DAYS", L.get("prolicyName_OccupiedDaysTempParkingSpace"), "0", L.get("prolicyDesc_OccupiedDaysTempParkingSpace"), null));

      //最多停留多少时段按时段收费
      returnList.add(new DesKeyValueEntry<String, String>("MAXSTAY_TIME_LENGTH", L.get("prolicyName_maximumStayTimePayment"), "15", L.get("prolicyDesc_maximumStayTimePayment"), null));

      //折扣次数限制
      List<KeyValueEntry<String, String>> discountOptions = new ArrayList<KeyValueEntry<String, String>>(2);
      // Ten options, "1" to "10", with the same string as value and label. The list's initial
      // capacity of 2 just grows as they are added.
      for(int i = 1; i <= 10; i++){
         discountOptions.add(new KeyValueEntry<String, String>(String.valueOf(i), String.valueOf(i)));
      }
      returnList.add(new DesKeyValueEntry<String, String>("CARPARK_DISCOUT_T_ACARAPARK", L.get("prolicyName_DiscountTimesLimit"), "1", L.get("prolicyDesc_DiscountTimesLimit"), discountOptions));
      // The retention periods default to 730 days for records and 365 for pictures, on both server
      // and client. The unit label is passed as the description.
      returnList.add(new DesKeyValueEntry<String, String>("SERVER_RECORD_MAX_DAY", L.get("prolicyName_ServerRecordRetentionDays"), "730", L.get("labelUnitDays"), null));
      returnList.add(new DesKeyValueEntry<String, String>("SERVER_PICTURE_MAX_DAY", L.get("prolicyName_ServerImageRetentionDays"), "365", L.get("labelUnitDays"), null));
      returnList.add(new DesKeyValueEntry<String, String>("CLIENT_RECORD_MAX_DAY", L.get("prolicyName_ClientRecordRetentionDays"), "730", L.get("labelUnitDays"), null));
      returnList.add(new DesKeyValueEntry<String, String>("CLIENT_PICTURE_MAX_DAY", L.get("prolicyName_ClientImageRetentionDays"), "365", L.get("labelUnitDays"), null));

      List<KeyValueEntry<String, String>> yesNoOptions = new LinkedList<KeyValueEntry<String, String>>();
      // Enable maps to YES_STR and disable to NO_STR; the dialog cancel policy defaults to
      // enabled.
      yesNoOptions.add(new KeyValueEntry<String, String>(Constants.YES_STR, L.get("labelEnable")));
      yesNoOptions.add(new KeyValueEntry<String, String>(Constants.NO_STR, L.get("labelDisable")));
      returnList.add(new DesKeyValueEntry<String, String>("CARPARK_DIALOG_EXIT_CANCEL_STRATEGY", L.get("prolicyName_ChargeDialogCannelOp"), Constants.YES_STR, L.get("prolicyDesc_ChargeDialogCannelOp"), yesNoOptions));

      //手动修改车型的记忆天数
      returnList.add(new DesKeyValueEntry<String, String>("MEND_CAR_TYPE_MERMERY_DAYS", L.get("prolicyName_ManualModifyVehicleTypeMeroryDays"), "0", L.get("prolicyDesc_ManualModifyVehicleTypeMeroryDays"), null));

      List<KeyValueEntry<String, String>> blackWhiteOptions = new ArrayList<KeyValueEntry<String, String>>(2);
      blackWhiteOptions.add(new KeyValueEntry<String, String>("0", L.get("labelDisable")));
      blackWhiteOptions.add(new KeyValueEntry<String, String>("1", L.get("labelEnable")));
      // The description is built from localized pieces that point to the lane/card-type policy and
      // the card policy.
      returnList.add(new DesKeyValueEntry<String, String>("CARPARK_BLACKWHITELIST_FUN", L.get("prolicyName_SyncBlackWhiteListCamera"), "0", L.get("labelRefer")+": ["+L.get("labelLaneAndCardTypePolicy")+"], ["+L.get("labelCardPolicy")+"]", blackWhiteOptions));


      // Both API entries default to "0". Their label and description are fixed English text
      // instead of L.get lookups.
      returnList.add(new DesKeyValueEntry<String, String>("THIRD_INVOKE_API_SIGN_KEY", "Program call API signature key", "0",
               "Third party programs call the parking lot API interface for communication, with a character length between 16-32", null));
      returnList.add(new DesKeyValueEntry<String, String>("THIRD_INVOKE_API_AUTH_HOSTS", "Program call API authorization host", "0",
               "0:Any host with an API key can call it. Or specify the IP address. for example:192.168.10.5,192.168.10.9", null));




      // The variable is reused with a new list, so the black/white-list entry above keeps its two
      // options. The new list holds plate lengths "1" to "7", and the default is "3".
      blackWhiteOptions = new ArrayList<KeyValueEntry<String, String>>(7);
      for(int i = 1; i <= 7; i++){
         blackWhiteOptions.add(new KeyValueEntry<String, String>(String.valueOf(i), String.valueOf(i)));
      }
      returnList.add(new DesKeyValueEntry<String, String>("MIN_PLATE_CHAR_LENGTH", L.get("minCharLenOfPlate"), "3", L.get("prolicyDesc_minCharLenOfPlate"), blackWhiteOptions));

      return returnList;
   }
 
}
