package com.melbebex.www.jcprintersdk;

/**
 * File commands of a command set; no member, as nothing calls one.
 */
public interface BarcodeFilesCommand {
}
