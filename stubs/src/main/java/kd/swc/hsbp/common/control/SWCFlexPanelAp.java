/*
 * Stand-in for the SWC base library's SWCFlexPanelAp: a flex panel's metadata made by its Builder.
 */
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public class SWCFlexPanelAp extends FlexPanelAp {

    public static class Builder {

        private final SWCFlexPanelAp panel = new SWCFlexPanelAp();

        public Builder(String key) {
            panel.setKey(key);
        }

        public Builder setWrap(boolean wrap) {
            panel.put("wrap", wrap);
            return this;
        }

        public Builder setDirection(String direction) {
            panel.put("direction", direction);
            return this;
        }

        public Builder setAlignItems(String alignItems) {
            panel.put("alignItems", alignItems);
            return this;
        }

        public Builder setGrow(int grow) {
            panel.put("grow", grow);
            return this;
        }

        public Builder setShrink(int shrink) {
            panel.put("shrink", shrink);
            return this;
        }

        public Builder setHeight(String height) {
            panel.put("height", height);
            return this;
        }

        public Builder setFontSize(int fontSize) {
            panel.put("fontSize", fontSize);
            return this;
        }

        public Builder setPaddingTop(String paddingTop) {
            panel.put("paddingTop", paddingTop);
            return this;
        }

        public Builder setWidth(String width) {
            panel.put("width", width);
            return this;
        }

        public Builder setMargin(String top, String right, String bottom, String left) {
            panel.put("margin", top + " " + right + " " + bottom + " " + left);
            return this;
        }

        public Builder setRadius(String radius) {
            panel.put("radius", radius);
            return this;
        }

        public FlexPanelAp build() {
            return panel;
        }
    }
}
