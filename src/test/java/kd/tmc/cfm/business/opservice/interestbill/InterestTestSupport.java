/*
 * Test support of the interest, accrual, rate adjustment and extension tests: changes to an entry
 * row of a stored bill.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

public abstract class InterestTestSupport extends BizTestSupport {

    /** Changes the first row of a stored bill's entry: field, value, field, value ... */
    protected static void changeRow(String entity, long id, String entry, Object... fieldsAndValues) {
        DynamicObject stored = bill(entity, id);
        DynamicObject row = stored.getDynamicObjectCollection(entry).get(0);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{stored});
    }
}
