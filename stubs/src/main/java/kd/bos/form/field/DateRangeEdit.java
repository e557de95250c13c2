/*
 * Stand-in for the host platform's DateRangeEdit: a date range field keeping its selectable bounds.
 */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {

    private Date minDate;

    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
