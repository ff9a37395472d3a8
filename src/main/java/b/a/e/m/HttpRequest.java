/*
 * Holds the method, URL and body of one request; the GET and empty-string defaults set first are
 * overwritten right away by the arguments, so null arguments end up stored as null.
 */
package b.a.e.m;

import app.network.task.HttpMethod;

public class HttpRequest {
    public String body;
    public HttpMethod method;
    public String url;

    public HttpRequest(HttpMethod method, String url, String body) {
        this.method = HttpMethod.GET;
        this.url = "";
        this.body = "";
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }
}
