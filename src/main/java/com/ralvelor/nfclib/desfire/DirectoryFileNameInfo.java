package com.ralvelor.nfclib.desfire;

/**
 * Helper class for giving information contained in the directory file on the DESFire card
 */
public class DirectoryFileNameInfo
{

    private final int aid;
    private final int fid;
    private final byte[] dfName;

    /**
     * Constructor for the DirectoryFileNameInfo Object
     */
    public DirectoryFileNameInfo(int aid, int fid, byte[] dfName) {

        this.aid = aid;
        this.fid = fid;
        this.dfName = dfName;
    }

    /**
     * Returns the Application Identifier for a particular application
     * @return the application ID (AID) of an application specified as an integer value
     */
    public final int getAID() {
        return aid;
    }

    /**
     * Returns the Assigned File Identifier
     * @return the file ID (FID) of an application specified as an integer value
     */
    public final int getFID() {
        return fid;
    }

    /**
     * Returns the DF name of an application as a String
     * @return the DF name of an application as a String
     */
    public final String getDFNameAsString() {
        return new String(dfName);
    }


    /**
     * Returns the DF name of an application as a byte array
     * @return the DF name of an application as a byte array
     */
    public final byte[] getDFNameAsByteArray() {
        return dfName;
    }

}
