package au.com.norraren.airtouch4.tools;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tools of wifi and IP address
 */
public class InternetTool {


    /**
     * Get Local Host IP Address
     *
     * @return IP address, or empty string if none found
     */
    public static String getIPAddress() {
        // Returns the first non-loopback address with no ':', which is the first IPv4 address.
        // IPv6 addresses are passed over.
        String ipAddr = "";

        try {
            ArrayList<NetworkInterface> networklist = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nlist : networklist) {
                for (InetAddress inetAddress : Collections.list(nlist.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress()) { // ignore loop-back address
                        ipAddr = inetAddress.getHostAddress().toUpperCase();
                        // ignore IPV6
                        if (ipAddr.indexOf(":") < 0) {
                            return ipAddr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Check WIFI Connected or Not
     *
     * @param context the context
     * @return True:Connected  False:Connect Gone
     */
    public static boolean isWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return false;
        }

        // A network ID of -1 means Wi-Fi is on but not joined to any network.
        if (wifiManager.getConnectionInfo().getNetworkId() == -1) {
            return false;
        }

        wifiManager.getDhcpInfo();

        return true;
    }

    /**
     * Search Other Devices Depend on Wifi DHCP
     *
     * @param context the context
     * @return List of candidate IP addresses
     */
    public static ArrayList<String> getWifiAddresses(Context context) {

        ArrayList<String> addressArray = new ArrayList<String>();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return addressArray;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        int gatewayPrefix = (dhcpInfo.gateway & 0xFFFFFF);
        short sbIpPrefix1 = (short) ((gatewayPrefix) & 0xFF);
        short sbIpPrefix2 = (short) ((gatewayPrefix >> 8) & 0xFF);
        short sbIpPrefix3 = (short) ((gatewayPrefix >> 16) & 0xFF);

        //Prepare the Prefix of Local Ip
        String strIpPrefix = sbIpPrefix1 + "." + sbIpPrefix2 + "." + sbIpPrefix3 + ".";
        // startIp is the gateway's last octet. Scanning starts after it.
        int startIp = (dhcpInfo.gateway >> 24) & 0XFF;
        // The top byte of netmask is the mask's last octet. E.g. a /24 mask gives 0, so endIp = 1
        // + 255 = 256, and the loop covers .2 to .255.
        int endIp = startIp + (0xFF - ((dhcpInfo.netmask >> 24) & 0XFF));

        addIpList(addressArray, strIpPrefix, startIp + 1, endIp, gatewayPrefix, dhcpInfo.ipAddress);

        return addressArray;
    }

    /**
     * Add ip address to List
     *
     * @param lstIp     Output ip array
     * @param strPrefix Prefix of ip address(but not include the final bytes)
     * @param start     Start Pos
     * @param end       End Pos
     * @param prefix    Prefix of ip address
     * @param self      Local ip address
     */
    protected static void addIpList(ArrayList<String> lstIp, String strPrefix, int start, int end, int prefix, int self) {
        for (int i = start; i < end; i++) {
            String strLoop = strPrefix + i;
            // Rebuilds the address in DhcpInfo byte order so it can be compared with the device's
            // own address, which is left out of the list.
            int address = (i << 24);
            address += prefix;
            if (address != self) {
                lstIp.add(strLoop);
            } else {
                System.out.println(" @@ This Device IP: " + strLoop);
            }
        }
    }

    /**
     * Get Broadcast IP Address
     *
     * @return Broadcast IP array, or null if none found
     */
    public static String[] getBroadcastIP() {
        ArrayList<String> addressArray = new ArrayList<String>();

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                // Only interfaces that are up are used.
                if (!networkInterface.isUp()) continue;

                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress addr = interfaceAddress.getAddress();

                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        // Addresses containing ':' are IPv6 and have no broadcast address.
                        if (sAddr.indexOf(":") > 0) {
                            continue;
                        }
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        // Interfaces with no broadcast address are skipped.
                        if (broadcast == null) {
                            continue;
                        }
                        addressArray.add(broadcast.getHostAddress());
                        System.out.println(" ** Broadcast IP: " + broadcast.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] addressList;
        int nLength = addressArray.size();
        // Returns null rather than an empty array, so callers must check for null.
        if (nLength <= 0) {
            return null;
        } else {
            addressList = new String[nLength];
        }

        for (int i = 0; i < nLength; i++) {
            addressList[i] = addressArray.get(i);
        }
        return addressList;
    }
}
