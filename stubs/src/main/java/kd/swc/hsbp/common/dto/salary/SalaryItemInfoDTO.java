/*
 * Stand-in for the SWC base library's SalaryItemInfoDTO: one salary item's calculated amount on a
 * salary slip, in its calculation currency.
 */
package kd.swc.hsbp.common.dto.salary;

public class SalaryItemInfoDTO {

    private final long salaryItemId;

    private final String calAmount;

    private final long calCurrencyId;

    public SalaryItemInfoDTO(long salaryItemId, String calAmount, long calCurrencyId) {
        this.salaryItemId = salaryItemId;
        this.calAmount = calAmount;
        this.calCurrencyId = calCurrencyId;
    }

    /**
     * 无工资项的空行
     */
    public boolean isNull() {
        return salaryItemId == 0L;
    }

    public long getSalaryItemId() {
        return salaryItemId;
    }

    public String getCalAmount() {
        return calAmount;
    }

    public long getCalCurrencyId() {
        return calCurrencyId;
    }
}
