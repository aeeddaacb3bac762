// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
