/*
 * Stand-in for the host platform's approval record control: keeps its parameters and the workflow
 * steps it shows.
 */
package kd.bos.workflow.component;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class ApprovalRecord extends Control {

    private Map<String, Object> parameters;

    private List<IApprovalRecordGroup> arData;

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public List<IApprovalRecordGroup> getArData() {
        return arData;
    }

    public void setArData(List<IApprovalRecordGroup> arData) {
        this.arData = arData;
    }
}
