/*
 * Checks the saved-server-address history kept by ServerAddrUtil.
 */
package com.dralero.weixun.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The last-five-addresses history: newest first, a known address keeps its place. */
@RunWith(RobolectricTestRunner.class)
public class ServerAddrUtilTest {
    @Test
    public void knownAddressKeepsItsPlace() {
        // After saving :1, :2 and then :1 again, the list stays [:2, :1] instead of moving :1 back
        // to the front.
        ServerAddrUtil.saveToSP("http://127.0.0.1:1/");
        ServerAddrUtil.saveToSP("http://127.0.0.1:2/");
        ServerAddrUtil.saveToSP("http://127.0.0.1:1/");
        assertEquals(Arrays.asList("http://127.0.0.1:2/", "http://127.0.0.1:1/"), ServerAddrUtil.getSPServerAddr());
    }
}
