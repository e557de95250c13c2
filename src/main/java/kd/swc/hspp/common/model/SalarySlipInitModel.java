/*
 * Carries what a slip page load needs: the query dates, and whether loading stops together with
 * the message to show.
 */
package kd.swc.hspp.common.model;

import java.util.Date;
import java.util.List;

/**
 * 工资条页面加载参数：查询起止日期，及加载是否取消和取消提示
 */
public class SalarySlipInitModel {

    /**
     * Query start and end dates; no list size is enforced here.
     */
    private List<Date> dateList;

    /**
     * false until set, so the load goes ahead by default.
     */
    private boolean cancel;

    private String cancelMessage;

    public List<Date> getDateList() {
        return dateList;
    }

    public void setDateList(List<Date> dateList) {
        this.dateList = dateList;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
