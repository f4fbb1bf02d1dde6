/*
 * Lazily creates one shared factory holding a CommonEncryptionProvider, and passes strings to its
 * decrypt and encrypt methods, returning their results and letting any exception reach the caller.
 */
package com.ca.apm.agent.extension.mq.encryption;

public class AgentConfigFactory {
	
	private static AgentConfigFactory factory = null;
	private CommonEncryptionProvider encryptionProvider = null;
	
	private AgentConfigFactory(){
		encryptionProvider = new CommonEncryptionProvider();
	}
	
	public static AgentConfigFactory instance(){
		if(factory == null){
			synchronized (AgentConfigFactory.class){
				factory = new AgentConfigFactory();
			}
		}
		return factory;
	}
	
	public String getDecryptedString(String encryptedString) throws Exception{
		return encryptionProvider.decrypt(encryptedString);
	}
	
	public String getEncryptedString(String plainText) throws Exception{
		return encryptionProvider.encrypt(plainText);
	}

}
