/*
 * Batch interest and accrual bills: the conversion pairs (source entity, target entity) per data
 * source, the loan bill's org field that batch bills take, the deposit accrual entities and the
 * split of an amount over syndicate bank rows.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;

public class BatchIntBillHelper {

    /** 存款预提单实体及其源单（存款单）实体 */
    static final Map<String, String> DEPOSIT_PREINT_ENTITYS = new HashMap<>(2);

    static {
        // Keys are the deposit accrual entities and values are the deposit entities they come
        // from; isDepostPreInt checks only the keys.
        DEPOSIT_PREINT_ENTITYS.put("cim_deposit_preint", "cim_deposit");
        DEPOSIT_PREINT_ENTITYS.put("ifm_deposit_preint", "ifm_deposit");
    }

    /**
     * 批量付息单下推付息单：左为批量付息单，右为生成的付息单
     */
    public static Pair<String, String> getBatchIntBotpPair(String dataSource) {
        // Checks run in order ifm, then invest; any other source, null included, gets the
        // financing pair.
        if (DataSourceEnum.isIfm(dataSource)) {
            return Pair.of("ifm_intbill_batch_loan", "ifm_interestbill");
        }
        if (DataSourceEnum.isInvest(dataSource)) {
            return Pair.of("cfm_intbill_batch_loan", "cim_invest_interestbill");
        }
        return Pair.of("cfm_intbill_batch_loan", "cfm_interestbill");
    }

    /**
     * 提款单下推付息单：左为提款单，右为付息单
     */
    public static Pair<String, String> getIntBotpPair(String loanType, String dataSource) {
        // An invest source overrides the loan type; otherwise getLoanEntity picks the bond loan
        // entity for "bond" and the plain loan entity for every other type.
        if (DataSourceEnum.isInvest(dataSource)) {
            return Pair.of("cim_invest_loanbill", "cim_invest_interestbill");
        }
        return Pair.of(getLoanEntity(loanType), "cfm_interestbill");
    }

    /**
     * 提款单下推预提单：左为提款单，右为预提单
     */
    public static Pair<String, String> getPreIntBotpPair(String loanType, String dataSource) {
        if (DataSourceEnum.isInvest(dataSource)) {
            return Pair.of("cim_invest_loanbill", "cim_preinterestbill");
        }
        return Pair.of(getLoanEntity(loanType), "cfm_preinterestbill");
    }

    private static String getLoanEntity(String loanType) {
        return LoanTypeEnum.isBond(loanType) ? "cfm_loanbill_bond" : "cfm_loanbill";
    }

    /**
     * 批量单据的组织字段：投资来源的借据取债权人组织，其余取借据实体的主组织
     */
    public static String getMainOrgFeild(DynamicObject loanBill) {
        // An invest bill with no creditorg set falls through to the main org of its entity.
        if (DataSourceEnum.isInvest(loanBill.getString("datasource")) && loanBill.getDynamicObject("creditorg") != null) {
            return "creditorg";
        }
        // The field name comes from the entity metadata of the bill's own type, so it follows
        // whichever loan entity the bill was loaded as.
        return MetadataServiceHelper.getDataEntityType(loanBill.getDynamicObjectType().getName()).getMainOrg();
    }

    /**
     * 是否存款预提单
     */
    public static boolean isDepostPreInt(String entityName) {
        return DEPOSIT_PREINT_ENTITYS.containsKey(entityName);
    }

    /**
     * 按各银行份额（s_loanamount）拆分金额到银团行的amountField，按币别精度舍入；
     * lastTakesRest 为真时舍入差额计入最后一行，使各行合计等于金额。份额都为0时平均拆分。
     */
    public static void setSlBankEntryAmount(List<DynamicObject> slEntrys, BigDecimal amount, String amountField,
                                            DynamicObject currency, boolean lastTakesRest) {
        if (slEntrys == null || slEntrys.isEmpty()) {
            return;
        }
        // A null amount counts as zero, so every row is set to zero.
        BigDecimal total = amount == null ? BigDecimal.ZERO : amount;
        int precision = getAmtPrecision(currency);
        // The sum of all bank shares is the divisor for the proportional split below.
        BigDecimal shareSum = slEntrys.stream().map(e -> e.getBigDecimal("s_loanamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal assigned = BigDecimal.ZERO;
        for (int i = 0; i < slEntrys.size(); i++) {
            DynamicObject slEntry = slEntrys.get(i);
            BigDecimal value;
            // With amount 100, three rows of equal share and precision 2, the first two rows get
            // 33.33 each and the last gets 100 - 66.66 = 33.34. Without lastTakesRest each row
            // would get 33.33, a total of 99.99.
            if (lastTakesRest && i == slEntrys.size() - 1) {
                value = total.subtract(assigned);
            } else if (shareSum.signum() == 0) {
                // When every share is zero, the amount is split evenly by row count, rounded
                // half-up to the currency precision.
                value = total.divide(BigDecimal.valueOf(slEntrys.size()), precision, RoundingMode.HALF_UP);
            } else {
                // Shares of 30 and 70 on an amount of 200 give 60.00 and 140.00.
                value = total.multiply(slEntry.getBigDecimal("s_loanamount")).divide(shareSum, precision, RoundingMode.HALF_UP);
            }
            slEntry.set(amountField, value);
            // The running total adds the rounded values, so the last row's rest absorbs all
            // rounding differences.
            assigned = assigned.add(value);
        }
    }

    /**
     * 币别金额精度，未设置时为2
     */
    static int getAmtPrecision(DynamicObject currency) {
        // A currency that is null or has no amtprecision property gives 2 decimals.
        return currency != null && currency.containsProperty("amtprecision") ? currency.getInt("amtprecision") : 2;
    }
}
