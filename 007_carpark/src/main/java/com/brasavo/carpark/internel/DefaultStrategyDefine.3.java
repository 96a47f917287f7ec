package com.brasavo.carpark.internel;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.StrategyDefineAdapter;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.vo.DesKeyValueEntry;
import com.brasavo.framework.KeyValueEntry;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds the per-channel, per-pass-type strategy entries; the entry set and keys depend on whether
 * the channel is unmanned and whether its area definition has exit and/or enter areas.
 */
public class DefaultStrategyDefine extends StrategyDefineAdapter {

    /**
     * Builds the list of channel and pass-type strategy entries for a given channel number and passport type number.
     */
    @Override
    public List<DesKeyValueEntry<String, String>> newChannelPassportTypeStrategyList(String channelNo,
            String passportTypeNo) {
        if(channelNo == null || channelNo.length() == 0){
            return null ;
        }
        
        Map<String,CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
        if(channelMap == null){
            return null;
        }
        
        /** channel */
        CarparkChannel channel = channelMap.get(channelNo);
        if(channel==null){
            return null ;
        }
    
        /** pass_type */
        Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
        if(passportTypeMap == null){
            return null;
        }
        if(passportTypeNo == null || passportTypeNo.length() == 0){
            return null ;
        }
        CarparkPassportType passportType = passportTypeMap.get(passportTypeNo) ;
        if(passportType == null){
            return null ;
        }
        
        List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();
        
        //取出此通道的区域定义
        ChannelArea channelArea = (ChannelArea) ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);
        if(channelArea == null){
            return null ;
        }
        
        boolean exit = channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty() ;
        boolean enter = channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty() ;
        // channel_mode 1 = 无人通道
        boolean unManned = channel.getChannel_mode() == 1 ;
        
       
        String defaultValue ;
        
