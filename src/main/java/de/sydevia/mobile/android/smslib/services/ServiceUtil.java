/*
 * Converts an HTTP client cookie to a JSON string and back, so a cookie can be stored or passed
 * around as plain text. The JSON form uses the keys name, value, path, domain and isSecure, plus
 * expire in epoch milliseconds when the cookie has an expiry date. Parsing accepts that JSON form
 * and falls back to a semicolon-separated key=value form that carries only name, value and path.
 */
package de.sydevia.mobile.android.smslib.services;

import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.util.Log;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains some helpful workers.
 */
public final class ServiceUtil {

    /**
     * The class tag.
     */
    private static final String TAG = "ServiceUtil";

    /** Constant for the cookie name. */
    private static final String COOKIE_NAME = "name";

    /** Constant for the cookie value. */
    private static final String COOKIE_VALUE = "value";

    /** Constant for the cookie path value. */
    private static final String COOKIE_PATH = "path";

    /** Constant for the cookie expire date. */
    private static final String COOKIE_EXPIRE = "expire";

    /** Constant for the cookie domain. */
    private static final String COOKIE_DOMAIN = "domain";

    /** Constant for the cookie secure. */
    private static final String COOKIE_IS_SECURE = "isSecure";

    private ServiceUtil() {
        super();
    }

    /**
     * Creates a JSON stringified cookie representation.
     * @param cookie
     *            The cookie to convert.
     * @return Stringified cookie.
     * @see ServiceUtil#convertCookie(String)
     */
    public static String convertCookie(Cookie cookie) {
        // A JSONException from put is only logged, and the fields written up to that point are
        // still returned, so the result may lack keys.
        JSONObject json = new JSONObject();
        try {
            json.put(COOKIE_NAME, cookie.getName());
            json.put(COOKIE_VALUE, cookie.getValue());
            json.put(COOKIE_PATH, cookie.getPath());
            json.put(COOKIE_DOMAIN, cookie.getDomain());
            json.put(COOKIE_IS_SECURE, cookie.isSecure());
            // A cookie without an expiry date gets no expire key, which the reader turns back into
            // no expiry.
            Date expire = cookie.getExpiryDate();
            if (expire != null) {
                json.put(COOKIE_EXPIRE, expire.getTime());
            }
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
        return json.toString();
    }

    /**
     * Re-Create a cookie object from a JSON stringifyed cookie.
     * @param convertedCookie
     *            JSON stringifyed cookie.
     * @return The cookie.
     * @see ServiceUtil#convertCookie(Cookie)
     */
    public static Cookie convertCookie(String convertedCookie) {
        // try to convert it from JSON format
        Cookie cookie;
        try {
            JSONObject jCookie = new JSONObject(convertedCookie);
            // optString gives an empty string for a missing key, so JSON without a name still
            // yields a cookie, with an empty name.
            String name = jCookie.optString(COOKIE_NAME);
            String value = jCookie.optString(COOKIE_VALUE);
            BasicClientCookie clientCookie = new BasicClientCookie(name, value);
            String path = jCookie.optString(COOKIE_PATH);
            clientCookie.setPath(path);
            String domain = jCookie.optString(COOKIE_DOMAIN);
            // An empty domain is skipped, leaving the cookie's domain unset.
            if (!TextUtils.isEmpty(domain)) {
                clientCookie.setDomain(domain);
            }
            boolean isSecure = jCookie.optBoolean(COOKIE_IS_SECURE, false);
            if (isSecure) {
                clientCookie.setSecure(true);
            }
            // optLong returns 0 for a missing key, and only positive values set an expiry, so 0 or
            // a negative value means no expiry.
            long expire = jCookie.optLong(COOKIE_EXPIRE);
            if (expire > 0) {
                clientCookie.setExpiryDate(new Date(expire));
            }
            cookie = clientCookie;
        } catch (JSONException e) {
            // if not formated as JSON string, try to split
            String name = "";
            String value = "";
            String path = "";
            // For example name=a;value=b;path=/ gives a cookie a=b with path /. Keys must match
            // exactly, with no surrounding spaces, and unknown keys are ignored; splitting with a
            // limit of 2 keeps any further = inside the value.
            String[] cookies = TextUtils.split(convertedCookie, ";");
            for (String entry : cookies) {
                String[] values = entry.split("=", 2);
                if (values[0].equals(COOKIE_NAME)) {
                    name = values[1];
                } else if (values[0].equals(COOKIE_VALUE)) {
                    value = values[1];
                } else if (values[0].equals(COOKIE_PATH)) {
                    path = values[1];
                }
            }

            // This form never sets a domain, secure flag or expiry.
            BasicClientCookie clientCookie = new BasicClientCookie(name, value);
            clientCookie.setPath(path);
            cookie = clientCookie;
        }

        return cookie;
    }

}
