/*
 * Turns a 4-bytes-per-pixel bitmap into a cropped image of one byte per pixel and encodes it into
 * page data for jobs whose start instruction carries a color mode. setColorMode picks the color
 * mode and the packet limit. generatePageData crops by the subclass's calcMarginPixels, thresholds
 * each pixel, checks the width and calls createPageData. createPageData chooses the monochrome or
 * the two-color encoder. Encoding errors set state 3 and go to the callback instead of being
 * thrown.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapMoreColorUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Discription: ImagePrintTask
 */
public abstract class ImagePrintTask extends PrinterTask {

    /**
     * 0 and 2 select black-and-white thresholding and BitmapFrameEncoder; any other value keeps
     * red pixels as 1 and uses BitmapMoreColorUtil.
     */
    public int colorMode;
    /**
     * Stores the packet limit that setColorMode applies for two-color modes, so it must be called
     * before setColorMode to take effect.
     */
    public void setBaseMode(int packetLimit){
        colorMaxPacket=packetLimit;
    }
    @Override
    public PrintData createPageData(byte[] imageData, int pageWidth, int pageHeight, boolean trimBlankRows, boolean zeroCountsByThird) {
        // When encoding fails, reports through the callback, sets state 3 and returns null. A
        // PrinterException keeps its code; any other exception becomes 0x1A00.
        try {
            PrintData newPageData;
            if (colorMode == 0 || colorMode == 2) {
                newPageData = BitmapFrameEncoder.encodeBitmap(imageData, pageWidth, pageHeight,
                        packetSize, getMaxWidth(), trimBlankRows, zeroCountsByThird);
            } else {
                newPageData = BitmapMoreColorUtil.generatePageData(imageData, pageWidth, pageHeight,
                        packetSize, getMaxWidth(), trimBlankRows);
            }
            return newPageData;
        } catch (JCPrinter.PrinterException e) {
            printState.set(3);
            callback.onError(e.errorCode);
            return null;
        } catch (Exception e) {
            printState.set(3);
            callback.onError(0x1A00);
            return null;
        }
    }

    public void setColorMode(int labelColorMode) {
        if (labelColorMode == 0
                || labelColorMode == 2) {
            maxPacket = initialPacket;
        }else {
            maxPacket = colorMaxPacket;
        }
        colorMode = labelColorMode;
    }


