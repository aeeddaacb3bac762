// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.metadata.form;

/** Design-time metadata of a control: its key (and name). */
public class ControlAp<T> {
    private String key;
    private String name;

    public ControlAp() {
    }

    public ControlAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
