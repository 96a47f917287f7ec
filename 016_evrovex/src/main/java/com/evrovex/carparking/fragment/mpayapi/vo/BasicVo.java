package com.evrovex.carparking.fragment.mpayapi.vo;

/**
 * Base of every MPay API message: the random value and the signature over the other fields
 *
 */
public class BasicVo {
	/**
	 * random string
	 */
	private String random;
	/**
	 * signature
	 */
	private String sign;

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

}
