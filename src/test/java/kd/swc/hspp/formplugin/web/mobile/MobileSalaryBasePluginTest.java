/*
 * Tests the mobile salary slip page hspp_mobsalaryslip on the data that SalarySeed saves:
 * per-currency gross and net totals for a period, masking by the stored preference, the date
 * panel, the eye and expand toggles, and opening the summary page. The page builds its amounts
 * into control metadata. Each flex container's items are currency panels, and each panel's first
 * item holds a sign label and an amount label, which amounts, panels and labelKeys read. Without
 * preferPlain the amounts are asserted masked. The local open uses a MobileFormShowParameter with
 * no custom parameters.
 */
package kd.swc.hspp.formplugin.web.mobile;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.HostFixture;

class MobileSalaryBasePluginTest {

    /**
     * Two currencies, each shown with an empty sign and six asterisks when masked.
     */
    private static final List<List<String>> MASKED = asList(asList("", "******"), asList("", "******"));

    /**
     * 2024 in CNY: 10000.50 + 100.125 + 12000 = 22100.625, shown as 22,100.63 at two decimals; USD
     * is the single 500 slip.
     */
    private static final List<List<String>> TOTAL_2024 = asList(asList("¥", "22,100.63"), asList("$", "500.00"));

    private SalarySeed seed;

    @BeforeEach
    void seed() {
        // A new seed clears the store each time, so ids and totals never carry over between tests.
        seed = new SalarySeed();
    }

    @Test
    void openingSumsGrossAndNetPerCurrencyAsThePreferenceSays() {
        FormView view = open("hspp_mobsalaryslip");
        // With no choice made, the page shows the year 2024.
        assertEquals("2024", view.<Label>getControl("timelabel").getText());
        assertEquals(MASKED, amounts(view, "totalflex"));
        assertEquals(Boolean.TRUE, view.isVisible("sumdown"));
        // Only the first currency panel shows until sumdown expands the rest; the closed eye shows
        // while amounts are masked.
        assertEquals(Boolean.FALSE, view.isVisible(panels(view, "totalflex").get(1)));
        assertEquals(Boolean.FALSE, view.isVisible("flexnotdata"));
        assertEquals(asList(true, false), asList(view.isVisible("closeeye"), view.isVisible("openeye")));

        preferPlain();
        view = open("hspp_mobsalaryslip");
        assertEquals(TOTAL_2024, amounts(view, "totalflex"));
        // Net in 2024 CNY: 8000.25 + 100.125 + 9500 = 17600.375, shown as 17,600.38.
        assertEquals(asList(asList("¥", "17,600.38"), asList("$", "450.00")), amounts(view, "netflex"));
        assertTrue(view.getMessages().isEmpty());
    }

    @Test
    void selectTimeOpensThePanelOnTheWindowWithTheChosenPeriod() {
        FormView view = open("hspp_mobsalaryslip");
        view.getControl("selecttime").click();
        // The panel opens as type "1" on 2024 with the range 2023-07 to 2024-12, which matches the
        // window the seed saves.
        assertEquals(asList("1", asList("2024"), asList("2023-07", "2024-12")), datePanel(view));

        view.customEvent("handleDate", "{\"dateType\":2,\"dateVal\":[\"2024-01\",\"2024-06\"]}");
        view.getControl("selecttime").click();
        // After a month range is chosen, the panel reopens as type "2" with that range as its
        // default.
        assertEquals(asList("2", asList("2024-01", "2024-06"), asList("2023-07", "2024-12")), datePanel(view));
    }

    @Test
    void openingWithoutSlipsShowsTheNoDataPanelAndBeforeTheWindowTheTip() {
        FormView empty = open("hspp_mobsalaryslip");
        // May–June 2024 holds no slips, so only the no-data panel stays visible.
        empty.customEvent("handleDate", "{\"dateType\":2,\"dateVal\":[\"2024-05\",\"2024-06\"]}");
        assertEquals(asList(true, false, false, false, false, false), asList(empty.isVisible("flexnotdata"),
                empty.isVisible("openeye"), empty.isVisible("closeeye"), empty.isVisible("sumdown"),
                empty.isVisible("totalflex"), empty.isVisible("netflex")));

        // Switches the current user to a new user whose employee has no slips at all.
        SalarySeed.employee(2L);
        FormView view = open("hspp_mobsalaryslip");
        assertEquals(Boolean.TRUE, view.isVisible("flexnotdata"));
        assertEquals(Boolean.FALSE, view.isVisible("totalflex"));

        SalarySeed.employee(1L);
        // Replaces the window with one that starts in 2025 and has no end date, so the default
        // period falls before it and the out-of-range tip is shown.
        new SWCDataServiceHelper("hspp_salaryslipparam").deleteByFilter(null);
        HostFixture.save("hspp_salaryslipparam", "startdate", SalarySeed.date("2025-01-01"));
        view = open("hspp_mobsalaryslip");
        assertEquals(asList("选择的日期不在可查询范围内，请重新选择。"), view.getMessages("tip"));
    }

