/*
 * Stand-in for the bank's crypto provider class netpay.merchant.crypto.ABAProvider (a bank
 * library that no registry serves). It is not the bank's code: it holds only what
 * CcbSenselessPayer.checkSign uses, the provider "ABA" with the signature "MD5withRSA", and does
 * the work with the JDK's own MD5withRSA.
 */
package netpay.merchant.crypto;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Security provider "ABA": Signature "MD5withRSA".
 */
public class ABAProvider extends Provider {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("deprecation")
	public ABAProvider() {
		super("ABA", 1.0, "ABA provider: MD5withRSA signature");
		put("Signature.MD5withRSA", MD5withRSA.class.getName());
	}

	/**
	 * MD5withRSA, done by the JDK's RSA signature.
	 */
	public static class MD5withRSA extends SignatureSpi {

		private final Signature signature;

		public MD5withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
			signature = Signature.getInstance("MD5withRSA", "SunRsaSign");
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			signature.initVerify(publicKey);
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			signature.initSign(privateKey);
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			signature.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			signature.update(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			return signature.sign();
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return signature.verify(sigBytes);
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
			throw new InvalidParameterException("No parameters");
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) throws InvalidParameterException {
			throw new InvalidParameterException("No parameters");
		}
	}
}
