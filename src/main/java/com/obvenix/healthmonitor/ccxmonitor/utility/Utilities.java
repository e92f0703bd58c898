package com.obvenix.healthmonitor.ccxmonitor.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvenix.healthmonitor.ccxmonitor.CcxGlobals;
import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.entity.CcxLatLng;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Shared static helpers: date formats, the server's date objects, JSON and XML reading, web
 * calls, the stored registration data, addresses, fonts and drawable lookups.
 */
public final class Utilities {

    private static final String TAG = "Utilities";

    private Utilities() {
    }

    // Formats whose text goes into query strings (stdate=, endate=, month=, after=) use
    // Locale.US, so the server always gets ASCII digits and English month names.
    public static final SimpleDateFormat DD_MM_YYYY_SLASH = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static final SimpleDateFormat YYYY_MM_DD_DASH = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat MMMYYYY = new SimpleDateFormat("MMMyyyy", Locale.US);
    public static final SimpleDateFormat HHMMSS_COLON = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /** Parses the month titles that dateFormatForFullMonth writes, so both share one pattern. */
    public static final SimpleDateFormat MMMMYYYY = new SimpleDateFormat("MMMM yyyy");
    public static final SimpleDateFormat dateFormatForFullMonth = new SimpleDateFormat("MMMM yyyy");
    public static final SimpleDateFormat MMM_DD_YYYY = new SimpleDateFormat("MMM dd, yyyy");
    public static final SimpleDateFormat MMM_DD_YYYY_HH_mm_ss = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
    public static final SimpleDateFormat HHMMAP__DDMMMYYYY_DASH = new SimpleDateFormat("hh:mm a dd-MMM-yyyy");
    public static final SimpleDateFormat DATE = new SimpleDateFormat("dd MMM yyyy");
    public static final SimpleDateFormat TIME = new SimpleDateFormat("hh:mm a");
    public static final SimpleDateFormat WEEKDAY = new SimpleDateFormat("EEEE");
    public static final SimpleDateFormat DAY = new SimpleDateFormat("d");
    public static final SimpleDateFormat MONTH = new SimpleDateFormat("MMMM");
    public static final SimpleDateFormat YEAR = new SimpleDateFormat("yyyy");

    public static final Gson JSONCREATOR = new Gson();

    /** Semi-transparent ARGB fills: green for a safe zone, red for an unsafe one, orange for SOS. */
    public static final int GEOFENCE_SAFE_ZONE_COLOR = 0x5500AA00;
    public static final int GEOFENCE_UNSAFE_ZONE_COLOR = 0x55FF0000;
    public static final int SOS_ZONE_COLOR = 0x44FF6600;

    /** 0 hides the calendar/list view switch. */
    public static final Integer CALENDERVIEW_LISTVIEW_SWITCH = Integer.valueOf(0);

    private static final String APP_DATA_PREFERENCES = "ccxappdata";
    private static final String APP_DATA_KEY = "appdata";
    private static final HashMap<String, Typeface> FONTS = new HashMap<String, Typeface>();

