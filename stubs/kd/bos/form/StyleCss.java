// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
