/*
 * Tests the PC payslip flow, in which the show pages hspp_pcsalaryslipshow and
 * hspp_pcsalarytotalshow host the set, login and forget pages as child views. Tests mostly act on
 * the newest child view and then check which pages were opened under the show page. seed signs in
 * without an email and grants the slip show page. storePassword saves "abc123" without checking
 * the result, and pages() lists the child entity ids in the order they were opened.
 */
package kd.swc.hspp.formplugin.web.login.pc;

import static kd.swc.hspp.HostFixture.PERM_ITEM;
import static kd.swc.hspp.HostFixture.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.FormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.HostFixture;
import kd.swc.hspp.business.login.SalaryPwdHelper;

class SalarySlipPcTest {

    private long employeeId;

    @BeforeEach
    void seed() {
        employeeId = HostFixture.signIn("13800000001", null).getLong("id");
        PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), "hspp_pcsalaryslipshow", PERM_ITEM);
    }

    private void storePassword() {
        Map<String, Object> map = new HashMap<>();
        map.put("newPwd", "abc123");
        map.put("verifyPwd", "abc123");
        map.put("employeeId", employeeId);
        // The result is ignored, so a failed save only shows up through the later page checks.
        SalaryPwdHelper.saveOrUpdateEmployeeIdPwd(map);
    }

    private static List<String> pages(FormView show) {
        // Keeps the opening order, so the printed list shows which page came first.
        return show.getChildViews().stream().map(FormView::getEntityId).collect(Collectors.toList());
    }

    @Test
    void showPageOpensSetPageOrJumpsToLogin() {
        // The total show page with isSum "1" and no grant does not open; adding isPerm "1" lets it
        // open and show its child page.
        assertFalse(open("hspp_pcsalarytotalshow", "isSum", "1").isOpened());
        assertTrue(open("hspp_pcsalarytotalshow", "isSum", "1", "isPerm", "1").getLastChild().isOpened());

        FormView show = open("hspp_pcsalaryslipshow");
        // With no stored password the show page opens only the set page, and passes it isSum "0".
        assertEquals("[hspp_pcpwdset]", pages(show).toString());
        assertEquals("0", show.getLastChild().getFormShowParameter().getCustomParam("isSum"));

        storePassword();
        // Once a password exists, a new show page lists the set page followed by the login page.
        assertEquals("[hspp_pcpwdset, hspp_pcpwdlogin]", pages(open("hspp_pcsalaryslipshow")).toString());
    }

    @Test
    void setPageChecksFieldsSavesAndJumpsToLogin() {
        FormView show = open("hspp_pcsalaryslipshow");
        FormView set = show.getLastChild();
        // "abc" fails the rule as it is set; "abc123" and a matching second entry pass.
        set.getModel().setValue("newpwd", "abc");
        assertFalse(set.getFieldTip("newpwd"));
        set.getModel().setValue("newpwd", "abc123");
        assertTrue(set.getFieldTip("newpwd"));
        set.getModel().setValue("verifypwd", "abc123");
        assertTrue(set.getFieldTip("verifypwd"));

        // The set page's login operation saves the password, puts the success message on the show
        // page and opens the login page there.
        set.invokeOperation("login");
        assertTrue(SalaryPwdHelper.isEmployeeIdExist(employeeId));
        assertEquals("[设置密码成功]", show.getMessages("success").toString());
        assertEquals("hspp_pcpwdlogin", show.getLastChild().getEntityId());
    }

    @Test
    void loginPageGreetsAndJumpsByShowPage() {
        storePassword();
        FormView show = open("hspp_pcsalaryslipshow");
        FormView login = show.getLastChild();
        // The login label greets the signed-in employee by name.
        assertEquals("Hi，张三，请输入工资条查询密码。", login.<Label>getControl("labelap").getText());

        login.getModel().setValue("newpwd", "abc999");
        login.invokeOperation("login");
        // A wrong password is reported as an error on the login page itself, and the next attempt
        // with the right one opens the detail page with a loginStatus parameter.
        assertEquals("[密码错误，请重新输入。]", login.getMessages("error").toString());
        login.getModel().setValue("newpwd", "abc123");
        login.invokeOperation("login");
        assertEquals("hspp_pcsalaryslipdetail", show.getLastChild().getEntityId());
        assertEquals(3, show.getLastChild().getFormShowParameter().getCustomParam("loginStatus"));

        // Forget opens the PC forget page under the same show page.
        login.invokeOperation("forget");
        assertEquals("hspp_pcpwdforget", show.getLastChild().getEntityId());

        PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), "hspp_pcsalarytotalshow", PERM_ITEM);
        // Once the total show page is granted, isSum "1" sends a correct login to the total detail
        // page.
        FormView total = open("hspp_pcsalarytotalshow", "isSum", "1");
        total.getLastChild().getModel().setValue("newpwd", "abc123");
        total.getLastChild().invokeOperation("login");
        assertEquals("hspp_pcsalarytotaldetail", total.getLastChild().getEntityId());
    }

    @Test
    void forgetPageSendsCodeAndResetsPassword() {
        storePassword();
        FormView show = open("hspp_pcsalaryslipshow");
        show.getLastChild().invokeOperation("forget");
        FormView forget = show.getLastChild();
        assertEquals("13800000001", forget.getModel().getValue("phone"));

        forget.getModel().setValue("phone", "13900000000");
        assertFalse(forget.getFieldTip("phone"));
        assertEquals("[手机号与当前用户绑定的手机号不一致。]", forget.getMessages("error").toString());
        forget.getModel().setValue("phone", "13800000001");

        // Sending starts a 59-second countdown, hides the get-code control and shows the input.
        forget.invokeOperation("codeget");
        assertEquals(59, forget.<CountDown>getControl("countdownap").getDuration());
        assertFalse(forget.isVisible("codeget"));
        assertTrue(forget.isVisible("codeinput"));
        String code = new SWCDataServiceHelper("msg_outbox").query("*", null)[0].getString("content")
                .replaceAll("\\D", "").substring(0, 6);

        // A leading "1" makes a seven-digit value, so the check fails and no new child page opens.
        forget.getModel().setValue("verifynumber", "1" + code);
        forget.invokeOperation("ok");
        assertFalse(forget.getFieldTip("verifynumber"));
        assertEquals("hspp_pcpwdforget", show.getLastChild().getEntityId());

        forget.getModel().setValue("verifynumber", code);
        forget.invokeOperation("ok");
        FormView reset = show.getLastChild();
        assertEquals("hspp_pcpwdset", reset.getEntityId());
        // A right code opens the set page again as the reset step, with its label set to a single
        // space.
        assertEquals(" ", reset.<Label>getControl("labelap").getText());
        // Two set pages now sit under the show page: the one opened first and the reset one.
        assertEquals(2, show.getChildViews().stream().filter(v -> v.getEntityId().equals("hspp_pcpwdset")).count());
    }

    @Test
    void payslipCardImageFollowsLanguage() {
        // Under the default language the card image has no URL; switching the request to en_US
        // gives the sample image path.
        assertNull(open("hspp_payslipselect").<Image>getControl("imageap").getUrl());
        RequestContext.get().setLang(Lang.en_US);
        assertEquals("/images/pc/other/biaoqian_sample.png", open("hspp_payslipselect").<Image>getControl("imageap").getUrl());
    }
}
