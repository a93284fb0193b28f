/*
 * Static helpers for an Android app: URL encoding and decoding in UTF-8, choosing a writable
 * storage directory, reading the app version, locale and build details, and building two
 * identifiers. createCId joins random UUID characters, a compact timestamp and a checksum from
 * getCheckSum. getDevId gets the Wi-Fi MAC address through getAdressMAC and scrambles it with
 * encodeMac. getAdressMAC falls back from WifiInfo to the wlan0 network interface and then to the
 * sysfs address file. Calls share no state apart from constants.
 */
package com.kw.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class IUtil{

    private static final String TAG = IUtil.class.getSimpleName();
    private static final boolean D= false;

    /**
     * Placeholder address that WifiInfo reports when the real MAC is hidden; getAdressMAC treats
     * it as no answer, and also returns it when reading the file fails.
     */
    private static final String marshmallowMacAddress = "02:00:00:00:00:00";
    /**
     * Sysfs file holding the wlan0 hardware address, read as the last fallback.
     */
    private static final String fileAddressMac = "/sys/class/net/wlan0/address";

    /**
     * Returns the input unchanged if UTF-8 is reported unsupported; a malformed percent escape
     * throws IllegalArgumentException, which is not caught here.
     */
    public static String urlDecode(String tekst){
        try{
            tekst = URLDecoder.decode(tekst,"utf-8");
        }
        catch (UnsupportedEncodingException e){
            Log.e(TAG,"Bledna strona kodowa przy urldecode"+e.getMessage());
        }
        return tekst;
    }

    /**
     * Form-style encoding, so spaces become "+"; on an encoding error the input comes back
     * unencoded.
     */
    public static String urlEncode(String tekst){
        try{
            tekst = URLEncoder.encode(tekst,"utf-8");
        }
        catch (UnsupportedEncodingException e){
            Log.e(TAG,"Bledna strona kodowa przy urlencode"+e.getMessage());
        }
        return tekst;
    }

    /**
     * Is the SD card writeable?
     * @return Whether or not the SD Card is writeable.
     */
    public static boolean isSDCardWritable()
    {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Returns a path ending in "/", so callers can append a file name. It is the Chatik folder on
     * external storage when that is mounted, created if missing, and otherwise the app's internal
     * files directory.
     */
    public static String createAppDir(Context context)
    {
        String appDir;

        appDir = Environment.getExternalStorageDirectory() + "/Chatik/";
        if (isSDCardWritable()) {
            try{
                File sdDir = new  File(appDir);
                if(!sdDir.exists()){
                    sdDir.mkdirs();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        else{
            appDir = context.getFilesDir().getAbsolutePath()+"/";
        }
        return appDir;
    }


    /**
     * Falls back to "0.0.0" when the package manager cannot find this app's own package.
     */
    public static String getVersion(Context ctx){
        String version = "0.0.0";
        try {
            String packageName = ctx.getApplicationContext().getPackageName();
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
            version = pInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e){
            Log.e(TAG, "getVersion: exception");
            e.printStackTrace();
        }
        return version;
    }

    public static String getLang(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * Joins manufacturer, model, product, brand and Android release with single spaces, escaping
     * none of them.
     */
    public static String getDeviceName(){
        String manu=Build.MANUFACTURER ;
        String model=Build.MODEL ;
        String product=Build.PRODUCT;
        String brand=Build.BRAND;
        String ver=Build.VERSION.RELEASE;
        return manu+" "+model+" "+product+" "+brand+" "+ver;
    }

    /**
     * The id is built from the last 6 UUID characters, then year minus 2000 and the zero-based
     * month in unpadded hex. Next come the day and hour as letters, the minutes as two uppercase
     * hex digits and a literal "1". The unpadded hex checksum of all of that is appended, so the
     * total length varies.
     */
    public static String createCId(){
        String s = UUID.randomUUID().toString();
        String rand = s.substring(s.length()-6,s.length());
        Calendar c = Calendar.getInstance(); // today
        Integer year = c.get(Calendar.YEAR)-2000;
        int month = c.get(Calendar.MONTH);
        // Day 1 maps to 'A' (65). Day 26 gives 91, one past 'Z', so the next line adds 6 to land
        // on 'a' (97), and day 31 ends as 'f' (102).
        int day = c.get(Calendar.DAY_OF_MONTH)+65;
        if(day>90)day=day+6; //skok od Z do a

        // Hours 0 to 23 map to 'A' through 'X' with no gap, since 65+23 is 88.
        int hour = c.get(Calendar.HOUR_OF_DAY)+65;
        int min = c.get(Calendar.MINUTE);

        String time = Integer.toHexString(year)+Integer.toHexString(month)+Character.toString((char) day)+
                Character.toString((char) hour)+String.format("%02X", min);

        String pcid = rand+time+"1";

        // Every character of pcid is ASCII here, so getBytes yields one byte per character.
        String crc = Integer.toHexString(getCheckSum(pcid.getBytes()));
        pcid = pcid+crc;
        return pcid;
    }


    /**
     * Returns "00000000" only when there is no WifiManager; otherwise it returns the scrambled
     * MAC, whose length depends on which source answered.
     */
    public static String getDevId(Context context){
        WifiManager mng = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String dev_id = "00000000";
        if(mng!=null){
            String adr = getAdressMAC(mng);
            dev_id= encodeMac(adr);
        }
        return dev_id;
    }

    /**
     * The replacements run in sequence, and each produces a character whose own rule has already
     * run, so no output is replaced twice. For example, "0a:f1:36" becomes "0af136", then
     * "0ahf36", "0ahf31", "6ahf31", "6ohf31" and finally "6ohf01".
     */
    private static String encodeMac(String mac){
        mac = mac.replace(":","");
        // Lower-casing first lets the rules match the uppercase hex produced by the interface
        // path.
        mac = mac.toLowerCase(Locale.getDefault());
        mac= mac.replace("f","h");
        mac= mac.replace("1","f");
        mac= mac.replace("6","1");
        mac= mac.replace("0","6");
        mac = mac.replace("a","o");
        mac = mac.replace("3","0");
        mac = mac.replace("5","i");
        return mac;
    }


    /**
     * Shifts the running sum left one bit, adds the unsigned byte, then folds any bits above the
     * low eight back in. For bytes 65 then 200, res becomes 65, then 130+200=330, which folds to
     * 1+74=75.
     */
    private static Integer getCheckSum(byte[] data){
        int res=0;
        int tmp;
        for(byte aData:data) {
            tmp = res << 1;
            tmp += aData & 0xff;
            tmp = (tmp>>8) + (tmp & 0xff);
            res = tmp;
        }
        return res;
    }


    
    /**
     * Tries WifiInfo first. When that gives null or the placeholder, it tries the wlan0 interface,
     * and if that yields null it reads the sysfs file; any exception there yields the placeholder.
     */
    @SuppressLint("HardwareIds")
    private static String getAdressMAC(WifiManager wifiMan) {
        String macAddress;
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        if(wifiInf != null && wifiInf.getMacAddress()!=null && !wifiInf.getMacAddress().equals(marshmallowMacAddress)){
            macAddress = wifiInf.getMacAddress();
        }
        else{
            try{
                macAddress = getAdressMacByInterface();
                if (macAddress != null) {
                    return macAddress;
                }
                macAddress = getAddressMacByFile(wifiMan);
            }
            catch(IOException e1){
                e1.printStackTrace();
                macAddress = marshmallowMacAddress;
            }
            catch(Exception e2){
                e2.printStackTrace();
                macAddress = marshmallowMacAddress;
            }
        }
        return macAddress;
    }

    /**
     * Returns null when no wlan0 interface exists or enumeration fails, which sends the caller on
     * to the file. An interface without a hardware address gives "" instead, which the caller
     * returns as is.
     */
    private static String getAdressMacByInterface(){
        try{
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface nif:all){
                if(nif.getName().equalsIgnoreCase("wlan0")){
                    byte[] macBytes = nif.getHardwareAddress();
                    if(macBytes==null){
                        return "";
                    }
                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        // Writes each byte as two uppercase hex digits plus a colon; the trailing
                        // colon is removed below.
                        mac.append(String.format("%02X:", b));
                    }
                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    return mac.toString();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Turns Wi-Fi on before reading the sysfs file, and afterwards leaves it on only if the state
     * read first was WIFI_STATE_ENABLED.
     */
    private static String getAddressMacByFile(WifiManager wifiMan) throws Exception {
        //zmiennic stan na normalny
        int wifiState = wifiMan.getWifiState();

        wifiMan.setWifiEnabled(true);
        File fl = new File(fileAddressMac);
        FileInputStream fin = new FileInputStream(fl);
        StringBuilder builder = new StringBuilder();
        int ch;
        while((ch = fin.read()) != -1){
            builder.append((char)ch);
        }

        String ret = builder.toString().trim(); // the sysfs file ends with a newline
        fin.close();

        boolean enabled = WifiManager.WIFI_STATE_ENABLED == wifiState;
        wifiMan.setWifiEnabled(enabled);
        return ret;
    }


    
}
