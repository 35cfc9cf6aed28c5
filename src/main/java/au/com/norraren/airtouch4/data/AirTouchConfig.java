/*
 * Keeps app settings as string key/value pairs in a singleton. They are loaded from a key=value
 * text file at init, and most setters rewrite the whole file. Booleans are stored as TRUE or FALSE
 * and ints as decimal text. A separate map holds temporary values that are never saved. init must
 * run before changes can persist, since saving is skipped while there is no FileTool.
 */
package au.com.norraren.airtouch4.data;

import android.content.Context;

import au.com.norraren.airtouch4.tools.FileTool;
import au.com.norraren.airtouch4.tools.FunctionTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * AirTouch application configuration file
 *
 */
public class AirTouchConfig {
    private static final String sConfigFile = "/config.dat";

    private static final String sSavePassword = "SavePassword"; //TRUE or FALSE
    private static final String sShowTemp = "ShowTemperature";  //TRUE or FALSE
    private static final String sMultiple = "Multiple";
    private static final String sDefaultIP = "DefaultIP";
    private static final String sDefaultVersion = "DefaultVersion";
    private static final String sConnInternet = "ConnToInternet";
    private static final String sToken = "DeviceToken";
    private static final String sShowGuide = "ShowGuide";
    private static final String sLastLoginID = "LastLoginID";
    private static final String sSavedDevInfo = "SavedDevInfo";
    private static final String sAgreedPPTC = "AgreedPPTC";

    private FileTool mFileTool = null;
    private Map<String, String> mValues = new HashMap<>();
    private Map<String, String> mTempValues = new HashMap<>();

    /**
     * Created eagerly; instance() would only rebuild it if it were null.
     */
    private static AirTouchConfig mInstance = new AirTouchConfig();

    private AirTouchConfig() {
    }

    public static AirTouchConfig instance() {
        if(mInstance == null) {
            mInstance = new AirTouchConfig();
        }
        return mInstance;
    }

    /**
     * Initialize
     *
     */
    public void init(Context context) {
        mFileTool = new FileTool(context);
        // Loading merges into mValues, so entries set before init remain unless the file has the
        // same key.
        loadFromFile();
    }

    public boolean isSavePassword() {
        return getValue(sSavePassword, true);
    }

    public void setSavePassword(boolean savePassword) {
        setValue(sSavePassword, savePassword);
        saveToFile();
    }

    public boolean isShowTemperature() {
        return getValue(sShowTemp, true);
    }

    public void setShowTemperature(boolean showTemp) {
        setValue(sShowTemp, showTemp);
        saveToFile();
    }

    public boolean isMultiple() {
        return getValue(sMultiple, true);
    }

    public void setMultiple(boolean multiple) {
        setValue(sMultiple, multiple);
        saveToFile();
    }

    public String getDefaultIP() {
        return getValue(sDefaultIP);
    }

    public void setDefaultIP(String ip) {
        mValues.put(sDefaultIP, ip);
        saveToFile();
    }

    public void setDefaultVersion(int ver) {
        // Unlike the other setters, this does not save; the version reaches the file only when a
        // later setter saves.
        setValue(sDefaultVersion, ver);
    }

    public int getDefaultVersion() {
        return getValue(sDefaultVersion, 0);
    }

    public String getToken() {
        return getValue(sToken);
    }

    public void setToken(String token) {
        mValues.put(sToken, token);
        saveToFile();
    }

    public void setConnInternet(boolean conn) {
        setValue(sConnInternet, conn);
        saveToFile();
    }

    public boolean getConnInternet() {
        return getValue(sConnInternet, false);
    }
    public void setShowGuide(boolean show) {
        setValue(sShowGuide, show);
        saveToFile();
    }

    public boolean getShowGuide() {
        return getValue(sShowGuide, true);
    }

    public String getLastID() {
        return getValue(sLastLoginID);
    }

    public void setLastID(String id) {
        mValues.put(sLastLoginID, id);
        saveToFile();
    }

    /**
     * Each record becomes id:base64(second field):simpleEncrypt(third field) followed by a
     * backtick, and the whole list replaces the previous value. The id must not contain ':' or
     * '`', or the record will not parse back.
     */
    public void setSavedDevInfo(ArrayList<String[]> infoList) {
        String key_delimiter = "`";
        String prop_delimiter = ":";
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<infoList.size(); i++) {
            String[] info = infoList.get(i);
            sb.append(info[0]);
            sb.append(prop_delimiter);
            sb.append(FunctionTool.encodeBase64(info[1]));
            sb.append(prop_delimiter);
            sb.append(FunctionTool.simpleEncrypt(info[2]));
            sb.append(key_delimiter);
        }

