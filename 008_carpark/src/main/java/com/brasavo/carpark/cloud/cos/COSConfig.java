package com.brasavo.carpark.cloud.cos;

/**
 * The Tencent COS storage that the cloud hands the car park for its pictures, as the connect
 * answer gives it (field uploadPicCosConfig); it signs the requests to the bucket as their
 * credentials.
 */
public class COSConfig implements COSCredentials {
	private String secretId;
	/**
	 * SecretKey
	 */
	private String seretKey;
	/**
	 * 地域, e.g. ap-guangzhou
	 */
	private String region;
	/**
	 * 存储桶, BucketName-APPID
	 */
	private String bucket;
	/**
	 * 访问域名, empty for the default domain
	 */
	private String domain;
	/**
	 * 图片存放的基础路径
	 */
	private String basicPath;
	/**
	 * 存储类型, e.g. STANDARD
	 */
	private String storageClass;

	public String getSecretId() {
		return secretId;
	}

	public void setSecretId(String secretId) {
		this.secretId = secretId;
	}

	public String getSeretKey() {
		return seretKey;
	}

	public void setSeretKey(String seretKey) {
		this.seretKey = seretKey;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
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

	public String getStorageClass() {
		return storageClass;
	}

	public void setStorageClass(String storageClass) {
		this.storageClass = storageClass;
	}

	/**
	 * @return 默认访问域名 {bucket}.cos.{region}.myqcloud.com
	 */
	public String generateDomain() {
		return bucket + ".cos." + region + ".myqcloud.com";
	}

	/**
	 * @return the APPID, the part of the bucket name after its last '-'
	 */
	@Override
	public String getCOSAppId() {
		if (bucket == null)
			return null;
		int x = bucket.lastIndexOf('-');
		return x == -1 ? null : bucket.substring(x + 1);
	}

	@Override
	public String getCOSAccessKeyId() {
		return secretId;
	}

	@Override
	public String getCOSSecretKey() {
		return seretKey;
	}
}
