/*
 * Drives one USB printer through Android's USB host API. open checks the device's vendor and
 * product IDs and, if needed, asks for permission through a broadcast that is used once. A
 * ConnectThread then claims interface 0, picks its bulk endpoints and opens the connection. On
 * success a background thread keeps reading replies, passes them to every registered
 * PrinterObserver and maps the last bytes to a printer state. Connection state changes are posted
 * to the handler, while printer state is only stored for getPrinterState. write splits data into
 * packet-sized bulk transfers, and close releases the interface and resets both states.
 */
package com.galmedex.print.sdk.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.galmedex.print.sdk.IPrinterPort;
import com.galmedex.print.sdk.observer.PrinterObserver;
import com.galmedex.print.sdk.observer.PrinterObserverManager;
import com.galmedex.print.sdk.util.Utils;

import java.nio.ByteBuffer;

public class USBPort implements IPrinterPort {
    private static final String TAG = "USBPrinter";
    private UsbDevice mUsbDevice;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbDeviceConnection connection;
    private UsbManager mUsbManager;

    /**
     * Starts at 103, becomes 101 once the interface is claimed and 102 after a failed or refused
     * attempt; it is changed through setConnectState so the handler hears of each change.
     */
    private int connectState;// 连接状态
    /**
     * Starts at 105, is reset to it by close, and moves to 106, 107 or 108 only when
     * readPacketData parses a reply.
     */
    private int printerState;// 打印机状态

    private Context mContext;
    private Handler mHandler;
    private boolean isOldUSB;// 是否是很久很久以前的USB

