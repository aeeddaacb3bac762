// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

/** Per-page string cache of a view. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
