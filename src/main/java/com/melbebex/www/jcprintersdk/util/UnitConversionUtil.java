/*
 * Divides pixels by dots per millimetre; for example, 96 pixels at 8 dots/mm gives 12.0 mm.
 */
package com.melbebex.www.jcprintersdk.util;

/**
 * Pixel to millimetre conversion at a given print resolution.
 */
public class UnitConversionUtil {

    public static double pix2mm(int pix, int dotsPerMm) {
        return (double) pix / dotsPerMm;
    }
}
