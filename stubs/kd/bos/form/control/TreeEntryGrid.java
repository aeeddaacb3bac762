// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.control;

import kd.bos.form.FormView;

/** Entry grid whose rows form a tree by "pid". */
public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key, FormView view) {
        super(key, view);
    }
}
