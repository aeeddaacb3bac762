// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.OperationResult;

/** After an operation ran; the source is the FormOperate. */
public class AfterDoOperationEventArgs extends EventObject {
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(FormOperate source, OperationResult result) {
        super(source);
        this.operationResult = result;
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
