/*
 * Defines a fixed table from product code to the tree of driver names that product uses, and picks
 * a default product code from configuration. The table is filled once in a static block into an
 * insertion-ordered map, so iterating it yields the products in the order written below.
 * getDefaultProductName only accepts a configured code that is a key of this table.
 */
package com.brasavo.carpark.equipment;

import com.brasavo.carpark.internel.ServiceUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 产品的硬件驱动集合
 */
public class ProductDrivers {
    
    /**
     * A driver name with optional child driver names, forming a tree. The one-argument constructor
     * leaves the children null rather than empty, so callers must check for null.
     */
    public static class DriverName{
        
        private String name;
        private DriverName[] subNames;
        
        public DriverName(String name){
            this(name,null);
        }
        
        public DriverName(String name,DriverName[] subNames){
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

    /**
     * Insertion-ordered, so the first entry below is also the first one seen when iterating.
     */
    private static final Map<String, DriverName[]> productDriverMap = new LinkedHashMap<String, DriverName[]>();
    
    static{

        // Each of these entries has one top-level driver with two child drivers. Where two codes
        // share the part after the underscore, they differ only in the top-level driver and keep
        // the same children.
        productDriverMap.put("ZS_FK", new DriverName[]{
                                                        new DriverName("brasavo_zhenshi_ip_camera_driver", new DriverName[]{
                                                                new DriverName("brasavo_fkwise_screen_driver"),
                                                                new DriverName("brasavo_ice_ip_camera_roadgate_driver")
                                                                }
                                                                )
                                                       });

        productDriverMap.put("HX_FK", new DriverName[]{
                                                        new DriverName("brasavo_ice_ip_camera_driver", new DriverName[]{
                                                                new DriverName("brasavo_fkwise_screen_driver"),
                                                                new DriverName("brasavo_ice_ip_camera_roadgate_driver")
                                                                }
                                                                )
                                                       });
        
        productDriverMap.put("ZS_QTCK", new DriverName[]{
                new DriverName("brasavo_zhenshi_ip_camera_driver", new DriverName[]{
                        new DriverName("brasavo_qtck_new_screen_driver"),
                        new DriverName("brasavo_ice_ip_camera_roadgate_driver")
                        }
                        )
               });
        
        productDriverMap.put("HX_QTCK", new DriverName[]{
                new DriverName("brasavo_ice_ip_camera_driver", new DriverName[]{
                        new DriverName("brasavo_qtck_new_screen_driver"),
                        new DriverName("brasavo_ice_ip_camera_roadgate_driver")
                        }
                        )
               });
        
        productDriverMap.put("ZS_KEF", new DriverName[]{
                new DriverName("brasavo_zhenshi_ip_camera_driver", new DriverName[]{
                        new DriverName("brasavo_kefab_screen_driver"),
                        new DriverName("brasavo_ice_ip_camera_roadgate_driver")
                        }
                        )
               });
        
    
        productDriverMap.put("HX_KEF", new DriverName[]{
                new DriverName("brasavo_ice_ip_camera_driver", new DriverName[]{
                        new DriverName("brasavo_kefab_screen_driver"),
                        new DriverName("brasavo_ice_ip_camera_roadgate_driver")
                        }
                        )
               });
        
        productDriverMap.put("ZS_K2", new DriverName[]{
                new DriverName("brasavo_zhenshi_ip_camera_driver", new DriverName[]{
                        new DriverName("brasavo_dnct_k2_screen_driver"),
                        new DriverName("brasavo_ice_ip_camera_roadgate_driver")
                        }
                        )
                });
        
        // Unlike the others, this product has two top-level drivers, the second with no children,
        // and its first driver has a single child.
        productDriverMap.put("HM_H2", new DriverName[]{
                new DriverName("brasavo_ice_ip_camera_driver", new DriverName[]{
                        new DriverName("brasavo_ice_ip_camera_roadgate_driver")
                        }
                        ),
                new DriverName("brasavo_hm_h2dp70x_net_screen_driver")
               });
        
    }
    
    /**
     * Returns the table itself rather than a copy, so a change made by a caller is seen by every
     * later lookup, including getDefaultProductName.
     */
    public static Map<String ,DriverName[]> getProductDriverMap(){
    	return productDriverMap;
    }
    
    /**
     * 获取默认的产品名称
     */
    public static String getDefaultProductName(){
    	// Without a service context or config, the fallback below is used.
    	if (ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getConfig()!=null) {
            
			String v = ServiceUtil.getServiceContext().getConfig().getProperty("default_eq_driver");
			
			// The value is trimmed before lookup: " HX_FK " yields "HX_FK". An empty value, or a
			// code not in the table such as "ABC", falls through to "ZS_FK".
			if(v!=null && (v=v.trim()).length()>0 && (productDriverMap.get(v)!=null)){
				return v;
			}
		}
    	
    	// This fallback is also the first entry of the table.
    	return "ZS_FK";
    }
    
}