    //连接线程
    private ConnectThread mConnectThread;
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    /**
     * open registers this receiver just before requesting permission, and it unregisters itself on
     * the first permission result, so each open that needs permission registers it again.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.w(TAG, "receiver action: " + action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    mContext.unregisterReceiver(mUsbReceiver);
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Connects only when permission was granted for this port's own device; a
                    // refusal, or a grant for another device, ends the attempt with state 102.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && mUsbDevice.equals(device)) {
                        connect();
                    } else {
                        setConnectState(102);
                        Log.e(TAG, "permission denied for device " + device);
                    }
                }
            }
        }
    };

    /**
     * @param context       Context
     * @param usbDevice     USBDevice
     * @param handler       Handler
     */
    public USBPort(Context context, UsbDevice usbDevice, Handler handler) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mUsbDevice = usbDevice;
        mHandler = handler;
        connectState = 103;
        printerState = 105;
    }

    @Override
    public void open() {
        Log.d(TAG, "connect to: " + mUsbDevice.getDeviceName());
        // Any state other than 103 means an earlier session may still hold the connection, so it
        // is released before reconnecting. A kept 102 is cleared too, so that this attempt's
        // result reaches the handler again.
        if (connectState != 103) {
            close();// 先关闭，再重新连接
            connectState = 103;
        }

        // A device outside the three accepted ID pairs fails at once with 102, and no permission
        // prompt is shown.
        if (isUsbPrinter(mUsbDevice)) {
            if (mUsbManager.hasPermission(mUsbDevice)) {
                connect();
            } else {
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                        new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                mContext.registerReceiver(mUsbReceiver, filter);
                mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
            }
        } else {
            setConnectState(102);
        }
    }

    /**
     * 不用权限监听的方法
     */
    private void connect() {
        // Setup runs off the caller's thread; its result arrives later through setConnectState.
        mConnectThread = new ConnectThread();
        mConnectThread.start();
    }

    @Override
    public void close() {
        Utils.Log(TAG, "close()");

        // Nulling the connection also stops the reading thread, which checks for a null connection
        // on each pass.
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        mConnectThread = null;
        setPrinterState(105);

        // A 102 is kept, so a failure that ConnectThread reports just before calling close is not
        // overwritten by 103.
        if (connectState != 102) {
            setConnectState(103);
        }
    }

    /**
     * @param data byte[]
     * @return -1 failed
     */
    @Override
    public int write(byte[] data) {
        if (connection == null) {
            return -1;
        }

        int sendLength = 0;
        // Writes are split into chunks of this port's OUT endpoint max packet size.
        maxPacketSize = outEndpoint.getMaxPacketSize();

        // num is the chunk count rounded up: 1100 bytes with a 512-byte packet size gives 2 full
        // chunks plus one, so 3.
        int num = 0;
        if ((data.length % maxPacketSize) == 0) {
            num = data.length / maxPacketSize;
        } else {
            num = (data.length / maxPacketSize) + 1;
        }
        ByteBuffer bufferOut = ByteBuffer.wrap(data);
        for (int i = 0; i < num; ) {
            int length;
            byte[] sendByte;
            // i is bumped here, so the last pass sizes its chunk to the remainder: 1100 - 2 * 512
            // = 76 bytes.
            if (++i == num) {
                int lastSendLength = data.length - (num - 1) * maxPacketSize;
                sendByte = new byte[lastSendLength];
            } else {
                sendByte = new byte[maxPacketSize];
            }
            bufferOut.get(sendByte, 0, sendByte.length);
            // Each chunk waits up to 5000 ms; a negative result counts as 0, so the total holds
            // only bytes that went through, and a partly sent buffer returns its partial count.
            length = connection.bulkTransfer(outEndpoint, sendByte, sendByte.length, 5000);
            sendLength = sendLength + Math.max(length, 0);
        }

        if (sendLength == 0) {
            sendLength = -1;// failed

        }
        return sendLength;
    }

    /**
     * 缓存读到的数据
     */
    private byte[] cacheReadBytes;
    private byte[] readBytes;
    private boolean canRead;

    /**
     * 读的另一种方法
     *
     * @return 读到的数据，没有数据时为null
     */
    @Override
    public byte[] read() {
        byte[] data = null;
        // One blocking transfer of up to 1024 bytes with a 2000 ms timeout: a full buffer is
        // returned as is, a shorter reply is trimmed, and zero or an error gives null.
        if (connection != null) {
            data = new byte[1024];
            int length = connection.bulkTransfer(inEndpoint, data, data.length, 2000);
            Log.w(TAG, "read length:" + length);
            if (length > 0) {
                if (length == data.length) {
                    return data;
                } else {
                    byte[] readData = new byte[length];
                    System.arraycopy(data, 0, readData, 0, length);
                    return readData;
                }
            }
        }
        return null;
    }

    /**
     * 启动线程一直读取数据
     */
    private void startThreadToReadData() {
        // One 1024-byte buffer is reused by every read; readPacketData copies each reply out
        // before passing it on.
        cacheReadBytes = new byte[1024];
        canRead = true;
        new Thread(() -> {
            Utils.Log(TAG, "开启读取数据的线程成功");
            while (canRead) {
                // The readPacketData call below still runs once, sees the null connection and
                // returns, and then the loop exits.
                if (inEndpoint == null || connection == null) {
                    canRead = false;
                    Utils.Log(TAG, "读取数据线程关闭");
                }
                readPacketData();
            }
        }).start();
    }

    /**
     * 读取线程以及缓存接收到的数据，并且调用接口对数据解析
     * 1.这个方法读取数据是为了与打印机返回的数据相对应。
     * 2.并将USB返回的数据解析，更新打印机状态。
     */
    private void readPacketData() {
        try {
            int length = 0;
            if (connection == null) {
                canRead = false;
                return;
            }

            // Blocks up to 3000 ms; a timeout or error gives a length of zero or less, which is
            // only logged, and the loop tries again.
            length = connection.bulkTransfer(inEndpoint, cacheReadBytes, cacheReadBytes.length, 3000);

            if (length <= 0) {
                Utils.Log(TAG, "readPacketData：返回" + length);
            } else {
                readBytes = new byte[length];
                System.arraycopy(cacheReadBytes, 0, readBytes, 0, length);
                String msgData = Utils.bytesToHexString(readBytes);
                Utils.Log(TAG, "接收到打印机返回值：" + msgData);

                for (PrinterObserver pd : PrinterObserverManager.getInstance()
                        .getPrinterObservers()) {
                    // Observers run on this reading thread and get the trimmed bytes and their hex
                    // string before the state parsing below.
                    pd.printerReadMsgCallback(readBytes, msgData);
                }
                // Hex strings of six or more characters are cut to their last four characters;
                // shorter ones are matched whole. A six-character reply ending in 1212 becomes
                // "1212", maps to 8 and sets printer state 107.
                int size = msgData.length();
                if (size >= 6) {
                    msgData = msgData.substring(size - 4, size);
                }

                int msg = -1;
                switch (msgData) {
                    case "00":
                        // 缺纸
                        msg = 0;
                        break;
                    case "12":
                        // 准备就绪
                        msg = 7;
                        break;
                    case "1E":
                        // 缺纸
                        msg = 1;
                        break;
                    case "32":
                        // 缺纸
                        msg = 2;
                        break;
                    case "72":
                        // 缺纸
                        msg = 3;
                        break;
                    case "1252":
                        // 缺纸
                        msg = 4;
                        break;
                    case "1652":
                        // 缺纸
                        msg = 5;
                        break;
                    case "01":
                        // 准备就绪
                        msg = 6;
                        break;
                    case "1212":
                        // 准备就绪
                        msg = 8;
                        break;
                    case "02":
                        // 开盖
                        msg = 9;
                        break;
                    case "03":
                        // 开盖
                        msg = 10;
                        break;
                    case "36":
                        // 开盖
                        msg = 11;
                        break;
                    case "1612":
                        // 开盖
                        msg = 12;
                        break;
                }
                // Strings not listed leave msg at -1, so the state is unchanged; the thirteen
                // listed codes fall into three groups: 0 to 5 set 108, 9 to 12 set 106, and 6 to 8
                // set 107.
                switch (msg) {
                    case 0:// 缺纸
                    case 1:// 缺纸
                    case 2:// 缺纸
                    case 3:// 缺纸
                    case 4:// 缺纸
                    case 5:// 缺纸
                        Utils.Log(TAG, "更新打印机状态：缺纸");
                        setPrinterState(108);
                        break;
                    case 9:// 开盖
                    case 10:// 开盖
                    case 11:// 开盖
                    case 12:// 开盖
                        Utils.Log(TAG, "更新打印机状态：开盖");
                        setPrinterState(106);
                        break;
                    case 6:// 准备就绪
                    case 7:// 准备就绪
                    case 8:// 准备就绪
                        Utils.Log(TAG, "更新打印机状态：准备就绪");
                        setPrinterState(107);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed, so the reading loop goes on after a bad read.
            e.printStackTrace();
        }
    }

    /**
     * 获取当前连接的USB设备是不是很久很久以前的USB
     *
     * @return 标准的USB为false, 真个奇葩的USB为true
     */
    public boolean isOldUSB() {
        return isOldUSB;
    }

    /**
     * 验证是否是USB打印机
     *
     * @param usbDevice USB设备
     * @return 是返回true，其他返回false
     */
    public static boolean isUsbPrinter(UsbDevice usbDevice) {
        int venderId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        Utils.Log(TAG, "device name: " + usbDevice.getDeviceName());
        Utils.Log(TAG, "vid:" + venderId + " pid:" + productId);
        // Only an exact match of both vendor and product ID counts.
        return (0x0483 == venderId && 0x5720 == productId)
                || (0x0fe6 == venderId && 0x811e == productId)
                || (0x28e9 == venderId && 0x0285 == productId);
    }

    private class ConnectThread extends Thread {
        public void run() {
            boolean connectFailed = true;
            if (mUsbManager.hasPermission(mUsbDevice)) {
                isOldUSB = 0x67B == mUsbDevice.getVendorId() && 0x2305 == mUsbDevice.getProductId();

                try {
                    // Only the first interface is used; an exception here or below leaves
                    // connectFailed true.
                    usbInterface = mUsbDevice.getInterface(0);
                    // 按方向查找批量传输的输入、输出端点
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint ep = usbInterface.getEndpoint(i);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                outEndpoint = ep;
                            } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                inEndpoint = ep;
                            }
                        }
                    }
                    // When no bulk IN endpoint is found, endpoint 0 is used for reads whatever its
                    // type or direction.
                    if (inEndpoint == null) {
                        inEndpoint = usbInterface.getEndpoint(0);
                    }

                    connection = mUsbManager.openDevice(mUsbDevice);
                    if (connection != null && connection.claimInterface(usbInterface, true)) {
                        connectFailed = false;
                    } else {
                        connectFailed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            synchronized (this) {
                mConnectThread = null;
            }
            // setConnectState runs before close, so close sees 102 and keeps it, and the handler
            // gets a single 102 message.
            if (connectFailed) {
                setConnectState(102);
                close();
            } else {
                // The reading thread starts only after 101 is posted, and it runs until close
                // clears the connection.
                setConnectState(101);
                Utils.Log(TAG, "USB设备连接成功");
                startThreadToReadData();
            }
        }
    }

    /**
     * 设置连接状态
     */
    private synchronized void setConnectState(int state) {
        Utils.Log(TAG, "setState() " + connectState + " -> " + state);
        // Unchanged states are dropped, so the handler gets one message per real change, with the
        // state code as the message's what value.
        if (connectState != state) {
            connectState = state;
            if (mHandler != null) {
                mHandler.obtainMessage(state).sendToTarget();
            }
        }
    }

    /**
     * This is only the initial value; each write() replaces it with this port's endpoint max
     * packet size.
     */
    int maxPacketSize = 512;

    /**
     * 设置打印机状态
     */
    private synchronized void setPrinterState(int state) {
        Utils.Log(TAG, "setPrinterState() " + printerState + " -> " + state);
        // Unlike connect state, printer state changes send no message; callers have to poll
        // getPrinterState.
        if (printerState != state) {
            printerState = state;
        }
    }

    /**
     * 获取当前链接状态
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
        return printerState;
    }
}
