/*
 * Basic carpark setup. It reads and counts areas and channels, optionally limited by area level
 * and parent area, and maps areas to their channels. It also collects equipment IPs, picks free
 * IPs, inserts default channel equipment, serves cached lists and deletes charge rules.
 */
package com.brasavo.carpark.service;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.ProductDrivers;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;

/**
 * 基础设置相关服务。
 *
 */
public interface BasicSettingService {

    List<CarparkArea> getCarparkAreaList();

    /**
     * areaLevel and parentAreaNo narrow the list, and the caller supplies the CommonDaoService
     * used for the lookup.
     */
    List<CarparkArea> getCarparkAreaList(Integer areaLevel, Integer parentAreaNo, CommonDaoService commonDaoService);

    int getAreaNumber(Integer areaLevel, Integer parentAreaNo, CommonDaoService commonDaoService);

    /**
     * Each area maps to its channels, each channel paired with an Integer in a KeyValueEntry.
     */
    Map<CarparkArea, List<KeyValueEntry<CarparkChannel, Integer>>> getAreaChannelRelations(Integer areaLevel, Integer parentAreaNo, CommonDaoService commonDaoService);

    int getChannelNumber(Integer areaLevel, Integer parentAreaNo, CommonDaoService commonDaoService);

    /**
     * 获取所有设备的ip设置 Map<设备类型_通道号,ip>
     *
     * @param areaLevel
     * @param parentAreaNo
     * @return
     */
    Map<String, String> getAllEquipmentIpSetMap(Integer areaLevel, Integer parentAreaNo, CommonDaoService commonDaoService);

    /**
     * Takes the set of IPs already taken and a default IP; the longer insert overload takes the
     * same two inputs.
     */
    String getAvailableIp(Set<String> usedIps, String defaultIp);

    /**
     * The short form takes one IP and a product name.
     */
    void insertDefaultChannelEquipments(Integer areaNo, Integer channelNo, String ip, CommonDaoService commonDaoService, SqlSession sqlSession, String remark, String productName);

    /**
     * The long form takes an array of IPs, a default driver and driver name, an equipment type,
     * and the used-IP set with a default IP.
     */
    void insertDefaultChannelEquipments(Integer areaNo, Integer channelNo, String[] ips, CommonDaoService commonDaoService, SqlSession sqlSession, EquipmentDriver defaultDriver, String remark, int equipmentType, Set<String> usedIps, String defaultIp, ProductDrivers.DriverName defaultDriverName, String productName);

    /**
     * 从缓存中获取通道列表
     *
     * @return 通道列表
     */
    List<CarparkChannel> getChannelListFromCache();

    /**
     * 从缓存中获取通行证类型列表
     *
     * @return 通行证类型列表
     */
    List<CarparkPassportType> getPassportTypeListFromCache();

    /**
     * 从缓存中获取车辆类型列表
     *
     * @return 车辆类型列表
     */
    List<CarparkCarType> getCarTypeListFromCache();

    /**
     * 从缓存中获取区域列表
     *
     * @return 区域列表
     */
    List<CarparkArea> getAreaListFromCache();

    /**
     * A rule is picked by area, passport type, car type, seat type and seat number, and the int
     * result comes back; like the inserts, it takes the caller's SqlSession.
     */
    int deleteChargeRule(String areaNo, String passportTypeNo, String carTypeNo, Integer seatType, Integer seatNo, CommonDaoService commonDaoService, SqlSession sqlSession);
}
