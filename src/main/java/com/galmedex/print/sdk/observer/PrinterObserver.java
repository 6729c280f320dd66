package com.galmedex.print.sdk.observer;

/**
 * 监听打印机返回的相关数据的接口
 */
public interface PrinterObserver {
    /**
     * 打印机返回的数据
     *
     * @param buffer byte数组
     * @param str    返回的16进制字符串
     */
    void printerReadMsgCallback(byte[] buffer, String str);
}
