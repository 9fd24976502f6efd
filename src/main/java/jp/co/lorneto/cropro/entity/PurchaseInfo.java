/*
 * Carries a purchase record: the persistent fingerprint from FingerPrint, an amount and a currency
 * code. Factory.createWithIds fills in the fingerprint from the device. toJson and
 * Factory.createWithJson convert to and from JSON, and createFormData passes the fields to
 * RequestParams.
 */
package jp.co.lorneto.cropro.entity;

import android.content.Context;

import jp.co.lorneto.cropro.util.FingerPrint;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {
    private final String fingerPrint;
    /**
     * Boxed so it can be null, although createWithJson only ever sets it from a non-negative
     * number.
     */
    private final Double purchase;
    private final String currency;

    private PurchaseInfo(String fingerPrint, Double purchase, String currency) {
        this.fingerPrint = fingerPrint;
        this.purchase = purchase;
        this.currency = currency;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o instanceof PurchaseInfo) {
            PurchaseInfo p = (PurchaseInfo)o;
            // purchase and currency are compared in a null-safe way, but a null fingerprint makes
            // the result false.
            return fingerPrint != null && fingerPrint.equals(p.fingerPrint)
                    && (purchase == null ? p.purchase == null : purchase.equals(p.purchase))
                    && (currency == null ? p.currency == null : currency.equals(p.currency));
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        StringBuffer sb = new StringBuffer();
        sb.append(fingerPrint);
        sb.append(purchase);
        sb.append(currency);
        return sb.toString().hashCode();
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public Double getPurchase() {
        return purchase;
    }

    public String getCurrency() {
        return currency;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("fingerprint", fingerPrint);
            // Android's JSONObject.put rejects NaN and infinite numbers with JSONException, so
            // such an amount makes toJson return null; a null amount is simply omitted.
            json.put("purchase", purchase);
            json.put("currency", currency);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static class Factory {
        public static PurchaseInfo createWithIds(Context context, Double purchase, String currency) {
            try {
                // Amount and currency are not checked here, and any exception escaping FingerPrint
                // yields null.
                String fingerPrint = FingerPrint.getFingerPrint(context);
                return new PurchaseInfo(fingerPrint, purchase, currency);
            } catch (Exception e) {
                return null;
            }
        }

        public static PurchaseInfo createWithJson(String json) {
            if (json == null) {
                return null;
            }

            try {
                JSONObject jsonObj = new JSONObject(json);
                String fingerPrint = jsonObj.getString("fingerprint");
                // getDouble also accepts a numeric string such as "12.5", and a missing key throws
                // and yields null.
                double purchase = jsonObj.getDouble("purchase");
                String currency = jsonObj.getString("currency");

                // A negative amount such as -1.0 is rejected with null, while zero passes.
                if (fingerPrint != null && purchase >= 0 && currency != null) {
                    return new PurchaseInfo(fingerPrint, purchase, currency);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public String createFormData(String orderType) {
        return RequestParams.getPurchaseInfoParams(
                orderType,
                fingerPrint,
                purchase,
                currency);
    }
}
