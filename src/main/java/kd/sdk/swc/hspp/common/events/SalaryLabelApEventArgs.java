/*
 * Mutable holder, filled through its setters, that passes a summary type and its amount label
 * controls to page extension plugins before the labels are redrawn.
 */
package kd.sdk.swc.hspp.common.events;

import java.util.List;

import kd.bos.metadata.form.ControlAp;

/**
 * 汇总金额标签重绘事件参数：汇总类型（应发/实发容器标识）及其金额标签
 */
public class SalaryLabelApEventArgs {

    private String type;

    private List<ControlAp<?>> allLabelAps;

    public void setType(String type) {
        this.type = type;
    }

    public void setAllLabelAps(List<ControlAp<?>> allLabelAps) {
        this.allLabelAps = allLabelAps;
    }
}
