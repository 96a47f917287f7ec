package com.brasavo.carpark.cloud.cos;

/**
 * Credentials an object storage request is signed with; implementations supply all three values.
 */
public interface COSCredentials {

    /**
     * 获取COS account的APPID.
     *
     * @return 返回COS account的APPID.
     */
    public String getCOSAppId();

    /**
     * 获取用于标示用户的ID，相当于用户名.
     *
     * @return 返回用于标示用户的ID，相当于用户名.
     */
    public String getCOSAccessKeyId();

    /**
     * 获取用于验证用户的密钥，相当于密码.
     *
     * @return 返回用于验证用户的密钥，相当于密码.
     */
    public String getCOSSecretKey();
}
