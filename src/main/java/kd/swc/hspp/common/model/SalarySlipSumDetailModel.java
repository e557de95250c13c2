/*
 * Holds one slip for the summary view: its calendar id as text, its release month and its salary
 * item amounts, as filled by ContextHolder.
 */
package kd.swc.hspp.common.model;

import java.util.Date;
import java.util.List;

import kd.swc.hsbp.common.dto.salary.SalaryItemInfoDTO;

/**
 * 汇总明细：一个薪资日历的工资条，发放月份及各工资项金额
 */
public class SalarySlipSumDetailModel {

    /**
     * Text form of the calendar id, read with getString.
     */
    private final String calendarId;

    /**
     * When built by ContextHolder, this is the first day of the release month, not the exact
     * release time.
     */
    private final Date releaseTime;

    /**
     * The list is stored as given, not copied.
     */
    private final List<SalaryItemInfoDTO> salaryItemInfoList;

    public SalarySlipSumDetailModel(String calendarId, Date releaseTime, List<SalaryItemInfoDTO> salaryItemInfoList) {
        this.calendarId = calendarId;
        this.releaseTime = releaseTime;
        this.salaryItemInfoList = salaryItemInfoList;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public Date getReleaseTime() {
        return releaseTime;
    }

    public List<SalaryItemInfoDTO> getSalaryItemInfoList() {
        return salaryItemInfoList;
    }
}
