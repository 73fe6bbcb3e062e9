/*
 * Financing variety (financial product, the bills' "finproduct") helper: the credit type
 * (credittype) a financing variety belongs to, as a credit-limit use records it.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CfmFinVarietyHelper {

    private static final String FIN_VARIETY = "cfm_finproduct";

    /**
     * 融资品种对应的授信品种id；品种不存在时为null，未设授信品种时为0
     */
    public static Long getCreditTypeByFinVarietyId(Long finVarietyId) {
        DynamicObject finVariety = QueryServiceHelper.queryOne(FIN_VARIETY, "id,credittype",
                new QFilter("id", "=", finVarietyId).toArray());
        return finVariety == null ? null : finVariety.getLong("credittype");
    }
}
