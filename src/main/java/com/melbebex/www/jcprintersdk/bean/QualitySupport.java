package com.melbebex.www.jcprintersdk.bean;

/**
 * The print qualities the printer supports; the getters hand out a default one.
 */
public class QualitySupport {
}
