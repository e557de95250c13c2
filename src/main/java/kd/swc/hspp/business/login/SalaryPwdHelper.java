/*
 * Static support for the payslip password flow. It checks and stores a salted SHA-256 password per
 * employee, verifies login attempts, and sends and checks six-digit verification codes by SMS and
 * email. It also has small mobile page helpers for tips, labels and redirects. Passwords are
 * stored in hspp_salaryslippwd as salt text, a dollar sign and the Base64 digest, and
 * authenticatePassword splits that same layout. Verification codes and button states live only in
 * static in-memory maps, so sendCodeMessage must run before validPhoneCode for the same employee,
 * and a successful check consumes the code.
 */
package kd.swc.hspp.business.login;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;

/**
 * 工资条密码：校验、保存、登录验证、验证码及移动端页面辅助
 */
public final class SalaryPwdHelper {

    private static final String ENTITY_PWD = "hspp_salaryslippwd";

    private static final String PROJECT = "swc-hspp-business";

    /** 页面提示标签 */
    private static final String LABELAP_TIP = "labelap_tip";

    /** 验证码有效期：5分钟 */
    private static final long CODE_VALID_MILLIS = 5 * 60 * 1000L;

    /**
     * One SecureRandom shared by password salts and verification codes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 页面按钮是否可用，按pageId */
    private static final Map<String, Boolean> PAGE_BTN_ENABLE = new ConcurrentHashMap<>();

    /** 人员的验证码及失效时间 */
    private static final Map<Long, String[]> PHONE_CODES = new ConcurrentHashMap<>();

    private SalaryPwdHelper() {
    }

    public static void setPageBtnEnableCache(String pageId, Boolean enable) {
        PAGE_BTN_ENABLE.put(pageId, enable);
    }

    public static boolean isBtnEnable(String pageId) {
        // A page with no cached entry, or a null one, counts as disabled.
        return Boolean.TRUE.equals(PAGE_BTN_ENABLE.get(pageId));
    }

    /**
     * 人员是否已设置工资条密码
     */
    public static Boolean isEmployeeIdExist(Long employeeId) {
        // A null id gives false without a query. Otherwise, any password row for the employee
        // counts as set.
        return employeeId != null && new SWCDataServiceHelper(ENTITY_PWD).count(employeeFilter(employeeId)) > 0;
    }

