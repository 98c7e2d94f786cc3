/*
 * Drives the native Dexcore API from JUnit, covering value classes, the Go runtime version, TCP
 * pings with a socket protector, a tunnel fed through a Unix socket pair, and HTTP probes through
 * configured outbounds. The asset directory and protector are global, so the ping test clears its
 * protector when done.
 */
package xyz.privotra.dexcore;

import static org.junit.Assert.*;
import static xyz.privotra.dexcore.Dexcore.*;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.nio.file.*;
import org.junit.Test;

public class DexcoreTest {
    static String conf(int port) {
        // Swaps single quotes for double, so port 8080 yields outbound d as direct and p as an
        // HTTP proxy at localhost:8080, logging to file log.
        return ("{'log':{'output':'log'},'inbounds':[{'tag':'tun-in'}],'outbounds':[{'type':'direct','tag':'d'},"
            + "{'type':'http','tag':'p','server':'localhost','server_port':" + port + "}]}").replace('\'', '"');
    }

    @Test public void dataClassesCompareNativeFields() {
        ProbeResult a = new ProbeResult(), b = new ProbeResult();
        assertEquals(a, b);
        b.setMs(7);
        assertNotEquals(a, b);
        assertEquals("ProbeResult{OK:false,TTFBMs:0,Ms:7,Bytes:0,Error:,}", b.toString());
    }

    @Test public void versionNamesGo() {
        assertTrue(version().contains("go1."));
    }

    @Test public void pingTCPAsksTheProtector() throws Exception {
        var fds = new java.util.ArrayList<Long>();
        // ArrayList.add always returns true, so this protector records every descriptor and
        // approves it.
        setProtector(fds::add);
        try (ServerSocket s = new ServerSocket(0)) {
            // A descriptor above 2 shows a real socket, not a standard stream, was passed.
            assertTrue(pingTCP("localhost", s.getLocalPort(), 900).getOK() && fds.get(0) > 2);
            assertFalse(pingTCP("", s.getLocalPort(), 900).getOK());
        }
        assertTrue(pingTCP("localhost", 0, 900).getError().contains("refused"));
        setProtector(fd -> false);
        assertTrue(pingTCP("localhost", 0, 900).getError().contains("protect"));
        setProtector(null);
    }

    @Test(timeout = 9000) public void tunnelRelaysOverUdp() throws Exception {
        Path dir = Files.createTempDirectory("dexcore");
        setAssetDir(dir.toString());
        DatagramSocket udp = new DatagramSocket(0);
        ServerSocketChannel srv = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            .bind(UnixDomainSocketAddress.of(dir.resolve("tun")));
        SocketChannel app = SocketChannel.open(srv.getLocalAddress()), tun = srv.accept();
        // The raw descriptor comes from the JDK channel's private fdVal field.
        Field fd = tun.getClass().getDeclaredField("fdVal");
        fd.setAccessible(true);
        start(conf(udp.getLocalPort()), fd.getInt(tun));
        // Relaying below must keep working after the Java side closes its end.
        tun.close();
        app.write(ByteBuffer.wrap("hello".getBytes()));
        DatagramPacket p = new DatagramPacket(new byte[9], 9);
        udp.receive(p);
        // Echoing only three bytes back makes the counts differ: Up 5, Down 3.
        p.setLength(3);
        udp.send(p);
        ByteBuffer b = ByteBuffer.allocate(3);
        while (b.hasRemaining()) app.read(b);
        assertEquals("hel", new String(b.array()));
        assertEquals("Traffic{Up:5,Down:3,}", stats().toString());
        stop();
        assertEquals(new Traffic(), stats());
        // The renamed inbound makes start fail, and the log must end with that error after the
        // earlier traffic summary.
        start(conf(1).replace("tun-in", "x"), 0);
        assertTrue(Files.readString(dir.resolve("log")).matches("(?s).*up 5, down 3.*no inbound tagged tun-in\n"));
    }

    @Test public void probeThroughOutbounds() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(0), 0);
        http.createContext("/", x -> { x.sendResponseHeaders(200, 100); x.getResponseBody().write(new byte[100]); x.close(); });
        http.start();
        int port = http.getAddress().getPort();
        ProbeResult r = probe(conf(port), "d", "http://localhost:" + port, 2000, 40);
        // The last argument caps the body read, so 40 of the server's 100 bytes.
        assertTrue(r.getOK() && r.getBytes() == 40 && r.getTTFBMs() <= r.getMs());
        // Through the proxy the request still reaches this server, and 999 exceeds the 100-byte
        // body.
        assertEquals(100, probe(conf(port), "p", "http://localhost:0", 2000, 999).getBytes());
        assertEquals("no outbound tagged x", probe(conf(port), "x", "", 2000, 9).getError());
        http.stop(0);
    }
}
