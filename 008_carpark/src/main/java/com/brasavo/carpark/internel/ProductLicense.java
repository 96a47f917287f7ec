/*
 * Loads and parses the product license. read() first tries app.license in the configuration
 * directory and falls back to a copy found on the class path. Both loaders read the whole content
 * into memory and hand it to readFromData. readFromData checks the leading byte and passes the
 * rest to RsaUtil.decrypt with the cloud public key. It then reads fixed-order fields from the
 * returned buffer and turns three raw key blocks into strings through UsbDog.getM. readFromData,
 * readFromFile and readFromClassPath report every failure as null, and both loaders also drop a
 * license whose product type is not 4.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.PathFinder;
import com.brasavo.framework.RsaUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * 产品的授权证书。
 * 
 * 优先读取配置目录下的app.license，如果失败读取类路径的app.license证书.
 */
public class ProductLicense {
	// id
	private int id;
	// 授权单位id
	private int org_id;
	// 相机签名类型
	private int use_camera_sign_type;
	// 是否需要授权主机签名
	private int need_auth_host_sign;
	// 授权的签名密钥
	private String auth_sign_key;
	// 授权加密狗类型
	private int auth_dog_type;
	// 授权加密狗读取的密钥
	private String auth_dog_read_key;
	// 是否需要授权单位
	private int need_auth_org;
	// 授权单位名字代码
	private int auth_ui_code;
	// 系统产品类型的标识代码
	private int product_type;
	// 加密相机的密钥
	private String camera_crypto_key;
	/**
	 * Last flag byte of the license record, stored unsigned (0 to 255) like the other three flags.
	 */
	private int use_encrypt_camera;
	// 是否使用类路径中的默认证书
	private boolean useDefault;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOrg_id() {
		return org_id;
	}

	public void setOrg_id(int org_id) {
		this.org_id = org_id;
	}

	public int getUse_camera_sign_type() {
		return use_camera_sign_type;
	}

	public void setUse_camera_sign_type(int use_camera_sign_type) {
		this.use_camera_sign_type = use_camera_sign_type;
	}

	public int getNeed_auth_host_sign() {
		return need_auth_host_sign;
	}

	public void setNeed_auth_host_sign(int need_auth_host_sign) {
		this.need_auth_host_sign = need_auth_host_sign;
	}

	public String getAuth_sign_key() {
		return auth_sign_key;
	}

	public void setAuth_sign_key(String auth_sign_key) {
		this.auth_sign_key = auth_sign_key;
	}

	public int getAuth_dog_type() {
		return auth_dog_type;
	}

	public void setAuth_dog_type(int auth_dog_type) {
		this.auth_dog_type = auth_dog_type;
	}

	public String getAuth_dog_read_key() {
		return auth_dog_read_key;
	}

	public void setAuth_dog_read_key(String auth_dog_read_key) {
		this.auth_dog_read_key = auth_dog_read_key;
	}

	public int getNeed_auth_org() {
		return need_auth_org;
	}

	public void setNeed_auth_org(int need_auth_org) {
		this.need_auth_org = need_auth_org;
	}

	public int getAuth_ui_code() {
		return auth_ui_code;
	}

	public void setAuth_ui_code(int auth_ui_code) {
		this.auth_ui_code = auth_ui_code;
	}

	public int getProduct_type() {
		return product_type;
	}

	public void setProduct_type(int product_type) {
		this.product_type = product_type;
	}

	public String getCamera_crypto_key() {
		return camera_crypto_key;
	}

	public void setCamera_crypto_key(String camera_crypto_key) {
		this.camera_crypto_key = camera_crypto_key;
	}

	public int getUse_encrypt_camera() {
		return use_encrypt_camera;
	}

	public void setUse_encrypt_camera(int use_encrypt_camera) {
		this.use_encrypt_camera = use_encrypt_camera;
	}

