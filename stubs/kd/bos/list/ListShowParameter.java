// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Parameter of a list form (also the F7 selection list of a basedata field). */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private int f7Style;
    private boolean multiSelect;
    private boolean showApproved;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** True when the list shows audited (billstatus C) data only. */
    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + " list=" + billFormId + (multiSelect ? " multi" : "") + " f7style=" + f7Style
                + (showApproved ? " approved" : "") + " filters=" + listFilterParameter.all();
    }
}
