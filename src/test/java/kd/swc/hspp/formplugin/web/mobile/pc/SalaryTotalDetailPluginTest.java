/*
 * Tests the PC salary-total detail form. Before each test a fresh seed creates two schemes and a
 * permission grant. Each test then reaches the detail form in one of two ways: through the
 * total-show form and its password login, or directly through open(). The tests set model values,
 * invoke operations, and check two things: the tip messages and the data map of the custom
 * control. data(), rows(), labels() and columnKey() unpack that map, which holds headerGroups,
 * columns, rows, currencyOrder and maskEnabled. The seed has to be rebuilt for every test because
 * one test saves a password and another changes the current user.
 */
package kd.swc.hspp.formplugin.web.mobile.pc;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hspp.HostFixture;
import kd.swc.hspp.business.login.SalaryPwdHelper;
import kd.swc.hspp.formplugin.web.mobile.SalarySeed;

class SalaryTotalDetailPluginTest {

    /**
     * Rebuilt before every test. It supplies employeeId and the base and bonus salary items used
     * by the schemes.
     */
    private SalarySeed seed;

    /**
     * The scheme with two item groups. Both F7 checks expect this scheme, and only this one, in
     * the salslipsumview lookup.
     */
    private DynamicObject scheme;

    @BeforeEach
    void seed() {
        seed = new SalarySeed();
        // The arguments are a name followed by label/item pairs. "固定" maps to seed.base and "浮动"
        // to seed.bonus. After a query these become header groups 1 and 2, after the fixed group 0
        // that holds the gross and net pay columns.
        scheme = seed.scheme("方案", "固定", seed.base, "浮动", seed.bonus);
        // A second scheme with a single allowance item. The F7 assertions expect it to be left out
        // of the lookup.
        seed.scheme("津贴方案", "津贴", HostFixture.save("hsbs_salaryitem", "name", "津贴"));
        // Grants user 1 a permission item on the total-show form, which the login test opens
        // first.
        PermissionServiceHelper.grant(1L, "hspp_pcsalarytotalshow", "47150e89000000ac");
    }

