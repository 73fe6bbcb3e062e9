/*
 * Product factory (financing model) helper: a bill's product factory, or the default one when the
 * bill has none: the product factory marked as default (isdefault) for the bill's loan type, else
 * any default one, else the built-in default that restricts nothing but calculates interest.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DefaultProductFactoryHelper {

    private static final String PRODUCT_FACTORY = "cfm_productfactory";

    /**
     * 取单据的融资模型，未选时取默认融资模型；不会返回null
     */
    public static DynamicObject getProductFactoryOrDefault(DynamicObject bill) {
        DynamicObject productFactory = bill.getDynamicObject("productfactory");
        if (productFactory != null) {
            return productFactory;
        }
        DynamicObject[] defaults = BusinessDataServiceHelper.load(PRODUCT_FACTORY, "id,loantype",
                new QFilter("isdefault", "=", Boolean.TRUE).toArray(), "id");
        String loanType = bill.getString("loantype");
        for (DynamicObject pf : defaults) {
            if (loanType != null && loanType.equals(pf.getString("loantype"))) {
                return BusinessDataServiceHelper.loadSingle(pf.getPkValue(), PRODUCT_FACTORY);
            }
        }
        if (defaults.length > 0) {
            return BusinessDataServiceHelper.loadSingle(defaults[0].getPkValue(), PRODUCT_FACTORY);
        }
        // 内置默认融资模型：计息，允许展期且不限展期期限
        DynamicObject builtIn = BusinessDataServiceHelper.newDynamicObject(PRODUCT_FACTORY);
        builtIn.set("iscallint", Boolean.TRUE);
        builtIn.set("iscandefer", Boolean.TRUE);
        builtIn.set("iscanoverterm", Boolean.TRUE);
        return builtIn;
    }
}
