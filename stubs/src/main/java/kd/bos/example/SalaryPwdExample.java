/*
 * The example: the host's part of a mobile salary-slip password run on the stand-in host. It seeds
 * a user and an employee with the slip permission, opens hspp_mobpwdinit as the mobile entry
 * would, sets a password, logs in with it, and prints what the page shows and where it went.
 */
package kd.bos.example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryPwdExample {

    public static void main(String[] args) {
        SWCDataServiceHelper users = new SWCDataServiceHelper("bos_user");
        DynamicObject user = users.generateEmptyDynamicObject();
        user.set("name", "张三");
        user.set("phone", "13800000001");
        users.saveOne(user);
        SWCDataServiceHelper employees = new SWCDataServiceHelper("hsbs_employee");
        DynamicObject employee = employees.generateEmptyDynamicObject();
        employee.set("name", "张三");
        employee.set("user", user);
        employees.saveOne(employee);
        RequestContext.get().setCurrUserId(user.getLong("id"));
        RequestContext.get().setUserName("张三");
        PermissionServiceHelper.grant(user.getLong("id"), "hspp_mobsalaryslip", "47150e89000000ac");

        MobileFormShowParameter entry = new MobileFormShowParameter();
        entry.setFormId("hspp_mobpwdinit");
        entry.setCustomParam("isSum", "0");
        FormView page = FormView.open(entry);
        System.out.println("opened hspp_mobpwdinit: set panel visible " + page.isVisible("flexset")
                + ", login panel visible " + page.isVisible("flexlogin"));

        page.getModel().setValue("textfield_newpwd", "abc123");
        page.getModel().setValue("textfield_verifypwd", "abc123");
        page.invokeOperation("donothing_confirm");
        System.out.println("set password: " + page.getMessages() + ", login panel visible " + page.isVisible("flexlogin")
                + ", stored hash " + new SWCDataServiceHelper("hspp_salaryslippwd").query("password", null)[0]
                .getString("password"));
        System.out.println("login panel greets: " + page.<Label>getControl("labelap_namelogin").getText());

        page.getModel().setValue("textfield_pwd", "abc999");
        page.invokeOperation("donothing_relogin");
        System.out.println("wrong password: " + page.<Label>getControl("labelap_tip").getText() + ", pages opened "
                + page.getChildViews().size());
        page.getModel().setValue("textfield_pwd", "abc123");
        page.invokeOperation("donothing_relogin");
        System.out.println("logged in, went to: " + page.getLastChild().getEntityId());
    }
}
