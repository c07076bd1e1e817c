/*
 * Drives a print head with a maximum width of 672. It first normalizes margins in the job's JSON
 * before page data is built, then sends each page as a start command, a page-size command, the
 * encoded image and an end command. Page sends and status polls share DataSend.sendDataLock, and
 * jobLock guards the page setup and the end step, where a state of 0, 3 or 4 aborts the send.
 * checkPrintProgress and processWaitPage read page-number replies, advance the current task once
 * per printed page, report progress and ribbon use, and move to the next pending task.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer672 extends PrinterTask {

    public static final String TAG = "d5";

    /**
     * Created lazily by getInstance; once set, every later call returns this same object.
     */
    public static Printer672 instance = null;

    /**
     * Printed height in rows of the page last prepared by sendPageTask; pixelToMm turns it into
     * the ribbon length reported for each printed page.
     */
    public int printHeight;

    public static Printer672 getInstance() {
        if (instance == null) {
            synchronized (Printer672.class) {
                if (instance == null) {
                    instance = new Printer672();
                }
            }
        }
        return instance;
    }

    @Override
    public int getMaxWidth() {
        return 672;
    }

    @Override
    public float getDpiScale() {
        return 11.81f;
    }


    /**
     * send page
     *
     * @param pageData    页面数据
     * @param height      打印高度
     * @param topMargin   上边距
     * @param quantity    copies, sent when the page is lower than maxPacket
     */
    public void sendPage(PrintData pageData, int height, int topMargin, int quantity) {
        // Pages whose height reaches maxPacket always use count 1. Smaller pages use the
        // caller's quantity.
        int count = quantity;
        if (pageData.height >= maxPacket) {
            count = 1;
        }

        int result = 0;

        // Held so the page-size command does not interleave with the status polls that
        // processWaitPage sends on the same streams under this lock.
        synchronized (DataSend.sendDataLock) {
            result = DataSend.sendPageSize(height, pageData.width, count, topMargin, false, outputStream, inputStream, this.callback);
        }

        // Any nonzero result from the page-size command aborts the page with 5642.
        if (result != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }


    /**
     * @param tracker 页面任务
     */
    @Override
    public void sendPageTask(ProgressTracker tracker) {
        pageCallbackEnabled = true;
        PrintData originData = (PrintData) tracker.data;
        PrintData printData;

        // The state check, encoding, page start and page-size steps run as one block under
        // jobLock; the image data is sent only after the lock is released.
        synchronized (jobLock) {
            PrintLogger.debug(TAG, "sendPageInfo", "获得printLock锁");
            // 检查当前任务是否已终止
            if (printState.get() == 0 || printState.get() == 3
                    || printState.get() == 4) {
                PrintLogger.debug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            }

            byte[] data = originData.data;
            int dataBlankMarginTop = BitmapFrameEncoder.countBlankLeadingRows(data, originData.width);
            int dataBlankMarginEnd = BitmapFrameEncoder.countBlankTrailingRows(data, originData.width);
            // Height left after dropping blank rows, e.g. 100 rows with 10 blank at the top and 5
            // at the bottom give 85.
            int printHeight = originData.height - dataBlankMarginTop - dataBlankMarginEnd;
            PrintLogger.debug(TAG, "sendPageInfo", "pageData.pageWidth:" + originData.width + "    dataBlankMarginTop:" + dataBlankMarginTop + "    dataBlankMarginEnd:" + dataBlankMarginEnd);
            this.printHeight = printHeight;
            // 整页空白时发送一段固定高度的空白数据
            if (originData.height == dataBlankMarginEnd) {
                List<List<List<Byte>>> nullData = new ArrayList();
                // A blank page is replaced by a 36-row empty frame reported as 30 wide; with
                // dataBlankMarginTop reset to 0, the top margin sent becomes mm2Pix(2.0).
                int nullHeight = 36;
                printHeight = nullHeight;
                this.printHeight = printHeight;
                List<List<Byte>> page = new ArrayList();
                page.add(BitmapFrameEncoder.buildEmptyFrame(nullHeight, (byte) 0x00, (byte) 0x00));
                nullData.add(page);
                printData = BitmapFrameEncoder.toEncodedImage(nullData);
                printData.height = nullHeight;
                printData.width = 30;
                dataBlankMarginTop = 0;
            } else {
                // Blank rows are always trimmed for this head, and zero counts sent by thirds.
                printData = createPageData(data, originData.width, originData.height, true, true);

                //执行完剪切裁剪后，更新图片实际打印高度参数
                printData.height = printHeight;
            }

            // The start command must precede the page size, which in turn precedes the image data.
            this.sendPageStart();

            /**
             * 发送页面信息给打印机，上边距至少2mm
             */
            this.sendPage(printData, printHeight, Math.max(dataBlankMarginTop, mm2Pix(2.0)), tracker.quantity);
        }

        /**
         * 发送图像数据
         */
        this.sendPageData(printData);

        /**
         * 发送结束打印的命令
         */
        synchronized (jobLock) {
            if (printState.get() == 0 || printState.get() == 3
                    || printState.get() == 4) {
                PrintLogger.debug(TAG, "sendPageInfo", "state： " + printState.get());
                return;
            } else {
                // The state is checked again after the data send, so a stop recorded meanwhile
                // skips the end-page command.
                this.sendEndPage();
            }
        }
    }

    public double pixelToMm(double pix) {
        // Divides by the same 11.81 as getDpiScale and rounds up to two decimals, e.g. 85 pixels
        // give 7.197… and then 7.20 mm, while 36 give 3.05.
        BigDecimal b = new BigDecimal(pix / 11.81);
        return b.setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    /**
     * Margins are millimetres in the order top, left, bottom, right. Indices 0 and 2 are checked
     * against height, 1 and 3 against width. Exactly four non-negative values are required, else
     * 5376. The array is edited in place, so the results stay in the info object.
     */
    public void applyMargins(int rotation, JSONObject printerImageProcessingInfo, double width, double height) throws JSONException {
        JSONArray margins;
        if (printerImageProcessingInfo.has("margin")) {
            margins = printerImageProcessingInfo.getJSONArray("margin");

            if(margins.length() != 4) {
                throw new JCPrinter.PrinterException(5376);
            }

            for (int i = 0; i < margins.length(); i++) {
                double margin = margins.getDouble(i);
                if(margin < 0) {
                    throw new JCPrinter.PrinterException(5376);
                }
            }

            // Trimming uses width and height converted with mm2Pix before any swap, so it follows
            // the unrotated size.
            int trimming = BitmapFileUtils.getTrimming(rotation, mm2Pix(width), mm2Pix(height),
                    BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());

            // 横屏适配
            if (rotation == 90 || rotation == 270) {
                // For 90 and 270 degrees the sides are swapped so that the checks below compare
                // top and bottom with the rotated height.
                double temp = width;
                width = height;
                height = temp;
            }

            // Opposite margins must leave room: a 30 mm height with top 15 and bottom 15 fails
            // because 30 <= 30.
            if (height <= margins.getDouble(0) + margins.getDouble(2)
                    || width <= margins.getDouble(1) + margins.getDouble(3)) {
                throw new JCPrinter.PrinterException(5376);
            }
            if (trimming <= 0) {
                // 不裁剪，上下边距至少2mm
                for (int i = 0; i < margins.length(); i++) {
                    double margin = margins.getDouble(i);
                    // Only even indices, top and bottom, are raised to 2 mm; sides are kept, e.g.
                    // [1, 0, 3, 0] becomes [2, 0, 3, 0].
                    if (margin < 2.0 && i % 2 == 0) {
                        margin = 2.0;
                    }
                    margins.put(i, margin);
                }
            } else {
                // 裁剪，上下边距至少2mm
                margins.put(0, Math.max(margins.getDouble(0), 2.0))
                        .put(1, margins.getDouble(1))
                        .put(2, Math.max(margins.getDouble(2), 2.0))
                        .put(3, margins.getDouble(3));
            }
        } else {
            // Without a margin key, a default array is added to the info object: 2 mm for top
            // and bottom, zero for the sides.
            margins = new JSONArray();
            double margin = 2.0;
            margins.put(margin)
                    .put(0)
                    .put(margin)
                    .put(0);
            printerImageProcessingInfo.put("margin", margins);
        }
    }

    @Override
    public Object generatePageData(int orientation, byte[] imageBuffer, int width, int height, int marginTop, int marginLeft, int marginBottom, int marginRight, int border) {
        // Top and bottom are raised to at least 2 and converted with mm2Pix here, while left and
        // right pass to the parent unchanged.
        return super.generatePageData(orientation, imageBuffer, width, height,
                mm2Pix(Math.max(marginTop, 2)), marginLeft, mm2Pix(Math.max(marginBottom, 2)), marginRight, border);
    }

    @Override
    public Object generatePageData(int orientation, Bitmap bitmap, float width, float height, int index, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        // This overload raises top and bottom to at least 2 but passes them on without mm2Pix
        // conversion.
        return super.generatePageData(orientation, bitmap, width, height, index,
                Math.max(marginTop, 2), marginLeft, Math.max(marginBottom, 2), marginRight);
    }

    @Override
    public PrintData createPageData(byte[] data, int width, int height, boolean trimBlankRows, boolean zeroCountsByThird) {
        // Encoding uses the task's packetSize and the 672 maximum width.
        return BitmapFrameEncoder.encodeBitmap(data, width, height, packetSize, getMaxWidth(), trimBlankRows, zeroCountsByThird);
    }

    @Override
    public int[] calcMarginPixels(int paperType, int rotation, double width, double height) {
        // The paper type is not used. The trimming is applied equally to
        // right and left, and a non-positive result yields zero margins.
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        int totalMargin = trimming > 0 ? trimming : 0;
        return new int[]{0, totalMargin, 0, totalMargin};
    }

    @Override
    public void handlePrinterError(JCPrinter.PrinterException e) {
        int errorCode = e.errorCode;
        // Three codes are remapped before the shared handler runs, e.g. 3584 becomes 3328; any
        // other code passes through unchanged.
        if (errorCode == 3584) {
            e.errorCode = 3328;
        } else if (errorCode == 3840) {
            e.errorCode = 3072;
        } else if (errorCode == 2560) {
            e.errorCode = 5120;
        }
        handleException(e);
    }

    @Override
    public void processWaitPage() {
        // Without a current task there is nothing to advance, so no poll is sent.
        if (pagePrintTask == null) {
            return;
        }
        synchronized (DataSend.sendDataLock) {
            byte[] rData = DataSend.printWaitPageNumber(outputStream, inputStream);
            // The reply is scanned for the page-number header; no match leaves progress unchanged.
            int resultStartPositionK1 = DataResloveUtil.getByteIndexOf(rData, PrinterConstants.PAGE_NUMBER_HEADER);
            if (resultStartPositionK1 == -1) {
                return;
            }
            try {
                // At least six bytes from the header are needed before the length and page bytes
                // at offsets 3 to 5 are read.
                if (rData.length < resultStartPositionK1 + 6) {
                    return;
                }
                // The page number is built from offset 4 shifted into the high byte plus offset 5
                // through ByteUtil.byte2int.
                int pageNum = ((rData[resultStartPositionK1 + 4]) << 8) + ByteUtil.byte2int(rData[resultStartPositionK1 + 5]);
                // The length byte at offset 3 places the two 0xAA end bytes at offsets length+5
                // and length+6; a reply too short to hold them throws IndexOutOfBoundsException,
                // which the catch below ignores.
                byte dataLength = rData[resultStartPositionK1 + 3];

                // 结束位完整且页码变化时才处理
                if (rData[resultStartPositionK1 + dataLength + 5] == (byte) 0xAA
                        && rData[resultStartPositionK1 + dataLength + 6] == (byte) 0xAA
                        && pageNum != lastPage) {
                    PrintLogger.info(TAG, "pauseWaitPage", "page:" + pageNum + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(rData));
                    // One advance per page the printer moved on, e.g. lastPage 3 and page 5 give
                    // two; a zero or negative difference runs no loop but still updates lastPage.
                    int diffQuantity = pageNum - lastPage;
                    lastPage = pageNum;
                    PrintLogger.info(TAG, "pauseWaitPage", "   设置lastPage:" + lastPage);

                    for (int i = 0; i < diffQuantity; i++) {
                        pagePrintTask.advance();
                        totalQuantity--;
                        PrintLogger.info(TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Each page gets a fresh map with time 0, which onPageReceived receives
                        // together with the reply and header offset before progress is reported.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("time", 0);
                        onPageReceived(map, rData, resultStartPositionK1, dataLength);
                        //为每个打印任务的回调函数传递状态
                        notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), map);

                        // Ribbon use is reported per page from the height of the last page
                        // prepared.
                        notifyRibbonUsed(pixelToMm(printHeight));
                        // A finished task leaves pendingTasks and, when others remain, the first
                        // of them becomes current.
                        if (pagePrintTask.isFinished()) {
                            pendingTasks.remove(pagePrintTask);
                            if (pendingTasks.size() > 0) {
                                pagePrintTask = pendingTasks.get(0);
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException ibe) {
                // 包不完整时忽略
            }
        }
    }

    /**
     * Returns true to stop waiting: the job is stopped, five empty replies came in a row, or the
     * printer reported an error. Returns false to keep polling. More timed-out polls than the
     * maxTimeoutCount field holds throw 5644.
     */
    @Override
    public synchronized boolean checkPrintProgress(boolean overTime) {
        // 检查当前任务是否已终止
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            // A stopped job ends the wait before any poll is sent.
            return true;
        }

        PrintLogger.debug(TAG, "waitProgress", "开始发送数据a3：" + printState.get());
        byte[] rData = DataSend.printWaitPageNumber(outputStream, inputStream);
        // A null reply sets the communication-error flag and reports 5632 but does not return
        // here.
        if (rData == null) {
            PrinterConstants.hasCommunicationError = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(rData, new byte[rData.length])) {
            //连续空数据达到5次，直接退出
            emptyCount++;
            PrintLogger.debug(TAG, "waitProgress", "emptyCount:" + emptyCount);
            // A reply of only zero bytes counts as empty; five in a row end the wait, and any
            // reply with a nonzero byte resets the count below.
            if (emptyCount >= 5) {
                PrinterConstants.hasCommunicationError = true;
                handleException(new JCPrinter.PrinterException(5632));
                return true;
            }
        } else {
            emptyCount = 0;
        }

        // 检查当前任务是否已终止
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            // A stop seen after the poll returns false without parsing the reply.
            return false;
        }

        // 解析页码包
        int resultStartPositionK1 = DataResloveUtil.getByteIndexOf(rData, PrinterConstants.PAGE_NUMBER_HEADER);
        try {
            // The three bytes at the found offset are compared again before the page packet is
            // read.
            if (resultStartPositionK1 != -1 && rData[resultStartPositionK1] == (byte) 0x55 && rData[resultStartPositionK1 + 1] == (byte) 0x55 && rData[resultStartPositionK1 + 2] == (byte) 0xB3) {
                byte dataLength = rData[resultStartPositionK1 + 3];

                // 结束位也处理一下
                if (rData[resultStartPositionK1 + dataLength + 5] == (byte) 0xAA
                        && rData[resultStartPositionK1 + dataLength + 6] == (byte) 0xAA) {
                    //取出备用包数
                    if (rData.length > resultStartPositionK1 + 9) {
                        // The spare packet count is a two-byte value, high byte at offset 8 and
                        // low at 9, read only when the reply reaches offset 9.
                        sparePacket = ByteUtil.byte2int(rData[resultStartPositionK1 + 8]) << 8;
                        sparePacket += ByteUtil.byte2int(rData[resultStartPositionK1 + 9]);
                        PrintLogger.debug(TAG, "waitProgress", "sparePacket is " + sparePacket);
                    }
                    if (rData.length > resultStartPositionK1 + 6) {
                        // Page number and batch are read only when offset 6 exists.
                        int pageNum = ((rData[resultStartPositionK1 + 4]) << 8) + ByteUtil.byte2int(rData[resultStartPositionK1 + 5]);
                        int batch = ByteUtil.byte2int(rData[resultStartPositionK1 + 6]);
                        // A new batch number or page number resets the timeout counter, so only a
                        // reply with no progress counts towards the maxTimeoutCount limit.
                        if (batch != lastBatch) {
                            lastBatch = batch;
                            timeoutCount = 0;
                        }
                        if (pageNum != lastPage) {
                            timeoutCount = 0;
                            PrintLogger.info(TAG, "waitProgress", "page:" + pageNum + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(rData));
                            // As in processWaitPage, lastPage moves to the new number and the
                            // current task advances once per page, e.g. from 3 to 5 it advances
                            // twice.
                            int diffQuantity = pageNum - lastPage;
                            /**
                             * 处理多页得情况下，页码跳跃的情况：
                             */
                            lastPage = pageNum;
                            PrintLogger.info(TAG, "waitProgress", "   设置lastPage:" + lastPage);

                            if (pagePrintTask != null) {
                                //对应任务的当前打印式数+diffQuantity
                                for (int i = 0; i < diffQuantity && pagePrintTask != null; i++) {
                                    pagePrintTask.advance();
                                    totalQuantity--;
                                    PrintLogger.info(TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("time", 0);
                                    onPageReceived(map, rData, resultStartPositionK1, dataLength);
                                    //为每个打印任务的回调函数传递状态
                                    notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), map);

                                    notifyRibbonUsed(pixelToMm(printHeight));
                                    if (pagePrintTask.isFinished()) {
                                        pendingTasks.remove(pagePrintTask);
                                        if (pendingTasks.size() > 0) {
                                            pagePrintTask = pendingTasks.get(0);
                                        } else {
                                            // When the last pending task finishes, the current
                                            // task is cleared under jobLock and pendingTasks is
                                            // read again there; an entry found then becomes
                                            // current, otherwise the loop stops on the null task.
                                            synchronized (jobLock) {
                                                if (pagePrintTask != null) {
                                                    pagePrintTask = null;
                                                }
                                                if (pendingTasks.size() > 0) {
                                                    pagePrintTask = pendingTasks.get(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (rData.length > resultStartPositionK1 + 11) {
                        // The pause status is copied from offset 11 when present.
                        pauseStatus = rData[resultStartPositionK1 + 11];
                    }
                    // 页码包中携带的错误码
                    if (rData.length > resultStartPositionK1 + 10 && rData[resultStartPositionK1 + 10] > 0) {
                        // A nonzero byte at offset 10 is shifted into an error code and passed
                        // through handlePrinterError, e.g. 14 gives 3584, remapped to 3328; the
                        // wait then ends.
                        handlePrinterError(new JCPrinter.PrinterException(rData[resultStartPositionK1 + 10] << 8));
                        return true;
                    }
                } else { //包内容不完整
                    PrintLogger.debug(TAG, "waitProgress", "包不完整：" + ByteUtil.toHexLog(rData));
                    if (printState.get() == 1 && overTime) {
                        // An incomplete page packet counts a timeout only while the state is 1 and
                        // overTime is set, and returns before the 5644 limit check.
                        this.timeoutCount++;
                    }
                    return false;
                }
            }
        } catch (java.lang.IndexOutOfBoundsException ibe) {
            // 包不完整时忽略
        }

        // N1错误包处理
        int resultStartPositionN1 = DataResloveUtil.getByteIndexOf(rData, PrinterConstants.ERROR_REPORT_HEADER);
        // An error-report packet needs five bytes from its header; its code at offset 4 is shifted
        // the same way but goes to handleException without the remapping.
        if (resultStartPositionN1 != -1 && rData.length > resultStartPositionN1 + 4 && rData[resultStartPositionN1] == (byte) 0x55 && rData[resultStartPositionN1 + 1] == (byte) 0x55 && rData[resultStartPositionN1 + 2] == (byte) 0xDB) {
            int errorCode = rData[resultStartPositionN1 + 4];
            handleException(new JCPrinter.PrinterException(errorCode << 8));
            return true;
        }

        if (printState.get() == 1 && overTime) {
            // A poll made with overTime while the state is 1 adds one timeout; a page or batch
            // change above has already reset the count, so it stays at 1 then.
            this.timeoutCount++;
        }

        if (this.timeoutCount > this.maxTimeoutCount) {
            PrintLogger.debug(TAG, "waitProgressAlways", "超时抛出异常：");
            // The communication-error flag is set before 5644 is thrown to the caller.
            PrinterConstants.hasCommunicationError = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    @Override
    public Object generatePageData(String printData, String printerImageProcessingInfo, int paperType) {
        // 边距处理
        try {
            // 转不上来的数据认定为非法数据
            JSONObject obj = new JSONObject(printerImageProcessingInfo);
            // The nested printerImageProcessingInfo object must carry printQuantity, width and
            // height; a missing one raises JSONException and ends in the catch below.
            JSONObject headInfoJson = obj.getJSONObject("printerImageProcessingInfo");
            this.printQuantity = headInfoJson.getInt("printQuantity");
            double targetWidth = headInfoJson.getDouble("width");
            double targetHeight = headInfoJson.getDouble("height");

            int rotation = 0;
            if (headInfoJson.has("orientation")) {
                // Orientation is optional and defaults to 0.
                rotation = headInfoJson.getInt("orientation");
            }

            // applyMargins edits headInfoJson in place, so re-serializing obj passes the
            // normalized margins on to the parent.
            applyMargins(rotation, headInfoJson, targetWidth, targetHeight);

            obj.put("printerImageProcessingInfo", headInfoJson);
            printerImageProcessingInfo = obj.toString();
        } catch (Exception e) {
            // Any Exception raised while parsing or checking margins sets state 3, reports 6656
            // through the callback and returns null without building page data.
            printState.set(3);
            callback.onError(6656);
            return null;
        }

        return super.generatePageData(printData, printerImageProcessingInfo, paperType);
    }
}
