package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.Interface.CustomModules;
import com.ralvelor.nfclib.Interface.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * A base class which makes the common functionality common for ICODE.
 * 
 */
abstract class ICodeBase extends ICode implements ICodeCommands {
    /**
     * Constructor
     * @param modules the custom module that are expected to be provided.
     * @param details the details of the protocol.
     */
    public ICodeBase(final CustomModules modules, final ProtocolDetails details) {
        super(modules, details);
        this.modules = modules;
    }

    /**
     * 
     * @param mode the mode of the password set
     * @param password the password to set.
     * @throws IOException when communication fails.
     * @throws SmartCardException when smartcard returns with an error.
     */
    protected void setPassword(final byte mode, final byte[] password) 
                        	throws IOException, SmartCardException {
        // The buffer is the mode byte followed by the password, so a 4-byte password gives 5
        // bytes. A null password throws.
        byte[] buffer = new byte[1 + password.length] ;
        buffer[0]= mode;
        System.arraycopy(password, 0, buffer, 1, password.length);        
        // -77 is 0xB3. The second argument is READ_PASSWORD_SIGNATURE whatever mode is passed.
        this.rawCmd((byte) -77
                , ICodeSLIX2.READ_PASSWORD_SIGNATURE, buffer);
        return;
    }

}
