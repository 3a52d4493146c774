/*
 * Checks CommBaseLogic helpers through a GetCdnRootUrLogic instance, using values written straight
 * into the data box.
 */
package jp.co.norvivel.touch.setuplogin.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CommBaseLogicTest extends StandInTestBase {

    private CommBaseLogic logic() {
        return new GetCdnRootUrLogic(activity, sbox, this);
    }

    @Test
    public void storedCookieIsSentAsNameValueUnlessExpired() throws Exception {
        // Only the name=value part of the stored cookie is sent, ending in a semicolon; with
        // Max-Age=0 the cookie counts as expired and null is returned.
        sbox.setStringValue("cookie", "cdn_auth=abc; Path=/");
        assertEquals("cdn_auth=abc;", logic().getCookieFromLocal(sbox));

        sbox.setStringValue("cookie", "cdn_auth=abc; Max-Age=0");
        assertNull(logic().getCookieFromLocal(sbox));
    }

    @Test
    public void cdnUrlJoinsRootAndPathWithOneSlash() throws Exception {
        // Root and path are joined with one slash whether the root ends in one or the path starts
        // with one; a null path gives the root alone, and an empty root gives null.
        sbox.setStringValue("cdn_root_url", "http://cdn.test/root/");
        assertEquals("http://cdn.test/root/a/b.apk", logic().getCdnUrl(sbox, "/a/b.apk").toString());
        assertEquals("http://cdn.test/root/", logic().getCdnUrl(sbox, null).toString());

        sbox.setStringValue("cdn_root_url", "http://cdn.test/root");
        assertEquals("http://cdn.test/root/a/b.apk", logic().getCdnUrl(sbox, "a/b.apk").toString());

        sbox.setStringValue("cdn_root_url", "");
        assertNull(logic().getCdnUrl(sbox, "a/b.apk"));
    }

    @Test
    public void sessionKeyAndHeaderNameComeFromTheSameEntry() throws Exception {
        // For true, the expected i3 shows that the entry without a name and the one whose secure
        // is TRUE are passed over; for false, i1 is the match. In both cases the key and the
        // header name come from the same entry.
        sbox.setArrayValues("session", "[{id:'i0',secure:'true'},"
                + "{id:'i1',name:'n1',secure:'false'},{id:'i2',name:'n2',secure:'TRUE'},"
                + "{id:'i3',name:'n3',secure:'true'},{id:'i4',name:'n4',secure:'true'}]");

        assertEquals("i3", logic().getSessionKey(sbox, true));
        assertEquals("n3", logic().getSessionHeaderName(sbox, true));
        assertEquals("i1", logic().getSessionKey(sbox, false));
        assertEquals("n1", logic().getSessionHeaderName(sbox, false));
    }

    @Test
    public void progressIsLinearAndStaysAtInitWithoutBase() {
        // The expected 30 equals 10 + (90 - 10) × 1 / 4; with 0 as the third argument the result
        // stays at 10.
        assertEquals(30, CommBaseLogic.calcProgress(10, 90, 4, 1));
        assertEquals(10, CommBaseLogic.calcProgress(10, 90, 0, 3));
    }
}
