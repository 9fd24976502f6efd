/*
 * Builds form-encoded request bodies for the event, config, purchase and shares requests. Each
 * public method fixes the field names and their order, and form joins the pairs.
 */
package jp.co.lorneto.cropro.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 各エンティティの送信用フォームデータ(application/x-www-form-urlencoded)を作成するクラス
 */
public class RequestParams {

    public static String getEventParams(String consumerKey, String adid, boolean tracking, String uuid, long createdAt) {
        return form("consumer_key", consumerKey, "adid", adid, "tracking", String.valueOf(tracking),
                "uuid", uuid, "created_at", String.valueOf(createdAt));
    }

    public static String getConfigInfoParams(String consumerKey, String adid, String fingerPrint, String country, String pid, boolean tracking) {
        return form("consumer_key", consumerKey, "adid", adid, "fingerprint", fingerPrint,
                "country", country, "pid", pid, "tracking", String.valueOf(tracking));
    }

    public static String getPurchaseInfoParams(String consumerKey, String fingerPrint, Double purchase, String currency) {
        // String.valueOf turns 120.0 into "120.0" and a null Double into the text "null".
        return form("consumer_key", consumerKey, "fingerprint", fingerPrint,
                "purchase", String.valueOf(purchase), "currency", currency);
    }

    public static String getSharesInfoParams(String consumerKey, String ad, String pid, String cpn) {
        return form("consumer_key", consumerKey, "ad", ad, "pid", pid, "cpn", cpn);
    }

    // name, value の順に並べた組をエンコードして & でつなぐ。null の値は空文字で送る
    private static String form(String... nameValues) {
        StringBuilder sb = new StringBuilder();
        try {
            // Expects an even number of arguments, taken as name then value.
            for (int i = 0; i < nameValues.length; i += 2) {
                if (i > 0) {
                    sb.append('&');
                }
                String value = nameValues[i + 1] == null ? "" : nameValues[i + 1];
                // Only values are encoded, as UTF-8, with a space sent as "+". For example,
                // form("a", null, "b", "x y") gives "a=&b=x+y".
                sb.append(nameValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
