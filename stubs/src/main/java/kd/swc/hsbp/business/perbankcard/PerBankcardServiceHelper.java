/*
 * Stand-in for the SWC personal bank card settings: whether card changes go through approval and
 * whether deleting a card updates the pay settings. They are the "auditstatus" and
 * "updatesettingstatus" of the hsbs_perbankcardparam row in the store; off when there is none.
 */
package kd.swc.hsbp.business.perbankcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PerBankcardServiceHelper {

    public static Boolean getAuditStatus() {
        return setting().getBoolean("auditstatus");
    }

    public static boolean getUpdateSettingStatus() {
        return setting().getBoolean("updatesettingstatus");
    }

    private static DynamicObject setting() {
        DynamicObject row = new SWCDataServiceHelper("hsbs_perbankcardparam").queryOne("", null);
        return row == null ? new DynamicObject("hsbs_perbankcardparam") : row;
    }
}
