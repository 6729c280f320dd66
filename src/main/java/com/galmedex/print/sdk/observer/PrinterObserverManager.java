/*
 * Keeps one shared list of PrinterObserver callbacks behind a single static instance. Callers add,
 * remove or clear observers, and the USB port's reading thread loops over the list from
 * getPrinterObservers to hand each printer reply to every observer.
 */
package com.galmedex.print.sdk.observer;

import java.util.ArrayList;

/**
 * 监听打印机回调消息的管理类
 */
public class PrinterObserverManager {
    private static final PrinterObserverManager PRINTER_OBSERVER_MANAGER = new PrinterObserverManager();

    public static PrinterObserverManager getInstance() {
        return PRINTER_OBSERVER_MANAGER;
    }

    private final ArrayList<PrinterObserver> printerObservers = new ArrayList<>();

    /**
     * 添加打印机回调消息监听
     */
    public void add(PrinterObserver observer) {
        printerObservers.add(observer);
    }

    /**
     * 移除打印机回调消息监听
     */
    public void remove(PrinterObserver observer) {
        printerObservers.remove(observer);
    }

    /**
     * 移除所有打印机回调消息的监听
     */
    public void clear() {
        printerObservers.clear();
    }

    /**
     * 获取打印机回调消息监听集合
     */
    public ArrayList<PrinterObserver> getPrinterObservers() {
        // Returns the field itself, so later add or remove calls change the list a loop over it
        // sees.
        return printerObservers;
    }
}
