/*
 * Stand-in for the hrcs application's service: the prompt texts configured for a form's control,
 * rows of hrcs_prompt (form, control, content) in the store.
 */
package kd.hrmp.hrcs.mservice;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HRCSService {

    public List<String> queryPromptForString(String formId, String controlKey, DynamicObject data) {
        QFilter filter = new QFilter("form", "=", formId).and("control", "=", controlKey);
        return Stream.of(new SWCDataServiceHelper("hrcs_prompt").query("content", filter.toArray()))
                .map(row -> row.getString("content")).collect(Collectors.toList());
    }
}
