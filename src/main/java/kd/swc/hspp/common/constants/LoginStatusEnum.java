/*
 * Lists the PC salary slip login states with their numeric codes and finds a state by its code.
 */
package kd.swc.hspp.common.constants;

/**
 * PC端工资条登录状态
 */
public enum LoginStatusEnum {

    /** 未设置密码 */
    NEW(0),
    /** 登录中 */
    LOGINING(1),
    /** 重置密码 */
    RESET(2),
    /** 已登录，工资条明细 */
    LOGINED_DETAIL(3),
    /** 已登录，薪资汇总 */
    LOGINED_TOTAL(4);

    private final int code;

    LoginStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * 根据编码获取登录状态，未知编码返回null
     */
    public static LoginStatusEnum getLoginStatusByCode(Integer code) {
        for (LoginStatusEnum statusEnum : values()) {
            // The null check runs before unboxing, so a null code returns null instead of
            // throwing. A code such as 5 matches no state and also gives null.
            if (code != null && statusEnum.code == code) {
                return statusEnum;
            }
        }
        return null;
    }
}