	@Override
	public int hashCode() {
		// Combines every field except useDefault with the multiply-by-31 scheme, counting null
		// strings as 0; it must stay in step with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((auth_dog_read_key == null) ? 0 : auth_dog_read_key.hashCode());
		result = prime * result + auth_dog_type;
		result = prime * result + ((auth_sign_key == null) ? 0 : auth_sign_key.hashCode());
		result = prime * result + auth_ui_code;
		result = prime * result + ((camera_crypto_key == null) ? 0 : camera_crypto_key.hashCode());
		result = prime * result + id;
		result = prime * result + need_auth_host_sign;
		result = prime * result + need_auth_org;
		result = prime * result + org_id;
		result = prime * result + product_type;
		result = prime * result + use_camera_sign_type;
		result = prime * result + use_encrypt_camera;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the same twelve fields that hashCode uses, so a file copy and a class-path copy
		// with identical content are equal even though their useDefault differs.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance is never equal to a ProductLicense.
		if (getClass() != obj.getClass())
			return false;
		ProductLicense other = (ProductLicense) obj;
		if (auth_dog_read_key == null) {
			if (other.auth_dog_read_key != null)
				return false;
		} else if (!auth_dog_read_key.equals(other.auth_dog_read_key))
			return false;
		if (auth_dog_type != other.auth_dog_type)
			return false;
		if (auth_sign_key == null) {
			if (other.auth_sign_key != null)
				return false;
		} else if (!auth_sign_key.equals(other.auth_sign_key))
			return false;
		if (auth_ui_code != other.auth_ui_code)
			return false;
		if (camera_crypto_key == null) {
			if (other.camera_crypto_key != null)
				return false;
		} else if (!camera_crypto_key.equals(other.camera_crypto_key))
			return false;
		if (id != other.id)
			return false;
		if (need_auth_host_sign != other.need_auth_host_sign)
			return false;
		if (need_auth_org != other.need_auth_org)
			return false;
		if (org_id != other.org_id)
			return false;
		if (product_type != other.product_type)
			return false;
		if (use_camera_sign_type != other.use_camera_sign_type)
			return false;
		if (use_encrypt_camera != other.use_encrypt_camera)
			return false;
		return true;
	}

	/**
	 * useDefault is not read from the license data: readFromFile sets it false and
	 * readFromClassPath sets it true.
	 */
	public boolean isUseDefault() {
		return useDefault;
	}

	public void setUseDefault(boolean useDefault) {
		this.useDefault = useDefault;
	}

