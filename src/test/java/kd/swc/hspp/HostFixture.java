/*
 * Test setup for the in-memory store. signIn empties the store and creates a current user with an
 * employee, save writes a row from field/value pairs, and open shows a mobile form with custom
 * params.
 */
package kd.swc.hspp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.lang.Lang;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 测试数据：清空内存库，登录一个有人员的用户，按宿主方式打开表单
 */
public final class HostFixture {

    public static final String PERM_ITEM = "47150e89000000ac";

    private HostFixture() {
    }

    /**
     * 清空数据后创建用户（手机、邮箱）及其人员，并设为当前用户；返回人员
     */
    public static DynamicObject signIn(String phone, String email) {
        // Clearing first gives each test an empty store, so rows from earlier tests cannot affect
        // it.
        SWCDataServiceHelper.clearStore();
        DynamicObject user = save("bos_user", "name", "张三", "phone", phone, "email", email);
        // Setting the id, name and language makes code that later reads RequestContext act as this
        // user.
        RequestContext.get().setCurrUserId(user.getLong("id"));
        RequestContext.get().setUserName("张三");
        RequestContext.get().setLang(Lang.zh_CN);
        return save("hsbs_employee", "name", "张三", "user", user);
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        // Arguments are name/value pairs; an odd count leaves the last name without a value and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // Returns what saveOne returns; callers read the new id from it.
        return helper.saveOne(row);
    }

    public static FormView open(String formId, String... customParams) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        // Params are key/value pairs, handled the same way as in save.
        for (int i = 0; i < customParams.length; i += 2) {
            parameter.setCustomParam(customParams[i], customParams[i + 1]);
        }
        return FormView.open(parameter);
    }
}