    @Test
    void totalShowOpensTheDetailAfterLoginWithTheYearAndBoundsSet() {
        // Stores a matching newPwd/verifyPwd pair for the seeded employee, so the later login with
        // "abc123" is accepted.
        Map<String, Object> pwd = new HashMap<>();
        pwd.put("newPwd", "abc123");
        pwd.put("verifyPwd", "abc123");
        pwd.put("employeeId", seed.employeeId);
        SalaryPwdHelper.saveOrUpdateEmployeeIdPwd(pwd);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hspp_pcsalarytotalshow");
        parameter.setCustomParam("isSum", "1");
        FormView show = FormView.open(parameter);
        // The total-show form is expected to open the password login as a child. get() throws, and
        // so fails the test, if no hspp_pcpwdlogin child exists.
        FormView login = show.getChildViews().stream().filter(child -> "hspp_pcpwdlogin".equals(child.getEntityId()))
                .findFirst().get();
        login.getModel().setValue("newpwd", "abc123");
        login.invokeOperation("login");

        // A successful login is expected to open the detail form as the newest child of the
        // total-show view.
        FormView view = show.getLastChild();
        assertEquals("hspp_pcsalarytotaldetail", view.getEntityId());
        // Expected defaults: the year value is 2024-02-25, the year picker runs from 2023-01-01 to
        // 2024-12-31, and the month range starts at 2023-07-01. That month start is the same lower
        // bound the trim tip reports in the last test.
        assertEquals(SalarySeed.date("2024-02-25"), view.getModel().getValue("queryyear"));
        assertEquals(SalarySeed.date("2023-01-01"), view.<DateEdit>getControl("queryyear").getMinDate());
        assertEquals(SalarySeed.date("2024-12-31"), view.<DateEdit>getControl("queryyear").getMaxDate());
        assertEquals(SalarySeed.date("2023-07-01"), view.<DateRangeEdit>getControl("querymonth").getMinDate());
        assertEquals(SalarySeed.date("2024-12-31"), view.<DateRangeEdit>getControl("querymonth").getMaxDate());
        // The default query method shows the year picker and hides the month range.
        assertEquals(asList(true, false), asList(view.isVisible("queryyear"), view.isVisible("querymonth")));
        // Before any startquery the control data has no rows entry, so rows() returns null.
        assertNull(rows(data(view)));
        List<DynamicObject> schemes = view.openF7("salslipsumview");
        assertEquals(asList(scheme.getLong("id")), schemes.stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void withoutEmployeeOrSlipsTheTipAndEmptyData() {
        // Saves a slip for a different employee (2L) with calendar 8. Opening with a null employee
        // must still give the no-summary tip and an empty map, not a null map.
        HostFixture.save("hsas_salaryslip", "employee", SalarySeed.employee(2L), "calendar", 8L);
        FormView view = open(null);
        assertEquals(asList("暂无可查询的薪资汇总信息。"), view.getMessages("tip"));
        assertEquals(new HashMap<>(), data(view));

        // Switching the current user to 3 is expected to match no account, so the tip changes to
        // the account-missing message. The data stays an empty map.
        RequestContext.get().setCurrUserId(3L);
        view = open(null);
        assertEquals(asList("您的账号在系统中不存在。"), view.getMessages("tip"));
        assertEquals(new HashMap<>(), data(view));
    }

    @Test
    void queryMethodSwitchesTheDateControls() {
        FormView view = open(seed.employeeId);
        // Method "2" shows only the month range and method "1" shows only the year picker. The
        // test checks both directions.
        view.getModel().setValue("querymethod", "2");
        assertEquals(Boolean.FALSE, view.isVisible("queryyear"));
        assertEquals(Boolean.TRUE, view.isVisible("querymonth"));
        view.getModel().setValue("querymethod", "1");
        assertEquals(Boolean.TRUE, view.isVisible("queryyear"));
        assertEquals(Boolean.FALSE, view.isVisible("querymonth"));
    }

    @Test
    void startQueryRefusesAMissingMethodRangeOrScheme() {
        FormView view = open(seed.employeeId);
        // Three startquery calls, each missing one input: an empty method; method 2 with only a
        // start date; then method 1 with no scheme. The single assertion lists all three tips in
        // call order, so each call must stop at its first missing input.
        view.getModel().setValue("querymethod", "");
        view.invokeOperation("startquery");
        view.getModel().setValue("querymethod", "2");
        view.getModel().setValue("querymonth_startdate", SalarySeed.date("2024-01-01"));
        view.invokeOperation("startquery");
        view.getModel().setValue("querymethod", "1");
        view.invokeOperation("startquery");
        assertEquals(asList("请选择查询方式。", "请选择查询范围。", "请选择工资条汇总方案。"), view.getMessages("tip"));
        // None of the refused queries may write rows into the control.
        assertNull(rows(data(view)));
    }

    @Test
    void startQuerySendsTheSchemeTableAndTheEyesReloadIt() {
        FormView view = open(seed.employeeId);
        // Only the scheme is set. The default method and year from opening supply the range.
        view.getModel().setValue("salslipsumview", scheme.getLong("id"));
        view.invokeOperation("startquery");
        Map<String, Object> data = data(view);
        // Header group 1 is "固定" and group 2 is "浮动". Their column keys are then used to read item
        // amounts from the rows.
        String baseKey = columnKey(data, 1);
        String bonusKey = columnKey(data, 2);
        assertEquals(asList("应发实发", "固定", "浮动"), labels(data.get("headerGroups")));
        assertEquals(asList("应发", "实发"), labels(data.get("columns")).subList(0, 2));
        // Four columns in total: the two gross/net columns plus one per scheme item, which shows
        // that each item group holds one column.
        assertEquals(4, labels(data.get("columns")).size());
        List<Map<String, Object>> rows = rows(data);
        // Rows come newest period first, so 2024/02 comes before 2024/01.
        assertEquals(asList("2024/02", "2024/01"), asList(rows.get(0).get("period"), rows.get(1).get("period")));
        // A period paid in two currencies joins its amounts with ";" in currencyOrder order, here
        // ¥ then $.
        assertEquals("¥12,000.00;$500.00", rows.get(0).get("totalSalary"));
        assertEquals("¥9,000.00", rows.get(0).get(baseKey));
        assertEquals("¥10,100.63", rows.get(1).get("totalSalary"));
        assertEquals("¥8,100.38", rows.get(1).get("netSalary"));
        assertEquals("¥2,100.63", rows.get(1).get(bonusKey));
        assertEquals(asList("¥", "$"), data.get("currencyOrder"));
        // Amounts start masked. openeye clears maskEnabled and closeeye sets it again.
        assertEquals(Boolean.TRUE, data.get("maskEnabled"));
        assertTrue(view.getMessages().isEmpty());

        view.invokeOperation("openeye");
        assertEquals(Boolean.FALSE, data(view).get("maskEnabled"));
        assertEquals(Boolean.TRUE, view.isVisible("openeye"));
        view.invokeOperation("closeeye");
        assertEquals(Boolean.TRUE, data(view).get("maskEnabled"));

        // Running a query must not widen the scheme lookup; it still returns only the seeded
        // scheme.
        List<DynamicObject> schemes = view.openF7("salslipsumview");
        assertEquals(1, schemes.size());
        assertEquals(scheme.getLong("id"), schemes.get(0).getLong("id"));
    }

    @Test
    void aPeriodPartlyOutsideTheWindowIsTrimmedWithATip() {
        FormView view = open(seed.employeeId);
        // Asks for 2023-01 to 2023-12, which starts before the 2023-07-01 month bound. The query
        // is expected to be clipped to 2023-07..2023-12 with a tip, leaving one row totalling
        // ¥9,000.00.
        view.getModel().setValue("querymethod", "2");
        view.getModel().setValue("querymonth_startdate", SalarySeed.date("2023-01-01"));
        view.getModel().setValue("querymonth_enddate", SalarySeed.date("2023-12-01"));
        view.getModel().setValue("salslipsumview", scheme.getLong("id"));
        view.invokeOperation("startquery");
        assertEquals(asList("仅支持查询2023-07～2023-12的薪资汇总信息。"), view.getMessages("tip"));
        List<Map<String, Object>> rows = rows(data(view));
        assertEquals(1, rows.size());
        assertEquals("¥9,000.00", rows.get(0).get("totalSalary"));
    }

    /**
     * Opens the detail form directly with isSum and isPerm set, skipping the login. A null
     * employeeId is still passed through as the employeeid parameter.
     */
    private static FormView open(Long employeeId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hspp_pcsalarytotaldetail");
        parameter.setCustomParam("isSum", "1");
        parameter.setCustomParam("isPerm", "1");
        parameter.setCustomParam("employeeid", employeeId);
        return FormView.open(parameter);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(FormView view) {
        // The form's output lives entirely in the customcontrolap control's data, cast unchecked
        // to a map.
        return (Map<String, Object>) view.<CustomControl>getControl("customcontrolap").getData();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> data) {
        // Returns null when the map has no rows entry, which the assertNull checks rely on.
        return (List<Map<String, Object>>) data.get("rows");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> labels(Object list) {
        return ((List<Map<String, Object>>) list).stream().map(map -> map.get("label")).collect(Collectors.toList());
    }

    /**
     * 表头第group组的列标识
     */
    @SuppressWarnings("unchecked")
    private static String columnKey(Map<String, Object> data, int group) {
        // Returns only the first key of the group. That is enough here because each scheme group
        // has exactly one column, for example the key of the one "固定" item for group 1.
        return ((List<String>) ((List<Map<String, Object>>) data.get("headerGroups")).get(group).get("columnKeys")).get(0);
    }
}