    @Test
    void handleDateReloadsThePeriodClippedToTheWindow() {
        preferPlain();
        FormView view = open("hspp_mobsalaryslip");
        view.customEvent("handleDate", "{\"dateType\":1,\"dateVal\":[\"2023\"]}");
        assertEquals("2023", view.<Label>getControl("timelabel").getText());
        // The year 2023 is cut to the window's 2023-07 start with a notice, leaving only the 9000
        // slip.
        assertEquals(asList("仅支持查询2023-07～2023-12的工资条。"), view.getMessages("message"));
        assertEquals(asList(asList("¥", "9,000.00")), amounts(view, "totalflex"));

        view.customEvent("handleDate", "{\"dateType\":2,\"dateVal\":[\"2024-01\",\"2024-06\"]}");
        assertEquals("2024-01～2024-06", view.<Label>getControl("timelabel").getText());
        assertEquals(TOTAL_2024, amounts(view, "totalflex"));

        view.customEvent("handleDate", "{\"dateType\":1,\"dateVal\":[\"2020\"]}");
        // An out-of-range year only gives a tip; the previous totals stay on the page.
        assertEquals(asList("选择的日期不在可查询范围内，请重新选择。"), view.getMessages("tip"));
        assertEquals(TOTAL_2024, amounts(view, "totalflex"));
    }

    @Test
    void sumsCountOnlyTheEmployeesSlipsReleasedWithinThePeriod() {
        preferPlain();
        // Adds a slip released at 18:00 on 31 January 2024 and one for another employee, so
        // January 2024 sums 10000.50 + 100.125 + 1 = 10101.625, shown as 10,101.63: the late hour
        // on the last day counts and the other employee's 10 does not.
        HostFixture.save("hsas_salaryslip", "employee", new SWCDataServiceHelper("hsbs_employee").queryOne(seed.employeeId),
                "calendar", 6L, "releasetime", new Date(SalarySeed.date("2024-01-31").getTime() + 18 * 3600_000L),
                "calcurrency", seed.cny, "totalsalary", BigDecimal.ONE, "netsalary", BigDecimal.ONE);
        long other = SalarySeed.employee(2L);
        HostFixture.save("hsas_salaryslip", "employee", other, "calendar", 7L, "releasetime", SalarySeed.date("2024-01-10"),
                "calcurrency", seed.cny, "totalsalary", BigDecimal.TEN, "netsalary", BigDecimal.TEN);
        // Makes user 1 the current user again after employee(2L) switched it.
        SalarySeed.employee(1L);
        FormView view = open("hspp_mobsalaryslip");
        view.customEvent("handleDate", "{\"dateType\":2,\"dateVal\":[\"2024-01\",\"2024-01\"]}");
        assertEquals(asList(asList("¥", "10,101.63")), amounts(view, "totalflex"));
    }

    @Test
    void eyesSwitchAmountsAndSignsAndTheChoiceHoldsAtTheNextOpen() {
        FormView view = open("hspp_mobsalaryslip");
        // Label keys are taken once, so texts reads the same labels after each eye operation.
        List<String> keys = labelKeys(view, "totalflex");
        view.invokeOperation("openeye");
        assertEquals(asList("¥", "22,100.63", "$", "500.00"), texts(view, keys));
        assertEquals(Boolean.FALSE, view.isVisible("closeeye"));
        // A new page after openeye shows plain amounts, so the choice is stored and not only
        // applied to this view.
        assertEquals(TOTAL_2024, amounts(open("hspp_mobsalaryslip"), "totalflex"));

        view.invokeOperation("closeeye");
        assertEquals(asList("", "******", "", "******"), texts(view, keys));
        assertEquals(MASKED, amounts(open("hspp_mobsalaryslip"), "totalflex"));
    }

