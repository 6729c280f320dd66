package com.galmedex.print.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galmedex.print.sdk.observer.PrinterObserver;
import com.galmedex.print.sdk.observer.PrinterObserverManager;
import com.galmedex.print.sdk.wifi.WiFiPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * How an app prints to a network printer. Run by the README's example command:
 * -Dprinter.host, -Dprinter.port and -Dprinter.text say where and what.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiPrintExample {

    @Test
    public void print() throws InterruptedException {
        String host = System.getProperty("printer.host", "127.0.0.1");
        int portNumber = Integer.getInteger("printer.port", 9100);
        String text = System.getProperty("printer.text", "Hello, printer") + "\n";

        // The connect state arrives as Message.what: 101 connected, 102 failed, 103 closed.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("connect state: " + msg.what);
            }
        };
        WiFiPort port = new WiFiPort(host, portNumber, handler);
        PrinterObserver observer = (buffer, hex) -> System.out.println("printer replied: " + hex);
        PrinterObserverManager.getInstance().add(observer);

        port.open();
        for (int i = 0; i < 50 && port.getConnectState() == 103; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (port.getConnectState() == 101) {
            System.out.println("write returned " + port.write(text.getBytes(StandardCharsets.UTF_8)));
            // The port asks for the printer's status once connected; wait for the answer.
            for (int i = 0; i < 30 && port.getPrinterState() == 105; i++) {
                Thread.sleep(100);
            }
        }
        System.out.println("connect state " + port.getConnectState() + ", printer state " + port.getPrinterState());

        port.close();
        shadowOf(Looper.getMainLooper()).idle();
        PrinterObserverManager.getInstance().remove(observer);
    }
}
