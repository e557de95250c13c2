/*
 * Stand-in for the host platform's Container: keeps its background image.
 */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    private String backgroundImg;

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }
}
