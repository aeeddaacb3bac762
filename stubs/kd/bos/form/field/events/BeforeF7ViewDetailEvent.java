// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.field.events;

import java.util.EventObject;

/** Before the detail of a basedata value opens; cancel stops the platform opening it. */
public class BeforeF7ViewDetailEvent extends EventObject {
    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
