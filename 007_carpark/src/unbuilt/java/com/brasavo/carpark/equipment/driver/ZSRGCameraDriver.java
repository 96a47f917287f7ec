/*
 * Defines the driver that registers a lane-environment AI camera with the equipment framework: its
 * fixed metadata, its user-editable parameters, and how a configured unit is started and stopped.
 * On start, the supplied config map is turned into the equipment's config, then a ZSRGCameraAction
 * is built around the equipment and this driver, attached with setAction, and started. Stopping
 * reads that action back from the equipment and stops it, so a unit must have been started through
 * this driver before it is stopped. Metadata is set once by init() from the constructor.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZSRGCameraDriver extends AbstractEquipmentDriver {
    /**
     * Copied into the inherited name field by init(); kept public so other code can refer to this
     * driver by the same key.
     */
    public static final String DRIVER_NAME="wlyk_zsrg_ip_camera_driver";
    public ZSRGCameraDriver() {
        // init() is protected and called from the constructor, so a subclass override runs before
        // that subclass's own field initializers have executed.
        init();
    }

    @Override
    protected void doStartEquipment(Equipment equipment,Map<String , String> config) {
        // The config is set first, so it is already in place on the equipment before the action is
        // created or started.
        equipment.setEquipmentConfig(createEquipmentConfig(config));
        ZSRGCameraAction zsrgCameraAction=new ZSRGCameraAction(equipment,this);
        // doStopEquipment later fetches the action with equipment.getEquipmentAction(), so
        // stopping depends on that lookup returning the action attached here.
        setAction(equipment,zsrgCameraAction);
        // Started only after it is attached, so the action is registered before it begins running.
        zsrgCameraAction.start();
    }

    @Override
    protected void doStopEquipment(Equipment equipment) {
        // The cast assumes the attached action came from doStartEquipment: an action of another
        // type throws ClassCastException, and a null action fails with NullPointerException on the
        // next line.
        ZSRGCameraAction zsrgCameraAction=(ZSRGCameraAction)equipment.getEquipmentAction();
        zsrgCameraAction.stop();
    }

    @Override
    protected void addParameterDefinitionList(List<EquipmentParameter> parameterList) {
        // Parameters are appended in display order, reusing one variable; a fresh
        // EquipmentParameter is created before each set of setters, otherwise the calls would
        // overwrite an object already in the list.
        EquipmentParameter parameter = new EquipmentParameter();
        parameter.setParameterName("ip");
        parameter.setParameterNameDes("IP地址");
        // ip is the only parameter marked unique; all the others here are set to false or left
        // unset.
        parameter.setUnique(true);
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("port");
        // Defaults are strings, like every value in this list, including numeric ones such as this
        // port and the alarm counts.
        parameter.setParameterDefaultValue("8131");
        parameter.setParameterNameDes("TCP端口号");
        parameter.setUnique(false);
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("login_user");
        parameter.setParameterDefaultValue("admin");
        parameter.setParameterNameDes("登录用户");
        parameter.setUnique(false);
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("login_pwd");
        parameter.setParameterDefaultValue("admin");
        parameter.setParameterNameDes("登录密码");
        parameter.setUnique(false);
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("internetMediaStreamType");
        parameter.setParameterNameDes("互联网监控使用码流");
        parameter.setParameterDefaultValue("main_stream");
        // Input type 1 is set on every parameter in this method that also carries select values;
        // their stored value is the key of the chosen entry, here main_stream or sub_stream.
        parameter.setInputType(1);
        List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<>(2);
        parameterSelectValues.add(new KeyValueEntry<>("main_stream", "分辨率高码流(一般为主码流)"));
        parameterSelectValues.add(new KeyValueEntry<>("sub_stream", "分辨率低码流(一般为子码流)"));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        // The alarm thresholds come in medium/high pairs, one pair per event kind; each defaults
        // to "0", which the descriptions define as dropping the notification.
        parameter.setParameterName("personStayAlarmMediumAfterTimes");
        parameter.setParameterNameDes("人员滞留告警升级为预警(中), 在连续收到相机通知(次)后");
        parameter.setParameterValueDes("单位次, 0表示丢弃不做处理。一个好的方式是相机设置判定时间15-30秒之间, 报警间隔10-15秒之间, 优先相机声光提醒(可重复提醒)这个时候告警级别为低(只记录日志), 超过1分钟未离开将升级为中级别, 当告警级别升级为中后, 监控软件提醒值班员。请参考相机设置的判定时间和通知频率再设置此值");
        parameter.setParameterDefaultValue("0");
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("personStayAlarmHighAfterTimes");
        parameter.setParameterNameDes("人员滞留告警升级为严重(高), 在连续收到相机通知(次)后");
        parameter.setParameterValueDes("单位次, 0表示丢弃不做处理。一个好的方式是相机设置判定时间15-30秒之间, 报警间隔10-15秒之间, 优先相机声光提醒(可重复提醒)这个时候告警级别为低(只记录日志), 超过3-5分钟未离开将升级为高, 当告警级别升级为高后, 通知平台消息系统发送给管理者。 请参考相机设置的判定时间和通知频率再设置此值");
        parameter.setParameterDefaultValue("0");
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("nonMotorStayAlarmMediumAfterTimes");
        parameter.setParameterNameDes("非机动车滞告警升级为预警(中), 在连续收到相机通知(次)后");
        parameter.setParameterValueDes("单位次, 0表示丢弃不做处理。一个好的方式是相机设置判定时间15-30秒之间, 报警间隔10-15秒之间, 优先相机声光提醒(可重复提醒)这个时候告警级别为低(只记录日志), 超过1分钟未离开将升级为中级别, 当告警级别升级为中后, 监控软件提醒值班员。请参考相机设置的判定时间和通知频率再设置此值");
        parameter.setParameterDefaultValue("0");
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("nonMotorStayAlarmHighAfterTimes");
        parameter.setParameterNameDes("非机动车告警升级为严重(高), 在连续收到相机通知(次)后");
        parameter.setParameterValueDes("单位次, 0表示丢弃不做处理。一个好的方式是相机设置判定时间15-30秒之间, 报警间隔10-15秒之间, 优先相机声光提醒(可重复提醒)这个时候警级别为低(只记录日志), 超过3-5分钟未离开将升级为高, 当告警级别升级为高后, 通知平台消息系统发送给管理者。 请参考相机设置的判定时间和通知频率再设置此值");
        parameter.setParameterDefaultValue("0");
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("vehicleJamAlarmMediumAfterTimes");
        parameter.setParameterNameDes("车辆拥堵(缓慢行驶)告警升级为预警(中), 在连续收到相机通知(次)后");
        parameter.setParameterValueDes("单位次,0表示丢弃不做处理。参考非机动车滞留描述，根据需要开启, 正常上下班高峰期都拥堵，通知也不能解决啥问题, 请参考相机设置的判定时间和通知频率再设置此值");
        parameter.setParameterDefaultValue("0");
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("vehicleJamAlarmHighAfterTimes");
        parameter.setParameterNameDes("车辆拥堵(缓慢行驶)告警升级为严重(高), 在连续收到相机通知(次)后");
        parameter.setParameterValueDes("单位次,0表示丢弃不做处理。参考非机动车滞留描述， 根据需要开启, 正常上下班高峰期都拥堵，通知也不能解决啥问题, 请参考相机设置的判定时间和通知频率再设置此值");
        parameter.setParameterDefaultValue("0");
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("vehicleTurnBackHandleType");
        parameter.setParameterNameDes("车辆倒车(折返)后处理方式");
        // The empty description leaves the two option labels below as the only explanation shown.
        parameter.setParameterValueDes("");
        parameterSelectValues = new ArrayList<>(2);
        parameterSelectValues.add(new KeyValueEntry<>(Constants.NO_STR, "丢弃,不处理"));
        parameterSelectValues.add(new KeyValueEntry<>(Constants.YES_STR, "取消或回滚放行记录"));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameter.setInputType(1);
        // Defaults to YES_STR, the option whose label means cancelling or rolling back the pass
        // record.
        parameter.setParameterDefaultValue(Constants.YES_STR);
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("vehicleStayAlarmMediumAfterTimes");
        parameter.setParameterNameDes("车辆滞留告警升级为预警(中), 在连续收到相机通知(次)后");
        parameter.setParameterValueDes("单位次, 0表示丢弃不做处理, 当告警级别升级为中后, 监控软件提醒值班员。这需要根据相机车辆滞留判定时间, 报警间隔参数来设置此值");
        parameter.setParameterDefaultValue("0");
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("vehicleStayAlarmHighAfterTimes");
        parameter.setParameterNameDes("车辆滞留告警升级为严重(高), 在连续收到相机通知(次)后");
        parameter.setParameterValueDes("单位次, 0表示丢弃不做处理, 当告警级别升级为高后, 通知平台消息系统发送给管理者。 这需要根据相机车辆滞留判定时间, 报警间隔参数来设置此值");
        parameter.setParameterDefaultValue("0");
        parameterList.add(parameter);
        // This list is built once and set on both groundStatusDetect and gateStatusDetect, so the
        // two parameters share one list instance.
        parameterSelectValues = new ArrayList<>(2);
        parameterSelectValues.add(new KeyValueEntry<>(Constants.NO_STR, "禁用"));
        parameterSelectValues.add(new KeyValueEntry<>(Constants.YES_STR, "启用"));
        parameter = new EquipmentParameter();
        parameter.setParameterName("groundStatusDetect");
        parameter.setParameterNameDes("模拟识别区地感功能");
        parameter.setParameterValueDes("如果启用需要将相机车辆滞留判定时间改为1-3秒,报警间隔5秒(也就每5秒通知一次)。这个建议开启, 开启后方便校准车牌, 完善放行业务逻辑。");
        parameter.setParameterDefaultValue(Constants.NO_STR);
        parameter.setInputType(1);
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("gateStatusDetect");
        parameter.setParameterNameDes("道闸杆状态检测功能");
        parameter.setParameterValueDes("开启后, 相机给出的道闸状态将会参与放行逻辑判断, 注意:相机需要先开启道闸状态通知, 如果识别相机io接有道闸起杆(或落杆)到位，这里就不用开启了, 如果开启, 请设置道闸杆未归位判定时间5秒, 报警间隔5秒");
        parameter.setParameterDefaultValue(Constants.NO_STR);
        parameter.setInputType(1);
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("gatePoleAlarmMediumAfterTimes");
        parameter.setParameterNameDes("道闸杆未归位告警升级为预警(中), 在连续收到相机通知(次)后");
        parameter.setParameterValueDes("单位次, 0表示丢弃不做处理, 当告警级别升级为中后, 监控软件提醒值班员。这需要根据相机的道闸杆未归位判定时间, 报警间隔参数来设置此值。未归位有2种可能, 一是未落杆, 二是道闸故障或撞杆");
        parameter.setParameterDefaultValue("0");
        parameterList.add(parameter);
        parameter = new EquipmentParameter();
        parameter.setParameterName("gatePoleAlarmHighAfterTimes");
        parameter.setParameterNameDes("道闸杆未归位告警升级为严重(高), 在连续收到相机通知(次)后");
        parameter.setParameterValueDes("单位次, 0表示丢弃不做处理, 当告警级别升级为高后, 通知平台消息系统发送给管理者。 这需要根据相机的道闸杆未归位判定时间, 报警间隔参数来设置此值。未归位有2种可能, 一是未落杆, 二是道闸故障或撞杆");
        parameter.setParameterDefaultValue("0");
        parameterList.add(parameter);
        // Reassigning the variable gives strictlyMatchRegPlate its own list of labels and leaves
        // the list already held by the two detection parameters unchanged.
        parameterSelectValues = new ArrayList<>(2);
        parameterSelectValues.add(new KeyValueEntry<>(Constants.NO_STR, "否"));
        parameterSelectValues.add(new KeyValueEntry<>(Constants.YES_STR, "是"));
        parameter = new EquipmentParameter();
        parameter.setParameterName("strictlyMatchRegPlate");
        parameter.setParameterNameDes("与车牌识别相机严格匹配");
        parameter.setParameterValueDes("是,严格匹配:表示如果车牌识别相机识别到车牌, 必须等待RG滞留事件才进行业务判断(增强防伪,略微影响通行效率,如果RG相机故障可能导致车辆无法通行)。否:识别到车牌直接进行通行业务判断(速度快,RG相机故障不影响正常通行)。");
        // Defaults to NO_STR, which the description says lets a plate read proceed without waiting
        // for this camera's stay event.
        parameter.setParameterDefaultValue(Constants.NO_STR);
        parameter.setInputType(1);
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterList.add(parameter);
    }

    /**
     * Fills the metadata fields inherited from AbstractEquipmentDriver; nothing in this class
     * changes them afterwards.
     */
    protected void init() {
        name = DRIVER_NAME;
        // The alias is the inherited getAlisTypeName result for "ZS-RG01" followed by two fixed
        // suffixes.
        alias = getAlisTypeName("ZS-RG01") +"车道环境监控"+"AI相机驱动";
        equipmentType = 33;
        description = "用于车道监控";
        // null, so no parent driver names are declared for this driver.
        parentDriverNames = null;
        supplier = "WLYK";
        version = "1.0.0";
        driverType = 0;
        pcEquipment = false;
        // Marked as channel equipment, though isSupportMultiChannel() returns false, so a unit has
        // at most one channel.
        channelEquipment = true;
        // Default use 3 is the only key that getUseMap() offers.
        defaultUse = 3;
    }

    @Override
    public String getEquipmentTypeName() {
        return "AI环境相机";
    }

    @Override
    public boolean isSupportMultiChannel() {
        // A constant answer, independent of any equipment instance or its config.
        return false;
    }


    @Override
    public Map<Integer, String> getUseMap() {
        // A new LinkedHashMap is built on each call, so callers get insertion order and can change
        // their copy without affecting later calls.
        Map<Integer, String> useMap = new LinkedHashMap<>();
        useMap.put(3, "环境监控");
        return useMap;
    }
}
