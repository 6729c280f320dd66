/*
 * Tests WiFiPort against NetPrinter, a loopback TCP server that records every byte it receives and
 * answers each DLE EOT n with a status byte set per n. Each test gets a fresh server on a free
 * port and a port aimed at it; tearDown closes both and empties the shared observer manager.
 * Connect states arrive through a StateRecorder, and the tests poll because the port connects,
 * sends and reads asynchronously.
 */
package com.galmedex.print.sdk.wifi;

import static com.galmedex.print.sdk.StateRecorder.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galmedex.print.sdk.StateRecorder;
import com.galmedex.print.sdk.observer.PrinterObserver;
import com.galmedex.print.sdk.observer.PrinterObserverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.NetPrinter;

@RunWith(RobolectricTestRunner.class)
public class WiFiPortTest {

    /**
     * DLE EOT 2, 3 and 4: the request the port sends once connected.
     */
    private static final byte[] STATUS_REQUEST = {0x10, 0x04, 0x02, 0x10, 0x04, 0x03, 0x10, 0x04, 0x04};
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    private NetPrinter printer;
    private StateRecorder handler;
    private WiFiPort port;

    @Before
    public void setUp() throws Exception {
        printer = new NetPrinter(0);
        handler = new StateRecorder();
        port = new WiFiPort(HOST, printer.getPort(), handler);
    }

    @After
    public void tearDown() throws Exception {
        port.close();
        printer.close();
        PrinterObserverManager.getInstance().clear();
    }

    @Test
    public void openConnectsAndAsksForPrinterStatus() {
        port.open();
        handler.await(101);
        // Sending is asynchronous, so wait for nine bytes; the equality then shows nothing else
        // was sent before them.
        waitUntil(() -> printer.received().length >= STATUS_REQUEST.length);
        assertArrayEquals(STATUS_REQUEST, printer.received());
    }

    @Test
    public void statusReplySetsPrinterStateAndReachesObservers() {
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        List<String> removed = new CopyOnWriteArrayList<>();
        PrinterObserver removedObserver = (buffer, hex) -> removed.add(hex);
        PrinterObserverManager.getInstance().add((buffer, hex) -> first.add(Arrays.toString(buffer) + hex));
        PrinterObserverManager.getInstance().add((buffer, hex) -> second.add(Arrays.toString(buffer) + hex));
        PrinterObserverManager.getInstance().add(removedObserver);
        PrinterObserverManager.getInstance().remove(removedObserver);

        // DLE EOT 2, 3, 4 are answered in that order; the last two bytes tell the state.
        int[][] cases = {{0x12, 0x12, 107}, {0x12, 0x52, 108}, {0x16, 0x12, 106}};
        // n=2 keeps the default 12, so the reply is 12 c0 c1: for {0x12, 0x52, 108} the bytes are
        // 12 12 52, the hex "121252" and the state 108.
        for (int[] c : cases) {
            printer.setStatus(3, c[0]);
            printer.setStatus(4, c[1]);
            // first is cleared each round and must then hold one entry, so each connection
            // delivers one reply; second keeps them all and only its newest is checked.
            first.clear();
            port.open();
            waitUntil(() -> port.getPrinterState() == c[2]);
            String reply = Arrays.toString(new byte[]{0x12, (byte) c[0], (byte) c[1]})
                    + String.format("12%02X%02X", c[0], c[1]);
            assertEquals(List.of(reply), first);
            assertEquals(reply, second.get(second.size() - 1));
            port.close();
        }
        // An observer removed before any reply gets nothing.
        assertTrue(removed.isEmpty());
    }

    @Test
    public void writeSendsToPrinterAndReadReturnsItsReply() throws Exception {
        port.open();
        handler.await(101);
        // With every status byte at the default 12, the state settles at 107.
        waitUntil(() -> port.getPrinterState() == 107);

        byte[] text = "Hello\n".getBytes("US-ASCII");
        // WiFiPort's write returns 0 on success, unlike USBPort's byte count; failure is -1.
        assertEquals(0, port.write(text));
        // received() holds the nine-byte status request ahead of the text.
        waitUntil(() -> printer.received().length == STATUS_REQUEST.length + text.length);
        assertArrayEquals(text, Arrays.copyOfRange(printer.received(), STATUS_REQUEST.length, printer.received().length));

        // The read loop polls the same stream, so ask until a reply reaches read() first.
        printer.setStatus(1, 0x16);
        byte[] reply = null;
        // DLE EOT 1 is now answered with 16; each write asks once, up to 50 times about 30 ms
        // apart.
        for (int i = 0; i < 50 && reply == null; i++) {
            port.write(new byte[]{0x10, 0x04, 0x01});
            Thread.sleep(30);
            reply = port.read();
        }
        // One status byte a request; a slow reply may come in with the next one.
        assertNotNull(reply);
        byte[] expected = new byte[reply.length];
        // The reply may join several answers, so only its bytes are fixed, not its length.
        Arrays.fill(expected, (byte) 0x16);
        assertArrayEquals(expected, reply);
    }

    @Test
    public void openWhereNothingListensFails() throws Exception {
        int freePort;
        // Binding and then closing a free port leaves an address where nothing listens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        WiFiPort unreachable = new WiFiPort(HOST, freePort, handler);
        unreachable.open();
        handler.await(102);
        assertEquals(102, unreachable.getConnectState());
        // Writing while not connected returns -1.
        assertEquals(-1, unreachable.write(new byte[]{0x1B, 0x40}));

        // A second failed attempt is reported too.
        unreachable.open();
        waitUntil(() -> handler.states.size() == 2);
        assertEquals(List.of(102, 102), handler.states);
    }

    @Test
    public void closeResetsStatesAndServerCountsAsClosed() {
        port.open();
        handler.await(101);
        // isServerClose stays false while connected and turns true after close.
        assertFalse(port.isServerClose());

        port.close();
        handler.await(103);
        assertEquals(103, port.getConnectState());
        // Close also puts the printer state back to 105.
        assertEquals(105, port.getPrinterState());
        assertTrue(port.isServerClose());
    }
}
