/*
 * Stand-in for the host platform's image metadata.
 */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Image;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<Image> {

    public void setImageKey(String imageKey) {
        put("imageKey", imageKey);
    }

    public void setWidth(LocaleString width) {
        put("width", width.toString());
    }

    public void setHeight(LocaleString height) {
        put("height", height.toString());
    }
}
