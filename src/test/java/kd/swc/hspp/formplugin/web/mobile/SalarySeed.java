/*
 * Builds the shared salary slip data, with SalarySeed.date turning ISO dates into local-midnight
 * Date values. The constructor empties the store and then saves the user and employee, two
 * currencies, two salary items, the query window and five slips, so every test starts from the
 * same rows. Slip and item rows come from save in HostFixture. Entry rows made by row take ids
 * from a per-instance counter, and scheme uses such rows to build a summary view of named groups.
 */
package kd.swc.hspp.formplugin.web.mobile;

import static kd.swc.hspp.HostFixture.save;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 工资条测试数据：一名人员，两种币种，可查询2023-07至2024-12；2024年人民币三张、美元一张工资条，2023年一张
 */
public final class SalarySeed {

    /**
     * Id of the employee that every seeded slip belongs to; later calls to employee() do not
     * change it.
     */
    public final long employeeId;

    public final DynamicObject cny;

    public final DynamicObject usd;

    public final DynamicObject base;

    public final DynamicObject bonus;

    /**
     * Pre-incremented in row, so the first entry gets 901; each new seed starts again from 900.
     */
    private long entryId = 900;

    public SalarySeed() {
        // Must run first, so rows saved by an earlier test never count in totals.
        SWCDataServiceHelper.clearStore();
        employeeId = employee(1L);
        // Both currencies use precision 2, which is what rounds the three-decimal slip amounts in
        // the totals.
        cny = save("bd_currency", "sign", "¥", "amtprecision", 2);
        usd = save("bd_currency", "sign", "$", "amtprecision", 2);
        base = save("hsbs_salaryitem", "name", "基本工资");
        bonus = save("hsbs_salaryitem", "name", "奖金");
        save("hspp_salaryslipparam", "startdate", date("2023-07-01"), "enddate", date("2024-12-31"));
        slip(1, "2024-01-15", cny, "10000.50", "8000.25", item(base, "8000", cny), item(bonus, "2000.50", cny));
        // 100.125 has a third decimal, so totals containing it test rounding: 10000.50 + 100.125 =
        // 10100.625.
        slip(5, "2024-01-28", cny, "100.125", "100.125", item(bonus, "100.125", cny));
        slip(2, "2024-02-10", cny, "12000", "9500", item(base, "9000", cny), item(bonus, "3000", cny));
        slip(3, "2024-02-25", usd, "500", "450", item(bonus, "500", usd));
        // The only 2023 slip, dated inside the window's 2023-07 start.
        slip(4, "2023-11-15", cny, "9000", "7000", item(base, "9000", cny));
    }

    /**
     * 新的当前用户，有人员时为其人员id
     */
    public static long employee(long userId) {
        // Sets the current user before saving, so the new user and its employee both belong to
        // userId; each call saves another employee with the same name.
        RequestContext.get().setCurrUserId(userId);
        DynamicObject user = save("bos_user", "id", userId, "name", "张三");
        return save("hsbs_employee", "name", "张三", "user", user).getLong("id");
    }

    /**
     * 方案：每组为组名及其工资项
     */
    public DynamicObject scheme(String name, Object... groups) {
        DynamicObject scheme = save("hsbs_salslipsumview", "name", name);
        // groups alternate a display name and a salary item; each group gets one subentry named
        // after its item.
        for (int i = 0; i < groups.length; i += 2) {
            DynamicObject group = row("groupdisplayname", groups[i]);
            DynamicObject item = (DynamicObject) groups[i + 1];
            group.getDynamicObjectCollection("subentryentity").add(row("subgroupdisplayname", item.getString("name"), "salaryitem", item));
            scheme.getDynamicObjectCollection("entryentity").add(group);
        }
        return scheme;
    }

    public static Date date(String text) {
        // Midnight in the system time zone, so a release at 18:00 on the same day still falls on
        // that date.
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private void slip(long calendar, String release, DynamicObject currency, String total, String net, DynamicObject... items) {
        // The employee reference is looked up afresh from the store, and the item rows are then
        // added to the saved slip's entry collection.
        DynamicObject slip = save("hsas_salaryslip", "employee", new SWCDataServiceHelper("hsbs_employee").queryOne(employeeId),
                "calendar", calendar, "releasetime", date(release), "calcurrency", currency,
                "totalsalary", new BigDecimal(total), "netsalary", new BigDecimal(net));
        for (DynamicObject item : items) {
            slip.getDynamicObjectCollection("entryentity").add(item);
        }
    }

    private DynamicObject item(DynamicObject salaryItem, String amount, DynamicObject currency) {
        // A slip line carrying the item, its amount and the currency it was calculated in.
        return row("salaryitem", salaryItem, "calamount", new BigDecimal(amount), "calcurrency", currency);
    }

    private DynamicObject row(Object... values) {
        DynamicObject row = new DynamicObject("entry");
        // Every row gets a new id, including the group and subentry rows built by scheme.
        row.set("id", ++entryId);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }
}
