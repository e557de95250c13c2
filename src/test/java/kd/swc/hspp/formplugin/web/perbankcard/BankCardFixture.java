/*
 * Static fixture shared by the bank-card tests. seed() must run first. It clears the store, resets
 * the bill clock, sets the current user, seeds banks, relation and purposes, and stores the new
 * employee's id in the static employee field that card() and bill() depend on. save() writes one
 * row from alternating field/value pairs, and card(), bill() and settings() are built on it.
 * open(), face() and openDetail() move through the list, card face and detail views. All state is
 * static and is reset only by seed().
 */
package kd.swc.hspp.formplugin.web.perbankcard;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 银行卡各页面测试的数据：当前用户、人员、银行、账户关系、用途、权限、银行卡
 */
public final class BankCardFixture {

    /**
     * Current user set by seed(). Every permission grant goes to this user.
     */
    public static final long USER = 7001L;
    public static final long ICBC = 301L;
    public static final long CMB = 302L;
    public static final long OTHER_BANK = 303L;
    public static final long RELATION = 401L;
    /**
     * Purpose ids are SALARY + i*1000 in seed() order: 工资 1001000, 个税申报 1002000 (equal to TAX), 报销
     * 1003000, 社保 1004000, 公积金 1005000.
     */
    public static final long SALARY = 1001000L;
    public static final long TAX = 1002000L;
    public static final String LIST = "hspp_bankcardperview";
    /**
     * Permission item ids granted on the LIST form.
     */
    public static final String QUERY = "47150e89000000ac";
    public static final String CREATE = "47156aff000000ac";
    public static final String MODIFY = "4715a0df000000ac";
    public static final String DELETE = "4715e1f1000000ac";

    /**
     * Id of the employee saved by the latest seed(). It is read by card(), bill() and the tests.
     */
    public static long employee;

    /**
     * Counter used for bill numbers and bill times. seed() resets it, so the first bill is BILL1
     * created at minute 1.
     */
    private static int clock;

    private BankCardFixture() {
    }

    /**
     * 清空数据并预置；perms 为授予的权限项，不给则全部授予
     */
    public static void seed(String... perms) {
        // Clears every entity so that counts and queries in a test see only that test's data.
        SWCDataServiceHelper.clearStore();
        clock = 0;
        RequestContext.get().setCurrUserId(USER);
        // The employee is linked to USER; only its generated id is kept.
        employee = save("hsbs_employee", null, "name", "张三", "user", USER).getLong("id");
        save("bd_bebank", ICBC, "name", "中国工商银行");
        save("bd_bebank", CMB, "name", "招商银行");
        save("bd_bebank", OTHER_BANK, "name", "某某村镇银行");
        save("hsbs_accountrelation", RELATION, "name", "本人", "enable", "1", "status", "C");
        String[] purposes = {"工资", "个税申报", "报销", "社保", "公积金"};
        for (int i = 0; i < purposes.length; i++) {
            save("hsbs_cardpurpose", SALARY + i * 1000L, "name", purposes[i]);
        }
        // With no arguments all four items are granted; seed(QUERY) grants only the query item.
        for (String perm : perms.length == 0 ? new String[] {QUERY, CREATE, MODIFY, DELETE} : perms) {
            PermissionServiceHelper.grant(USER, LIST, perm);
        }
    }

    /**
     * A null id lets the store assign one. fieldValues must alternate String name and value,
     * otherwise the cast or the i+1 index throws. Returns the saved row.
     */
    public static DynamicObject save(String entity, Long id, Object... fieldValues) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        if (id != null) {
            row.set("id", id);
        }
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return helper.saveOne(row);
    }

    public static DynamicObject row(String entity, long id) {
        return new SWCDataServiceHelper(entity).queryOne(id);
    }

    /**
     * 人员的在用银行卡，创建于 minute 分钟时
     */
    public static long card(String number, long bank, int minute, long... purposes) {
        // A current, undeleted card with status C. createtime is minute*60000 ms after the epoch,
        // so minute 1 sorts before minute 2 in the list.
        DynamicObject card = save("hsbs_perbankcard", null, "employee", row("hsbs_employee", employee),
            "bankcardnum", number, "bankdeposit", row("bd_bebank", bank), "username", "张三", "accountrelation",
            row("hsbs_accountrelation", RELATION), "cardpurpose", purposes(purposes), "description", "工资卡", "enable", "1",
            "status", "C", "isdelete", Boolean.FALSE, "iscurrentversion", Boolean.TRUE, "createtime",
            new Date(minute * 60000L));
        card.set("boid", card.getLong("id"));
        return card.getLong("id");
    }

    /**
     * Builds multi-select entries, each holding the purpose row and its id. No ids gives an empty
     * collection.
     */
    public static DynamicObjectCollection purposes(long... ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (long id : ids) {
            DynamicObject row = new DynamicObject("cardpurpose");
            row.set("fbasedataid", row("hsbs_cardpurpose", id));
            row.set("fbasedataid_id", id);
            rows.add(row);
        }
        return rows;
    }

    /**
     * 人员的银行卡变更单；cardId 为null时是新增银行卡的单据
     */
    public static long bill(String status, Long cardId, String number, long bank, long... purposes) {
        // A null cardId leaves perbankcard null and sets edittype "0"; any card id gives "1".
        DynamicObject entry = new DynamicObject("entryentity");
        entry.set("perbankcard", cardId == null ? null : row("hsbs_perbankcard", cardId));
        entry.set("modifybankaccount", number);
        entry.set("modifybank", row("bd_bebank", bank));
        entry.set("modifyreceivername", "张三");
        entry.set("modifyreltype", row("hsbs_accountrelation", RELATION));
        entry.set("modifycardpurposemul", purposes(purposes));
        entry.set("description", "工资卡");
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(entry);
        // ++clock numbers the bills BILL1, BILL2, … with createtime at minutes 1, 2, … in call
        // order.
        return save("hsas_perbceditbill", null, "billno", "BILL" + (++clock), "createtime", new Date(clock * 60000L),
            "employee", row("hsbs_employee", employee), "edittype", cardId == null ? "0" : "1", "billstatus", status,
            "entryentity", entries).getLong("id");
    }

    public static void settings(boolean audit, boolean updatePaySetting) {
        // Each call saves another parameter row. With audit set to true, the save tests expect
        // saves to become bills.
        save("hsbs_perbankcardparam", null, "auditstatus", audit, "updatesettingstatus", updatePaySetting);
    }

    /**
     * The params must alternate String name and value, as in save().
     */
    public static FormView open(String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter);
    }

    /**
     * 列表中银行卡最新打开的卡面
     */
    public static FormView face(FormView list, long cardId) {
        // Matches card-face children by entity and by open-style target key equal to the card id.
        // The reduce keeps the last match, so a face reopened by a refresh wins. No match throws
        // IllegalStateException.
        return list.getChildViews().stream().filter(child -> "hspp_perbankcard".equals(child.getEntityId())
            && String.valueOf(cardId).equals(child.getFormShowParameter().getOpenStyle().getTargetKey()))
            .reduce((first, second) -> second).orElseThrow(IllegalStateException::new);
    }

    /**
     * 从列表中银行卡的卡面打开其详情
     */
    public static FormView openDetail(FormView list, long cardId) {
        // donothing_openbankcard on the face opens the detail as the face's newest child.
        FormView face = face(list, cardId);
        face.invokeOperation("donothing_openbankcard");
        return face.getLastChild();
    }
}
