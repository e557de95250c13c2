/*
 * Stand-in for the host platform's approval record group: one step of a bill's workflow.
 */
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordGroup {

    /**
     * 节点名称，如“提交”
     */
    String getActivityName();
}
