package com.privilia.footballschedule.util.rest;

import com.privilia.footballschedule.Constants;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * DefaultHttpClient with a one-call GET.
 */
public class EasyHttpClient extends DefaultHttpClient {

    public EasyHttpClient() {
        HttpConnectionParams.setConnectionTimeout(getParams(), Constants.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(getParams(), Constants.CONNECTION_TIMEOUT);
    }

    /** Returns the body of the answer, or null when it has none. */
    public String get(String url) throws IOException {
        HttpResponse response = execute(new HttpGet(url));
        HttpEntity entity = response.getEntity();
        return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
    }
}
