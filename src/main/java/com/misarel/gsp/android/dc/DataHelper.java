/*
 * Sends a map of form fields to a data-collection URL by HTTP POST, either as a plain URL-encoded
 * form or, for larger payloads, as one deflated, Base64- and URL-encoded string flagged by a "gz:
 * on" header. respFromPost picks the path through needDeflate. Both paths choose an HTTPS or plain
 * client from the URL prefix. Both throw IOException for any status outside 200..299, without
 * reading the response body.
 */
package com.misarel.gsp.android.dc;

import android.util.Base64;
import android.util.Log;

import com.misarel.gsp.android.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataHelper {
    private static final String LOG_TAG = DataHelper.class.getName();

    /**
     * A null postData fails in needDeflate before any request is made.
     */
    public static void respFromPost(String uri, Map<String, String> postData) throws IOException {
        if (needDeflate(postData)) {
            respFromPostDeflate(uri, postData);
        } else {
            respFromPostOrginal(uri, postData);
        }
    }

    /**
     * Measures Map.toString, so braces, "=" and ", " separators count: one field "a" with a
     * 400-character value gives 404 characters and takes the deflate path.
     */
    private static boolean needDeflate(Map<String, String> postData) {
        return postData.toString().length() > 320;
    }

    private static void respFromPostOrginal(String uri, Map<String, String> postData) throws IOException {
        Log.d(LOG_TAG, "respFromPost start...");
        // Any URI that does not start with "https" gets the plain client.
        DefaultHttpClient httpClient = uri.startsWith("https") ? HttpUtils.getHttpsClient() : HttpUtils.getHttpClient();
        HttpPost post = new HttpPost(uri);
        ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>(postData.size());
        for (Map.Entry<String, String> pair : postData.entrySet()) {
            valuePairs.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
        }
        // The form entity percent-encodes each field name and value here.
        post.setEntity(new UrlEncodedFormEntity(valuePairs));
        HttpResponse response = httpClient.execute(post);
        int code = response.getStatusLine().getStatusCode();
        if (code < 200 || code >= 300) {
            throw new IOException("Response status is " + code + ", not correct");
        }
        Log.d(LOG_TAG, "respFromPost code:" + code);
    }

    /**
     * Public, so callers can force this path for a payload of any size.
     */
    public static void respFromPostDeflate(String uri, Map<String, String> postData) throws IOException {
        Log.d(LOG_TAG, "respFromPostDeflate start...");
        DefaultHttpClient httpClient = uri.startsWith("https") ? HttpUtils.getHttpsClient() : HttpUtils.getHttpClient();
        HttpPost post = new HttpPost(uri);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> pair : postData.entrySet()) {
            // Builds "k1=v1&k2=v2" in the map's iteration order, with no encoding of individual
            // keys or values.
            if (sb.length() != 0) {
                sb.append('&');
            }
            sb.append(pair.getKey());
            sb.append('=');
            sb.append(pair.getValue());
        }
        // Base64 output can contain "+", "/" and "=", which this turns into percent escapes; an
        // empty map gives an empty body.
        String data = URLEncoder.encode(deflateAndBase64(sb.toString()), "ISO-8859-1");
        post.setEntity(new StringEntity(data, "ISO-8859-1"));
        // Marks the body as compressed for the receiving end, since the entity itself carries no
        // form content type.
        post.setHeader("gz", "on");
        HttpResponse response = httpClient.execute(post);
        int code = response.getStatusLine().getStatusCode();
        if (code < 200 || code >= 300) {
            throw new IOException("Response status is " + code + ", not correct");
        }
        Log.d(LOG_TAG, "respFromPostDeflate code:" + code);
    }

    private static String deflateAndBase64(String data) throws IOException {
        if (data == null || data.length() == 0) {
            return data;
        }
        // DeflaterOutputStream writes zlib-format data; close must run before toByteArray so the
        // final block and checksum are in the buffer.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(bos);
        dos.write(data.getBytes("utf-8"));
        dos.flush();
        dos.close();
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
