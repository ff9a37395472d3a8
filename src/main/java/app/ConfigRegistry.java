package app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import b.a.e.m.HttpRequest;

/**
 * The tracker APIs from the ad-network reply ("trackers"), by type such as "session_tracker".
 */
public class ConfigRegistry {
    public static final ConfigRegistry instance = new ConfigRegistry();
    public final Map<String, HttpRequest> apis = new ConcurrentHashMap<>();

    public static ConfigRegistry getInstance() {
        return instance;
    }

    public void putApi(String apiType, HttpRequest request) {
        apis.put(apiType, request);
    }

    /**
     * Null until the server has named the API.
     */
    public HttpRequest getRequest(String apiType) {
        return apis.get(apiType);
    }
}
