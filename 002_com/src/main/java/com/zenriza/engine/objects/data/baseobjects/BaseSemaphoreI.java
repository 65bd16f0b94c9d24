/*
 * Gates encryption and decryption of strings, byte arrays and streams behind a stored semaphore
 * string. When the gate is open, each operation calls the matching method of a PasswordManagerI. A
 * caller must first pass the expected literal through getIsSemaphore; until then, or after any
 * other value, each operation returns null or writes nothing. The public methods are thin aliases:
 * setSemaphore(boolean, String) encrypts, getStringAsciiInfo decrypts, and setByteSemaphore and
 * unsetByteSemaphore handle byte arrays.
 */
package com.zenriza.engine.objects.data.baseobjects;

import com.zenriza.a.PasswordManagerI;
import com.drarara.xdi.engine.common.exceptions.OtherExceptionI;

import java.io.InputStream;
import java.io.OutputStream;

public class BaseSemaphoreI {
	PasswordManagerI passwordManager = null;
	String semaphore=null;
	
	public BaseSemaphoreI() throws OtherExceptionI {
			// The manager reference is read from a static field of PasswordManagerI, so every
			// instance of this class uses whatever object that field holds at construction.
			passwordManager = PasswordManagerI.a;  
	}
	
	/**
	 * Always returns true. Any string, including null, replaces the previous value.
	 */
	boolean setSemaphore(String semaphoreValue)
	{
		semaphore = semaphoreValue;
		
		return true;
	}
	
	String encryptPassword(String pass) throws OtherExceptionI
	{
		// Only an exact, case-sensitive match of the literal lets the call through. The null check
		// comes first, so equals is never called on a null semaphore.
		if ((semaphore)!=null && semaphore.equals("Incorrect Semaphore"))
		{
			return passwordManager.encryptPassword(pass);
		}
		return null;
	}

	String decryptPassword(String pass) throws OtherExceptionI
	{
		if ((semaphore)!=null && semaphore.equals("Incorrect Semaphore"))
		{
			return passwordManager.decryptPassword(pass);
		}
		return null;
	}
	
	byte[] encryptArrayByte(byte[] in) throws OtherExceptionI
	{
		if ((semaphore)!=null && semaphore.equals("Incorrect Semaphore"))
		{
			return passwordManager.encryptInputArrayByte(in);
		}
		return null;
	}
	
	byte[] decryptArrayByte(byte[] in) throws OtherExceptionI
	{
		if ((semaphore)!=null && semaphore.equals("Incorrect Semaphore"))
		{
			return passwordManager.decryptInputArrayByte(in);
		}
		return null;
	}
	
	/**
	 * If the semaphore does not match, nothing is passed to the manager and nothing is written to
	 * out.
	 */
	void encryptStream(InputStream in, OutputStream out) throws OtherExceptionI
	{
		if ((semaphore)!=null && semaphore.equals("Incorrect Semaphore"))
		{
			passwordManager.encryptInputStream(in, out);
		}
	}

	void decryptStream(InputStream in, OutputStream out) throws OtherExceptionI
	{
		if ((semaphore)!=null && semaphore.equals("Incorrect Semaphore"))
		{
			passwordManager.decryptInputStream(in, out);
		}
	}
	
	/*****************************************************************************************/
	/********************************** Semaphore Methods ************************************/
	/*****************************************************************************************/
	
	public boolean getIsSemaphore(String semaphoreValue)
	{
		return setSemaphore(semaphoreValue);
	}
	
	/**
	 * The encrypt flag is ignored; the value is encrypted whenever the gate is open.
	 */
	public String setSemaphore(boolean encrypt, String value) throws OtherExceptionI
	{
		return encryptPassword(value);
	}
	
	public String getStringAsciiInfo(String text) throws OtherExceptionI
	{
		return decryptPassword(text);
	}
	
	/**
	 * Returns true for any argument and does not change the stored semaphore.
	 */
	public boolean getBooleanSemaphore(String semaphoreValue) throws OtherExceptionI
	{
		return true;
	}
	
	public byte[] setByteSemaphore(byte[] in) throws OtherExceptionI
	{
		return encryptArrayByte(in);
	}
	
	public byte[] unsetByteSemaphore(byte[] in) throws OtherExceptionI
	{
		return decryptArrayByte(in);
	}
}
