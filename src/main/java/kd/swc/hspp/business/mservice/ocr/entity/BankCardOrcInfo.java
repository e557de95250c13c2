/*
 * Bean holding the card number read from a bank card image, exposed through a getter and setter.
 */
package kd.swc.hspp.business.mservice.ocr.entity;

/**
 * 银行卡识别内容
 */
public class BankCardOrcInfo {

    /** 卡号，可含分组空格 */
    private String cardNo;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
