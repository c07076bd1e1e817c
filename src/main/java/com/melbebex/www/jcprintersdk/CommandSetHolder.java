/*
 * Groups the command objects for one barcode-printer instruction dialect behind a single holder,
 * with a nested builder that fills it. The builder's setInstructionType uses the connection it
 * holds at that moment and creates every command right away, so setConnection has to come first;
 * setting a new connection later does not rebuild the commands. build only checks that both a
 * connection and an instruction type were given, then returns the holder that setInstructionType
 * already filled.
 */
package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.barcode.enumeration.InstructionType;

public class CommandSetHolder {

    /**
     * These public fields stay null until the builder calls the setters, so readers of a holder
     * that was not built must allow for null.
     */
    public BarcodeLabelCommand labelCommand;
    public BarcodeDrawCommand drawCommand;
    public BarcodePrintCommand printCommand;
    public BarcodeStatusCommand statusCommand;

    public void setPrintSettingCommand(BarcodePrintSettingCommand printSettingCommand) {

    }

    public void setFilesCommand(BarcodeFilesCommand filesCommand) {

    }

    public CommandSetHolder() {
        labelCommand = null;
        drawCommand = null;
        printCommand = null;
        statusCommand = null;
    }

    public void setLabelCommand(BarcodeLabelCommand labelCommand) {
        this.labelCommand = labelCommand;
    }

    public BarcodeDrawCommand getDrawCommand() {
        return drawCommand;
    }

    public BarcodePrintCommand getPrintCommand() {
        return printCommand;
    }

    public BarcodeStatusCommand getStatusCommand() {
        return statusCommand;
    }

    public void setDrawCommand(BarcodeDrawCommand drawCommand) {
        this.drawCommand = drawCommand;
    }

    public void setPrintCommand(BarcodePrintCommand printCommand) {
        this.printCommand = printCommand;
    }

    public void setStatusCommand(BarcodeStatusCommand statusCommand) {
        this.statusCommand = statusCommand;
    }

    @Override
    public void finalize() {

    }

    public BarcodeLabelCommand getLabelCommand() {
        return labelCommand;
    }

    /**
     * One builder owns one holder from the start, so every call to build returns that same object
     * and each later setInstructionType call replaces its commands.
     */
    public static class CommandSetBuilder {
        public BluetoothSppLink connection;
        public InstructionType instructionType = null;
        public CommandSetHolder commandSet = new CommandSetHolder();

        public void setConnection(BluetoothSppLink connection) {
            this.connection = connection;
        }

        /**
         * Throws IllegalArgumentException with no message when either value is missing; it does
         * not check the commands themselves, which are all null after the default branch of
         * setInstructionType.
         */
        public CommandSetHolder build() {
            if (null == connection) {
                throw new IllegalArgumentException();
            }
            if (null == instructionType) {
                throw new IllegalArgumentException();
            }
            return commandSet;
        }

        /**
         * A null type makes the enum switch throw NullPointerException, after instructionType has
         * already been set to null.
         */
        public void setInstructionType(InstructionType type) {
            instructionType = type;
            BarcodeLabelCommand labelCommand;
            BarcodeDrawCommand drawCommand;
            BarcodePrintCommand printCommand;
            BarcodePrintSettingCommand printSettingCommand;
            BarcodeFilesCommand filesCommand;
            BarcodeStatusCommand statusCommand;

            switch (instructionType) {
                case BPLE:
                    // Each command here is an inner-class instance of the one object that
                    // getInstance returns for this connection, so all six share that object and
                    // its link.
                    BpleCommandSet bpleCommandSet = BpleCommandSet.getInstance(connection);
                    labelCommand = bpleCommandSet.new LabelCommand();
                    drawCommand = bpleCommandSet.new DrawCommand();
                    printCommand = bpleCommandSet.new PrintCommand();
                    printSettingCommand = bpleCommandSet.new PrintSettingCommand();
                    filesCommand = bpleCommandSet.new FilesCommand();
                    statusCommand = bpleCommandSet.new StatusCommand();
                    break;
                case BPLC:
                    BplcCommandSet bplcCommandSet = BplcCommandSet.getInstance(connection);
                    labelCommand = bplcCommandSet.new LabelCommand();
                    drawCommand = bplcCommandSet.new DrawCommand();
                    printCommand = bplcCommandSet.new PrintCommand();
                    printSettingCommand = bplcCommandSet.new PrintSettingCommand();
                    filesCommand = bplcCommandSet.new FilesCommand();
                    statusCommand = bplcCommandSet.new StatusCommand();
                    break;
                case BPLZ:
                    BplzCommandSet bplzCommandSet = BplzCommandSet.getInstance(connection);
                    labelCommand = bplzCommandSet.new LabelCommand();
                    drawCommand = bplzCommandSet.new DrawCommand();
                    printCommand = bplzCommandSet.new PrintCommand();
                    printSettingCommand = bplzCommandSet.new PrintSettingCommand();
                    filesCommand = bplzCommandSet.new FilesCommand();
                    statusCommand = bplzCommandSet.new StatusCommand();
                    break;
                case BPLA:
                    BplaCommandSet bplaCommandSet = BplaCommandSet.getInstance(connection);
                    labelCommand = bplaCommandSet.new LabelCommand();
                    drawCommand = bplaCommandSet.new DrawCommand();
                    printCommand = bplaCommandSet.new PrintCommand();
                    printSettingCommand = bplaCommandSet.new PrintSettingCommand();
                    filesCommand = bplaCommandSet.new FilesCommand();
                    statusCommand = bplaCommandSet.new StatusCommand();
                    break;
                case BPLT:
                    BpltCommandSet bpltCommandSet = BpltCommandSet.getInstance(connection);
                    labelCommand = bpltCommandSet.new LabelCommand();
                    drawCommand = bpltCommandSet.new DrawCommand();
                    printCommand = bpltCommandSet.new PrintCommand();
                    printSettingCommand = bpltCommandSet.new PrintSettingCommand();
                    filesCommand = bpltCommandSet.new FilesCommand();
                    statusCommand = bpltCommandSet.new StatusCommand();
                    break;

                // A type with no case leaves every command null, yet build still succeeds because
                // instructionType is set.
                default:
                    labelCommand = null;
                    drawCommand = null;
                    printCommand = null;
                    printSettingCommand = null;
                    filesCommand = null;
                    statusCommand = null;
            }

            // All six values go into the holder every time, nulls included, so values from an
            // earlier call never survive a type change.
            commandSet.setLabelCommand(labelCommand);
            commandSet.setDrawCommand(drawCommand);
            commandSet.setPrintCommand(printCommand);
            commandSet.setPrintSettingCommand(printSettingCommand);
            commandSet.setFilesCommand(filesCommand);
            commandSet.setStatusCommand(statusCommand);
        }

    }


}
