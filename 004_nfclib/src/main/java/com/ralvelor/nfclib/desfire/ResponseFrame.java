/*
 * Collects a DESFire card response that may arrive over several frames, keeping the latest two
 * status bytes and joining the payloads in order. A caller creates a frame with a communication
 * type and command set, then passes each received frame to addFrame. While hasAdditionalFrame is
 * true, it sends the bytes from additionalFrame to fetch the next part. Native frames carry their
 * status as the first byte and ISO frames as the last two, but both end up in sw1/sw2 so getSW1SW2
 * has the same shape for either command set.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;

import java.util.Arrays;

class ResponseFrame
{
    final DESFireEV1.CommunicationType communicationType;
    final DESFireEV1.CommandSet commandSet;
    byte sw1;
    byte sw2;
    byte data[];
    int expectedDataLength;
    /**
     * Starts true in the constructor, so a fresh frame reports more data pending until addFrame
     * has seen a status that ends the response.
     */
    boolean additionalFrameFlag;
    /**
     * Its bits are ORed with 0xa0 to build the ISO continuation header; the constructor's value 10
     * gives 10 | 0xa0 = 0xaa.
     */
    byte frameHeaderValue;
    public static CustomModules modules;
    private static final String NULL_FRAME_MESSAGE;

    /**
     * Builds a new two-byte array on each call, so changing the returned array leaves the frame's
     * status untouched.
     */
    public final byte[] getSW1SW2()
    {
        byte[] status = new byte[2];
        status[0] = sw1;
        status[1] = sw2;
        return status;
    }

    /**
     * Builds the request for the next part of the response. Native gets the single byte -81
     * (0xAF). ISO gets an empty array after a 91 AF status, otherwise a two-byte header. Any other
     * command set gets null.
     */
    public final byte[] additionalFrame()
    {
        try{
        byte[] frame = null;
        switch(commandSet)
        {
        default:
            break;

        case Native:
            frame = new byte[1];
            frame[0] = -81;
            break;

        case ISO:
            if (sw1 == -111 & sw2 == -81)
            {
        		frame = new byte[0];
            }
            else
            {
        		frame = new byte[2];
        		frame[0] = (byte)(frameHeaderValue | 0xa0);
        		frame[1] = 1;
            }
            break;
        }
        return frame;
        }catch(NullPointerException nex){
        	throw nex;
        }
    }

    public boolean hasAdditionalFrame()
    {
        return additionalFrameFlag;
    }

    /**
     * Frames must be passed in arrival order, since each payload is appended after the data
     * already held, starting from null. An ISO frame shorter than two bytes or an empty Native
     * frame makes the index reads throw ArrayIndexOutOfBoundsException.
     */
    public void addFrame(byte[] frame)
    {
        try
        {
        	  if(frame == null){
              	throw new NullPointerException(NULL_FRAME_MESSAGE);
              }
			byte[] payload;
			switch(commandSet)
			{
			default:
				break;

			case ISO:
				// Example: the ISO frame 01 02 91 00 sets sw1 to -111 and sw2 to 0, appends 01 02
				// and clears the flag.
				sw1 = frame[frame.length + -2];
				sw2 = frame[frame.length + -1];
				payload = Arrays.copyOfRange(frame, 0, frame.length - 2);
				data = CustomModules.getUtility().append(new byte[][] {
						data, payload
				});
				// a 91 AF status leaves the additional frame flag unchanged
				if(!(sw1 == -111 && sw2 == -81))
				{
					additionalFrameFlag = false;
				}
				break;

			case Native:
				// The Native status byte goes to sw2 under a fixed sw1 of -111, so sw1/sw2 checks
				// work the same for both command sets. Example: AF 05 06 sets sw2 to -81, appends
				// 05 06 and keeps the flag set.
				sw1 = -111;
				sw2 = frame[0];
				payload = Arrays.copyOfRange(frame, 1, frame.length);
				data = CustomModules.getUtility().append(new byte[][] {
						data, payload
				});
				additionalFrameFlag = frame[0] == -81;
				break;
			}
        }catch(NullPointerException ex){
            throw ex;
        }
    }

    public final void setExpectedDataLength(int length)
    {
        // Any negative length becomes -1, the same value the constructor starts with.
        if(length < 0)
            expectedDataLength = -1;
        else
            expectedDataLength = length;
    }

    public ResponseFrame(DESFireEV1.CommunicationType communicationType, DESFireEV1.CommandSet commandSet)
    {
        sw1 = 0;
        sw2 = 0;
        data = null;
        expectedDataLength = -1;
        additionalFrameFlag = true;
        frameHeaderValue = 10;
        this.communicationType = communicationType;
        this.commandSet = commandSet;
    }

    public final byte[] getData()
    {
        return data;
    }

    /**
     * Native and ISO frames are passed to DESFireEV1.handleInvalidResponse, which may throw
     * DESFireException; other command sets return without any call.
     */
    public void invalidResponse()
        throws DESFireException
    {
        try
        {
			switch(commandSet)
			{
			default:
				return;

			case Native:
				DESFireEV1.handleInvalidResponse(this);
				break;

			case ISO:
				break;
			}
			DESFireEV1.handleInvalidResponse(this);
        }
        catch(NullPointerException nullPointerException)
        {
            throw nullPointerException;
        }
    }

    /**
     * Builds NULL_FRAME_MESSAGE, the text addFrame throws with on a null frame. It XORs each
     * character with a mask that cycles through five values by position, then interns the string.
     */
    static
    {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int j = 0;
        do
        {
            int k = length;
            if(k <= j)
                break;
            char[] buffer = chars;
            int index = j;
            char c = buffer[index];
            int mask = 0;
            switch(j % 5)
            {
            case 0:
                mask = 58;
                break;

            case 1:
                mask = 89;
                break;

            case 2:
                mask = 32;
                break;

            case 3:
                mask = 80;
                break;

            default:
                mask = 47;
                break;
            }
            buffer[index] = (char)(c ^ mask);
            j++;
            length = k;
        } while(true);
        NULL_FRAME_MESSAGE = new String(chars).intern();
    }
}
