// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.events;

import java.util.EventObject;

/** Before an operation runs; the source is the FormOperate. Cancel stops the operation. */
public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
