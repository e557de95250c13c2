/*
 * Holds one calendar's slip totals as built by ContextHolder, and orders models by release time,
 * then by calendar id.
 */
package kd.swc.hspp.common.model;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

/**
 * 一个薪资日历的工资条：核算币种、应发、实发；按发放时间、再按日历id排序
 */
public class SalaryCalendarModel implements Comparable<SalaryCalendarModel> {

    /**
     * Null release times sort first, and equal times fall back to id. Two models released together
     * with ids 5 and 9 sort as 5, then 9.
     */
    private static final Comparator<SalaryCalendarModel> ORDER = Comparator
            .comparing((SalaryCalendarModel model) -> model.releaseTime, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(model -> model.id);

    private final Long id;

    /**
     * null when the slip's currency id was 0.
     */
    private final Long calCurrencyId;

    private final BigDecimal totalSalary;

    private final BigDecimal netSalary;

    private final Date releaseTime;

    /**
     * Amounts may be null when the slip had none.
     */
    public SalaryCalendarModel(Long id, Long calCurrencyId, BigDecimal totalSalary, BigDecimal netSalary, Date releaseTime) {
        this.id = id;
        this.calCurrencyId = calCurrencyId;
        this.totalSalary = totalSalary;
        this.netSalary = netSalary;
        this.releaseTime = releaseTime;
    }

    public Long getId() {
        return id;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public BigDecimal getTotalSalary() {
        return totalSalary;
    }

    public BigDecimal getNetSalary() {
        return netSalary;
    }

    @Override
    public int compareTo(SalaryCalendarModel other) {
        // equals is not overridden, so compareTo returning 0 does not make two models equal.
        return ORDER.compare(this, other);
    }
}
