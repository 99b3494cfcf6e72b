/*
 * Robolectric tests of UriHelper's static state. init reads the platform, version, app id and
 * debug flag from manifest meta-data and picks the base URL, and setIsDebug overrides the
 * manifest. checkHost probes the debug hosts through HostCheckTool, adopts the first that answers
 * and replays its last result for five minutes. A local HttpServer plays the monitor endpoint, and
 * reflection resets the static fields before each test.
 */
package io.fennemex.oversea.datacoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import io.fennemex.oversea.datacoll.data.UriHelper;
import io.fennemex.oversea.datacoll.util.HostCheckTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UriHelperTest {
    /**
     * Expected base URLs; checkHost index 0 maps to DEBUG_0 and index 1 to DEBUG_1.
     */
    private static final String DEBUG_0 = "http://datacoll-test.example:8090/overseadata/";
    private static final String DEBUG_1 = "http://datacoll-test-ov.example:8090/overseadata/";
    private static final String PRODUCTION_0 = "https://datacoll-ov.example/";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Hosts whose probe returns the expected text. Others still get status 200 with a different
     * body, so a host is judged by its body.
     */
    private final Set<String> answering = new HashSet<>();
    /**
     * Counts every request the server receives, to show a cached check makes none.
     */
    private final AtomicInteger probes = new AtomicInteger();
    private HttpServer server;

    /** UriHelper's state is per process: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        set("explicitDebugMode", false);
        set("last_check_host_time", 0L);
        set("hostResult", null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = UriHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** The debug hosts resolve to the loopback (src/test/resources/hosts); this answers for those in answering. */
    private void startMonitor() throws Exception {
        // Port 8090 is the one the debug URLs name.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8090), 0);
        server.createContext("/overseadata/connectMonitor", exchange -> {
            probes.incrementAndGet();
            // The Host header carries name and port; only the name is compared.
            String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
            byte[] body = (answering.contains(host) ? "EVERYTHING_IS_OK" : "DOWN").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private Object[] check() throws Exception {
        // The "pending" marker tells a callback that has not run apart from one that delivered
        // null.
        Object[] result = {"pending"};
        UriHelper.checkHost(context, r -> result[0] = r);
        // Waits up to 400 × 25 ms = 10 s, idling the main looper each turn so the result
        // HostCheckTool posts there is delivered.
        for (int i = 0; i < 400 && "pending".equals(result[0]); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return result;
    }

    @Test
    public void initReadsManifestAndSetIsDebugOverrides() {
        UriHelper.init(context);
        assertEquals("1", UriHelper.getCommonHeader().get("PF"));
        assertEquals("1.2", UriHelper.getCommonHeader().get("VER"));
        assertEquals("yueyou", UriHelper.getCommonHeader().get("APPID"));
        assertEquals(PRODUCTION_0, UriHelper.BASE_URL);
        // An empty log for the tag shows the boolean meta-data was read without error.
        assertTrue("the manifest's boolean flag is read", ShadowLog.getLogsForTag("UriHelper").isEmpty());

        // Sets the manifest debug flag to true at run time; the next init must switch to the first
        // debug host.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putBoolean("fennemex_datacoll_debug", true);
        UriHelper.init(context);
        assertEquals(DEBUG_0, UriHelper.BASE_URL);

        // The explicit setting wins over the manifest's true.
        UriHelper.setIsDebug(false);
        UriHelper.init(context);
        assertEquals(PRODUCTION_0, UriHelper.BASE_URL);
    }

    @Test
    public void checkHostPicksFirstAnsweringHostAndCaches() throws Exception {
        startMonitor();
        UriHelper.setIsDebug(true);

        answering.add("datacoll-test.example");
        answering.add("datacoll-test-ov.example");
        // Both hosts answer, so the first in order wins.
        assertEquals(0, ((HostCheckTool.CheckResult) check()[0]).getIndex());
        assertEquals(DEBUG_0, UriHelper.BASE_URL);

        set("last_check_host_time", 0L); // five minutes have passed
        answering.remove("datacoll-test.example");
        // Only the second host answers now: the index is 1, and BASE_URL follows it.
        assertEquals(1, ((HostCheckTool.CheckResult) check()[0]).getIndex());
        assertEquals(DEBUG_1, UriHelper.BASE_URL);

        set("last_check_host_time", 0L); // five minutes have passed
        answering.clear();
        // When no host answers, the result is null and BASE_URL keeps the last good host.
        assertNull(check()[0]);
        assertEquals(DEBUG_1, UriHelper.BASE_URL);

        int probed = probes.get();
        answering.add("datacoll-test.example");
        // The host answers again, yet within the window no probe is made and the stored null comes
        // back.
        assertNull("within five minutes the last result is replayed", check()[0]);
        assertEquals(probed, probes.get());
    }

    @Test
    public void apiEndpointsFollowBaseUrl() {
        UriHelper.setIsDebug(true);
        // Endpoints are the base URL plus a path, and the init API sends no params.
        assertEquals(DEBUG_0 + "addAppLog", UriHelper.getAppLogApi().url);
        assertEquals(DEBUG_0 + "initLogConf", UriHelper.getInitApi().url);
        assertTrue(UriHelper.getInitApi().params.isEmpty());
    }
}
