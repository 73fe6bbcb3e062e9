/*
 * Reads the application parameters of an org (entity tmc_parameter: one record per app and org,
 * one field per parameter key). The app is the letters the key starts with (cfm007 belongs to cfm,
 * cim001 to cim); no record or no value means the parameter's off value.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CfmSysParamHelper {

    private static final String PARAMETER_ENTITY = "tmc_parameter";

    public static boolean getAppBoolParameter(long orgId, String key) {
        DynamicObject param = getParameter(orgId, key);
        return param != null && param.getBoolean(key);
    }

    public static BigDecimal getAppBigDecimalParameter(long orgId, String key) {
        DynamicObject param = getParameter(orgId, key);
        return param == null ? BigDecimal.ZERO : param.getBigDecimal(key);
    }

    /** 多选下拉参数的选项值（保存为逗号分隔的文本） */
    public static List<String> getParameterComboxs(Object orgId, String key) {
        DynamicObject param = getParameter(orgId, key);
        String value = param == null ? null : param.getString(key);
        if (EmptyUtil.isEmpty(value)) {
            return new ArrayList<>();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty()).collect(Collectors.toList());
    }

    private static DynamicObject getParameter(Object orgId, String key) {
        String appId = key.replaceAll("\\d+$", "");
        return QueryServiceHelper.queryOne(PARAMETER_ENTITY, key,
                new QFilter[]{new QFilter("appid", "=", appId), new QFilter("org", "=", orgId)});
    }
}
