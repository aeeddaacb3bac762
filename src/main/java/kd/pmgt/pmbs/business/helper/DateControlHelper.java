package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/** Display mask of date controls. */
public final class DateControlHelper {

    private DateControlHelper() {
    }

    /** Sets the display mask (e.g. "yyyy-MM") of the date control with the given key on the view. */
    public static void changeDateMask(IFormView view, String key, String mask) {
        Map<String, Object> meta = new HashMap<>(4);
        meta.put("type", "datetime");
        meta.put("mask", mask);
        view.updateControlMetadata(key, meta);
    }
}
