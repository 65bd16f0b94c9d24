package com.zenriza.engine;

import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps the log4j logger named by Global.comIndyEngineMainLogger; a message passes only when its
 * level is at most logLevel.
 */
public class DebugLogI {

	/**
	 * The default of 999 lets almost every level through, since write drops only levels above this
	 * value.
	 */
	public int logLevel = 999;
	public String logMode = "INFO";
	int logIndent = 0;
	String logIndentString = "-- ";
	/** session qui produit le log  **/
	String logSession = "GENERAL";
	/** caractère qui remplacera le caractère de fin de ligne \n dans les logs */
	public String carriageReturn = "\n";
	Logger logger = null;

	public DebugLogI() {
		logger = LogManager.getLogger(Global.comIndyEngineMainLogger);
	}

	public Logger getLogger() {
		return logger;
	}

	public String getLogMode() {
		return logMode;
	}


	public String getCarriageReturn() {
		return carriageReturn;
	}

	public void setCarriageReturn(String cR) {
		carriageReturn = cR;
	}

	public void setSession(String sess) {
		logSession = sess;
	}

	public void setLevel(int iLev) {
		logLevel = iLev;
	}

	public void setMode(String sMode) {
		logMode = sMode;
	}

	public void setIndent(int iIndent) {
		logIndent = iIndent;
	}

	public void setIndentString(String sIndent) {
		logIndentString = sIndent;
	}

	public void setParameters(int iLev, String sMode, int iIndent, String sIndent) {
		logLevel = iLev;
		logMode = sMode;
		logIndent = iIndent;
		logIndentString = sIndent;
	}

	/**
	 * Filters on level only. sMode chooses the log4j method, and any mode other than DEBUG, INFO,
	 * ERROR or WARNING writes nothing. lIndent is not used.
	 */
	public synchronized void write(String sess, String sMessage, int lLevel, int lIndent, String sMode) {
		if (lLevel <= logLevel) {
			String sMess = "";
			// The level is padded to 3 characters so the " : " separators line up, e.g. level 5
			// takes the same width as 100.
			sMess += StringOperations.pad(String.valueOf(lLevel), 3, " ") + " : ";
			sMess += sess + " : ";
			sMess += sMessage;
			if (sMode.equals("DEBUG")) {
				logger.debug(sMess);
			} else if (sMode.equals("INFO")) {
				logger.info(sMess);
			} else if (sMode.equals("ERROR")) {
				logger.error(sMess);
			} else if (sMode.equals("WARNING")) {
				logger.warn(sMess);
			}
		}

	}

	/**
	 * cette fonction est appelée par les autres application java log4j gère cette partie
	 * 
	 * @param sess le nom - motif de l'appel de write (composant par exemple)
	 * @param ObjectMethod l'objet, la méthode dont emande le prinr
	 * @param sMessage le message à écrire
	 * @param lLevel le niveau du message
	 * @param lIndent niveau d'indentation
	 * @param sMode mode de log (info, error, debug ...)
	 */
	public synchronized void write(String sess, String ObjectMethod, String sMessage, int lLevel, int lIndent, String sMode) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");
		if (lLevel <= logLevel) {
			// indexOf is a substring test, so a logMode of "INFO,ERROR" admits both INFO and ERROR
			// messages.
			if (logMode.indexOf(sMode) != -1) {
				String sMess = "";
				sMess += StringOperations.pad(String.valueOf(lLevel), 3, " ") + " : ";
				// The object and method name is padded to 50 characters to keep the message column
				// aligned.
				sMess += sess + " : " + StringOperations.pad(ObjectMethod, 50, " ") + " : ";
				sMess += sMessage;
				if (sMode.equals("DEBUG")) {
					logger.debug(sMess);
				} else if (sMode.equals("INFO")) {
					logger.info(sMess);
				} else if (sMode.equals("ERROR")) {
					logger.error(sMess);
				} else if (sMode.equals("WARNING")) {
					logger.warn(sMess);
				}
			}
		}
	}

	static FileOutputStream fstream;

	public void saveStream() {

	}

	/**
	 * fstream is static, so this closes the one stream shared by every instance. An IOException is
	 * printed, not thrown.
	 */
	public void closeStream() {
		try {
			if (fstream != null) {
				fstream.close();
			}
		} catch (IOException e) {
			System.out.println("Ecriture Log, IO Exception : " + e.getMessage());
		}
	}

}
