/*
 * Stand-in for the host platform's approval record control: keeps the workflow steps it shows.
 */
package kd.bos.workflow.component;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class ApprovalRecord extends Control {

    private List<IApprovalRecordGroup> arData;

    public void setParameters(Map<String, Object> parameters) {
        // 审批记录的展示参数在替身中无需保留
    }

    public List<IApprovalRecordGroup> getArData() {
        return arData;
    }

    public void setArData(List<IApprovalRecordGroup> arData) {
        this.arData = arData;
    }
}
