// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
