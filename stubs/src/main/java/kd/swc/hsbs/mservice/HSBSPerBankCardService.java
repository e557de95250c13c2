/*
 * Stand-in for the hsbs application's personal bank card service: deleting cards marks the
 * current, undeleted cards of the dataList as deleted. It answers success (the call worked) and
 * data, an OperationResult that fails, naming the card, when one is already deleted; a card that
 * is not in the store fails the call: success false with a message naming it.
 */
package kd.swc.hsbs.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HSBSPerBankCardService {

    @SuppressWarnings("unchecked")
    public Map<String, Object> deletePerBankCardResult(Map<String, Object> param) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
        OperationResult result = new OperationResult();
        for (Map<String, Object> item : (List<Map<String, Object>>) param.get("dataList")) {
            DynamicObject card = helper.queryOne(item.get("id"));
            if (card == null) {
                Map<String, Object> failure = new HashMap<>(4);
                failure.put("success", Boolean.FALSE);
                failure.put("message", "bank card " + item.get("id") + " not found");
                return failure;
            }
            if (card.getBoolean("isdelete") || !card.getBoolean("iscurrentversion")) {
                result.setSuccess(false);
                result.setMessage("bank card " + item.get("id") + " does not exist");
                continue;
            }
            card.set("isdelete", Boolean.TRUE);
            helper.saveOne(card);
        }
        Map<String, Object> answer = new HashMap<>(4);
        answer.put("success", Boolean.TRUE);
        answer.put("data", result);
        return answer;
    }
}
