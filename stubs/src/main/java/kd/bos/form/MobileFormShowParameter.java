/*
 * Stand-in for the host platform's MobileFormShowParameter.
 */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
