/*
 * Stand-in for the host platform's BillShowParameter.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
}
