// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Multi-language text; the current locale is zh_CN. */
public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    /**
     * This stub fixes the current locale at zh_CN, whereas the platform resolves it from the
     * current request's language.
     */
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            map.forEach(ls::setItem);
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String v = get(CURRENT);
        if (v == null) {
            for (String o : values()) {
                if (o != null) {
                    return o;
                }
            }
        }
        return v;
    }

    public void setLocaleValue(String value) {
        setItem(CURRENT, value);
    }

    public void setItem(String localeId, String value) {
        if (localeId != null) {
            put(localeId, value);
        }
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    @Override
    public String getLocaleValue_en() {
        return get("en");
    }

    public LocaleString copy() {
        return fromMap(this);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
