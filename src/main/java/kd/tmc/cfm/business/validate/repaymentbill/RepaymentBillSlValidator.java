/*
 * Checks repayment bills for syndicated loans, making each bill's per-bank syndicate rows agree
 * with its loan entries and stay within each bank's unpaid share. The validate method first
 * gathers loan bill ids from every syndicated bill in the batch, then getSlloanBankMap loads each
 * loan-and-bank share minus what has already been repaid, keyed by loan id followed by bank id.
 * Each bill is then checked on its own: summed syndicate principal and interest against the loan
 * entries, then every syndicate row against its loan entry and its remaining bank balance.
 * Problems are reported through addErrorMessage, so checking goes on after the first error.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 还款结息关联银团贷款校验
 */
public class RepaymentBillSlValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the bill and entry fields that validate reads to the parent's field list, so they are
     * loaded before validation runs.
     */
    @Override
    public List<String> getSelector() {
        List<String> sels = super.getSelector();
        sels.add("slentryentity");
        sels.add(String.join(".", "slentryentity", "s_loanbillno"));
        sels.add(String.join(".", "slentryentity", "s_bank"));
        sels.add("s_bank");
        sels.add("s_loanamount");
        sels.add("s_repayamount");
        sels.add("s_repayinst");
        sels.add("s_loanbillno");
        sels.add("currency");
        sels.add("loans");
        sels.add(String.join(".", "loans", "e_loanbill"));
        sels.add(String.join(".", "loans", "e_repayamount"));
        sels.add(String.join(".", "loans", "e_actintamt"));
        return sels;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // 取银团特质的借款单
        Set<Long> loanBillIds = new HashSet<>();
        // Only bills whose loantype is a syndicated loan are checked, and the rest pass untouched.
        // If none are syndicated, the method returns before any query is made.
        List<ExtendedDataEntity> dataEntityList = Arrays.stream(dataEntitys)
                    .filter(d -> LoanTypeEnum.isBanksLoan(d.getDataEntity().getString("loantype"))).collect(Collectors.toList());
        if(dataEntityList.isEmpty()){
            return ;
        }
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            // Loan entries without a loan bill are skipped here, so they add nothing to the
            // balance lookup.
            Set<Long> loanIds = dataEntity.getDataEntity().getDynamicObjectCollection("loans").stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_loanbill")))
                    .map(o -> o.getDynamicObject("e_loanbill").getLong("id")).collect(Collectors.toSet());
            loanBillIds.addAll(loanIds);
        }
        // 取可还银团款
        Map<String, BigDecimal> slloanBankMap = getSlloanBankMap(loanBillIds); // 借款单的银行可还银团本金

        // The balance map is shared by every bill in the batch and is reduced as rows pass, so two
        // bills drawing on the same bank's share compete for one remaining amount.
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            DynamicObject repayment = dataEntity.getDataEntity();
            DynamicObject currency = repayment.getDynamicObject("currency");
            //通用精度
            int amtPrecision = EmptyUtil.isNoEmpty(currency) ? currency.getInt("amtprecision") : 2;
            DynamicObjectCollection slEntrys = repayment.getDynamicObjectCollection("slentryentity"); // 银团信息
            // 对于多行的指定主借款账号指定银行的行，汇总出本次还款的本金和利息
            Map<Long, List<DynamicObject>> slLoanMap = slEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno")))
                    .collect(Collectors.groupingBy(o -> o.getDynamicObject("s_loanbillno").getLong("id")));
            // Sums principal per loan bill over its syndicate rows. For example, two rows for loan
            // L with 300 and 200 give 500, which must equal L's e_repayamount.
            Map<Long, BigDecimal> repayAmountMap = slLoanMap.entrySet().stream()
                    .collect(Collectors.toMap(o -> o.getKey(), o -> o.getValue().stream().map(e -> e.getBigDecimal("s_repayamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO)));
            Map<Long, BigDecimal> instAmountMap = slLoanMap.entrySet().stream()
                    .collect(Collectors.toMap(o -> o.getKey(), o -> o.getValue().stream().map(e -> e.getBigDecimal("s_repayinst")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO)));
            // 借款本金校验
            DynamicObjectCollection loans = repayment.getDynamicObjectCollection("loans");
            // A loan entry with no syndicate rows gets zero, so any nonzero principal or interest
            // on it fails. compareTo ignores scale, so 500 and 500.00 count as equal.
            for (DynamicObject loan : loans) {
                DynamicObject loanBill = loan.getDynamicObject("e_loanbill");
                if (loanBill == null) {
                    continue;
                }
                // 本次还款单本金与借款单一致
                BigDecimal repayAmt = repayAmountMap.getOrDefault(loanBill.getLong("id"), BigDecimal.ZERO);
                // 核对本金与银团是否一致
                if (repayAmt.compareTo(loan.getBigDecimal("e_repayamount")) != 0) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSlValidator_1.loadKDString(loanBill.getString("number"),
                            repayAmt.setScale(amtPrecision), loan.getBigDecimal("e_repayamount").setScale(amtPrecision, RoundingMode.HALF_UP)));
                }
                // 本次还款单利息与借款单一致
                BigDecimal instAmt = instAmountMap.getOrDefault(loanBill.getLong("id"), BigDecimal.ZERO);
                // 利息与银团是否一致
                if (instAmt.compareTo(loan.getBigDecimal("e_actintamt")) != 0) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSlValidator_2.loadKDString(loanBill.getString("number"),
                            instAmt.setScale(amtPrecision), loan.getBigDecimal("e_actintamt").setScale(amtPrecision, RoundingMode.HALF_UP)));
                }
            }
            // 每行银团信息校验
            Set<Long> loansIds = loans.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_loanbill")))
                    .map(o -> o.getDynamicObject("e_loanbill").getLong("id")).collect(Collectors.toSet());
            // Each syndicate row gets three separate checks, and one row can raise several errors.
            for (DynamicObject slEntry : slEntrys) {
                DynamicObject loanBill = slEntry.getDynamicObject("s_loanbillno");
                // 返回借款单分录中，没有存在的
                if (!loansIds.contains(loanBill.getLong("id"))) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSlValidator_3.loadKDString(loanBill.getString("number")));
                }
                // 银团款是否已还清
                DynamicObject bank = slEntry.getDynamicObject("s_bank");
                BigDecimal loanAmount = slEntry.getBigDecimal("s_loanamount");
                // 如果银团款已还清，则本次不可还款
                if (EmptyUtil.isEmpty(loanAmount) && (EmptyUtil.isNoEmpty(slEntry.getBigDecimal("s_repayamount")) || EmptyUtil.isNoEmpty(slEntry.getBigDecimal("s_repayinst")))) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSlValidator_4.loadKDString(loanBill.getString("number"), bank != null ? bank.getString("name") : ""));
                }
                // 本次所还款本金是否大于可还金额
                String key = loanBill.getString("id") + (bank != null ? bank.getString("id") : "");
                // If no syndicate share was found for this loan and bank, including a row with no
                // bank, the remaining amount defaults to zero, so any positive principal on the
                // row fails.
                BigDecimal canRepayAmount = slloanBankMap.getOrDefault(key, BigDecimal.ZERO);  // 剩余可还金额
                BigDecimal slRepayAmount = slEntry.getBigDecimal("s_repayamount");  // 本次还款金额
                // For example, a share of 1000 with 300 already repaid leaves 700. A first row of
                // 500 passes and leaves 200, and a second row of 300 then fails.
                if (canRepayAmount.compareTo(slRepayAmount) < 0) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSlValidator_0.loadKDString(loanBill.getString("number"), bank != null ? bank.getString("name") : "",
                            slRepayAmount.setScale(amtPrecision), canRepayAmount.setScale(amtPrecision, RoundingMode.HALF_UP)));
                } else {
                    // Only rows that pass reduce the balance, so a failing row's amount is not
                    // taken from later rows.
                    slloanBankMap.put(key, slloanBankMap.getOrDefault(key, BigDecimal.ZERO).subtract(slRepayAmount));  // 每行的银行金额实时计算剩余可还款，用于多行校验
                }
            }
        }
    }

    // 银行可还金额=本金-已还
    private Map<String, BigDecimal> getSlloanBankMap(Set<Long> loanBillIds) {
        Map<String, BigDecimal> slloanBankMap = new HashMap<>();
        // An empty id set returns an empty map without running either query.
        if (loanBillIds.size() == 0) {
            return slloanBankMap;
        }
        // 已还金额
        DataSet repaySlBankDs = RepaymentbillHelper.getRepaySlBankDs(loanBillIds);
        // Amounts already repaid by earlier bills, looked up by loan bill and bank. Only entries
        // whose key matches the concatenation below are subtracted.
        Map<String, BigDecimal> slBankRepayMap = RepaymentbillHelper.getRepaySlBanks(repaySlBankDs, false);

        // Returns one row per bank entry in each loan bill's syndicate table, giving that bank's
        // share of the principal.
        DynamicObjectCollection loanBanks = QueryServiceHelper.query("cfm_loanbill",
                "id,banksyndicate_entry.e_bank bank,banksyndicate_entry.e_shareamount amount", new QFilter[]{new QFilter("id", "in", loanBillIds)});
        // The key joins the loan id and bank id with no separator, the same way validate builds
        // it. If a loan bill lists one bank twice, the later row replaces the earlier one.
        for (DynamicObject loanBank : loanBanks) {
            String key = loanBank.getString("id") + loanBank.getString("bank");
            // 记录银团本金减去已还的金额
            slloanBankMap.put(key, loanBank.getBigDecimal("amount").subtract(slBankRepayMap.getOrDefault(key, BigDecimal.ZERO)));
        }
        return slloanBankMap;
    }


}
