// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** Design-time metadata of an attachment panel. */
public class AttachmentPanelAp extends ControlAp<Object> {
    public AttachmentPanelAp() {
    }
}
