package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.CardType;

public interface ICard
{
    /**
     * Gets the Card type (name of a card)
     * @return card type
     */
    public CardType getType();
    /**
     * Gets the UID of a card. Returns header data without reversing the data.
     * @return UID
     */
    public byte[] getUID();
    /**
     * Gets the UID of a card, reversing the header is done.
     * @return UID
     */
    public byte[] getManufacturerUID();
    public int getTotalMemory();
    public boolean isNXP();
    public String getDeliveryType();
};
