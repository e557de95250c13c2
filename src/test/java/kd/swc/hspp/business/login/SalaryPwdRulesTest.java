/*
 * Tests SalaryPwdHelper's password rules, phone-code sending and checking, and refused logins,
 * plus how the hspp_mobpwdinit page treats the isPerm parameter. Every call goes through a
 * string-keyed map built by verify or params. The phone-code test reads the sent code back out of
 * the msg_outbox store, so a send must come before a validation there. Tests that need a current
 * user and employee get them from HostFixture.signIn.
 */
package kd.swc.hspp.business.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.HostFixture;

class SalaryPwdRulesTest {

    /**
     * String.valueOf turns a null message into the text "null", so a password that passes every
     * check is asserted as "null". verifyType picks the checks: "1" only the rule on newPwd, "2"
     * only that both fields match, and "3" both fields non-empty and matching.
     */
    private static String verify(String newPwd, String verifyPwd, String type) {
        Map<String, String> map = new HashMap<>();
        map.put("newPwd", newPwd);
        map.put("verifyPwd", verifyPwd);
        map.put("verifyType", type);
        return String.valueOf(SalaryPwdHelper.verify(map).getMessage());
    }

    /**
     * Takes alternating key and value arguments, so an odd count fails at keyValues[i + 1] and a
     * key that is not a String fails the cast.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    void passwordRuleLengthAndCharacterKinds() {
        // One message covers every length or character-kind failure, so each case below compares
        // against it.
        String rule = "密码须为6-20位，且同时包含字母和数字。";
        // Boundaries: 5 characters fail, 6 and 20 pass, 21 fail, so both length limits are
        // inclusive; digits only or letters only also fail.
        assertEquals(rule, verify("abc12", null, "1"));
        assertEquals("null", verify("abc123", null, "1"));
        assertEquals("null", verify("abcdefghij1234567890", null, "1"));
        assertEquals(rule, verify("abcdefghij12345678901", null, "1"));
        assertEquals(rule, verify("123456", null, "1"));
        assertEquals(rule, verify("abcdef", null, "1"));
        // With type "3", an empty new password gets its own prompt rather than the rule message.
        assertEquals("请输入新密码。", verify("", "abc123", "3"));
    }

    @Test
    void verifyTypeChoosesTheFieldsChecked() {
        // Type "2" skips the rule, so "weak" twice passes; a 5-character second entry only trips
        // the mismatch check.
        assertEquals("null", verify("weak", "weak", "2"));
        assertEquals("两次输入的密码不一致，请重新输入。", verify("abc123", "abc12", "2"));
        assertEquals("请再次输入密码。", verify("abc123", "", "3"));
        assertEquals("两次输入的密码不一致，请重新输入。", verify("abc123", "abc124", "3"));
        // Type "1" never compares verifyPwd, so a different second entry still passes.
        assertEquals("null", verify("abc123", "abc124", "1"));
    }

    @Test
    void codeGoesOnlyToTheUsersPhoneAndServesOnce() {
        // Signs in with a phone number and an empty email; the returned row's id is the employee
        // used in every map below.
        long employeeId = HostFixture.signIn("13800000001", "").getLong("id");
        // A phone other than the bound one is refused before anything is sent, as the empty outbox
        // count on the next line shows.
        assertEquals("手机号与当前用户绑定的手机号不一致。",
                SalaryPwdHelper.sendCodeMessage(params("employeeId", employeeId, "phone", "13900000000")).getMessage());
        assertEquals(0, new SWCDataServiceHelper("msg_outbox").count(null));
        // Validating before any code was sent reports the code as expired.
        assertEquals("验证码已失效，请重新获取。",
                SalaryPwdHelper.validPhoneCode(params("employeeId", employeeId, "code", "123456")).getMessage());

        // The send to the bound phone returns false as its data here; the test asserts that value
        // as it stands.
        assertFalse((Boolean) SalaryPwdHelper.sendCodeMessage(params("employeeId", employeeId, "phone", "13800000001"))
                .getData());
        // Strips every non-digit from the message and keeps the first six digits, so no digit may
        // appear in the text before the code.
        String code = new SWCDataServiceHelper("msg_outbox").query("*", null)[0].getString("content")
                .replaceAll("\\D", "").substring(0, 6);
        assertTrue(SalaryPwdHelper.validPhoneCode(params("employeeId", employeeId, "code", code)).getSuccess());
        // Reusing the code that just succeeded fails, so a code serves one validation only.
        assertFalse(SalaryPwdHelper.validPhoneCode(params("employeeId", employeeId, "code", code)).getSuccess());
    }

    @Test
    void loginWithoutStoredPasswordIsRefused() {
        // A null email; no password is stored for this employee.
        long employeeId = HostFixture.signIn("13800000001", null).getLong("id");
        // With no stored password, a non-empty password is refused with the not-set message, while
        // an empty one still gets the enter-password prompt.
        assertEquals("您还未设置工资条密码。",
                SalaryPwdHelper.authenticatePassword(params("newPwd", "abc123", "employeeId", employeeId)).getMessage());
        assertEquals("请输入工资条密码。",
                SalaryPwdHelper.authenticatePassword(params("newPwd", "", "employeeId", employeeId)).getMessage());
    }

    @Test
    void openerPermissionAnswerOverridesGrants() {
        HostFixture.signIn("13800000001", null);
        // isPerm "1" opens the page even though nothing has been granted yet.
        assertTrue(HostFixture.open("hspp_mobpwdinit", "isPerm", "1").isOpened());
        PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), "hspp_mobsalaryslip", HostFixture.PERM_ITEM);
        // isPerm "0" refuses the page even after the grant, and an empty isPerm falls back to the
        // grant and opens it.
        assertFalse(HostFixture.open("hspp_mobpwdinit", "isPerm", "0").isOpened());
        assertTrue(HostFixture.open("hspp_mobpwdinit", "isPerm", "").isOpened());
    }
}
