package com.brasavo.carpark.cloud;

/**
 * The Aliyun OSS storage that the cloud hands the car park for its pictures, as the connect
 * answer gives it (field uploadPicOssConfig).
 */
public class CarparkUploadPicOssConfig {
	private String accessKeyId;
	private String accessKeySecret;
	private String bucket;
	/**
	 * 访问域名
	 */
	private String domain;
	/**
	 * 图片存放的基础路径
	 */
	private String basicPath;

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public void setAccessKeySecret(String accessKeySecret) {
		this.accessKeySecret = accessKeySecret;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getBasicPath() {
		return basicPath;
	}

	public void setBasicPath(String basicPath) {
		this.basicPath = basicPath;
	}
}
