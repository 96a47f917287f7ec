/*
 * Holds this node's cryptographic identity for P2P sessions. Construction creates a random
 * 32-character sign key, a random AES key wrapped as the transfer crypto, and an RSA key pair
 * whose private half is wrapped in an RsaCrypto. The app id and name are read from the cloud
 * connection of the global service context on every call, with an empty string as the fallback.
 */
package com.brasavo.carpark.p2p;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.RsaCrypto;
import com.brasavo.framework.RsaUtil;
import com.brasavo.framework.SymmetricCrypto;
import com.brasavo.framework.p2p.LocalHost;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class P2pLocalHost extends LocalHost
{
    protected SymmetricCrypto symmetricCrypto;
    
    protected String signKey;
    
    protected Key publicKey;
    
    protected RsaCrypto rsaPrivateCrypto;
    
    
    
    public P2pLocalHost()
    {
        // Every instance generates new values, so each new P2pLocalHost has its own sign key and
        // key set.
        signKey = RandomStringGenerator.getDefaultInstance().getNewString(32);
        
        Key aesKey;
        try
        {
            // The checked exception becomes an unchecked one, so construction fails rather than
            // continuing without a key.
            aesKey = CryptoUtil.createRandomAESKey();
        }
        catch (NoSuchAlgorithmException e)
        {
            // won't happen
            throw new RuntimeException(e.getMessage(),e);
        }
        
        symmetricCrypto = new SymmetricCrypto(aesKey);
        
        Map<String, Object> rsaKeyMap = RsaUtil.generator();
        
        // Both keys are looked up by name in the generated map; the private key is not kept as a
        // field but read back through rsaPrivateCrypto.
        publicKey = (Key) rsaKeyMap.get("RSAPublicKey");

        Key rsaPrivateKey = (Key) rsaKeyMap.get("RSAPrivateKey");
        
        rsaPrivateCrypto = new RsaCrypto(rsaPrivateKey);
        
    }

    public CommonCrypto getRsaPrivateCrypto()
    {
        return rsaPrivateCrypto;
    }
    
    
    
    @Override
    public Key getRsaPrivateKey()
    {
        return rsaPrivateCrypto.getRsaKey();
    }

    @Override
    public Key getRsaPublicKey()
    {
        return publicKey;
    }

    @Override
    public String getSignKey()
    {
        return signKey;
    }

    @Override
    public CommonCrypto getTransferCrypto()
    {
        return symmetricCrypto;
    }

    @Override
    public Key getTransferKey()
    {
        return symmetricCrypto.getSymmetricKey();
    }

	@Override
	public String getAppId() {
		// Each link of the chain is checked in turn; a null at any level, or a null id, returns ""
		// instead of throwing.
		if(ServiceUtil.getServiceContext() == null){
			return "";
		}
		if(ServiceUtil.getServiceContext().getCloudContext() == null){
			return "";
		}
		
		if(ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection() == null){
			return "";
		}
		
		String id = ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().getId();
		if(id == null){
			return "";
		}
		return id;
	}

	@Override
	public String getAppName() {
		// The same null-checking walk as getAppId, but it returns the connection's name.
		if(ServiceUtil.getServiceContext() == null){
			return "";
		}
		if(ServiceUtil.getServiceContext().getCloudContext() == null){
			return "";
		}
		
		if(ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection() == null){
			return "";
		}
		
		String name = ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection().getName();
		if(name == null){
			return "";
		}
		return name;
	}

}
