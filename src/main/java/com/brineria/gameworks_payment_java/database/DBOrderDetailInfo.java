package com.brineria.gameworks_payment_java.database;

/**
 * An order read back from the order store.
 */
public class DBOrderDetailInfo {
    public String ProductId;
    public String ChannelTransNo;
    public boolean Complete;
}
