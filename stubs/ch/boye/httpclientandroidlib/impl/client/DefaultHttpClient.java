/*
 * Stand-in for HttpClient-for-Android (ch.boye.httpclientandroidlib), which is Apache HttpClient
 * under another package and is not served: a thin adapter handing on to Apache HttpClient 4.5.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.IOException;

/**
 * Adapter over Apache 4.5's client, where execute answers with a wrapper that reads only status
 * line, entity and first header from the response, while the library hands back the full response.
 */
public class DefaultHttpClient implements HttpClient {
    private final HttpParams params;
    private final org.apache.http.impl.client.DefaultHttpClient client;

    public DefaultHttpClient() {
        this(null, new BasicHttpParams());
        org.apache.http.impl.client.DefaultHttpClient.setDefaultHttpParams(params);
    }

    public DefaultHttpClient(ClientConnectionManager conman, HttpParams params) {
        this.params = params;
        this.client = new org.apache.http.impl.client.DefaultHttpClient(conman, params);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        final org.apache.http.HttpResponse response = client.execute(request);
        return new HttpResponse() {
            @Override
            public StatusLine getStatusLine() {
                return response.getStatusLine();
            }

            @Override
            public HttpEntity getEntity() {
                org.apache.http.HttpEntity entity = response.getEntity();
                return entity == null ? null : new Entity(entity);
            }

            @Override
            public Header getFirstHeader(String name) {
                final org.apache.http.Header header = response.getFirstHeader(name);
                return header == null ? null : header::getValue;
            }
        };
    }

    @Override
    public HttpParams getParams() {
        return params;
    }

    private static class Entity extends HttpEntityWrapper implements HttpEntity {
        Entity(org.apache.http.HttpEntity wrapped) {
            super(wrapped);
        }
    }
}
