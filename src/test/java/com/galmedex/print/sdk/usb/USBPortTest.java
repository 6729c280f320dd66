/*
 * Tests USBPort under Robolectric with ShadowUsbPrinter, which keeps OUT transfers and answers IN
 * transfers from a queue of replies. printer() builds a printer-class UsbDevice and registers it
 * with the shadow UsbManager, with or without permission, and the port posts its connect states to
 * a StateRecorder. openPrinter opens a permitted device and blocks until 101 arrives. The shadow's
 * data and the observer manager are shared statics, so they are emptied around each test.
 */
package com.galmedex.print.sdk.usb;

import static com.galmedex.print.sdk.StateRecorder.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.galmedex.print.sdk.StateRecorder;
import com.galmedex.print.sdk.observer.PrinterObserverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ShadowUsbPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPrinter.class)
public class USBPortTest {

    private Context context;
    private UsbManager usbManager;
    private StateRecorder handler;
    private USBPort port;

    @Before
    public void setUp() {
        // The shadow's sent bytes and reply queue are static, so without this a test could see
        // another test's data or unread replies.
        ShadowUsbPrinter.reset();
        context = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        handler = new StateRecorder();
    }

    @After
    public void tearDown() {
        if (port != null) {
            port.close();
        }
        // PrinterObserverManager is a singleton, so observers added in one test would otherwise
        // still receive replies in the next.
        PrinterObserverManager.getInstance().clear();
    }

    /** A printer with a bulk IN and a bulk OUT endpoint of 64-byte packets, known to the UsbManager. */
    private UsbDevice printer(String name, int vendorId, int productId, boolean hasPermission) throws Exception {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Address 0x81 has the direction bit set, making it the IN endpoint, and 0x02 is OUT; both
        // carry at most 64 bytes a packet.
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // With hasPermission false the UsbManager denies access, so open has to ask for permission
        // and report nothing until the answer comes.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    private USBPort openPrinter() throws Exception {
        port = new USBPort(context, printer("/dev/bus/usb/001/002", 0x0483, 0x5720, true), handler);
        port.open();
        // Open reports its state by a posted message, so this runs the main looper until 101
        // arrives or ten seconds pass.
        handler.await(101);
        return port;
    }

    @Test
    public void onlyListedDevicesArePrinters() throws Exception {
        assertTrue(USBPort.isUsbPrinter(printer("/dev/bus/usb/001/002", 0x0483, 0x5720, true)));
        assertTrue(USBPort.isUsbPrinter(printer("/dev/bus/usb/001/003", 0x0fe6, 0x811e, true)));
        assertTrue(USBPort.isUsbPrinter(printer("/dev/bus/usb/001/004", 0x28e9, 0x0285, true)));
        // Both ids appear in accepted pairs, yet this pairing is refused: recognition goes by
        // vendor and product together.
        UsbDevice other = printer("/dev/bus/usb/001/005", 0x0483, 0x811e, true);
        assertFalse(USBPort.isUsbPrinter(other));

        USBPort notPrinter = new USBPort(context, other, handler);
        notPrinter.open();
        // Every open of a non-printer posts 102, so two opens must give exactly two 102s and no
        // other state.
        notPrinter.open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(102, 102), handler.states);
    }

    @Test
    public void openWithPermissionConnects() throws Exception {
        assertEquals(101, openPrinter().getConnectState());
    }

    @Test
    public void openWithoutPermissionConnectsOnlyWhenGranted() throws Exception {
        for (boolean granted : new boolean[]{true, false}) {
            StateRecorder states = new StateRecorder();
            UsbDevice device = printer(granted ? "/dev/bus/usb/001/006" : "/dev/bus/usb/001/007", 0x28e9, 0x0285, false);
            USBPort usbPort = new USBPort(context, device, states);
            usbPort.open();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(states.states.isEmpty());

            // The system's answer to the permission request.
            shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
            context.sendBroadcast(new Intent("com.android.usb.USB_PERMISSION")
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            // A grant must connect with 101 and a denial must fail with 102, and only that one
            // state may be posted.
            states.await(granted ? 101 : 102);
            assertEquals(List.of(granted ? 101 : 102), states.states);
            usbPort.close();
        }
    }

    @Test
    public void writeSendsWholeDataInPackets() throws Exception {
        openPrinter();
        // With 64-byte packets, 150 bytes split as 64 + 64 + 22; the shadow appends each OUT
        // transfer in order, so equality shows none is lost, repeated or reordered, and write
        // returns the full 150.
        byte[] data = new byte[150];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertEquals(150, port.write(data));
        assertArrayEquals(data, ShadowUsbPrinter.received());

        port.close();
        // After close the connection is gone, and write reports failure with -1.
        assertEquals(-1, port.write(data));
    }

    @Test
    public void readReturnsOneWholeReply() throws Exception {
        openPrinter();
        byte[] reply = new byte[64];
        for (int i = 0; i < reply.length; i++) {
            reply[i] = (byte) (0x40 + i);
        }
        // The read loop takes replies from the same endpoint, so ask until one reaches read().
        byte[] read = null;
        // Three replies a round raise the chance that one is left over for read(), which returns
        // null while none is; ten rounds bound the wait.
        for (int i = 0; i < 10 && read == null; i++) {
            ShadowUsbPrinter.reply(reply);
            ShadowUsbPrinter.reply(reply);
            ShadowUsbPrinter.reply(reply);
            read = port.read();
        }
        // Each queued reply is one 64-byte IN transfer, so read() must return exactly one reply,
        // neither merged nor cut.
        assertArrayEquals(reply, read);
    }

    @Test
    public void statusReplySetsPrinterStateUntilClosed() throws Exception {
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        // Each observer records the buffer length followed by the hex text, so the reply 12 12 52
        // gives "3" + "121252" = "3121252".
        PrinterObserverManager.getInstance().add((buffer, hex) -> first.add(buffer.length + hex));
        PrinterObserverManager.getInstance().add((buffer, hex) -> second.add(buffer.length + hex));
        openPrinter();
        assertEquals(105, port.getPrinterState());

        ShadowUsbPrinter.reply(new byte[]{0x12, 0x12, 0x52});
        // The reply is handled by the port's read loop, so the test polls; bytes 12 12 52 lead to
        // 108, as in the WiFiPort test.
        waitUntil(() -> port.getPrinterState() == 108);
        assertEquals(List.of("3121252"), first);
        assertEquals(List.of("3121252"), second);

        port.close();
        handler.await(103);
        assertEquals(103, port.getConnectState());
        // Close posts 103 and puts the printer state back to 105, discarding the 108 set by the
        // reply.
        assertEquals(105, port.getPrinterState());
    }
}
