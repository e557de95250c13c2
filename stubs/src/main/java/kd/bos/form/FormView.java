/*
 * Stand-in for the host platform's form view. open() runs a form as the platform does: it reads
 * forms/<formId>.json (plugins in order, control types, base data fields, field defaults), creates
 * the model and each plugin, then raises preOpenForm (a cancel leaves the form unopened, with its
 * message), registerListener, sets the field defaults, afterCreateNewData, beforeBindData and
 * afterBindData. The public methods past IFormView are what a user does and what the page shows.
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * getControl keeps one control per key. A plugin's onGetControl is asked first. Otherwise the type
 * comes from the definition's "controls" entry, either a short name in CONTROL_TYPES or a full
 * class name. A key with no type gives a plain Control, or null (not kept) when "allcontrols" is
 * set. invokeOperation only records the key and raises beforeDoOperation and afterDoOperation on a
 * new OperationResult. A cancel makes that result unsuccessful and skips the after event. The show
 * methods append "kind: text" entries, and showConfirm keeps the last callback id that
 * answerConfirm sends back. updateView and sendFormAction do nothing, and close only sets a flag.
 * showForm opens the target as a child view. openF7 raises beforeF7Select, then queries the
 * field's entity through SWCDataServiceHelper with the resulting filter. Model value changes reach
 * the plugins as propertyChanged.
 */
public class FormView implements IFormView {

