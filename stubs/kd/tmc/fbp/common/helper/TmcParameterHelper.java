/*
 * Replacement of the shared treasury base library: application parameters, read from the
 * "tmc_parameter" records (one per app and org: field "appid", reference "org", one field per
 * parameter key). No record or no value means the parameter's off value.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcParameterHelper {

    private static final String PARAMETER_ENTITY = "tmc_parameter";

    public static boolean getAppBoolParameter(Object appId, Object orgId, String key) {
        DynamicObject parameter = BusinessDataServiceHelper.loadSingle(PARAMETER_ENTITY, "appid,org," + key,
                new QFilter[]{new QFilter("appid", "=", appId).and("org", "=", orgId)});
        return parameter != null && parameter.getBoolean(key);
    }
}