    @Override
    public Object generatePageData(int labelPrintMode, byte[] imageData, int width, int height
            ,int marginTop,int marginLeft,int marginBottom,int marginRight,int border) {
        // Needs four bytes per pixel, so a 100 x 50 image needs at least 20000 bytes.
        if (imageData.length < (width * 4 * height)) {
            throw new JCPrinter.PrinterException(0x1A00);
        }
        // Orientation is always 0 here, so margins are computed for the unrotated image.
        int[] margins = calcMarginPixels(labelPrintMode, 0, width, height);
        // Example: with margins {0, 30, 8, 30} for a 700 x 400 image, the crop keeps columns 30 to
        // 669 and rows 0 to 391, a 640 x 392 result.
        int newWidth = width - margins[3] - margins[1];//裁剪过后图片的实际宽度，也就是去除白边后的宽度
        int newHeight = height - margins[2] - margins[0];
        int left = margins[1];
        int right = width - margins[3];
        int top = margins[0];
        int bottom = height - margins[2];

        // One byte per kept pixel; the loop below puts exactly newWidth * newHeight bytes because
        // it skips every pixel outside the crop.
        ByteBuffer newImageData = ByteBuffer.allocate(newWidth * newHeight);
        // These four values widen the blank bands inside the crop on each side.
        // Negative values, or bands wider than the image, give 0x1500.
        if (marginLeft + marginRight > width || marginTop + marginBottom > height
                || marginTop < 0 || marginLeft < 0 || marginBottom < 0 || marginRight < 0) {
            throw new JCPrinter.PrinterException(0x1500);
        }
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                if (w < left || w >= right || h < top || h >= bottom) {
                    continue;
                }
                // Pixels inside the crop but within the requested bands are written as white
                // (0xFF) without reading the image.
                if (w < left + marginLeft || w >= right - marginRight || h < top + marginTop
                        || h >= bottom - marginBottom) {
                    newImageData.put((byte) 0xFF);
                    continue;
                }
                // Channels are read at offsets 1 to 3 of each 4-byte pixel; offset 0 is not used.
                int rIndex = (h * width + w) * 4 + 1;
                // If reading the pixel fails, it stays 0xFF.
                byte byteData = (byte) 0xFF;
                try {
                    byte r=  imageData[rIndex];
                    byte g= imageData[rIndex+1];
                    byte b= imageData[rIndex+2];
                    // Black-and-white: only pure white stays 0xFF, and every other color becomes
                    // 0x00.
                    if (colorMode == 0
                            || colorMode == 2) { //黑白
                        if (r == (byte) 0xFF && g == (byte) 0xFF && b == (byte) 0xFF) {
                            byteData = (byte) 0xFF;
                        } else if (r != (byte) 0xFF || g != (byte) 0xFF || b != (byte) 0xFF) {
                            byteData = (byte) 0x00;
                        }
                    }else if (r != (byte) 0xFF || g != (byte) 0xFF || b != (byte) 0xFF) {
                        //红色为1，其余非白色为0
                        if ((r != 0 || g != 0 || b != 0) && r == (byte) 0xFF && g == (byte) 0x00 && b == (byte) 0x00) {
                            byteData = (byte) 0x01;
                        } else {
                            byteData = (byte) 0x00;
                        }
                    }
                }catch (Exception e){
                }

                newImageData.put(byteData);
            }
        }
        ImageParam imageParam = new ImageParam();
        imageParam.width = width - margins[1] - margins[3];
        imageParam.height = height - margins[0] - margins[2];
        imageParam.data = newImageData.array();
        PrintLogger.info("s0","generatePageData", "pageHeight is " + imageParam.height);
        if (imageParam.width > getMaxWidth()) {
            throw new JCPrinter.PrinterException(0x1803);
        }
        if (imageParam.width <= 0 || imageParam.height <= 0) {
            throw new JCPrinter.PrinterException(0x1803);
        }
        // Blank-row trimming is off and zeroCountsByThird is on.
        PrintData newPageData = createPageData(imageParam.data, imageParam.width, imageParam.height,
                false, true);
        if (newPageData == null) {
            // createPageData has already reported the error.
            return null;
        }
        // Millimetre sizes use the uncropped size: 640 pixels at 8 pixels per millimetre give 80
        // mm.
        newPageData.widthMm = width / getDpiScale();
        newPageData.heightMm = height / getDpiScale();
        newPageData.height = imageParam.height;
        newPageData.width = imageParam.width;
        // data holds the cropped one-byte-per-pixel array, replacing whatever createPageData put
        // there.
        newPageData.data = imageParam.data;
        newPageData.rotation = 0;
        onPageCreated(newPageData);
        return newPageData;
    }

    public void onPageCreated(PrintData newPageData) {

    }

    @Override
    public void sendStartJob() {
        if(printState.get() != 1){
            if (DataSend.printStartInstructionSendV4(outputStream, inputStream, totalQuantity, colorMode) != 0) {
                throw new JCPrinter.PrinterException(0x902);
            }
        }
        PrintLogger.warn("ProtocolV4PrinterTask", "sendPrintStart", "设置为PRINT_STATE_START");

        printState.set(1);
    }

    @Override
    public void onPageReceived(HashMap map, byte[] reply, int index, int length) {
        // The time byte sits right after a length-prefixed field at index + 12. If the reply is
        // too short or indexing fails, no "time" entry is added and the failure is only logged.
        if (length > 8) {
            try {
                int timeIndex=index + 12;
                byte timeLen = reply[timeIndex];
                // Example: a timeLen of 2 puts the time byte at index + 15, and length must be
                // above 11.
                if (length > timeLen + 9 && reply.length > timeIndex+timeLen+1){
                    byte time = reply[timeIndex + timeLen + 1];
                    map.put("time", time);
                    PrintLogger.info("ProtocolV4PrinterTask", "resolveTime", "时间："+time);
                }
            }catch (Exception e){
                PrintLogger.info("ProtocolV4PrinterTask", "resolveTime", "未解析到时间");
            }

        }
    }
}
