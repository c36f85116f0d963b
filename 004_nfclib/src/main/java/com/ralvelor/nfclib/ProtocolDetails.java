package com.ralvelor.nfclib;

import com.ralvelor.nfclib.exceptions.SmartCardException;

public class ProtocolDetails 
{
    //NFC Type A Card
    public byte[] atqa = null;
    public short sak = (short)-1; //short to hold values greater than 127
    public byte[] historicalBytes = null;
    //All
    public byte[] uid = null;
    public int maxTransceiveLength = -1;
    //Type V Card
    public byte dsfid = (byte)-1;
    public byte nfcVResponseFlags =(byte)-1;

    public ProtocolDetails() {
        int flag = CustomModules.flag;
        if (SmartCardException.flag != 0) {
            flag++;
            CustomModules.flag = flag;
        }
    }
}
