/*
 * Checks repayment bills against a syndicated-loan distribution passed in through the operation
 * variable adjustbankloans and keyed by repayment bill id. For each bill, validateTotalAmount
 * requires every loan row's repay amount to equal the sum of the distributed amounts for that
 * loan. validateRepayAmount then requires each bank's distributed amount to fit within the loan
 * amount left after other non-saved repayment bills. Both checks read the shared map and the
 * fields added in getSelector, and both skip a bill that has no entry in the map.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.BankLoansBean;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepayBankLoansAdjustValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("loans");
        sic.add(String.join(".","loans","e_loanbill"));
        sic.add(String.join(".","loans","e_repayamount"));
        sic.add("slentryentity");
        sic.add(String.join(".","slentryentity","s_loanbillno"));
        sic.add(String.join(".","slentryentity","s_bank"));
        sic.add(String.join(".","slentryentity","s_loanamount"));
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The map is built once from the variable and shared by both checks for every bill in the
        // batch.
        String bankLoanStr = (String) this.getOption().getVariables().get("adjustbankloans");
        Map<Long, List<BankLoansBean>> bankLoanMap = BankLoansBean.getBankLoanMapByPayId(bankLoanStr);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            //校验分录合计金额与分配明细总金额
            validateTotalAmount(extendedDataEntity, bankLoanMap);
            //校验还款金额是否逾越可还金额
            validateRepayAmount(extendedDataEntity, bankLoanMap);
        }
    }

    /**
     * 校验合计金额
     * @param extendedDataEntity
     */
    private void validateTotalAmount(ExtendedDataEntity extendedDataEntity, Map<Long, List<BankLoansBean>> bankLoanMap) {
        DynamicObject repaymentBill = extendedDataEntity.getDataEntity();
        // Bills absent from the distribution map, or mapped to an empty list, are not checked.
        List<BankLoansBean> bankLoansBeanList = bankLoanMap.get(repaymentBill.getLong("id"));
        if (EmptyUtil.isEmpty(bankLoansBeanList)) {
            return;
        }
        DynamicObjectCollection loanEntry = repaymentBill.getDynamicObjectCollection("loans");
        for (DynamicObject entryRow : loanEntry) {
            DynamicObject loanBill = entryRow.getDynamicObject("e_loanbill");
            // Rows without a loan bill are skipped because there is no loan id to match beans
            // against.
            if(EmptyUtil.isEmpty(loanBill)) {
                continue;
            }
            //分配明细合计金额
            BigDecimal totalAmount = bankLoansBeanList.stream().filter(v ->  v.getLoanBillId().longValue() == loanBill.getLong("id")).map(BankLoansBean::getAmount).filter(EmptyUtil::isNoEmpty).reduce(BigDecimal.ZERO, BigDecimal::add);
            //当前单据
            BigDecimal repayAmount =  entryRow.getBigDecimal("e_repayamount");
            // compareTo ignores scale, so 100.00 equals 100. Beans with empty amounts are dropped
            // before summing, so a loan with no beans totals ZERO and any nonzero repay amount
            // fails. For example, beans of 60 and 40 for one loan pass a row repaying 100 and fail
            // a row repaying 90. The message is added once per mismatching row.
            if (repayAmount.compareTo(totalAmount) != 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("银团还款明细中的还款金额合计值需等于对应还款单中还款金额。", "RepayBankLoansAdjustValidator_0", "tmc-cfm-business"));
            }
        }

    }

    /**
     * 校验还款金额是否逾越对应的可还金额
     * @param extendedDataEntity
     */
    private void validateRepayAmount(ExtendedDataEntity extendedDataEntity,  Map<Long, List<BankLoansBean>> bankLoanMap) {
        DynamicObject repaymentBill = extendedDataEntity.getDataEntity();
        List<BankLoansBean> bankLoansList = bankLoanMap.get(repaymentBill.getLong("id"));
        if (EmptyUtil.isEmpty(bankLoansList)) {
            return;
        }
        // bankMap is looked up below with the key formed as loan id, underscore, bank id.
        Map<String, BankLoansBean> bankMap = BankLoansBean.groupByBank(bankLoansList);
        DynamicObjectCollection slEntry = repaymentBill.getDynamicObjectCollection("slentryentity");
        // Limits the aggregation query to loan bills referenced in this bill's syndicated entries.
        Set<Long> loanBillIds = BusinessHelper.getEntryBillIds(slEntry, "s_loanbillno");
        // 汇总其它还款单对于银行可还金额
        DataSet repaySlBankDs = QueryServiceHelper.queryDataSet("getRepaySlBanks", "cfm_repaymentbill",
                "billstatus,confirmstatus,"
                        + "slentryentity.s_loanbillno loanid," +
                        "slentryentity.s_bank bankid," +
                        "slentryentity.s_repayamount srepayamount",
                new QFilter[]{new QFilter("slentryentity.s_loanbillno", "in", loanBillIds),
                        new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()),
                        new QFilter("id", "!=", repaymentBill.getPkValue())}, null);
        // Holds other bills' repaid amounts per loan and bank. This bill and saved bills are
        // excluded by the filters, so only bills past the saved state count against the limit.
        Map<String, BigDecimal> slBankRepayMap = RepaymentbillHelper.getRepaySlBanks(repaySlBankDs, false);
        for (DynamicObject entryRow : slEntry) {
            DynamicObject loanBill = entryRow.getDynamicObject("s_loanbillno");
            DynamicObject bank = entryRow.getDynamicObject("s_bank");
            // Rows lacking a loan or a bank are skipped, as are rows with no distributed bean for
            // that loan and bank pair.
            if (EmptyUtil.isAnyoneEmpty(loanBill,bank)) {
                continue;
            }
            String billId = loanBill.getString("id");
            String bankId = bank.getString("id");
            BankLoansBean bankLoan = bankMap.get(billId + "_" + bankId);
            if (EmptyUtil.isEmpty(bankLoan)) {
                continue;
            }
            //除本单外的其他已提交/审核 还款金额
            BigDecimal bankRepayAmount = slBankRepayMap.getOrDefault(billId + bankId, BigDecimal.ZERO);
            // The amount already repaid is looked up with the loan id and bank id concatenated
            // directly, and a missing key counts as zero. The available amount is s_loanamount
            // minus that figure. For example, a loan amount of 500 with 300 repaid elsewhere
            // leaves 200, so a distributed 250 fails while 200 passes.
            BigDecimal loanAmount = entryRow.getBigDecimal("s_loanamount");
            // 还款金额不可超过可还金额
            if (bankLoan.getAmount().compareTo(loanAmount.subtract(bankRepayAmount)) > 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("还款金额不可超过对应的可还金额，请检查。", "RepayBankLoansAdjustValidator_1", "tmc-cfm-business"));
                // Stops at the first over-limit row, so the bill gets this message at most once.
                break;
            }
        }

    }

}
