/*
 * Maps an AirTouch identifier or type string to a generation number and builds the matching
 * connection objects. Each object is paired with the data formatter for that generation. Only
 * generation 4 gets a formatter, so formatter and connection lookups for other numbers mostly
 * yield null.
 */
package au.com.norraren.airtouch4.tools;

import au.com.norraren.airtouch4.communication.DataFormatter;
import au.com.norraren.airtouch4.communication.DataFormatterAT4;
import au.com.norraren.airtouch4.communication.DeviceConnection;
import au.com.norraren.airtouch4.communication.InternetCommand;
import au.com.norraren.airtouch4.communication.InternetConnection;
import au.com.norraren.airtouch4.communication.LocalConnection;

public class AirTouchVersionTool {

    /**
     * Reads the last four characters of an eight-character ID as a number. 1827 gives 3; otherwise
     * a value whose last two digits are 25 or more gives 4, e.g. ending 1925 gives 4 and ending
     * 1824 gives 0. Wrong length, null or non-numeric text gives 0.
     */
    public static int getVersionNumberById(String airtouchId){
        if(airtouchId == null || airtouchId.length() != 8){
            return 0;
        }

        int acVersion = 0;

        int versionNum = 0;
        try{
            versionNum = Integer.parseInt(airtouchId.substring(4));
        }catch (Exception e){
        }
        int versionNumLow = versionNum % 100;
        
        if(1827 == versionNum) {
            acVersion = 3;
        } else if(versionNumLow >= 25) {
            acVersion = 4;
        }

        return acVersion;
    }

    public static int getVersionNumberByType(String airtouchType){
        int acVersion = 0;

        if("AirTouch4".equalsIgnoreCase(airtouchType)){
            acVersion = 4;
        }

        return acVersion;
    }

    private static DataFormatter getDataFormatter(int versionNum){
        if(4 == versionNum){
            return new DataFormatterAT4();
        }
        return null;
    }

    public static DeviceConnection getInternetConnection(String airtouchId, String password){
        int versionNum = getVersionNumberById(airtouchId);
        DataFormatter dataFormatter = getDataFormatter(versionNum);

        if(4 == versionNum) {
            return new InternetConnection(airtouchId, password, dataFormatter);
        }

        return null;
    }

    /**
     * Takes the generation number directly instead of deriving it from an ID; returns null for any
     * number other than 4.
     */
    public static LocalConnection getLocalConnection(String ip, int airtouchVersionNum){
        DataFormatter dataFormatter = getDataFormatter(airtouchVersionNum);
        if(dataFormatter != null) {
            return new LocalConnection(ip, dataFormatter);
        }
        return null;
    }

    public static InternetCommand getInternetCommand(String airtouchId) {
        int versionNum = getVersionNumberById(airtouchId);
        DataFormatter dataFormatter = getDataFormatter(versionNum);

        // Accepts 2, 3 or 4, but for 3 the formatter passed on is null because getDataFormatter
        // builds one only for 4.
        if((4 == versionNum) || (3 == versionNum) || (2 == versionNum)) {
            return new InternetCommand(airtouchId, dataFormatter);
        }

        return null;
    }
}
