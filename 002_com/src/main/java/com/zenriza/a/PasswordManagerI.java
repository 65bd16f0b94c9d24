package com.zenriza.a;

import com.drarara.xdi.engine.common.exceptions.OtherExceptionI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers passwords, byte arrays and streams with an AES key. The output starts
 * with the random IV of the operation.
 * <p>
 * {@link #a} is the global key, {@link #b} the former global key ("b.old") also
 * used to certify code, {@link #c} the key of the deliveries (by default the
 * global key). The keys below are this project's own; engineParameters.xml can
 * replace a and c with keys of a keystore.
 */
public class PasswordManagerI {

	public static PasswordManagerI a = new PasswordManagerI("5f1c9a3e7b2d4c6a8e0f1b3d5c7a9e2b");
	public static PasswordManagerI b = new PasswordManagerI("c4e8a2f6b0d4e8c2a6f0b4d8e2c6a0f4");
	public static PasswordManagerI c = a;

	private final Key key;
	private final String mode;

	private PasswordManagerI(String hexKey) {
		this.key = new SecretKeySpec(HexFormat.of().parseHex(hexKey), "AES");
		this.mode = "CBC";
	}

	/**
	 * @param blockCipherModeOperation the AES mode (CBC when null or empty, GCM, CTR, ...)
	 */
	public PasswordManagerI(KeyStore keyStore, String alias, char[] password, String blockCipherModeOperation) throws Exception {
		this.key = keyStore.getKey(alias, password);
		if (this.key == null)
			throw new OtherExceptionI("No key named " + alias + " in the keystore");
		this.mode = blockCipherModeOperation == null || blockCipherModeOperation.isEmpty() ? "CBC" : blockCipherModeOperation.toUpperCase();
	}

	private Cipher cipher(int opMode, byte[] iv) throws Exception {
		boolean gcm = mode.equals("GCM");
		Cipher cipher = Cipher.getInstance("AES/" + mode + (gcm || mode.equals("CTR") ? "/NoPadding" : "/PKCS5Padding"));
		cipher.init(opMode, key, gcm ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
		return cipher;
	}

	private int ivLength() {
		return mode.equals("GCM") ? 12 : 16;
	}

	public String encryptPassword(String password) throws OtherExceptionI {
		return Base64.getEncoder().encodeToString(encryptInputArrayByte(password.getBytes(StandardCharsets.UTF_8)));
	}

	public String decryptPassword(String password) throws OtherExceptionI {
		byte[] in;
		try {
			in = Base64.getDecoder().decode(password.trim());
		} catch (IllegalArgumentException e) {
			throw new OtherExceptionI("The value is not an encrypted password", e);
		}
		return new String(decryptInputArrayByte(in), StandardCharsets.UTF_8);
	}

	public byte[] encryptInputArrayByte(byte[] in) throws OtherExceptionI {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encryptInputStream(new ByteArrayInputStream(in), out);
		return out.toByteArray();
	}

	public byte[] decryptInputArrayByte(byte[] in) throws OtherExceptionI {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decryptInputStream(new ByteArrayInputStream(in), out);
		return out.toByteArray();
	}

	public void encryptInputStream(InputStream in, OutputStream out) throws OtherExceptionI {
		try {
			byte[] iv = new byte[ivLength()];
			new SecureRandom().nextBytes(iv);
			out.write(iv);
			CipherOutputStream cos = new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv));
			in.transferTo(cos);
			cos.close();
		} catch (Exception e) {
			throw new OtherExceptionI("Encryption failed", e);
		}
	}

	public void decryptInputStream(InputStream in, OutputStream out) throws OtherExceptionI {
		try {
			byte[] iv = in.readNBytes(ivLength());
			if (iv.length != ivLength())
				throw new IOException("The encrypted data is too short");
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv);
			// doFinal checks the padding (or the GCM tag) of the whole input
			out.write(cipher.doFinal(in.readAllBytes()));
			out.flush();
		} catch (Exception e) {
			throw new OtherExceptionI("Decryption failed", e);
		}
	}
}
