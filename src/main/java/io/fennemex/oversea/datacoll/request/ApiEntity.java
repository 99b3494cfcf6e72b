package io.fennemex.oversea.datacoll.request;

import java.util.Map;

/**
 * A request's full URL and its params, as UriHelper builds them.
 */
public class ApiEntity {
    public String url;
    public Map<String, String> params;

    public ApiEntity(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }
}
