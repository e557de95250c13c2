/*
 * Drives a salary summary detail form. The user picks a query method (by year or by month range)
 * and a summary scheme, and can switch amounts between masked and plain display. Every refresh
 * runs the same sequence: initContextHolder, then initData, then ContextHolder.destory. initData
 * works out the allowed date window and trims the requested period to it, then reads the scheme's
 * groups and fields, and pushSalaryData builds the payload for the custom control
 * "customcontrolap". The page cache carries state between requests: the slip end month, the
 * masking flag and the scheme-to-calendar map that the scheme picker filters on.
 */
package kd.swc.hspp.formplugin.web.mobile.pc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dto.salary.SalaryItemInfoDTO;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hspp.business.salaryslip.SalarySlipHelper;
import kd.swc.hspp.business.salaryslip.context.ContextHolder;
import kd.swc.hspp.common.model.SalaryCalendarModel;
import kd.swc.hspp.common.model.SalarySlipSumDetailModel;
import kd.swc.hspp.formplugin.web.login.pc.AbstractSalarySlipPlugin;

/**
 * Acts as both the form plugin and the F7 listener for the scheme picker, so beforeF7Select on
 * this instance receives the picker's events.
 */
public class SalaryTotalDetailPlugin extends AbstractSalarySlipPlugin implements BeforeF7SelectListener {
    public final Log logger = LogFactory.getLog(SalaryTotalDetailPlugin.class);
    private static final String KEY_QUERY_METHOD = "querymethod";
    /**
     * The query method field holds "1" for by-year and "2" for by-month; any other value makes
     * checkQueryCondition reject the query and leaves showDateRange without a visibility change.
     */
    private static final String KEY_QUERY_METHOD_YEAR = "1";
    private static final String KEY_QUERY_METHOD_MONTH = "2";
    private static final String KEY_QUERY_YEAR = "queryyear";
    private static final String KEY_QUERY_MONTH = "querymonth";
    /**
     * Start and end sub-fields of the month range control; buildQueryStartAndEndDate needs both
     * filled before it yields a by-month period.
     */
    private static final String KEY_QUERY_MONTH_START = "querymonth_startdate";
    private static final String KEY_QUERY_MONTH_END = "querymonth_enddate";
    private static final String KEY_SALSLIPSUMVIEW = "salslipsumview";
    private static final String KEY_BTNQUERY = "btnquery";
    private static final String KEY_OPENEYE = "openeye";
    private static final String KEY_CLOSEEYE = "closeeye";
    private static final String KEY_STARTQUERY = "startquery";
    /**
     * Holds the slip end date as a "yyyy-MM" string written by afterCreateNewData; initData parses
     * it back so later refreshes reuse the same month instead of asking the context again.
     */
    private static final String CACHE_KEY_ENDDATE = "cache_date";
    /**
     * The masking flag is cached as the string form of a Boolean, "true" or "false".
     */
    private static final String CACHE_KEY_ENCRYPT = "customer_encrypt";
    private static final String CACHE_KEY_TIPS = "cache_tips";
    /**
     * Shared keys for the gross and net amounts, used in row maps, column configs and the first
     * header group alike, so the front end can match them across all three.
     */
    static final String TOTALSALARY = "totalSalary";
    static final String NETSALARY = "netSalary";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Attaching the listener here means every open of the scheme picker passes through
        // beforeF7Select, which limits it to schemes cached by initData.
        BasedataEdit salSlipSumEdit = this.getView().getControl(KEY_SALSLIPSUMVIEW);
        salSlipSumEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 日期控件显示
        showDateRange();

        // 密码/明文，默认密文显示
        setEncryptLab(Boolean.TRUE);

        // 初始化上下文
        initContextHolder();

        // 新建数据规则
        boolean afterCreateNewData = afterCreateNewData();

        // 加载数据
        if(afterCreateNewData) {
            // initData runs only when afterCreateNewData found both an employee and existing
            // slips; otherwise the control has already been given empty data.
            initData();
        }

        // Reached on both paths, so the context opened by initContextHolder above is always
        // released at the end of this event.
        ContextHolder.destory();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey =  args.getProperty().getName();
        // Changing the query method only switches which date control is visible; no data is
        // reloaded until the query operation runs.
        if(SWCStringUtils.equals(fieldKey, KEY_QUERY_METHOD)) {
            // 日期控件显示
            showDateRange();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Each branch here reloads the whole table inside beforeDoOperation, wrapped in its own
        // initContextHolder and ContextHolder.destory pair.
        if(SWCStringUtils.equals(operateKey, KEY_STARTQUERY)) {
            // 查询按钮点击事件
            checkQueryCondition(args);
        }else if(SWCStringUtils.equals(operateKey, KEY_CLOSEEYE)) {
            // 密码/明文按钮点击事件 - 设为密文
            setEncryptLab(Boolean.TRUE);
            // 初始化上下文
            initContextHolder();

            //初始化数据
            initData();

            // Releases the context after reloading with masking on; the open-eye branch below
            // mirrors this with masking off.
            ContextHolder.destory();
        }else if(SWCStringUtils.equals(operateKey, KEY_OPENEYE)) {
            // 密码/明文按钮点击事件 - 设为明文
            setEncryptLab(Boolean.FALSE);
            // 初始化上下文
            initContextHolder();

            //初始化数据
            initData();

            ContextHolder.destory();
        }
    }

