/*
 * Describes one event tied to the device: the advertising ID, whether ad tracking is allowed, a
 * random UUID, and a creation time in seconds. Factory.createWithIds reads the advertising ID and
 * stamps a fresh UUID and time. Factory.createWithJson reverses toJson, and Factory.create takes
 * the values directly. createFormData passes the same four values to RequestParams. Fields are
 * final, and factory failures return null.
 */
package jp.co.lorneto.cropro.entity;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    private final String adid;
    private final boolean tracking;
    private final String uuid;
    private final long created_at;

    private Event(String adid, boolean tracking, String uuid, long created_at) {
        this.adid = adid;
        this.tracking = tracking;
        this.uuid = uuid;
        this.created_at = created_at;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o instanceof Event) {
            Event e = (Event)o;
            // Equality needs non-null matching adid and uuid plus identical tracking and
            // created_at, so the random UUID makes two separately created events differ.
            return adid != null && adid.equals(e.adid)
                    && uuid != null && uuid.equals(e.uuid)
                    && tracking == e.tracking
                    && created_at == e.created_at;
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        StringBuffer sb = new StringBuffer();
        sb.append(tracking);
        sb.append(adid);
        sb.append(uuid);
        sb.append(created_at);
        return sb.toString().hashCode();
    }

    public String getAdid() {
        return adid;
    }

    public boolean isTracking() {
        return tracking;
    }

    public String getUuid() {
        return uuid;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("adid", adid);
            json.put("tracking", tracking);
            json.put("uuid", uuid);
            json.put("created_at", created_at);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static class Factory {
        public static Event createWithIds(Context context) {
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String adid = idInfo.getId();
                boolean tracking = !idInfo.isLimitAdTrackingEnabled();
                // A new random UUID on each call gives every event its own identifier.
                String uuid = UUID.randomUUID().toString();
                // Converts milliseconds to whole seconds by truncating division, so 5999 ms
                // becomes 5.
                long created_at = System.currentTimeMillis() / 1000L;
                return new Event(adid, tracking, uuid, created_at);
            } catch (Exception e) {
                return null;
            }
        }

        public static Event createWithJson(String json) {
            if (json == null) {
                return null;
            }

            try {
                JSONObject jsonObj = new JSONObject(json);
                // Each key is required: a missing one throws JSONException and yields null,
                // including adid when toJson dropped it because it was null.
                String adid = jsonObj.getString("adid");
                boolean tracking = jsonObj.getBoolean("tracking");
                String uuid = jsonObj.getString("uuid");
                long created_at = jsonObj.getLong("created_at");

                if (adid != null && uuid != null) {
                    return new Event(adid, tracking, uuid, created_at);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Builds an event from the given values without calling the advertising ID service and
         * without checking any value.
         */
        public static Event create(String adid, boolean tracking, String uuid, long created_at) {
            return new Event(adid, tracking, uuid, created_at);
        }
    }

    /**
     * Hands orderType first, then adid, tracking, uuid and created_at to RequestParams.
     */
    public String createFormData(String orderType) {
        return RequestParams.getEventParams(
                orderType,
                adid,
                tracking,
                uuid,
                created_at);
    }

    public boolean isValid() {
        return true;
    }
}
