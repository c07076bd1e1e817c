/*
 * Supplies a page task that sends each page's size to the printer and trims the image equally on
 * two sides against a maximum width of 192. getInstance creates one shared instance on first use.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class BasePageTaskImpl extends LabelPrintTask {
    @Override
    public void sendPageHeight(PrintData printData) {
        // Height goes before width in this call. Any nonzero result from sendPageSize aborts the
        // page with a PrinterException instead of returning a status.
        if (DataSend.sendPageSize(printData.height, printData.width, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        // Positions 1 and 3 get the same trimming. A zero or negative result leaves all four
        // margins at zero.
        return trimming > 0 ? new int[]{0, trimming, 0, trimming} : new int[]{0, 0, 0, 0};
    }

    @Override
    public int getMaxWidth() {
        return 192;
    }

    public static BasePageTaskImpl instance;

    public static LabelPrintTask getInstance() {
        if (instance == null) {
            synchronized (BasePageTaskImpl.class) {
                if (instance == null) {
                    instance = new BasePageTaskImpl();
                }
            }
        }
        return instance;
    }
}
