/*
 * Stand-in for the host platform's workflow service: the steps of a bill's workflow are rows of
 * wf_approvalrecord (businesskey, activityname, userid, time) in the in-memory store.
 */
package kd.bos.servicehelper.workflow;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class WorkflowServiceHelper {

    private static final String RECORD = "wf_approvalrecord";

    /**
     * 发起单据的审批流程：记下当前用户的“提交”节点
     */
    public static void startProcess(String entityNumber, String businessKey) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(RECORD);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("entity", entityNumber);
        row.set("businesskey", businessKey);
        row.set("activityname", "提交");
        row.set("userid", RequestContext.get().getCurrUserId());
        row.set("time", new Date());
        helper.saveOne(row);
    }

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        DynamicObject[] rows = new SWCDataServiceHelper(RECORD).query("activityname",
                new QFilter[] {new QFilter("businesskey", "=", businessKey)}, "time");
        return Stream.of(rows).map(row -> (IApprovalRecordGroup) () -> row.getString("activityname"))
                .collect(Collectors.toList());
    }
}
