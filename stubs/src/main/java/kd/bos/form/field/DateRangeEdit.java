/*
 * Stand-in for the host platform's DateRangeEdit: a date range field keeping its selectable bounds
 * as the date field does.
 */
package kd.bos.form.field;

public class DateRangeEdit extends DateEdit {
}
