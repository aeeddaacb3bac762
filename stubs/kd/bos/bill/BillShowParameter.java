// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Parameter to open one bill by primary key. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatusValue(int value) {
        setStatus(OperationStatus.fromValue(value));
    }

    @Override
    public String toString() {
        String s = super.toString();
        int i = s.indexOf(" status=");
        return pkId == null ? s : s.substring(0, i) + " pk=" + pkId + s.substring(i);
    }
}
