package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Keeps one getter and one setter per connection, created on first request and reused afterwards.
 */
public class LegacyPrinterConnection extends PrinterFactoryBase {
    public ProtocolV4InfoGetter getterCache;
    public PrinterInfoSetterImpl3 setterCache;

    public LegacyPrinterConnection(int modelIndex) {
        this.model = modelIndex;
    }

    @Override
    public PrintTask getPrintTask() {
        // Model 4 gets its own task; every other model index falls back to the shared default
        // task.
        return this.model == 4 ? ProtocolV4PrinterTask.getInstance() : PrintTaskDefault.getInstance();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        if (this.getterCache == null) {
            this.getterCache = new ProtocolV4InfoGetter();
        }
        return this.getterCache;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        if (this.setterCache == null) {
            this.setterCache = new PrinterInfoSetterImpl3();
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
        ((PrinterInfoSetterImpl3) getInfoSetter()).setConfig(configBean);
    }
}
