/*
 * Replacement of the shared treasury base library: bill numbers from the host's code rules
 * (CodeRuleServiceHelper.getNumber: a running number per entity).
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {

    /** The next number of the entity's code rule for the bill and org, or defaultNumber when it gives none. */
    public static String generateNumber(String entity, DynamicObject bill, String orgId, String defaultNumber) {
        String number = CodeRuleServiceHelper.getNumber(entity, bill, orgId);
        return StringUtils.isEmpty(number) ? defaultNumber : number;
    }
}
