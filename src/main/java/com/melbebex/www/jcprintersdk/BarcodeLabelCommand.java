/*
 * Implemented by BplCommandSet.LabelCommand, where each call sends one ASCII line and passes on
 * any IOException from the link.
 */
package com.melbebex.www.jcprintersdk;

import java.io.IOException;

/**
 * Label commands of a command set: label size in dots, media type, print method and darkness.
 */
public interface BarcodeLabelCommand {
    void setLabelSize(int width, int height) throws IOException;

    void setMediaType(int type) throws IOException;

    void setPrintMethod(int method) throws IOException;

    void setDarkness(int darkness) throws IOException;
}
