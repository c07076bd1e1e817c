package com.melbebex.www.jcprintersdk;

/**
 * Print-setting commands of a command set; no member, as nothing calls one.
 */
public interface BarcodePrintSettingCommand {
}
