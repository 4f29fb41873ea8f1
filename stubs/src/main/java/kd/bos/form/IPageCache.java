package kd.bos.form;

/**
 * Stand-in for the host platform's page cache contract: text values kept for one page.
 */
public interface IPageCache {

    void put(String key, String value);

    String get(String key);
}
