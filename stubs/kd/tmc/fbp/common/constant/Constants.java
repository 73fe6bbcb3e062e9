/*
 * Replacement of the shared treasury base library: shared numeric constants.
 */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    public static final BigDecimal _ONE = new BigDecimal("-1");

    /** Largest amount an amount field may hold. */
    public static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.9999");
}
