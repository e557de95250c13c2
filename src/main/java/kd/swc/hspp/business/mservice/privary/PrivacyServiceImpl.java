/*
 * Records the current user's agreement to a privacy statement. An existing record for the same
 * user and statement is reused instead of adding another.
 */
package kd.swc.hspp.business.mservice.privary;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 隐私声明服务：签署记录为 hspp_privacysign（user、privacyid、signtime）
 */
public class PrivacyServiceImpl implements IPrivacyService {

    @Override
    public Tuple<Boolean, Object> signPrivacy(Long privacyId) {
        // An unknown statement id fails, with null as the second item.
        if (new SWCDataServiceHelper("hspp_privacystatement").queryOne(privacyId) == null) {
            return new Tuple<>(Boolean.FALSE, null);
        }
        long userId = RequestContext.get().getCurrUserId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hspp_privacysign");
        DynamicObject sign = helper.queryOne("id",
            new QFilter("user", "=", userId).and("privacyid", "=", privacyId).toArray());
        // Only the first signing creates a record and stamps signtime. Later calls return the same
        // id unchanged.
        if (sign == null) {
            sign = helper.generateEmptyDynamicObject();
            sign.set("user", userId);
            sign.set("privacyid", privacyId);
            sign.set("signtime", new Date());
            sign = helper.saveOne(sign);
        }
        return new Tuple<>(Boolean.TRUE, sign.getLong("id"));
    }
}
