package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class DesFireDataReader {
    private static final String TAG = DesFireDataReader.class.getSimpleName();
    
    private final int maxFirstLength = 0xEF;
    private final int maxLength = 0xF7;
    
    DesFireDataReader(CustomModules customModules) {
        
    }
    
    public byte[] readDataHelper(int fileId, int length, int offset, NTAG424DNATTFileSettings fileConfiguration)
    {
        int controlFlag = DESFireEV3File.EV3FileSettings.controlFlag;
        
        byte[] result = null;
        
        boolean sessionAuthenticated = SessionState.getInstance().isAuthenticated();
        
        // Authenticated reads that exceed one frame (or read the whole file) are done in two chunks
        if (controlFlag == 0 && sessionAuthenticated && (length > maxFirstLength || length == 0x00))
        {
            int fileOffset = offset;
            int resultLengthOfLastSuccessfulRead = maxFirstLength;
            
            for (int i = 0; i < 2; i++)
            {
                result = CustomModules.getUtility().append(new byte[][]{result,
                        (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, fileOffset, resultLengthOfLastSuccessfulRead, fileConfiguration))});
                
                if (length != 0x00)
                    resultLengthOfLastSuccessfulRead = length - maxFirstLength;
                else
                    resultLengthOfLastSuccessfulRead = 16;
                
                fileOffset = maxFirstLength;
            }
            return result;
        }
        
        // Unauthenticated reads are split at the larger frame size
        if (controlFlag != 0 || (!sessionAuthenticated && (length > maxLength || length == 0x00)))
        {
            int fileOffset = offset;
            int resultLengthOfLastSuccessfulRead = controlFlag != 0 ? (sessionAuthenticated ? 1 : 0) : maxLength;
            
            for (int i = 0; i < 2; i++)
            {
                result = CustomModules.getUtility().append(new byte[][]{result,
                        (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, fileOffset, resultLengthOfLastSuccessfulRead, fileConfiguration))});
                
                if (controlFlag != 0)
                    return result;
                
                if (length != 0x00)
                    resultLengthOfLastSuccessfulRead = length - maxLength;
                else
                    resultLengthOfLastSuccessfulRead = 8;
                
                fileOffset = maxLength;
            }
            return result;
        }
        
        return (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, offset, length, fileConfiguration));
    }
    
    public byte[] readDataWithCommModeAndAccessRightsHelper(int fileId, int length, int offset, MFPCard.CommunicationMode readMode, byte readRequirement, byte readWriteRequirement, int fileSize) {
        int controlFlag = DESFireEV3File.EV3FileSettings.controlFlag;
        
        byte[] result = null;
        
        boolean sessionAuthenticated = SessionState.getInstance().isAuthenticated();
        
        // Authenticated reads that exceed one frame (or read the whole file) are done in two chunks
        if (controlFlag == 0 && sessionAuthenticated && (length > maxFirstLength || length == 0x00))
        {
            int fileOffset = offset;
            int resultLengthOfLastSuccessfulRead = maxFirstLength;
            
            for (int i = 0; i < 2; i++)
            {
                result = CustomModules.getUtility().append(new byte[][]{result,
                        (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, fileOffset, resultLengthOfLastSuccessfulRead, readMode, readRequirement, readWriteRequirement, fileSize))});
                
                if (length != 0x00)
                    resultLengthOfLastSuccessfulRead = length - maxFirstLength;
                else
                    resultLengthOfLastSuccessfulRead = 16;
                
                fileOffset = maxFirstLength;
            }
            return result;
        }
        
        // Unauthenticated reads are split at the larger frame size
        if (controlFlag != 0 || (!sessionAuthenticated && (length > maxLength || length == 0x00)))
        {
            int fileOffset = offset;
            int resultLengthOfLastSuccessfulRead = controlFlag != 0 ? (sessionAuthenticated ? 1 : 0) : maxLength;
            
            for (int i = 0; i < 2; i++)
            {
                result = CustomModules.getUtility().append(new byte[][]{result,
                        (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, fileOffset, resultLengthOfLastSuccessfulRead, readMode, readRequirement, readWriteRequirement, fileSize))});
                
                if (controlFlag != 0)
                    return result;
                
                if (length != 0x00)
                    resultLengthOfLastSuccessfulRead = length - maxLength;
                else
                    resultLengthOfLastSuccessfulRead = 8;
                
                fileOffset = maxLength;
            }
            return result;
        }
        
        return (byte[]) CommandExecutor.INS.execute(new FileReadCommand((byte) fileId, offset, length, readMode, readRequirement, readWriteRequirement, fileSize));
    }
}
