/*
 * Forwards each public call unchanged to a BaseSemaphoreI created with the manager. A semaphore
 * set through getIsSemaphore therefore stays in effect for later calls on the same manager.
 */
package com.zenriza.engine.objects.data.baseobjects;

import com.drarara.xdi.engine.common.exceptions.OtherExceptionI;

public class SemaphoreManagerI {
	
	/**
	 * This field initializer can throw the checked OtherExceptionI, which is why the constructor
	 * declares it. Each manager has its own gate state.
	 */
	BaseSemaphoreI baseSemaphore = new BaseSemaphoreI();
	
	public SemaphoreManagerI() throws OtherExceptionI {
		
	}
	
	public boolean getIsSemaphore(String semaphoreValue)
	{
		return baseSemaphore.getIsSemaphore(semaphoreValue);
	}
	
	public String setSemaphore(boolean encrypt, String value) throws OtherExceptionI 
	{
		return baseSemaphore.setSemaphore(encrypt, value);
	}
	
	public String getStringAsciiInfo(String text) throws OtherExceptionI 
	{
		return baseSemaphore.getStringAsciiInfo(text);
	}
	
	public boolean getBooleanSemaphore(String semaphoreValue) throws OtherExceptionI 
	{
		return baseSemaphore.getBooleanSemaphore(semaphoreValue);
	}
	
	public byte[] setByteSemaphore(byte[] in) throws OtherExceptionI 
	{
		return baseSemaphore.setByteSemaphore(in);
	}
	
	public byte[] unsetByteSemaphore(byte[] in) throws OtherExceptionI 
	{
		return baseSemaphore.unsetByteSemaphore(in);
	}

}
