// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormView;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public ComboEdit(String key, FormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = new ArrayList<>(items);
    }

    /** The items set by setComboItems, or null when never set (the metadata items apply). */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
