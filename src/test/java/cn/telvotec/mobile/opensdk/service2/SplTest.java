/*
 * Robolectric tests of how the SDK fetches, caches and filters the engine list and how it talks to
 * the SPL server about carrier labels and statistics, plus service linking and network checks.
 * Each test starts from a reset host app whose stub HTTP server answers these requests. Caching is
 * observed through the keys SP_SPL_DATA, SP_SAVED_TIME and SP_EXPIRED_TIME in the shared
 * LocalDataStore. The tests write those keys directly to force a state, such as an expired cache.
 * Request counts on the stub server show when the SDK went to the network and when it used its
 * cache.
 */
package cn.telvotec.mobile.opensdk.service2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import cn.telvotec.mobile.opensdk.authapi.GuiEnvTypeSelectPolicy;
import cn.telvotec.mobile.opensdk.authapi.ReqParams;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAuthEngine;
import cn.telvotec.mobile.opensdk.authapi.TeIDTypeSelectPolicy;
import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;
import cn.telvotec.mobile.opensdk.engine.lookup.EngineInfo;
import cn.telvotec.mobile.opensdk.engine.lookup.SplUpdater;
import cn.telvotec.mobile.opensdk.host.HostApp;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.carrier.CarrierEidService;
import stub.server.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class SplTest {
    /**
     * The preference store the SDK keeps its SPL cache in; tests read and write its keys directly
     * to set up and check the cache.
     */
    private LocalDataStore store;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the store is fetched, so the store belongs to the freshly reset host
        // app.
        HostApp.reset();
        store = LocalDataStore.getInstance(HostApp.app());
    }

    /**
     * Polls every 100 ms until the cached list no longer starts with "old" or the deadline passes.
     * It then returns whatever is cached, so a timeout shows up as a failed assertion on the old
     * value rather than as an exception.
     */
    private String waitForCache(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (store.getString("SP_SPL_DATA", "").startsWith("old") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return store.getString("SP_SPL_DATA", "");
    }

    @Test
    public void backgroundRefreshCachesTheListAndRetriesWhileTheServerIsDown() throws Exception {
        // The seed starts with "old" so waitForCache can tell when a refresh has replaced it.
        store.putString("SP_SPL_DATA", "old list");
        StubHttpServer down = HostApp.servers();
        // With the server stopped, the updater's first fetch fails.
        down.stop();
        try {
            new SplUpdater(HostApp.app()).startSplUpdate();
            Thread.sleep(2000);
            // After two seconds with the server down, the seeded list is still cached: a failed
            // fetch leaves the cache alone.
            assertEquals("old list", store.getString("SP_SPL_DATA", ""));
        } finally {
            // Restarting in finally keeps the servers up for the rest of the test even if the
            // assertion above fails.
            HostApp.restartServers();
        }
        // Taken after the restart, so a saved time at or after it proves the list came from a
        // retry against the restarted server.
        long before = System.currentTimeMillis();
        String list = waitForCache(8000);
        assertEquals("1", new JSONObject(list).getString("version"));
        assertTrue(Long.parseLong(store.getString("SP_SAVED_TIME", "0")) >= before);
        // The statistics upload reports the version code of the list just cached.
        assertTrue(HostApp.servers().getLastStatistics().contains("\"version_code\":\"1\""));
    }

    @Test
    public void handleSplListsThisDevicesEnginesAndFetchesOnlyWhenExpired() throws Exception {
        StubHttpServer server = HostApp.servers();
        int requests = server.getSplRequests();
        SplManager spl = SplManager.getInstance(HostApp.app());

        ArrayList<EngineInfo> all = spl.handleSpl("robolectric", "all", false);
        // Sorts in place: the device maker's package first, then the carrier's, then the SIM eID
        // package.
        EidServiceManager.sortByPriority(all);
        assertEquals(3, all.size());
        String[] order = {HostApp.DEVICE_PKG, HostApp.CARRIER_PKG, HostApp.SIMEID_PKG};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], all.get(i).getPkgName());
        }
        // The first call, made with nothing cached, caused exactly one SPL request.
        assertEquals(requests + 1, server.getSplRequests());
        // The server's expiry is stored as sent. The back-dating below treats it as seconds by
        // subtracting 86400 * 1000 ms.
        assertEquals("86400", store.getString("SP_EXPIRED_TIME", ""));

        ArrayList<EngineInfo> simeid = spl.handleSpl("robolectric", "simeid", false);
        assertEquals(1, simeid.size());
        assertEquals(HostApp.SIMEID_PKG, simeid.get(0).getPkgName());
        assertEquals(1, spl.handleSpl("robolectric", "ese", true).size());
        // The filtered calls, "simeid" and "ese", were answered from the cache: the request count
        // is unchanged.
        assertEquals(requests + 1, server.getSplRequests());

        // Moving the saved time back by one full expiry period makes the cache count as expired,
        // so the next call fetches again.
        store.putString("SP_SAVED_TIME", String.valueOf(System.currentTimeMillis() - 86400 * 1000L));
        spl.handleSpl("robolectric", "all", false);
        assertEquals(requests + 2, server.getSplRequests());
    }

    @Test
    public void carrierLabelRoundTripsThroughTheServer() throws Exception {
        HostApp.servers();
        ServiceLinker linker = ServiceLinker.getInstance(HostApp.app());
        TeID_RespParams built = linker.buildCarrierLabel("1020A0B004050607");
        // The response's more text is the assertion message, so a failure shows what the server
        // returned.
        assertTrue(built.more, built.isOK);
        String label = new JSONObject(built.more).getString("carrier_label");
        // Decrypting the label just built gives back the same carrier id, which proves the server
        // round trip.
        TeID_RespParams decrypted = linker.decryptCarrierLabel(label);
        assertTrue(decrypted.isOK);
        assertEquals("1020A0B004050607", new JSONObject(decrypted.more).getString("carrier_id"));

        // A string that buildCarrierLabel did not produce is refused with result "01" and a
        // result_detail.
        TeID_RespParams refused = linker.decryptCarrierLabel("bm90IGEgbGFiZWw=");
        assertFalse(refused.isOK);
        assertEquals("01", new JSONObject(refused.more).getString("result"));
        assertTrue(new JSONObject(refused.more).has("result_detail"));
    }

    @Test
    public void statisticsCarryTheLastAuthenticationHit() throws Exception {
        StubHttpServer server = HostApp.servers();
        HostApp.installCarriers(new CarrierEidService("Device", true), new CarrierEidService("Carrier", true));
        TeIDAuthEngine auth = TeIDAuthEngine.eID_GetInstance(HostApp.app());
        // A successful request packet with ESE type and TEE GUI (return 0) leaves a hit for doSpl
        // to report.
        assertEquals(0, auth.eID_BuildReqPacket(new ReqParams("sid", false, TeIDTypeSelectPolicy.TYPE_ESE,
                GuiEnvTypeSelectPolicy.TYPE_TEE), new StringResult()));

        assertTrue(SplManager.getInstance(HostApp.app()).doSpl());
        JSONObject statistics = new JSONObject(server.getLastStatistics());
        // The hit is the device maker's package, tried first, and its abilities tag is the
        // digital-ID-and-eID index.
        assertEquals(HostApp.DEVICE_PKG, statistics.getString("hit_pkg_name"));
        assertEquals(String.valueOf(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID.getIndex()),
                statistics.getString("hit_eid_abilitiesTag"));
    }

    @Test
    public void aSearchThatFindsNoEidReportsNoHit() throws Exception {
        HostApp.servers();
        HostApp.installCarriers(new CarrierEidService("Device", true), new CarrierEidService("Carrier", true));
        EidServiceManager manager = EidServiceManager.getInstance(HostApp.app());
        assertTrue(manager.checkService("robolectric", "sid", "ese", false, "auth", false));
        assertTrue(manager.isEidHit());
        // Unlinking lets the next check bind the newly installed services without eID.
        manager.unlinkEidService();
        HostApp.installCarriers(new CarrierEidService("Device", false), new CarrierEidService("Carrier", false));
        // Only the hit flag is checked here; the return value of this second search is not
        // asserted.
        manager.checkService("robolectric", "sid", "ese", false, "auth", false);
        assertFalse(manager.isEidHit());
    }

    @Test
    public void aLinkWrapsTheServiceBoundAfterOneThatFailed() throws Exception {
        HostApp.servers();
        // the device maker's sign service, tried first, has no eID; the carrier's engine has one
        HostApp.installCarrier(HostApp.DEVICE_PKG, HostApp.SIGN_CLASS, new CarrierEidService.Sign(new CarrierEidService("Device", false)));
        HostApp.installCarrier(HostApp.CARRIER_PKG, HostApp.ENGINE_CLASS, new CarrierEidService.Engine(new CarrierEidService("Carrier", true)));
        ServiceLinker linker = ServiceLinker.getInstance(HostApp.app());
        // prepare comes before connect. isEidState then shows the link ended on the carrier engine
        // after the sign service without eID.
        linker.prepare("sid", false);
        linker.connect("ese", "auth");
        assertTrue(linker.isEidState());
    }

    @Test
    public void networkChecksFollowTheActiveNetwork() {
        ServiceLinker linker = ServiceLinker.getInstance(HostApp.app());
        EidServiceManager manager = EidServiceManager.getInstance(HostApp.app());
        // Robolectric's default active network counts as available.
        assertTrue(linker.isNetworkAvailable());
        // With no active network info, all four checks must be false; the || chain fails if any
        // one of them is true.
        shadowOf(HostApp.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(linker.isNetworkAvailable() || linker.isNetworkReachable() || manager.isNetworkReady()
                || manager.isSecureNetworkReady());
    }
}
