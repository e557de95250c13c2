/*
 * Stand-in for the host platform's FieldTip: a success or error mark on a field.
 */
package kd.bos.form;

public class FieldTip {

    private boolean success;

    private String fieldKey;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
