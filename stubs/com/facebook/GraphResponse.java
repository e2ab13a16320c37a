// Stand-in for the Facebook SDK: the answer to a Graph request, either its JSON body or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection {
        NEXT, PREVIOUS
    }

    private final GraphRequest request;
    private final JSONObject json;
    private final FacebookRequestError error;

    public GraphResponse(GraphRequest request, JSONObject json, FacebookRequestError error) {
        this.request = request;
        this.json = json;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    /** The request for the page that the body's paging links to, or null if there is none. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = json == null ? null : json.optJSONObject("paging");
        String link = paging == null ? "" : paging.optString(direction == PagingDirection.NEXT ? "next" : "previous");
        return link.isEmpty() ? null : new GraphRequest(request.getAccessToken(), link, null, HttpMethod.GET, null);
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (error != null ? error : json) + "}";
    }
}
