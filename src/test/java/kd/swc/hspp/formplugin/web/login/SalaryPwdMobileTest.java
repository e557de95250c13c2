/*
 * Drives the mobile password pages hspp_mobpwdinit, hspp_pwdforget, hspp_mobpwdreset and
 * hspp_mobpwdsuccess: each test sets field values, invokes operations and then checks panel
 * visibility, the tip label, messages and the child views each page opened. Before every test,
 * seed signs in with a phone and an email and grants the mobile salary slip entity, which the
 * login redirect needs. storePassword saves a password through SalaryPwdHelper. passwords() reads
 * every stored hspp_salaryslippwd row, so the tests can see whether an operation wrote, kept or
 * deleted the stored password.
 */
package kd.swc.hspp.formplugin.web.login;

import static kd.swc.hspp.HostFixture.PERM_ITEM;
import static kd.swc.hspp.HostFixture.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hcdm.mservice.AdjConfirmBillService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.HostFixture;
import kd.swc.hspp.business.login.SalaryPwdHelper;

class SalaryPwdMobileTest {

    /**
     * Reset by seed before each test, since each sign-in creates a new employee row.
     */
    private long employeeId;

    @BeforeEach
    void seed() {
        // The email given here is what the forget page prefills and names in its sent-code tip.
        employeeId = HostFixture.signIn("13800000001", "zs@example.com").getLong("id");
        // Without this grant the login operation refuses to open hspp_mobsalaryslip; one test
        // later deletes every grant to show that refusal.
        grant("hspp_mobsalaryslip");
    }

