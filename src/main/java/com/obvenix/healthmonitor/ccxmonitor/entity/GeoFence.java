/*
 * Holds one geofence, either a circle (center, radius, unit) or a polygon (list of points), and
 * builds it from JSON whose geofenceXML field carries the shape as an XML string. fromJson(String)
 * trims and parses the text and hands it to fromJson(JSONObject). That method reads the scalar
 * keys and the updatetime object, parses the XML through Utilities, and passes the results to the
 * CcxLatLng constructor. The source JSON is kept as text so getOriginal can rebuild it. Parsing
 * writes into the fields of the instance it is called on before it creates the new GeoFence it
 * returns.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Entity class for Geo-Fence
 */
public class GeoFence extends JsonEntity {

    private int id;
    private String userid;
    private String name;
    private int CircleOrPolygon; // 0 - Circle, otherwise Polygon
    public double radius;
    private Calendar date;
    private ArrayList<CcxLatLng> geofenceXML;
    private int status;
    private boolean geofenceinout;
    private CcxLatLng center;
    private String UoM;
    /**
     * JSON text of the source object, kept as a string and parsed again on each getOriginal call.
     */
    private String original;

    public GeoFence() {
        super();
    }

    /**
     * Converts the Maps LatLng points and center into CcxLatLng through Utilities. jsonObject must
     * be non-null, since toString is called on it.
     */
    public GeoFence(int id, String userid, String name, int CircleOrPolygon, ArrayList<LatLng> geofenceXML, int status, Calendar date, boolean geofenceinout, LatLng center, String UoM, JSONObject jsonObject, double radius) {
        this.id = id;
        this.userid = userid;
        this.name = name;
        this.CircleOrPolygon = CircleOrPolygon;
        this.geofenceXML = Utilities.getSerializableLatLngs(geofenceXML);
        this.status = status;
        this.date = date;
        this.geofenceinout = geofenceinout;
        this.center = Utilities.getSerializableLatLng(center);
        this.UoM = UoM;
        this.original = jsonObject.toString();
        this.radius = radius;
    }

    /**
     * Stores the CcxLatLng list and center exactly as passed. The trailing boolean is not read; it
     * gives this overload its own erased signature, because ArrayList<LatLng> and
     * ArrayList<CcxLatLng> both erase to ArrayList.
     */
    public GeoFence(int id, String userid, String name, int CircleOrPolygon, ArrayList<CcxLatLng> geofenceXML, int status, Calendar date, boolean geofenceinout, CcxLatLng center, String UoM, JSONObject jsonObject, double radius, boolean dummy) {
        this.id = id;
        this.userid = userid;
        this.name = name;
        this.CircleOrPolygon = CircleOrPolygon;
        this.geofenceXML = geofenceXML;
        this.status = status;
        this.date = date;
        this.geofenceinout = geofenceinout;
        this.center = center;
        this.UoM = UoM;
        this.original = jsonObject.toString();
        this.radius = radius;
    }

