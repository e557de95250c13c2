/*
 * Stand-in for the SWC base library's SWCLabelAp: a label's metadata made by its Builder.
 */
package kd.swc.hsbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

public class SWCLabelAp extends LabelAp {

    public static class Builder {

        private final SWCLabelAp label = new SWCLabelAp();

        public Builder(String key) {
            label.setKey(key);
        }

        public Builder setName(String name) {
            label.setName(new LocaleString(name));
            return this;
        }

        public Builder setFontSize(int fontSize) {
            label.setFontSize(fontSize);
            return this;
        }

        public Builder setForeColor(String foreColor) {
            label.setForeColor(foreColor);
            return this;
        }

        public Builder setMarginTop(String marginTop) {
            label.put("marginTop", marginTop);
            return this;
        }

        public LabelAp build() {
            return label;
        }
    }
}