    public static SimpleDateFormat DATEFORMATTER(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /**
     * Builds a Calendar from the server's date object {year, month (0-based), dayOfMonth,
     * hourOfDay, minute, second}. Missing or blank time keys count as 0 and milliseconds are 0,
     * so a day object gives local midnight, the same instant as the calendar's day.
     */
    public static Calendar getDate(JSONObject o) {
        return new GregorianCalendar(o.optInt("year"), o.optInt("month"), o.optInt("dayOfMonth"),
                o.optInt("hourOfDay"), o.optInt("minute"), o.optInt("second"));
    }

    /**
     * Reads a date object given as JSON text; null when the text is not one.
     */
    public static Calendar getDateValue(String dateJsonText) {
        try {
            return getDate(new JSONObject(dateJsonText));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads field key of the JSON text as a date object; null when it is absent or not an object.
     */
    public static Calendar getDateValue(String json, String key) {
        try {
            return getDate(new JSONObject(json).getJSONObject(key));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses text with pattern and returns the server's date object as JSON text, or "null" when
     * the text does not parse.
     */
    public static String getDateJson(String text, String pattern) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat(pattern, Locale.US).parse(text));
            return JSONCREATOR.toJson(cal);
        } catch (Exception e) {
            return "null";
        }
    }

    public static Calendar getFirstDayForThisMonth() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    public static Calendar getLastDayForThisMonth() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal;
    }

    /**
     * The value of key in the JSON object text; nested objects come back as their JSON text.
     * Returns "" when the key is absent or the text is not an object.
     */
    public static String getValue(String json, String key) {
        try {
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The trimmed text of the first element named tag under e; "" when there is none.
     */
    public static String getValue(Element e, String tag) {
        NodeList nodes = e.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /**
     * Every top-level key with its value as text (nested objects as JSON text).
     */
    public static HashMap<String, String> getValues(JSONObject o) {
        HashMap<String, String> values = new HashMap<String, String>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, o.optString(key));
        }
        return values;
    }

    /**
     * As getValues(JSONObject); an empty map when the text is not a JSON object.
     */
    public static HashMap<String, String> getValues(String jsonText) {
        try {
            return getValues(new JSONObject(jsonText));
        } catch (Exception e) {
            return new HashMap<String, String>();
        }
    }

    public static int getCountOfAttributes(String json) {
        try {
            return new JSONObject(json).length();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses XML text; null when it does not parse.
     */
    public static Document getDomElement(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.e(TAG, "XML parse failed: " + e.getMessage());
            return null;
        }
    }

    /** HTTP GET; returns the body, also for HTTP error statuses. */
    public static String executeWebService(String url, String tag) throws Exception {
        return executeWebService(url, "GET", null, null, null, tag);
    }

    /**
     * Calls url with method. A null contentType, accept or body is not sent. Returns the response
     * body, also for HTTP error statuses (the server's error objects).
     */
    public static String executeWebService(String url, String method, String contentType, String accept,
                                           String body, String tag) throws Exception {
        return executeWebServiceCall(url, method, contentType, accept,
                body == null ? null : body.getBytes("UTF-8"), tag);
    }

    public static String executeWebServiceCall(String url, String method, String contentType, String accept,
                                               byte[] body, String tag) throws Exception {
        return new String(call(url, method, contentType, accept, body, tag), "UTF-8");
    }

    /**
     * Fetches an image; null when the body is empty or is not an image.
     */
    public static Bitmap executeBitmapWebService(String url, String method, String contentType, String accept,
                                                 String body, String tag) throws Exception {
        byte[] data = call(url, method, contentType, accept, body == null ? null : body.getBytes("UTF-8"), tag);
        return data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static byte[] call(String url, String method, String contentType, String accept, byte[] body,
                               String tag) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(toValidUrl(url)).openConnection();
        try {
            con.setRequestMethod(method);
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            if (contentType != null) con.setRequestProperty("Content-Type", contentType);
            if (accept != null) con.setRequestProperty("Accept", accept);
            if (body != null) {
                con.setDoOutput(true);
                OutputStream out = con.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = con.getResponseCode();
            Log.i(tag, method + " " + url + " -> " + status);
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) data.write(buffer, 0, n);
                in.close();
            }
            return data.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    /**
     * Callers pass URLs with raw query values (spaces, '|', non-ASCII). Those bytes are
     * percent-encoded; '%' is left alone, so already-encoded values are not encoded twice.
     */
    private static String toValidUrl(String url) throws Exception {
        StringBuilder valid = new StringBuilder();
        for (byte b : url.trim().getBytes("UTF-8")) {
            int c = b & 0xFF;
            if (c > 0x20 && c < 0x7F && "\"<>\\^`{|}".indexOf(c) < 0) valid.append((char) c);
            else valid.append(String.format("%%%02X", c));
        }
        return valid.toString();
    }

    public static String MAPURL_FORSERVICE(String service, String output, String sensor, String parameters) {
        return "https://maps.googleapis.com/maps/api/" + service + "/" + output + "?" + parameters + "&sensor=" + sensor;
    }

    /**
     * Replaces the stored registration data, "mn:<number>||mns:<status>[||otp:<otp>]".
     */
    public static void storeAppData(Context c, String data) {
        c.getSharedPreferences(APP_DATA_PREFERENCES, Context.MODE_PRIVATE).edit().putString(APP_DATA_KEY, data).commit();
    }

    /** The stored mobile number; "" when nothing is stored. */
    public static String getUserNumber(Context c) {
        return getAppDataField(c, "mn");
    }

    /** The stored status (YES, PENDING or OTPEXPIRED); "" when nothing is stored. */
    public static String getUserNumberStatus(Context c) {
        return getAppDataField(c, "mns");
    }

    /** The stored expired OTP; "" when none is stored. */
    public static String getExpiredOtp(Context c) {
        return getAppDataField(c, "otp");
    }

    private static String getAppDataField(Context c, String field) {
        String data = c.getSharedPreferences(APP_DATA_PREFERENCES, Context.MODE_PRIVATE).getString(APP_DATA_KEY, "");
        for (String part : data.split("\\|\\|")) {
            if (part.startsWith(field + ":")) return part.substring(field.length() + 1);
        }
        return "";
    }

    /** Only the digits of s; "" for null. */
    public static String getMobileNumberDigits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    public static int getSelectedGenderIndex(Context c, String gender) {
        return indexOf(c.getResources().getStringArray(R.array.gender_list), gender);
    }

    public static int getSelectedMaritalStatusIndex(Context c, String status) {
        return indexOf(c.getResources().getStringArray(R.array.marital_status_list), status);
    }

    /** The position of value in entries, ignoring case; 0 when it is not there. */
    private static int indexOf(String[] entries, String value) {
        for (int i = 0; value != null && i < entries.length; i++) {
            if (entries[i].equalsIgnoreCase(value.trim())) return i;
        }
        return 0;
    }

    /** The full address of a point, resolved with the stored activity context. */
    public static String AddressOf(double lat, double lng) {
        return getAddress(lat, lng, true);
    }

    public static String getAddress(double lat, double lng) {
        return getAddress(lat, lng, true);
    }

    /**
     * Reverse-geocodes a point: all address lines, or with fullAddress false only the locality
     * (and sub-locality). Gives "lat, lng" when the lookup fails or finds nothing.
     */
    public static String getAddress(double lat, double lng, boolean fullAddress) {
        try {
            Context c = CcxGlobals.getInstance().getFragmentActivityContext();
            List<Address> found = new Geocoder(c, Locale.getDefault()).getFromLocation(lat, lng, 1);
            if (found != null && !found.isEmpty()) {
                Address a = found.get(0);
                if (!fullAddress && a.getLocality() != null) {
                    return (a.getSubLocality() == null ? "" : a.getSubLocality() + ", ") + a.getLocality();
                }
                StringBuilder address = new StringBuilder();
                for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                    address.append(i == 0 ? "" : ", ").append(a.getAddressLine(i));
                }
                if (address.length() > 0) return address.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Geocoder failed: " + e.getMessage());
        }
        return lat + ", " + lng;
    }

    public static LatLng getGeoLatLng(CcxLatLng p) {
        return p == null ? null : new LatLng(p.latitude, p.longitude);
    }

    public static ArrayList<LatLng> getGeoLatLngs(ArrayList<CcxLatLng> ps) {
        if (ps == null) return null;
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        for (CcxLatLng p : ps) points.add(getGeoLatLng(p));
        return points;
    }

    public static CcxLatLng getSerializableLatLng(LatLng p) {
        return p == null ? null : new CcxLatLng(p);
    }

    public static ArrayList<CcxLatLng> getSerializableLatLngs(ArrayList<LatLng> ps) {
        if (ps == null) return null;
        ArrayList<CcxLatLng> points = new ArrayList<CcxLatLng>();
        for (LatLng p : ps) points.add(getSerializableLatLng(p));
        return points;
    }

    public static Typeface FONT_SEGOEUI_REGULAR(Context c) {
        return font(c, "fonts/segoeui.ttf");
    }

    public static Typeface FONT_SEGOEUI_LIGHT(Context c) {
        return font(c, "fonts/segoeuil.ttf");
    }

    public static Typeface FONT_LCDPHONE(Context c) {
        return font(c, "fonts/lcdphone.ttf");
    }

    private static synchronized Typeface font(Context c, String asset) {
        Typeface typeface = FONTS.get(asset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(c.getAssets(), asset);
            FONTS.put(asset, typeface);
        }
        return typeface;
    }

    /** The device drawable of a model; unknown or null models get the health watch. */
    public static int getDeviceIconResourceId(String deviceModel) {
        switch (deviceModel == null ? "" : deviceModel.trim().toUpperCase(Locale.US)) {
            case "W03":
            case "GT03":
            case "GK03":
            case "GW03":
                return R.drawable.device_gps_tracker;
            case "G06":
                return R.drawable.device_smart_stick;
            case "PC_300SNT":
            case "PC-200":
            case "PC-100":
                return R.drawable.device_pc300;
            default:
                return R.drawable.ccx_health_watch;
        }
    }

    public static int getDeviceImageResourceId(String deviceModel) {
        return getDeviceIconResourceId(deviceModel);
    }

    public static int getBatteryIndicatorIconResourceId(int percent) {
        if (percent < 25) return R.drawable.battery_0;
        if (percent < 50) return R.drawable.battery_1;
        if (percent < 75) return R.drawable.battery_2;
        return R.drawable.battery_3;
    }

    public static Double CentigradeToFahrenheit(Double c) {
        return c * 9 / 5 + 32;
    }
}
