/*
 * Drives one kind of label printer over a network stream as a shared singleton. startJob turns
 * millimetre page size and margins into pixels, the draw methods scale their millimetre arguments
 * the same way before handing off to CommonDraw, and endPage captures the drawn page as a bitmap.
 * commitJob then starts a PrintThread whose executeJob sends the start command and calls
 * printPages, which renders each page into row packets with buildRows and streams them with
 * sendPageData and writeRows. The volatile flags cancelJob, sendIdle, idle and jobDone are shared
 * between that worker thread and cancelJob/endJob on the caller's side. A second set of send*
 * methods pushes prepared PrintData through the streams held by the base class and throws
 * PrinterException on any non-zero result.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheckWiFi;
import com.melbebex.www.jcprintersdk.data.DataSendWiFi;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class B21WiFiPrinter extends BasePrinter {

    @Override
    public float getDpiScale() {
        return 8;
    }

    @Override
    public int getMaxWidth() {
        // The widest pixel row for this printer; it caps rendering in renderBitmap and the
        // trimming in calcMarginPixels, and buildRows uses the same 384 as the point where the
        // packet row size stops growing.
        return 384;
    }

    @Override
    public void setTotalQuantityOfPrints(int total){

    }

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile B21WiFiPrinter instance;

    /**
     * Every caller gets the same object, so all jobs share one set of flags and one page list; a
     * second job started before the first ends would overwrite that state.
     */
    public static B21WiFiPrinter getInstance() {
        if (instance == null) {
            synchronized (B21WiFiPrinter.class) {
                if (instance == null) {
                    instance = new B21WiFiPrinter();
                }
            }
        }
        return instance;
    }

    /**
     * startJob resets this to 0, and executeJob adds each commit's copy count to it.
     */
    private int mCount = 0;              // 已打印数量
    private int pageWidth = 0;           // 纸张宽(bitmap像素值)
    private int pageHeight = 0;          // 纸张高(bitmap像素值)
    private int rotation;                // 旋转角度
    private int paddingLeft;             // 左间距(bitmap像素值)
    private int paddingTop;              // 上间距(bitmap像素值)
    private int paddingRight;            // 右间距(bitmap像素值)
    private int paddingBottom;           // 下间距(bitmap像素值)

    /**
     * The most recent page bitmap from endPage; getPreview renders from it, so a preview needs
     * endPage to have run first.
     */
    private Bitmap pageBitmap;
    /**
     * endPage clears this list before adding, so it holds at most one bitmap, and printPages
     * iterates over it.
     */
    private List<Bitmap> pageBitmaps = new ArrayList<>();

    /**
     * commitJob and startJob set sendIdle and idle to false, and the worker sets them back to true
     * when a page finishes, fails or is cancelled; cancelJob polls them to know when it may
     * return.
     */
    private volatile boolean sendIdle = true;   // 发送是否空闲
    /**
     * True once the job has reached a final state on the printer side; cancelJob returns at once
     * when this is set and otherwise asks endJob to finish the job.
     */
    private volatile boolean jobDone;           // 打印任务是否完成
    private volatile boolean idle = true;       // 打印是否空闲
    private volatile boolean cancelJob;         // 取消标记位

    /**
     * executeJob resets this to 0, and printPages adds one for each copy that sendPageData
     * accepted while a callback was given.
     */
    private int successCount;                   //返回成功的数量
    private PrintThread mThread;


    @Override
    public void startJob(double widthMm, double heightMm, int orientation, double marginLeftMm, double marginRightMm, double marginTopMm, double marginBottomMm) {
        // Both the local flag and the one in DataSendWiFi are cleared, because cancelJob acts only
        // when both are false.
        cancelJob = false;                               // 取消标记位
        DataSendWiFi.sCancelJob = false;
        idle = false;                               // 打印是否空闲
        sendIdle = false;                               // 发送是否空闲
        mCount = 0;

        // Kept for getPreview; commitJob takes its own orientation argument for the actual print.
        rotation = orientation;             // 旋转角度
        paddingLeft = mm2Pix(marginLeftMm);                // 左间距(bitmap像素值)
        paddingTop = mm2Pix(marginTopMm);                 // 上间距(bitmap像素值)
        paddingRight = mm2Pix(marginRightMm);               // 右间距(bitmap像素值)
        paddingBottom = mm2Pix(marginBottomMm);               // 下间距(bitmap像素值)

        // Page size in pixels; in printPages one of these two values becomes the row count sent to
        // the printer, depending on rotation.
        pageWidth = mm2Pix(widthMm);
        pageHeight = mm2Pix(heightMm);
    }

    @Override
    public void commitJob(boolean checkFirst, int copies, int orientation, String pageImagePath, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // A cancel requested between startJob and commit ends the job here without starting a
        // thread, and the job is marked idle so a waiting cancelJob can return.
        if (cancelJob) {
            sendIdle = true;
            idle = true;
            return;
        }
        sendIdle = false;
        idle = false;
        // The padding values go in left, right, top, bottom order, and PrintThread forwards them
        // in the same order.
        mThread = new PrintThread(checkFirst, copies, orientation, paddingLeft, paddingRight, paddingTop, paddingBottom, outputStream, inputStream, printCallback);
        // A new worker is started on each commit; the stream I/O runs on it, not on the caller's
        // thread.
        mThread.start();
    }

    @Override
    public Bitmap getPreview() {
        Bitmap resultMap = null;
        // Renders with isPreview true; the returned bytes are read as Base64 text and decoded into
        // a Bitmap.
        byte[] bitmapStr = renderBitmap(rotation, paddingLeft, paddingRight, paddingTop, paddingBottom, pageBitmap, true);
        resultMap = Base64BitmapUtil.base64ToBitmap(new String(bitmapStr));
        return resultMap;
    }

    /**
     * Each draw method converts every length from millimetres to pixels with mm2Pix and passes
     * angles, styles and colours through unchanged.
     */
    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double width, double height, double lineSpace, double firstLineOffset, float fontSize, byte align, int color, int direction, boolean bold, String fontname){
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineSpace), mm2Pix(firstLineOffset), fontSize, align, color, direction, bold, fontname);
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double width, double height, double lineSpace, double firstLineOffset, float fontSize, byte align, int color, int direction, boolean bold, Typeface typeface){
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineSpace), mm2Pix(firstLineOffset), fontSize, align, color, direction, bold, typeface);
    }

    @Override
    public void drawQrCode(Canvas canvas, String text, double x, double y, double size, int direction) {
        CommonDraw.drawQrCode(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(size), direction);
    }

    @Override
    public void drawBarCode(Canvas canvas, String text, int codeType, double x, double y, double width, double height, double widthLine, double heightLine, int linePosition, int direction) {
        // Unlike the other shapes, the barcode also receives the page size in pixels from
        // startJob.
        CommonDraw.drawBarCode(canvas, text, codeType, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(widthLine), mm2Pix(heightLine), linePosition, direction, pageWidth, pageHeight);
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height, int direction){
        CommonDraw.drawBitmap(canvas, bitmap, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), direction);
    }

    @Override
    public void drawCircle(Canvas canvas, double cx, double cy, double radius, double lineWidth, int style){
        CommonDraw.drawCircle(canvas, mm2Pix(cx), mm2Pix(cy), mm2Pix(radius), mm2Pix(lineWidth), style);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double left, double top, double right, double bottom, double rectWidth, double rectHeight, int style, int roundStyle){
        CommonDraw.drawRoundRect(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom), mm2Pix(rectWidth), mm2Pix(rectHeight), style, roundStyle);
    }

    @Override
    public void drawOval(Canvas canvas, double left, double top, double right, double bottom, double lineWidth, int style, int ovalStyle){
        CommonDraw.drawOval(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom), mm2Pix(lineWidth), style, ovalStyle);
    }

    @Override
    public void drawRectangle(Canvas canvas, double left, double top, double right, double bottom, double lineWidth, int style, int rectangleStyle){
        CommonDraw.drawRectangle(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom), mm2Pix(lineWidth), style, rectangleStyle);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double lineWidth, int style){
        CommonDraw.drawLine(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY), mm2Pix(lineWidth), style);
    }

    @Override
    public void startPage(Canvas canvas, int pageIndex) {
        CommonDraw.startPage(canvas, pageWidth, pageHeight, pageIndex);
    }

    @Override
    public void endPage(int pageIndex) {
        // The page is rebuilt at the pixel size set by startJob, so startJob must come before
        // startPage and endPage.
        pageBitmap = CommonDraw.endPage(this.pageWidth, this.pageHeight, pageIndex);
        pageBitmaps.clear();
        pageBitmaps.add(pageBitmap);
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // Acts only on the first request; if either cancel flag is already set it returns true at
        // once.
        if (!cancelJob && !DataSendWiFi.sCancelJob) {
            cancelJob = true;
            DataSendWiFi.sCancelJob = true;
            // Polls up to 300 times, sleeping 10 ms only while sendIdle is false, so the sleeps
            // add up to about 3 seconds at most; if idle never turns true it returns false.
            for (int k = 0; k < 300; k++) {
                try {
                    if (!sendIdle) {
                        Thread.sleep(10);
                    }
                    if (idle) {
                        // A job already finished needs no end exchange; otherwise endJob waits for
                        // the printer's end response before reporting the cancel as done.
                        if (jobDone) {
                            PrintFinishState.getInstance().setFinished(true);
                            return true;
                        } else {
                            LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-进入退出打印cancel方法-退出成功");
                            return endJob(outputStream,inputStream,printCallback);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // On failure both cancel flags are cleared so a later cancelJob call is not skipped by its
        // first check.
        boolean mResult = DataCheckWiFi.checkResponseData(15, 2, outputStream, inputStream, printCallback, cancelJob);
        if(mResult){
            jobDone = true;
            LogFileUtils.e("B21WiFiPrintTask","SDK-功能测试-进入endJob方法-是否结束成功："+jobDone);
            return jobDone;
        }else{
            cancelJob = false;
            DataSendWiFi.sCancelJob = false;
            LogFileUtils.e("B21WiFiPrintTask","SDK-功能测试-进入打印endJob方法-是否结束成功："+false);
            return false;
        }

    }

    @Override
    public int[] calcMarginPixels(int printType, int rotation, double labelWidth, double labelHeight) {
        // The label sizes are cast to int, so 50.8 becomes 50 before the trimming is computed for
        // a cut on the right side within the 384 pixel limit.
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        if (printType == 2) {
            // For printType 2 the third entry is mm2Pix of the 1 mm offset from getOffsetMm; every
            // other type gets 0 there.
            return new int[]{0, 0, mm2Pix(getOffsetMm(printType)), trimming};
        }
        return new int[]{0, 0, 0, trimming};
    }

    /**
     * The print path renders the same way as the preview, but with isPreview false.
     */
    private byte[] renderBytes(int rotation, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, Bitmap pageBitmap) {
        return renderBitmap(rotation, paddingLeft, paddingRight, paddingTop, paddingBottom, pageBitmap, false);
    }

    private byte[] renderBitmap(int rotation, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, Bitmap pageBitmap, boolean isPreview) {
        return BitmapFileUtils.renderPage(rotation, paddingLeft, paddingRight, paddingTop, paddingBottom, pageBitmap, isPreview, getMaxWidth());
    }

    /**
     * Runs on PrintThread and uses the margins captured at commit time, not the fields, which a
     * new startJob could change while it runs.
     */
    private void executeJob(boolean mCheckFirst, int mCopies, int orientation, int marginLeft, int marginRight, int marginTop, int marginBottom, OutputStream mOutputStream, InputStream mInputStream, PrintCallback mCallback) {
        int mCode = 0;
        successCount = 0;
        boolean isLimitMargin = false;
        mCount += mCopies;
        // If CommonDraw reports the margins as out of range, nothing is sent and the job is marked
        // done and finished.
        isLimitMargin = CommonDraw.marginError(orientation, marginLeft, marginRight, marginTop, marginBottom, pageWidth, pageHeight);
        if (isLimitMargin) {
            jobDone = true;
            PrintFinishState.getInstance().setFinished(true);
        } else {
            PrintFinishState.getInstance().setFinished(false);
            if (mCheckFirst) {
                // The start command is sent only when checkFirst is set; its return code picks
                // what happens next.
                mCode = DataSendWiFi.printStartInstructionSend(mOutputStream, mInputStream, mCallback);
                if (cancelJob) {
                    sendIdle = true;
                    idle = true;
                    PrintFinishState.getInstance().setFinished(true);
                    return;
                }
                // Codes -4, -3 and -2 end the job with jobDone true; -3 also raises the shared
                // instructionError flag.
                if (mCode == -4) {
                    jobDone = true;
                    sendIdle = true;
                    idle = true;
                    PrintFinishState.getInstance().setFinished(true);
                    return;
                } else if (mCode == -3) {
                    sendIdle = true;
                    jobDone = true;
                    idle = true;
                    PrinterConstants.instructionError = true;
                    PrintFinishState.getInstance().setFinished(true);
                    return;
                } else if (mCode == -2) {
                    sendIdle = true;
                    idle = true;
                    jobDone = true;
                    PrintFinishState.getInstance().setFinished(true);
                    return;
                } else if (mCode == -1) {
                    sendIdle = true;
                    idle = true;
                    jobDone = false;
                    PrintFinishState.getInstance().setFinished(true);
                    return;
                }else{
                    jobDone = false;
                }
                // With no page captured by endPage there is nothing to send, and the job is simply
                // marked idle and finished.
                int pageListSize = pageBitmaps.size();
                if(pageListSize!=0){
                    printPages(mCopies, orientation, marginLeft, marginRight, marginTop, marginBottom, mOutputStream, mInputStream, mCallback, pageListSize);
                }else{
                    sendIdle = true;
                    idle = true;
                    PrintFinishState.getInstance().setFinished(true);
                    return;
                }
            } else {
                // Without the start command the only check before printing is for a cancel.
                if (cancelJob) {
                    sendIdle = true;
                    idle = true;
                    PrintFinishState.getInstance().setFinished(true);
                    return;                       //如果任务被取消，即退出打印线程
                }
                int pageListSize = pageBitmaps.size();
                if(pageListSize!=0){
                     printPages(mCopies, orientation, marginLeft, marginRight, marginTop, marginBottom, mOutputStream, mInputStream, mCallback, pageListSize);
                }else{
                    sendIdle = true;
                    idle = true;
                    PrintFinishState.getInstance().setFinished(true);
                    return;
                }
            }
        }
    }

    private void printPages(int mCopies,int orientation, int marginLeft, int marginRight, int marginTop, int marginBottom,OutputStream mOutputStream, InputStream mInputStream, PrintCallback mCallback,int printPageSize) {
        // When the page is rotated by 90 or 270 degrees the printed rows run across the page
        // width, so pageWidth is sent as the row count; otherwise pageHeight is sent.
        if (orientation == 90 || orientation == 270) {
            for (int pageFor = 0; pageFor < printPageSize; pageFor++) {
                boolean mCurResult = false;
                Bitmap bitmap = pageBitmaps.get(pageFor);
                long startTime = System.currentTimeMillis();
                // Each page is rendered and packetised once and the same packets are reused for
                // every copy.
                List<List<List<Byte>>> packetHex = buildRows(orientation, marginLeft, marginRight, marginTop, marginBottom, bitmap);
                // The elapsed time is measured after buildRows returns, so it shows how long
                // rendering and packet splitting took.
                LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-图片处理-开始时间:" + startTime + "\nDK-功能测试-图片处理结束-时间:" + startTime + "\nDK-功能测试-图片处理-总时间:" + (System.currentTimeMillis() - startTime));
                boolean stop = false;
                for (int copyFor = 0; copyFor < mCopies; copyFor++) {
                    mCurResult = sendPageData(pageWidth, packetHex, mOutputStream, mInputStream, mCallback);
                    if (mCurResult && mCallback != null) {
                        successCount++;
                    }
                    // A cancel or a failed copy stops both the copy loop and the page loop.
                    if (cancelJob || !mCurResult) {
                        stop = true;
                        break;
                    }
                }

                // 一张标签打印结束
                sendIdle = true;
                idle = true;

                if (stop) {
                    break;
                }
                if (mCurResult && mCallback != null) {
                    // After a page whose last copy succeeded with a callback present,
                    // DataCheckWiFi is allowed to report exceptions again.
                    DataCheckWiFi.sAllowReportException = true;
                }
            }
        } else {
            for (int pageFor = 0; pageFor < printPageSize; pageFor++) {
                boolean mCurResult = false;
                Bitmap bitmap = pageBitmaps.get(pageFor);
                long startTime = System.currentTimeMillis();
                List<List<List<Byte>>> packetHex = buildRows(orientation, marginLeft, marginRight, marginTop, marginBottom, bitmap);
                LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-图片处理-开始时间:" + startTime + "\nDK-功能测试-图片处理结束-时间:" + startTime + "\nDK-功能测试-图片处理-总时间:" + (System.currentTimeMillis() - startTime));
                boolean stop = false;
                for (int copyFor = 0; copyFor < mCopies; copyFor++) {
                    // 发送页数据
                    mCurResult = sendPageData(pageHeight, packetHex, mOutputStream, mInputStream, mCallback);
                    if (mCurResult && mCallback != null) {
                        successCount++;
                    }
                    if (cancelJob || !mCurResult) {
                        stop = true;
                        break;
                    }
                }

                // 一张标签打印结束
                sendIdle = true;
                idle = true;

                if (stop) {
                    break;
                }
                if (mCurResult && mCallback != null) {
                    DataCheckWiFi.sAllowReportException = true;
                }
            }
        }

    }

    /**
     * The 1 mm offset applies to printType 2 only and is used by calcMarginPixels.
     */
    private double getOffsetMm(int printType) {
        if (printType == 2) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * These receive left, right, top, bottom pixel margins in that order, and pass them on in the
     * same order.
     */
    private List<List<List<Byte>>> buildRows(int orientation, int marginLeft, int marginRight, int marginTop, int marginBottom,Bitmap bitmap){
        List<List<List<Byte>>> packetHex = null;
        byte[] data;
        // For rotated pages the row width is pageHeight and the row count is pageWidth; the two
        // roles swap in the other branch.
        if (orientation == 90 || orientation == 270) {
            data = renderBytes(orientation, marginLeft, marginRight, marginTop, marginBottom, bitmap);
            // 分包
            int rowsPerPackage = 48;
            if (pageHeight <= 384) {
                // The integer division runs first, so this works out to the row width divided by
                // 8, rounded up: 100 gives 1000 / 8 = 125, then 12.5, then 13; at 384 it gives 48,
                // which is also the fixed value used for wider pages.
                rowsPerPackage = (int) Math.ceil((float) (pageHeight * 10 / 8) / 10);
            } else {
                rowsPerPackage = 48;
            }
            packetHex = PacketBuilder.splitIntoPackets(data, rowsPerPackage, pageWidth);
        } else {
            data = renderBytes(orientation, marginLeft, marginRight, marginTop, marginBottom, bitmap);
            // 分包
            int rowsPerPackage = 48;
            if (pageWidth <= 384) {
                rowsPerPackage = (int) Math.ceil((float) (pageWidth * 10 / 8) / 10);
            } else {
                rowsPerPackage = 48;
            }
            packetHex = PacketBuilder.splitIntoPackets(data, rowsPerPackage, pageHeight);
        }
        return packetHex;
    }

    // 发送印页数据
    private boolean sendPageData(int pageHeight, List<List<List<Byte>>> packetHex, OutputStream mOutputStream, InputStream mInputStream, PrintCallback mCallback) {

        // 发送“起始印页”指令
        int mCode = DataSendWiFi.printPageStartInstructionSend(mOutputStream, mInputStream, mCallback);
        // Only codes -3 and -1 stop here; any other non-zero code lets the page go on.
        if (mCode == -3) {
            PrinterConstants.instructionError = true;
            return false;
        }else if(mCode ==-1){
            if (cancelJob) {
                sendIdle = true;
                idle = true;
                PrintFinishState.getInstance().setFinished(true);
                return false;
            }
            PrintFinishState.getInstance().setFinished(true);
            return false;
        }

        // 发送“印页高度”指令
        int heightCode = DataSendWiFi.printPageHeightInstructionSend(pageHeight, mOutputStream, mInputStream, mCallback);
        if (heightCode == -3) {
            PrinterConstants.instructionError = true;
            return false;
        }else if(heightCode ==-1){
            if (cancelJob) {
                sendIdle = true;
                idle = true;
                PrintFinishState.getInstance().setFinished(true);
                return false;
            }
            PrintFinishState.getInstance().setFinished(true);
            return false;
        }

        // 页高是否恰为200行的整数倍（此时最后一包也需校验）
        boolean lastPacketFull = (pageHeight % 200 == 0) ? true : false;

        // 包数量
        int packetCount = 0;
        // The integer division already drops the remainder, so 400 rows give 2 full packets, and
        // 450 rows give 2 + 1 = 3 packets of 200, 200 and 50; packetHex must hold at least that
        // many groups.
        if (lastPacketFull) {
            packetCount = (int) Math.floor(pageHeight / 200);
        } else {
            packetCount = (int) Math.floor(pageHeight / 200) + 1;
        }
        try {
            // 如果只有一包
            if (packetCount == 1) {
                writeRows(packetHex.get(0), mOutputStream);      // 发送数据

                LogFileUtils.e("B21WiFiPrintTask", "SDK-B21-" + "发送完200行数据");

                // A single packet gets the 200-row check only when it is exactly full; after that,
                // or directly, the page end is awaited with checkResponseData.
                if (lastPacketFull) {
                    boolean printCheckData = false;
                    printCheckData = DataCheckWiFi.printCheckData200(mOutputStream, mInputStream, mCallback, 1, cancelJob);
                    if (printCheckData) {
                        boolean pageEnded = DataCheckWiFi.checkResponseData(15, 1, mOutputStream, mInputStream, mCallback, cancelJob);
                        if (pageEnded) {
                            return true;
                        } else {
                            if (cancelJob) {
                                sendIdle = true;
                                idle = true;
                            }
                            return false;
                        }
                    } else {
                        return false;
                    }

                } else {
                    boolean pageEnded = DataCheckWiFi.checkResponseData(15, 1, mOutputStream, mInputStream, mCallback, cancelJob);
                    if (pageEnded) {
                        return true;
                    } else {
                        if (cancelJob) {
                            sendIdle = true;
                            idle = true;
                        }
                        return false;
                    }
                }
            }
            //多包的处理
            else {
                // The counter given to each 200-row check starts at 1 and goes up by one for each
                // packet that passes, so the printer sees the checks numbered 1, 2, 3 and so on.
                int times = 1;
                // Every packet except the last is followed by a check, and a failed check stops
                // the page.
                for (int i = 0; i < packetCount - 1; i++) {
                    writeRows(packetHex.get(i), mOutputStream);      // 发送数据
                    LogFileUtils.e("B21WiFiPrintTask", "SDK-B21-" + "发送完第" + i + "包200行数据");
                    boolean pass = DataCheckWiFi.printCheckData200(mOutputStream, mInputStream, mCallback, times, cancelJob);
                    if (pass) {
                        times++;
                    } else {
                        if (cancelJob) {
                            sendIdle = true;
                            idle = true;
                        }
                        return false;
                    }
                }
                // The last packet is sent without a check here. The lastPacketFull branch
                // below decides whether it gets one.
                writeRows(packetHex.get(packetCount - 1), mOutputStream);     // 发送最后一包数据
                LogFileUtils.e("B21WiFiPrintTask", "SDK-B21-" + "发送完最后包-200行数据");
                if (lastPacketFull) {

                    boolean printCheckData = false;
                    printCheckData = DataCheckWiFi.printCheckData200(mOutputStream, mInputStream, mCallback, times, cancelJob);
                    if (printCheckData) {
                        boolean pageEnded = DataCheckWiFi.checkResponseData(15, 1, mOutputStream, mInputStream, mCallback, cancelJob);
                        if (pageEnded) {
                            return true;
                        } else {
                            if (cancelJob) {
                                sendIdle = true;
                                idle = true;
                            }
                            return false;
                        }
                    } else {
                        if (cancelJob) {
                            sendIdle = true;
                            idle = true;
                        }
                        return false;
                    }

                } else {
                    boolean pageEnded = DataCheckWiFi.checkResponseData(15, 1, mOutputStream, mInputStream, mCallback, cancelJob);
                    if (pageEnded) {
                        return true;
                    } else {
                        if (cancelJob) {
                            sendIdle = true;
                            idle = true;
                        }
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            if (cancelJob) {
                sendIdle = true;
                idle = true;
                return false;
            }
            if (mCallback != null) {
                LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-打印发送数据io异常-打印机断开连接");
                PrintFinishState.getInstance().setFinished(true);
            }
            return false;
        }
    }

    // 发送图像数据
    private void writeRows(List<List<Byte>> rows, OutputStream mOutputStream) throws IOException {
        // The InterruptedException catch sits outside the loop, so an interrupt during a pause
        // ends the write silently and skips the remaining rows.
        try {
            int count = rows.size();
            for (int i = 0; i < count; i++) {
                // Each row is a List of boxed Bytes, so it is copied into a primitive array before
                // it is written.
                byte content[] = new byte[rows.get(i).size()];
                for (int j = 0; j < content.length; j++) {
                    content[j] = rows.get(i).get(j);
                }
                mOutputStream.write(content);
                // A 1 ms pause between rows spaces out the writes to the stream.
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * These dashed variants convert line width, dash length and gap to pixels in the same way as
     * the plain shapes.
     */
    @Override
    public void drawCircle(Canvas canvas, double cx, double cy, double radius, double lineWidth, double dashWidth, double dashGap, int style){
        CommonDraw.drawCircle(canvas, mm2Pix(cx), mm2Pix(cy), mm2Pix(radius), mm2Pix(lineWidth), mm2Pix(dashWidth), mm2Pix(dashGap), style);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double left, double top, double right, double bottom, double rectWidth, double rectHeight, double lineWidth, double dashWidth, int style, int roundStyle) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom), mm2Pix(rectWidth), mm2Pix(rectHeight), mm2Pix(lineWidth), mm2Pix(dashWidth), style, roundStyle);
    }

    @Override
    public void drawOval(Canvas canvas,  double left, double top, double right, double bottom, double lineWidth, double dashWidth, double dashGap, int style, int ovalStyle) {
        CommonDraw.drawOval(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom), mm2Pix(lineWidth), mm2Pix(dashWidth), mm2Pix(dashGap), style, ovalStyle);
    }

    @Override
    public void drawRectangle(Canvas canvas, double left, double top, double  right, double  bottom, double  lineWidth, double  dashWidth, double dashGap, int style, int rectangleStyle) {
        CommonDraw.drawRectangle(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom), mm2Pix(lineWidth), mm2Pix(dashWidth), mm2Pix(dashGap), style, rectangleStyle);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double lineWidth, double dashWidth, double dashGap, int style) {
        CommonDraw.drawLine(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY), mm2Pix(lineWidth), mm2Pix(dashWidth), mm2Pix(dashGap), style);
    }





    @Override
    public void startJob(PrintCallback printCallback) {
    }

    @Override
    public void sendStartJob() {
        // Uses the streams and callback inherited from the base class; printState is set to 1 only
        // after the printer accepts the start command.
        int ret = DataSendWiFi.printStartInstructionSend(outputStream, inputStream, callback);
        if (ret != 0) {
            throw new JCPrinter.PrinterException(ret);
        }
        printState.set(1);
    }

    @Override
    public void sendPageStart() {
        int ret = DataSendWiFi.printPageStartInstructionSend(outputStream, inputStream, callback);
        if (ret != 0) {
            throw new JCPrinter.PrinterException(ret);
        }
    }

    @Override
    public void sendDataPacket(PrintData.LineData lineData) {
        // 发送image data
        LogFileUtils.d("B21WiFiPrintTask", "line " + lineData.row + ":" + ByteUtil.toHexLog(lineData.data));
        // A write error is logged and swallowed, so sendPageData keeps sending the rest of the
        // rows.
        try {
            outputStream.write(lineData.data);
            SystemClock.sleep(1);
        } catch (IOException e) {
            LogFileUtils.w("B21WiFiPrintTask", "exception in LineData " + e.getMessage());
        }
    }

    @Override
    public void sendPageHeight(PrintData printData) {
        // The height comes from the prepared PrintData, not from the fields set by startJob.
        int ret = DataSendWiFi.printPageHeightInstructionSend(printData.height, outputStream, inputStream, callback);
        if (ret != 0) {
            throw new JCPrinter.PrinterException(ret);
        }
    }

    @Override
    public void sendEndPage() {
        int ret = DataCheckWiFi.checkEndPage(15, outputStream, inputStream, callback);
        if (ret != 0) {
            throw new JCPrinter.PrinterException(ret);
        }
    }

    @Override
    public void sendPageData(PrintData printData) {
        // pager numbers the chunk checks from 1, and length tracks the rows still unaccounted for.
        int pager = 0;
        int length = printData.height;

        // 发送数据
        for (PrintData.LinePage linePage : printData.pages) {
            // 每行
            for (PrintData.LineData lineData : linePage.lines) {
                sendDataPacket(lineData);
                // Together with the pause inside sendDataPacket, each row is followed by about 2
                // ms of sleep.
                SystemClock.sleep(1);
            }

            // 发送chunk对应数据,开始检查200行
            if (length >= chunkHeight) {
                pager++;
                // 当chunk完成后，需要判断是否需要执行确认包规则
                boolean checked = DataCheckWiFi.printCheckData200(outputStream, inputStream, callback, pager, cancelJob);
                // 总长度减少一个chunk的高度
                length = length - chunkHeight;
                if (!checked) {
                    // A failed chunk check is reported with code 1539, not with a code from
                    // DataCheckWiFi.
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    @Override
    public boolean sendEndJob() {
        // Any non-zero end-of-job result is thrown; true is returned only when the printer
        // confirms the end.
        int ret = DataCheckWiFi.checkEndJob(15, outputStream, inputStream, callback);
        if (ret != 0) {
            throw new JCPrinter.PrinterException(ret);
        }
        return true;
    }

    /**
     * Carries a copy of the commit arguments so the job runs with the values it had at commit
     * time.
     */
    private class PrintThread extends Thread {
        private boolean sendFirst;
        private int copies;
        private int orientation;
        private int marginLeft;
        private int marginTop;
        private int marginRight;
        private int marginBottom;
        private OutputStream output;
        private InputStream input;
        private PrintCallback callback;

        /**
         * The margin parameters arrive in the order left, right, top, bottom, as commitJob passes
         * them.
         */
        PrintThread(boolean sendFirst, int copies, int orientation, int marginLeft, int marginRight, int marginTop, int marginBottom, OutputStream output, InputStream input, PrintCallback callback) {

            this.sendFirst = sendFirst;
            this.copies = copies;
            this.orientation = orientation;
            this.output = output;
            this.input = input;
            this.callback = callback;

            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
        }

        @Override
        public void run() {
            // The thread was built without a Runnable, so super.run() does nothing and executeJob
            // does all the work.
            super.run();
            executeJob(sendFirst, copies, orientation, marginLeft, marginRight, marginTop, marginBottom, output, input, callback);
        }
    }

}
