/*
 * Maps a bank name to a card face image. Only exact name matches count, and every other name,
 * including null, gets the default picture.
 */
package kd.swc.hspp.common.constants;

/**
 * 银行卡样式：按银行名称取卡面背景图，其他银行用默认背景
 */
public enum BankCardStyleEnum {

    ICBC("中国工商银行", "/images/mobile/bankcard/icbc_bg.png"),
    ABC("中国农业银行", "/images/mobile/bankcard/abc_bg.png"),
    BOC("中国银行", "/images/mobile/bankcard/boc_bg.png"),
    CCB("中国建设银行", "/images/mobile/bankcard/ccb_bg.png"),
    BOCOM("交通银行", "/images/mobile/bankcard/bocom_bg.png"),
    CMB("招商银行", "/images/mobile/bankcard/cmb_bg.png"),
    PSBC("中国邮政储蓄银行", "/images/mobile/bankcard/psbc_bg.png"),
    /**
     * Its empty name means an empty bankName also resolves here inside the loop.
     */
    DEFAULT("", "/images/mobile/bankcard/default_bg.png");

    private final String bankName;

    private final String imgUrl;

    BankCardStyleEnum(String bankName, String imgUrl) {
        this.bankName = bankName;
        this.imgUrl = imgUrl;
    }

    /**
     * 银行的卡面背景图，未列出的银行为默认背景
     */
    public static String getBankCardImgByBankName(String bankName) {
        for (BankCardStyleEnum style : values()) {
            // Uses equals on the stored name, so a null argument never matches, and names must
            // match character for character.
            if (style.bankName.equals(bankName)) {
                return style.imgUrl;
            }
        }
        return DEFAULT.imgUrl;
    }
}