    private static void grant(String entity) {
        PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), entity, PERM_ITEM);
    }

    /**
     * Asserts success, so a broken save fails inside the helper instead of in a later visibility
     * check.
     */
    private void storePassword(String password) {
        Map<String, Object> map = new HashMap<>();
        map.put("newPwd", password);
        map.put("verifyPwd", password);
        map.put("employeeId", employeeId);
        assertTrue(SalaryPwdHelper.saveOrUpdateEmployeeIdPwd(map).getSuccess());
    }

    /**
     * labelap_tip is the label every page below uses for field and operation errors.
     */
    private static String tip(FormView view) {
        return view.<Label>getControl("labelap_tip").getText();
    }

    private static DynamicObject[] passwords() {
        // A null filter returns every row, so tests compare counts and the first row's hash.
        return new SWCDataServiceHelper("hspp_salaryslippwd").query("password", null);
    }

    @Test
    void openingInitPageChecksPermissionEmployeeAndStoredPassword() {
        // With no stored password the init page shows the set panel and hides the login panel.
        FormView set = open("hspp_mobpwdinit");
        assertTrue(set.isVisible("flexset"));
        assertFalse(set.isVisible("flexlogin"));

        storePassword("abc123");
        FormView login = open("hspp_mobpwdinit");
        assertTrue(login.isVisible("flexlogin"));
        // The login panel greets the signed-in employee by the name the fixture gave them.
        assertEquals("张三", login.<Label>getControl("labelap_namelogin").getText());

        // isSum "1" without the summary grant cancels the opening with the summary permission
        // message.
        FormView summary = open("hspp_mobpwdinit", "isSum", "1");
        assertFalse(summary.isOpened());
        assertEquals("您没有“我的薪资汇总”的“查询”权限，请联系管理员。", summary.getCancelMessage());

        // Deleting every employee makes the page show its error panel; isVisible on flexset
        // returning null means that panel's visibility was never set.
        new SWCDataServiceHelper("hsbs_employee").deleteByFilter(null);
        FormView noEmployee = open("hspp_mobpwdinit");
        assertTrue(noEmployee.isVisible("flexerror"));
        assertEquals("您没有使用许可，无法访问，请联系管理员。", noEmployee.<Label>getControl("labelerror").getText());
        assertNull(noEmployee.isVisible("flexset"));
    }

    @Test
    void settingPasswordChecksFieldsStoresHashAndShowsLogin() {
        FormView view = open("hspp_mobpwdinit");
        // Setting a value runs the field check at once: getFieldTip returns false for a rejected
        // value and true for an accepted one.
        view.getModel().setValue("textfield_newpwd", "abcdef");
        assertFalse(view.getFieldTip("textfield_newpwd"));
        assertEquals("密码须为6-20位，且同时包含字母和数字。", tip(view));
        view.getModel().setValue("textfield_newpwd", "abc123");
        assertTrue(view.getFieldTip("textfield_newpwd"));
        view.getModel().setValue("textfield_verifypwd", "abc124");
        assertFalse(view.getFieldTip("textfield_verifypwd"));

        // With mismatched entries, confirm writes no row and shows the mismatch tip.
        view.invokeOperation("donothing_confirm");
        assertEquals(0, passwords().length);
        assertEquals("两次输入的密码不一致，请重新输入。", tip(view));

        view.getModel().setValue("textfield_verifypwd", "abc123");
        view.invokeOperation("donothing_confirm");
        assertEquals("[message: 设置密码成功]", view.getMessages().toString());
        String stored = passwords()[0].getString("password");
        // The stored value does not contain the plain password, and after saving the page clears
        // the new-password field and switches to the login panel.
        assertFalse(stored.contains("abc123"));
        assertEquals("", view.getModel().getValue("textfield_newpwd"));
        assertTrue(view.isVisible("flexlogin"));
        assertFalse(view.isVisible("flexset"));

        // A second confirm with the cleared fields adds no message and leaves the stored hash as
        // it was.
        view.invokeOperation("donothing_confirm");
        assertEquals(1, view.getMessages().size());
        assertEquals(stored, passwords()[0].getString("password"));
    }

    @Test
    void loggingInRedirectsByIsSumOrRefuses() {
        storePassword("abc123");
        FormView view = open("hspp_mobpwdinit");
        view.getModel().setValue("textfield_pwd", "abc999");
        view.invokeOperation("donothing_relogin");
        // A wrong password gives the error tip and opens no child view.
        assertEquals("密码错误，请重新输入。", tip(view));
        assertTrue(view.getChildViews().isEmpty());

        view.getModel().setValue("textfield_pwd", "abc123");
        view.invokeOperation("donothing_relogin");
        // The right password opens the slip page and clears the password field.
        assertEquals("hspp_mobsalaryslip", view.getLastChild().getEntityId());
        assertEquals("", view.getModel().getValue("textfield_pwd"));

        // isSum "1" together with isPerm "1" sends a successful login to the summary page instead.
        FormView summary = open("hspp_mobpwdinit", "isSum", "1", "isPerm", "1");
        summary.getModel().setValue("textfield_pwd", "abc123");
        summary.invokeOperation("donothing_relogin");
        assertEquals("hspp_salaryslipdetailsum", summary.getLastChild().getEntityId());

        new SWCDataServiceHelper("perm_grant").deleteByFilter(null);
        // With every grant deleted, relogin reports the slip permission error and the child count
        // stays at the one page opened earlier.
        view.invokeOperation("donothing_relogin");
        assertEquals("[您没有“我的工资条”的“查询”权限，请联系管理员。]", view.getMessages("error").toString());
        assertEquals(1, view.getChildViews().size());
    }

    @Test
    void forgetLinkAndCleaningPassword() {
        storePassword("abc123");
        FormView view = open("hspp_mobpwdinit");
        // Forget opens hspp_pwdforget as a child view.
        view.invokeOperation("donothing_forgetpwd");
        assertEquals("hspp_pwdforget", view.getLastChild().getEntityId());

        // Clean deletes the stored password and opens a new init page, which then shows the set
        // panel because no password remains.
        view.invokeOperation("donothing_clean");
        assertEquals(0, passwords().length);
        FormView init = view.getLastChild();
        assertEquals("hspp_mobpwdinit", init.getEntityId());
        assertTrue(init.isVisible("flexset"));
    }

    @Test
    void forgetPageSendsAndChecksCode() {
        FormView view = open("hspp_pwdforget");
        // Phone and email are prefilled from the signed-in user given to seed.
        assertEquals("13800000001", view.getModel().getValue("textfield_phone"));
        assertEquals("zs@example.com", view.getModel().getValue("email"));

        // A phone that differs from the bound one is rejected as it is set.
        view.getModel().setValue("textfield_phone", "13900000000");
        assertFalse(view.getFieldTip("textfield_phone"));
        assertEquals("手机号与当前用户绑定的手机号不一致。", tip(view));
        view.getModel().setValue("textfield_phone", "13800000001");

        view.invokeOperation("donothing_sendmsg");
        DynamicObject[] sent = new SWCDataServiceHelper("msg_outbox").query("*", null);
        // Two outbox rows are written, matching the tip that names both the phone and the email;
        // the first row is addressed to the phone.
        assertEquals(2, sent.length);
        assertEquals("13800000001", sent[0].getString("receiver"));
        // Same extraction as the helper test: drop non-digits and keep the first six.
        String code = sent[0].getString("content").replaceAll("\\D", "").substring(0, 6);
        assertTrue(sent[0].getString("content").contains(code));
        assertEquals("验证码已发送至手机13800000001和邮箱zs@example.com。", tip(view));
        // After a send, the send label hides and the re-get control shows behind a 59-second
        // countdown; ending the countdown swaps them back.
        assertFalse(view.isVisible("labelap_sendmsg"));
        assertTrue(view.isVisible("code_reget"));
        CountDown countDown = view.getControl("countdownap");
        assertEquals(59, countDown.getDuration());
        countDown.end();
        assertTrue(view.isVisible("labelap_sendmsg"));
        assertFalse(view.isVisible("code_reget"));

        // Picks a wrong code that cannot equal the real one: "000000" unless the real code is
        // "000000", and then "111111".
        view.getModel().setValue("textfield_codeget", code.equals("000000") ? "111111" : "000000");
        view.invokeOperation("donothing_confirm");
        assertEquals("验证码错误，请重新输入。", tip(view));
        assertTrue(view.getChildViews().isEmpty());

        view.getModel().setValue("textfield_codeget", code);
        view.invokeOperation("donothing_confirm");
        // The right code opens the reset page and disables btnconfirm, so a second confirm opens
        // nothing further and the child count stays at one.
        assertEquals("hspp_mobpwdreset", view.getLastChild().getEntityId());
        assertFalse(view.isEnabled("btnconfirm"));
        view.invokeOperation("donothing_confirm");
        assertEquals(1, view.getChildViews().size());
    }

    @Test
    void resetPageStoresNewPasswordAndClearsAdjustmentCache() {
        storePassword("abc123");
        // Seeds the adjustment confirm cache with this employee's id as a string, so the test can
        // check that a reset removes it.
        AdjConfirmBillService.CONFIRM_CACHE.add(String.valueOf(employeeId));
        FormView view = open("hspp_mobpwdreset");
        // "short1" has six characters with letters and digits, so it passes the rule; "short" only
        // makes the entries differ.
        view.getModel().setValue("textfield_newpwd", "short1");
        view.getModel().setValue("textfield_verifypwd", "short");
        view.invokeOperation("donothing_confirm");
        assertEquals("两次输入的密码不一致，请重新输入。", tip(view));
        assertTrue(view.getChildViews().isEmpty());

        view.getModel().setValue("textfield_verifypwd", "short1");
        view.invokeOperation("donothing_confirm");
        // A successful reset disables the button, opens the init page, clears the field and drops
        // the cache entry, and the new password then authenticates.
        assertFalse(view.isEnabled("btnconfirm"));
        assertEquals("hspp_mobpwdinit", view.getLastChild().getEntityId());
        assertEquals("", view.getModel().getValue("textfield_newpwd"));
        assertFalse(AdjConfirmBillService.CONFIRM_CACHE.contains(String.valueOf(employeeId)));
        Map<String, Object> login = new HashMap<>();
        login.put("newPwd", "short1");
        login.put("employeeId", employeeId);
        assertTrue(SalaryPwdHelper.authenticatePassword(login).getSuccess());
    }

    @Test
    void successPageReturnsToLoginOnlyWithStoredPassword() {
        FormView view = open("hspp_mobpwdsuccess");
        view.invokeOperation("donothing_login");
        // With no stored password the login operation on the success page opens nothing; once one
        // is stored, it opens the init page.
        assertTrue(view.getChildViews().isEmpty());
        storePassword("abc123");
        view.invokeOperation("donothing_login");
        assertEquals("hspp_mobpwdinit", view.getLastChild().getEntityId());
    }

    @Test
    void passwordRowsBelongToTheirEmployee() {
        storePassword("abc123");
        DynamicObject other = HostFixture.save("hsbs_employee", "name", "李四");
        // Only the employee with a stored row is found; another employee without a row and a null
        // id both give false.
        assertTrue(SalaryPwdHelper.isEmployeeIdExist(employeeId));
        assertFalse(SalaryPwdHelper.isEmployeeIdExist(other.getLong("id")));
        assertFalse(SalaryPwdHelper.isEmployeeIdExist(null));
    }
}