    private static final Map<String, String> CONTROL_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("Label", "kd.bos.form.control.Label");
        CONTROL_TYPES.put("Image", "kd.bos.form.control.Image");
        CONTROL_TYPES.put("Html", "kd.bos.form.control.Html");
        CONTROL_TYPES.put("AttachmentPanel", "kd.bos.form.control.AttachmentPanel");
        CONTROL_TYPES.put("EntryGrid", "kd.bos.form.control.EntryGrid");
        CONTROL_TYPES.put("CardEntry", "kd.bos.form.cardentry.CardEntry");
        CONTROL_TYPES.put("Container", "kd.bos.form.container.Container");
        CONTROL_TYPES.put("CountDown", "kd.bos.ext.form.control.CountDown");
        CONTROL_TYPES.put("CustomControl", "kd.bos.ext.form.control.CustomControl");
        CONTROL_TYPES.put("BasedataEdit", "kd.bos.form.field.BasedataEdit");
        CONTROL_TYPES.put("DateEdit", "kd.bos.form.field.DateEdit");
        CONTROL_TYPES.put("DateRangeEdit", "kd.bos.form.field.DateRangeEdit");
        CONTROL_TYPES.put("ApprovalRecord", "kd.bos.workflow.component.ApprovalRecord");
    }

    private final FormShowParameter parameter;

    private final FormView parent;

    private final String pageId = UUID.randomUUID().toString();

    private final JSONObject definition;

    private final DataModel model;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, String> cache = new HashMap<>();

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public String get(String key) {
            return cache.get(key);
        }
    };

    private final List<String> messages = new ArrayList<>();

    private final List<FieldTip> fieldTips = new ArrayList<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, Boolean> enable = new HashMap<>();

    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    private final List<FormView> childViews = new ArrayList<>();

    private final List<String> operations = new ArrayList<>();

    private OperationStatus status;

    private String confirmCallBackId;

    private boolean opened;

    private boolean closed;

    private String cancelMessage;

    private FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.status = parameter.getStatus();
        this.definition = readDefinition(parameter.getFormId());
        this.model = new DataModel(parameter.getFormId(), fields("basedata"), fields("multibasedata"),
                this::firePropertyChanged);
        for (Object name : definition.getJSONArray("plugins") == null ? Collections.emptyList()
                : definition.getJSONArray("plugins")) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(name.toString());
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /**
     * 打开表单：宿主的入口
     */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(parameter, parent);
        if (parent != null) {
            parent.childViews.add(view);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view, parameter);
        view.plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            view.cancelMessage = preOpen.getCancelMessage();
            return view;
        }
        view.opened = true;
        EventObject event = new EventObject(view);
        view.each(plugin -> plugin.registerListener(event));
        // 新建数据：表单文件给出的字段默认值，如平台在初始化中设置
        JSONObject defaults = view.definition.getJSONObject("defaults");
        view.model.beginInit();
        if (defaults != null) {
            defaults.forEach(view.model::setValue);
        }
        view.model.endInit();
        view.each(plugin -> plugin.afterCreateNewData(event));
        view.each(plugin -> plugin.beforeBindData(event));
        view.each(plugin -> plugin.afterBindData(event));
        return view;
    }

    // ---------- IFormView ----------

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            each(plugin -> plugin.onGetControl(args));
            control = args.getControl();
            if (control == null) {
                JSONObject types = definition.getJSONObject("controls");
                String type = types == null ? null : types.getString(key);
                if (type == null && definition.getBooleanValue("allcontrols")) {
                    // 表单文件列出了全部控件：没有的控件如平台一样为null
                    return null;
                }
                control = type == null ? new Control() : (Control) newInstance(CONTROL_TYPES.getOrDefault(type, type));
                control.setKey(key);
                control.setView(this);
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void showForm(FormShowParameter target) {
        target.setParentFormId(getEntityId());
        open(target, this);
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // 客户端指令在替身里无需发送
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        operations.add(operateKey);
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        each(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        each(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener) {
        confirmCallBackId = listener.getCallBackId();
        messages.add("confirm: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        messages.add("operation: " + (result.isSuccess() ? "success" : result.getMessage()));
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    @Override
    public void updateView() {
        // 替身的页面即时显示，无需刷新
    }

    @Override
    public void updateView(String key) {
        // 替身的页面即时显示，无需刷新
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    // ---------- what a user does ----------

    /**
     * 客户端控件发出自定义事件
     */
    public void customEvent(String eventName, String eventArgs) {
        each(plugin -> plugin.customEvent(new CustomEventArgs(this, eventName, eventArgs)));
    }

    /**
     * 回答最近一次确认框
     */
    public void answerConfirm(MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirmCallBackId, result);
        each(plugin -> plugin.confirmCallBack(event));
    }

    /**
     * 打开基础资料选择（F7）：先触发beforeF7Select，再列出过滤条件允许的行
     */
    public List<DynamicObject> openF7(String fieldKey) {
        String entity = fields("basedata").getOrDefault(fieldKey, fields("multibasedata").get(fieldKey));
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId(entity);
        BasedataEdit edit = getControl(fieldKey);
        edit.fireBeforeF7Select(new BeforeF7SelectEvent(edit, () -> fieldKey, listParameter));
        QFilter filter = listParameter.getListFilterParameter().getFilter();
        return Arrays.asList(new SWCDataServiceHelper(entity).query("id", filter == null ? null : filter.toArray(), null));
    }

    /**
     * 点击分录行
     */
    public void clickRow(String entryKey, int row) {
        this.<EntryGrid>getControl(entryKey).clickRow(row);
    }

    // ---------- what the page shows ----------

    public boolean isOpened() {
        return opened;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public boolean isClosed() {
        return closed;
    }

    public OperationStatus getStatus() {
        return status;
    }

    /**
     * 页面提示，每条为"类型: 内容"，类型有 message、error、tip、success、confirm、operation
     */
    public List<String> getMessages() {
        return messages;
    }

    public List<String> getMessages(String kind) {
        return messages.stream().filter(message -> message.startsWith(kind + ": "))
                .map(message -> message.substring(kind.length() + 2)).collect(Collectors.toList());
    }

    /**
     * 字段最近一次的校验提示，无则为null
     */
    public Boolean getFieldTip(String fieldKey) {
        Boolean success = null;
        for (FieldTip tip : fieldTips) {
            if (fieldKey.equals(tip.getFieldKey())) {
                success = tip.isSuccess();
            }
        }
        return success;
    }

    /**
     * 控件可见性，未设置过为null（按设计显示）
     */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enable.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public List<FormView> getChildViews() {
        return childViews;
    }

    public FormView getLastChild() {
        return childViews.isEmpty() ? null : childViews.get(childViews.size() - 1);
    }

    /**
     * 页面上执行过的操作，按执行顺序
     */
    public List<String> getOperations() {
        return operations;
    }

    // ---------- 内部 ----------

    private void each(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    private void firePropertyChanged(String key) {
        PropertyChangedArgs args = new PropertyChangedArgs(model, () -> key);
        each(plugin -> plugin.propertyChanged(args));
    }

    private Map<String, String> fields(String kind) {
        JSONObject fields = definition.getJSONObject(kind);
        Map<String, String> result = new HashMap<>();
        if (fields != null) {
            fields.forEach((key, entity) -> result.put(key, entity.toString()));
        }
        return result;
    }

    /**
     * 读取表单定义，没有定义文件的表单无插件
     */
    private static JSONObject readDefinition(String formId) {
        try (InputStream in = FormView.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("form " + formId + " unreadable", e);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
