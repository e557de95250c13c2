/*
 * Stand-in for the host platform's LabelAp: the metadata of a label.
 */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {

    public void setName(LocaleString name) {
        put("name", name.toString());
    }

    public void setFontSize(int fontSize) {
        put("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        put("foreColor", foreColor);
    }
}
