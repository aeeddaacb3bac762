// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.control;

import kd.bos.form.FormView;

/** A list of pictures by url. */
public class ImageList extends Control {
    private String[] imageUrls = new String[0];

    public ImageList(String key, FormView view) {
        super(key, view);
    }

    public void setImageUrls(String[] urls) {
        this.imageUrls = urls == null ? new String[0] : urls.clone();
        view.logShown("[images] " + key + " " + String.join(", ", imageUrls));
    }

    public String[] getImageUrls() {
        return imageUrls.clone();
    }
}
