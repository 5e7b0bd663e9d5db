/*
 * Starts one server for the whole class on an ephemeral port, with 2 s reader idle and 1 s writer
 * idle, and captures stdout. Each test opens a raw socket and polls the captured output for text
 * the handler prints. The buffer is shared across tests and is cleared before each one.
 */
package cos.spaceplan.connect.network.device;

import cos.spaceplan.connect.network.domain.NettyChannelMap;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import static org.junit.Assert.*;

public class DeviceLongConnectNettyServerTest {

    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Replaces System.out for the rest of the JVM run, with autoflush on so prints reach the
        // buffer at once.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        port = ((InetSocketAddress) new DeviceLongConnectNettyServer(2, 1).bind(0).localAddress()).getPort();
    }

    @Before
    public void clear() {
        out.reset();
    }

    private static String await(String text) throws Exception {
        // Polls up to 50 times at 100 ms, about 5 s, then fails with the captured output as the
        // message.
        for (int i = 0; i < 50 && !out.toString("UTF-8").contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains(text));
        return out.toString("UTF-8");
    }

    @Test
    public void connectAddsAndCloseRemovesChannel() throws Exception {
        Socket device = new Socket("127.0.0.1", port);
        String address = device.getLocalSocketAddress().toString();
        await("-----" + address + "----connet ok----");
        assertNotNull(NettyChannelMap.get(address));
        device.close();
        await("-----" + address + "----connet close----");
        assertNull(NettyChannelMap.get(address));
    }

    @Test
    public void printsEachByte() throws Exception {
        try (Socket device = new Socket("127.0.0.1", port)) {
            device.getOutputStream().write(new byte[] {7, -2});
            // Waiting for the last byte's line first means the whole message is printed. The regex
            // then checks the timestamp format, length 2, and byte 0 = 7.
            assertTrue(await("----msg:1：-2").matches("(?s).*Time:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d----device address："
                    + device.getLocalSocketAddress() + "----msg lenght：2\\s.*----msg:0：7\\s.*"));
        }
    }

    @Test
    public void silentDeviceGetsHeartbeatThenIsClosed() throws Exception {
        try (Socket device = new Socket("127.0.0.1", port)) {
            await("send-heartbeat");
            // read returns -1 once the server closes. With 1 s writer idle and 2 s reader idle,
            // the heartbeat is expected before the close.
            assertEquals(-1, device.getInputStream().read());
            await("userEventTriggered");
        }
    }

    @Test
    public void resetClosesConnection() throws Exception {
        Socket device = new Socket("127.0.0.1", port);
        // A linger time of 0 makes close send a reset, so the server sees an exception rather than
        // an orderly end of stream.
        device.setSoLinger(true, 0);
        device.close();
        await(" Close the connection when an exception is raised.");
        await("connet close");
    }
}
