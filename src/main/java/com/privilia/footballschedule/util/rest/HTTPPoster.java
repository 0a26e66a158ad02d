package com.privilia.footballschedule.util.rest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;

public class HTTPPoster {

    /** POSTs the array as JSON and returns the answer's status line, e.g. "HTTP/1.1 200 OK". */
    public static String makeRequest(String url, JSONArray json) throws Exception {
        EasyHttpClient client = new EasyHttpClient();
        try {
            HttpPost post = new HttpPost(url);
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);
            HttpResponse response = client.execute(post);
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
            return response.getStatusLine().toString();
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
