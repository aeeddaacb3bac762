// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.metadata.form;

/** Design-time metadata of a control: its key. */
public class ControlAp<T> {
    private String key;

    public ControlAp() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
