/*
 * Decodes printer configuration items, each a numeric key with a raw byte payload, into the fields
 * of a mutable bean, and renders that bean as multi-line text. printConfig is called once per item
 * with the same bean. Each call fills only the field for its key and logs the decoded value, so
 * the bean builds up across calls and a repeated key overwrites the earlier value. Payloads are
 * read as bit strings built with getBinaryString, as one- or two-byte integers with the high byte
 * first, or as pairs of bytes. toString reports the fields only once supportGetPauseTime has been
 * filled.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.PrintLogger;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.TreeMap;

/**
 * Holds one printer's capabilities. A fresh instance has null strings, arrays and map and zero
 * ints, except partSupport, which starts as "00000000". Every field stays at that value until
 * printConfig decodes its key.
 */
public class ConfigBean {
    /**
     * Each single-byte bitmap field holds 8 characters in reversed order, so charAt(i) is bit i of
     * the received byte.
     */
    public String language;//    打印机语言 bitmap
    public String supportProtocol;//  支持的协议  bitmap
    public String styleSupport;//    打印机类型 bitmap
    public String printerModel;//    打印模式 bitmap
    public int printerWidth;//    打印头宽度
    public int cutHeight;//   标签高度与缝隙
    public int printerDpi;//    打印头dpi
    public String supportColor;//   打印颜色
    public int printerHeight;//    最大打印高度
    public int printerPosition;//    打印头位置
    /**
     * In each two-element array below, index 0 comes from value[0] and index 1 from value[1] of
     * the payload.
     */
    public int[] electric;//    最大电量、最小电量
    public int[] density;//   最大浓度 、最小浓度
    public String rfidSupport;//   支持的rfid
    public String superRfid;//   超高频rfid
    /**
     * Filled from a 4-byte payload as 32 characters, where charAt(i) is bit i of the payload read
     * high byte first.
     */
    public String lableType;//   支持的纸张类型 bitmap
    public int[] speed;// 最大速度 、最小速度
    public String speedQuality;//   速度/质量模式
    public int testPageMaxTime;//  最大测纸时间
    public String voiceSupport;//    打印机音量 bitmap
    /**
     * Stays 0 unless key 30 arrives.
     */
    public int maxCompress = 0;//   最大压缩行
    public int[] supportAutoClose;//   最大关机时间   ,      最小关机时间
    public String printerControl;//   打印控制 bitmap
    /**
     * Starts as eight '0' characters, so before key 29 is decoded a bit lookup finds every bit
     * clear instead of hitting null.
     */
    public String partSupport = "00000000";//   是否支持部分重传
    public String pipeCalibration;//   走管长度校准
    public String slicer;//   切刀功能 按位
    public int[] slicerHigh;//   最大切刀深度、 最小切刀深度
    /**
     * Each value is a 32-character bitmap. The TreeMap keeps entries ordered by key number, and
     * the field is null until key 24 is decoded.
     */
    public TreeMap<Integer, String> keyBeans;//   按键功能：按键编号 -> 按位功能
    public String currentTime;//   实时时间功能
    /**
     * Set only by key 21, and toString treats it being empty as the configuration not having been
     * read.
     */
    public String supportGetPauseTime;//   暂停时间

