/*
 * Second-development fields of generated bills: the field values an extension handed over (a JSON
 * field map in the operation variable SecondDevFieldVal, see the repayment-application push) are
 * put on the target bill.
 */
package kd.tmc.cfm.common.helper;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CfmSecondFieldDevHelper {

    public static void dealTarBillSecondDev(DynamicObject tarBill, Map<String, String> operationVariable) {
        String fieldVal = operationVariable.get("SecondDevFieldVal");
        if (EmptyUtil.isEmpty(fieldVal)) {
            return;
        }
        JSONObject fields = JSON.parseObject(fieldVal);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            tarBill.set(field.getKey(), field.getValue());
        }
    }
}
