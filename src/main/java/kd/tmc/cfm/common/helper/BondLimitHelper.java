/*
 * Bond registration limit (bdim_bond_limit) helper: keeps the limit's used amount (usedamt) and
 * available amount (availamt) in step with the bond loan bills that occupy it and their
 * repayments. A loop limit ("loop") is freed again by repayments; any other limit stays occupied
 * by the full issue amount until the bill goes. An unlimited limit (isnolimit) keeps only its used
 * amount.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BondLimitHelper {

    private static final String BOND_LIMIT = "bdim_bond_limit";

    private static final String LOOP = "loop";

    /**
     * 债券放款提交（或激活）时占用发行额度
     */
    public static void changeLimitOnSubmit(DynamicObject bondBill, Object limitId, BigDecimal amount) {
        changeUsedAmount(loadLimit(limitId), amount);
    }

    /**
     * 债券放款删除（或手工结束）时释放其仍占用的发行额度
     */
    public static void changeLimitOnDelete(DynamicObject bondBill, Object limitId) {
        DynamicObject limit = loadLimit(limitId);
        changeUsedAmount(limit, getOccupiedAmount(bondBill, limit).negate());
    }

    /**
     * 债券初始化单反初始化：删除其生成的债券放款前释放该放款占用的发行额度
     */
    public static void changeLimitOnInitBillBondReverseInit(DynamicObject bondBill) {
        DynamicObject limitF7 = bondBill.getDynamicObject("occupybondlimit");
        if (limitF7 == null) {
            return;
        }
        changeLimitOnDelete(bondBill, limitF7.getPkValue());
    }

    /**
     * 还款审核：循环额度按还本金额恢复可用额度
     */
    public static void changeLimitOnRepaymentAudit(DynamicObject bondBill, Object limitId, BigDecimal repayAmount) {
        DynamicObject limit = loadLimit(limitId);
        if (LOOP.equals(limit.getString("limittype"))) {
            changeUsedAmount(limit, repayAmount.negate());
        }
    }

    /**
     * 还款反审核：循环额度按还本金额重新占用
     */
    public static void changeLimitOnRepaymentUnAudit(DynamicObject bondBill, Object limitId, BigDecimal repayAmount) {
        DynamicObject limit = loadLimit(limitId);
        if (LOOP.equals(limit.getString("limittype"))) {
            changeUsedAmount(limit, repayAmount);
        }
    }

    /**
     * 放款仍占用的额度：循环额度已随还款释放，仅余未还本金；其他额度占用全部发行金额
     */
    private static BigDecimal getOccupiedAmount(DynamicObject bondBill, DynamicObject limit) {
        return LOOP.equals(limit.getString("limittype"))
                ? bondBill.getBigDecimal("notrepayamount") : bondBill.getBigDecimal("drawamount");
    }

    private static DynamicObject loadLimit(Object limitId) {
        return BusinessDataServiceHelper.loadSingle(limitId, BOND_LIMIT);
    }

    /**
     * 已用额度增加amount（为负时释放），可用额度相应减少
     */
    private static void changeUsedAmount(DynamicObject limit, BigDecimal amount) {
        if (amount.signum() == 0) {
            return;
        }
        limit.set("usedamt", limit.getBigDecimal("usedamt").add(amount));
        if (!limit.getBoolean("isnolimit")) {
            limit.set("availamt", limit.getBigDecimal("availamt").subtract(amount));
        }
        SaveServiceHelper.update(limit);
    }
}
