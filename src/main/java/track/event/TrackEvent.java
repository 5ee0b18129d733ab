package track.event;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import appcode.AppCodeResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * One track event: the app code of its context, log tag, event id and a property map, which
 * fullMapStr keeps as JSON.
 */
public final class TrackEvent {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final Context context;
    public String appId;
    public String label;
    public String eventId;
    public String logTag;
    public String fullMapStr;

    private final Map<String, String> properties = new HashMap<>();

    public TrackEvent(Context context) {
        this.context = context;
        this.appId = AppCodeResolver.getAppCode(context);
        this.fullMapStr = GSON.toJson(properties);
    }

    public void addProperty(String key, String value) {
        properties.put(key, value);
        fullMapStr = GSON.toJson(properties);
    }

    public void addProperties(Map<String, String> map) {
        properties.putAll(map);
        fullMapStr = GSON.toJson(properties);
    }
}
