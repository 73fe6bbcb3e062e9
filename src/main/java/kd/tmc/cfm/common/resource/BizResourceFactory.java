/*
 * Picks the message resource for a bill's data source: the settlement center's wording for "ifm",
 * the financing module's wording for any other value, including an empty or missing one.
 */
package kd.tmc.cfm.common.resource;

import kd.tmc.cfm.common.enums.DataSourceEnum;

public class BizResourceFactory {

    public AbstractBizResource getBizResource(String datasource) {
        if (DataSourceEnum.IFM.getValue().equals(datasource)) {
            return new IfmBizResource();
        }
        return new CfmBizResource();
    }
}
