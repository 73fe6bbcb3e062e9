/*
 * Test support of the interest, accrual, rate adjustment and extension tests: amounts compared by
 * value, dates written as yyyy-MM-dd, and changes to an entry row of a stored bill.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

public abstract class InterestTestSupport extends BizTestSupport {

    protected static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    protected static String day(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    protected static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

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
