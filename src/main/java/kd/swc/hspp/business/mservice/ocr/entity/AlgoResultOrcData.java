/*
 * Plain bean that fastjson fills through its setters from the algorithm service response.
 */
package kd.swc.hspp.business.mservice.ocr.entity;

/**
 * 算法服务的识别结果：errorCode 为0时成功，data 为识别出的内容
 */
public class AlgoResultOrcData {

    private int errorCode;

    private String description;

    /**
     * Untyped, so callers convert it to whatever shape their algorithm returns.
     */
    private Object data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