    /**
     * Builds a new JSONObject on each call, so changes to the result do not reach the stored text.
     * Returns null if the stored text fails to parse.
     */
    public JSONObject getOriginal() {
        try {
            return new JSONObject(original);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setOriginal(JSONObject jsonObject) {
        original = jsonObject.toString();
    }

    public String getUoM() {
        return UoM;
    }

    public void setUoM(String UoM) {
        this.UoM = UoM;
    }

    public CcxLatLng getCenter() {
        return center;
    }

    /**
     * Converts a Maps LatLng through Utilities; the CcxLatLng overload below stores its argument
     * directly.
     */
    public void setCenter(LatLng center) {
        this.center = Utilities.getSerializableLatLng(center);
    }

    public void setCenter(CcxLatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public boolean isGeofenceinout() {
        return geofenceinout;
    }

    public void setGeofenceinout(boolean geofenceinout) {
        this.geofenceinout = geofenceinout;
    }

    public int getGeoFenceId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCircleOrPolygon() {
        return CircleOrPolygon;
    }

    public void setCircleOrPolygon(int CircleOrPolygon) {
        this.CircleOrPolygon = CircleOrPolygon;
    }

    public ArrayList<CcxLatLng> getGeofenceXML() {
        return geofenceXML;
    }

    /**
     * Converts LatLng points; setGeofencePoints below stores a CcxLatLng list as given.
     */
    public void setGeofenceXML(ArrayList<LatLng> geofenceXML) {
        this.geofenceXML = Utilities.getSerializableLatLngs(geofenceXML);
    }

    public void setGeofencePoints(ArrayList<CcxLatLng> geofenceXML) {
        this.geofenceXML = geofenceXML;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    @Override
    public String getValue(String attributeName) {
        return null;
    }

    @Override
    public Calendar getDateValue(String attributeName) {
        return null;
    }

    /**
     * Returns null for null, empty or whitespace-only input and for any exception thrown while
     * parsing or building, so callers get either a GeoFence or null.
     */
    @Override
    public GeoFence fromJson(String jsonString) {
        GeoFence geofence = null;
        if (jsonString == null || jsonString.trim().isEmpty()) return null;
        jsonString = jsonString.trim();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            geofence = fromJson(jsonObject);
        } catch (Exception e) {
        }
        return geofence;

    }

    /**
     * Each getInt, getString, getBoolean and getJSONObject call throws when its key is missing or
     * has the wrong type, and the catch turns that into a null result. Values are first assigned
     * to this instance's fields and then passed to the new object.
     */
    public GeoFence fromJson(JSONObject jsonObject) {
        GeoFence geofenceEntity = null;
        if (jsonObject == null) return null;
        try {
            int id = jsonObject.getInt("id");
            userid = jsonObject.getString("userid");
            name = jsonObject.getString("name");
            CircleOrPolygon = jsonObject.getInt("CircleOrPolygon");
            String geofenceXmlString = jsonObject.getString("geofenceXML");
            status = jsonObject.getInt("status");
            // updatetime must be a JSON object holding integer year, month, dayOfMonth, hourOfDay,
            // minute and second keys.
            JSONObject updateTimeJsonObject = jsonObject.getJSONObject("updatetime");
            geofenceinout = jsonObject.getBoolean("geofenceinout");

            // Set up date
            int year = updateTimeJsonObject.getInt("year");
            int month = updateTimeJsonObject.getInt("month");
            int dayOfMonth = updateTimeJsonObject.getInt("dayOfMonth");
            int hourOfDay = updateTimeJsonObject.getInt("hourOfDay");
            int minute = updateTimeJsonObject.getInt("minute");
            int second = updateTimeJsonObject.getInt("second");


            Document doc = Utilities.getDomElement(geofenceXmlString);

            // Circle: PointX and PointY come from the first Center element under the document's
            // first child, and Value and UoM from the first Radius element. For example, PointX
            // 12.5, PointY 77.6 and Value 500 give center (12.5, 77.6) and radius 500.0. In this
            // branch geofenceXML keeps whatever this instance already held.
            if (CircleOrPolygon == 0) {
                Element element = (Element) doc.getFirstChild();

                Element centerElement = (Element) element.getElementsByTagName("Center").item(0);
                center = new CcxLatLng(Double.parseDouble(Utilities.getValue(centerElement, "PointX")), Double.parseDouble(Utilities.getValue(centerElement, "PointY")));

                Element radiusElement = (Element) element.getElementsByTagName("Radius").item(0);
                radius = Double.parseDouble(Utilities.getValue(radiusElement, "Value"));
                UoM = Utilities.getValue(radiusElement, "UoM");

            } else {
                // Polygon: collects every Point element in the document, at any depth, in document
                // order. center, radius and UoM keep this instance's existing values. A Point
                // without a numeric PointX or PointY makes parseDouble throw, which gives a null
                // result.
                NodeList nl = doc.getElementsByTagName("Point");
                geofenceXML = new ArrayList<CcxLatLng>();
                for (int i = 0; i < nl.getLength(); ++i) {
                    Element e = (Element) nl.item(i);
                    CcxLatLng point = new CcxLatLng(Double.parseDouble(Utilities.getValue(e, "PointX")), Double.parseDouble(Utilities.getValue(e, "PointY")));
                    geofenceXML.add(point);
                }
            }

            // GregorianCalendar treats the month as zero-based, so a JSON month of 0 means January
            // and 11 means December.
            Calendar date = new GregorianCalendar(year, month, dayOfMonth, hourOfDay, minute, second);
            // The source jsonObject is stored in the new object, so its getOriginal returns this
            // JSON.
            geofenceEntity = new GeoFence(id, userid, name, CircleOrPolygon, geofenceXML, status, date, geofenceinout, center, UoM, jsonObject, radius, true);
        } catch (Exception e) {
        }
        return geofenceEntity;
    }

}
