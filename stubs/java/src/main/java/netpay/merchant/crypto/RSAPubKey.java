/*
 * Stand-in for the bank's key class netpay.merchant.crypto.RSAPubKey (a bank library that no
 * registry serves). It is not the bank's code: it holds only what CcbSenselessPayer.checkSign
 * uses, an RSA public key made from the bytes of the bank's public key (X.509 encoding), read with
 * the JDK's RSA key factory.
 */
package netpay.merchant.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA public key from its X.509 encoded bytes.
 */
public class RSAPubKey implements RSAPublicKey {

	private static final long serialVersionUID = 1L;

	private final RSAPublicKey key;

	public RSAPubKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
		key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
	}

	@Override
	public BigInteger getModulus() {
		return key.getModulus();
	}

	@Override
	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return key.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
