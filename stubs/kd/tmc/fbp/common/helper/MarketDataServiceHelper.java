/*
 * Replacement of the shared treasury base library: market reference rates. A reference rate
 * (base data "tbd_referrate", by its "number") keeps its published rates in the entry
 * "rate_entry": "effectdate" and "rate" (percent). The rate on a date is the one published last on
 * or before it.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MarketDataServiceHelper {

    /** The rate of the reference rate on the date; null when there is none (a KDBizException if isThrow). */
    public static BigDecimal referRate(String number, Date date, boolean isThrow) {
        QFilter filter = new QFilter("number", "=", number).and("rate_entry.effectdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("tbd_referrate",
                "rate_entry.effectdate effectdate, rate_entry.rate rate", new QFilter[]{filter}, "effectdate desc", 1);
        if (rates.isEmpty()) {
            if (isThrow) {
                throw new KDBizException(String.format("参考利率%s在%s及之前没有利率。", number,
                        new SimpleDateFormat("yyyy-MM-dd").format(date)));
            }
            return null;
        }
        return rates.get(0).getBigDecimal("rate");
    }
}
