package kd.swc.hspp.business.mservice.privary;

import kd.bos.dataentity.Tuple;

/**
 * 隐私声明服务
 */
public interface IPrivacyService {

    static IPrivacyService getInstance() {
        return new PrivacyServiceImpl();
    }

    /**
     * 当前用户签署隐私声明
     *
     * @return item1 是否成功；成功时 item2 为签署记录id，失败时为原因（无则为null）
     */
    Tuple<Boolean, Object> signPrivacy(Long privacyId);
}
