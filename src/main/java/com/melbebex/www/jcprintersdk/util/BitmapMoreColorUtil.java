/*
 * Encodes a page image stored one byte per pixel (0 black, 1 red, anything else blank) into row
 * frames. getPacketData can trim blank rows from the top and bottom, splits the rows into blocks
 * of area rows, merges runs of identical rows, and asks buildRowFrame for one frame per run.
 * buildRowFrame picks the encoding from the colours in the row: a count-only frame, a short
 * position list, a packed per-pixel bitmap, or a mixed bitmap with colour bytes. Every frame uses
 * command 0x8a with the 0x55 0x55 head, a length byte, an XOR checksum and the 0xaa 0xaa tail that
 * NiimbotSppPacket.read checks.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.BitmapFrameEncoder;
import com.melbebex.www.jcprintersdk.PrintData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BitmapMoreColorUtil {
    /**
     * Rows per block. It is static and getPacketData reassigns it to its area argument on every
     * call, so it holds the value from the latest call, and 200 only before the first call.
     */
    private static int rowsPerBlock = 200;

    /**
     * Chooses the frame for a run of num identical rows that starts at rowIndex, using the lists
     * from getGrayPointLine (index 0 black, 1 every pixel, 2 red). A row with no coloured pixel
     * gets a blank frame with colour type 0. A row with both colours gets the mixed frame. A row
     * with one colour goes to generateCoordinateData with colour type 2 for black or 1 for red.
     */
    private static List<Byte> buildRowFrame(int rowIndex, int num, List<List<BitmapFrameEncoder.PixelPoint>> colorPointList, int maxX) {

        List<BitmapFrameEncoder.PixelPoint> blackPointList = colorPointList.get(0);
        List<BitmapFrameEncoder.PixelPoint> redPointList = colorPointList.get(2);
        // The row index is sent as two bytes, high then low: row 300 becomes 1 and 44, so two
        // bytes cover rows up to 65535.
        byte rowIndex0 = (byte) (rowIndex / 256);
        byte rowIndex1 = (byte) (rowIndex % 256);
        List<Byte> byteList;
        if (blackPointList.size() == 0 && redPointList.size() == 0) {// 空行
            byteList = generateBlankLineData(num, rowIndex0, rowIndex1, 0);
        } else if (blackPointList.size() != 0 && redPointList.size() != 0) {
            byteList = generateDataPatternData(colorPointList, num, rowIndex0, rowIndex1, maxX);
        } else {
            byteList = generateCoordinateData(blackPointList.size() != 0 ? blackPointList : redPointList, colorPointList.get(1), num, rowIndex0, rowIndex1, maxX, blackPointList.size() != 0 ? 2 : 1);
        }
        return byteList;
    }

    /**
     * Builds a frame with sub-command 0x84 that carries only the colour type, the row index and
     * the repeat count; the length 0x05 counts those five bytes. Colour type 0 is used for empty
     * rows. generateCoordinateData passes a non-zero type for rows in which every pixel has that
     * colour.
     */
    public static List<Byte> generateBlankLineData(int count, byte rowIndex0, byte rowIndex1, int colorType) {
        List<Byte> byteList = new ArrayList<>();
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x8a);
        byteList.add((byte) 0x05);
        byteList.add((byte) colorType);
        byteList.add((byte) 0x84);
        byteList.add(rowIndex0);
        byteList.add(rowIndex1);
        byteList.add((byte) count);

        // The sign-extended row bytes do not change the result, because only the low 8 bits of the
        // XOR are kept.
        int checkSum = 0x8a ^ 0x05 ^ colorType ^ 0x84 ^ rowIndex0 ^ rowIndex1 ^ count;
        byteList.add((byte) checkSum);
        byteList.add((byte) 0xaa);
        byteList.add((byte) 0xaa);
        return byteList;
    }

    /**
     * 根据坐标压缩数据
     */
    private static List<Byte> generateCoordinateData(List<BitmapFrameEncoder.PixelPoint> pointList, List<BitmapFrameEncoder.PixelPoint> allPointList, int num, byte rowIndex0, byte rowIndex1, int maxX, int colorType) {
        List<Byte> byteList;
        // Up to six pixels are sent as positions packed by BitmapFrameEncoder.packPositions under
        // sub-command 0x83. The length adds 5 for the colour type, the sub-command, the two row
        // bytes and the count.
        if (pointList.size() <= 6) {//压缩方式为坐标数据
            byte[] pointByte = BitmapFrameEncoder.packPositions(pointList, maxX);
            int packetLength = pointByte.length + 5;
            //包头
            byteList = new ArrayList<>();
            byteList.add((byte) 0x55);
            byteList.add((byte) 0x55);
            byteList.add((byte) 0x8a);
            byteList.add((byte) packetLength);//长度
            byteList.add((byte) colorType);
            byteList.add((byte) 0x83);

            byteList.add(rowIndex0);
            byteList.add(rowIndex1);
            byteList.add((byte) num);

            int checkSum = packetLength ^ 0x8a ^ colorType ^ 0x83 ^ rowIndex0 ^ rowIndex1 ^ num;
            //包数据
            for (byte data : pointByte) {
                byteList.add(data);
                checkSum = checkSum ^ data;
            }
            //校验
            byteList.add((byte) checkSum);
            byteList.add((byte) 0xaa);
            byteList.add((byte) 0xaa);
        } else {//压缩方式为数据填充

            // When every pixel in the row has this colour, the 0x84 frame with this colour type is
            // sent instead of a bitmap.
            if (pointList.size() == allPointList.size()) {
                // 空行
                byteList = generateBlankLineData(num, rowIndex0, rowIndex1, colorType);
            } else {
                byte[] pointByte = getPointByData(allPointList, maxX, colorType);
                // The per-pixel flags are zero-padded to a multiple of 8 before packing: 203
                // pixels give 203 % 8 = 3, so 5 zeros are added to reach 208.
                int dataLength = pointByte.length % 8;
                if (dataLength != 0) {
                    int pointByteLength = 8 - dataLength + pointByte.length;
                    ByteBuffer buffer = ByteBuffer.allocate(pointByteLength);
                    buffer.put(pointByte);
                    for (int i = 0; i < 8 - dataLength; i++) {
                        buffer.put((byte) 0);
                    }
                    pointByte = buffer.array();
                }
                // ByteUtil.packFlags turns the flags into a list of ints. For each one, the byte
                // at index 3 of ByteUtil.int2ByteArray goes into the payload and the checksum,
                // under sub-command 0x85.
                List<Integer> packetData = ByteUtil.packFlags(pointByte);
                int packetLength = packetData.size() + 5;
                List<Byte> byteList1 = new ArrayList<>();
                //包头
                byteList1.add((byte) 0x55);
                byteList1.add((byte) 0x55);
                byteList1.add((byte) 0x8a);
                byteList1.add((byte) packetLength);//长度
                byteList1.add((byte) colorType);
                byteList1.add((byte) 0x85);

                byteList1.add(rowIndex0);
                byteList1.add(rowIndex1);
                byteList1.add((byte) num);

                int checkSum = packetLength ^ 0x8a ^ colorType ^ 0x85 ^ rowIndex0 ^ rowIndex1 ^ num;
                //包数据
                for (int i = 0; i < packetData.size(); i++) {
                    byteList1.add(ByteUtil.int2ByteArray(packetData.get(i))[3]);
                    checkSum = checkSum ^ ByteUtil.int2ByteArray(packetData.get(i))[3];
                }
                //校验
                byteList1.add((byte) checkSum);
                byteList1.add((byte) 0xaa);
                byteList1.add((byte) 0xaa);
                return byteList1;
            }
        }
        return byteList;
    }

    /**
     * 根据数据填充压缩数据
     */
    private static List<Byte> generateDataPatternData(List<List<BitmapFrameEncoder.PixelPoint>> pointList, int num, byte rowIndex0, byte rowIndex1, int maxX) {
        // Encodes rows that hold both black and red. The length adds 4 for colour type 3, the two
        // row bytes and the count, because this frame has no sub-command byte.
        byte[] pointByte = getPointPositionByData(pointList, maxX);
        List<Integer> packetData = ByteUtil.packFlags(pointByte);
        int packetLength = packetData.size() + 4;
        //包头
        List<Byte> byteList = new ArrayList<>();
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x8a);
        byteList.add((byte) packetLength);//长度
        byteList.add((byte) 0x3);

        byteList.add(rowIndex0);
        byteList.add(rowIndex1);
        byteList.add((byte) num);

        int checkSum = packetLength ^ 0x8a ^ 0x3 ^ rowIndex0 ^ rowIndex1 ^ num;
        //包数据
        for (int i = 0; i < packetData.size(); i++) {
            byteList.add(ByteUtil.int2ByteArray(packetData.get(i))[3]);
            checkSum = checkSum ^ ByteUtil.int2ByteArray(packetData.get(i))[3];
        }
        //校验
        byteList.add((byte) checkSum);
        byteList.add((byte) 0xaa);
        byteList.add((byte) 0xaa);
        return byteList;
    }

    /**
     * Builds the image with BitmapFrameEncoder.toEncodedImage from the blocks of frames; width is
     * set to maxX, the number of bytes per row in data.
     */
    public static PrintData generatePageData(byte[] data, int maxX, int maxY, int area, int maxWidth, boolean trimBlankRows) {
        List<List<List<Byte>>> cmdPacketDataList = getPacketData(data, maxX, maxY, area, maxWidth, trimBlankRows);
        PrintData encodedImage = BitmapFrameEncoder.toEncodedImage(cmdPacketDataList);
        // height takes the caller's maxY, before getPacketData trims blank rows.
        encodedImage.height = maxY;
        encodedImage.width = maxX;
        return encodedImage;
    }

    /**
     * 获取一行里的点
     */
    public static List<List<BitmapFrameEncoder.PixelPoint>> getGrayPointLine(byte[] pixelData, int maxX, int lineNum, int maxWidth) {
        List<BitmapFrameEncoder.PixelPoint> blackPointList = new ArrayList<>();
        List<BitmapFrameEncoder.PixelPoint> pointList = new ArrayList<>();
        List<BitmapFrameEncoder.PixelPoint> colorPointList = new ArrayList<>();
        List<List<BitmapFrameEncoder.PixelPoint>> arrayPointList = new ArrayList<>();
        int rowSize = maxX;
        byte[] gray = new byte[rowSize];
        // Pixel data is row-major with maxX bytes per row, so row lineNum starts at lineNum *
        // maxX; a lineNum past the end makes arraycopy throw.
        System.arraycopy(pixelData, lineNum * rowSize, gray, 0, rowSize);
        BitmapFrameEncoder.PixelPoint pixelPoint;
        for (int x = 0; x < maxX; x++) {
            if (gray[x] == 0) {// 黑
                pixelPoint = new BitmapFrameEncoder.PixelPoint(x, 0);
                blackPointList.add(pixelPoint);
            } else if (gray[x] == 1) {// 红
                pixelPoint = new BitmapFrameEncoder.PixelPoint(x, 1);
                colorPointList.add(pixelPoint);
            } else {
                pixelPoint = new BitmapFrameEncoder.PixelPoint(x, -1);
            }
            pointList.add(pixelPoint);
        }
        arrayPointList.add(blackPointList);
        arrayPointList.add(pointList);
        arrayPointList.add(colorPointList);
        // buildRowFrame and getPointPositionByData rely on this order: black points, then all maxX
        // points, then red points.
        return arrayPointList;
    }

    /**
     * 计算一行图片数据
     */
    public static PrintData.LineData getLineData(byte[] pixelData, int maxX, int lineNum, int sameLineCount, int maxWidth) {
        // maxWidth, not maxX, is passed as the width limit to buildRowFrame, so the per-pixel
        // encodings cap their data at maxWidth pixels.
        List<List<BitmapFrameEncoder.PixelPoint>> arrayPointList = getGrayPointLine(pixelData, maxX, lineNum, maxWidth);
        List<Byte> dataList = buildRowFrame(lineNum, sameLineCount, arrayPointList, maxWidth);

        PrintData.LineData lineData = new PrintData.LineData();
        byte[] data = new byte[dataList.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataList.get(i);
        }
        lineData.row = lineNum;
        lineData.data = data;
        return lineData;
    }

    /**
     * 获取图片缓冲区数据
     */
    public static List<List<List<Byte>>> getPacketData(byte[] pixelData, int maxX, int maxY, int area, int maxWidth, boolean trimBlankRows) {
        rowsPerBlock = area;
        // Trailing blank rows are removed first, then leading blank rows from what is left, as
        // BitmapFrameEncoder counts them. After trimming, row indexes in the frames count from the
        // first kept row, and maxY drops by both counts.
        if (trimBlankRows) {
            int blankTrailingRows = BitmapFrameEncoder.countBlankTrailingRows(pixelData, maxX);
            if (blankTrailingRows > 0) {//计算下面空白区域 抛弃下面剩余段
                byte[] temp = new byte[pixelData.length - blankTrailingRows * maxX];
                System.arraycopy(pixelData, 0, temp, 0, temp.length);
                pixelData = temp;
            }
            int blankLeadingRows = BitmapFrameEncoder.countBlankLeadingRows(pixelData, maxX);
            if (blankLeadingRows > 0) {//计算上面空白区域 抛弃上面剩余段
                byte[] temp = new byte[pixelData.length - maxX * blankLeadingRows];
                System.arraycopy(pixelData, maxX * blankLeadingRows, temp, 0, temp.length);
                pixelData = temp;
            }
            // 计算剩余的行数
            maxY = maxY - blankLeadingRows - blankTrailingRows;
        }
        List<List<List<Byte>>> cmdPacketDataList = new ArrayList<>();
        List<List<Byte>> packetDataList = new ArrayList<>();
        // Number of identical rows in the run that ends at the previous row, so the run starts at
        // i - sameLineTotalNum.
        int sameLineTotalNum = 1;//相同行总数
        byte[] lastLinePixelData = new byte[maxX];
        // Example with area 200 and five rows A A A B B: at i=3, row B differs, so frame (row 0,
        // count 3) is emitted. At i=4 the row matches and is the last row, so frame (row 3, count
        // 2) is emitted and the single block is closed.
        for (int i = 0; i < maxY; i++) {
            byte[] nowLinePixelData = new byte[maxX];
            boolean lastLine = false;
            // lastLine marks the row where a block ends, which is every area rows or the final row
            // of the page.
            if (i % rowsPerBlock == area - 1 || i == maxY - 1) {// 如果到达length
                lastLine = true;
            }
            System.arraycopy(pixelData, maxX * i, nowLinePixelData, 0, maxX);
            // Row 0 only starts a run; it is emitted at once only when it is the sole row.
            if (i == 0) {// 第一次不判断是否一样
                if (i == maxY - 1) {
                    // A single row is a block of its own.
                    packetDataList.add(buildRowFrame(i, 1, getGrayPointLine(pixelData, maxX, i, maxWidth), maxWidth));
                    cmdPacketDataList.add(packetDataList);
                }
            } else {
                if (i % rowsPerBlock != 0) {// 不是边界
                    // 对比上下行数据
                    if (BitmapFrameEncoder.areLinesEqual(maxX, lastLinePixelData, nowLinePixelData)) {
                        // The run is flushed including this row, hence the count sameLineTotalNum
                        // + 1, and then the block is closed.
                        if (lastLine) {// 到达列最大值
                            List<List<BitmapFrameEncoder.PixelPoint>> arrayPointList = getGrayPointLine(pixelData, maxX, i - sameLineTotalNum, maxWidth);
                            packetDataList.add(buildRowFrame(i - sameLineTotalNum, sameLineTotalNum + 1, arrayPointList, maxWidth));
                            cmdPacketDataList.add(packetDataList);
                            packetDataList = new ArrayList<>();
                            sameLineTotalNum = 0;
                        } else {
                            // The repeat count is a single byte, so a run of 255 rows is flushed
                            // and the current row starts a new run of 1.
                            if (sameLineTotalNum >= 255) {//相同行最大值
                                List<List<BitmapFrameEncoder.PixelPoint>> arrayPointList = getGrayPointLine(pixelData, maxX, i - sameLineTotalNum, maxWidth);
                                packetDataList.add(buildRowFrame(i - sameLineTotalNum, sameLineTotalNum, arrayPointList, maxWidth));
                                sameLineTotalNum = 0;
                            }
                            sameLineTotalNum++;
                        }
                    } else {// 下一行不相同
                        // The run before this row and this row on its own are both flushed, and
                        // then the block is closed.
                        if (lastLine) {//如果是最后一行或者边界时
                            List<List<BitmapFrameEncoder.PixelPoint>> arrayPointList = getGrayPointLine(pixelData, maxX, i - sameLineTotalNum, maxWidth);
                            packetDataList.add(buildRowFrame(i - sameLineTotalNum, sameLineTotalNum, arrayPointList, maxWidth));
                            //final add
                            packetDataList.add(buildRowFrame(i, 1, getGrayPointLine(pixelData, maxX, i, maxWidth), maxWidth));
                            cmdPacketDataList.add(packetDataList);
                            packetDataList = new ArrayList<>();
                            sameLineTotalNum = 0;
                        } else {// 下一行不相同
                            List<List<BitmapFrameEncoder.PixelPoint>> arrayPointList = getGrayPointLine(pixelData, maxX, i - sameLineTotalNum, maxWidth);
                            packetDataList.add(buildRowFrame(i - sameLineTotalNum, sameLineTotalNum, arrayPointList, maxWidth));
                            sameLineTotalNum = 1;
                        }
                    }
                } else {//边界
                    // The first row of a block is never merged with the row above it; the previous
                    // block was closed at that row, so the run restarts at 1.
                    if (i != maxY - 1) {
                        sameLineTotalNum = 1;
                    } else {
                        packetDataList.add(buildRowFrame(i, 1, getGrayPointLine(pixelData, maxX, i, maxWidth), maxWidth));
                        cmdPacketDataList.add(packetDataList);
                        packetDataList = new ArrayList<>();
                        sameLineTotalNum = 0;
                    }
                }
            }
            lastLinePixelData = nowLinePixelData;
        }
        return cmdPacketDataList;
    }

    /**
     * 数据填充方式,拼接组装坐标字节数据
     */
    public static byte[] getPointByData(List<BitmapFrameEncoder.PixelPoint> pointList, int max, int colorType) {
        // Produces one flag byte per pixel, capped at max pixels; colour type 2 flags black (color
        // 0) and any other type flags red (color 1).
        int byteArrayLength = pointList.size();
        if (byteArrayLength > max)
            byteArrayLength = max;
        byte[] bytes = new byte[byteArrayLength];
        for (int i = 0; i < byteArrayLength; i++) {
            if (colorType == 2) {
                bytes[i] = (byte) (pointList.get(i).color == 0 ? 1 : 0);
            } else {
                bytes[i] = (byte) (pointList.get(i).color == 1 ? 1 : 0);
            }
        }
        return bytes;
    }

    /**
     * 坐标填充方式,拼接组装坐标字节数据
     */
    public static byte[] getPointPositionByData(List<List<BitmapFrameEncoder.PixelPoint>> colorPointList, int max) {
        // Builds one position flag per pixel (1 for black or red), zero-padded to a multiple of 8.
        // Then, for each group of 8 positions that holds a coloured pixel, it appends 8 colour
        // bytes (0 black, 1 red); groups that are all blank add none. For example, the group
        // white, black, red, then five white gives flags 0 1 1 0 0 0 0 0 and colour bytes 0 0 1 0
        // 0 0 0 0.
        List<BitmapFrameEncoder.PixelPoint> allPointList = colorPointList.get(1);
        int byteArrayLength = allPointList.size();
        if (byteArrayLength > max) byteArrayLength = max;
        int count = byteArrayLength % 8;
        if (count != 0)
            byteArrayLength += 8 - count; // 补齐为8的倍数

        byte[] positionBytes = new byte[byteArrayLength];
        ByteArrayOutputStream mByteArrayStream = new ByteArrayOutputStream();
        ByteArrayOutputStream colorArrayStream = new ByteArrayOutputStream();
        try {
            int colorIndex = 0;
            StringBuilder sb = new StringBuilder();
            byte[] bytes = new byte[8];
            for (int i = 0; i < positionBytes.length; i++) {
                if (i >= allPointList.size()) {
                    positionBytes[i] = 0;
                    sb.append("0");
                    if (sb.length() == 8 && !sb.toString().equals("00000000")) {
                        colorArrayStream.write(bytes);
                    }
                } else {
                    if (allPointList.get(i).color == -1) {//透明/白色
                        positionBytes[i] = 0;
                        sb.append("0");
                    } else {
                        positionBytes[i] = 1;
                        sb.append("1");
                        bytes[colorIndex] = (byte) (allPointList.get(i).color == 0 ? 0 : 1);
                    }
                    colorIndex++;
                    if (sb.length() == 8 || i == positionBytes.length - 1) {
                        if (!sb.toString().equals("00000000")) {
                            colorArrayStream.write(bytes);
                        }

                        bytes = new byte[8];
                        sb = new StringBuilder();
                        colorIndex = 0;
                    }
                }
            }
            // 创建坐标数据
            mByteArrayStream.write(positionBytes);
            mByteArrayStream.write(colorArrayStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mByteArrayStream.toByteArray();
    }
}
