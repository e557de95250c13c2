/*
 * Drives the mobile forgot-password page: it prefills the current user's phone and email, sends a
 * verification code to that phone, and checks the code before sending the user on to the reset
 * page. beforeBindData stores the employee id in the page cache under "employeeid". sendMessage
 * and validPhoneCode both read it back, so binding has to happen before either operation runs. A
 * per-page button flag held by SalaryPwdHelper gates the confirm operation: it is set true after
 * binding and false once a confirm succeeds. A countdown control switches the page between the
 * send-code label and the re-get panel.
 */
package kd.swc.hspp.formplugin.web.login;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.business.login.SalaryPwdHelper;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;
import kd.swc.hspp.business.permissions.PermissionHelper;

public final class SalaryPwdForgetPlugin extends AbstractMobFormPlugin {

    private static final Log logger = LogFactory.getLog(SalaryPwdForgetPlugin.class);

    /**
     * 发送消息
     **/
    private static final String DONOTHING_SENDMSG = "donothing_sendmsg";

    /**
     * 提交确定
     **/
    private static final String DONOTHING_CONFIRM = "donothing_confirm";

    /**
     * 电话号码TextField控件
     **/
    private static final String TEXTFIELD_PHONE = "textfield_phone";

    /**
     * 邮箱TextField控件
     **/
    private static final String TEXTFIELD_EMAIL = "email";

    /**
     * 验证码TextField控件
     **/
    private static final String TEXTFIELD_CODE = "textfield_code";

    /**
     * 获取验证码TextField控件
     **/
    private static final String TEXTFIELD_CODEGET = "textfield_codeget";

    /**
     * 获取验证码LabelAp控件
     **/
    private static final String LABELAP_SENDMSG = "labelap_sendmsg";

    /**
     * 重新获取验证码控件
     **/
    private static final String CODE_REGET = "code_reget";

