package com.melbebex.www.jcprintersdk.bean;

/**
 * The printer's log; the getters hand out a default one.
 */
public class LogBean {
}
