package com.zenvemex.AllPaws.utilities;

import android.net.Uri;

import com.android.volley.toolbox.HurlStack;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

/**
 * Points every web service and image URL at one base URL (the setting
 * com.zenvemex.AllPaws.WEB_SERVICES_URL): keeps each URL's path and query and puts the base in
 * front of them.
 */
public class WebServicesUrlRewriter implements HurlStack.UrlRewriter, Picasso.RequestTransformer {

    private final String baseUrl;

    public WebServicesUrlRewriter(String baseUrl) {

        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;

    }

    @Override
    public String rewriteUrl(String originalUrl) {

        Uri uri = Uri.parse(originalUrl);
        String query = uri.getEncodedQuery();
        return baseUrl + uri.getEncodedPath() + (query == null ? "" : "?" + query);

    } // rewriteUrl

    @Override
    public Request transformRequest(Request request) {

        if (request.uri == null) { return request; }
        return request.buildUpon().setUri(Uri.parse(rewriteUrl(request.uri.toString()))).build();

    } // transformRequest

}
