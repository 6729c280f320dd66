package com.galmedex.print.sdk;

/**
 * 打印机端口：WiFiPort 与 USBPort 实现的连接、读写接口
 */
public interface IPrinterPort {

    void open();

    void close();

    /**
     * @return -1 failed
     */
    int write(byte[] data);

    /**
     * @return 读到的数据，没有数据时为null
     */
    byte[] read();

    int getConnectState();

    int getPrinterState();
}
