/*
 * Starts a local HTTP server at the port and paths of the app's IF-053 and IF-051 URLs and answers
 * each with XML that the test sets per case. It then runs ContractInquiryLogic with postRequest
 * and recvResponse, and checks the list of "lin:gnnCd:yar:zemiKbn" strings that it leaves in the
 * dto. The reply and status fields are read when each request arrives, so a test can change them
 * between inquiries. The last test calls the IF-053 parser directly, first with the default build
 * model and then with the CT2S model.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.norvivel.touch.setuplogin.R;
import jp.co.norvivel.touch.setuplogin.dto.ContractDto;
import jp.co.norvivel.touch.setuplogin.dto.ParameterDto;
import jp.co.norvivel.touch.util.http.HttpThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import standin.DataBoxStandIn;

/** The contract inquiry against a member site in the test that answers what each case gives. */
@RunWith(RobolectricTestRunner.class)
public class ContractInquiryLogicTest {

    private Activity activity;
    private HttpServer server;
    /**
     * Read by the handler at request time, so reassigning it before the next inquire() changes
     * what that inquiry receives.
     */
    private String if053Reply;
    private String if051Reply;
    /**
     * Stays 200 unless a test sets 403 to make IF-051 refuse.
     */
    private int if051Status = 200;

    @Before
    public void startMemberSite() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        URL if053 = new URL(activity.getString(R.string.url_member_if053));
        // The server listens only on IF-053's port, so IF-051 is answered here only if its URL
        // names the same port.
        server = HttpServer.create(new InetSocketAddress("localhost", if053.getPort()), 0);
        server.createContext(if053.getPath(), exchange -> answer(exchange, 200, if053Reply));
        server.createContext(new URL(activity.getString(R.string.url_member_if051)).getPath(),
                exchange -> answer(exchange, if051Status, if051Reply));
        server.start();
    }

    @After
    public void stopMemberSite() {
        // A delay of 0 closes at once, without waiting for exchanges still open.
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // An empty reply gives length 0, which HttpServer sends as a chunked body with nothing in
        // it.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Beans of "lin:gnnCd:yar:zemiKbn" for IF-053, or of "lin:gnnCd:yar" for IF-051. */
    private static String reply(String... contracts) {
        StringBuilder xml = new StringBuilder("<result><sttCd>00</sttCd><errCd></errCd><errMsg></errMsg>");
        for (int i = 0; i < contracts.length; i++) {
            String[] field = contracts[i].split(":");
            // Each bean opens with a line break after its start tag, which some cases strip. For
            // example, reply("L1:Y3:2027") gives one bean with aryIdx 0, lin L1, gnnCd Y3, yar
            // 2027 and no zemiKbn.
            xml.append("<periodPrdCttBean>\n<aryIdx>").append(i).append("</aryIdx><lin>").append(field[0])
                    .append("</lin><gnnCd>").append(field[1]).append("</gnnCd><yar>").append(field[2]).append("</yar>");
            if (field.length > 3) {
                xml.append("<zemiKbn>").append(field[3]).append("</zemiKbn>");
            }
            xml.append("</periodPrdCttBean>");
        }
        return xml.append("</result>").toString();
    }

    private List<String> inquire() throws Exception {
        // No app identifiers and empty keys are enough, because only the member-site calls are
        // made.
        DataBoxStandIn sbox = new DataBoxStandIn(new JSONObject("{appIdentifiers:[], auth_key:'', hb_auth_key:''}"));
        ContractInquiryLogic logic = new ContractInquiryLogic(activity, sbox, null);
        ParameterDto dto = new ParameterDto();
        assertTrue(logic.postRequest(new HttpThread(logic), dto));
        assertTrue(logic.recvResponse(dto));
        // The dto's object holds the contract list as a List of strings.
        return CommBaseLogic.autoCast(dto.object);
    }

    @Test
    public void if053ContractsBecomeLinGnnCdYarZemiKbnList() throws Exception {
        if053Reply = reply("L1:C1:2026:CHU_ZEMI", "L2:K2:2026:KOU_ZEMI");

        List<String> contracts = new ArrayList<>(inquire());
        // Sorted so that the check does not depend on the order in which the logic lists
        // contracts.
        Collections.sort(contracts);
        assertEquals(asList("L1:C1:2026:CHU_ZEMI", "L2:K2:2026:KOU_ZEMI"), contracts);
    }

    @Test
    public void shoZemiIsTakenFromIf051KeepingIf053GradeOnlyForAYGrade() throws Exception {
        if053Reply = reply("L1:E3:2026:SHO_ZEMI", "L2:J1:2026:CHU_ZEMI");
        if051Reply = reply("L1:Y3:2027");
        // L1 keeps gnnCd E3 from IF-053 because IF-051's grade Y3 starts with Y, but takes yar
        // 2027 from IF-051. L2, which is not SHO_ZEMI, stays as IF-053 gave it.
        assertEquals(asList("L1:E3:2027:SHO_ZEMI", "L2:J1:2026:CHU_ZEMI"), inquire());

        if051Reply = reply("L1:E4:2027");
        // An E grade from IF-051 replaces the IF-053 one, so both gnnCd E4 and yar 2027 come from
        // IF-051.
        assertEquals(asList("L1:E4:2027:SHO_ZEMI", "L2:J1:2026:CHU_ZEMI"), inquire());
    }

    @Test
    public void beansAreReadWhateverTheirIndicesAndSpacing() throws Exception {
        // The only bean has aryIdx 1 instead of 0.
        if053Reply = reply("L2:J1:2026:CHU_ZEMI").replace("<aryIdx>0<", "<aryIdx>1<");
        assertEquals(asList("L2:J1:2026:CHU_ZEMI"), inquire());

        if053Reply = reply("L1:E3:2026:SHO_ZEMI");
        // An IF-051 bean with no line break after its start tag.
        if051Reply = reply("L1:E4:2027").replace("<periodPrdCttBean>\n", "<periodPrdCttBean>");
        assertEquals(asList("L1:E4:2027:SHO_ZEMI"), inquire());

        if051Reply = reply("L1:E4:2027").replace("<aryIdx>0<", "<aryIdx>1<");
        assertEquals(asList("L1:E4:2027:SHO_ZEMI"), inquire());
    }

    @Test
    public void if051ForbiddenMeansNoShoZemiContract() throws Exception {
        if053Reply = reply("L1:E3:2026:SHO_ZEMI", "L2:J1:2026:CHU_ZEMI");
        if051Status = 403;
        // The inquiry is still expected to succeed, dropping only the SHO_ZEMI contract L1.
        if051Reply = "";

        assertEquals(asList("L2:J1:2026:CHU_ZEMI"), inquire());
    }

    @Test
    public void keizokuCountsAsShoZemiAndCt2sDropsShoAndPreSho() throws Exception {
        String xml = reply("L1:E3:2026:PRE_CHU_ZEMI_KEIZOKU", "L2:E1:2026:PRE_SHO_ZEMI", "L3:J1:2026:CHU_ZEMI");
        ContractInquiryIF053Logic if053 = new ContractInquiryIF053Logic(activity, null, null);
        Map<String, ContractDto> contracts = if053.parseMemberSiteShippedInfoResponse(xml);
        // PRE_CHU_ZEMI_KEIZOKU is expected to be read as SHO_ZEMI, and all three contracts are
        // kept.
        assertEquals("SHO_ZEMI", contracts.get("L1").zemiKbn);
        assertEquals(3, contracts.size());

        ShadowBuild.setModel(CommBaseLogic.BUILD_MODEL_CT2S);
        // Under CT2S, the KEIZOKU contract (now SHO_ZEMI) and the PRE_SHO_ZEMI one are dropped,
        // leaving only the CHU_ZEMI line L3.
        assertEquals(asList("L3"), new ArrayList<>(if053.parseMemberSiteShippedInfoResponse(xml).keySet()));
    }
}
