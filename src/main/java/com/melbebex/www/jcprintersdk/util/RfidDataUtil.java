/*
 * Builds the placeholder RFID result map returned in place of real tag data; the caller's flag
 * chooses which negative code fills the numeric entries.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.HashMap;

public class RfidDataUtil {

    /**
     * The seven RFID parameter keys with placeholder values: "" for text, and for numbers -1 when
     * the printer cannot be asked (no driver or no link) or -3 when the model has no RFID query.
     */
    public static HashMap<String, Object> getDefaultRfidParam(boolean disconnected) {
        // Example: true puts -1 in all four numeric keys and false puts -3; the three text keys
        // are empty either way, and one boxed Integer is shared by the four entries.
        Integer code = disconnected ? -1 : -3;
        HashMap<String, Object> map = new HashMap<>(7);
        map.put("RfidUuid", "");
        map.put("RfidBarCode", "");
        map.put("RfidBatchSerialNumber", "");
        map.put("RfidAllPaperMetres", code);
        map.put("RfidUsedPaperMetres", code);
        map.put("RfidConsumablesType", code);
        map.put("RfidDefaultState", code);
        return map;
    }
}
