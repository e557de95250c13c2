/*
 * Backs the mobile salary slip pages: masking and unmasking of amounts, expanding and collapsing
 * per-currency sums, opening the salary summary form after a permission check, and a custom year
 * or year-month picker. A picked period arrives as a JSON custom event. It is cached under
 * TIME_CACHE, turned into a start and end date, and clipped against the employee's queryable range
 * held in ContextHolder. countAmount totals gross and net pay per calculation currency and builds
 * the sum panels and labels at runtime. It caches their keys and texts in the page cache so later
 * eye and expand operations can change them without rebuilding. customEvent shows the required
 * order: initialize ContextHolder, run initData, then destroy it.
 */
package kd.swc.hspp.formplugin.web.mobile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hspp.common.events.SalaryLabelApEventArgs;
import kd.sdk.swc.hspp.formplugin.expoint.ISalarySlipPageExtPlugin;
import kd.swc.hsbp.common.control.SWCFlexPanelAp;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hspp.business.permissions.PermissionHelper;
import kd.swc.hspp.business.salaryslip.SalarySlipHelper;
import kd.swc.hspp.business.salaryslip.context.ContextHolder;
import kd.swc.hspp.common.model.SalaryCalendarModel;
import kd.swc.hspp.common.model.SalarySlipInitModel;

/**
 * @Description 手机移动薪资条相关基类（含移动端薪资汇总相关）
 */
public class MobileSalaryBasePlugin extends AbstractMobFormPlugin {

    public final Log logger = LogFactory.getLog(MobileSalaryBasePlugin.class);

    /** 按钮 */
    private static final String SALARYSLIPDETAIL = "salaryslipdetail";

    /** 容器 */
    private static final String FLEXSUM = "flexsum";
    protected static final String PANEL_SALARYITEM = "panel_salaryitem";
    private static final String FLEXNOTDATA = "flexnotdata";
    private static final String TOTALFLEX = "totalflex";
    private static final String NETFLEX = "netflex";
    private static final String TOTALLAB = "totallab";
    private static final String NETLAB = "netlab";
    static final String FLEXPANELAP_DESCRIPTION = "flexpanelap_description";
    private static final String SUMDOWN = "sumdown";
    private static final String SUMUP = "sumup";

    /** 时间控件 */
    protected static final String SELECTTIME = "selecttime";

    /** 是否加密 */
    protected static final String OPENEYE = "openeye";
    protected static final String CLOSEEYE = "closeeye";

    /**
     * Page-cache keys written by createSalarySumFlex, all Base64-serialized: AMOUNT_TABLE maps
     * amount label key to unmasked text, AMOUNT_LIST holds the per-currency panel keys that
     * collapse, and CURRENCY_SIGN_TABLE maps sign label key to sign.
     */
    private static final String AMOUNT_TABLE = "amountTable";
    private static final String AMOUNT_LIST = "amountList";
    private static final String CURRENCY_SIGN_TABLE = "currencySignTable";

    /** 缺省页面 */
    private static final String IMAGE_BLANK_SALARYSLIP = "/images/mobile/emotion/zanwuchaxunneirong_224_128.png";

    /** 动态生成标签标识 */
    static final String TOTALSALARY = "totalSalary";
    static final String NETSALARY = "netSalary";

    /** 时间标签 */
    private static final String TIMELABEL = "timelabel";

    /** 时间缓存 */
    private static final String TIME_CACHE = "time_cache";
    /**
     * Values of "dateType" in the picker JSON: 1 means dateVal holds one year, 2 means it holds a
     * start and end year-month.
     */
    private static final int TIME_YEAR = 1;
    private static final int TIME_YM = 2;

    private static final String SALARYSLIPDETAILSUM = "salaryslipdetailsum";

