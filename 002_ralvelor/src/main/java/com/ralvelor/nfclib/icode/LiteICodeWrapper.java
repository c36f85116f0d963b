/*
 * Wraps an existing ICode and gives only part of the IICode interface. Ten methods pass their
 * arguments unchanged to the wrapped object and return its result; these include reader and tag
 * name lookups, card details, raw transceive, single-block read and write, system info and the
 * UID. Every other operation throws an unchecked RuntimeException without touching the tag; these
 * include inventory, quiet/select/reset, AFI, DSFID, EAS, NDEF, presence, sizing and clear. Apart
 * from the delegate, the only state is a type field, which getType returns without consulting the
 * delegate.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

class LiteICodeWrapper implements IICode {
	/**
	 * This is the wrapped tag that every forwarding method calls. The constructor sets it once and
	 * nothing null-checks it, so a null icode fails only on first use, with NullPointerException.
	 */
	private ICode delegate = null;
	/**
	 * The constructor leaves this null and nothing in the class assigns it. It is protected, so
	 * only this package or a subclass can set it, and getType returns it as is.
	 */
	protected ICode.Icodetype type = null;

	/**
	 * The constructor is package-private, so wrappers can only be built from within this package.
	 */
	LiteICodeWrapper(ICode icode) {
		this.delegate = icode;
	}

	@Override
	public IReader getReader() {
		return delegate.getReader();
	}

	@Override
	public String getTagName() {
		return delegate.getTagName();
	}

	@Override
	public ICode.CardDetails getCardDetails() throws SmartCardException {
		return delegate.getCardDetails();
	}

	@Override
	public String getTagDeliveryType() {
		return delegate.getTagDeliveryType();
	}

	/**
	 * Command bytes go straight to the delegate's transceive; no framing or flag handling is added
	 * here.
	 */
	@Override
	public byte[] transceive(byte[] command) throws IOException {
		return delegate.transceive(command);

	}

	@Override
	public byte[] readSingleBlock(byte flags, byte blkNum) throws IOException,
			SmartCardException {
		return delegate.readSingleBlock(flags, blkNum);

	}

	@Override
	public void writeSingleBlock(byte flags, byte blkNum, byte[] data)
			throws IOException, SmartCardException {
		delegate.writeSingleBlock(flags, blkNum, data);
	}

	@Override
	public byte[] getSystemInfo(byte flags) throws IOException,
			SmartCardException {
		return delegate.getSystemInfo(flags);

	}

	@Override
	public byte[] getUID() {
		return delegate.getUID();
	}

	@Override
	public boolean isNXP() {
		return delegate.isNXP();
	}
	
	/**
	 * This reads the wrapper's own field, not the delegate. With the constructor alone it returns
	 * null.
	 */
	@Override
	public ICode.Icodetype getType() {
	    return this.type;
	}
	
	/**
	 * From here on, each method throws RuntimeException before any tag traffic, so a call has no
	 * partial effect. Because the exception is unchecked, a catch for only IOException or
	 * SmartCardException will not stop it.
	 */
	@Override
	public byte[] inventory(byte flags, byte afi, byte maskLength, byte[] maskValue)
            throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void stayQuiet(byte flags) throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public byte[] lockBlock(byte flags, byte blockNumber) throws IOException,
            SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void select(byte flags) throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void resetToReady(byte flags) throws IOException,
            SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void writeAfi(byte flags, byte afi) throws IOException,
            SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void lockAfi(byte flags) throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void writeDsfid(byte flags, byte dsfid) throws IOException,
            SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void lockDsfid(byte flags) throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    /**
     * Even this presence check throws instead of returning false, so callers cannot use it as a
     * yes/no probe on a wrapper.
     */
    @Override
    public boolean isPresent() throws SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    /**
     * No exceptions are declared here, but the method still throws the unchecked RuntimeException.
     * Code that sizes buffers from block size or block count must not call this or getNumBlocks on
     * a wrapper.
     */
    @Override
    public int getBlocksize() {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public int getNumBlocks() {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void setEas(byte flags) throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void resetEas() throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void lockEas() throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    /**
     * This is the no-argument easAlarm from IICode, not ICodeLCommon's three-argument version;
     * here it always throws.
     */
    @Override
    public byte[] easAlarm() throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public void formatT5T() throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");

    }

    @Override
    public boolean isT5T() throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    @Override
    public boolean writeNDEF(INdefMessage msg) throws IOException,
            SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }

    /**
     * FormatException is declared, but the RuntimeException is thrown first, so it never occurs
     * here.
     */
    @Override
    public INdefMessage readNDEF() throws IOException, SmartCardException, FormatException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }
    
    /**
     * Like every other unsupported call in this class, clear throws and leaves the tag untouched.
     */
    @Override
    public void clear() throws IOException, SmartCardException {
        throw new RuntimeException(
                "Operation not supported in Lite version. Please contact NXP for full version");
    }
}
