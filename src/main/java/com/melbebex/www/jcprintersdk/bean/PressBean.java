/*
 * Plain holder; number counts rows, not bytes of data.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * One batch of encoded lines sent as one LZO-compressed block, and the number of rows it covers.
 */
public class PressBean {
    public byte[] data;
    public int number;
}
