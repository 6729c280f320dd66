/*
 * Stand-in for a USB printer (a device, which can't be had here), as a Robolectric shadow of
 * UsbDeviceConnection, given to a test with @Config(shadows = ShadowUsbPrinter.class). Robolectric's
 * own shadow writes every bulk transfer, IN ones included, to one outgoing pipe, so nothing can be
 * read back. Here OUT transfers are kept, in order, and IN transfers hand back the printer's queued
 * replies, one per transfer, or -1 when none comes before the timeout.
 */
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinter extends ShadowUsbDeviceConnection {

    private static ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    /** Forgets what was sent and the replies not yet read, for a new test. */
    public static synchronized void reset() {
        received = new ByteArrayOutputStream();
        replies = new LinkedBlockingQueue<>();
    }

    /** Queues a reply of the printer for the next IN transfer. */
    public static void reply(byte[] data) {
        replies.add(data);
    }

    /** Everything the OUT transfers sent, in order. */
    public static synchronized byte[] received() {
        return received.toByteArray();
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (ShadowUsbPrinter.class) {
                received.write(buffer, offset, length);
            }
            return length;
        }
        try {
            byte[] reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
            if (reply == null) {
                return -1;
            }
            int count = Math.min(reply.length, length);
            System.arraycopy(reply, 0, buffer, offset, count);
            return count;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
