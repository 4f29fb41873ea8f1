package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the page cache the host hands to a plug-in: a plain map.
 */
public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }
}