        mValues.put(sSavedDevInfo, sb.toString());
        saveToFile();
    }

    /**
     * Temporary values live only in memory; saveToFile never writes them, so they are lost on
     * restart.
     */
    public String getTempValue(String key, String defaultValue) {
        String value = mTempValues.get(key);
        if(value == null) {
            value = defaultValue;
        }
        return value;
    }
    public void setTempValue(String key, String value) {
        mTempValues.put(key, value);
    }
    public void clearTempValue() {
        mTempValues.clear();
    }

    /**
     * Reverses setSavedDevInfo, keeping only records that have exactly three parts and an
     * 8-character id. A missing or empty value gives an empty list, because splitting "" yields
     * one empty record that fails the check.
     */
    public ArrayList<String[]> getSavedDevInfo() {
        String info = getValue(sSavedDevInfo);
        ArrayList<String[]> devList = new ArrayList<String[]>();
        String[] records = info.split("`");
        for(int i=0; i<records.length; i++) {
            String[] devInfo  = records[i].split(":");
            if(devInfo.length == 3 && devInfo[0].length() == 8) {
                // A later record whose id matches an earlier one, ignoring case, is dropped, so
                // the first occurrence wins.
                for(int k=0; k<devList.size(); k++) {
                    String[] dev = devList.get(k);
                    if(dev[0].compareToIgnoreCase(devInfo[0]) == 0) {
                        // Blanking the id marks the record as a duplicate, so the length check
                        // below skips it.
                        devInfo[0] = "";
                        break;
                    }
                }

                if(devInfo[0].length() == 8) {
                    devInfo[1] = FunctionTool.decodeBase64(devInfo[1]);
                    devInfo[2] = FunctionTool.simpleDecrypt(devInfo[2]);
                    devList.add(devInfo);
                }
            }
        }
        return devList;
    }

    public String getAgreedPPTC() {
        return getValue(sAgreedPPTC);
    }

    public void setAgreedPPTC(String value) {
        mValues.put(sAgreedPPTC, value);
        saveToFile();
    }

    /**
     * Load parameters from file
     *
     * Format key=value :
     * key cannot contain '='
     *
     */
    private void loadFromFile() {
        mFileTool.startReadFile(sConfigFile);
        String line = mFileTool.readNextLine();
        while(line != null) {
            // The line is split at the first '=', so values may contain '=' but keys cannot. Lines
            // without '=' are ignored, and a later duplicate key overwrites an earlier one.
            int pos = line.indexOf("=");
            if(pos > -1) {
                String key = line.substring(0, pos);
                String value = line.substring(pos + 1);
                mValues.put(key, value);
            }
            line = mFileTool.readNextLine();
        }
        mFileTool.endReadFile();
    }

    /**
     * Save parameters to file
     *
     */
    private void saveToFile() {
        // Before init there is nowhere to write, so changes stay in memory only.
        if(mFileTool == null) {
            return;
        }
        String content="";
        // Line order follows HashMap iteration, so it is not fixed from one save to the next; each
        // line ends with CRLF.
        for(String key : mValues.keySet()) {
            String value = mValues.get(key);
            content += key + "=" + value + "\r\n";
        }
        mFileTool.writeToFile(sConfigFile, content);
    }

    /**
     * Get value for key
     *
     */
    private String getValue(String key) {
        // Never returns null. A missing key is stored as an empty string, so it appears in the
        // file at the next save.
        String value = mValues.get(key);
        if(value == null) {
            value = "";
            mValues.put(key, value);
        }
        return value;
    }

    /**
     * Set value for key
     *
     */
    private void setValue(String key, boolean value) {
        String strValue = value ? "TRUE" : "FALSE";
        mValues.put(key, strValue);
    }

    /**
     * Get value for key
     *
     */
    private boolean getValue(String key, boolean defaultValue) {
        String value = mValues.get(key);
        if(value == null) {
            return defaultValue;
        } else {
            // Any text other than TRUE, in any case, reads as false; for example, "yes" gives
            // false.
            return "TRUE".compareToIgnoreCase(value) == 0;
        }
    }

    private void setValue(String key, int value) {
        mValues.put(key, "" + value);
    }

    private int getValue(String key, int defaultValue) {
        String value = mValues.get(key);
        if(value == null) {
            return defaultValue;
        } else {
            // The stored text must be a decimal integer, or parseInt throws NumberFormatException.
            return Integer.parseInt(value);
        }
    }
}
