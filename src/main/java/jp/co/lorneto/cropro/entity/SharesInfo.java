/*
 * Bundles the advertising ID with a pid and cpn given by the caller. Factory.createWithIds reads
 * the advertising ID from Google Play services. toJson and Factory.createWithJson carry the three
 * values through JSON and back, and createFormData passes them to RequestParams. All fields are
 * final, and factory failures return null.
 */
package jp.co.lorneto.cropro.entity;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SharesInfo {
    private final String ad;
    private final String pid;
    private final String cpn;

    private SharesInfo(String ad, String pid, String cpn) {
        this.ad = ad;
        this.pid = pid;
        this.cpn = cpn;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o instanceof SharesInfo) {
            SharesInfo s = (SharesInfo)o;
            // All three strings must be non-null and match for two instances to be equal.
            return ad != null && ad.equals(s.ad)
                    && pid != null && pid.equals(s.pid)
                    && cpn != null && cpn.equals(s.cpn);
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Because the hash comes from concatenation, values split differently, such as ab plus c
        // and a plus bc, share a hash, which is allowed since those instances are not equal.
        StringBuffer sb = new StringBuffer();
        sb.append(ad);
        sb.append(pid);
        sb.append(cpn);
        return sb.toString().hashCode();
    }

    public String getAd() {
        return ad;
    }

    public String getPid() {
        return pid;
    }

    public String getCpn() {
        return cpn;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ad", ad);
            json.put("pid", pid);
            json.put("cpn", cpn);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static class Factory {
        public static SharesInfo createWithIds(Context context, String pid, String cpn) {
            try {
                // The limit-ad-tracking flag is not read here, so the ID is stored whatever that
                // setting is; any failure, including a call on the main thread, returns null.
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String ad = idInfo.getId();
                return new SharesInfo(ad, pid, cpn);
            } catch (Exception e) {
                return null;
            }
        }

        public static SharesInfo createWithJson(String json) {
            if (json == null) {
                return null;
            }

            try {
                JSONObject jsonObj = new JSONObject(json);
                // Each of the three keys is required, and a missing one, including one that toJson
                // dropped because its value was null, yields null.
                String ad = jsonObj.getString("ad");
                String pid = jsonObj.getString("pid");
                String cpn = jsonObj.getString("cpn");

                if (ad != null && pid != null && cpn != null) {
                    return new SharesInfo(ad, pid, cpn);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Delegates to RequestParams with orderType first, then ad, pid and cpn.
     */
    public String createFormData(String orderType) {
        return RequestParams.getSharesInfoParams(
                orderType,
                ad,
                pid,
                cpn);
    }

    public boolean isValid() {
        return true;
    }
}