	/**
	 * 从二进制数据中读取证书
	 */
	static ProductLicense readFromData(byte[] data) {
		// Null or empty data, a decrypted buffer too short for the fields below
		// (BufferUnderflowException) and any decryption error all end in the catch and return
		// null.
		try {
			// The first byte must be 1, and only the remaining data.length - 1 bytes go to
			// decryption.
			if (data[0] != 1)
				return null;
			ByteBuffer buf = RsaUtil.decrypt(data, 1, data.length - 1, ServiceUtil.getCloudPublicKey());

			// The sign key block has a fixed 32 bytes, while the dog read key and camera key each
			// carry a one-byte length prefix.
			byte[] auth_sign_keyBytes = new byte[32];

			ProductLicense license = new ProductLicense();
			// Fields must be read in exactly this order. With prefix lengths L1 and L2 the record
			// is 4+4+2+2+2+1+L1+32+1+L2+4 bytes, for example 84 bytes when both lengths are 16.
			license.setId(buf.getInt());
			license.setOrg_id(buf.getInt());
			// The three shorts are signed, so a stored 0xFFFF becomes -1 rather than 65535.
			license.setProduct_type(buf.getShort());
			license.setAuth_ui_code(buf.getShort());
			license.setAuth_dog_type(buf.getShort());
			// & 0xff makes the length byte unsigned, so a prefix can declare 0 to 255 key bytes.
			byte[] auth_dog_read_keyBytes = new byte[buf.get() & 0xff];
			buf.get(auth_dog_read_keyBytes);
			buf.get(auth_sign_keyBytes);
			byte[] camera_crypto_keyBytes = new byte[buf.get() & 0xff];
			buf.get(camera_crypto_keyBytes);
			license.setUse_camera_sign_type(buf.get() & 0xff);
			license.setNeed_auth_host_sign(buf.get() & 0xff);
			license.setNeed_auth_org(buf.get() & 0xff);
			license.setUse_encrypt_camera(buf.get() & 0xff);

			// 设置密钥信息
			license.setAuth_sign_key(UsbDog.getM(license.getId(), license.getOrg_id(), auth_sign_keyBytes, false));
			license.setCamera_crypto_key(UsbDog.getM(license.getId(), license.getOrg_id(), camera_crypto_keyBytes, false));
			// Only the dog read key is decoded with true as the last argument. id and org_id must
			// already be set here because they feed every call.
			license.setAuth_dog_read_key(UsbDog.getM(license.getId(), license.getOrg_id(), auth_dog_read_keyBytes, true));

			return license;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Tries three class-path lookups in turn and uses the first one that returns a URL; any lookup
	 * that throws counts as not found.
	 */
	static ProductLicense readFromClassPath() {

		URL url;
		try {
			// Resolved relative to this class's package, the same location that the bundle lookup
			// below names in full.
			url = ProductLicense.class.getResource("app.license");
		} catch (Exception ex) {
			url = null;
		}

		if (url == null) {
			try {
				// Looked up from the root of the thread's context class loader.
				url = Thread.currentThread().getContextClassLoader().getResource("app.license");
			} catch (Exception ex) {
				url = null;
			}
		}

		if (url == null) {
			try {
				// 从系统bundle对象中获取类路径的系统证书
				url = ServiceUtil.getServiceContext().getBundleContext().getBundle().getResource("com/brasavo/carpark/internel/app.license");
			} catch (Exception ex) {
				url = null;
			}
		}

		if (url == null)
			return null;

		// Copies the stream in 1024-byte chunks until read returns -1, so the resource is read
		// whole whatever its size.
		byte[] byteData = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

		InputStream in;
		try {
			in = url.openStream();
		} catch (IOException e) {
			return null;
		}
		try {
			int r;
			while ((r = in.read(byteData, 0, byteData.length)) != -1) {
				out.write(byteData, 0, r);
			}
		} catch (Exception ex) {
			return null;
		} finally {
			// Closing in finally covers both the normal path and the early return; a failed close
			// is ignored because the data has already been read.
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		// useDefault is set before the product type check, but a license of any other product type
		// is discarded and null is returned.
		ProductLicense ls = readFromData(out.toByteArray());
		if (ls != null) {
			ls.setUseDefault(true);
			if (ls.getProduct_type() != 4)
				ls = null;
		}
		return ls;
	}

	/**
	 * 从证书文件中加载证书
	 */
	static ProductLicense readFromFile(File fileIn) {
		try {
			// A missing path or a directory returns null before any stream is opened.
			if (!fileIn.exists() || !fileIn.isFile())
				return null;
			// Only files of 129 to 1048576 bytes inclusive are read, and the upper bound keeps the
			// int cast of the length below in range.
			if (fileIn.length() < 129 || fileIn.length() > 1048576)
				return null;

			byte[] byteData = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) fileIn.length());

			// The stream is closed in finally even when read throws; that exception then reaches
			// the outer catch and gives null.
			FileInputStream in = new FileInputStream(fileIn);
			try {
				int r;
				while ((r = in.read(byteData, 0, byteData.length)) != -1) {
					out.write(byteData, 0, r);
				}
			} finally {
				in.close();
			}

			ProductLicense ls = readFromData(out.toByteArray());
			if (ls != null) {
				ls.setUseDefault(false);
				// Same product type filter as the class-path loader, with useDefault false.
				if (ls.getProduct_type() != 4)
					ls = null;
			}
			return ls;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 加载有效的授权证书
	 */
	static ProductLicense read() {

		// 优先从外部的文件里读取授权证书
		ProductLicense ls = readFromFile(new File(PathFinder.findConfDir(), "app.license"));
		// The fallback runs when the file is absent, outside the size range, unreadable, fails to
		// parse or is for another product type.
		if (ls == null) {
			ls = readFromClassPath();
		}
		return ls;
	}
}
