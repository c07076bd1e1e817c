/*
 * Applies settings and firmware updates to a label printer through DataSend and the inherited
 * handshake, checking each request first. Label type is checked against deviceLevel, calibration
 * against firmware version and type, and density against a range. A rejected setting returns -3
 * without sending anything; otherwise the DataSend result is returned.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class LabelPrinterInfoSetter extends PrinterInfoSetterImpl {

    public LabelPrinterInfoSetter(int printerType) {
        super(printerType);
    }

    /**
     * 判断升级固件
     *
     * @param softwareVersion
     * @param hardwareVersion
     * @param targetVersion
     * @param firmware
     * @param crc
     * @param output
     * @param input
     * @param callback
     */
    @Override
    public void startUpdateIfCompatible(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmware, String crc,  OutputStream output, InputStream input, UpDateDeviceSoftWareCallback callback) {
        // cancelled is cleared before any check, even when the update then stops early on bad
        // input.
        cancelled = false;
        // Both early exits report code 4 through the callback and set the shared PrintStateManager
        // to stopped before returning, so no handshake is started.
        if(firmware == null){
            callback.onUpdateAbnormal(4);//没有固件数据，升级异常
            PrintStateManager.getInstance().setStopped(true);
            return;
        }
        byte[] startInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, softwareVersion);
        if(startInstruction == null){//生成握手的固件包数据出错
            callback.onUpdateAbnormal(4);
            PrintStateManager.getInstance().setStopped(true);
            return;
        }
        // The handshake instruction built from softwareVersion is handed on together with the crc
        // string and the firmware bytes.
        handshakeFirmwareUpdateWithCrc(crc, output, input, callback, firmware, startInstruction);
    }


    /**
     * 设置纸张类型
     *
     * @param labelType
     * @param softwareVer
     * @param output
     * @param input
     * @param callback
     * @return
     */
    @Override
    public int setLabelType(int labelType, String softwareVer,
                            OutputStream output, InputStream input, Callback callback) {
        // At deviceLevel 2 or higher any labelType is sent unchecked. Example: labelType 3 returns
        // -3 at level 1 but is sent at level 2.
        if(deviceLevel < 2) {
            //该类型只支持纸张类型1和5
            if(!(labelType == 1 || labelType == 5)) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, output, input, callback,true);
    }

    /**
     * 校准传感器间距
     *
     * @param labelType
     * @param output
     * @param input
     * @param callback
     * @return
     */
    @Override
    public int setPositioningCalibration(int labelType,
                                         OutputStream output,
                                         InputStream input,
                                         Callback callback) {
        //固件版本低于3.0时不支持
        if(JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.0 ){
            return -3;
        }
        // Only label types 1 and 5 are accepted.
        if(!(labelType == 1 || labelType == 5)){
            return -3;
        }

        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType,output,input, callback,false);
    }


    /**
     * 设置打印浓度
     *
     * @param version
     * @param concentrationValue
     * @param output
     * @param input
     * @param callback
     * @return
     */
    @Override
    public int setPrinterDensity(String version, int concentrationValue, OutputStream output, InputStream input, Callback callback) {
        // Accepted range is -2 to 3 inclusive: -2 and 3 pass, while -3 or 4 return -3 without
        // sending.
        if(concentrationValue < -2 || concentrationValue > 3){
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(concentrationValue,output,input,callback,true);
    }
}
