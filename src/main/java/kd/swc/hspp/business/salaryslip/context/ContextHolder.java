/*
 * Holds per-thread salary slip query state and answers slip questions from it. A caller runs init,
 * sets the employee, query parameter, selected range and calendar set, reads the results, then
 * calls destory; any method that needs the context and runs before init throws
 * IllegalStateException. Every slip read starts from slips(), which loads the employee's released
 * slips. getSalarySlipStatus narrows them to the selected range, and selectedSlips narrows further
 * to the calendar set, which feeds the summary details and per-calendar models. Encryption
 * preferences and currencies are read per current user or globally, without the context.
 */
package kd.swc.hspp.business.salaryslip.context;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dto.salary.SalaryItemInfoDTO;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;
import kd.swc.hspp.business.salaryslip.SalarySlipHelper;
import kd.swc.hspp.common.model.SalaryCalendarModel;
import kd.swc.hspp.common.model.SalarySlipSumDetailModel;

/**
 * 工资条查询上下文：每个线程在init与destory之间持有人员、可查询区间、所选区间及薪资日历范围，
 * 工资条数据按这些条件取出。金额加密偏好按当前用户保存，无需上下文。
 */
public final class ContextHolder {

    private static final String ENTITY_SLIP = "hsas_salaryslip";

    private static final String ENTITY_PARAM = "hspp_salaryslipparam";

    private static final String ENTITY_ENCRYPT = "hspp_salaryslipencrypt";

    private static final String ENTITY_SUMVIEW = "hsbs_salslipsumview";

    private static final String ENTITY_CURRENCY = "bd_currency";

    private static final String RELEASETIME = "releasetime";

    private static final String CALENDAR = "calendar";

    private static final String CALCURRENCY = "calcurrency";

    private static final String SALARYITEM = "salaryitem";

    private static final String ENTRYENTITY = "entryentity";

    /**
     * One Context per thread, living from init to destory. remove() in destory keeps a reused
     * thread from carrying one caller's employee and range into the next.
     */
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private ContextHolder() {
    }

    public static void init() {
        // Replaces any earlier context on this thread, so every value set before is dropped.
        CONTEXT.set(new Context());
    }

    public static void destory() {
        CONTEXT.remove();
    }

    public static void setEmployeeId(Long employeeId) {
        current().employeeId = employeeId;
    }

    /**
     * 人员：设置过的人员，否则当前用户对应的人员
     */
    public static Tuple<Boolean, Long> getEmployeeTuple() {
        Long employeeId = current().employeeId;
        // An employee set on the context takes precedence; otherwise the employee service answers
        // for the current user, and its tuple is returned unchanged.
        return employeeId != null ? new Tuple<>(Boolean.TRUE, employeeId) : IEmployeeService.getInstance().getEmployeeInfo();
    }

    /**
     * 工资条查询参数（可查询区间），未配置时为null
     */
    public static DynamicObject getSalarySlipQueryParam() {
        // Reads one parameter record with no filter and returns null when none exists.
        return new SWCDataServiceHelper(ENTITY_PARAM).queryOne("startdate,enddate", null);
    }

    public static void setQueryDate(DynamicObject queryParam) {
        current().queryParam = queryParam;
    }

    /**
     * 可查询区间，未配置的一端为空
     */
    public static Tuple<Date, Date> getSalarySlipQueryDateParam() {
        DynamicObject param = current().queryParam;
        // Without a stored parameter both ends are null, meaning no bound on either side.
        return param == null ? new Tuple<>(null, null) : new Tuple<>(param.getDate("startdate"), param.getDate("enddate"));
    }

    public static boolean salarySlipExist() {
        // Loads every released slip of the employee just to test for one; gives false when no
        // employee id resolves.
        return slips().length > 0;
    }

    /**
     * 最近一张工资条的发放时间，无工资条时为空
     */
    public static Date getSalarySlipEndDate() {
        // Takes the latest release time. slips() has already dropped slips without one, so
        // compareTo never sees null.
        return Arrays.stream(slips()).map(slip -> slip.getDate(RELEASETIME)).max(Date::compareTo).orElse(null);
    }

    public static void setStartEndDate(Date startDate, Date endDate) {
        current().startDate = startDate;
        current().endDate = endDate;
    }

