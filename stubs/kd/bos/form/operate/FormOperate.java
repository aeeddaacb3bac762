// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.operate;

/** An operation of a form: its key. */
public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
