package jp.co.norvivel.touch.setuplogin.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.norvivel.touch.setuplogin.R;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.util.http.HttpThread;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DataBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContractInquiryLogicTest {

    @Test
    public void if053ContractsBecomeLinGnnCdYarZemiKbnList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        URL url = new URL(activity.getString(R.string.url_member_if053));
        String body = "<result><sttCd>00</sttCd><errCd></errCd><errMsg></errMsg>"
                + "<periodPrdCttBean><aryIdx>0</aryIdx><lin>L1</lin><gnnCd>C1</gnnCd>"
                + "<yar>2026</yar><zemiKbn>CHU_ZEMI</zemiKbn></periodPrdCttBean>"
                + "<periodPrdCttBean><aryIdx>1</aryIdx><lin>L2</lin><gnnCd>K2</gnnCd>"
                + "<yar>2026</yar><zemiKbn>KOU_ZEMI</zemiKbn></periodPrdCttBean></result>";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            DataBoxStandIn sbox = new DataBoxStandIn(new JSONObject(
                    "{appIdentifiers:[], auth_key:'', hb_auth_key:''}"));
            ContractInquiryLogic logic = new ContractInquiryLogic(activity, sbox, null);
            ParameterDto dto = new ParameterDto();

            assertTrue(logic.postRequest(new HttpThread(logic), dto));
            assertTrue(logic.recvResponse(dto));

            List<String> contracts = new ArrayList<>(CommBaseLogic.<List<String>>autoCast(dto.object));
            Collections.sort(contracts);
            assertEquals(Arrays.asList("L1:C1:2026:CHU_ZEMI", "L2:K2:2026:KOU_ZEMI"), contracts);
        } finally {
            server.stop(0);
        }
    }
}
