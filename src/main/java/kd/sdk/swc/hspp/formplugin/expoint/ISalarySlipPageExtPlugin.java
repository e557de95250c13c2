package kd.sdk.swc.hspp.formplugin.expoint;

import kd.sdk.swc.hspp.common.events.SalaryLabelApEventArgs;

/**
 * 移动端工资条页面扩展点
 */
public interface ISalarySlipPageExtPlugin {

    /**
     * 汇总金额标签绘制前，可改写标签
     */
    void beforeSumRedrawSalaryLabelAp(SalaryLabelApEventArgs args);
}
