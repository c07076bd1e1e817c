/*
 * BplCommandSet.PrintCommand sends this as one line carrying the copy count.
 */
package com.melbebex.www.jcprintersdk;

import java.io.IOException;

/**
 * Print commands of a command set: print the label drawn so far.
 */
public interface BarcodePrintCommand {
    void print(int copies) throws IOException;
}
