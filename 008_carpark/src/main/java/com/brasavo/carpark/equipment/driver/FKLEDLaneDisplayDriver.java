package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FKLEDLaneDisplayDriver extends AbstractEquipmentDriver {

    public static final String DRIVER_NAME= "fk_led_485_screen_driver";

    /**
     * Runs init on construction so the name, alias and parent driver list are set before the
     * driver is used.
     */
    public FKLEDLaneDisplayDriver(){
        init();
    }


    protected void init(){
        name=DRIVER_NAME;
        // The alias joins the result of getAlisTypeName, the text "(LED) " and the localized lane
        // display driver name.
        alias = getAlisTypeName("YF-ARC-E05")+"(LED) "+L.get("laneDisplayDriverName");
        parentDriverNames = null;
        equipmentType = 10;
        defaultUse = 1;
        description="";
        supplier="WLYK";
        version="1.0.0";
        pcEquipment=false;
        channelEquipment=true;
        // This assignment replaces the null set above, so the display is listed under two camera
        // drivers as its possible parents.
        parentDriverNames= new String[] {"brasavo_ice_ip_camera_driver", "brasavo_zhenshi_ip_camera_driver"};
    }


    @Override
    public String getEquipmentTypeName(){
        return L.get("laneDisplayName");
    }


    @Override
    protected void doStartEquipment(Equipment equipment, Map<String, String> config){
        // The config is stored on the equipment before the action is built, so it is already in
        // place when the action receives the equipment.
        equipment.setEquipmentConfig(createEquipmentConfig(config));
        FKLEDLaneDisplayAction action= new FKLEDLaneDisplayAction(equipment,this);
        // doStopEquipment fetches the action through getEquipmentAction() and casts it to
        // FKLEDLaneDisplayAction without a check, so this registration must happen for stop to
        // work.
        setAction(equipment,action);
        action.start();
    }


    /**
     * If the equipment holds an action of another type, the cast throws ClassCastException, and if
     * it holds none, the call fails on null.
     */
    @Override
    protected void doStopEquipment(Equipment equipment){
        ((FKLEDLaneDisplayAction)equipment.getEquipmentAction()).stop();
    }


    @Override
    protected void addParameterDefinitionList(List<EquipmentParameter> parameterDefinitionList){
        EquipmentParameter parameter= new EquipmentParameter();
        parameter.setParameterName("uatIndex");
        parameter.setParameterNameDes(L.get("labelConnectedCameraSerialPort"));
        parameter.setParameterDefaultValue("0");
        parameter.setInputType(1);
        List<KeyValueEntry<String,String>> parameterSelectValues= new ArrayList<>(2);
        // The stored value is zero-based while the label is one-based, so picking serial port 2
        // stores "1".
        parameterSelectValues.add(new KeyValueEntry<>("0",L.get("labelSerialPortNum","1")));
        parameterSelectValues.add(new KeyValueEntry<>("1",L.get("labelSerialPortNum","2")));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterDefinitionList.add(parameter);

        parameter= new EquipmentParameter();
        parameter.setParameterName("RS485_ADDR");
        parameter.setParameterNameDes(L.get("labelRS485Address"));
        // The address has no select list, only the default "100".
        parameter.setParameterDefaultValue("100");
        parameterDefinitionList.add(parameter);

        parameter= new EquipmentParameter();
        parameter.setParameterName("display_tyle");
        parameter.setParameterNameDes(L.get("labelScreenOrientation"));
        parameter.setParameterDefaultValue("0");
        parameter.setInputType(1);
        parameterSelectValues= new ArrayList<>(2);
        parameterSelectValues.add(new KeyValueEntry<>("0",L.get("labelLandscapeScreen")));
        parameterSelectValues.add(new KeyValueEntry<>("1",L.get("labelVerticalScreen")));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterDefinitionList.add(parameter);

        parameter= new EquipmentParameter();
        parameter.setParameterName("screen_modex");
        parameter.setParameterNameDes(L.get("labelScreenStyle"));
        parameter.setParameterDefaultValue("0");
        parameter.setInputType(1);
        parameterSelectValues= new ArrayList<>(2);
        parameterSelectValues.add(new KeyValueEntry<>("0",L.get("labelDualColorScreen")));
        parameterSelectValues.add(new KeyValueEntry<>("1",L.get("labelFullColorScreen")));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterDefinitionList.add(parameter);



        parameter= new EquipmentParameter();
        parameter.setParameterName("trafficLights");
        parameter.setParameterNameDes(L.get("labelTrafficLight"));
        parameter.setParameterDefaultValue("0");
        parameter.setInputType(1);
        parameterSelectValues= new ArrayList<>(2);
        parameterSelectValues.add(new KeyValueEntry<>("0",L.get("labelDisable")));
        parameterSelectValues.add(new KeyValueEntry<>("1",L.get("labelEnable")));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterDefinitionList.add(parameter);

        parameter= new EquipmentParameter();
        parameter.setParameterName("support_heartbeat");
        parameter.setParameterNameDes(L.get("labelStatusDetection"));
        parameter.setParameterDefaultValue("0");
        parameter.setInputType(1);
        parameterSelectValues= new ArrayList<>(2);
        parameterSelectValues.add(new KeyValueEntry<>("0",L.get("labelDisable")));
        parameterSelectValues.add(new KeyValueEntry<>("1",L.get("labelEnable")));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterDefinitionList.add(parameter);

        parameter= new EquipmentParameter();
        parameter.setParameterName("character_encoding");
        parameter.setParameterDefaultValue("UTF-8");
        parameter.setParameterNameDes(L.get("labelCharacterEncoding"));
        // Each encoding option uses the charset name as both value and label, five choices in all
        // with "UTF-8" as default.
        parameterSelectValues= new ArrayList<>();
        parameterSelectValues.add(new KeyValueEntry<>("UTF-8", "UTF-8"));
        parameterSelectValues.add(new KeyValueEntry<>("GBK", "GBK"));
        parameterSelectValues.add(new KeyValueEntry<>("GB2312", "GB2312"));
        parameterSelectValues.add(new KeyValueEntry<>("ISO-8859-1", "ISO-8859-1"));
        parameterSelectValues.add(new KeyValueEntry<>("unicode", "unicode"));
        parameter.setInputType(1);
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterDefinitionList.add(parameter);


        parameter= new EquipmentParameter();
        parameter.setParameterName("display_count");
        parameter.setParameterNameDes(L.get("labelNumberOfScreens"));
        // Only 2 or 4 lines can be chosen, with 4 as default.
        parameter.setParameterDefaultValue("4");
        parameter.setInputType(1);
        parameterSelectValues= new ArrayList<>(2);
        parameterSelectValues.add(new KeyValueEntry<>("2",L.get("labelLines","2")));
        parameterSelectValues.add(new KeyValueEntry<>("4",L.get("labelLines","4")));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterDefinitionList.add(parameter);

        parameter= new EquipmentParameter();
        parameter.setParameterName("show_time_line");
        parameter.setParameterNameDes(L.get("labelTimeDisplay"));
        parameter.setParameterDefaultValue("1");
        parameter.setInputType(1);
        parameterSelectValues= new ArrayList<>(4);
        parameterSelectValues.add(new KeyValueEntry<>("0",L.get("labelDoNotDisplay")));
        parameterSelectValues.add(new KeyValueEntry<>("1",L.get("labelLineX","1")));
        parameterSelectValues.add(new KeyValueEntry<>("2",L.get("labelLineX","2")));
        parameterSelectValues.add(new KeyValueEntry<>("3",L.get("labelLineX","3")));
        parameterSelectValues.add(new KeyValueEntry<>("4",L.get("labelLineX","4")));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterDefinitionList.add(parameter);

        // These three option lists are built once, and the same list objects are handed to every
        // line's parameters, so all four lines offer identical choices.
        List<KeyValueEntry<String,String>> displayTypeValues= new ArrayList<>(2);
        displayTypeValues.add(new KeyValueEntry<>("1",L.get("lableFixedText")));
        displayTypeValues.add(new KeyValueEntry<>("2",L.get("remainParkingSpace")));

        // Option "0" for total remaining spaces is always first; space types from the
        // configuration cache follow it.
        List<KeyValueEntry<String,String>> spaceTypeValues= new LinkedList<>();
        spaceTypeValues.add(new KeyValueEntry<>("0",L.get("labelTotalRemainSpaces")));
        // When the service context or its config cache is null, or the space type map is empty,
        // only the total option is offered.
        if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getDBConfigCache()!=null) {
            Map<String, String> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
            if (vmap != null && !vmap.isEmpty()){
                boolean hasSubArea=false;
                Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
                if(areaMap!=null&&!areaMap.isEmpty()){
                    for(CarparkArea area:areaMap.values()){
                        // One area with a level above 1 is enough to set hasSubArea; the loop
                        // keeps going but the result stays the same.
                        if(area.getArea_level()>1){
                            hasSubArea=true;
                        }
                    }
                }
                for (Map.Entry<String, String> entry : vmap.entrySet()) {
                    spaceTypeValues.add(new KeyValueEntry<>(entry.getKey(), entry.getValue()));
                    if(hasSubArea){
                        // With nested areas present, each space type gets a second option whose
                        // key has the "rs-" prefix. For example, key "5" yields options "5" and
                        // "rs-5", the latter labelled with the excluding-nested-area suffix.
                        spaceTypeValues.add(new KeyValueEntry<>("rs-"+entry.getKey(), entry.getValue()+"("+L.get("labelExcludingNestedArea")+")"));
                    }
                }
            }
        }

        List<KeyValueEntry<String,String>>  colorValues= new ArrayList<>(3);
        colorValues.add(new KeyValueEntry<>("1",L.get("colorRed")));
        colorValues.add(new KeyValueEntry<>("2",L.get("colorGreen")));
        colorValues.add(new KeyValueEntry<>("3",L.get("colorYellow")));

        for (int i=1;i<=4;i++){
            parameter= new EquipmentParameter();
            parameter.setParameterName("display_position_"+i+"_type");
            parameter.setParameterNameDes(L.get("labelLineIdleDisplayType",String.valueOf(i)));
            parameter.setParameterDefaultValue("1");
            parameter.setInputType(1);
            parameter.setParameterSelectValues(displayTypeValues);
            parameterDefinitionList.add(parameter);

            parameter= new EquipmentParameter();

            // This and the two entries below name display_position_i_type as their parent key. The
            // suffixes type1 and type2 match the parent's values "1" (fixed text) and "2"
            // (remaining spaces).
            parameter.setParentParameterKey("display_position_"+i+"_type");
            parameter.setParameterName("display_position_"+i+"_type1");
            parameter.setParameterNameDes(L.get("labelLineIdleLineDisplayContent",String.valueOf(i)));
            if(i==1){
                parameter.setParameterDefaultValue("Slow down and drive slowly");
            }else if(i==2){
                parameter.setParameterDefaultValue("Pay attention to safe driving");
            }else if(i==3){
                parameter.setParameterDefaultValue("Keep a safe distance between cars");
            }else{
                parameter.setParameterDefaultValue("License plate recognition");
            }
            parameterDefinitionList.add(parameter);

            parameter= new EquipmentParameter();
            parameter.setParentParameterKey("display_position_"+i+"_type");
            parameter.setParameterName("display_position_"+i+"_type2");
            parameter.setParameterNameDes(L.get("labelTipLineDisplayParkingSpacesType",String.valueOf(i)));
            parameter.setInputType(1);
            parameter.setParameterSelectValues(spaceTypeValues);
            parameter.setParameterDefaultValue("0");
            parameterDefinitionList.add(parameter);

            parameter= new EquipmentParameter();
            parameter.setParentParameterKey("display_position_"+i+"_type");
            parameter.setParameterName("display_position_"+i+"_type2_c");
            parameter.setParameterNameDes(L.get("labelLineIdleLineDisplayContent",String.valueOf(i)));
            // The default text contains a {0} placeholder within the sentence.
            parameter.setParameterDefaultValue("{0} parking spaces remaining");
            parameterDefinitionList.add(parameter);

            parameter= new EquipmentParameter();
            parameter.setParameterName("display_position_"+i+"_color");
            parameter.setParameterNameDes(L.get("labelLineFontColor",String.valueOf(i)));
            if(i==1){
                parameter.setParameterDefaultValue("1");
            }else if(i==2){
                parameter.setParameterDefaultValue("2");
            }else if(i==3){
                parameter.setParameterDefaultValue("2");
            }else{
                parameter.setParameterDefaultValue("1");
            }
            parameter.setInputType(1);
            parameter.setParameterSelectValues(colorValues);
            parameterDefinitionList.add(parameter);

        }

    }


    @Override
    public boolean isSupportMultiChannel(){
        return true;
    }


    /**
     * LinkedHashMap keeps insertion order, so use 1 is listed before use 2.
     */
    @Override
    public Map<Integer,String> getUseMap(){
        Map<Integer,String> map= new LinkedHashMap<>();
        map.put(1,L.get("labelLaneInformationDisplay"));
        map.put(2,L.get("labelRemainingParkingSpaceScreen"));
        return map;
    }



}