        {
            if(!unManned){
                //人工通道
                List<KeyValueEntry<String, String>> passMannedlist = new LinkedList<KeyValueEntry<String, String>>();
                if(exit){
                    // The last exit area is the one checked; an area level above 1 marks an inner
                    // area, where the manned pass option only offers plain automatic release.
                    CarparkArea outArea = (CarparkArea) channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1);
                    if(outArea.getArea_level() > 1){
                        defaultValue = "1" ;
                        passMannedlist.add(new KeyValueEntry<String, String>("1" , "自动放行"));
                    }
                    else{
                        // On an outermost exit, pass type 0 defaults to duty-staff confirmation
                        // ("2") unless use_muti_car is 1; every other pass type defaults to
                        // automatic release ("1").
                        if(passportType.getPass_type() == 0){
                            if(passportType.getUse_muti_car() == 1){
                                defaultValue = "1" ;
                            }
                            else{
                                defaultValue = "2" ;
                            }
                        }
                        else{
                            defaultValue = "1" ;
                        }
                        passMannedlist.add(new KeyValueEntry<String, String>("1" , "自动放行,产生费用才弹框"));
                    }
                }
                else{
                    defaultValue = "1" ;
                    passMannedlist.add(new KeyValueEntry<String, String>("1" , "自动放行"));
                }
                
                passMannedlist.add(new KeyValueEntry<String, String>("2" , "值班人员弹框确认")); 
                passMannedlist.add(new KeyValueEntry<String, String>("3" , "禁止通行")); 
                
                // Manned channels use key suffix _0 and unmanned ones _1, so the same pass type
                // stores separate settings per channel mode.
                returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PASS_0", "放行处理", defaultValue, "可用用于简单的权限控制，比如临停车禁止通行", passMannedlist));
                
            }
            else{
                //无人通道
                defaultValue = "1" ;
                List<KeyValueEntry<String, String>> passUnmannedlist = new LinkedList<KeyValueEntry<String, String>>();
               
                if(exit){
                    passUnmannedlist.add(new KeyValueEntry<String, String>("1" , "自动放行,产生费用自助缴费"));
                }
                else{
                    passUnmannedlist.add(new KeyValueEntry<String, String>("1" , "自动放行"));
                }
                passUnmannedlist.add(new KeyValueEntry<String, String>("3" , "禁止通行")); 
                returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PASS_1", "放行处理", defaultValue, "可用用于简单的权限控制，比如临停车禁止通行", passUnmannedlist));
                
            }
            
            
        }
        
        /**
         * 以下为共用部分
         */
        
        /** 共用的异常处理选项 */
        List<KeyValueEntry<String, String>> passExceptionlist = new LinkedList<KeyValueEntry<String, String>>();
        // Shared exception options: "2" is added only when staff are present, so an unmanned
        // default must never be "2".
        if(!unManned){
            passExceptionlist.add(new KeyValueEntry<String, String>("2" , "值班人员弹框确认")); 
        }
        passExceptionlist.add(new KeyValueEntry<String, String>("1" , "允许,忽略")); 
        passExceptionlist.add(new KeyValueEntry<String, String>("3" , "禁止通行")); 
        
        /** 产生费用时的播报方式 */
        List<KeyValueEntry<String, String>> passPlayFeeVociceList = new LinkedList<KeyValueEntry<String, String>>();
        if(!unManned){
            passPlayFeeVociceList.add(new KeyValueEntry<String, String>("0", "直接播报金额")); 
            passPlayFeeVociceList.add(new KeyValueEntry<String, String>("1", "播报人工确认中")); 
            returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_FEE_PLAY_VOICE", "当识别到车牌或刷卡产生费用", "0", "如果希望每人工判断车型后再手动播报,可选择先播报人工确认中", passPlayFeeVociceList));
        }

    
        /** 未找到入场记录,异常处理 */
        if(exit){
            // The default here repeats the exit-area rule above: inner exits allow, and on
            // outermost exits pass types 2 and 4 allow, while others are refused when unmanned or
            // referred to staff when manned.
            CarparkArea outArea = (CarparkArea) channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1);
            if(outArea.getArea_level() > 1){
                defaultValue = "1" ;
            }
            else{
                if(unManned){
                    if(passportType.getPass_type() == 2 ||
                            passportType.getPass_type() == 4){
                        defaultValue = "1";
                    }
                    else{
                        defaultValue = "3" ;
                    }
                }
                else{
                    if(passportType.getPass_type() == 2 ||
                            passportType.getPass_type() == 4){
                        defaultValue = "1" ;
                    }
                    else{
                        defaultValue = "2" ;
                    }
                }
            }
            
            // This list always includes "2" even on unmanned channels, unlike the shared list,
            // although the unmanned default is "1" or "3".
            List<KeyValueEntry<String, String>> passExceptionlistb = new LinkedList<KeyValueEntry<String, String>>();
            passExceptionlistb.add(new KeyValueEntry<String, String>("2" , "值班人员弹框确认")); 
            passExceptionlistb.add(new KeyValueEntry<String, String>("1" , "允许,忽略")); 
            passExceptionlistb.add(new KeyValueEntry<String, String>("3" , "禁止通行")); 
            returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_PASS_NOT_RECORD_1" : "CHANNEL_PASSTYPE_PASS_NOT_RECORD_0", "未找到入场记录", defaultValue, "异常处理策略", passExceptionlistb));
        }
           
        /** 车牌/ETC重复入场 */
        if(enter){
            // Shares passExceptionlist with later entries by reference; the parking-full entry
            // copies it before adding "4" so the shared list is not altered.
            returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_1" : "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0", "[车牌/ETC]重复入场", "1", "异常处理策略", passExceptionlist));
        }
        
        /** 扫码/刷卡重复入场 */
        if(enter){
            CarparkArea enterArea = (CarparkArea) channelArea.getEnterAreas().get(0);
            // Both branches give the same result: pass types 2 and 4 default to "1", all others to
            // "3".
            if(enterArea.getArea_level() > 1){
                //如果为内部区域入口
                if(passportType.getPass_type() == 2 ||
                        passportType.getPass_type() == 4){
                    defaultValue = "1" ;
                }
                else{
                    defaultValue = "3" ;
                }
            }
            else{
                if(passportType.getPass_type() == 2 ||
                        passportType.getPass_type() == 4){
                    defaultValue = "1" ;
                }
                else{
                    defaultValue = "3" ;
                }
            }
            
            returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_1" : "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_0", "[扫码/刷卡]重复入场", defaultValue, "异常处理策略", passExceptionlist));
        }
        
        /** 无通行权限 */
        List<KeyValueEntry<String, String>> passExceptionlist0 = new LinkedList<KeyValueEntry<String, String>>();
        if(!unManned){
            passExceptionlist0.add(new KeyValueEntry<String, String>("2" , "值班人员弹框确认")); 
        }
        passExceptionlist0.add(new KeyValueEntry<String, String>("3" , "禁止通行")); 
        returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_1" : "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_0", "无权限通行", "3", "异常处理策略", passExceptionlist0));
        
        /** 车位已满处理方式 */
        if(enter){
            // A fresh list is built so the extra "4" option appears only under the parking-full
            // key, not under the repeat-entry or expiry keys that share passExceptionlist.
            List<KeyValueEntry<String, String>> passExceptionlistx = new LinkedList<KeyValueEntry<String, String>>();
            passExceptionlistx.addAll(passExceptionlist);
            passExceptionlistx.add(new KeyValueEntry<String, String>("4", "排队等候")); 
            returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_PARKING_FULL_1" : "CHANNEL_PASSTYPE_PARKING_FULL_0", "车位已满", "1", "车位已满处理方式。排队等候是指：识别到车牌，发现车位已满，等待开闸，直到有其它车离场(有余位)再自动开闸",passExceptionlistx));
        }
        
        /** 有效期过期 */
        if(passportType.getPass_type() == 2){
            returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_1" : "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0", "有效期过期", "1","异常处理策略", passExceptionlist));
        }
        
       /** 是否为白名单*/
        if(passportType.getPass_type() == 2 ||
                passportType.getPass_type() == 4){
            List<KeyValueEntry<String, String>> lo = new LinkedList<KeyValueEntry<String, String>>();
            lo.add(new KeyValueEntry<String, String>(Constants.YES_STR, "是")); 
            lo.add(new KeyValueEntry<String, String>(Constants.NO_STR, "否")); 
            returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_WHITELIST", "是否为白名单", Constants.YES_STR, "该车牌类型对于此通道来说是否是白名单，多用于相机白名单下载。黑名单: 只要车牌/卡类型名称 以 【黑名单】开头，比如黑名单,黑名单车 ...或者注册车牌状态为黑名单都归类为黑名单，该设置更改后1分钟左右生效 ",lo));
        }
        
        /** 放行显示与语音 */
        returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_DISPLAY_VOICE", "放行显示与语音", "默认", "默认:入口欢迎光临，出口一路顺风。如果需要自定义，请输入自定义内容，比如一路平安，如果车道屏不支持TTS语音，且语音未定义，只能播报默认值, 此处优先级高于车道策略定义的", null));
        
        // The forced-confirmation time window exists only on manned channels; "0" disables it, and
        // the value is a comma-separated list of start-end times with each start before its end.
        if(!unManned){
            /** 强制人工确认时间段 */
            returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_NO_FORECE_DIALOG_0", "强制人工确认时间范围", "0" , "当放行方式为自动放行是此设置有意义, 0表示关闭此功能. 此工作模式是每天, 多个时间段用英文逗号隔开, 开始时间必须小于结束时间, 比如 00:00:00-08:00:00, 18:00:00-23:59:59 表示下午6点到早上8点需要强制人工确认, 其他时间按通行策略定义的放行", null));
        }
        
        // Entry order is fixed by the code above: the pass entry always comes first, and the
        // display/voice entry always follows the conditional exception entries.
        return returnList ;
    }

}
