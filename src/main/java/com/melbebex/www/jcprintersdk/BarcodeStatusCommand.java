package com.melbebex.www.jcprintersdk;

/**
 * Status commands of a command set; no member, as nothing calls one.
 */
public interface BarcodeStatusCommand {
}
