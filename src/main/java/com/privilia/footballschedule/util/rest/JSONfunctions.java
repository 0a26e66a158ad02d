package com.privilia.footballschedule.util.rest;

import android.util.Log;

import org.json.JSONObject;

public class JSONfunctions {

    /** GETs the URL and parses the answer; null when the request or the parse fails. */
    public static JSONObject getJSONfromURL(String url) {
        EasyHttpClient client = new EasyHttpClient();
        try {
            return new JSONObject(client.get(url));
        } catch (Exception e) {
            Log.e("JSONfunctions", "Error getting " + url + ": " + e);
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
