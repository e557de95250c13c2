/*
 * Drives the forgot-password page. It fills phone and email from the current user, checks that the
 * phone matches, sends a verification code, and checks the entered code before moving the parent
 * show page to the reset state. Sending a code starts the countdown and swaps the get-code
 * container for the code-input container. When the countdown ends, the entered code is cleared and
 * the get-code container returns. OK validates the phone and then the code in beforeDoOperation,
 * while the jump itself is requested only in afterDoOperation.
 */
package kd.swc.hspp.formplugin.web.login.pc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.business.login.SalaryPwdHelper;
import kd.swc.hspp.common.constants.LoginStatusEnum;

/**
 *  忘记密码
 */
public final class SalarySlipForgetPlugin extends AbstractSalarySlipPlugin {

    /**
     * 校验码输入容器
     */
    private static final String CODE_INPUT = "codeinput";
    /**
     * 获取校验码
     */
    private static final String CODE_GET = "codeget";

    /**
     * 手机号码
     */
    private static final String TEXTFIELD_PHONE = "phone";
    /**
     * 邮箱
     */
    private static final String TEXTFIELD_EMAIL = "email";
    /**
     * 计时器
     */
    private static final String COUNTDOWNAP = "countdownap";
    /**
     * 收到的校验码
     */
    private static final String VERIFY_NUMBER = "verifynumber";
    /**
     * 确认按钮
     */
    private static final String OK = "ok";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Attaches the handler that resets the code input when the countdown ends.
        addCountDownListener();
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // Each bind starts with the get-code container visible and the code input hidden.
        setCodeFlexVisible(true);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // Runs on new data only, prefilling the contact fields from the current user's record.
        fillCurrentUserContactInfo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case TEXTFIELD_PHONE:
                // A phone change immediately shows a valid or invalid tip on the phone field, plus
                // an error notification on mismatch.
                isValidEmployeePhone();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String formOp = ((FormOperate) args.getSource()).getOperateKey();

        switch (formOp) {
            case OK:
                // The code is checked only after the phone matches; a phone mismatch cancels OK
                // without looking at the code.
                if (isValidEmployeePhone()) {
                    validPhoneCode(args);
                } else {
                    args.setCancel(true);
                }
                break;
            case CODE_GET:
                // The code is sent here, and this operation key is not cancelled even when sending
                // fails; the failure only shows a tip and notification.
                sendMessage();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String formOp = ((FormOperate) args.getSource()).getOperateKey();

        // Runs after OK, so the phone and code checks in beforeDoOperation come first.
        if (formOp.equals(OK)) {// 确认后跳转到重置密码状态
            jumpPage(LoginStatusEnum.RESET);
        }
    }

    /**
     * 设置验证码容器是否可见
     *
     * @param isGet 是否设置获取校验码容器可见
     */
    private void setCodeFlexVisible(Boolean isGet) {
        this.getView().setVisible(isGet, CODE_GET);
        // The two containers are always shown opposite each other: true shows the get-code
        // container and hides the input, false does the reverse.
        this.getView().setVisible(!isGet, CODE_INPUT);
    }

    /**
     * 填充当前用户的的电话和邮箱信息
     */
    private void fillCurrentUserContactInfo() {
        Long userId = RequestContext.get().getCurrUserId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_user");
        // Reads only phone and email from bos_user for the current user id; when no row is found,
        // the fields keep their values.
        DynamicObject user = helper.queryOriginalOne("phone,email", new QFilter[] { new QFilter("id", "=", userId) });
        if (user != null) {
            String phone = user.getString("phone");
            String email = user.getString("email");
            this.getModel().setValue(TEXTFIELD_PHONE, phone);
            this.getModel().setValue(TEXTFIELD_EMAIL, email);
        }
    }

    /**
     * 校验 员工和手机号码是否匹配
     */
    private boolean isValidEmployeePhone() {
        String phone = this.getModel().getDataEntity().getString(TEXTFIELD_PHONE);
        // The phone is matched against the current user id, while sending and checking the code
        // use getEmployeeId, which may come from the employeeid parameter.
        ApiResult apiResult = SalaryPwdHelper.isValidEmployeePhone(phone, RequestContext.get().getCurrUserId());
        boolean success = apiResult.getSuccess();
        this.getView().showFieldTip(this.showValidateTip(success, TEXTFIELD_PHONE));
        if (!success) {
            this.getView().showErrorNotification(apiResult.getMessage());
        }
        return success;
    }

    /**
     * 发送验证码
     *
     */
    private void sendMessage() {
        Long employeeId = this.getEmployeeId();
        String phone = this.getModel().getDataEntity().getString(TEXTFIELD_PHONE);
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("employeeId", employeeId);
        paramMap.put("phone", phone);
        ApiResult apiResult = SalaryPwdHelper.sendCodeMessage(paramMap);
        boolean success = apiResult.getSuccess();
        this.getView().showFieldTip(this.showValidateTip(success, TEXTFIELD_PHONE));
        if (success) {
            // On success, the countdown starts and the input replaces the get-code container. The
            // notification text is built from the result plus the current phone and email.
            this.startCountDown();
            this.setCodeFlexVisible(false);
            String message = this.buildChannelMessage(apiResult);
            this.getView().showSuccessNotification(message);
        } else {
            this.getView().showErrorNotification(apiResult.getMessage());
        }
    }

    /**
     * 创建通道消息
     */
    private String buildChannelMessage(ApiResult apiResult) {
        String phone = this.getModel().getDataEntity().getString(TEXTFIELD_PHONE);
        String email = this.getModel().getDataEntity().getString(TEXTFIELD_EMAIL);
        return SalaryPwdHelper.buildChannelMessage(apiResult, phone, email);
    }

    /**
     * 校验手机校验码
     */
    private void validPhoneCode(BeforeDoOperationEventArgs args) {
        // The code the user typed is checked against the employee id resolved by getEmployeeId.
        String codeNumber = this.getModel().getDataEntity().getString(VERIFY_NUMBER);
        Long employeeId = this.getEmployeeId();
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("employeeId", employeeId);
        paramMap.put("code", codeNumber);
        ApiResult apiResult = SalaryPwdHelper.validPhoneCode(paramMap);
        boolean success = apiResult.getSuccess();
        this.getView().showFieldTip(this.showValidateTip(success, VERIFY_NUMBER));
        if (!success) {
            // A wrong code cancels OK and shows the helper's message, alongside a failure tip on
            // the code field.
            args.setCancel(true);
            this.getView().showErrorNotification(apiResult.getMessage());
        }
    }

    /**
     * 开始输入验证码倒计时
     */
    private void startCountDown() {
        CountDown countDown = this.getControl(COUNTDOWNAP);
        // The duration is set and the control refreshed, so the client shows the restarted
        // countdown.
        countDown.setDuration(59);
        this.getView().updateView(COUNTDOWNAP);
    }

    /**
     *  增加计时器监听
     */
    private void addCountDownListener() {
        CountDown phoneNewCountDown = this.getControl(COUNTDOWNAP);
        phoneNewCountDown.addCountDownListener(new CountDownListener() {

            @Override
            public void onCountDownEnd(CountDownEvent evt) {
                // When the countdown ends, the entered code is cleared and the get-code container
                // comes back, so a new code has to be requested.
                SalarySlipForgetPlugin.this.getModel().setValue(VERIFY_NUMBER, null);
                SalarySlipForgetPlugin.this.setCodeFlexVisible(true);
            }
        });
    }
}
