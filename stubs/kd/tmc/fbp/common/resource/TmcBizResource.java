/*
 * Replacement of the shared treasury base library: message texts shared by the treasury modules.
 */
package kd.tmc.fbp.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.constant.Constants;

public class TmcBizResource {

    private static final String SYSTEM_TYPE = "tmc-fbp-common";

    /**
     * Text for an amount field above Constants.MAX_AMOUNT, naming the field by its display name.
     */
    public String checkAmountMaxValue(String fieldName) {
        return ResManager.loadKDString("“%1$s”的数值不能大于%2$s。", "TmcBizResource_0", SYSTEM_TYPE,
                fieldName, Constants.MAX_AMOUNT.toPlainString());
    }
}