    /**
     * 设置输入框是否为正确状态
     */
    public static void setControlField(AbstractMobFormPlugin plugin, String key, Boolean isSuccess) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isSuccess);
        fieldTip.setFieldKey(key);
        plugin.getView().showFieldTip(fieldTip);
    }

    /**
     * 页面提示语
     */
    public static void setMessageValue(AbstractMobFormPlugin plugin, String message) {
        setLabelValue(plugin, LABELAP_TIP, message);
    }

    public static void setLabelValue(AbstractFormPlugin plugin, String key, String value) {
        Label label = plugin.getView().getControl(key);
        label.setText(value);
    }

    /**
     * 跳转到移动端页面，带上本页面的isSum、isPerm参数
     */
    public static void redirectPageByFormId(AbstractMobFormPlugin plugin, String formId) {
        // Only isSum and isPerm are passed on, and the page opens floating.
        IFormView view = plugin.getView();
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("isSum", view.getFormShowParameter().getCustomParam("isSum"));
        showParameter.setCustomParam("isPerm", view.getFormShowParameter().getCustomParam("isPerm"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(showParameter);
    }

    /**
     * 登录后跳转：isSum为1到薪资汇总，否则到工资条
     */
    public static void redirectPageByIsSum(AbstractMobFormPlugin plugin) {
        String isSum = (String) plugin.getView().getFormShowParameter().getCustomParam("isSum");
        // Any isSum other than 1, including none, leads to the payslip page.
        redirectPageByFormId(plugin, "1".equals(isSum) ? "hspp_salaryslipdetailsum" : "hspp_mobsalaryslip");
    }

    /**
     * 删除当前人员的工资条密码
     */
    public static void deleteSalaryPwd(AbstractMobFormPlugin plugin) {
        // The employee is resolved from the current user, not from the plugin. Without one,
        // nothing is deleted.
        Long employeeId = IEmployeeService.getInstance().getEmployeeInfo().item2;
        if (employeeId != null) {
            new SWCDataServiceHelper(ENTITY_PWD).deleteByFilter(employeeFilter(employeeId));
        }
    }

    /**
     * 校验密码，verifyType：1校验新密码，2校验确认密码，其他校验全部
     */
    public static ApiResult verify(Map<String, String> map) {
        String newPwd = map.get("newPwd");
        String verifyPwd = map.get("verifyPwd");
        String verifyType = map.get("verifyType");
        // Type 2 skips the new-password checks, type 1 skips the confirmation checks, and any
        // other type, including null, runs both. The first failure is returned.
        if (!"2".equals(verifyType)) {
            if (SWCStringUtils.isEmpty(newPwd)) {
                return ApiResult.fail(ResManager.loadKDString("请输入新密码。", "SalaryPwdHelper_0", PROJECT, new Object[0]));
            }
            // The password must be 6 to 20 characters with at least one letter and one digit:
            // abc123 passes, while abcdef and 12345 fail.
            if (!newPwd.matches("^(?=.*[A-Za-z])(?=.*\\d).{6,20}$")) {
                return ApiResult.fail(ResManager.loadKDString("密码须为6-20位，且同时包含字母和数字。", "SalaryPwdHelper_1",
                        PROJECT, new Object[0]));
            }
        }
        if (!"1".equals(verifyType)) {
            if (SWCStringUtils.isEmpty(verifyPwd)) {
                return ApiResult.fail(ResManager.loadKDString("请再次输入密码。", "SalaryPwdHelper_2", PROJECT, new Object[0]));
            }
            // Compared against newPwd even when only the confirmation is checked, so a null newPwd
            // always gives the mismatch message.
            if (!verifyPwd.equals(newPwd)) {
                return ApiResult.fail(ResManager.loadKDString("两次输入的密码不一致，请重新输入。", "SalaryPwdHelper_3",
                        PROJECT, new Object[0]));
            }
        }
        return ApiResult.success(null);
    }

    /**
     * 校验并保存人员的工资条密码（加盐散列）
     */
    public static ApiResult saveOrUpdateEmployeeIdPwd(Map<String, Object> map) {
        Map<String, String> verifyMap = new HashMap<>(4);
        verifyMap.put("newPwd", (String) map.get("newPwd"));
        verifyMap.put("verifyPwd", (String) map.get("verifyPwd"));
        // Type 3 forces both checks before anything is stored.
        verifyMap.put("verifyType", "3");
        ApiResult verify = verify(verifyMap);
        if (!verify.getSuccess()) {
            return verify;
        }
        Long employeeId = (Long) map.get("employeeId");
        if (employeeId == null) {
            return ApiResult.fail(ResManager.loadKDString("未找到人员信息。", "SalaryPwdHelper_4", PROJECT, new Object[0]));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_PWD);
        // An existing row is updated in place, so this path keeps one password row per employee.
        // Otherwise a new row is linked to the hsbs_employee record.
        DynamicObject pwd = helper.queryOne("id,employee,password", employeeFilter(employeeId));
        if (pwd == null) {
            pwd = helper.generateEmptyDynamicObject();
            pwd.set("employee", new SWCDataServiceHelper("hsbs_employee").queryOne(employeeId));
        }
        // A new 16-byte salt is drawn on every save, so the stored value changes even when the
        // password does not.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String saltText = Base64.getEncoder().encodeToString(salt);
        // Stored as Base64 salt, then $, then the Base64 SHA-256 of the salt text followed by the
        // password. Base64 never contains $, so the first $ separates the two parts.
        pwd.set("password", saltText + "$" + hash(saltText, (String) map.get("newPwd")));
        helper.saveOne(pwd);
        return ApiResult.success(null);
    }

    /**
     * 验证人员输入的工资条密码
     */
    public static ApiResult authenticatePassword(Map<String, Object> map) {
        String password = (String) map.get("newPwd");
        if (SWCStringUtils.isEmpty(password)) {
            return ApiResult.fail(ResManager.loadKDString("请输入工资条密码。", "SalaryPwdHelper_5", PROJECT, new Object[0]));
        }
        Long employeeId = (Long) map.get("employeeId");
        DynamicObject pwd = employeeId == null ? null
                : new SWCDataServiceHelper(ENTITY_PWD).queryOne("password", employeeFilter(employeeId));
        if (pwd == null) {
            return ApiResult.fail(ResManager.loadKDString("您还未设置工资条密码。", "SalaryPwdHelper_6", PROJECT, new Object[0]));
        }
        // Split limit 2 recovers the salt and digest from the layout written by
        // saveOrUpdateEmployeeIdPwd.
        String[] stored = pwd.getString("password").split("\\$", 2);
        // The attempt is hashed with the stored salt, and the two Base64 digests are compared as
        // UTF-8 bytes with MessageDigest.isEqual.
        if (!MessageDigest.isEqual(stored[1].getBytes(StandardCharsets.UTF_8),
                hash(stored[0], password).getBytes(StandardCharsets.UTF_8))) {
            return ApiResult.fail(ResManager.loadKDString("密码错误，请重新输入。", "SalaryPwdHelper_7", PROJECT, new Object[0]));
        }
        return ApiResult.success(null);
    }

    /**
     * 向人员手机发送六位验证码，人员用户有邮箱时同时发送邮件；data为是否发送了邮件
     */
    public static ApiResult sendCodeMessage(Map<String, Object> map) {
        Long employeeId = (Long) map.get("employeeId");
        String phone = (String) map.get("phone");
        DynamicObject employee = employeeId == null ? null : new SWCDataServiceHelper("hsbs_employee").queryOne(employeeId);
        if (employee == null) {
            return ApiResult.fail(ResManager.loadKDString("未找到人员信息。", "SalaryPwdHelper_4", PROJECT, new Object[0]));
        }
        // The phone must match the one bound to the employee's user before any code is generated.
        ApiResult phoneResult = isValidEmployeePhone(phone, employee.getLong("user.id"));
        if (!phoneResult.getSuccess()) {
            return phoneResult;
        }
        // nextInt(1000000) gives 0 to 999999, and %06d keeps leading zeros, so 4821 becomes
        // 004821.
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        // Stored before sending, with expiry at now plus 300000 ms.
        PHONE_CODES.put(employeeId, new String[] {code, String.valueOf(System.currentTimeMillis() + CODE_VALID_MILLIS)});
        String content = String.format(ResManager.loadKDString("您的工资条密码验证码为%s，5分钟内有效。", "SalaryPwdHelper_8",
                PROJECT, new Object[0]), code);
        MessageServiceHelper.sendShortMessage(phone, content);
        String email = employee.getString("user.email");
        boolean sendEmail = SWCStringUtils.isNotEmpty(email);
        if (sendEmail) {
            MessageServiceHelper.sendEmail(email,
                    ResManager.loadKDString("工资条密码验证码", "SalaryPwdHelper_9", PROJECT, new Object[0]), content);
        }
        // data is true only when an email was also sent; buildChannelMessage reads this flag.
        return ApiResult.success(sendEmail);
    }

    /**
     * 校验人员的验证码，五分钟内有效，验证通过后失效
     */
    public static ApiResult validPhoneCode(Map<String, Object> map) {
        Long employeeId = (Long) map.get("employeeId");
        String code = (String) map.get("code");
        if (SWCStringUtils.isEmpty(code)) {
            return ApiResult.fail(ResManager.loadKDString("请输入验证码。", "SalaryPwdHelper_10", PROJECT, new Object[0]));
        }
        String[] sent = employeeId == null ? null : PHONE_CODES.get(employeeId);
        // A missing entry, or a current time past the stored expiry, gives the expired message.
        if (sent == null || System.currentTimeMillis() > Long.parseLong(sent[1])) {
            return ApiResult.fail(ResManager.loadKDString("验证码已失效，请重新获取。", "SalaryPwdHelper_11", PROJECT, new Object[0]));
        }
        // A wrong code leaves the entry in place, so retries work until expiry.
        if (!sent[0].equals(code)) {
            return ApiResult.fail(ResManager.loadKDString("验证码错误，请重新输入。", "SalaryPwdHelper_12", PROJECT, new Object[0]));
        }
        // Removed only after a match, so the same code cannot pass twice.
        PHONE_CODES.remove(employeeId);
        return ApiResult.success(null);
    }

    /**
     * 验证码发送渠道提示
     */
    public static String buildChannelMessage(ApiResult apiResult, String phone, String email) {
        String message = String.format(ResManager.loadKDString("验证码已发送至手机%s", "SalaryPwdHelper_13", PROJECT,
                new Object[0]), phone);
        // The email clause is added only when the send result's data is Boolean TRUE. Either way,
        // the message ends with a full stop.
        if (Boolean.TRUE.equals(apiResult.getData())) {
            message += String.format(ResManager.loadKDString("和邮箱%s", "SalaryPwdHelper_14", PROJECT, new Object[0]), email);
        }
        return message + "。";
    }

    /**
     * 手机号是否为用户绑定的手机号
     */
    public static ApiResult isValidEmployeePhone(String phone, Long userId) {
        if (SWCStringUtils.isEmpty(phone)) {
            return ApiResult.fail(ResManager.loadKDString("请输入手机号。", "SalaryPwdHelper_15", PROJECT, new Object[0]));
        }
        // Fails when the user is missing or the phone differs in any character, since the
        // comparison is exact string equality.
        DynamicObject user = new SWCDataServiceHelper("bos_user").queryOne("phone",
                new QFilter[] {new QFilter("id", "=", userId)});
        if (user == null || !phone.equals(user.getString("phone"))) {
            return ApiResult.fail(ResManager.loadKDString("手机号与当前用户绑定的手机号不一致。", "SalaryPwdHelper_16",
                    PROJECT, new Object[0]));
        }
        return ApiResult.success(null);
    }

    private static QFilter[] employeeFilter(Long employeeId) {
        return new QFilter[] {new QFilter("employee", "=", employeeId)};
    }

    /**
     * Computes SHA-256 over the UTF-8 bytes of the salt text followed by the password and returns
     * it as Base64. The checked exception is rethrown unchecked, since every Java platform must
     * provide SHA-256.
     */
    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
