// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

/** How a shown form opens. */
public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss css) {
    }
}
