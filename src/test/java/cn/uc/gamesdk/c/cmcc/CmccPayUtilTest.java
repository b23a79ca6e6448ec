package cn.uc.gamesdk.c.cmcc;

import static org.junit.Assert.assertEquals;

import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.entity.CmccAuthInfo;
import cn.uc.gamesdk.store.ChannelStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Carrier billing through its HTTP helper. Without the SDK server nothing is authorised; the carrier's pay channel
 * config is fetched with the authorised user agent, asked again (at most three times in all) until the carrier answers
 * 200, and kept.
 */
@RunWith(RobolectricTestRunner.class)
public class CmccPayUtilTest {
    private HttpServer carrier;

    @After
    public void tearDown() {
        if (carrier != null) {
            carrier.stop(0);
        }
        ChannelStore.saveCmccConfig(null);
    }

    @Test
    public void noAuthorisationWithoutTheSdkServerAndTheChannelConfigIsFetchedWithRetries() throws Exception {
        GameConfig.context = RuntimeEnvironment.getApplication();
        final List<String> agents = new ArrayList<String>();
        carrier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        carrier.createContext("/cfg", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
                byte[] body = (agents.size() < 3 ? "busy" : "{\"result\":\"0\",\"payChannel\":\"ch-1\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(agents.size() < 3 ? 503 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        carrier.start();

        CmccPayUtil pay = new CmccPayUtil();
        assertEquals(0, pay.checkCachedAuth());   // nothing cached on this device
        assertEquals(1, pay.queryAuthInfo());     // the SDK server cannot be reached: no authorisation

        CmccAuthInfo auth = new CmccAuthInfo();   // what an SDK server's authorisation answer would hold
        auth.setDownUrl("http://127.0.0.1:" + carrier.getAddress().getPort() + "/cfg");
        auth.setUa("kul-ua");
        auth.setLoginUrl("http://login.invalid/");
        pay.setAuthInfo(auth);
        assertEquals(-1, pay.fetchPayConfig());

        assertEquals("[kul-ua, kul-ua, kul-ua]", agents.toString());
        assertEquals("ch-1", ChannelStore.getCmccConfig());
        assertEquals("http://login.invalid/", pay.getPayConfig().getLoginUrl());
    }
}
