/*
 * Encodes row-major bitmap bytes into printer frames that open with 0x55 0x55, close with 0xaa
 * 0xaa, and carry a start row, a repeat count and an XOR checksum. encodeBitmap runs encodeLines,
 * which can trim rows made only of 0xff bytes from both ends, merges runs of identical rows and
 * cuts the output into pages of pageHeight rows. toEncodedImage then copies those byte lists into
 * PrintData arrays. For each run, buildPixelGroups sorts the row's bytes into zero and nonzero
 * PixelPoints, and buildFrame picks an empty, position or compressed frame from the zero count.
 * buildDiffPages instead compares two parsed images and emits frames only for rows that differ.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.PrintData.LineData;
import com.melbebex.www.jcprintersdk.PrintData.LinePage;
import com.melbebex.www.jcprintersdk.util.BitmapMoreColorUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BitmapFrameEncoder {

    /**
     * Static and public, and overwritten with pageHeight at the start of every encodeLines call,
     * so the initial 200 only matters to code that reads it before any such call.
     */
    public static int rowsPerGroup = 200; // 每页行数

    /**
     * 获取当前行中值为0的字节位置列表，并按前、中、后三段分组
     */
    public static List<List<PixelPoint>> buildPixelGroups(byte[] data, int bytesPerLine, int count,
                                                          int bitsPerLine) {
        // Each list holds shared PixelPoint instances: a zero byte's point sits in zeroList, in
        // allList and in exactly one third list.
        List<PixelPoint> allList = new ArrayList<>();//存储所有像素
        List<PixelPoint> zeroList = new ArrayList<>();//存储所有像素为"0"
        List<PixelPoint> zeroFirst = new ArrayList<>();//前1/3像素为"0"
        List<PixelPoint> zeroSecond = new ArrayList<>();//中1/3像素为"0"
        List<PixelPoint> zeroThird = new ArrayList<>();//后1/3像素为"0"
        List<List<PixelPoint>> listAll = new ArrayList<>();
        // Copies row number count, so data must hold at least (count + 1) * bytesPerLine bytes or
        // System.arraycopy throws IndexOutOfBoundsException.
        byte[] bitmap = new byte[bytesPerLine];
        System.arraycopy(data, count * bytesPerLine, bitmap, 0, bytesPerLine);
        for (int i = 0; i < bytesPerLine; i++) {
            byte b = bitmap[i];
            PixelPoint pixelPoint;
            if (b == 0) {
                pixelPoint = new PixelPoint(i, 0);
                zeroList.add(pixelPoint);
                // The byte index is split against bitsPerLine, not bytesPerLine. With bitsPerLine
                // 48 the cut points are 16 and 32, so zero bytes at 5, 20 and 40 land in the
                // first, second and third list.
                if (i < bitsPerLine / 3) {
                    zeroFirst.add(pixelPoint);
                } else if (i < bitsPerLine / 3 * 2) {
                    zeroSecond.add(pixelPoint);
                } else {
                    zeroThird.add(pixelPoint);
                }
            } else {
                // A nonzero byte of any value is recorded with color 255 and appears only in
                // allList.
                pixelPoint = new PixelPoint(i, 255);
            }
            allList.add(pixelPoint);
        }
        // Callers rely on this order by index: 0 is all zeros (passed as zeroPixels), 1 is every
        // byte (used by buildCompressedFrame), and 2 to 4 are the per-third zero lists read by
        // buildFrame.
        listAll.add(zeroList);
        listAll.add(allList);
        listAll.add(zeroFirst);
        listAll.add(zeroSecond);
        listAll.add(zeroThird);
        return listAll;
    }

    /**
     * 逐行统计非空行，连续相同行，共有多少行，包括非空行+空数据包
     */
    public static List<List<List<Byte>>> encodeLines(byte[] data, int bytesPerLine, int height, int pageHeight,
                                                     int bitsPerLine, boolean trimBlankRows, boolean zeroCountsByThird) {
        byte[] bdata = data;
        // Both the modulus and the pageHeight - 1 test below therefore use the same value;
        // pageHeight must be positive or the modulus throws ArithmeticException.
        rowsPerGroup = pageHeight;
        if (trimBlankRows) {
            // Trailing rows are cut first, and leading rows are then counted on the shortened
            // copy, so the two counts never overlap.
            int blankTrailingRows = countBlankTrailingRows(data, bytesPerLine);
            if (blankTrailingRows > 0) {
                bdata = new byte[data.length - bytesPerLine * blankTrailingRows];
                System.arraycopy(data, 0, bdata, 0, bdata.length);
            }
            int blankLeadingRows = countBlankLeadingRows(bdata, bytesPerLine);
            if (blankLeadingRows > 0) {
                byte[] bdata2 = new byte[bdata.length - bytesPerLine * blankLeadingRows];
                System.arraycopy(bdata, bytesPerLine * blankLeadingRows, bdata2, 0, bdata2.length);
                bdata = bdata2;
            }
            // height shrinks only locally; encodeBitmap still records the caller's untrimmed
            // height.
            height -= blankLeadingRows;
            height -= blankTrailingRows;
        }
        // sameLineCount is the length of the pending run of identical rows that ends at the
        // previous row, so the run starts at row i - sameLineCount.
        int sameLineCount = 1;  // initial, the same count is 1。初始化相同行的统计（起始默认为1）
        List<List<List<Byte>>> pages = new ArrayList<>();
        List<List<Byte>> page = new ArrayList<>();
        // Row 0 is never compared with this all-zero array, because the comparison branch needs i
        // != 0.
        byte[] previousLine = new byte[bytesPerLine];
        for (int i = 0; i < height; i++) {//逐行统计
            byte[] currentLine = new byte[bytesPerLine];
            // A page ends on its pageHeight-th row or on the last row. With pageHeight 200 and
            // height 450 the ends are rows 199, 399 and 449, giving three pages.
            boolean lastLine = i % rowsPerGroup == pageHeight - 1 || i == height - 1;

            System.arraycopy(bdata, bytesPerLine * i, currentLine, 0, bytesPerLine);
            if (i != 0) {
                // The previous page was flushed on its last row, so row i opens a fresh run
                // without being compared with the row before it.
                if (i % rowsPerGroup == 0) {//新页的第一行
                    if (i == height - 1) {//新页的第一行同时也是最后一行
                        List<List<PixelPoint>> allPixelList = buildPixelGroups(bdata, bytesPerLine, i,
                                bitsPerLine);
                        page.add(buildFrame(i, 1, allPixelList, allPixelList.get(0),
                                bitsPerLine, zeroCountsByThird));
                        pages.add(page);
                        page = new ArrayList<>();
                        sameLineCount = 0;//新页，清空
                    } else {
                        sameLineCount = 1;
                    }
                } else if (areLinesEqual(bytesPerLine, previousLine, currentLine)) { // the same line 行相同则统计+1，不同则记录相同的行数
                    // The current row joins the run, hence the count sameLineCount + 1. Rows A, A,
                    // A on a last line with count 2 become one frame at row i - 2 covering 3 rows.
                    if (lastLine) { // 如果是最后一行，这一直到最后都是相同的数据点
                        List<List<PixelPoint>> allPixelList = buildPixelGroups(bdata,
                                bytesPerLine, i - sameLineCount, bitsPerLine);
                        page.add(buildFrame(i - sameLineCount, sameLineCount + 1, allPixelList
                                , allPixelList.get(0), bitsPerLine, zeroCountsByThird));
                        pages.add(page);
                        page = new ArrayList<>();
                        sameLineCount = 0;//新页，清空
                    } else {
                        // The repeat count is written as one byte, so a run of 255 rows starting
                        // at i - 255 is emitted before row i is added.
                        if (sameLineCount >= 255) {//相同的行超过限制，先生成一个frame
                            List<List<PixelPoint>> allPixelList = buildPixelGroups(bdata,
                                    bytesPerLine, i - sameLineCount, bitsPerLine);
                            page.add(buildFrame(i - sameLineCount, sameLineCount, allPixelList,
                                    allPixelList.get(0), bitsPerLine, zeroCountsByThird));
                            // Set to 0 and then raised to 1 by the increment below, so row i
                            // starts the next run.
                            sameLineCount = 0;
                        }
                        sameLineCount++;
                    }
                } else {
                    // Rows A, A, B with height 3: at i = 2 this emits the A run (start 0, count 2)
                    // and then B alone (start 2, count 1) and closes the page.
                    if (lastLine) {
                        List<List<PixelPoint>> allPixelList = buildPixelGroups(bdata, bytesPerLine, i - sameLineCount,
                                bitsPerLine);
                        page.add(buildFrame(i - sameLineCount, sameLineCount, allPixelList,
                                allPixelList.get(0), bitsPerLine, zeroCountsByThird));
                        List<List<PixelPoint>> allPixelList2 = buildPixelGroups(bdata, bytesPerLine, i,
                                bitsPerLine);
                        page.add(buildFrame(i, 1, allPixelList2, allPixelList2.get(0),
                                bitsPerLine, zeroCountsByThird));
                        pages.add(page);
                        page = new ArrayList<>();
                        sameLineCount = 0;//新页，清空
                    } else {
                        // A differing row that does not end the page flushes the pending run and
                        // becomes a run of one.
                        List<List<PixelPoint>> allPixelList = buildPixelGroups(bdata, bytesPerLine, i - sameLineCount,
                                bitsPerLine);
                        page.add(buildFrame(i - sameLineCount, sameLineCount, allPixelList,
                                allPixelList.get(0), bitsPerLine, zeroCountsByThird));
                        sameLineCount = 1;
                    }
                }
            } else if (i == height - 1) {
                // A single row is a page of its own.
                List<List<PixelPoint>> allPixelList = buildPixelGroups(bdata, bytesPerLine, i, bitsPerLine);
                page.add(buildFrame(i, 1, allPixelList, allPixelList.get(0), bitsPerLine, zeroCountsByThird));
                pages.add(page);
            }
            // Kept even on page starts so the next row compares against the actual previous row.
            previousLine = currentLine;
        }
        return pages;
    }

    /**
     * 生成指定行（含相同行数）的数据帧
     */
    public static LineData buildLineData(byte[] data, int bytesPerLine, int rowNumber, int sameLineCount,
                                         int bitsCountPerLine, boolean zeroCountsByThird) {
        // Builds one frame for rowNumber repeated sameLineCount times, then unboxes it into a
        // LineData whose row is the bitmap row.
        List<List<PixelPoint>> allPixelList = buildPixelGroups(data, bytesPerLine, rowNumber,
                bitsCountPerLine);
        List<Byte> bitmapDatas = buildFrame(rowNumber, sameLineCount, allPixelList,
                allPixelList.get(0), bitsCountPerLine, zeroCountsByThird);
        LineData lineData = new LineData();
        byte[] imgData = new byte[bitmapDatas.size()];
        for (int j = 0; j < imgData.length; j++) {
            imgData[j] = bitmapDatas.get(j);
        }
        lineData.row = rowNumber;
        lineData.data = imgData;
        return lineData;
    }

    /**
     * 判断相邻的行数据是否一致
     *
     * @param bytesPerLine 每行像素字节数
     * @param previousLine 前一行数据
     * @param currentLine  当前行数据
     */
    public static boolean areLinesEqual(int bytesPerLine, byte[] previousLine, byte[] currentLine) {
        // Only the first bytesPerLine bytes are compared; both arrays must be at least that long.
        for (int i = 0; i < bytesPerLine; i++) {
            if (previousLine[i] != currentLine[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 生成一包数据
     * <p>
     * 没有为0的字节时生成空数据包，少于6个时生成位置包，否则生成压缩包
     */
    public static List<Byte> buildFrame(int startRow, int sameLineCount,
                                        List<List<PixelPoint>> allPixelList, List<PixelPoint> zeroPixels,
                                        int bitsCountPerLine, boolean zeroCountsByThird) {
        // Indexes 2 to 4 are the first, middle and last third zero lists built by
        // buildPixelGroups.
        int firstZeroSize = allPixelList.get(2).size();
        int secondZeroSize = allPixelList.get(3).size();
        int thirdZeroSize = allPixelList.get(4).size();

        // The start row is split into two bytes. Row 300 gives D1 = 1 and D2 = 44; rows from 65536
        // upward lose their high part in the byte cast.
        byte lineD1 = (byte) (startRow / 256);//startRow高位
        byte lineD2 = (byte) (startRow % 256);//startRow低位
        // With no zero bytes only the row and repeat count are sent. From 1 to 5 zero bytes their
        // positions are listed at two bytes each. From 6 upward the compressed frame is used.
        if (zeroPixels.size() == 0) { // 空数据包
            return buildEmptyFrame(sameLineCount, lineD1, lineD2);
        } else if (zeroPixels.size() < 6) {  // 位置包
            return buildPackedFrame(
                    zeroPixels, sameLineCount, firstZeroSize, secondZeroSize, thirdZeroSize,
                    lineD1, lineD2, bitsCountPerLine, zeroCountsByThird);
        } else {        // 压缩包
            return buildCompressedFrame(
                    allPixelList, sameLineCount, firstZeroSize, secondZeroSize, thirdZeroSize,
                    lineD1, lineD2, bitsCountPerLine, zeroCountsByThird);
        }
    }

    /**
     * 下发空白数据包
     */
    public static List<Byte> buildEmptyFrame(int sameLineCount, byte lineD1, byte lineD2) {
        List<Byte> byteList = new ArrayList<>();
        // Layout: 0x55 0x55, command 0x84, parameter length 0x03, D1, D2, repeat count, checksum,
        // 0xaa 0xaa.
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x84);
        // 3 is the number of parameter bytes that follow: D1, D2 and the repeat count.
        byteList.add((byte) 0x03);
        byteList.add(lineD1);//参数D1
        byteList.add(lineD2);//参数D2
        byteList.add((byte) sameLineCount);//行
        // XOR of every byte from the command through the count. Start row 0 with count 1 gives
        // 0x84 ^ 0x03 ^ 0 ^ 0 ^ 1 = 0x86; only the low 8 bits survive the cast.
        byteList.add((byte) (0x84 ^ 0x03 ^ lineD1 ^ lineD2 ^ sameLineCount));//帧校验和
        byteList.add((byte) 0xaa);
        byteList.add((byte) 0xaa);
        return byteList;
    }

    /**
     * 生成一包数据，数据部分为各个为0字节的位置
     *
     * @return a byte like this: <br>
     * [0x55][0x55] <br>
     * [0x83] <br>
     * [dataSize] <br>
     * [d1 high]<br>
     * [d1 low]<br>
     * [first 0 count]<br>
     * [second 0 count]<br>
     * [third 0 count]<br>
     * [sameLineCount] <br>
     * [positions] <br>
     * [checkSum] <br>
     * [0xaa] <br>
     * [0xaa]
     */
    public static List<Byte> buildPackedFrame(List<PixelPoint> zeroPixels, int sameLineCount,
                                              int firstZeroSize, int secondZeroSize, int thirdZeroSize,
                                              byte lineD1, byte lineD2, int bitsCountPerLine, boolean zeroCountsByThird) {
        // Two bytes per zero position, so up to five zeros give at most 10 data bytes.
        byte[] alignData = packPositions(zeroPixels, bitsCountPerLine);
        // 6 counts D1, D2, the three zero counts and the repeat count. Three zero positions give 6
        // + 6 = 12.
        int dataSize = 6 + alignData.length;
        List<Byte> byteList = new ArrayList<>();
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x83);
        byteList.add((byte) dataSize);
        byteList.add(lineD1);//参数D1
        byteList.add(lineD2);//参数D2
        // Per-third mode writes the three counts as single bytes, so any count above 255 wraps.
        if (zeroCountsByThird) {
            byteList.add((byte) firstZeroSize);
            byteList.add((byte) secondZeroSize);
            byteList.add((byte) thirdZeroSize);
        } else {
            // 三段合计写成两字节
            int zeroRight = firstZeroSize + secondZeroSize + thirdZeroSize;
            // The total is written as 0, high, low. Totals 3 and 300 become 0,0,3 and 0,1,44.
            secondZeroSize = (byte) (zeroRight / 256);
            thirdZeroSize = (byte) (zeroRight % 256);
            firstZeroSize = 0;
            byteList.add((byte) firstZeroSize);
            byteList.add((byte) secondZeroSize);
            byteList.add((byte) thirdZeroSize);
        }
        byteList.add((byte) sameLineCount);
        // The reassigned count variables are XORed, so the checksum covers exactly the bytes
        // written above in either mode.
        int dataSum = 0x83 ^ (byte) dataSize ^ lineD1 ^ lineD2 ^ (byte) firstZeroSize ^ (byte) secondZeroSize ^ (byte) thirdZeroSize;
        dataSum ^= sameLineCount;
        // Each position byte is XORed into the checksum in the same order it is appended.
        for (byte aDATA : alignData) {
            dataSum ^= aDATA;
            byteList.add(aDATA);
        }
        byteList.add((byte) dataSum);
        byteList.add((byte) 0xaa);
        byteList.add((byte) 0xaa);
        return byteList;
    }

    /**
     * 将空位的位置按两字节一组写入数组
     *
     * @param zeroPixels 空位列表
     * @return 数组，长度为空位列表大小的两倍，且与空位列表顺序一致
     */
    public static byte[] packPositions(List<PixelPoint> zeroPixels, int bitsCountPerLine) {
        // The array always has two bytes per zero pixel; entries past bitsCountPerLine are left as
        // zeros.
        byte[] simplePositions = new byte[zeroPixels.size() * 2];
        int limitSize = Math.min(zeroPixels.size(), bitsCountPerLine);
        for (int i = 0; i < limitSize; i++) {
            int position = zeroPixels.get(i).position;
            // Bytes come from ByteUtil.toShortestBytes, whose result is used according to the
            // position's size.
            byte[] bcd = ByteUtil.toShortestBytes(position);
            // Positions up to 0xFF take one byte from toShortestBytes and get a leading 0, so every
            // entry is two bytes.
            if (position > 0xFF) {
                // For positions above 0xFF the two bytes returned by toShortestBytes are copied in
                // their returned order.
                simplePositions[2 * i] = bcd[0];
                simplePositions[2 * i + 1] = bcd[1];
            } else {
                // Position 20 is written as 0 followed by the single byte toShortestBytes returns.
                simplePositions[2 * i] = 0;
                simplePositions[2 * i + 1] = bcd[0];
            }
        }
        return simplePositions;
    }

    /**
     * 将位图数据编码为分页的打印数据
     */
    public static PrintData encodeBitmap(byte[] data, int bytesPerLine, int height, int pageHeight,
                                         int bitsPerLine, boolean trimBlankRows, boolean zeroCountsByThird) {
        List<List<List<Byte>>> printDatas = encodeLines(data, bytesPerLine, height, pageHeight,
                bitsPerLine, trimBlankRows, zeroCountsByThird);
        PrintData toEncodedImage = toEncodedImage(printDatas);
        // Java passes height by value, so this is the caller's height even when encodeLines
        // trimmed blank rows.
        toEncodedImage.height = height;
        // Width is recorded in bytes per row, not in pixels.
        toEncodedImage.width = bytesPerLine;
        return toEncodedImage;
    }

    /**
     * 将数据转换为打印平台可以解析的二进制数据
     *
     * @param printDatas 待转换数据
     */
    public static PrintData toEncodedImage(List<List<List<Byte>>> printDatas) {
        PrintData printData = new PrintData();
        // One LinePage per page from encodeLines, with one LineData per frame.
        printData.pages = new PrintData.LinePage[printDatas.size()];
        for (int i = 0; i < printDatas.size(); i++) {
            PrintData.LinePage linePage = new PrintData.LinePage();
            linePage.lines = new PrintData.LineData[printDatas.get(i).size()];
            for (int j = 0; j < printDatas.get(i).size(); j++) {
                PrintData.LineData lineData = new PrintData.LineData();
                lineData.data = new byte[printDatas.get(i).get(j).size()];
                // Here row is the frame's index within its page, not the bitmap row it starts at.
                lineData.row = j;
                for (int k = 0; k < lineData.data.length; k++) {
                    // Each boxed Byte is unboxed into the array; a null element would throw
                    // NullPointerException.
                    lineData.data[k] = printDatas.get(i).get(j).get(k);
                }
                linePage.lines[j] = lineData;
            }
            printData.pages[i] = linePage;
        }
        return printData;
    }

    /**
     * A byte index in a row plus a color; in this class the color is 0 for a zero byte and 255 for
     * any other byte.
     */
    public static class PixelPoint {
        public int position;
        public int color;

        public PixelPoint(int position, int color) {
            this.position = position;
            this.color = color;
        }

        @Override
        public boolean equals(Object obj) {
            boolean eq = false;
            if (obj instanceof PixelPoint) {
                PixelPoint second = (PixelPoint) obj;
                if (second.position == position && second.color == color) {
                    eq = true;
                }
            }
            if (eq) {
                return true;
            } else {
                return super.equals(obj);
            }
        }

        @Override
        public int hashCode() {
            // Position 2 with color 0 gives (17 * 31 + 2) * 31 + 0 = 16399, matching equals on
            // both fields.
            int init = 17;
            init *= 31;
            init += position;
            init *= 31;
            init += color;
            return init;
        }
    }

    /**
     * 生成压缩数据包：逐字节标记是否为0（1-为0），补齐到8的倍数后压缩
     */
    public static List<Byte> buildCompressedFrame(List<List<PixelPoint>> posList, int count,
                                                  int firstZeroSize, int secondZeroSize, int thirdZeroSize,
                                                  byte lineD1, byte lineD2, int bitsCountPerLine, boolean zeroCountsByThird) {

        // Uses the full byte list (index 1), not the zero list, so each byte yields one flag and
        // the flag order follows the row.
        byte[] pixelFlags = flagZeroPixels(posList.get(1), bitsCountPerLine);
        // The flag count is padded with 0 flags up to a multiple of 8. For example, 50 flags leave
        // a remainder of 2, so 6 are added to make 56.
        int mod = pixelFlags.length % 8;
        byte[] pixelArr = pixelFlags;
        if (mod != 0) {
            // 补齐到8的倍数
            int addSize = 8 - mod;
            ByteBuffer buffer = ByteBuffer.allocate(pixelFlags.length + addSize);
            buffer.put(pixelFlags);
            for (int i = 0; i < addSize; i++) {
                buffer.put((byte) 0);
            }
            pixelArr = buffer.array();
        }

        // The padded flags are handed to ByteUtil.packFlags, which returns the integers that
        // become the data bytes.
        List<Integer> indexs = ByteUtil.packFlags(pixelArr);
        // The length is the six fixed bytes plus one byte per entry returned by packFlags.
        int dataSize = 6 + indexs.size();
        List<Byte> byteList = new ArrayList<>();
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x55);
        // Command 0x85 marks the compressed frame; the header after dataSize matches the position
        // frame.
        byteList.add((byte) 0x85);
        byteList.add(((byte) dataSize));

        int dataSum;
        byteList.add(lineD1);
        byteList.add(lineD2);
        // The zero counts follow the same per-third or total-as-two-bytes rule as
        // buildPackedFrame, and the checksum uses the values written.
        if (zeroCountsByThird) {
            byteList.add((byte) firstZeroSize);
            byteList.add((byte) secondZeroSize);
            byteList.add((byte) thirdZeroSize);
            dataSum = 0x85 ^ (byte) dataSize ^ lineD1 ^ lineD2 ^ (byte) firstZeroSize ^ (byte) secondZeroSize ^ (byte) thirdZeroSize;
        } else {
            // 三段合计写成两字节
            int zeroRight = firstZeroSize + secondZeroSize + thirdZeroSize;
            secondZeroSize = (byte) (zeroRight / 256);
            thirdZeroSize = (byte) (zeroRight % 256);
            firstZeroSize = 0;
            byteList.add((byte) firstZeroSize);
            byteList.add((byte) secondZeroSize);
            byteList.add((byte) thirdZeroSize);
            dataSum = 0x85 ^ (byte) dataSize ^ lineD1 ^ lineD2 ^ (byte) firstZeroSize ^ (byte) secondZeroSize ^ (byte) thirdZeroSize;
        }

        // count is the repeat count, cast to a single byte.
        byteList.add(((byte) count));
        dataSum ^= count;
        Byte flagByte;
        for (int i = 0; i < indexs.size(); i++) {
            // Element 3 of ByteUtil.int2ByteArray's result is taken as the byte for each packed
            // entry.
            flagByte = ByteUtil.int2ByteArray(indexs.get(i))[3];
            dataSum = dataSum ^ flagByte;
            byteList.add(flagByte);
        }

        // The checksum is cast to one byte after XORing the command, header, count and every data
        // byte.
        byteList.add((byte) dataSum);
        byteList.add((byte) 0xaa);
        byteList.add((byte) 0xaa);
        return byteList;
    }

    /**
     * 标记为0的像素（1-为0，0-非0）
     *
     * @param zeroPixels 像素列表
     */
    public static byte[] flagZeroPixels(List<PixelPoint> zeroPixels, int bitsCountPerLine) {
        // buildCompressedFrame passes every pixel here, not only the zeros; the result is cut to
        // bitsCountPerLine entries.
        int actualSize = zeroPixels.size();
        int limitSize = Math.min(actualSize, bitsCountPerLine);
        byte[] pixelFlags = new byte[limitSize];
        for (int i = 0; i < pixelFlags.length; i++) {
            // A pixel with color 0 gives flag 1 and any other gives 0.
            pixelFlags[i] = (byte) ((zeroPixels.get(i).color == 0) ? 1 : 0);
        }
        return pixelFlags;
    }

    /**
     * 计算尾部无效数据行数
     *
     * @param data         数据
     * @param bytesPerLine 每行字节数
     */
    public static int countBlankTrailingRows(byte[] data, int bytesPerLine) {
        int trailingRows = 0;
        // A partial row left by a length that is not a multiple of bytesPerLine sits at the start,
        // since rows are read back from the end, and is never checked.
        int rows = data.length / bytesPerLine;
        for (int i = 1; i <= rows; i++) {
            byte[] imgData = new byte[bytesPerLine];
            // The i-th row from the end starts at data.length - i * bytesPerLine.
            System.arraycopy(data, data.length - i * bytesPerLine, imgData, 0,
                    bytesPerLine);
            boolean nonBlank = false;
            for (int j = 0; j < imgData.length; j++) {
                // A row counts as blank only when every byte is 0xff.
                if (imgData[j] != (byte) 0xff) {
                    nonBlank = true;
                    break;
                }
            }
            if (!nonBlank) {
                trailingRows++;
                continue;
            }
            // The first row with any other byte ends the count, so only contiguous blank rows at
            // the end are counted. With 10 rows of which the last 3 are blank it returns 3; an
            // all-blank image returns its row count.
            break;
        }
        return trailingRows;
    }

    /**
     * 计算头部无效数据行数
     *
     * @param data         数据
     * @param bytesPerLine 每行字节数
     */
    public static int countBlankLeadingRows(byte[] data, int bytesPerLine) {
        int leadingRows = 0;
        int rows = data.length / bytesPerLine;
        // Mirrors countBlankTrailingRows from the front; trailing bytes beyond whole rows are
        // ignored.
        for (int i = 0; i < rows; i++) {
            byte[] imgData = new byte[bytesPerLine];
            System.arraycopy(data, i * bytesPerLine, imgData, 0,
                    bytesPerLine);
            boolean nonBlank = false;
            for (int j = 0; j < imgData.length; j++) {
                if (imgData[j] != (byte) 0xff) {
                    nonBlank = true;
                    break;
                }
            }
            if (!nonBlank) {
                leadingRows++;
                continue;
            }
            break;
        }
        return leadingRows;
    }

    /**
     * 读取已生成数据帧中的行数
     *
     * @param frame 已生成的数据帧
     */
    public static int parseFrameIndex(byte[] frame) {
        // Reads the repeat-count byte, using the layouts built above: position and compressed
        // frames carry it at index 9, after 0x55 0x55, command, length, D1, D2 and three zero
        // counts.
        if (frame[2] == (byte) 0x85 || frame[2] == (byte) 0x83) {
            return ByteUtil.byte2int(frame[9]);
        } else if (frame[2] == (byte) 0x84) {
            // The empty frame has no zero counts, so its repeat count sits at index 6.
            return ByteUtil.byte2int(frame[6]);
        } else if (frame[2] == (byte) 0x8a) {
            // For command 0x8a, index 4 decides whether the count is read at index 8 or 7.
            if (frame[4] == (byte) 0x03) {
                return ByteUtil.byte2int(frame[8]);
            } else {
                return ByteUtil.byte2int(frame[7]);
            }
        } else {
            // Any other command is taken as a single row.
            return 1;
        }
    }

    /**
     * 基于差值法生成页面数据
     *
     * @param currentParsedData 起始数据
     * @param lastParsedData    目标数据，用于对比
     * @param colorMode         colour mode; 0 and 2 are black and white
     * @param bitsCountPerLine  每行像素数限制
     * @param printMaxLines     打印机单页支持的最大行数
     * @param rowsPerPage       单页差异行数
     * @return 差异页数据，超过允许行数时为空数组
     */
    public static LinePage[] buildDiffPages(PrintData currentParsedData, PrintData lastParsedData,
                                            int colorMode, int bitsCountPerLine, int printMaxLines, int rowsPerPage) {
        // Differing rows allowed before giving up. With printMaxLines 1000 and height 600, the
        // 401st differing row aborts.
        int maxDiffAcceptSize = printMaxLines - currentParsedData.height;

        List<List<LineData>> pageList = new ArrayList<>();
        List<Integer> pageLineList = new ArrayList<>();
        List<LineData> lineList = new ArrayList<>();
        byte[] currentRowData, lastRowData;//起始数据的当前行、目标数据的当前行
        int sameLineCount, i, currentRowBytes, pageLineCount, diffLineCount;
        LineData beforeLineData = null;
        // 初始化差异数计数
        currentRowBytes = currentParsedData.width;
        // diffLineCount counts every differing row; pageLineCount counts those since the last page
        // break.
        diffLineCount = 0;
        sameLineCount = 1;// 初始值为1
        pageLineCount = 0;
        // Rows are sliced by width from both images, and the loop runs over the starting image's
        // height.
        for (i = 0; i < currentParsedData.height; i++) {
            //获取起始数据的当前行像素
            currentRowData = Arrays.copyOfRange(currentParsedData.data, currentRowBytes * i, lastParsedData.width * (i + 1));
            //获取目标数据的当前行像素
            lastRowData = Arrays.copyOfRange(lastParsedData.data, lastParsedData.width * i, lastParsedData.width * (i + 1));
            // An unchanged row ends any pending run of differing rows, which is flushed as one
            // frame with sameLineCount repeats.
            if (Arrays.equals(currentRowData, lastRowData)) {// 数据一致
                // beforeLineData is the first row of the pending run and sameLineCount is its
                // length.
                if (beforeLineData != null) {
                    // Colour modes 0 and 2 use the single-color frame builder; every other mode
                    // uses BitmapMoreColorUtil. Frames carry the starting data's rows, not the
                    // target's.
                    if (colorMode == 0 || colorMode == 2) {
                        // Built with per-third zero counts, and the LineData row is the bitmap row
                        // beforeLineData.row.
                        LineData lineData = buildLineData(currentParsedData.data, currentRowBytes, beforeLineData.row, sameLineCount, bitsCountPerLine, true);
                        lineList.add(lineData);
                    } else {
                        LineData lineData = BitmapMoreColorUtil.getLineData(currentParsedData.data, currentRowBytes, beforeLineData.row, sameLineCount, bitsCountPerLine);
                        lineList.add(lineData);
                    }
                    // Clearing the pending run means the next differing row starts a new one.
                    beforeLineData = null;
                    sameLineCount = 1;
                }
            } else {// 不同保留下发，留待打印
                // The first differing row after an unchanged row opens a run of one.
                if (beforeLineData == null) { // 暂存差异行
                    LineData lineData = new LineData();
                    lineData.data = currentRowData;
                    lineData.row = i;
                    beforeLineData = lineData;
                } else { // 如果缓存数据与当前数据相同，则记录相同数据数+1，不同则一次性下发并更新缓存
                    // Consecutive differing rows with the same starting content are merged into
                    // one frame by raising sameLineCount.
                    if (Arrays.equals(beforeLineData.data, currentRowData)) {
                        //缓存数据与当前行相同
                        sameLineCount++;
                        // The repeat count is one byte, so the run is flushed once sameLineCount reaches 255.
                        if (sameLineCount >= 255) {
                            //相同行数达到255
                            if (colorMode == 0 || colorMode == 2) {
                                LineData lineData = buildLineData(currentParsedData.data, currentRowBytes, beforeLineData.row, sameLineCount, bitsCountPerLine, true);
                                lineList.add(lineData);
                            } else {
                                LineData lineData = BitmapMoreColorUtil.getLineData(currentParsedData.data, currentRowBytes, beforeLineData.row, sameLineCount, bitsCountPerLine);
                                lineList.add(lineData);
                            }
                            // After flushing at 255 the current row becomes a new pending run with
                            // count 1.
                            beforeLineData = new LineData();
                            beforeLineData.data = currentRowData;
                            beforeLineData.row = i;
                            sameLineCount = 1;
                        }
                    } else {
                        //缓存数据与当前行不相同
                        if (beforeLineData != null) {
                            // A differing row with different content flushes the run and starts a
                            // new one at row i.
                            if (colorMode == 0 || colorMode == 2) {
                                LineData lineData = buildLineData(currentParsedData.data, currentRowBytes, beforeLineData.row, sameLineCount, bitsCountPerLine, true);
                                lineList.add(lineData);
                            } else {
                                LineData lineData = BitmapMoreColorUtil.getLineData(currentParsedData.data, currentRowBytes, beforeLineData.row, sameLineCount, bitsCountPerLine);
                                lineList.add(lineData);
                            }
                            beforeLineData = new LineData();
                            beforeLineData.data = currentRowData;
                            beforeLineData.row = i;
                            sameLineCount = 1;
                        }
                    }
                }

                // pageLineCount counts differing rows since the last page break and becomes that
                // page's lineCount. diffLineCount counts all differing rows.
                pageLineCount++;
                // Counted for every differing row, whether it extended a run or started one.
                diffLineCount++;
            }
            // Pages are cut by differing rows, not input rows. With rowsPerPage = 200 a page
            // closes after the 200th, 400th and so on, on that differing row only.
            if (pageLineCount != 0 && diffLineCount % rowsPerPage == 0) {
                // 达到单页行数，处理当前缓存数据并生成一页
                if (beforeLineData != null) {
                    if (colorMode == 0 || colorMode == 2) {
                        LineData lineData = buildLineData(currentParsedData.data, currentRowBytes, beforeLineData.row, sameLineCount, bitsCountPerLine, true);
                        lineList.add(lineData);
                    } else {
                        LineData lineData = BitmapMoreColorUtil.getLineData(currentParsedData.data, currentRowBytes, beforeLineData.row, sameLineCount, bitsCountPerLine);
                        lineList.add(lineData);
                    }
                    beforeLineData = null;
                    sameLineCount = 1;
                }
                // pageLineList keeps each page's differing-row count in step with pageList, later
                // read into LinePage.lineCount.
                pageLineList.add(pageLineCount);
                pageList.add(lineList);
                PrintLogger.log("BitmapUtil", "generateDiffLineData", "添加200行：" + lineList.size());
                lineList = new ArrayList<>();
                // Resetting to 0 stops the page-break test from firing again on the following
                // unchanged rows, since diffLineCount stays a multiple of rowsPerPage until the
                // next differing row.
                pageLineCount = 0;
            }
            // On the last row any pending run is flushed and any partly filled page is kept.
            if (i == currentParsedData.height - 1) {
                //到数据尾部，生成不满一页数据
                if (beforeLineData != null) {
                    if (colorMode == 0 || colorMode == 2) {
                        LineData lineData = buildLineData(currentParsedData.data, currentRowBytes, beforeLineData.row, sameLineCount, bitsCountPerLine, true);
                        lineList.add(lineData);
                    } else {
                        LineData lineData = BitmapMoreColorUtil.getLineData(currentParsedData.data, currentRowBytes, beforeLineData.row, sameLineCount, bitsCountPerLine);
                        lineList.add(lineData);
                    }
                    beforeLineData = null;//添加数据后，将缓存数据清空
                    sameLineCount = 1;
                }
                //lineList 有数据的时候，存入到新的集合中
                if (lineList.size() != 0) {// 放行剩余
                    // An empty lineList here means the page break above already took every frame,
                    // so no empty page is added.
                    pageList.add(lineList);
                    pageLineList.add(pageLineCount);
                    pageLineCount = 0;
                }
                PrintLogger.log("BitmapUtil", "generateDiffLineData", "添加200行：" + "     lineDatas.size:" + lineList.size() + "       diffData.size:" + pageList.size());
            }
            // Checked after each row, so the first row that takes the count past the limit aborts
            // the whole diff.
            if (diffLineCount > maxDiffAcceptSize) { // 超过最大行数拆包
                // status -1 marks this abort, unlike the 0 left when no row differs; both cases
                // return an empty array.
                currentParsedData.status = -1;
                lineList = new ArrayList<>();
                PrintLogger.log("BitmapUtil", "generateDiffLineData", "超过允许最大局部行数" + maxDiffAcceptSize + "       " + diffLineCount);
                return new LinePage[0];
            }
        }
        // status is 0 while no differing rows are found, and becomes the differing-row count once
        // pages are built.
        currentParsedData.status = 0;
        if (pageList.size() == 0) {
            return new LinePage[0];
        }
        // 组装全页
        int pageCount = pageList.size();
        LinePage[] allPages = new LinePage[pageCount];
        for (i = 0; i < pageCount; i++) {
            LinePage npage = new LinePage();
            LineData[] lines = pageList.get(i).toArray(new LineData[0]);
            // lineCount is the number of differing rows on the page, which can exceed the number
            // of frames when runs were merged.
            npage.lineCount = pageLineList.get(i);
            npage.lines = lines;
            allPages[i] = npage;
        }
        // Records the total number of differing rows for the caller.
        currentParsedData.status = diffLineCount;// 记录局部变更行数
        return allPages;
    }

}
