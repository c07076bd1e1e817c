package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;

public class PacketBuilder {

    /**
     * splitIntoPackets uses this field only in its last-row test. Block starts there use a literal
     * 200.
     */
    public static int packetsPerBlock = 200; // 每个打包块的数据包数量

    // 判断两个数组在指定长度内是否相等（逐位比较）
    public static  boolean isPrefixEqual(int length, byte[] arr1, byte[] arr2) {
        // Both arrays need at least length bytes, or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;  // 只要有一位不同，立即返回false
            }
        }
        return true;
    }

    // 将byte数组按固定长度分割成行，合并连续重复的行，并按每200行分块构建数据包
    public static List<List<List<Byte>>> splitIntoPackets(byte[] data, int bytesPerRow, int rowCount) {
        // data holds rowCount rows of bytesPerRow bytes each (rowCount × bytesPerRow bytes). A run
        // of identical rows becomes one packet with a repeat count. A block closes at row 199 of
        // each 200 and at the last row. Example: rows A A A B give a packet for row 0 with count
        // 3, then one for row 3 with count 1. rowCount 0 returns an empty list.
        List<List<List<Byte>>> blocks = new ArrayList<>(); // 存放最终的数据块
        List<List<Byte>> currentBlock = new ArrayList<>(); // 当前数据块
        byte[] lastPacket = new byte[bytesPerRow]; // 用于记录上一个数据包
        int count = 1; // 初始化计数器

        for (int i = 0; i < rowCount; i++) {
            byte[] currentPacket = new byte[bytesPerRow];
            boolean isLastPackage = i % packetsPerBlock == 199 || i == rowCount - 1;
            System.arraycopy(data, i * bytesPerRow, currentPacket, 0, bytesPerRow);

            if ((i == 0) || (i % 200 == 0)) {  // i == 0 为第一个数据包
                count = 1;
                if (i == rowCount - 1) {
                    // A last row that opens a block (a page of 1, 201, 401 ... rows) is a block of its own.
                    List<List<IndexEntry>> indexLists = buildIndexLists(data, bytesPerRow, i);
                    currentBlock.add(buildPacket(i, 1, indexLists, indexLists.get(0)));
                    blocks.add(currentBlock);
                }
            } else if (isPrefixEqual(bytesPerRow, lastPacket, currentPacket)) {
                if (!isLastPackage) {
                    count++;
                } else {
                    // i − count is the first row of the run. ++count adds the current row to it.
                    int startPoint = i-count;
                    // get(0) holds only the '1' positions, so an all-zero row goes down
                    // buildPacket's short-packet path.
                    List<List<IndexEntry>> indexLists = buildIndexLists(data, bytesPerRow , startPoint);
                    List<IndexEntry> indexList = indexLists.get(0);
                    List<Byte> packets = buildPacket(startPoint, ++count, indexLists, indexList); // 构建短数据包
                    currentBlock.add(packets); // 将包添加到当前块
                    blocks.add(currentBlock); // 将当前块添加到结果列表
                    currentBlock = new ArrayList<>(); // 开始一个新的数据块
                    count = 0; // 重置计数器
                }
            } else {
                if (!isLastPackage) {

                    int startPoint = i-count;
                    List<List<IndexEntry>> indexLists = buildIndexLists(data, bytesPerRow , startPoint);
                    List<Byte> packets = buildPacket(startPoint, count, indexLists, indexLists.get(0)); // 构建短数据包
                    currentBlock.add(packets); // 将包添加到当前块
                    count = 1; // 重置计数器并计入当前包
                } else {
                    // 块的最后一行：先写入之前的行，再单独写入当前行，然后结束当前块
                    int startPoint = i-count;
                    List<List<IndexEntry>> indexLists = buildIndexLists(data, bytesPerRow , startPoint);
                    List<Byte> packets = buildPacket(startPoint, count, indexLists, indexLists.get(0)); // 构建短数据包
                    currentBlock.add(packets); // 将包添加到当前块

                    List<List<IndexEntry>> startIndexLists = buildIndexLists(data, bytesPerRow , i);
                    List<Byte> packetB = buildPacket(i, 1, startIndexLists, startIndexLists.get(0)); // 构建短数据包
                    currentBlock.add(packetB);

                    blocks.add(currentBlock); // 将当前块添加到结果列表
                    currentBlock = new ArrayList<>(); // 重置当前块
                    count = 0; // 重置计数器
                }


            }
            lastPacket = currentPacket;
        }

        return blocks; // 返回包含所有数据块的结果
    }

    /**
     * 构建索引列表
     * @param data 原始数据
     * @param lengthPackageEach 每个数据包的长度
     * @param index 当前数据包的索引
     * @return 包含多个索引列表的列表
     */
    public static List<List<IndexEntry>> buildIndexLists(byte[] data, int lengthPackageEach, int index) {
        // Every character of the converted row equal to '1' is a set position. The position range
        // picks its group: below 128, 128 to 255, or 256 and up.
        List<IndexEntry> setPositions = new ArrayList<>();
        List<IndexEntry> indexOne = new ArrayList<>();
        List<IndexEntry> indexTwo = new ArrayList<>();
        List<IndexEntry> indexThree = new ArrayList<>();

        List<IndexEntry> allPositions = new ArrayList<>();

        List<List<IndexEntry>> lists = new ArrayList<>(); // 存放索引列表

        byte[] packets = new byte[lengthPackageEach]; // 当前数据包

        // 复制当前数据包
        System.arraycopy(data, index * lengthPackageEach, packets, 0, lengthPackageEach);

        // 将数据包转换为字符串
        String currentHex = ByteUtil.toBinaryString(packets);
        char[] currentLists = currentHex.toCharArray(); // 当前数据包的字符数组

        // 构建索引
        for (int j = 0; j < currentLists.length; j++) {
            if (currentLists[j] == '1') {
                IndexEntry entry = new IndexEntry(j, 0); // 创建索引条目
                setPositions.add(entry); // only the set positions
                // 根据索引位置分组
                if (j < 128) {
                    indexOne.add(entry);
                } else if (j < 256) {
                    indexTwo.add(entry);
                } else {
                    indexThree.add(entry);
                }
                allPositions.add(entry);
            } else {
                IndexEntry entry = new IndexEntry(j, 255); // 创建索引条目
                allPositions.add(entry);
            }
        }

        // 将分组后的索引列表添加到结果列表中
        lists.add(setPositions);
        // The order is fixed: set positions, every position (0 if set, 255 if not), then the three
        // range groups. buildPacket reads the group sizes at 2, 3 and 4.
        lists.add(allPositions);
        lists.add(indexOne);
        lists.add(indexTwo);
        lists.add(indexThree);

        return lists;
    }

    /**
     * 构建短数据包
     * @param count 数据包的数量
     * @return 构建的数据包
     */
    public static List<Byte> buildShortPacket(int count, byte rowHigh, byte rowLow) {
        // The CRC is the XOR of every byte after the 0x57 0x46 header. Negative bytes sign-extend,
        // but only the low 8 bits are written. A count above 255 is truncated to one byte.
        List<Byte> packet = new ArrayList<>(); // 创建数据包列表
        int crc = 0; // 初始化CRC值

        /***
         *数据标头：5746
         *数字ID:IP字节
         *指令:84
         *包长度:03
         *序列号:rowHigh
         *序列号:rowLow
         *数量:count
         *CRC:数据校验（不含数据标头）
         *数据尾：AAAA
         */
        packet.add((byte) 0x57);  // 添加包头
        packet.add((byte) 0x46);  // 添加包头

        packet.add((byte) InstructionSetWiFi.getInstance().getIpByte());  // 添加数字ID
        crc ^= InstructionSetWiFi.getInstance().getIpByte();

        packet.add((byte) 0x84);  // 添加指令
        crc ^= 0x84;

        packet.add((byte) 0x03);  // 添加包长度
        crc ^= 0x03;

        packet.add((byte) rowHigh);  // 添加索引高字节
        crc ^= rowHigh;

        packet.add((byte) rowLow);  // 添加索引低字节
        crc ^= rowLow;

        packet.add((byte)  count);  // 添加数据包数量
        crc ^= count;

        packet.add((byte) (crc ));  // 添加CRC值
        packet.add((byte) 0xAA);   // 添加结束标识
        packet.add((byte) 0xAA);   // 添加结束标识

        return packet; // 返回构建的数据包
    }

    /**
     * 构建索引数据包
     * @param indexData 索引数据
     * @param count 数据包的数量
     * @param low 前128位中置1的数量
     * @param middle 128~255位中置1的数量
     * @param high 256位及以后置1的数量
     * @return 构建的数据包
     */
    public static List<Byte> buildIndexedPacket(List<IndexEntry> indexData, int count, int low, int middle, int high,
                                                 byte rowHigh, byte rowLow) {
        byte[] positions = BitmapIndexEncoder.encodePositions(indexData);
        // The 6 covers rowHigh, rowLow, the three group counts and the packet count. Example: 5
        // encoded bytes give a length of 11. The length is written as one byte.
        int lengthPackage = 6 + positions.length;
        List<Byte> packet = new ArrayList<>(); // 创建数据包列表
        int crc = 0; // 初始化CRC值

        /***
         *数据标头：5746
         *数字ID:IP字节
         *指令:83
         *包长度:
         *序列号:index
         *序列号:index
         *A1:前段置1数量
         *A2:中段置1数量
         *A3:后段置1数量
         *A4:数据包数量
         *A5:索引数据
         *CRC:数据校验（不含数据标头）
         *数据尾：AAAA
         */
        packet.add((byte) 0x57);  // 添加包头
        packet.add((byte) 0x46);  // 添加包头

        packet.add((byte) InstructionSetWiFi.getInstance().getIpByte());  // 添加数字ID
        crc ^= InstructionSetWiFi.getInstance().getIpByte();

        packet.add((byte) 0x83);  // 添加指令
        crc ^= 0x83;

        packet.add((byte) lengthPackage);  // 添加包长度
        crc ^= lengthPackage;

        packet.add((byte) rowHigh);  // 添加索引高字节
        crc ^= rowHigh;

        packet.add((byte) rowLow);  // 添加索引低字节
        crc ^= rowLow;

        packet.add((byte) low);  // 添加前段置1数量
        crc ^= low;

        packet.add((byte) middle);  // 添加中段置1数量
        crc ^=  middle;

        packet.add((byte) high);  // 添加后段置1数量
        crc ^= high;

        packet.add((byte) count);  // 添加数据包数量
        crc ^= count;

        for (int i = 0; i < positions.length ; i++) {
            packet.add(positions[i]);  // 添加编码后的索引数据
            crc ^= positions[i];
        }

        packet.add((byte) crc);  // 添加CRC值

        packet.add((byte) 0xAA);   // 添加结束标识
        packet.add((byte) 0xAA);   // 添加结束标识

        return packet; // 返回构建的数据包
    }

    /**
     * 构建完整数据包
     *
     * @param index 当前数据包的索引
     * @param count 数据包的数量
     * @param indexLists 索引列表
     * @param setPositions the positions set to 1
     * @return 构建的数据包
     */
    public static List<Byte> buildPacket(int index, int count, List<List<IndexEntry>> indexLists, List<IndexEntry> setPositions) {
        // The row index is split into two bytes. Example: row 300 gives rowHigh = 1 and rowLow = 44. Rows
        // above 65535 wrap in rowHigh.
        int low = indexLists.get(2).size();
        int middle = indexLists.get(3).size();
        int high = indexLists.get(4).size();

        // 数据包模式判定
        if (setPositions.size() == 0) {
            // 无置1的点
            return buildShortPacket(count,(byte) (index / 256), (byte) (index % 256));
        } else if (setPositions.size() < 24) {
            // 少于24个点时直接写入各点索引
            return buildIndexedPacket(setPositions, count, low, middle, high, (byte) (index / 256), (byte) (index % 256));
        } else {
            // 构建压缩包
            return buildCompressedPacket(indexLists, count, low, middle, high, (byte) (index / 256), (byte) (index % 256));
        }
    }

    /**
     * 构建压缩数据包
     *
     * @param lists 索引列表
     * @param count 数据包的数量
     * @param low 前128位中置1的数量
     * @param middle 128~255位中置1的数量
     * @param high 256位及以后置1的数量
     * @return 构建的数据包
     */
    public static List<Byte> buildCompressedPacket(List<List<IndexEntry>> lists, int count, int low, int middle, int high,
                                                    byte rowHigh, byte rowLow) {
        // It compresses every position (list 1), not just the set ones.
        List<Integer> stringList = ByteUtil.packFlags(BitmapIndexEncoder.compress(lists.get(1)));
        int lengthPackage = 6 + stringList.size()  ;
        List<Byte> packet = new ArrayList<>(); // 创建数据包列表
        // Command and length go into the CRC up front instead of as they are added. The result
        // matches the other builders.
        int crc = 0x85 ^ lengthPackage;  // 指令与包长度参与校验

        /***
         *数据标头：5746
         *数字ID:IP字节
         *指令:85
         *包长度:数据从指令后到CRC前的长度
         *序列号:index
         *序列号:index
         *A1:前段置1数量
         *A2:中段置1数量
         *A3:后段置1数量
         *A4:数据包数量
         *A5:索引压缩数据
         *CRC:数据校验（不含数据标头）
         *数据尾：AAAA
         */
        packet.add((byte) 0x57);  // 添加包头
        packet.add((byte) 0x46);  // 添加包头

        packet.add((byte) InstructionSetWiFi.getInstance().getIpByte());  // 添加数字ID
        crc ^= InstructionSetWiFi.getInstance().getIpByte();

        packet.add((byte) 0x85);  // 添加指令


        packet.add((byte) lengthPackage);  // 添加包长度


        packet.add((byte) rowHigh);  // 添加索引高字节
        crc ^= rowHigh;

        packet.add((byte) rowLow);  // 添加索引低字节
        crc ^= rowLow;

        packet.add((byte) low);  // 添加前段置1数量
        crc ^= low;

        packet.add((byte) middle);  // 添加中段置1数量
        crc ^= middle;

        packet.add((byte) high);  // 添加后段置1数量
        crc ^= high;

        packet.add((byte) count);  // 添加数据包数量
        crc ^= count;
        for (int i = 0; i < stringList.size(); i++) {
            packet.add(ByteUtil.int2ByteArray(stringList.get(i).intValue())[3]);  // 添加压缩后的索引数据
            crc ^= ByteUtil.int2ByteArray(stringList.get(i).intValue())[3];
        }


        packet.add((byte)crc);
        packet.add((byte) 0xAA);  // 添加结束标识
        packet.add((byte) 0xAA);  // 添加结束标识

        return packet; // 返回构建的数据包
    }

    /**
     * 索引实体类
     */
    public static class IndexEntry {
        public int value; // 该位为1时为0，否则为255
        public int index; // 该条数据的index

        public IndexEntry(int index, int value) {
            this.index = index;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof IndexEntry) {
                IndexEntry idx = (IndexEntry) obj;
                if (idx.index == this.index && idx.value == this.value) {
                    return true;
                }
            }
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            // Built from the same index and value that equals compares.
            int hash = 17;
            hash = hash * 31 + this.index;
            hash = hash * 31 + this.value;
            return hash;
        }
    }
}
