/*
 * Holds the identity values sent for configuration: a persistent fingerprint, the advertising ID,
 * the default time zone ID, a pid given by the caller, and whether ad tracking is allowed.
 * Factory.createWithIds gathers these from the device. toJson and Factory.createWithJson turn an
 * instance into a JSON string and back, and createFormData hands the same fields to RequestParams.
 * Every field is final, so an instance never changes after construction, and each failure path in
 * the factory and toJson yields null instead of throwing.
 */
package jp.co.lorneto.cropro.entity;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.TimeZone;

import jp.co.lorneto.cropro.util.FingerPrint;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigInfo {
    private final String fingerPrint;
    private final String adid;
    private final String country;
    private final String pid;
    private final boolean tracking;

    private ConfigInfo(String fingerPrint, String adid, String country, String pid, boolean tracking) {
        this.fingerPrint = fingerPrint;
        this.adid = adid;
        this.country = country;
        this.pid = pid;
        this.tracking = tracking;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o instanceof ConfigInfo) {
            ConfigInfo c = (ConfigInfo)o;
            // Equality needs all four strings to be non-null and matching, and the tracking flags
            // to agree, so any null string field makes the comparison false.
            return fingerPrint != null && fingerPrint.equals(c.fingerPrint)
                    && adid != null && adid.equals(c.adid)
                    && country != null && country.equals(c.country)
                    && pid != null && pid.equals(c.pid)
                    && tracking == c.tracking;
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the concatenation of the fields, with a null field appended as the text null, so
        // equal instances build equal strings and get equal hashes.
        StringBuffer sb = new StringBuffer();
        sb.append(fingerPrint);
        sb.append(adid);
        sb.append(country);
        sb.append(pid);
        sb.append(tracking);
        return sb.toString().hashCode();
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public String getAdid() {
        return adid;
    }

    public String getCountry() {
        return country;
    }

    public String getPid() {
        return pid;
    }

    public boolean isTracking() {
        return tracking;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null field is absent from the
            // output, and createWithJson then fails on that key and returns null.
            json.put("fingerprint", fingerPrint);
            json.put("adid", adid);
            json.put("country", country);
            json.put("pid", pid);
            json.put("tracking", tracking);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static class Factory {
        public static ConfigInfo createWithIds(Context context, String pid) {
            try {
                // getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread;
                // that failure, and any exception escaping FingerPrint, makes this return null.
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String adid = idInfo.getId();
                String fingerPrint = FingerPrint.getFingerPrint(context);
                // The default time zone ID, for example Asia/Tokyo, is what gets stored as
                // country.
                String country = TimeZone.getDefault().getID();
                // tracking is true when the user has not limited ad tracking.
                boolean tracking = !idInfo.isLimitAdTrackingEnabled();
                return new ConfigInfo(fingerPrint, adid, country, pid, tracking);
            } catch (Exception e) {
                return null;
            }
        }

        public static ConfigInfo createWithJson(String json) {
            if (json == null) {
                return null;
            }

            try {
                JSONObject jsonObj = new JSONObject(json);
                // getString and getBoolean throw JSONException for a missing key, which the catch
                // turns into null, so every key that toJson writes is required.
                String fingerPrint = jsonObj.getString("fingerprint");
                String adid = jsonObj.getString("adid");
                String country = jsonObj.getString("country");
                String pid = jsonObj.getString("pid");
                boolean tracking = jsonObj.getBoolean("tracking");

                if (fingerPrint != null && country != null && pid != null) {
                    return new ConfigInfo(fingerPrint, adid, country, pid, tracking);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Passes orderType and then the fields to RequestParams in this order; the returned text is
     * whatever that method builds.
     */
    public String createFormData(String orderType) {
        return RequestParams.getConfigInfoParams(
                orderType,
                adid,
                fingerPrint,
                country,
                pid,
                tracking);
    }

    public boolean isValid() {
        return true;
    }
}
