/*
 * HTTP verbs the tasks can use, each holding the name passed to setRequestMethod.
 */
package app.network.task;

public enum HttpMethod {
    POST("POST"),
    PUT("PUT"),
    GET("GET");

    public String value = "";

    HttpMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
