/*
 * Answers the RFID-write capability query from a config block that is pushed in through setConfig;
 * with no block, or with an empty superRfid, the answer is false.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;

/**
 * Info getter of the printers that send a config block (protocol 4 and above, ProtocolV4PrinterConfig).
 */
public class ProtocolV4InfoGetter extends DefaultInfoGetter {
    /**
     * The printer's config block, from ProtocolV4PrinterConfig.setConfig.
     */
    public ConfigBean config;

    /**
     * Replaces the held block; passing null makes the RFID-write answer false again.
     */
    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // The same test as ProtocolV4PrinterTask.hasSuperRfid, which writes RFID only then.
        return config != null && !TextUtils.isEmpty(config.superRfid) && config.superRfid.charAt(0) == '1';
    }
}
