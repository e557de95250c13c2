/*
 * Stand-in for the SWC flex panel builder: a flex panel metadata built property by property.
 */
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public class SWCFlexPanelAp extends FlexPanelAp {

    public static class Builder {

        private final SWCFlexPanelAp panel = new SWCFlexPanelAp();

        public Builder(String key) {
            panel.setKey(key);
        }

        private Builder set(String name, Object value) {
            panel.properties.put(name, value);
            return this;
        }

        public Builder setWrap(boolean wrap) {
            return set("wrap", wrap);
        }

        public Builder setDirection(String direction) {
            return set("direction", direction);
        }

        public Builder setAlignItems(String alignItems) {
            return set("alignItems", alignItems);
        }

        public Builder setFontSize(int fontSize) {
            return set("fontSize", fontSize);
        }

        public Builder setGrow(int grow) {
            return set("grow", grow);
        }

        public Builder setShrink(int shrink) {
            return set("shrink", shrink);
        }

        public Builder setPaddingTop(String paddingTop) {
            return set("paddingTop", paddingTop);
        }

        public Builder setHeight(String height) {
            return set("height", height);
        }

        public Builder setWidth(String width) {
            return set("width", width);
        }

        public Builder setMargin(String top, String right, String bottom, String left) {
            return set("margin", top + " " + right + " " + bottom + " " + left);
        }

        public Builder setRadius(String radius) {
            return set("radius", radius);
        }

        public FlexPanelAp build() {
            return panel;
        }
    }
}