    /**
     * 所选区间内的工资条
     */
    public static DynamicObject[] getSalarySlipStatus() {
        Context context = current();
        return Arrays.stream(slips()).filter(slip -> {
            Date date = slip.getDate(RELEASETIME);
            // A slip passes when it was released on or after startDate and before the start of the
            // day after endDate. With endDate at midnight on the 31st, a slip released at 15:00 on
            // the 31st is kept. A null bound leaves that side open.
            return (context.startDate == null || !date.before(context.startDate))
                    && (context.endDate == null || date.before(nextDay(context.endDate)));
        }).toArray(DynamicObject[]::new);
    }

    /**
     * 汇总方案 -> 其覆盖的人员薪资日历（工资条含方案中的工资项）；不覆盖任何日历的方案不在其中
     */
    public static Map<Long, Set<Long>> getSumViewCalendarMap() {
        Map<Long, Set<Long>> sumViewCalendarMap = new LinkedHashMap<>(16);
        // Loaded once and reused for every scheme. All released slips count here, not only the
        // selected range or calendar set.
        DynamicObject[] slips = slips();
        // For each summary scheme, the salary item ids are collected from the sub-entries of its
        // entry groups.
        for (DynamicObject sumView : new SWCDataServiceHelper(ENTITY_SUMVIEW).query("id", null)) {
            Set<Long> itemIds = sumView.getDynamicObjectCollection(ENTRYENTITY).stream()
                    .flatMap(group -> group.getDynamicObjectCollection("subentryentity").stream())
                    .map(field -> field.getLong(SALARYITEM)).collect(Collectors.toSet());
            // Keeps the calendars of slips that have at least one line carrying any of those
            // items. LinkedHashSet keeps them in slip order and drops repeats when several slips
            // share a calendar.
            Set<Long> calendars = Arrays.stream(slips)
                    .filter(slip -> slip.getDynamicObjectCollection(ENTRYENTITY).stream()
                            .anyMatch(item -> itemIds.contains(item.getLong(SALARYITEM))))
                    .map(slip -> slip.getLong(CALENDAR)).collect(Collectors.toCollection(LinkedHashSet::new));
            // Schemes that match no slip are left out, so an empty map means no scheme covers this
            // employee.
            if (!calendars.isEmpty()) {
                sumViewCalendarMap.put(sumView.getLong("id"), calendars);
            }
        }
        return sumViewCalendarMap;
    }

    public static void setCalendarSet(Set<Long> calendarSet) {
        // null means selectedSlips applies no calendar restriction.
        current().calendarSet = calendarSet;
    }

