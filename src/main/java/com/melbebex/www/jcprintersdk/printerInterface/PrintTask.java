/*
 * Declares what a print job implementation provides. It starts a job, draws shapes, text, codes
 * and bitmaps onto a page Canvas, and turns page content into print data. It commits, ends,
 * cancels, pauses or resumes the job over input and output streams that the caller passes on each
 * call. The doc comments require endPage before commitJob. Every generatePageData overload returns
 * Object, so callers cast the result to whatever the implementation produces.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.ProgressTracker;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.InputStream;
import java.io.OutputStream;

public interface PrintTask {

    /**
     * Only a setter is declared; the interface offers no getter for this total.
     */
    void setTotalQuantityOfPrints(int printTotalNumber);

    /**
     * 打印任务开始
     *
     * @param printCallback 打印任务回调
     */
    void startJob(PrintCallback printCallback);

    /**
     * 打印任务开始
     *
     * @param printCallback 打印任务回调
     */
    void startJob(PrintCallback printCallback, InputStream inputStream, OutputStream outputStream);

    /**
     * 打印任务开始
     *
     * @param width  打印内容宽度
     * @param height 打印内容高度
     * @param copies 打印份数
     */
    void startJob(double width, double height, int copies, double mWidth, double mHeight, double mPixWidth, double mPixHeight);

    /**
     * 创建页画布
     * 需要在 @see commitJob 方法之前调用 @see endPage 结束页打印
     *
     * @param canvas     画布
     * @param pageNumber 页号
     */
    void startPage(Canvas canvas, int pageNumber);

    /**
     * 结束页画布
     */
    void endPage(int pageQuantity);

    /**
     * 提交任务
     *
     * @param taskName     任务名
     * @param userName     用户名
     * @param printerName  打印号
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    void commitJob(String taskName, String userName, String printerName, OutputStream outputStream, InputStream inputStream);

    /**
     * 提交任务
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    void commitJob(boolean commitSuccess, int totalNumber, int printNumber, String printStatus, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback);

    /**
     * 结束任务
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 成功或失败
     */
    boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback printerCallback);

    /**
     * 取消打印
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 成功或失败
     */
    boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printerCallback);

    /**
     * 暂停打印
     *
     * @param inputStream  输入流
     * @param outputStream 输出流
     */
    void pause(InputStream inputStream, OutputStream outputStream);

    /**
     * 继续打印
     *
     * @param inputStream  输入流
     * @param outputStream 输出流
     */
    void resume(InputStream inputStream, OutputStream outputStream);

    /**
     * Returns Object, whose concrete type the implementation decides. Here width and height are
     * float, while the byte-array overload below takes them as int.
     */
    Object generatePageData(int pageIndex, Bitmap bitmap, float width, float height, int area, int lineNumber, int blackVal, int blackWidth, int cacheSize);

    /**
     * Takes raw pixel bytes instead of a Bitmap, with int dimensions; the remaining parameters
     * match the Bitmap overload in name and order.
     */
    Object generatePageData(int pageIndex, byte[] data, int width, int height, int area, int lineNumber, int blackVal, int blackWidth, int cacheSize);

    // 绘制 QrCode
    void drawQrCode(Canvas canvas, String text, double x, double y, double size, int printNumber);

    // 绘制 BarCode
    void drawBarCode(Canvas canvas, String text, int codeType, double x, double y, double width, double height, double scaleX, double scaleY, int textSize, int printNumber);

    // 绘制圆形
    void drawCircle(Canvas canvas, double x, double y, double size, double rotate, double scaleX, double scaleY, int lineWidth);

    /**
     * Same as the drawCircle above, but without scaleX and scaleY.
     */
    void drawCircle(Canvas canvas, double x, double y, double size, double rotate, int lineWidth);

    // 绘制线条
    void drawLine(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double rotate, double scaleX, double scaleY, int lineWidth);

    /**
     * Unlike the scaled drawLine, this one has no rotate, scaleX or scaleY arguments, takes
     * lineWidth as a double, and adds a move argument.
     */
    void drawLine(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double lineWidth, int move);

    // 绘制矩形
    void drawRectangle(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double rotate, double scaleX, double scaleY, int lineWidth, int move);

    /**
     * Same as the scaled drawRectangle, but without scaleX and scaleY.
     */
    void drawRectangle(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double rotate, int lineWidth, int move);

    // 绘制椭圆
    void drawOval(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double rotate, double scaleX, double scaleY, int lineWidth, int move);

    /**
     * Same as the scaled drawOval, but without scaleX and scaleY.
     */
    void drawOval(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double rotate, int lineWidth, int move);

    // 绘制圆角矩形
    void drawRoundRect(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double xRadio, double yRadio, double scaleX, double scaleY, int lineWidth, int move);

    /**
     * Same as the scaled drawRoundRect, but without scaleX and scaleY.
     */
    void drawRoundRect(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double xRadio, double yRadio, int lineWidth, int move);

    // 绘制Bitmap
    void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height, int rotate);

    // 绘制文字
    void drawText(Canvas canvas, String text, double x, double y, double xSize, double ySize, double xScal, double yScal, float textSize, byte alignment, int angle, int font, boolean width, String pitchSize);

    /**
     * Matches the drawText above except for the last argument, a Typeface in place of the String
     * pitchSize.
     */
    void drawText(Canvas canvas, String text, double x, double y, double xSize, double ySize, double xScal, double yScal, float textSize, byte alignment, int angle, int font, boolean width, Typeface typeface);

    /**
     * A third generatePageData that starts from a text and a type string; this interface does not
     * fix the values returnType accepts.
     */
    Object generatePageData(String text,String type,int returnType);

    @Deprecated
    Bitmap getPreview(); // 获取预览图

    ProgressTracker getPagePrintTask();

    /**
     * Takes a ProgressTracker, the type getPagePrintTask returns, together with a task name and a
     * user name.
     */
    void commitData(ProgressTracker pagePrintTask, String taskName, String userName);

    int mm2Pix(double mmSize);

    int getPageIndex();
}
