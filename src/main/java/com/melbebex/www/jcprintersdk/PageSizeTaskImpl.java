/*
 * Builds on NewB16PrintTask: sends the page size before printing and trims both sides of the image
 * against a 192 maximum width, with no offset margin. getInstance creates the single shared
 * instance on first use. It checks again inside the class lock so that two threads cannot both
 * construct it.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class PageSizeTaskImpl extends NewB16PrintTask {
    public static PageSizeTaskImpl instance;

    @Override
    public void sendPageHeight(PrintData printData) {
        // Height is passed first, then width. A nonzero status becomes a PrinterException.
        if (DataSend.sendPageSize(printData.height, printData.width, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        // Positions 1 and 3 get equal trimming; positions 0 and 2 stay zero.
        return trimming > 0 ? new int[]{0, trimming, 0, trimming} : new int[]{0, 0, 0, 0};
    }

    @Override
    public int getMaxWidth() {
        return 192;
    }

    public static PageSizeTaskImpl getInstance()
    {
        if (instance == null)
        {
            synchronized (PageSizeTaskImpl.class)
            {
                if (instance == null)
                    instance = new PageSizeTaskImpl();
            }
        }
        return instance;
    }
}