    /**
     * 所选区间及日历范围内每张工资条的汇总明细，发放时间取所在月第一天
     */
    public static List<SalarySlipSumDetailModel> getSalarySlipSumDetailModelList() {
        // Release time is moved to the first day of its month, so all slips released in one month
        // carry the same date. Amounts pass through text() as plain strings.
        return Arrays.stream(selectedSlips()).map(slip -> new SalarySlipSumDetailModel(slip.getString(CALENDAR),
                SalarySlipHelper.getDateFirst(slip.getDate(RELEASETIME)),
                slip.getDynamicObjectCollection(ENTRYENTITY).stream()
                        .map(item -> new SalaryItemInfoDTO(item.getLong(SALARYITEM), text(item.get("calamount")),
                                item.getLong(CALCURRENCY)))
                        .collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    /**
     * 所选区间及日历范围内的薪资日历 -> 其工资条的币种、应发、实发
     */
    public static Map<Long, SalaryCalendarModel> getSalaryCalendarModelMap() {
        Map<Long, SalaryCalendarModel> calendarModelMap = new LinkedHashMap<>(16);
        for (DynamicObject slip : selectedSlips()) {
            // A currency id of 0 is stored as null in the model.
            long currencyId = slip.getLong(CALCURRENCY);
            // Keyed by calendar, so when two selected slips share a calendar, the later one
            // replaces the earlier. The map keeps the position of the first slip of each calendar.
            calendarModelMap.put(slip.getLong(CALENDAR), new SalaryCalendarModel(slip.getLong(CALENDAR),
                    currencyId == 0L ? null : currencyId, amount(slip.get("totalsalary")), amount(slip.get("netsalary")),
                    slip.getDate(RELEASETIME)));
        }
        return calendarModelMap;
    }

    /**
     * 币种id -> 币种（符号、金额精度）
     */
    public static Map<Long, DynamicObject> getCurrencyMap() {
        // Collectors.toMap throws IllegalStateException if two rows share an id.
        return Arrays.stream(new SWCDataServiceHelper(ENTITY_CURRENCY).query("id,sign,amtprecision", null))
                .collect(Collectors.toMap(currency -> currency.getLong("id"), currency -> currency));
    }

    /**
     * 当前用户是否加密显示金额，未设置过为加密
     */
    public static boolean getEncryptType() {
        DynamicObject encrypt = new SWCDataServiceHelper(ENTITY_ENCRYPT).queryOne("encrypttype", userFilter());
        // No stored preference means encrypted. A stored 1 also means encrypted, and any other
        // value means plain.
        return encrypt == null || encrypt.getInt("encrypttype") == 1;
    }

    /**
     * 保存当前用户的加密偏好：1加密，0明文
     */
    public static void updateSaveEncryptType(int encryptType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_ENCRYPT);
        // The current user's row is updated if found; otherwise a new row is created for that
        // user.
        DynamicObject encrypt = helper.queryOne("id", userFilter());
        if (encrypt == null) {
            long userId = RequestContext.get().getCurrUserId();
            // When the user record cannot be loaded, a bare bos_user object holding only the id is
            // linked, so the new row still points at the current user.
            DynamicObject user = new SWCDataServiceHelper("bos_user").queryOne(userId);
            if (user == null) {
                user = new DynamicObject("bos_user");
                user.set("id", userId);
            }
            encrypt = helper.generateEmptyDynamicObject();
            encrypt.set("user", user);
        }
        encrypt.set("encrypttype", encryptType);
        helper.saveOne(encrypt);
    }

    private static Context current() {
        Context context = CONTEXT.get();
        if (context == null) {
            // A missing init shows up here with a clear message rather than as a
            // NullPointerException on a field further in.
            throw new IllegalStateException("ContextHolder.init() was not called on this thread");
        }
        return context;
    }

    /**
     * 人员已发放的全部工资条（无发放时间的未发放，不计）
     */
    private static DynamicObject[] slips() {
        // The employee comes from getEmployeeTuple, so an unset employee falls back to the current
        // user's.
        Long employeeId = getEmployeeTuple().item2;
        if (employeeId == null) {
            // When no employee resolves, the result is an empty array, and every caller above sees
            // no slips.
            return new DynamicObject[0];
        }
        return Arrays.stream(new SWCDataServiceHelper(ENTITY_SLIP).query("id",
                new QFilter[] {new QFilter("employee", "=", employeeId)}))
                .filter(slip -> slip.getDate(RELEASETIME) != null).toArray(DynamicObject[]::new);
    }

    private static DynamicObject[] selectedSlips() {
        // Read once before streaming, so the filter uses a single calendar set.
        Set<Long> calendarSet = current().calendarSet;
        return Arrays.stream(getSalarySlipStatus())
                .filter(slip -> calendarSet == null || calendarSet.contains(slip.getLong(CALENDAR)))
                .toArray(DynamicObject[]::new);
    }

    private static QFilter[] userFilter() {
        return new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())};
    }

    private static Date nextDay(Date date) {
        // Calendar keeps the time of day, and add rolls over the month: day 31 at 00:00 becomes
        // day 1 of the next month at 00:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private static BigDecimal amount(Object value) {
        // Converting through toString accepts any numeric type; null stays null.
        return value == null ? null : new BigDecimal(value.toString());
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form: a BigDecimal equal to 1E+3 gives "1000", where
            // toString would give "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    private static final class Context {

        /**
         * Set by setEmployeeId; null means the current user's employee is used.
         */
        private Long employeeId;

        /**
         * Row holding startdate and enddate; null means there is no allowed range.
         */
        private DynamicObject queryParam;

        /**
         * Selected range bounds; a null on either side leaves that side open.
         */
        private Date startDate;

        private Date endDate;

        /**
         * Calendars kept by selectedSlips; null keeps all of them.
         */
        private Set<Long> calendarSet;
    }
}
