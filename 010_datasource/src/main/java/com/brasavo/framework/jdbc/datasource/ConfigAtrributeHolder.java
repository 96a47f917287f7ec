package com.brasavo.framework.jdbc.datasource;

import java.util.Properties;

/**
 * @Title: 属性配置持有器,获取配置
 */
public interface ConfigAtrributeHolder {
    /**
     * @param group1 如配置文件数据库连接1:jdbc传统连接管理模式，2：C3p0数据库连接池
     * @param group2 如数据库配置组：mysql,oracle,sqlserver,postgredb
     * @param attri 属性配置，例如：databasename
     * @param defualtConfig 默认属性配置，例如：test_db
     */
    public String getAtrribute(String group1, String group2,
            String attri, String defualtConfig);
   
    /**
     * @param group1 如配置文件数据库连接1:jdbc传统连接管理模式，2：C3p0数据库连接池
     * @param group2 如数据库配置组：mysql,oracle,sqlserver,postgredb
     * @param attri 属性配置，例如：port
     * @param defualtConfig 默认属性配置，例如：port=1526
     */
    public int getAtrribute(String group1, String group2,
            String attri, int defualtConfig);
    
    /**
     * @param group1 如配置文件数据库连接1:jdbc传统连接管理模式，2：C3p0数据库连接池
     * @param group2 如数据库配置组：mysql,oracle,sqlserver,postgredb
     * @param attri 属性配置，例如：acquireIncrement
     * @param defualtConfig 默认属性配置，例如：acquireIncrement 1;连接池一次获取一个连接进入池中(默认为3) 
     */
    public long getAtrribute(String group1, String group2,
            String attri, long defualtConfig);
    
    /**
     * @param group1 如配置文件数据库连接1:jdbc传统连接管理模式，2：C3p0数据库连接池
     * @param group2 如数据库配置组：mysql,oracle,sqlserver,postgredb
     * @param attri 属性配置
     * @param defualtConfig 默认属性配置
     */
    public double getAtrribute(String group1, String group2,
            String attri, double defualtConfig);
    
    /**
     * @param group1 如配置文件数据库连接1:jdbc传统连接管理模式，2：C3p0数据库连接池
     * @param group2 如数据库配置组：mysql,oracle,sqlserver,postgredb
     * @param attri 属性配置
     * @param defualtConfig 默认属性配置
     */
    public float getAtrribute(String group1, String group2,
            String attri, float defualtConfig);
    /**
     * Returns connection properties for a group pair; group1 and group2 take the same kind of
     * values as in getAtrribute.
     */
    public Properties getConnectionProperties(String group1,String group2,
            String attri);  
    /**
     * Looks up connection properties by database name alone, without the group keys.
     */
    public Properties getConnectionProperties(String databaseName);
}
