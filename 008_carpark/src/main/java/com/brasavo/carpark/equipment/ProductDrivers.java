/*
 * Static table mapping product model names to the drivers each product needs. Each entry is an
 * ordered array of DriverName nodes, and a node may nest sub-drivers that depend on it.
 * getDefaultProductName picks the model named by the "default_eq_driver" service property, but
 * only if it is a key of the table. Otherwise it falls back to the first registered model.
 */
package com.brasavo.carpark.equipment;

import com.brasavo.carpark.internel.ServiceUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 设备型号列表
 */
public class ProductDrivers {
    /**
     * 设备名称对应的设备驱动依赖表
     */
    private static final Map<String, DriverName[]> productDriverMap = new LinkedHashMap<String, DriverName[]>();

    static {
        // Each model lists two top-level drivers. The first is a camera driver that nests a
        // roadgate sub-driver, and the second is a screen driver. The LinkedHashMap keeps these
        // four entries in insertion order.
        productDriverMap.put("YF-ARC-HC05", new DriverName[]{new DriverName("brasavo_ice_ip_camera_driver", new DriverName[]{new DriverName("brasavo_ice_ip_camera_roadgate_driver")}), new DriverName("wlyk_lcd_net_screen_driver")});
        productDriverMap.put("YF-ARC-HE05", new DriverName[]{new DriverName("brasavo_ice_ip_camera_driver", new DriverName[]{new DriverName("brasavo_ice_ip_camera_roadgate_driver")}), new DriverName("fk_led_485_screen_driver")});
        productDriverMap.put("YF-ARC-ZC05", new DriverName[]{new DriverName("brasavo_zhenshi_ip_camera_driver", new DriverName[]{new DriverName("brasavo_ice_ip_camera_roadgate_driver")}), new DriverName("wlyk_lcd_net_screen_driver")});
        productDriverMap.put("YF-ARC-ZE05", new DriverName[]{new DriverName("brasavo_zhenshi_ip_camera_driver", new DriverName[]{new DriverName("brasavo_ice_ip_camera_roadgate_driver")}), new DriverName("fk_led_485_screen_driver")});
    }

    /**
     * Returns the table itself rather than a copy, so changes made through it affect every later
     * lookup.
     */
    public static Map<String, DriverName[]> getProductDriverMap() {
        return productDriverMap;
    }

    /**
     * @return getDefaultProductName  获取默认的产品型号
     */
    public static String getDefaultProductName() {
        // Reads the property only when both the service context and its config exist. The value is
        // trimmed first, so " YF-ARC-ZE05 " resolves to YF-ARC-ZE05. A blank value, or a name not
        // in the table such as "ABC", falls through to YF-ARC-HC05.
        if (ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getConfig() != null) {
            String v = ServiceUtil.getServiceContext().getConfig().getProperty("default_eq_driver");
            if (v != null) {
                v = v.trim();
                if (v.length() > 0 && productDriverMap.get(v) != null) {
                    return v;
                }
            }
        }
        return "YF-ARC-HC05";
    }

    /**
     * Tree node for one driver name. subNames is null for a leaf, as with nodes built through the
     * single-argument constructor.
     */
    public static class DriverName {
        private String name;
        private DriverName[] subNames;

        public DriverName(String name) {
            this(name, null);
        }

        public DriverName(String name, DriverName[] subNames) {
            this.name = name;
            this.subNames = subNames;
        }

        public String getName() {
            return name;
        }

        public DriverName[] getSubNames() {
            return subNames;
        }
    }
}