    /**
     * 倒计时控件
     **/
    private static final String COUNTDOWNAP = "countdownap";



    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addCountDownListener();
    }


    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);

        // 是否有工资单权限
        boolean isHavePermission = PermissionHelper.salarySlipIsHavePermission(getView(),"47150e89000000ac");
        // Without salary-slip permission nothing is cached and the code panels keep their designed
        // visibility.
        if (!isHavePermission) {
            return;
        }

        // The id defaults to 0 when the employee service reports no match (item1 false), so the
        // cached text is always a parseable number once permission passes.
        Long employeeId = 0L;
        Tuple<Boolean, Long> tuple = IEmployeeService.getInstance().getEmployeeInfo();
        if (tuple.item1) {
            employeeId = tuple.item2;
        }

        // 把人员信息放入缓存
        getPageCache().put("employeeid", String.valueOf(employeeId));

        // Sets the starting state: the send-code label is shown and the re-get countdown panel is
        // hidden.
        this.setCodeFlexVisible(Boolean.TRUE,Boolean.FALSE);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);

        // 设置按钮为可点击状态
        SalaryPwdHelper.setPageBtnEnableCache(this.getView().getPageId(), Boolean.TRUE);

        this.fillCurrentUserContactInfo();
    }

    /**
     * 获取当前登陆用户的联系方式信息-手机、邮箱
     */
    private void fillCurrentUserContactInfo() {

        // Reads only the phone and email of the logged-in user's bos_user row; when no row
        // matches, both fields stay as they are.
        Long userId = RequestContext.get().getCurrUserId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_user");
        DynamicObject user = helper.queryOriginalOne("phone,email", new QFilter[]{
                new QFilter("id", "=", userId)
        });
        // bos_user.phone
        String phone;
        // bos_user.email
        String email;

        if (user != null) {
            phone = user.getString("phone");
            email = user.getString("email");
            getModel().setValue(TEXTFIELD_PHONE, phone);
            getModel().setValue(TEXTFIELD_EMAIL, email);
            // updateView pushes the model values just set to the mobile client.
            getView().updateView(TEXTFIELD_PHONE);
            getView().updateView(TEXTFIELD_EMAIL);
        }

    }



    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        // 当前发生变化的字段key
        String fieldKey = args.getProperty().getName();

        switch (fieldKey) {

            // 手机号输入框
            case TEXTFIELD_PHONE:
                // Every phone edit is checked against the employee record at once; the valid case
                // clears the field's error state here, while the invalid case is marked inside
                // isValidEmployeePhone.
                if (isValidEmployeePhone()) {
                    SalaryPwdHelper.setControlField(this, TEXTFIELD_PHONE, Boolean.TRUE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        // 操作标识
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        switch (formOp) {

            // 提交
            case DONOTHING_CONFIRM:

                // 按钮是否可用标识
                boolean flag = SalaryPwdHelper.isBtnEnable(getView().getPageId());
                // The flag turns false after a successful confirm, so repeated taps on the same
                // page are cancelled instead of being verified again.
                if (!flag) {
                    args.setCancel(true);
                    return;
                }

                // 电话号有效性校验
                if (isValidEmployeePhone()) {
                    validPhoneCode(args);
                } else {
                    args.setCancel(true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs only for operations that beforeDoOperation did not cancel.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // 操作标识
        String formOp = ((FormOperate) args.getSource()).getOperateKey();

        switch (formOp) {
            // 发送消息
            case DONOTHING_SENDMSG:
                sendMessage();
                break;
            // 提交
            case DONOTHING_CONFIRM:
                // 设置按钮不可用
                SalaryPwdHelper.setPageBtnEnableCache(this.getView().getPageId(), Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, "btnconfirm", LABELAP_SENDMSG);
                //清除输入的内容
                clearInput();
                // 重定向到重置密码页面
                SalaryPwdHelper.redirectPageByFormId(this, "hspp_mobpwdreset");
                break;
            default:
                break;
        }
    }

    /**
     * 清除输入卡页面输入的内容
     */
    private void clearInput(){
        // Wrapping the clears in beginInit and endInit keeps them from raising propertyChanged,
        // which would otherwise run phone validation again on the empty value and flag an error.
        this.getModel().beginInit();

        // 清空手机号
        this.getModel().setValue(TEXTFIELD_PHONE, "");
        // 清空验证码
        this.getModel().setValue(TEXTFIELD_CODE, "");
        // 清空验证码
        this.getModel().setValue(TEXTFIELD_CODEGET, "");

        this.getModel().endInit();

        this.getView().updateView(TEXTFIELD_PHONE);
        this.getView().updateView(TEXTFIELD_CODE);
        this.getView().updateView(TEXTFIELD_CODEGET);

        // 设置输入框 无错误状态
        SalaryPwdHelper.setControlField(this, TEXTFIELD_PHONE, Boolean.TRUE);
        SalaryPwdHelper.setControlField(this, TEXTFIELD_CODE, Boolean.TRUE);
        SalaryPwdHelper.setControlField(this, TEXTFIELD_CODEGET, Boolean.TRUE);
    }

    /**
     * 发送消息
     */
    private void sendMessage() {
        // The employee id comes from the page cache filled in beforeBindData; the phone is taken
        // as currently entered and is not validated again here.
        String employeeId = this.getPageCache().get("employeeid");
        String phone = (String) getModel().getValue(TEXTFIELD_PHONE);

        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("employeeId", Long.parseLong(employeeId));
        paramMap.put("phone", phone);
        ApiResult apiResult = SalaryPwdHelper.sendCodeMessage(paramMap);

        // On success the hint text is built from the result, the phone and the email. The send
        // label is then hidden, the re-get panel is shown and the timer starts.
        if (apiResult.getSuccess()) {
            String email = (String) getModel().getValue(TEXTFIELD_EMAIL);
            String message = SalaryPwdHelper.buildChannelMessage(apiResult, phone, email);
            SalaryPwdHelper.setMessageValue(this, message);

            // 设置控件是否可见
            this.setCodeFlexVisible(Boolean.FALSE,Boolean.TRUE);

            this.startCountDown();
        } else {
            // On failure the phone field is put into error state and the service message is shown;
            // visibility is left unchanged so the user can try again.
            SalaryPwdHelper.setControlField(this, TEXTFIELD_PHONE, Boolean.FALSE);
            SalaryPwdHelper.setMessageValue(this, apiResult.getMessage());

        }
    }



    /**
     * 设置控件显示隐藏
     * labelap_sendmsg:是否显示发送信息
     * code_reget:是否显示倒计时
     */
    private void setCodeFlexVisible(Boolean flexGet, Boolean flexInput){
        // The first argument controls the send label and the second the re-get panel; every caller
        // passes opposite values, so exactly one of the two is visible.
        this.getView().setVisible(flexGet,LABELAP_SENDMSG);
        this.getView().setVisible(flexInput,CODE_REGET);
    }

    private void startCountDown() {
        CountDown countDown = this.getControl(COUNTDOWNAP);
        // Starts a 59-unit countdown; when it ends, the listener from addCountDownListener
        // restores the send label.
        countDown.setDuration(59);
        this.getView().updateView(COUNTDOWNAP);
    }

    private void addCountDownListener() {
        CountDown phoneNewCountDown = this.getControl(COUNTDOWNAP);
        phoneNewCountDown.addCountDownListener(new CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownEvent evt) {
                // When the countdown expires, the code field is emptied and the panels swap back,
                // so the user has to request a new code.
                SalaryPwdForgetPlugin.this.getView().getModel().setValue(TEXTFIELD_CODE, null);
                SalaryPwdForgetPlugin.this.setCodeFlexVisible(Boolean.TRUE,Boolean.FALSE);
            }
        });
    }

    /**
     * 校验验证码
     *
     * @param args 前置操作参数
     */
    private void validPhoneCode(BeforeDoOperationEventArgs args) {

        // The value checked is taken from textfield_codeget on the data entity, not from
        // textfield_code.
        String codeGet =  this.getModel().getDataEntity().getString(TEXTFIELD_CODEGET);

        String employeeId = this.getPageCache().get("employeeid");

        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("employeeId", Long.parseLong(employeeId));
        paramMap.put("code", codeGet);
        ApiResult apiResult = SalaryPwdHelper.validPhoneCode(paramMap);
        // A rejected code cancels the confirm, shows the service message and puts both code fields
        // into error state.
        if (!apiResult.getSuccess()) {
            args.setCancel(true);

            SalaryPwdHelper.setMessageValue(this, apiResult.getMessage());

            SalaryPwdHelper
                .setControlField(this, TEXTFIELD_CODEGET, Boolean.FALSE);

            SalaryPwdHelper
                .setControlField(this, TEXTFIELD_CODE, Boolean.FALSE);
        }

    }

    /**
     * 校验手机号有效性
     *
     * @return 手机号是否有效
     */
    private boolean isValidEmployeePhone() {

        // 获取当前输入的手机号
        String phone = (String) getModel().getValue(TEXTFIELD_PHONE);

        // The phone is checked as entered, even when null or empty, together with the current user
        // id; the helper's result decides validity.
        ApiResult apiResult = SalaryPwdHelper.isValidEmployeePhone(phone, RequestContext.get()
            .getCurrUserId());

        boolean success = apiResult.getSuccess();
        if (!success) {
            SalaryPwdHelper.setControlField(this, TEXTFIELD_PHONE, Boolean.FALSE);
            SalaryPwdHelper.setMessageValue(this, apiResult.getMessage());
        }

        return success;
    }
}