    @Test
    void sumdownShowsAndSumupHidesTheOtherCurrencies() {
        FormView view = open("hspp_mobsalaryslip");
        // The second net panel is hidden until sumdown; sumup hides it again and swaps the buttons
        // back.
        String second = panels(view, "netflex").get(1);
        view.invokeOperation("sumdown");
        assertEquals(Boolean.TRUE, view.isVisible(second));
        assertEquals(Boolean.TRUE, view.isVisible("sumup"));
        assertEquals(Boolean.FALSE, view.isVisible("sumdown"));
        view.invokeOperation("sumup");
        assertEquals(Boolean.FALSE, view.isVisible(second));
        assertEquals(Boolean.TRUE, view.isVisible("sumdown"));
    }

    @Test
    void salarySlipDetailSumOpensTheSummaryOnlyWithItsPermission() {
        // isPerm "1" does not cover this operation: without the summary grant it reports the error
        // and opens nothing.
        FormView view = HostFixture.open("hspp_mobsalaryslip", "isSum", "0", "isPerm", "1");
        view.invokeOperation("salaryslipdetailsum");
        assertEquals(asList("您没有“我的薪资汇总”的“查询”权限，请联系管理员。"), view.getMessages("error"));
        assertTrue(view.getChildViews().isEmpty());

        PermissionServiceHelper.grant(1L, "hspp_salaryslipdetailsum", "47150e89000000ac");
        view.invokeOperation("salaryslipdetailsum");
        FormView sum = view.getLastChild();
        assertEquals("hspp_salaryslipdetailsum", sum.getEntityId());
        // After the grant the summary opens as a floating child and shows masked totals, following
        // the stored preference.
        assertEquals(ShowType.Floating, sum.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(MASKED, amounts(sum, "totalflex"));
    }

    /**
     * 当前用户的加密偏好存为明文
     */
    private static void preferPlain() {
        // Deleting every row first leaves a single preference row, for user 1 with encrypttype 0.
        new SWCDataServiceHelper("hspp_salaryslipencrypt").deleteByFilter(null);
        HostFixture.save("hspp_salaryslipencrypt", "user", 1L, "encrypttype", 0);
    }

    private static FormView open(String formId) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter);
    }

    /**
     * 时间控件收到的openDatePanel：[面板类型, 默认日期, 可选范围]
     */
    @SuppressWarnings("unchecked")
    private static List<Object> datePanel(FormView view) {
        // Reads the last data pushed to the time control; the dates come back as arrays and are
        // wrapped as lists so they compare with asList.
        Map<String, Object> data = (Map<String, Object>) view.<CustomControl>getControl("timecontrolap").getData();
        assertEquals("openDatePanel", data.get("eventName"));
        Map<String, Object> content = (Map<String, Object>) data.get("data");
        return asList(content.get("datePanelType"), asList((Object[]) content.get("defaultDate")),
                asList((Object[]) content.get("dateRange")));
    }

    /**
     * 汇总容器下每个币种容器
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> control) {
        // Unchecked cast: a missing "items" key gives null and the caller then fails.
        return (List<Map<String, Object>>) control.get("items");
    }

    private static List<String> panels(FormView view, String flexKey) {
        List<String> keys = new ArrayList<>();
        // Keys of the currency panels, used to check each panel's visibility on its own.
        items(view.getControlMetadata(flexKey)).forEach(panel -> keys.add((String) panel.get("key")));
        return keys;
    }

    /**
     * 每个币种的[符号, 金额]标签，取自页面收到的控件元数据
     */
    private static List<List<String>> amounts(FormView view, String flexKey) {
        List<List<String>> amounts = new ArrayList<>();
        for (Map<String, Object> panel : items(view.getControlMetadata(flexKey))) {
            List<String> names = new ArrayList<>();
            // Label names are the metadata values the page built at opening; later changes show
            // only through texts.
            items(items(panel).get(0)).forEach(label -> names.add((String) label.get("name")));
            amounts.add(names);
        }
        return amounts;
    }

    private static List<String> labelKeys(FormView view, String flexKey) {
        List<String> keys = new ArrayList<>();
        for (Map<String, Object> panel : items(view.getControlMetadata(flexKey))) {
            // Same walk as amounts but collecting keys, in sign then amount order per currency.
            items(items(panel).get(0)).forEach(label -> keys.add((String) label.get("key")));
        }
        return keys;
    }

    private static List<String> texts(FormView view, List<String> keys) {
        List<String> texts = new ArrayList<>();
        // Reads the live Label text, so it shows the changes that operations make after opening.
        keys.forEach(key -> texts.add(view.<Label>getControl(key).getText()));
        return texts;
    }
}
