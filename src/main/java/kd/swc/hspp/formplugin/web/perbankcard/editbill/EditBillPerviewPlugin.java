/*
 * Lists the bank-card change bills of one employee as mobile card entries and opens a bill's
 * detail on row click. Data binding first checks the view permission, and loading happens only
 * with it. The "refresh" operation reloads. Loading resolves the employee, clears the entry, fills
 * one row per bill with its id, number, creation time, type and status, then hides each row's
 * status labels except its own. A row click reads that row's bill id and opens the detail form
 * floating in view status with the id as a custom parameter.
 */
package kd.swc.hspp.formplugin.web.perbankcard.editbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hspp.business.bankcard.EditBillConstants;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;
import kd.swc.hspp.business.mservice.salary.ISalaryPayService;
import kd.swc.hspp.business.permissions.PermissionHelper;
import kd.swc.hspp.business.viewhelper.EntryHelper;

/**
 * 个人-银行卡变更单列表
 */
public final class EditBillPerviewPlugin extends AbstractMobFormPlugin implements RowClickEventListener, EditBillConstants {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, entryRowClick is never called for the card entry.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        boolean havePermission = PermissionHelper.isHavePermission(getView(),"hspp_bankcardperview","47150e89000000ac");
        PermissionHelper.setPagePermStatus(getView(),havePermission, ResManager.loadKDString("我的银行卡", "PerBankCardDetailPlugin_9", "swc-hspp-formplugin", new Object[0]),ResManager.loadKDString("查询", "PerBankCardDetailPlugin_11", "swc-hspp-formplugin", new Object[0]));
        if(!havePermission){
            return;
        }
        this.initData();
    }

    /**
     * 分录列表行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (SWCStringUtils.equals("entryentity", entryGrid.getKey())) {
            // The clicked row index selects the matching data entity, whose hidden id field holds
            // the bill id filled by initData.
            Long billId = entryGrid.getEntryData().getDataEntitys()[evt.getRow()].getLong("id");
            this.openDetailPage(billId);

            this.getView().invokeOperation("open");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String formOp = formOperate.getOperateKey();
        // Refresh rebuilds the entry through initData without repeating the permission check done
        // at binding.
        if ("refresh".equals(formOp)) {
            this.initData();
        }
    }

    /**
     * 设置分录
     */
    private void initData() {
        Long employeeId = ObjectConverter.convert(getView().getFormShowParameter().getCustomParam("employeeId"),Long.class,true);
        // A missing or zero "employeeId" parameter falls back to the employee returned by the
        // employee service (its second tuple item).
        if(employeeId == null || employeeId == 0L){
            Tuple<Boolean, Long> tuple = IEmployeeService.getInstance().getEmployeeInfo();
            employeeId = tuple.item2;
        }
        DynamicObjectCollection billCol = ISalaryPayService.getInstance().getPerBankCardEditBillByEmployeeId(employeeId);
        // Rows are cleared before the empty check so an employee with no bills shows an empty
        // list, not stale rows.
        EntryHelper.deleteEntry(this.getModel(), "entryentity", null);
        if (billCol.isEmpty()) {
            return;
        }

        List<Map<String, Object>> fieldMapList = new ArrayList<>(billCol.size());
        billCol.forEach(billData -> {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put("id", billData.getLong("id"));
            fieldMap.put("billno", billData.getString("billno"));
            fieldMap.put("createtime", billData.getDate("createtime"));
            fieldMap.put("edittype", billData.getString("edittype"));
            fieldMap.put("billstatus", billData.getString("billstatus"));
            fieldMapList.add(fieldMap);
        });
        EntryHelper.batchCreateNewEntryRow(this.getView(), "entryentity", fieldMapList);

        // Card entry child visibility is per row, so it has to run after the rows exist.
        setCardEntryStatus();
    }

    /**
     * 按单据状态控制卡片分录中状态标签的显隐
     */
    private void setCardEntryStatus() {
        DynamicObjectCollection bill = this.getModel().getEntryEntity("entryentity");
        CardEntry entry = this.getControl("entryentity");
        for (int index = 0; index < bill.size(); index++) {
            String billStatus = bill.get(index).getString("billstatus");
            List<String> statusList = new ArrayList<>(STATUSLIST);
            // Each row hides every status label but its own, using the same copy-remove-lowercase
            // rule as the detail page: status "B" among "A","B","C" hides "a" and "c" in that row.
            statusList.remove(billStatus);
            List<String> labList = statusList.stream().map(String::toLowerCase).collect(Collectors.toList());
            EntryHelper.setCardEntryChildVisible(entry, false, index, labList.toArray(new String[0]));
        }
    }

    /**
     * 打开详情页面
     */
    private void openDetailPage(Long billId) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setCustomParam("id", billId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId("hspp_bankcardbilldetail");
        // Floating display opens the detail over this list, so the list keeps its state
        // underneath.
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(parameter);
    }

}
