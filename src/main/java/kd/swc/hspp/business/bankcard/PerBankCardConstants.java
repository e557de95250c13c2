package kd.swc.hspp.business.bankcard;

/**
 * 个人银行卡常量
 */
public interface PerBankCardConstants {

    /** 个人银行卡 */
    String ENTITY_PERBANKCARD = "hsbs_perbankcard";

    /** 银行卡变更单 */
    String ENTITY_EDITBILL = "hsas_perbceditbill";

    /** 发薪设置 */
    String ENTITY_PAYSETTING = "hsas_paysetting";

    /** 银行卡与变更单的附件面板 */
    String ATTACHMENT_PANEL = "attachmentpanel";

    /** 银行卡用途：个税申报 */
    long PURPOSE_TAX = 1002000L;
}
