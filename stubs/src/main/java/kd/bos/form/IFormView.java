/*
 * Stand-in for the host platform's IFormView: what plugins ask of and tell an open form.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * The view calls that plugins make. FormView implements them by recording messages, visibility,
 * enable states and operations rather than rendering a page.
 */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    String getEntityId();

    IDataModel getModel();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setStatus(OperationStatus status);

    void showForm(FormShowParameter parameter);

    void close();

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer showTime);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    void showFieldTip(FieldTip fieldTip);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
