package kd.swc.hspp.business.bankcard;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 银行卡变更单常量
 */
public interface EditBillConstants {

    /** 暂存 */
    String STATUS_SAVED = "A";

    /** 已提交 */
    String STATUS_SUBMITTED = "B";

    /** 审批通过 */
    String STATUS_APPROVED = "C";

    /** 待重新提交 */
    String STATUS_RESUBMIT = "D";

    /** 审批不通过 */
    String STATUS_REJECTED = "E";

    /** 已废弃 */
    String STATUS_ABANDONED = "F";

    /** 审批中 */
    String STATUS_APPROVING = "G";

    /** 单据状态；小写后即页面上各状态标签的标识 */
    List<String> STATUSLIST = Collections.unmodifiableList(Arrays.asList(STATUS_SAVED, STATUS_SUBMITTED,
        STATUS_APPROVED, STATUS_RESUBMIT, STATUS_REJECTED, STATUS_ABANDONED, STATUS_APPROVING));

    /** 尚在审批中的状态 */
    List<String> PENDINGLIST =
        Collections.unmodifiableList(Arrays.asList(STATUS_SUBMITTED, STATUS_RESUBMIT, STATUS_APPROVING));

    /** 变更类型：新增 */
    String EDITTYPE_NEW = "0";

    /** 变更类型：修改 */
    String EDITTYPE_CHANGE = "1";
}
