package com.melbebex.www.jcprintersdk;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机连接类
 */

public abstract class PrinterConnection {

    /**
     * 连接打印机
     *
     * @return 返回连接状态 true为连接上,false为连接失败
     */
    public abstract boolean connect();

    /**
     * 连接状态
     *
     * @param context Context
     * @return true为连接成功，false为连接失败。
     */
    public abstract boolean checkConnection(Context context);

    /**
     * 释放资源
     */
    public abstract void close();

    /**
     * 检查是否可用
     *
     * @return 返回是否可用
     */
    public abstract boolean isAvailable();


    /**
     * 获取输入流
     *
     * @return 输入流
     */
    public abstract InputStream getInputStream();

    /**
     * 获取输出流
     *
     * @return 输出流
     */
    public abstract OutputStream getOutputStream();

    /**
     * 重置
     */
    public abstract void reset();

}