    /**
     * 过滤工资汇总方案
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (SWCStringUtils.equals(fieldKey, KEY_SALSLIPSUMVIEW)) {
            // Only the summary scheme field is filtered; F7 events for any other base data field
            // pass through untouched.
            salSlipSumViewBeforeF7Event(beforeF7SelectEvent);
        }
    }

    /**
     * 工资条汇总方案F7事件
     * @param beforeF7SelectEvent
     */
    private void salSlipSumViewBeforeF7Event(BeforeF7SelectEvent beforeF7SelectEvent) {
        // initData caches "sumViewIds" as JSON of scheme id to calendar ids, and only when that
        // map is non-empty.
        String salSlipSumStr = this.getPageCache().get("sumViewIds");
        QFilter filter = null;
        if (SWCStringUtils.isEmpty(salSlipSumStr)) {
            // 不展示方案
            filter = new QFilter("1", "!=", 1);
        } else {
            // If the parsed map is null or empty, filter stays null and the list keeps its default
            // filter.
            Map<Long, Set<Long>> salSlipSumMap = JSON.parseObject(salSlipSumStr, Map.class);
            if (salSlipSumMap != null && salSlipSumMap.size() > 0) {
                filter = new QFilter("id", "in", salSlipSumMap.keySet());
            }
        }
        if (filter != null) {
            // The cast assumes the picker is shown as a list; the filter limits it to the scheme
            // ids that are keys of the cached map.
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 加载前根据员工及工资条情况确定前端展示
     */
    private boolean afterCreateNewData(){
        // 当前用户是否存在对应员工
        Tuple<Boolean, Long> tuple = ContextHolder.getEmployeeTuple();
        // When item1 is false the user has no employee record; the form shows a tip, sends an
        // empty map to the control and returns false so initData is skipped.
        if(!tuple.item1){
            // 在系统中不存在
            String msg = ResManager.loadKDString("您的账号在系统中不存在。", "SalaryTotalDetailPlugin_0","swc-hspp-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            CustomControl control = this.getView().getControl("customcontrolap");
            control.setData(new HashMap<>(0));
            return false;
        }

        // Same handling when the context reports no generated slips for this employee.
        if(!ContextHolder.salarySlipExist()){
            // 现存没有生成好的数据
            String msg = ResManager.loadKDString("暂无可查询的薪资汇总信息。", "SalaryTotalDetailPlugin_1","swc-hspp-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            CustomControl control = this.getView().getControl("customcontrolap");
            control.setData(new HashMap<>(0));
            return false;
        }

        // 缓存工资条截止日期
        Date slipEndDate = ContextHolder.getSalarySlipEndDate();
        // Cached at month precision, so initData later parses it back to the first day of that
        // month.
        this.getView().getPageCache().put(CACHE_KEY_ENDDATE, SWCDateTimeUtils.format(slipEndDate, "yyyy-MM"));
        Tuple<Date, Date> dateTuple = ContextHolder.getSalarySlipQueryDateParam();
        // If the slip end date falls before the earliest allowed query date, the year field
        // defaults to the allowed end date, or to today when no end is set. For example, a slip
        // ending two months before the allowed start shows the allowed end's year instead.
        if(dateTuple.item1 != null && slipEndDate.before(dateTuple.item1)){
            // 截止日期早于可查询起始日期时，取可查询结束日期或当前日期
            slipEndDate = dateTuple.item2 != null ? dateTuple.item2 : new Date();
        }
        // Sets the year field's default selection; buildQueryStartAndEndDate later widens it to
        // the whole year.
        this.getModel().setValue(KEY_QUERY_YEAR, slipEndDate);
        this.getView().updateView(KEY_QUERY_YEAR);

        return true;
    }

    /**
     * 初始化数据逻辑
     */
    private void initData() {
        //如果表单有缓存，则使用表单缓存，否则使用工资条截止日期
        Date slipEndDate = null;
        // A value in the page cache takes precedence over the context; a parse failure is logged
        // and rethrown as KDBizException, which aborts the refresh.
        String slipEndDateString = this.getView().getPageCache().get(CACHE_KEY_ENDDATE);
        if(SWCStringUtils.isNotEmpty(slipEndDateString)){
            try {
                slipEndDate = SWCDateTimeUtils.parseDate(slipEndDateString, "yyyy-MM");
            } catch (ParseException ex) {
                logger.info("slipEndDate parseDate error : {}", ex.getMessage());
                throw new KDBizException(ex.getMessage());
            }
        }else{
            slipEndDate = ContextHolder.getSalarySlipEndDate();
        }

        // 查询区间
        Tuple<Date, Date> employeeQueryDate = ContextHolder.getSalarySlipQueryDateParam();
        Date minDate = employeeQueryDate.item1;
        Date maxDate = employeeQueryDate.item2;
        // The upper bound becomes the later of the allowed maximum and the last day of the slip
        // end month, so a slip month is always queryable even past the configured maximum.
        if (maxDate != null && slipEndDate != null) {
            // 可以查询的上限，取月末
            Date dateLast = SalarySlipHelper.getDateLast(slipEndDate);
            maxDate = dateLast.after(maxDate) ? dateLast : maxDate;
        }

        // 按年
        DateEdit dateEdit = this.getView().getControl(KEY_QUERY_YEAR);
        Date yearFirst = SalarySlipHelper.getYearFirst(minDate);
        Date yearLast = SalarySlipHelper.getYearLast(maxDate);
        // Year bounds are applied only when both computed values are non-null; otherwise both
        // bounds are removed from the control's metadata so no stale limit remains.
        if(yearFirst != null && yearLast != null) {
            // 设置年起始日期
            dateEdit.setMinDate(yearFirst);
            // 设置年结束日期
            dateEdit.setMaxDate(yearLast);
        }else{
            // 如果没有配置需要去掉边界
            updateControlMetadata("min");
            updateControlMetadata("max");
        }
        this.getView().updateView(KEY_QUERY_YEAR);

        // 按月
        DateRangeEdit dateRangeEdit = this.getView().getControl(KEY_QUERY_MONTH);
        // The month range bounds are set independently, so a control with only a minimum or only a
        // maximum keeps the other side open.
        if(minDate != null) {
            // 设置月起始日期
            dateRangeEdit.setMinDate(minDate);
        }
        if(maxDate != null) {
            // 设置月结束日期
            dateRangeEdit.setMaxDate(maxDate);
        }
        this.getView().updateView(KEY_QUERY_MONTH);

        // 构建查询条件
        Map<String, Date> queryDateMap = this.buildQueryStartAndEndDate();
        // An empty map means the query method is unset or its date fields are blank; the method
        // returns before anything is sent, so the control keeps its previous contents.
        if(queryDateMap.isEmpty()){
            // 月、年都没有填
            return;
        }

        //校准加密标准
        boolean isEncrypt = ContextHolder.getEncryptType();
        // The masking type read from the context overrides the button state, resynchronising the
        // page cache and the eye buttons with it.
        setEncryptLab(isEncrypt);

        //缓存工资条汇总方案及对应的薪资日历
        Map<Long, Set<Long>> sumViewCalendarMap = ContextHolder.getSumViewCalendarMap();
        if (sumViewCalendarMap != null && sumViewCalendarMap.size() > 0) {
            // beforeF7Select reads this entry; because it is written only for a non-empty map, a
            // later empty result leaves the last written value in place.
            this.getView().getPageCache().put("sumViewIds", JSON.toJSONString(sumViewCalendarMap));
        }

        // 比较不同标准下的查询区间
        Tuple<Date, Date> dateInterval = SalarySlipHelper.getDateInterval(minDate, maxDate, queryDateMap.get("startDate"), queryDateMap.get("endDate"));
        if(dateInterval == null){
            String msg = ResManager.loadKDString("选择的日期不在可查询范围内，请重新选择。", "SalaryTotalDetailPlugin_2","swc-hspp-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }

        // True when trimming changed either end of the requested period, in which case a tip shows
        // the actually queried months in yyyy-MM form while loading continues with the trimmed
        // range.
        boolean isContain = !(queryDateMap.get("startDate").equals(dateInterval.item1) && queryDateMap.get("endDate").equals(dateInterval.item2));
        if(isContain){
            //提示
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("仅支持查询{0}～{1}的薪资汇总信息。", "SalaryTotalDetailPlugin_3","swc-hspp-formplugin", new Object[0]),
                    SWCDateTimeUtils.format(dateInterval.item1, "yyyy-MM"), SWCDateTimeUtils.format(dateInterval.item2, "yyyy-MM")));
        }

        //设置查询区间
        ContextHolder.setStartEndDate(dateInterval.item1,dateInterval.item2);

        // 需要返回给前端的数据
        Map<String, Object> data = new HashMap<>(16);    // 返回给自定义控件的数据
        CustomControl control = this.getView().getControl("customcontrolap");

        // 生成工资条数据列表
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // An id of 0 means no scheme is selected; the control then gets only the empty-state text
        // and no headers.
        long salSlipSumViewId = dataEntity.getLong(KEY_SALSLIPSUMVIEW + ".id");
        // 获取 查询模板
        if (salSlipSumViewId == 0L) {
            if (control != null) {
                //无可用数据时，设置自定义控件前端展示的null值内容为“暂无数据”
                data.put("emptyText", ResManager.loadKDString("暂无数据", "SalaryTotalDetailPlugin_13","swc-hspp-formplugin", new Object[0]));
                control.setData(data);
            }
            return;
        }
        // Reloads the full scheme from hsbs_salslipsumview so its group entries and field
        // sub-entries are available; a missing record gets the same empty-state handling plus a
        // tip.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salslipsumview");
        DynamicObject salSlipSumViewObj = helper.queryOne(salSlipSumViewId);
        if (SWCObjectUtils.isEmpty(salSlipSumViewObj)) {
            if (control != null) {
                //无可用数据时，设置自定义控件前端展示的null值内容为“暂无数据”
                data.put("emptyText", ResManager.loadKDString("暂无数据", "SalaryTotalDetailPlugin_13","swc-hspp-formplugin", new Object[0]));
                control.setData(data);
            }
            //提示, 暂无数据，可尝试修改筛选条件
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据，可尝试修改筛选条件。", "SalaryTotalDetailPlugin_11","swc-hspp-formplugin", new Object[0]));
            return;
        }

        // 获取方案下的关联分组
        DynamicObjectCollection groupColl = salSlipSumViewObj.getDynamicObjectCollection("entryentity");

        // A scheme with no groups has no columns to show, so only the empty-state text is sent.
        if (groupColl == null || groupColl.size() == 0) {
            if (control != null) {
                //无可用数据时，设置自定义控件前端展示的null值内容为“暂无数据”
                data.put("emptyText", ResManager.loadKDString("暂无数据", "SalaryTotalDetailPlugin_13","swc-hspp-formplugin", new Object[0]));
                control.setData(data);
            }
            //提示, 暂无数据，可尝试修改筛选条件
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据，可尝试修改筛选条件。", "SalaryTotalDetailPlugin_11","swc-hspp-formplugin", new Object[0]));
            return;
        }
        // Four lookups are built in one pass: group ids in scheme order, group display names,
        // group to field ids, and field display names. A group with no fields gets no entry in
        // groupIdToFieldIdMap.
        List<Long> groupIdList = new ArrayList<>(10);
        Map<Long,String> groupIdToNameMap = new HashMap<>(16);
        Map<Long,List<Long>> groupIdToFieldIdMap = new HashMap<>(16);
        Map<Long,String> fieldIdToNameMap = new HashMap<>(16);
        for (DynamicObject groupObj : groupColl) {
            long groupId = groupObj.getLong("id");
            groupIdList.add(groupId);
            String groupName = groupObj.getString("groupdisplayname");
            groupIdToNameMap.put(groupId, groupName);
            DynamicObjectCollection fieldColl = groupObj.getDynamicObjectCollection("subentryentity");
            if (fieldColl == null || fieldColl.size() == 0) {
                continue;
            }
            List<Long> fieldIdList = new ArrayList<>(10);
            for (DynamicObject fieldObj : fieldColl) {
                long fieldId = fieldObj.getLong("id");
                String fieldName = fieldObj.getString("subgroupdisplayname");
                fieldIdList.add(fieldId);
                fieldIdToNameMap.put(fieldId,fieldName);
            }
            groupIdToFieldIdMap.put(groupId,fieldIdList);
        }

        DynamicObject[] dynamicObjects = ContextHolder.getSalarySlipStatus();
        // With no slip status records, the table still gets its headers and columns from
        // buildNullRows but no rows.
        boolean isHaveData = dynamicObjects.length != 0;
        // 是否有数据
        if (!isHaveData) {
            if (control != null) {
                buildNullRows(data, groupIdList, groupIdToNameMap,
                        groupIdToFieldIdMap, fieldIdToNameMap);
                control.setData(data);
            }
            //提示, 暂无数据，可尝试修改筛选条件
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据，可尝试修改筛选条件。", "SalaryTotalDetailPlugin_11","swc-hspp-formplugin", new Object[0]));
            return;
        }

        // Same handling when no calendars are mapped to any scheme, since pushSalaryData picks its
        // calendar set from this map.
        if (sumViewCalendarMap.isEmpty()) {
            if (control != null) {
                buildNullRows(data, groupIdList, groupIdToNameMap,
                        groupIdToFieldIdMap, fieldIdToNameMap);
                control.setData(data);
            }
            //提示, 暂无数据，可尝试修改筛选条件
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据，可尝试修改筛选条件。", "SalaryTotalDetailPlugin_11","swc-hspp-formplugin", new Object[0]));
            return;
        }

        // Only reached when the scheme, its groups, slip records and calendar map are all present.
        pushSalaryData(isEncrypt, data, control, salSlipSumViewObj, groupIdList, groupIdToNameMap, groupIdToFieldIdMap, fieldIdToNameMap, salSlipSumViewId, sumViewCalendarMap);

    }

    /**
     * Returns the id cached under "sumViewIdSelect" when present; Long.parseLong throws
     * NumberFormatException if that value is not numeric. Otherwise it returns the first non-null
     * key in the map's iteration order, or null for an empty map.
     */
    private Long getKeyOrNull(Map<Long, Set<Long>> map) {
        String selectId = this.getView().getPageCache().get("sumViewIdSelect");
        if (SWCStringUtils.isNotEmpty(selectId)) {
            return Long.parseLong(selectId);
        }
        Long key = null;
        for (Map.Entry<Long,Set<Long>> entry : map.entrySet()) {
            key = entry.getKey();
            if (null != key) {
                break;
            }
        }
        return key;
    }
    
    /**
     * 加密、明文文字变更
     */
    private void setEncryptLab(Boolean isEncrypt){
        // The close-eye button is visible while masked and the open-eye button while plain, so
        // exactly one shows at a time; the flag is also passed to the context as 1 or 0.
        this.getView().getPageCache().put(CACHE_KEY_ENCRYPT, String.valueOf(isEncrypt));
        this.getView().setVisible(isEncrypt, KEY_CLOSEEYE);
        this.getView().setVisible(!isEncrypt, KEY_OPENEYE);
        ContextHolder.updateSaveEncryptType(isEncrypt ? 1 : 0);
    }

    /**
     * 获取查询日期
     * @return 日期区间（起始日期、结束日期）
     */
    private Tuple<Date, Date> getQueryDate() {
        // Widens whatever date is in the year field to the first and last day of its year, and
        // returns null when the field is empty.
        Date date = this.getModel().getDataEntity().getDate(KEY_QUERY_YEAR);
        if(date != null) {
            int year = SWCDateTimeUtils.getYear(date);
            return new Tuple<>(SalarySlipHelper.getYearFirst(year), SalarySlipHelper.getYearLast(year));
        }
        return null;
    }

    /**
     * 查询日期控件的最大最小时间，如果有未配置则去掉，完全配置则添加
     *
     * @param dateKey 日期key
     */
    private void updateControlMetadata(String dateKey){
        // Sends {"item": {dateKey: ""}} to the year control; the blank value removes the named
        // bound ("min" or "max") from its metadata.
        Map<String, Object> editor = new HashMap<>(16);
        Map<String, Object> item = new HashMap<>(16);
        editor.put(dateKey, "");
        item.put("item", editor);
        this.getView().updateControlMetadata(KEY_QUERY_YEAR,item);
    }

    /**
     * Must run before any other ContextHolder read in a refresh. The employee id is set before the
     * query parameters are read and stored back as the query date.
     */
    public void initContextHolder(){
        ContextHolder.init();
        ContextHolder.setEmployeeId(getEmployeeId());
        ContextHolder.setQueryDate(ContextHolder.getSalarySlipQueryParam());
    }

    /**
     * 查询按钮点击时，加载对应的查询条件规则
     */
    private void checkQueryCondition(BeforeDoOperationEventArgs args) {
        // Checks the fields required by the selected method; any gap shows a tip and cancels the
        // operation with args.setCancel(true), so the reload below never runs on incomplete input.
        DynamicObject dataObj = this.getModel().getDataEntity();
        String queryMethod = dataObj.getString(KEY_QUERY_METHOD);
        if (SWCStringUtils.equals(queryMethod, KEY_QUERY_METHOD_YEAR)) {
            Date queryYear = dataObj.getDate(KEY_QUERY_YEAR);
            if (queryYear == null) {
                //提示，请选择查询范围
                this.getView().showTipNotification(ResManager.loadKDString("请选择查询范围。", "SalaryTotalDetailPlugin_6","swc-hspp-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (SWCStringUtils.equals(queryMethod, KEY_QUERY_METHOD_MONTH)) {
            Date startMonth = dataObj.getDate(KEY_QUERY_MONTH_START);
            Date endMonth = dataObj.getDate(KEY_QUERY_MONTH_END);
            if (startMonth == null || endMonth == null) {
                //提示，请选择查询范围
                this.getView().showTipNotification(ResManager.loadKDString("请选择查询范围。", "SalaryTotalDetailPlugin_6","swc-hspp-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else {
            //提示，请选择查询方式
            this.getView().showTipNotification(ResManager.loadKDString("请选择查询方式。", "SalaryTotalDetailPlugin_5","swc-hspp-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // A scheme is required even when the dates are valid, because initData returns early on a
        // scheme id of 0.
        DynamicObject salSlipSumViewObj = dataObj.getDynamicObject(KEY_SALSLIPSUMVIEW);
        if (SWCObjectUtils.isEmpty(salSlipSumViewObj)) {
            //提示，请选择工资条汇总方案
            this.getView().showTipNotification(ResManager.loadKDString("请选择工资条汇总方案。", "SalaryTotalDetailPlugin_7","swc-hspp-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        //初始化上下文参数
        initContextHolder();

        //初始化数据
        initData();

        //清空上下文信息
        ContextHolder.destory();
    }

    /**
     * Gives the same headerGroups and columns as a full load but an empty rows list, so the table
     * keeps its structure and shows the empty text. currencyOrder and maskEnabled are not set on
     * this path.
     */
    private void buildNullRows(Map<String, Object> data,
                               List<Long> groupIdList,
                               Map<Long,String> groupIdToNameMap,
                               Map<Long,List<Long>> groupIdToFieldIdMap,Map<Long,String> fieldIdToNameMap) {
        // 表头分组
        data.put("headerGroups", buildHeaderGroups(groupIdList, groupIdToNameMap, groupIdToFieldIdMap, fieldIdToNameMap));
        // 列配置
        data.put("columns", buildColumns(groupIdToFieldIdMap, fieldIdToNameMap));
        // 明细数据
        data.put("rows", new ArrayList<>());
        // 合计
        data.put("summaryLabel", ResManager.loadKDString("合计", "SalaryTotalDetailPlugin_12","swc-hspp-formplugin", new Object[0]));
        // 暂无数据显示
        data.put("emptyText", ResManager.loadKDString("暂无数据", "SalaryTotalDetailPlugin_13","swc-hspp-formplugin", new Object[0]));
    }

    private void pushSalaryData(boolean isEncrypt, Map<String, Object> data, CustomControl control, DynamicObject salSlipSumViewObj,
                                List<Long> groupIdList, Map<Long,String> groupIdToNameMap, Map<Long,List<Long>> groupIdToFieldIdMap,
                                Map<Long,String> fieldIdToNameMap, Long salSlipSumViewId, Map<Long, Set<Long>> sumViewCalendarMap) {
        // If the selected scheme has no entry in the map, the context receives a set holding only
        // 0L instead of no set at all; the anonymous HashSet subclass exists only to add that
        // element in its initializer.
        ContextHolder.setCalendarSet(sumViewCalendarMap.getOrDefault(salSlipSumViewId, new HashSet<Long>(1) {
            private static final long serialVersionUID = -2542190072705106666L;
        
            {
                add(0L);
            }
        }));
        List<SalarySlipSumDetailModel> salarySlipSumDetailModelList = ContextHolder.getSalarySlipSumDetailModelList();
        // A null or empty detail list gets the same header-only table and tip as the earlier empty
        // cases.
        if(salarySlipSumDetailModelList == null || salarySlipSumDetailModelList.size() == 0){
            logger.info("buildSalary query salarySlipSumDetailModelList is null");
            if (control != null) {
                buildNullRows(data, groupIdList, groupIdToNameMap, groupIdToFieldIdMap, fieldIdToNameMap);
                control.setData(data);
            }
            // 提示, 暂无数据，可尝试修改筛选条件
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据，可尝试修改筛选条件。", "SalaryTotalDetailPlugin_11","swc-hspp-formplugin", new Object[0]));
            return;
        }
        logger.info("buildSalary query salarySlipSumDetailModelList is:{}", JSONObject.toJSONString(salarySlipSumDetailModelList));

        Map<Long, SalaryCalendarModel> salaryCalendarModelMap = ContextHolder.getSalaryCalendarModelMap();
        logger.info("buildSalary query salaryCalendarModelMap is:{}", JSONObject.toJSONString(salaryCalendarModelMap));
        //货币信息
        Map<Long, DynamicObject> currencyMap = ContextHolder.getCurrencyMap();
        // Calendar models are sorted by their natural ordering, mapped to currency ids and
        // deduplicated keeping first occurrences. For example, sorted currencies 2, 1, 2 give [2,
        // 1], which buildCurrencyOrder turns into the signs shown in that order.
        List<Long> calCurrencySortList = salaryCalendarModelMap.values()
            .stream()
            .sorted()
            .map(SalaryCalendarModel::getCalCurrencyId)
            .distinct()
            .collect(Collectors.toList());

        // 构建前端所需的数据格式
        // 表头分组
        data.put("headerGroups", buildHeaderGroups(groupIdList, groupIdToNameMap, groupIdToFieldIdMap, fieldIdToNameMap));
        // 列配置
        data.put("columns", buildColumns(groupIdToFieldIdMap, fieldIdToNameMap));
        // 明细数据
        data.put("rows", buildSalaryRows(salSlipSumViewObj, salarySlipSumDetailModelList, salaryCalendarModelMap, currencyMap));
        // 排列后币种名称列表 <币种>
        data.put("currencyOrder", buildCurrencyOrder(calCurrencySortList));
        // 密码模式
        data.put("maskEnabled", isEncrypt);
        // 合计
        data.put("summaryLabel", ResManager.loadKDString("合计", "SalaryTotalDetailPlugin_12","swc-hspp-formplugin", new Object[0]));
        // 暂无数据显示
        data.put("emptyText", ResManager.loadKDString("暂无数据", "SalaryTotalDetailPlugin_13","swc-hspp-formplugin", new Object[0]));
        
        // Logs the complete payload at info level, after all keys are filled and before it is
        // sent.
        logger.info("buildSalary result is:{}", JSONObject.toJSONString(data));

        if (control != null) {
            control.setData(data);
        }
    }

    /**
     * Turns currency ids into their "sign" values in the given order; ids missing from the
     * context's currency map are skipped, and a null list gives an empty result.
     */
    public List<String> buildCurrencyOrder(List<Long> calCurrencySortList) {
        Map<Long, DynamicObject> currencyMap = ContextHolder.getCurrencyMap();
        List<String> currencyOrder = new ArrayList<>(10);
        if (calCurrencySortList != null) {
            for(Long currencyId : calCurrencySortList){
                DynamicObject currency = currencyMap.get(currencyId);
                if(currency != null){
                    currencyOrder.add(currency.getString("sign"));
                }
            }
        }
        return currencyOrder;
    }

    /**
     * By year the period is the selected year's first to last day. By month it runs from the first
     * day of the start month to the last day of the end month, so a start in month 3 and an end in
     * month 5 cover all three months. The map stays empty when the needed fields are blank.
     */
    private Map<String, Date> buildQueryStartAndEndDate() {
        Map<String, Date> retMap = new HashMap<>(16);
        DynamicObject dataObj = this.getModel().getDataEntity();
        String queryMethod = dataObj.getString(KEY_QUERY_METHOD);
        if (SWCStringUtils.equals(queryMethod, KEY_QUERY_METHOD_YEAR)) {
            Date queryYear = dataObj.getDate(KEY_QUERY_YEAR);
            if(queryYear != null) {
                retMap.put("startDate", SWCDateTimeUtils.getFirstDayOfYear(queryYear));
                retMap.put("endDate", SWCDateTimeUtils.getLastDayOfYear(queryYear));
            }
        } else if (SWCStringUtils.equals(queryMethod, KEY_QUERY_METHOD_MONTH)) {
            Date queryMonthStart = dataObj.getDate(KEY_QUERY_MONTH_START);
            Date queryMonthEnd = dataObj.getDate(KEY_QUERY_MONTH_END);
            if(queryMonthStart != null && queryMonthEnd != null) {
                retMap.put("startDate", SWCDateTimeUtils.getFirstDayOfMonth(queryMonthStart));
                retMap.put("endDate", SWCDateTimeUtils.getLastDayOfMonth(queryMonthEnd));
            }
        }
        return retMap;
    }

    /**
     * 构建明细数据行
     * @param salSlipSumViewObj         汇总方案
     * @param salarySlipSumDetailModelList  工资条汇总数据列表
     * @param salaryCalendarModelMap    工资计算方案数据
     * @param currencyMap               币种对象集合
     * @return
     */
    private List<Map<String, Object>> buildSalaryRows(DynamicObject salSlipSumViewObj,
                                                      List<SalarySlipSumDetailModel> salarySlipSumDetailModelList,
                                                      Map<Long, SalaryCalendarModel> salaryCalendarModelMap,
                                                      Map<Long, DynamicObject> currencyMap) {

        // Returns early so the scheme's entries are not walked when there is nothing to total.
        if (salarySlipSumDetailModelList.isEmpty()) {
            return new ArrayList<>(0);
        }

        // 构建字段ID -> 工资项ID的映射
        Map<Long, Long> fieldIdToSalaryItemIdMap = new HashMap<>(16);
        // Maps each field id to its salary item id; two fields pointing at the same item both show
        // that item's amount in every row.
        DynamicObjectCollection entryEntity = salSlipSumViewObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entryEntity) {
            DynamicObjectCollection subEntryEntity = entity.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntity : subEntryEntity) {
                long fieldId = subEntity.getLong("id");
                long salaryItemId = subEntity.getLong("salaryitem.id");
                fieldIdToSalaryItemIdMap.put(fieldId, salaryItemId);
            }
        }

        // 按日期分组,汇总工资项金额(一个日期一行数据)
        Map<Date, Map<String, String>> sumDataMap = buildSumAmountByDate(salarySlipSumDetailModelList, salaryCalendarModelMap, currencyMap);

        // 构建行数据
        List<Map<String, Object>> rows = new ArrayList<>(10);
        // Rows are ordered by release time, newest first.
        sumDataMap.entrySet().stream()
                // 降序排序(前端的行需要降序排列)
                .sorted(Map.Entry.<Date, Map<String, String>>comparingByKey().reversed())
                .forEach(entry -> {
                    Date date = entry.getKey();
                    Map<String, String> amountMap = entry.getValue();

                    Map<String, Object> row = new HashMap<>(16);
                    // 日期(月份)
                    row.put("period", SWCDateTimeUtils.format(date, "yyyy/MM"));
                    // 应发
                    row.put(TOTALSALARY, amountMap.getOrDefault(TOTALSALARY, ""));
                    // 实发
                    row.put(NETSALARY, amountMap.getOrDefault(NETSALARY, ""));

                    // 遍历字段ID -> 工资项ID映射，获取对应的金额
                    fieldIdToSalaryItemIdMap.forEach((fieldId, salaryItemId) -> {
                        // Row keys are field id strings, matching the column keys; values are
                        // looked up by salary item id, with an empty string when the item has no
                        // amount in that period.
                        String amount = amountMap.getOrDefault(String.valueOf(salaryItemId), "");
                        row.put(String.valueOf(fieldId), amount);
                    });
                    rows.add(row);
                });
        return rows;
    }

    /**
     * 按日期汇总工资项金额
     * @param salarySlipSumDetailModelList  汇总数据模型列表
     * @param salaryCalendarModelMap        工资计算方案数据
     * @param currencyMap                   币种对象集合
     * @return Map<日期, Map<工资项ID, 格式化金额>>
     */
    public Map<Date, Map<String, String>> buildSumAmountByDate(List<SalarySlipSumDetailModel> salarySlipSumDetailModelList,
                                                          Map<Long, SalaryCalendarModel> salaryCalendarModelMap,
                                                          Map<Long, DynamicObject> currencyMap) {
        // 1. 按日期分组,汇总工资项金额
        // Map<日期, Map<工资项ID, Map<币种ID, 金额>>>
        Map<Date, Map<Long, Map<Long, BigDecimal>>> itemTempMap = new HashMap<>(16);

        // 2. 缓存工资核算方案ID -> 发放时间映射
        Map<String, Date> cacheCalendarIdToReleaseTimeMap = new HashMap<>(salarySlipSumDetailModelList.size());

        // 遍历汇总明细数据，按发放时间分组
        for(SalarySlipSumDetailModel detailModel : salarySlipSumDetailModelList){
            // 缓存发放时间
            cacheCalendarIdToReleaseTimeMap.put(detailModel.getCalendarId(), detailModel.getReleaseTime());

            // 按发放时间分组
            Date releaseTime = detailModel.getReleaseTime();
            List<SalaryItemInfoDTO> itemInfoList = detailModel.getSalaryItemInfoList();
            // Details without an item list are skipped after caching, so their calendar still gets
            // a release time for the gross and net totals in step 3.
            if (itemInfoList == null) {
                continue;
            }
            // 按发放时间分组
            Map<Long, Map<Long, BigDecimal>> itemMap = itemTempMap.computeIfAbsent(releaseTime, k -> new HashMap<>(16));

            // 累加每个工资项的金额  <工资项ID, Map<币种ID, 金额>>(相同日期分组金额合并)
            for (SalaryItemInfoDTO itemInfo : itemInfoList) {
                // 跳过空值
                if (itemInfo.isNull() || SWCStringUtils.isEmpty(itemInfo.getCalAmount())) {
                    continue;
                }

                // 累加金额(日期-工资项-币种, 金额累加）
                long salaryItemId = itemInfo.getSalaryItemId();
                long calCurrencyId = itemInfo.getCalCurrencyId();
                BigDecimal amount = new BigDecimal(itemInfo.getCalAmount());
                // Adds amounts per item and currency. For example, two details on the same date
                // with item 7 in currency 1 at 100.50 and 20 give 120.50.
                itemMap.computeIfAbsent(salaryItemId, k -> new HashMap<>(16))
                        .merge(calCurrencyId, amount, BigDecimal::add);
            }
        }

        // 3. 解析 salaryCalendarModelMap,按发放时间分组
        // Map<日期, Map<salaryPlanType, Map<币种ID, 金额>>>
        Map<Date, Map<String, LinkedHashMap<Long, BigDecimal>>> salaryTempMap = new HashMap<>(16);

        // 遍历工资核算方案数据，按发放时间分组，同一天多个方案累加
        salaryCalendarModelMap.values()
                .stream()
                .sorted()
                .forEach(model -> {
                    Long calCurrencyId = model.getCalCurrencyId();
                    // 跳过空币种
                    if (calCurrencyId == null) {
                        // A calendar without a currency adds no gross or net amount at all.
                        return;
                    }

                    Long id = model.getId();
                    // 获取发放时间
                    Date releaseTime = cacheCalendarIdToReleaseTimeMap.get(String.valueOf(id));
                    Map<String,LinkedHashMap<Long, BigDecimal>> salaryMap = salaryTempMap.computeIfAbsent(releaseTime, k -> new HashMap<>(16));

                    //应发
                    BigDecimal modelTotal = model.getTotalSalary();
                    if (modelTotal != null) {
                        salaryMap.computeIfAbsent(TOTALSALARY, k -> new LinkedHashMap<>()).merge(calCurrencyId, modelTotal, BigDecimal::add);
                    }
                    //实发
                    BigDecimal modelNet = model.getNetSalary();
                    if (modelNet != null) {
                        salaryMap.computeIfAbsent(NETSALARY, k -> new LinkedHashMap<>()).merge(calCurrencyId, modelNet, BigDecimal::add);
                    }
                });

        // 4. 合并两部分数据,按日期合并，并格式化
        Set<Date> allDates = new HashSet<>(itemTempMap.keySet());
        // Dates from both sources are merged, so a period with only item amounts, or only gross
        // and net totals, still gets a row.
        allDates.addAll(salaryTempMap.keySet());

        Map<Date, Map<String, String>> resultMap = new HashMap<>(16);

        // 遍历所有日期
        for(Date date : allDates){
            Map<String, String> rowMap = new HashMap<>(16);

            // 处理工资项数据
            Map<Long, Map<Long, BigDecimal>> itemMap = itemTempMap.get(date);
            if(itemMap != null){
                // Each item's amounts become one string, one entry per currency joined with ";";
                // item currencies sit in a HashMap, so their order is not fixed.
                itemMap.forEach((salaryItemId, currencyAmountMap) -> {
                    StringJoiner joiner = new StringJoiner(";");
                    currencyAmountMap.forEach((currencyId, amt) -> {
                        DynamicObject currency = currencyMap.get(currencyId);
                        String sign = currency != null ? currency.getString("sign") : "";
                        // Precision comes from the currency's "amtprecision", with an empty sign
                        // and a scale of 2 when the currency is unknown. With a scale of 2,
                        // 1234.565 rounds HALF_UP to 1234.57 before the sign is prefixed.
                        int scale = currency != null ? currency.getInt("amtprecision") : 2;

                        // 金额千分符格式化
                        joiner.add(sign + SalarySlipHelper.fmtMicrometer(amt.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    });

                    rowMap.put(String.valueOf(salaryItemId), joiner.toString());
                });
            }

            // 处理工资方案数据
            Map<String, LinkedHashMap<Long, BigDecimal>> salaryMap = salaryTempMap.get(date);
            if(salaryMap != null){
                salaryMap.forEach((salaryType, currencyAmountMap) -> {
                    StringJoiner joiner = new StringJoiner(";");
                    currencyAmountMap.forEach((currencyId, amt) -> {
                        DynamicObject currency = currencyMap.get(currencyId);
                        String sign = currency != null ? currency.getString("sign") : "";
                        int scale = currency != null ? currency.getInt("amtprecision") : 2;

                        // 金额千分符格式化
                        joiner.add(sign + SalarySlipHelper.fmtMicrometer(amt.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    });

                    // The keys totalSalary and netSalary share this map with salary item id
                    // strings; the id strings are purely numeric, so the two kinds of key cannot
                    // collide.
                    rowMap.put(salaryType, joiner.toString());
                });
            }

            resultMap.put(date, rowMap);
        }

        return resultMap;
    }

    /**
     * 构建列元数据
     */
    private List<Map<String, String>> buildColumns(Map<Long,List<Long>> groupIdToFieldIdMap,Map<Long,String> fieldIdToNameMap) {
        // Gross and net always come first. Field columns follow group by group in
        // groupIdToFieldIdMap's iteration order, which is not necessarily the order of
        // groupIdList.
        List<Map<String, String>> cols = new ArrayList<>(10);
        // key：应发、实发及各字段ID
        cols.add(col(TOTALSALARY, ResManager.loadKDString("应发", "SalaryTotalDetailPlugin_9","swc-hspp-formplugin", new Object[0])));
        cols.add(col(NETSALARY, ResManager.loadKDString("实发", "SalaryTotalDetailPlugin_10","swc-hspp-formplugin", new Object[0])));
        for(Map.Entry<Long,List<Long>> entry : groupIdToFieldIdMap.entrySet()){
            List<Long> fieldIdList = entry.getValue();
            for(Long fieldId : fieldIdList){
                // The label is null when a field id has no display name entry.
                cols.add(col(String.valueOf(fieldId),fieldIdToNameMap.get(fieldId)));
            }
        }
        return cols;
    }

    /**
     * Builds a single column config: the data key the front end reads from each row, and the
     * header text.
     */
    private Map<String, String> col(String key, String label) {
        Map<String, String> m = new HashMap<>(16);
        m.put("key", key);
        m.put("label", label);
        return m;
    }

    /**
     * 构建表头分组
     */
    private List<Map<String, Object>> buildHeaderGroups(List<Long> groupIdList,
                                                             Map<Long,String> groupIdToNameMap,
                                                             Map<Long,List<Long>> groupIdToFieldIdMap,
                                                             Map<Long,String> fieldIdToNameMap) {
        // The first group always spans the gross and net columns. The rest follow the scheme's
        // group order, each listing its field id strings as column keys to match buildColumns and
        // the row keys; a group with no fields gets an empty list.
        List<Map<String, Object>> groups = new ArrayList<>(10);
        // 应发实发 key： “应发实发”，columnKeys: totalSalary, netSalary
        Map<String, Object> income = new HashMap<>(16);
        income.put("label", ResManager.loadKDString("应发实发", "SalaryTotalDetailPlugin_8","swc-hspp-formplugin", new Object[0]));
        income.put("columnKeys", Arrays.asList(TOTALSALARY, NETSALARY));
        groups.add(income);

        // groups: label，columns keys
        for(Long groupId : groupIdList){
            Map<String,Object> groupMap = new HashMap<>(3);
            groupMap.put("label",groupIdToNameMap.get(groupId));
            // 没有字段的分组取空列表
            List<Long> fieldIdList = groupIdToFieldIdMap.getOrDefault(groupId, new ArrayList<>(0));
            groupMap.put("columnKeys",fieldIdList.stream().map(String::valueOf).collect(Collectors.toList()));
            groups.add(groupMap);
        }

        return groups;
    }

    /**
     * 日期控件显示控制
     */
    private void showDateRange() {
        // Only the control for the selected method is shown; an unset or unknown method leaves
        // both controls as they were.
        String queryMethod = this.getModel().getDataEntity().getString(KEY_QUERY_METHOD);
        if(SWCStringUtils.equals(queryMethod, KEY_QUERY_METHOD_YEAR)){
            getView().setVisible(Boolean.TRUE, KEY_QUERY_YEAR);
            getView().setVisible(Boolean.FALSE, KEY_QUERY_MONTH);
        }else if(SWCStringUtils.equals(queryMethod, KEY_QUERY_METHOD_MONTH)){
            getView().setVisible(Boolean.FALSE, KEY_QUERY_YEAR);
            getView().setVisible(Boolean.TRUE, KEY_QUERY_MONTH);
        }
    }

}
