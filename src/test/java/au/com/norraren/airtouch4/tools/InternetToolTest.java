/*
 * Calls InternetTool.getWifiAddresses under Robolectric, with a DHCP record set on the shadow
 * WifiManager. It checks which addresses of the /24 subnet the device search will try.
 */
package au.com.norraren.airtouch4.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.norraren.airtouch4.TestApp;

@RunWith(RobolectricTestRunner.class)
public class InternetToolTest {
    /** The search probes the addresses of the Wi-Fi subnet, but not this phone's own. */
    @Test
    public void wifiAddressesCoverSubnetButSelf() {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        // TestApp.ip turns the dotted text into the int form that the DhcpInfo fields hold.
        dhcp.gateway = TestApp.ip("192.168.1.1");
        dhcp.ipAddress = TestApp.ip("192.168.1.10");
        dhcp.netmask = TestApp.ip("255.255.255.0");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        ArrayList<String> addresses = InternetTool.getWifiAddresses(context);
        // A /24 has 254 host addresses, .1 to .254. Leaving out the phone's own .10 gives 253, so
        // the gateway .1 stays in the list.
        assertEquals(253, addresses.size());
        assertTrue(addresses.contains("192.168.1.2"));
        assertTrue(addresses.contains("192.168.1.254"));
        assertFalse(addresses.contains("192.168.1.10"));
    }
}
