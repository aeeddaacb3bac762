// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.operate;

/** An operation of a form: its key and its type from the metadata. */
public class FormOperate {
    private final String operateKey;
    private final String type;

    public FormOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The type from the metadata, e.g. "save" or "newentry:entryentity". */
    public String getType() {
        return type;
    }
}
