/*
 * Default slip page extension whose hook leaves the summary salary labels unchanged.
 */
package kd.swc.hspp.formplugin.web.mobile;

import kd.sdk.swc.hspp.common.events.SalaryLabelApEventArgs;
import kd.sdk.swc.hspp.formplugin.expoint.ISalarySlipPageExtPlugin;

/**
 * 工资条页面的默认扩展：标签保持原样
 */
public class DefaultSalaryBaseExtPlugin implements ISalarySlipPageExtPlugin {

    @Override
    public void beforeSumRedrawSalaryLabelAp(SalaryLabelApEventArgs args) {
        // 默认不改写
    }
}