    /**
     * Dispatches on key and reads fixed indexes of value. A payload shorter than its branch needs
     * throws ArrayIndexOutOfBoundsException, and extra bytes are ignored. Keys with no branch,
     * such as 25 or anything above 30, leave the bean unchanged and log nothing.
     */
    public static void printConfig(ConfigBean configBean, int key, byte[] value) {
        if (key == 1) {
            // getBinaryString gives the bits most significant first, and reversing them puts bit 0
            // at index 0. For example, 0x05 becomes "00000101", which reverses to "10100000".
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.language = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u6253\u5370\u673a\u8bed\u8a00   " + configBean.language);
        } else if (key == 2) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.printerModel = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u6253\u5370\u6a21\u5f0f   " + configBean.printerModel);
        } else if (key == 3) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.superRfid = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u8d85\u9ad8\u9891rfid\uff1a" + configBean.superRfid);
        } else if (key == 4) {
            // Two-byte big-endian value: with bytes 0x01 and 0x2C this gives 1 * 256 + 44 = 300.
            configBean.printerDpi = ByteUtil.byte2int(value[0]) * 256 + ByteUtil.byte2int(value[1]);
            PrintLogger.log("ConfigBean", "printConfig", "\u6253\u5370\u5934DPI\uff1a" + configBean.printerDpi);
        } else if (key == 5) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.rfidSupport = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u652f\u6301\u7684rfid\uff1a" + configBean.rfidSupport);
        } else if (key == 6) {
            // The two bytes are kept apart rather than combined. The log prints index 0 before
            // index 1.
            configBean.electric = new int[]{ByteUtil.byte2int(value[0]), ByteUtil.byte2int(value[1])};
            PrintLogger.log("ConfigBean", "printConfig", "\u6700\u5927\u7535\u91cf\uff1a" + configBean.electric[0] + "\u6700\u5c0f\u7535\u91cf\uff1a" + configBean.electric[1]);
        } else if (key == 7) {
            configBean.density = new int[]{ByteUtil.byte2int(value[0]), ByteUtil.byte2int(value[1])};
            PrintLogger.log("ConfigBean", "printConfig", "\u6700\u5927\u6d53\u5ea6\uff1a" + configBean.density[0] + "\u6700\u5c0f\u6d53\u5ea6\uff1a" + configBean.density[1]);
        } else if (key == 8) {
            configBean.speed = new int[]{ByteUtil.byte2int(value[0]), ByteUtil.byte2int(value[1])};
            PrintLogger.log("ConfigBean", "printConfig", "\u6700\u5927\u901f\u5ea6\uff1a" + configBean.speed[0] + "\u6700\u5c0f\u901f\u5ea6\uff1a" + configBean.speed[1]);
        } else if (key == 9) {
            // The bytes are joined value[0] first and the result is reversed, so index 0 is the
            // lowest bit of value[3] and index 31 is the highest bit of value[0]. For example,
            // bytes 00 00 00 01 give '1' at index 0 only.
            configBean.lableType = new StringBuffer(getBinaryString(value[0]) + getBinaryString(value[1]) + getBinaryString(value[2]) + getBinaryString(value[3])).reverse().toString();
            PrintLogger.log("ConfigBean", "printConfig", "\u652f\u6301\u7684\u7eb8\u5f20\u7c7b\u578b\uff1a" + configBean.lableType);
        } else if (key == 10) {
            configBean.printerWidth = ByteUtil.byte2int(value[0]) * 256 + ByteUtil.byte2int(value[1]);
            PrintLogger.log("ConfigBean", "printConfig", "\u6253\u5370\u5934\u5bbd\u5ea6\uff1a" + configBean.printerWidth);
        } else if (key == 11) {
            configBean.printerHeight = ByteUtil.byte2int(value[0]) * 256 + ByteUtil.byte2int(value[1]);
            PrintLogger.log("ConfigBean", "printConfig", "\u6700\u5927\u6253\u5370\u9ad8\u5ea6\uff1a" + configBean.printerHeight);
        } else if (key == 12) {
            // Only the first byte is used here, so the value is capped at one byte's range.
            configBean.cutHeight = ByteUtil.byte2int(value[0]);
            PrintLogger.log("ConfigBean", "printConfig", "\u6807\u7b7e\u9ad8\u5ea6\u4e0e\u7f1d\u9699\uff1a" + configBean.cutHeight);
        } else if (key == 13) {
            configBean.printerPosition = ByteUtil.byte2int(value[0]);
            PrintLogger.log("ConfigBean", "printConfig", "\u6253\u5370\u5934\u4f4d\u7f6e\uff1a" + configBean.printerPosition);
        } else if (key == 14) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.voiceSupport = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u6253\u5370\u673a\u97f3\u91cf\uff1a" + configBean.voiceSupport);
        } else if (key == 15) {
            String binaryString = getBinaryString(value[0]);
            configBean.styleSupport = new StringBuffer(binaryString).reverse().toString();
            PrintLogger.log("ConfigBean", "printConfig", "\u6253\u5370\u4e3b\u673a\uff1a" + configBean.styleSupport);
        } else if (key == 16) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.supportProtocol = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u6253\u5370\u534f\u8bae\uff1a" + configBean.supportProtocol);
        } else if (key == 17) {
            configBean.supportAutoClose = new int[]{ByteUtil.byte2int(value[0]), ByteUtil.byte2int(value[1])};
            PrintLogger.log("ConfigBean", "printConfig", "\u6700\u5927\u5173\u673a\u65f6\u95f4\uff1a" + configBean.supportAutoClose[0] + "\u6700\u5c0f\u5173\u673a\u65f6\u95f4\uff1a" + configBean.supportAutoClose[1]);
        } else if (key == 18) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.slicer = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u5207\u5200\u529f\u80fd\uff1a" + configBean.slicer);
        } else if (key == 19) {
            configBean.slicerHigh = new int[]{value[0], value[1]};
            PrintLogger.log("ConfigBean", "printConfig", "\u6700\u5927\u5207\u5200\u6df1\u5ea6\uff1a" + configBean.slicerHigh[0] + "\u6700\u5c0f\u5207\u5200\u6df1\u5ea6\uff1a" + configBean.slicerHigh[1]);
        } else if (key == 20) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.printerControl = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u6253\u5370\u63a7\u5236\uff1a" + configBean.printerControl);
        } else if (key == 21) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.supportGetPauseTime = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u6682\u505c\u65f6\u95f4\uff1a" + configBean.supportGetPauseTime);
        } else if (key == 22) {
            // Also a single byte, unlike the two-byte width and height fields.
            configBean.testPageMaxTime = ByteUtil.byte2int(value[0]);
            PrintLogger.log("ConfigBean", "printConfig", "\u6d4b\u7eb8\u529f\u80fd\uff1a" + configBean.testPageMaxTime);
        } else if (key == 23) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.currentTime = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u5b9e\u65f6\u65f6\u95f4\u529f\u80fd\uff1a" + configBean.currentTime);
        } else if (key == 24) {
            // A new map replaces any earlier one, so a repeated key 24 drops the old entries. A
            // payload shorter than five bytes leaves the map empty.
            configBean.keyBeans = new TreeMap<>();
            String keyLog = "";
            // each item is 5 bytes: the ++i below and the i += 4 step to the next item
            for (int i = 0; i + 4 < value.length; i += 4) {
                // The key number is the raw byte, widened as a signed value. If two items share a
                // number, the later one replaces the earlier in the map.
                int keyId = value[i];
                // Java evaluates the operands left to right, so value[i + 4], value[i + 3] and
                // value[i + 2] are read with the old i before ++i reads value[i + 1]. After
                // reversal, index 0 is the lowest bit of the byte right after the key number,
                // which makes the 32-bit field little-endian. The ++i plus the loop's i += 4
                // advance by 5, so a 10-byte payload yields items at offsets 0 and 5, while bytes
                // past the last whole item are skipped.
                StringBuffer functionBits = new StringBuffer(getBinaryString(value[i + 4]) + getBinaryString(value[i + 3]) + getBinaryString(value[i + 2])
                        + getBinaryString(value[++i]));
                String keyFunction = functionBits.reverse().toString();
                // The log text builds entries as "id,bits&", one per item, with a trailing '&'.
                keyLog += keyId + "," + keyFunction + "&";
                configBean.keyBeans.put(keyId, keyFunction);
            }
            PrintLogger.log("ConfigBean", "printConfig", "\u6309\u952e\u529f\u80fd\uff1a" + keyLog);
        } else if (key == 26) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.supportColor = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u6253\u5370\u989c\u8272\uff1a" + configBean.supportColor);
        } else if (key == 27) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.speedQuality = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u901f\u5ea6/\u8d28\u91cf\u6a21\u5f0f\uff1a" + configBean.speedQuality);
        } else if (key == 28) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.pipeCalibration = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u8d70\u7ba1\u957f\u5ea6\u6821\u51c6\uff1a" + configBean.pipeCalibration);
        } else if (key == 29) {
            String binaryString = getBinaryString(value[0]);
            String bitmap = new StringBuffer(binaryString).reverse().toString();
            configBean.partSupport = bitmap;
            PrintLogger.log("ConfigBean", "printConfig", "\u662f\u5426\u652f\u6301\u90e8\u5206\u91cd\u4f20\uff1a" + configBean.partSupport);
        } else if (key == 30) {
            // Same two-byte big-endian layout as the DPI, width and height items.
            configBean.maxCompress = ByteUtil.byte2int(value[0]) * 256 + ByteUtil.byte2int(value[1]);
            PrintLogger.log("ConfigBean", "printConfig", "\u6700\u5927\u538b\u7f29\u884c\uff1a" + configBean.maxCompress);
        }
    }

    /**
     * Returns exactly 8 characters for any byte, most significant bit first, with leading zeros
     * kept.
     */
    public static String getBinaryString(byte b) {
        // Masking with 0xFF removes sign extension, so -1 becomes 255. Adding 0x100 forces a 9-bit
        // number whose leading 1 is then cut off. For example, 5 becomes 261, which is
        // "100000101", giving "00000101". -1 becomes 511, which is "111111111", giving "11111111".
        int value = (b & 0xFF) + 0x100;
        return Integer.toBinaryString(value).substring(1);
    }

    @Override
    public String toString() {
        //判断是否拿取参数
        if (TextUtils.isEmpty(supportGetPauseTime)) {
            // TextUtils.isEmpty is true for both null and "", so a bean that never got key 21
            // returns only this fixed text, whatever other fields were set.
            return "\u83b7\u53d6\u5931\u8d25";
        }
        // String concatenation prints unset string fields as "null", so the text shows which keys
        // were never received.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\u6253\u5370\u673a\u8bed\u8a00   " + language + "\n");
        stringBuffer.append("\u6253\u5370\u6a21\u5f0f   " + printerModel + "\n");
        stringBuffer.append("\u8d85\u9ad8\u9891rfid\uff1a" + superRfid + "\n");
        stringBuffer.append("\u6253\u5370\u5934DPI\uff1a" + printerDpi + "\n");
        stringBuffer.append("\u652f\u6301\u7684rfid\uff1a" + rfidSupport + "\n");
        // Arrays are checked for null because indexing an unset array would throw. Unset int
        // fields simply print 0.
        if (electric != null)
            stringBuffer.append("\u6700\u5927\u7535\u91cf\uff1a" + electric[0] + "\u6700\u5c0f\u7535\u91cf\uff1a" + electric[1] + "\n");
        if (density != null)
            stringBuffer.append("\u6700\u5927\u6d53\u5ea6\uff1a" + density[0] + "\u6700\u5c0f\u6d53\u5ea6\uff1a" + density[1] + "\n");
        if (speed != null)
            stringBuffer.append("\u6700\u5927\u901f\u5ea6\uff1a" + speed[0] + "\u6700\u5c0f\u901f\u5ea6\uff1a" + speed[1] + "\n");
        stringBuffer.append("\u7eb8\u5f20\u7c7b\u578b\uff1a" + lableType + "\n");
        stringBuffer.append("\u6253\u5370\u5934\u5bbd\u5ea6\uff1a" + printerWidth + "\n");
        stringBuffer.append("\u6700\u5927\u6253\u5370\u9ad8\u5ea6\uff1a" + printerHeight + "\n");
        stringBuffer.append("\u6807\u7b7e\u9ad8\u5ea6\u4e0e\u7f1d\u9699\uff1a" + cutHeight + "\n");
        stringBuffer.append("\u6253\u5370\u5934\u4f4d\u7f6e\uff1a" + printerPosition + "\n");
        stringBuffer.append("\u6253\u5370\u673a\u97f3\u91cf\uff1a" + voiceSupport + "\n");
        stringBuffer.append("\u6253\u5370\u4e3b\u673a\uff1a" + styleSupport + "\n");
        stringBuffer.append("\u6253\u5370\u534f\u8bae\uff1a" + supportProtocol + "\n");
        if (supportAutoClose != null) stringBuffer.append("\u6700\u5927\u5173\u673a\u65f6\u95f4\uff1a" + supportAutoClose[0] + "\u6700\u5c0f\u5173\u673a\u65f6\u95f4\uff1a" + supportAutoClose[1] + "\n");
        //切刀相关信息
        stringBuffer.append("\u5207\u5200\u529f\u80fd\uff1a" + slicer + "\n");
        if (slicerHigh != null)
            stringBuffer.append("\u6700\u5927\u5207\u5200\u6df1\u5ea6\uff1a" + slicerHigh[0] + "\u6700\u5c0f\u5207\u5200\u6df1\u5ea6\uff1a" + slicerHigh[1] + "\n");
        //打印相关操作
        stringBuffer.append("\u6253\u5370\u63a7\u5236\uff1a" + printerControl + "\n");
        stringBuffer.append("\u6682\u505c\u65f6\u95f4\uff1a" + supportGetPauseTime + "\n");
        stringBuffer.append("\u6d4b\u7eb8\u529f\u80fd\uff1a" + testPageMaxTime + "\n");
        stringBuffer.append("\u5b9e\u65f6\u65f6\u95f4\u529f\u80fd\uff1a" + currentTime + "\n");
        // The TreeMap prints in its standard {id=bits, ...} form, sorted by key number, or "null"
        // if key 24 never arrived.
        stringBuffer.append("\u6309\u952e\u529f\u80fd\uff1a" + keyBeans + "\n");
        stringBuffer.append("\u6253\u5370\u989c\u8272\uff1a" + supportColor + "\n");
        stringBuffer.append("\u901f\u5ea6/\u8d28\u91cf\u6a21\u5f0f\uff1a" + speedQuality + "\n");
        stringBuffer.append("\u8d70\u7ba1\u957f\u5ea6\u6821\u51c6\uff1a" + pipeCalibration + "\n");
        stringBuffer.append("\u662f\u5426\u652f\u6301\u90e8\u5206\u91cd\u4f20\uff1a" + partSupport + "\n");
        stringBuffer.append("\u6700\u5927\u538b\u7f29\u884c\uff1a" + maxCompress + "\n");
        return stringBuffer.toString();
    }
}
