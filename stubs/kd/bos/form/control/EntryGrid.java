// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry (key = entry key); selection and current row are kept by the data model. */
public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new HashMap<>();

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    /** Selected row indexes, ascending. */
    public int[] getSelectRows() {
        return view.getDataModel().getSelectedRows(key);
    }

    /** Selects these rows (the first becomes the current row). */
    public void selectRows(int... rows) {
        view.getDataModel().setSelectedRows(key, rows);
    }

    /** Selects one row and makes it current. */
    public void selectRows(int row, boolean focus) {
        view.getDataModel().setSelectedRows(key, row);
    }

    public void setColumnProperty(String field, String property, Object value) {
        columnProperties.put(field + "." + property, value);
    }

    public Object getColumnProperty(String field, String property) {
        return columnProperties.get(field + "." + property);
    }

    public void setCollapse(boolean collapse) {
    }

    /** Selection state of a grid. */
    public static class EntryState {
        private final int[] selectedRows;

        public EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
