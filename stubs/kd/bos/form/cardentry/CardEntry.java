// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

/** An entry shown as cards; fields inside a card can be hidden per row. */
public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new HashMap<>();

    public CardEntry(String key, FormView view) {
        super(key, view);
    }

    public void setChildVisible(Boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(k + "#" + row, visible);
        }
    }

    /** Whether field key is visible in card row (default true). */
    public boolean isChildVisible(int row, String key) {
        return childVisible.getOrDefault(key + "#" + row, Boolean.TRUE);
    }
}
