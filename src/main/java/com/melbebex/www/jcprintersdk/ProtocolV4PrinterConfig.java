/*
 * Supplies the print task, info getter and info setter for printers at protocol 4 and above, and
 * setConfig fans one config block out to all three. The getter and setter are cached per instance.
 * The task comes from shared singletons chosen by protocol version, so it is not cached here.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver config of the printers at protocol version 4 and above, which send a config block.
 * Keeps one getter and one setter per connection, created on first request and reused afterwards.
 */
public class ProtocolV4PrinterConfig extends PrinterFactoryBase {
    public ProtocolV4InfoGetter getterCache;
    public ConfigBasedInfoSetter setterCache;

    /**
     * The version goes into model, which getPrintTask reads again on every call.
     */
    public ProtocolV4PrinterConfig(int protocolVersion) {
        this.model = protocolVersion;
    }

    @Override
    public PrintTask getPrintTask() {
        // Version 4 gets its own task; every later protocol version falls back to the shared default
        // task.
        return this.model == 4 ? ProtocolV4PrinterTask.getInstance() : PrintTaskDefault.getInstance();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Created lazily so that setConfig and every later getInfoGetter call share the one getter
        // that holds the config.
        if (this.getterCache == null) {
            this.getterCache = new ProtocolV4InfoGetter();
        }
        return this.getterCache;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        // The same lazy reuse applies, so callers get the very setter that setConfig filled.
        if (this.setterCache == null) {
            this.setterCache = new ConfigBasedInfoSetter();
        }
        return this.setterCache;
    }

    /**
     * Pushes the same config to the task, getter and setter. Going through the getters also
     * creates the cached objects if they do not exist yet.
     */
    public void setConfig(ConfigBean configBean) {
        ((ProtocolV4PrinterTask) getPrintTask()).setConfig(configBean);
        ((ProtocolV4InfoGetter) getInfoGetter()).setConfig(configBean);
        ((ConfigBasedInfoSetter) getInfoSetter()).setConfig(configBean);
    }
}
