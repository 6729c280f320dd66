/*
 * Connects to a printer over a TCP socket on a background thread and tracks two integer codes: a
 * connect state reported to the supplied Handler, and a printer state parsed from bytes the
 * printer sends back. open() starts ConnectThread. On success it sets 101, starts a polling reader
 * thread and writes a status request; on failure it sets 102 and calls close(). The reader passes
 * every received chunk to all registered observers and maps the tail of its hex form to a printer
 * state. close() releases the streams and the socket, which also ends the reader loop.
 */
package com.galmedex.print.sdk.wifi;

import android.os.Handler;
import android.util.Log;

import com.galmedex.print.sdk.IPrinterPort;
import com.galmedex.print.sdk.observer.PrinterObserver;
import com.galmedex.print.sdk.observer.PrinterObserverManager;
import com.galmedex.print.sdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class WiFiPort implements IPrinterPort {

    /**
     * Receives connect-state messages; when it is null, state changes are only logged.
     */
    private Handler mHandler;
    private ConnectThread mConnectThread;
    private static String TAG = "WifiPrinter";
    private String address;
    private int port;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Socket mSocket;
    private boolean canRead;
    /**
     * Holds the latest chunk from the reader thread, trimmed to the bytes actually read, and is
     * replaced on each chunk.
     */
    private byte[] readBytes;
    private int readLen;

    private byte[] cacheReadBytes;

    /**
     * Starts at 103; ConnectThread sets it to 101 or 102, and close() returns it to 103 unless it
     * holds 102.
     */
    private int connectState;

    /**
     * Starts at 105 and is reset to 105 on every close(); otherwise it is set only from replies
     * parsed in readPacketData.
     */
    private int printerState;


    public WiFiPort(String address, int port, Handler handler) {
        this.address = address;
        this.port = port;
        this.mHandler = handler;
        connectState = 103;
        printerState = 105;
    }

    @Override
    public void open() {

        Utils.Log(TAG, "open connect to: " + address);

        // A port that is not in state 103 is closed first, before a new connect thread starts. A
        // kept 102 is cleared too, so that this attempt's result reaches the handler again.
        if (connectState != 103) {
            close();
            connectState = 103;
        }
        mConnectThread = new ConnectThread();
        mConnectThread.start();

    }

    private class ConnectThread extends Thread {

        @Override
        public void run() {
            // Stays 1 unless the connect and both stream lookups succeed, so any exception falls
            // through to the failure branch.
            int result = 1;


            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            try {

                mSocket = new Socket();
                // Waits at most 3000 ms for the connection before throwing.
                mSocket.connect(socketAddress, 3000);

                // 创建输入输出流
                outputStream = mSocket.getOutputStream();
                inputStream = mSocket.getInputStream();

                result = 0;

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            synchronized (this) {
                mConnectThread = null;
            }

            if (result != 0) {
                // Set before close() so that close() keeps 102 instead of overwriting it with 103,
                // and the handler receives 102.
                setConnectState(102);
                close();

            } else {
                setConnectState(101);
                try {
                    // The reader starts half a second after 101 is posted, and the status request
                    // goes out half a second later, so the reader is already polling when the
                    // reply arrives.
                    Thread.sleep(500);
                    // 启动读取数据线程
                    startThreadToReadData();
                    Thread.sleep(500);
                    // 请求打印机状态
                    byte[] statusCmd = {0x10, 0x04, 0x02, 0x10, 0x04, 0x03, 0x10, 0x04, 0x04};
                    write(statusCmd);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() {
        try {
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputStream = null;
        inputStream = null;
        mSocket = null;
        mConnectThread = null;
        // The printer state is reset on every close, but connect state 102 is kept, so a failed
        // attempt stays visible until open() clears it.
        setPrinterState(105);
        if (connectState != 102)
            setConnectState(103);
    }

    private void startThreadToReadData() {

        canRead = true;
        new Thread(() -> {
            // The only exit from this loop is close() nulling the stream or the socket; each pass
            // either sleeps 200 ms or handles one chunk.
            while (canRead) {
                if (null == inputStream || mSocket == null) {
                    canRead = false;
                    Log.e(TAG, "读取数据线程关闭");
                    break;
                }
                readPacketData();
            }
        }).start();

    }

    private void readPacketData() {
        try {
            // Polling available() avoids a blocking read, so the loop can notice a closed port on
            // a later pass.
            if (inputStream.available() == 0) {
                Thread.sleep(200);
                return;
            }
            cacheReadBytes = new byte[1024];
            int len = inputStream.read(cacheReadBytes);

            if (len != -1) {
                readBytes = new byte[len];
                System.arraycopy(cacheReadBytes, 0, readBytes, 0, len);
                String readHexStr = Utils.bytesToHexString(readBytes);
                for (PrinterObserver listener : PrinterObserverManager.getInstance().getPrinterObservers()) {
                    listener.printerReadMsgCallback(readBytes, readHexStr);
                }

                // 较长的回复只取最后两个字节
                int cutIndex = readHexStr.length();
                if (cutIndex >= 6)
                    cutIndex = cutIndex - 4;
                else
                    cutIndex = 0;
                String substring = readHexStr.substring(cutIndex);
                int state = -1;
                switch (substring) {

                    case "00":
                        state = 0;
                        break;
                    case "01":
                        state = 6;
                        break;
                    case "02":
                        state = 9;
                        break;
                    case "03":
                        state = 10;
                        break;
                    case "12":
                        state = 7;
                        break;
                    case "1E":
                        state = 1;
                        break;
                    case "32":
                        state = 2;
                        break;
                    case "36":
                        state = 11;
                        break;
                    case "72":
                        state = 3;
                        break;
                    case "1212":
                        state = 8;
                        break;
                    case "1252":
                        state = 4;
                        break;
                    case "1612":
                        state = 12;
                        break;
                    case "1652":
                        state = 5;
                        break;
                }
                // States 0 to 5 map to 108, 6 to 8 map to 107, and 9 to 12 map to 106; -1 leaves
                // the printer state unchanged.
                switch (state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        setPrinterState(108);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        setPrinterState(107);
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        setPrinterState(106);
                        break;
                }
            }
            // Also sleeps after a handled chunk, so chunks are read at most once every 200 ms.
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int write(byte[] data) {

        // Returns 0 after writing and flushing, or -1 when there is no output stream or an
        // IOException occurs.
        try {
            if (null != outputStream) {
                outputStream.write(data);
                outputStream.flush();
            } else {
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public byte[] read() {
        byte[] readbuffer = null;
        try {
            if (null != inputStream) {
                // Reads only what is already buffered and returns null when nothing is available
                // or there is no stream; with no stream, readLen keeps its previous value for the
                // log line.
                readLen = inputStream.available();
                if (readLen > 0) {
                    readbuffer = new byte[readLen];
                    inputStream.read(readbuffer);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.w(TAG, "read length:" + readLen);
        return readbuffer;
    }

    /**
     * Posts a handler message whose what is the new state only when the value changes, so repeated
     * identical states produce a single message.
     */
    private synchronized void setConnectState(int state) {
        Utils.Log(TAG, "setConnectState() " + connectState + " -> " + state);
        if (connectState != state) {
            connectState = state;

            if (mHandler != null)
                mHandler.obtainMessage(state).sendToTarget();
        }
    }

    /**
     * Unlike setConnectState, a change here notifies no one; callers read it through
     * getPrinterState().
     */
    private synchronized void setPrinterState(int state) {
        Utils.Log(TAG, "setPrinterState() " + printerState + " -> " + state);
        if (printerState != state) {
            printerState = state;
        }
    }


    /**
     * 获取连接状态
     */
    @Override
    public int getConnectState() {
        return connectState;
    }

    /**
     * 获取打印机状态
     */
    @Override
    public int getPrinterState() {
        return this.printerState;
    }


    /**
     * Returns true when sending an urgent byte throws, including the NullPointerException raised
     * when no socket exists, and false otherwise.
     */
    public Boolean isServerClose() {
        try {
            mSocket.sendUrgentData(0xFF);
        } catch (Exception se) {
            se.printStackTrace();
            return true;
        }
        return false;
    }

}
