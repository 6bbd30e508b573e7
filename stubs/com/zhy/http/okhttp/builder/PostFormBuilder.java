// Stand-in for okhttputils' PostFormBuilder: a POST of a form, sent as multipart when files are added.
package com.zhy.http.okhttp.builder;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PostFormBuilder {

    private String url;
    private Object tag;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<Object[]> files = new ArrayList<>();

    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostFormBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostFormBuilder addParams(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** Adds all these params to those already given. */
    public PostFormBuilder params(Map<String, String> params) {
        // Merges into the params already added; okhttputils' params(Map) replaces the whole map,
        // dropping earlier addParams calls.
        this.params.putAll(params);
        return this;
    }

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new Object[]{name, filename, file});
        return this;
    }

    public RequestCall build() {
        try {
            RequestBody body;
            if (files.isEmpty()) {
                FormEncodingBuilder form = new FormEncodingBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
                }
                body = form.build();
            } else {
                MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    multipart.addFormDataPart(param.getKey(), param.getValue() == null ? "" : param.getValue());
                }
                for (Object[] file : files) {
                    String filename = (String) file[1];
                    String type = URLConnection.guessContentTypeFromName(filename);
                    multipart.addFormDataPart((String) file[0], filename,
                            RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), (File) file[2]));
                }
                body = multipart.build();
            }
            return new RequestCall(new Request.Builder().url(url).tag(tag).post(body).build(), null);
        } catch (RuntimeException e) {
            // A null or bad url goes to onError on execute rather than being thrown here as in
            // okhttputils.
            return new RequestCall(null, e);
        }
    }
}
