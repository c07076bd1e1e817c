package com.melbebex.www.jcprintersdk.bean;

/**
 * The printer's key functions; the getters hand out a default one.
 */
public class KeyFunctionBean {
}
