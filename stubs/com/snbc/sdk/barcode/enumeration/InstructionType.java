// Stand-in for the instruction-set enumeration com.snbc.sdk.barcode.enumeration.InstructionType of an
// outside printer SDK: the command languages that CommandSetHolder chooses between. The command sets
// and the Bluetooth link (BluetoothSppLink) are in this SDK's own package.
package com.snbc.sdk.barcode.enumeration;

public enum InstructionType {
    BPLA, BPLC, BPLE, BPLT, BPLZ
}
