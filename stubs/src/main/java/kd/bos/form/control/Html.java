/*
 * Stand-in for the host platform's Html control: keeps the html it shows.
 */
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    /**
     * 平台接口名即为 setConent
     */
    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
