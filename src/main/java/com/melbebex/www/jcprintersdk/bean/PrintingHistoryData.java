/*
 * Plain holder of an RFID UUID string and a count of whole metres used.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * One entry of the printing history that DataCheck.printingHistoryData parses.
 */
public class PrintingHistoryData {
    public String rfidUuid;
    public int usedMetres;
}