    // 薪资条结束时间 logo
    public static final String CACHE_KEY_ENDDATE = "cache_date";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SELECTTIME);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (SELECTTIME.equals(((Control) evt.getSource()).getKey())) {
            // 按时间缓存的dateType打开面板：1年，2年月区间
            JSONObject json = JSON.parseObject(this.getView().getPageCache().get(TIME_CACHE));
            openSelectTimeControl(json.getString("dateType"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 手机端薪资汇总
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String formOp = formOperate.getOperateKey();
        // OPENEYE unmasks (shows the open eye, restores cached amounts) and CLOSEEYE masks;
        // SUMDOWN expands the extra currency panels and SUMUP collapses them again.
        switch (formOp) {
            case OPENEYE:
                // 隐藏开
                setEncryptLab(Boolean.FALSE);
                // 加密到label
                setAmountLabByEncrypt(Boolean.FALSE);
                break;
            case CLOSEEYE:
                // 隐藏关
                setEncryptLab(Boolean.TRUE);
                setAmountLabByEncrypt(Boolean.TRUE);
                break;
            case SUMDOWN:
                setShowSumAmountLab(Boolean.TRUE);
                setAmountLabShow(Boolean.TRUE);
                break;
            case SUMUP:
                setShowSumAmountLab(Boolean.FALSE);
                setAmountLabShow(Boolean.FALSE);
                break;
            case SALARYSLIPDETAILSUM:
                toSalarySlipDetailSum();
                break;
            default:
                break;
        }
    }

    private void toSalarySlipDetailSum() {
        // Without the permission an error notification is shown and the summary form is not
        // opened; the code strings are passed as they stand.
        boolean haveSalarySlipPermission = PermissionHelper.isHaveSalarySlipPermission(this.getView(), "1", null, "47150e89000000ac");
        if (!haveSalarySlipPermission) {
            String message = ResManager.loadKDString("您没有“我的薪资汇总”的“查询”权限，请联系管理员。", "MobileSalaryBasePlugin_1", "swc-hspp-formplugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return;
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        // The summary form opens as a floating mobile form over the current page.
        showParameter.setFormId("hspp_salaryslipdetailsum");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(showParameter);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // Amount, sign and sum controls are built at runtime, so the view gets plain Label or
        // Container objects bound to those keys; setAmountLabByEncrypt depends on this when it
        // takes getControl results as Label.
        if (key.startsWith("labelap_amount") || key.startsWith("currencysign")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            args.setControl(label);
        }

        if (key.startsWith(TOTALSALARY) || key.startsWith(NETSALARY)) {
            Container control = new Container();
            control.setKey(key);
            control.setView(this.getView());
            args.setControl(control);
        }
    }

    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        String key = customEventArgs.getEventName();
        // 日期选择
        switch (key) {
            // setTimeDateCache must run first, because it fills dateList with the period start and
            // end that initData reads at indexes 0 and 1. ContextHolder exists only for this call
            // and is destroyed once initData returns.
            case "handleDate":
                List<Date> dateList = new ArrayList<>(2);
                String eventArgs = customEventArgs.getEventArgs();
                // 设置标签
                setTimeDateCache(eventArgs, dateList);
                // 加载数据
                this.initContextHolder();
                SalarySlipInitModel initModel = new SalarySlipInitModel();
                initModel.setDateList(dateList);
                initData(initModel);
                if (initModel.isCancel() && initModel.getCancelMessage() != null) {
                    this.getView().showTipNotification(initModel.getCancelMessage());
                }
                ContextHolder.destory();
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initContextHolder();
        SalarySlipInitModel initModel = new SalarySlipInitModel();
        initModel.setDateList(getPageDate(getSlipEndDate()));
        initData(initModel);
        if (initModel.isCancel() && initModel.getCancelMessage() != null) {
            this.getView().showTipNotification(initModel.getCancelMessage());
        }
        ContextHolder.destory();
    }

    /**
     * 获取薪资条结束时间
     *
     * @return
     */
    public Date getSlipEndDate() {
        // Resolution order: cached yyyy-MM string, then ContextHolder's end date, then the current
        // date, so the shown code never returns null. A parse failure is logged and rethrown as
        // KDBizException.
        Date slipEndDate = null;
        String slipEndDateString = this.getView().getPageCache().get(CACHE_KEY_ENDDATE);
        if (SWCStringUtils.isNotEmpty(slipEndDateString)) {
            try {
                slipEndDate = SWCDateTimeUtils.parseDate(slipEndDateString, "yyyy-MM");
            } catch (ParseException ex) {
                logger.info("slipEndDate error : {}", ex.getMessage());
                throw new KDBizException(ex.getMessage());
            }
        } else {
            slipEndDate = ContextHolder.getSalarySlipEndDate();
        }
        return slipEndDate == null ? new Date() : slipEndDate;
    }

    /**
     * 初始化上下文
     *
     */
    public void initContextHolder() {
        // init must precede setQueryDate; the query parameter read back from ContextHolder is
        // stored as its query date.
        ContextHolder.init();
        ContextHolder.setQueryDate(ContextHolder.getSalarySlipQueryParam());
    }

    /**
     * 初始化数据
     */
    public void initData(SalarySlipInitModel initModel) {
        Date slipEndDate = this.getSlipEndDate();
        if (slipEndDate == null) {
            initModel.setCancel(true);
            logger.info("slipEndDate is null");
            return;
        }
        // An empty list, for example after an unknown dateType in setTimeDateCache, cancels the
        // model without a message.
        List<Date> pageDateList = initModel.getDateList();
        if (pageDateList.isEmpty()) {
            logger.info("queryDate is null");
            initModel.setCancel(true);
            return;
        }

        // 设置时间控件选择范围
        Tuple<Date, Date> employeeQueryDate = ContextHolder.getSalarySlipQueryDateParam();
        Date minDate = employeeQueryDate.item1;
        Date maxDate = employeeQueryDate.item2;
        // The upper bound becomes the later of the maximum query date and the month end
        // SalarySlipHelper.getDateLast gives for the slip end date. A slip ending in July
        // therefore reaches past a May maximum.
        if (maxDate != null) {
            // 取薪资条结束月末与最大查询日期中较晚者
            Date dateLast = SalarySlipHelper.getDateLast(slipEndDate);
            maxDate = dateLast.after(maxDate) ? dateLast : maxDate;
        }
        // Only when both bounds exist is the picker range stored as two yyyy-MM strings; otherwise
        // an empty list is stored and openSelectTimeControl sends empty bounds.
        this.setSelectTimeDateRange((minDate != null && maxDate != null)
                ? Arrays.asList(SWCDateTimeUtils.format(minDate, "yyyy-MM"), SWCDateTimeUtils.format(maxDate, "yyyy-MM"))
                : new ArrayList<>(10));

        // 年月选择控件,选择日期范围
        Date startDate = pageDateList.get(0);
        Date endDate = pageDateList.get(1);

        // A null interval is treated as no overlap with the queryable range: the model is
        // cancelled with a message and ContextHolder's dates stay unset.
        Tuple<Date, Date> dateInterval = SalarySlipHelper.getDateInterval(minDate, maxDate, startDate, endDate);
        if (dateInterval == null) {
            String msg = ResManager.loadKDString("选择的日期不在可查询范围内，请重新选择。",
                    "SalarySlipCalendarPlugin_3", "swc-hspp-formplugin", new Object[0]);
            initModel.setCancel(true);
            initModel.setCancelMessage(msg);
            return;
        }
        // If either end was clipped, the user is told the real range, but loading still continues
        // with the clipped dates.
        boolean isContain = !startDate.equals(dateInterval.item1) || !endDate.equals(dateInterval.item2);
        if ( isContain ) {
            // 日期超出可查询范围，交集时间
            this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("仅支持查询{0}～{1}的工资条。",
                    "SalarySlipCalendarPlugin_2", "swc-hspp-formplugin", new Object[0]),
                    SWCDateTimeUtils.format(dateInterval.item1, "yyyy-MM"),
                    SWCDateTimeUtils.format(dateInterval.item2, "yyyy-MM")));
        }

        // ContextHolder receives the clipped range, not the raw selection.
        ContextHolder.setStartEndDate(dateInterval.item1,dateInterval.item2);
        boolean isHaveData = !ContextHolder.getSalaryCalendarModelMap().isEmpty();
        setQueryDataFlex(isHaveData);
        if (isHaveData) {
            setEncryptLab(ContextHolder.getEncryptType());
        }
        countAmount(ContextHolder.getSalaryCalendarModelMap(), ContextHolder.getCurrencyMap(), ContextHolder.getEncryptType());
    }

    /**
     * 设置时间标签缓存，返回日期范围
     *
     * @param eventArgs
     * @param dateList
     */
    private void setTimeDateCache(String eventArgs, List<Date> dateList) {
        // Expected shape is {"dateType":1 or 2,"dateVal":[...]}. The cast to int needs the parsed
        // value to be an Integer, and any other dateType leaves dateList empty.
        JSONObject json = JSON.parseObject(eventArgs);
        int dateType = (int) json.get("dateType");
        JSONArray dateVal = (JSONArray) json.get("dateVal");
        // 年
        if (TIME_YEAR == dateType) {
            // Example: dateVal ["2023"] sets the label to "2023" and adds getYearFirst(2023) and
            // getYearLast(2023). The label and cache are written before the year is parsed.
            String yearString = dateVal.getString(0);
            // 设置标签文本
            Label label = this.getView().getControl(TIMELABEL);
            label.setText(yearString);
            // 缓存默认值
            this.getView().getPageCache().put(TIME_CACHE, eventArgs);
            int year = Integer.parseInt(yearString);
            // A null list means only the label and cache are refreshed.
            if (dateList == null) {
                return;
            }
            dateList.add(SalarySlipHelper.getYearFirst(year));
            dateList.add(SalarySlipHelper.getYearLast(year));
        }
        // 年月
        if (TIME_YM == dateType) {
            try {
                // Example: ["2023-01","2023-06"] gives the label "2023-01～2023-06" and dates from
                // the first of January to the month end of June. A parse error or fewer than two
                // values ends in KDBizException.
                String[] array = new String[dateVal.size()];
                array = dateVal.toArray(array);
                // 拼接标题
                String dateString = StringUtils.join(array, "～");
                // 设置标签文本
                Label label = this.getView().getControl(TIMELABEL);
                label.setText(dateString);
                // 缓存默认值
                this.getView().getPageCache().put(TIME_CACHE, eventArgs);
                if (dateList != null) {
                    dateList.add(SalarySlipHelper.getDateFirst(SWCDateTimeUtils.parseDate(array[0])));
                    dateList.add(SalarySlipHelper.getDateLast(SWCDateTimeUtils.parseDate(array[1])));
                }

            } catch (Exception e) {
                logger.info("get date error {}", e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * On first use nothing is cached, so the year of the slip end date becomes the default. The
     * label is set, a year-type JSON is cached, and the full-year bounds are returned.
     */
    protected List<Date> getPageDate(Date slipEndDate) {
        List<Date> dateList = new ArrayList<>(2);
        String jsonString = this.getView().getPageCache().get(TIME_CACHE);
        // 首次
        if (SWCStringUtils.isEmpty(jsonString)) {
            // 默认年份
            int year = SWCDateTimeUtils.getYear(slipEndDate);
            String yearString = String.valueOf(year);
            // 设置标签文本
            Label control = this.getView().getControl(TIMELABEL);
            control.setText(yearString);

            // 默认值
            // 默认组件年格式
            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(yearString);
            json.put("dateVal", jsonArray);
            json.put("dateType", TIME_YEAR);
            // 缓存默认值
            this.getView().getPageCache().put(TIME_CACHE, json.toString());
            // 查询日期
            return Arrays.asList(SalarySlipHelper.getYearFirst(year), SalarySlipHelper.getYearLast(year));
        }

        // Later calls replay the cached JSON, which also resets the label text.
        this.setTimeDateCache(jsonString, dateList);
        return dateList;
    }

    /**
     * Returns one string in year mode and two in year-month mode; openSelectTimeControl changes
     * the returned list in place with set.
     */
    protected List<String> getTimeControlDefaultDate() {
        String jsonString = this.getView().getPageCache().get(TIME_CACHE);
        if (SWCStringUtils.isEmpty(jsonString)) {
            int year = SWCDateTimeUtils.getYear(getSlipEndDate());
            List<String> dateList = new ArrayList<>();
            dateList.add(String.valueOf(year));
            return dateList;
        }
        JSONObject json = JSON.parseObject(jsonString);
        JSONArray dateVal = (JSONArray) json.get("dateVal");
        return dateVal.toJavaList(String.class);
    }

    /**
     * Saved as a JSON array under "dateRange" for openSelectTimeControl to read.
     */
    protected void setSelectTimeDateRange(List<String> dateRange) {
        this.getView().getPageCache().put("dateRange", JSON.toJSONString(dateRange));
    }

    /**
     * 打开时间控件
     *
     * @param datePanelType
     */
    protected void openSelectTimeControl(String datePanelType) {
        String dateRange = this.getView().getPageCache().get("dateRange"); // 选择范围
        List<String> dateRangeList = new ArrayList<>(10);
        if (SWCStringUtils.isNotEmpty(dateRange)) {
            dateRangeList = JSON.parseObject(dateRange, List.class);
        }

        List<String> defaultDate = getTimeControlDefaultDate();
        //传入的默认日期不在有效范围，设置一个有效段内的默认值
        if(defaultDate.size() == 1 && dateRangeList.size() == 2){
            //年
            String defaultDateStart = defaultDate.get(0);
            String dateRangeStart = dateRangeList.get(0).substring(0, 4);
            String dateRangeEnd = dateRangeList.get(1).substring(0, 4);

            String startDate;

            if(defaultDateStart.compareTo(dateRangeStart) < 0){
                startDate = dateRangeStart;
            } else if(defaultDateStart.compareTo(dateRangeEnd) > 0){
                startDate = dateRangeEnd;
            } else {
                startDate = defaultDateStart;
            }

            defaultDate.set(0,startDate);
        }

        // Year-month mode: yyyy-MM strings sort by date. With range ["2023-01","2024-12"], a
        // default of ["2022-01","2022-06"] collapses to both "2023-01". An overlapping
        // ["2022-10","2023-03"] becomes ["2023-01","2023-03"].
        if(defaultDate.size() == 2 && dateRangeList.size() == 2){
            //年月
            String defaultDateStart = defaultDate.get(0);
            String defaultDateEnd = defaultDate.get(1);

            String dateRangeStart = dateRangeList.get(0);
            String dateRangeEnd = dateRangeList.get(1);

            String startDate;
            String endDate;

            if(defaultDateEnd.compareTo(dateRangeStart) < 0){
                //结束日期小于薪资条开始月
                startDate = dateRangeStart;
                endDate   = dateRangeStart;
            } else if( defaultDateStart.compareTo(dateRangeEnd) > 0){
                //开始日期大于薪资条结止月
                startDate = dateRangeEnd;
                endDate   = dateRangeEnd;
            } else {
                //有交集
                startDate = (defaultDateStart.compareTo(dateRangeStart) > 0) ? defaultDateStart : dateRangeStart;
                endDate   = (defaultDateEnd.compareTo(dateRangeEnd) < 0) ? defaultDateEnd : dateRangeEnd;
            }

            defaultDate.set(0,startDate);
            defaultDate.set(1,endDate);
        }

        // Padding keeps the dateRange array sent to the client at two elements even when no range
        // is known.
        if (dateRangeList.isEmpty()) {
            dateRangeList.add("");
            dateRangeList.add("");
        }
        // The payload goes to the "timecontrolap" custom control as an openDatePanel update; the
        // timestamp makes each payload distinct even when the dates repeat.
        CustomControl customControl = this.getView().getControl("timecontrolap");
        Map<String, Object> data = new HashMap<>(16);
        Map<String, Object> content = new HashMap<>(16);
        // 设置可选日期范围
        content.put("datePanelType", datePanelType);
        content.put("defaultDate", defaultDate.toArray());
        content.put("dateRange", dateRangeList.toArray());
        content.put("customFormat", "YYYY-MM");
        data.put("data", content);
        data.put("eventName", "openDatePanel");
        data.put("eventStatus", "update");
        data.put("times", System.currentTimeMillis());
        customControl.setData(data);
    }

    /**
     * 个人薪资界面重定向到404 或空白页面
     *
     * @param msg
     */
    protected void redirectPageOnReplace(String msg) {
        // Shows the error page with the blank salary-slip image and the given message.
        PermissionHelper.setErrorPageInfo(this.getView(), msg, IMAGE_BLANK_SALARYSLIP, Boolean.TRUE);
    }

    /**
     * 加密
     *
     * @param isEncryptLab
     */
    private void setAmountLabByEncrypt(Boolean isEncryptLab) {
        // Does nothing until countAmount has cached the amounts. Masking writes "******",
        // unmasking restores the cached text, and every key must resolve to a Label through
        // onGetControl.
        String amountString = this.getView().getPageCache().get(AMOUNT_TABLE);
        if (StringUtils.isEmpty(amountString)) {
            return;
        }
        Map<String, String> amountMap = SerializationUtils.deSerializeFromBase64(amountString);
        amountMap.forEach((labKey, amountContent) -> {
            Label label = this.getView().getControl(labKey);
            label.setText(isEncryptLab ? "******" : amountContent);
        });

        // 加密符号
        String currencySignString = this.getView().getPageCache().get(CURRENCY_SIGN_TABLE);
        if (StringUtils.isNotEmpty(currencySignString)) {
            Map<String, String> currencySignMap = SerializationUtils.deSerializeFromBase64(currencySignString);
            currencySignMap.forEach((labKey, signContent) -> {
                Label label = this.getView().getControl(labKey);
                // Signs are blanked while masked, so no currency hint remains visible.
                label.setText(isEncryptLab ? "" : signContent);
            });
        }
    }

    /**
     * 显/隐金额
     *
     * @param isShow
     */
    private void setAmountLabShow(Boolean isShow) {
        // AMOUNT_LIST leaves out the first panel of each sum group, so one currency stays visible
        // when collapsed.
        String amountString = this.getView().getPageCache().get(AMOUNT_LIST);
        if (StringUtils.isEmpty(amountString)) {
            return;
        }
        List<String> amountList = SerializationUtils.deSerializeFromBase64(amountString);
        this.getView().setVisible(isShow, amountList.toArray(new String[0]));
    }

    /**
     * 是否有查询记录
     *
     * @param isHaveData
     */
    protected void setQueryDataFlex(Boolean isHaveData) {
        // Result panels and eye or expand buttons show only with data; the empty-state panel shows
        // otherwise.
        this.getView().setVisible(isHaveData, FLEXPANELAP_DESCRIPTION, CLOSEEYE, OPENEYE, PANEL_SALARYITEM, TOTALFLEX, NETFLEX, SUMDOWN, SUMUP, TOTALLAB, NETLAB);
        this.getView().setVisible(!isHaveData, FLEXNOTDATA);
    }

    /**
     * 设置加密状态
     *
     * @param isEncrypt
     */
    protected void setEncryptLab(Boolean isEncrypt) {
        // Exactly one eye button is visible. The state is stored through ContextHolder as 1 for
        // masked and 0 for plain.
        this.getView().setVisible(isEncrypt, CLOSEEYE);
        this.getView().setVisible(!isEncrypt, OPENEYE);
        ContextHolder.updateSaveEncryptType(isEncrypt ? 1 : 0);
    }

    /**
     * 展开/收起薪资汇总
     *
     * @param isShow
     */
    private void setShowSumAmountLab(Boolean isShow) {
        this.getView().setVisible(isShow, SUMUP);
        this.getView().setVisible(!isShow, SUMDOWN);
    }

    /**
     * 是否同年
     *
     * @param dateOne
     * @param dateTwo
     * @return
     */
    boolean isSameYear(Date dateOne, Date dateTwo) {
        // Compares calendar years only, ignoring month and day.
        return SWCDateTimeUtils.getYear(dateOne) - SWCDateTimeUtils.getYear(dateTwo) == 0;
    }

    protected void countAmount(Map<Long, SalaryCalendarModel> salaryCalendarModelMap, Map<Long, DynamicObject> currencyMap,
                               boolean isEncrypt) {
        Map<String, LinkedHashMap<Long, BigDecimal>> salaryTable = new HashMap<>(16);
        // sorted() needs SalaryCalendarModel to be Comparable. The LinkedHashMaps keep each
        // currency in the order it first appears in that sort. Models without a calculation
        // currency are skipped.
        salaryCalendarModelMap.values().stream().sorted().forEach(salaryCalendarModel -> {
            Long calCurrencyId = salaryCalendarModel.getCalCurrencyId();
            if (calCurrencyId != null) {
                // getOrDefault plus the later put lets the first model create each row.
                LinkedHashMap<Long, BigDecimal> totalSalaryMap = salaryTable.getOrDefault(TOTALSALARY, new LinkedHashMap<>());
                BigDecimal totalSalary = totalSalaryMap.get(calCurrencyId);
                BigDecimal modelTotalSalary = salaryCalendarModel.getTotalSalary();
                // Null handling: the first value is stored even if null, a later value replaces a
                // stored null, and a null never overwrites a sum. Example: CNY null, then 100,
                // then null, then 50 gives 150.
                if (totalSalary != null) {
                    if (modelTotalSalary != null) {
                        totalSalaryMap.put(calCurrencyId, totalSalary.add(modelTotalSalary));
                    }
                } else {
                    totalSalaryMap.put(calCurrencyId, modelTotalSalary);
                }

                salaryTable.put(TOTALSALARY, totalSalaryMap);

                LinkedHashMap<Long, BigDecimal> netSalaryMap = salaryTable.getOrDefault(NETSALARY, new LinkedHashMap<>());
                BigDecimal netSalary = netSalaryMap.get(calCurrencyId);
                BigDecimal modelNetSalary = salaryCalendarModel.getNetSalary();
                if (netSalary != null) {
                    if (modelNetSalary != null) {
                        netSalaryMap.put(calCurrencyId, netSalary.add(modelNetSalary));
                    }
                } else {
                    netSalaryMap.put(calCurrencyId, modelNetSalary);
                }

                salaryTable.put(NETSALARY, netSalaryMap);

            }
        });

        // Turns the numeric table into display strings, row by row and currency by currency.
        Map<String, Map<Long, String>> salaryFormatMap = new LinkedHashMap<>(16);
        Map<Long, String> currencySignMap = new HashMap<>(16);
        salaryTable.forEach((rowKey, value) -> {
            Map<Long, String> formattedAmountMap = salaryFormatMap.getOrDefault(rowKey, new LinkedHashMap<>(16));
            value.forEach((calCurrencyId, decimal) -> {
                // "-" is kept when the currency record is missing or the summed amount is null.
                String amount = "-";
                // 获取币种，按币种精度格式化金额
                DynamicObject currency = currencyMap.get(calCurrencyId);
                if (currency != null && decimal != null) {
                    int amtprecision = currency.getInt("amtprecision");
                    // Rounds HALF_UP to the currency's amount precision before fmtMicrometer
                    // formats it. Example: 12345.675 at precision 2 becomes 12345.68.
                    decimal = decimal.setScale(amtprecision, RoundingMode.HALF_UP);
                    amount = SalarySlipHelper.fmtMicrometer(decimal.toPlainString());
                    currencySignMap.put(calCurrencyId, currency.getString("sign"));
                }
                if (currency != null) {
                    // Keyed by the currency record's own id. Every unknown currency shares key 0L,
                    // so the last one processed wins.
                    formattedAmountMap.put(currency.getLong("id"), amount);
                } else {
                    formattedAmountMap.put(0L, amount);
                }
                salaryFormatMap.put(rowKey, formattedAmountMap);
            });
        });

        createSalarySumFlex(salaryFormatMap, isEncrypt, currencySignMap);

    }

    /**
     * 创建实发合计 表头和金额
     *
     * @param salaryFormatMap
     */
    private void createSalarySumFlex(Map<String, Map<Long, String>> salaryFormatMap, boolean isEncrypt, Map<Long, String> currencySignMap) {

        Map<String, String> amountMap = new LinkedHashMap<>(16);
        Map<String, String> currencySignCacheMap = new LinkedHashMap<>(16);

        // A missing row becomes a single "-" under key 0L, so each header still gets one panel.
        Map<Long, String> totalSalaryMap = salaryFormatMap.get(TOTALSALARY) == null ? Collections.singletonMap(0L, "-") : salaryFormatMap.get(TOTALSALARY);
        Map<Long, String> netSalaryMap = salaryFormatMap.get(NETSALARY) == null ? Collections.singletonMap(0L, "-") : salaryFormatMap.get(NETSALARY);

        // 动态生成的币种容器标识
        List<String> amountList = new ArrayList<>(10);
        amountList.addAll(createSumFlexPanelApByLogo(isEncrypt, TOTALFLEX, totalSalaryMap, amountMap, currencySignMap, currencySignCacheMap));
        amountList.addAll(createSumFlexPanelApByLogo(isEncrypt, NETFLEX, netSalaryMap, amountMap, currencySignMap, currencySignCacheMap));
        // 满足有多币种显示，合计为1 隐藏
        this.getView().setVisible(totalSalaryMap.size() > 1, SUMDOWN);
        this.getView().setVisible(Boolean.FALSE, SUMUP);
        this.getView().setVisible(Boolean.FALSE, amountList.toArray(new String[0]));
        // 缓存动态标识 UI
        this.getView().getPageCache().put(AMOUNT_LIST, SerializationUtils.serializeToBase64(amountList));
        this.getView().getPageCache().put(AMOUNT_TABLE, SerializationUtils.serializeToBase64(amountMap));
        this.getView().getPageCache().put(CURRENCY_SIGN_TABLE, SerializationUtils.serializeToBase64(currencySignCacheMap));
    }

    /**
     * Builds one column panel per currency inside an outer panel keyed by flexKey, passes the
     * labels to extension plugins, then replaces that control's metadata. It returns the child
     * panel keys, minus the first one, for collapsing.
     */
    private List<String> createSumFlexPanelApByLogo(boolean isEncrypt, String flexKey, Map<Long, String> salaryMap,
                                                    Map<String, String> amountMap, Map<Long, String> currencySignMap,
                                                    Map<String, String> currencySignCacheMap) {
        // 总句柄
        FlexPanelAp sumSalaryFlexPanelAp = this.createSumSalaryAllFlexPanelAp(flexKey);
        //UI识别控件表标识
        List<String> amountList = new ArrayList<>(10);
        for (Map.Entry<Long, String> data : salaryMap.entrySet()) {
            Long currencyId = data.getKey();
            String content = data.getValue();
            String currencySign = currencySignMap.getOrDefault(currencyId, "");
            // 每个币种一个容器
            FlexPanelAp sumSalaryPanelAp = this.createSumSalaryFlexPanelAp(flexKey, currencyId, sumSalaryFlexPanelAp);
            // 增加标识
            amountList.add(sumSalaryPanelAp.getKey());
            this.createAmountControls(sumSalaryPanelAp, isEncrypt, content, amountMap, currencySign, currencySignCacheMap);
        }
        // 扩展点
        SalaryLabelApEventArgs salaryLabelApEventArgs = new SalaryLabelApEventArgs();
        salaryLabelApEventArgs.setType(flexKey);
        List<ControlAp<?>> items = sumSalaryFlexPanelAp.getItems();
        List<ControlAp<?>> labelAps = new ArrayList<>(10);
        for (ControlAp<?> item : items) {
            // The cast holds because every child was added by createSumSalaryFlexPanelAp.
            FlexPanelAp flexPanelAp = (FlexPanelAp) item;
            labelAps.addAll(flexPanelAp.getItems());
        }
        salaryLabelApEventArgs.setAllLabelAps(labelAps);

        // 重新绘制
        this.redrawSalaryLabelApExtService(salaryLabelApEventArgs);
        this.getView().updateControlMetadata(flexKey, sumSalaryFlexPanelAp.createControl());

        // Dropping the first key keeps the first currency visible when collapsed.
        if (amountList.size() >= 1) {
            // 移除外层
            amountList.remove(0);
        }

        return amountList;
    }

    // 调用扩展插件重绘汇总金额标签
    private void redrawSalaryLabelApExtService(SalaryLabelApEventArgs salaryLabelApEventArgs) {
        // DefaultSalaryBaseExtPlugin is passed as the default; plugins found for
        // ISalarySlipPageExtPlugin get beforeSumRedrawSalaryLabelAp with the shared event args.
        HRPluginProxy<ISalarySlipPageExtPlugin> hrPluginProxy =
                HRPlugInProxyFactory.create(new DefaultSalaryBaseExtPlugin(), ISalarySlipPageExtPlugin.class, ISalarySlipPageExtPlugin.class.getName(), null);
        hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
            extPlugin.beforeSumRedrawSalaryLabelAp(salaryLabelApEventArgs);
            return null;
        });

        logger.info("ISalaryBaseExtPlugin end event");
    }

    private FlexPanelAp createSumSalaryAllFlexPanelAp(String panelKey) {
        return new SWCFlexPanelAp.Builder(panelKey)
                .setWrap(false)
                .setDirection("column")
                .setAlignItems("stretch")
                .setGrow(0)
                .setShrink(0)
                .build();
    }


    private FlexPanelAp createSumSalaryFlexPanelAp(String panelKey, Long currencyId, FlexPanelAp sumSalaryAllFlexPanelAp) {
        // The key is the prefix, a random UUID, "-" and the currency id, for example totalflex
        // plus a UUID plus "-1", so keys are new on every rebuild. Each panel is fixed at 36px
        // high.
        FlexPanelAp flexPanelAp = new SWCFlexPanelAp.Builder(panelKey + UUID.randomUUID().toString() + "-" + currencyId)
                .setWrap(false)
                .setDirection("column")
                .setAlignItems("stretch")
                .setGrow(0)
                .setShrink(0)
                .setHeight("36px")
                .build();
        sumSalaryAllFlexPanelAp.getItems().add(flexPanelAp);
        return flexPanelAp;
    }


    private void createAmountControls(FlexPanelAp sumSalaryFlex, boolean isEncrypt, String content, Map<String, String> amountMap,
                                      String currencySign, Map<String, String> currencySignCacheMap) {
        List<ControlAp<?>> flexItems = sumSalaryFlex.getItems();
        // The key starts with "labelap_amount" so onGetControl resolves it. amountMap always
        // stores the unmasked content so unmasking can restore it.
        String key = "labelap_amount-" + sumSalaryFlex.getKey();
        amountMap.put(key, content);
        // 如果币种标识存在添加
        if (SWCStringUtils.isNotEmpty(currencySign)) {
            // 币种符号与金额同行容器
            FlexPanelAp rowFlex = new SWCFlexPanelAp.Builder("amountrow-" + sumSalaryFlex.getKey())
                    .setWrap(false)
                    .setDirection("row")
                    .setAlignItems("center")
                    .setGrow(0)
                    .setShrink(0)
                    .build();

            // 货币label
            String currencySignKey = "currencysign-" + sumSalaryFlex.getKey();
            // 货币的key和内容存储在table中(缓存中)
            currencySignCacheMap.put(currencySignKey, currencySign);
            rowFlex.getItems().add(this.createCurrencySignLabelAp(isEncrypt, sumSalaryFlex.getKey(), currencySign));
            // 金额label
            rowFlex.getItems().add(this.createSalaryAmountLabelAp(isEncrypt, key, content));
            flexItems.add(rowFlex);
        } else {
            //只有一个金额的容允许外层, 应该不会触发，所有币种都有标识
            flexItems.add(this.createSalaryAmountLabelAp(isEncrypt, key, content));
        }
    }


    private LabelAp createCurrencySignLabelAp(boolean isEncrypt, String parentKey, String currencySign) {
        // The key must equal the currencySignKey built in createAmountControls, so
        // setAmountLabByEncrypt can find this label; it starts empty when masked.
        return new SWCLabelAp.Builder("currencysign-" + parentKey)
                .setName(isEncrypt ? "" : currencySign)
                .setFontSize(22)
                .setForeColor("#FFFFFF")
                .build();
    }

    private LabelAp createSalaryAmountLabelAp(boolean isEncrypt, String key, String content) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        // Uses the same "******" mask as setAmountLabByEncrypt, so initial and toggled views
        // match.
        labelAp.setName(new LocaleString(isEncrypt ? "******" : content));
        labelAp.setFontSize(22);
        labelAp.setForeColor("#FFFFFF");
        return labelAp;
    }
}
