/*
 * Robolectric tests of the net package: POST requests through HttpRequest and HttpPostTask against
 * a local JDK HttpServer, host resolution by InetThread, TimeUtil's time formats, and
 * DeviceIdStore. Several tests change static state (SdkConfig.timeFormat, SdkConfig.context,
 * DeviceIdStore.deviceId and the ApiClient singleton's fields). The tests that change the time
 * zone, timeFormat or context restore them in finally blocks, so later tests start from the
 * defaults.
 */
package com.veltefen.idocr.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /**
     * Callbacks append to a synchronized list, since they may run on another thread. Only
     * onResponse releases the latch, so a request that ends in onError alone fails the 20-second
     * await.
     */
    private static List<String> post(String url, String body) throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        HttpRequest.getInstance().setUrl(url).setPayload(body).setTag("t1").setCallback(new ResponseCallback() {
            @Override
            public void onResponse(String tag, String reply) {
                events.add(tag + ":" + reply);
                done.countDown();
            }

            @Override
            public void onError(String code) {
                events.add("error:" + code);
            }
        }).send();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return events;
    }

    @Test
    public void postsToTheServerAndReportsRefusal() throws Exception {
        // Port 0 lets the system pick a free port; the URL reads the real one back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String got = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply is the method plus the reversed body, so "abc" comes back as "POST cba",
            // proving both arrived.
            byte[] reply = (exchange.getRequestMethod() + " " + new StringBuilder(got).reverse()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            assertEquals(Collections.singletonList("t1:POST cba"),
                    post("http://127.0.0.1:" + server.getAddress().getPort() + "/echo", "abc"));
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binding a free port and then closing the socket leaves a port that is very likely
        // unused, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        // a failure is reported by onError alone
        List<String> events = new ArrayList<>();
        // post is called directly and events are checked right after it, so the callback has
        // already run by the time post returns.
        new HttpPostTask("http://127.0.0.1:" + closedPort + "/echo", "t1", "abc", new ResponseCallback() {
            @Override
            public void onResponse(String tag, String reply) {
                events.add(tag + ":" + reply);
            }

            @Override
            public void onError(String code) {
                events.add("error:" + code);
            }
        }).post();
        assertEquals(Collections.singletonList("error:-20001"), events);
    }

    @Test
    public void resolvesHostOrReportsError() throws Exception {
        Thread t = new InetThread("localhost");
        t.start();
        // join waits for the lookup, so the static results are set before they are read.
        t.join();
        // localhost may resolve to the IPv4 or the IPv6 loopback address.
        assertTrue(SdkConfig.hostAddress.equals("127.0.0.1") || SdkConfig.hostAddress.equals("0:0:0:0:0:0:0:1"));
        assertTrue(ApiClient.getInstance().hostResolved);

        // The .invalid top-level domain is reserved and never resolves, so the lookup fails with
        // code -13010.
        t = new InetThread("no-such-host.invalid");
        t.start();
        t.join();
        assertFalse(ApiClient.getInstance().hostResolved);
        assertEquals(-13010, ApiClient.getInstance().errorCode);
    }

    @Test
    public void requestTimeInBothFormats() {
        TimeZone saved = TimeZone.getDefault();
        // UTC makes formatDate and the Calendar decoding below independent of the machine's time
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 1709629622015 ms is 2024-03-05 09:07:02 UTC, written as yyyyMMddHHmmss with the
            // milliseconds dropped.
            assertEquals("20240305090702", TimeUtil.formatDate(1709629622015L));

            SdkConfig.timeFormat = 0;
            long before = System.currentTimeMillis();
            String t = TimeUtil.getReqTime();
            // Format 0 is 16 hex digits: 3 for the year (2024 is 7e8), 1 for the month from 1,
            // then 2 each for day, hour, minute and second, and 4 for milliseconds.
            assertTrue(t, t.matches("[0-9a-f]{16}"));
            Calendar c = Calendar.getInstance();
            c.clear();
            // One is subtracted from the month because Calendar months start at 0.
            c.set(Integer.parseInt(t.substring(0, 3), 16), Integer.parseInt(t.substring(3, 4), 16) - 1,
                    Integer.parseInt(t.substring(4, 6), 16), Integer.parseInt(t.substring(6, 8), 16),
                    Integer.parseInt(t.substring(8, 10), 16), Integer.parseInt(t.substring(10, 12), 16));
            c.set(Calendar.MILLISECOND, Integer.parseInt(t.substring(12), 16));
            assertTrue(c.getTimeInMillis() >= before && c.getTimeInMillis() <= System.currentTimeMillis());

            // format 8: seconds since the half-year began, plus one day after its first day
            SdkConfig.timeFormat = 8;
            String s = TimeUtil.getReqTime();
            assertTrue(s, s.matches("[0-9a-f]{6}"));
            Calendar now = Calendar.getInstance();
            Calendar start = Calendar.getInstance();
            start.clear();
            start.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH) < 6 ? 0 : 6, 1);
            // Seconds since Jan 1 or Jul 1, plus 86400 unless today is that first day. The largest
            // value, 184 days plus one day or 15,984,000 s, still fits in six hex digits (at most
            // 16,777,215).
            long expected = (now.getTimeInMillis() - start.getTimeInMillis()) / 1000
                    + (now.get(Calendar.DAY_OF_YEAR) == start.get(Calendar.DAY_OF_YEAR) ? 0 : 86400);
            // Two seconds of slack covers the clock moving on between the two readings.
            assertTrue(Math.abs(expected - Integer.parseInt(s, 16)) <= 2);
        } finally {
            SdkConfig.timeFormat = 0;
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void deviceIdKeptInMemoryAndInPreferences() {
        SdkConfig.context = null;
        // With no context, the id is held only in memory, so clearing deviceId leaves "".
        DeviceIdStore.saveDeviceId("mem-1");
        assertEquals("mem-1", DeviceIdStore.getDeviceId());
        DeviceIdStore.deviceId = null;
        assertEquals("", DeviceIdStore.getDeviceId());

        SdkConfig.context = RuntimeEnvironment.getApplication();
        try {
            // With a context set, the id also reaches preferences, so clearing memory still reads
            // it back.
            DeviceIdStore.setDeviceId("dev-2");
            DeviceIdStore.deviceId = null;
            assertEquals("dev-2", DeviceIdStore.getDeviceId());
        } finally {
            SdkConfig.context = null;
        }
    }
}
