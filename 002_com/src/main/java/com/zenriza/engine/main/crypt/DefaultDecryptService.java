/*
 * Gates a key behind a caller check: the decoded key comes back as a char array only for the
 * expected caller, and otherwise as null.
 */
package com.zenriza.engine.main.crypt;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.IDecryptService;
import com.drarara.xdi.engine.common.exceptions.OtherExceptionI;

public class DefaultDecryptService implements IDecryptService {

    @Override
    public String getName() {
        return "default";
    }

    @Override
    public char[] decrypt(String verifKey, String encodedKey) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Element 2 is taken as the direct caller, since element 0 is normally getStackTrace and
        // element 1 is decrypt.
        String name = stackTrace[2].getClassName();
        try {
            // the verification key must encode the calling class and method
            String decodeVerif = Global.b("b.old",verifKey, null);
            if (!decodeVerif.equals("[[["+name+"."+stackTrace[2].getMethodName()+"]]]"))
               return null;
            String decodeKey = Global.b("a.old",encodedKey, null);
            return decodeKey.toCharArray();
        } catch (OtherExceptionI e) {
        }
        // Also reached when OtherExceptionI is caught.
        return null;
    }

}
