/*
 * Data upgrade: fills the investor entry (buyback_entry) of bond repayment bills that have none.
 * Each loan row's repay amount is split over the investor rows of its bond loan bill
 * (cfm_loanbill_bond) in proportion to their invested amounts, rounded to the currency precision,
 * the last investor taking the remainder. The result tells whether it succeeded and how many
 * bills were filled.
 */
package kd.tmc.cfm.mservice.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款单投资人分录升级
 */
public class CfmBillInvestEntryUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(CfmBillInvestEntryUpgradeService.class);

    /**
     * Runs before the SQL step of the upgrade and ignores its four arguments. Every exception is
     * caught and turned into a failed result, so a failure is logged and reported instead of
     * thrown. When the exception has no message, e.g. a bare NullPointerException, its toString()
     * becomes the error info.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // The count is the number of repayment bills that were filled and saved, not the
            // number of rows added.
            int count = upgradeRepayInvestEntry();
            result.setSuccess(true);
            result.setLog(String.format("还款单投资人分录升级，更新单据数：%d", count));
        } catch (Exception e) {
            logger.error("还款单投资人分录升级失败", e);
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    private int upgradeRepayInvestEntry() {
        // Only the loan type is filtered in the query. Whether a bill already has investor rows is
        // decided in memory below, so bills filled by an earlier run are skipped.
        DynamicObject[] repayBills = BusinessDataServiceHelper.load("cfm_repaymentbill",
                "id, loantype, currency, loans, loans.e_loanbill, loans.e_repayamount, buyback_entry",
                new QFilter("loantype", "=", LoanTypeEnum.BOND.getValue()).toArray());
        // 无投资人分录的债券类还款单
        List<DynamicObject> upgradeBills = Arrays.stream(repayBills)
                .filter(b -> b.getDynamicObjectCollection("buyback_entry").isEmpty())
                .collect(Collectors.toList());
        // With nothing to fill, the method returns 0 before any bond loan bill is queried.
        if (upgradeBills.isEmpty()) {
            return 0;
        }
        // Gathers the loan bills referenced by the loan rows, skipping empty references. An id
        // that is not a cfm_loanbill_bond record is simply absent from the map and skipped in the
        // loop.
        Set<Long> bondBillIds = upgradeBills.stream()
                .flatMap(b -> b.getDynamicObjectCollection("loans").stream())
                .map(e -> e.getDynamicObject("e_loanbill")).filter(EmptyUtil::isNoEmpty)
                .map(l -> l.getLong("id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> bondBillMap = Arrays.stream(BusinessDataServiceHelper.load("cfm_loanbill_bond",
                "id, investor_entry", new QFilter("id", "in", bondBillIds).toArray()))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

        List<DynamicObject> changedBills = new ArrayList<>(upgradeBills.size());
        // A bill with several loan rows gets one block of investor rows per loan row, appended in
        // row order to the same buyback_entry.
        for (DynamicObject repayBill : upgradeBills) {
            DynamicObjectCollection investEntry = repayBill.getDynamicObjectCollection("buyback_entry");
            int amtPrecision = getAmtPrecision(repayBill);
            for (DynamicObject loanRow : repayBill.getDynamicObjectCollection("loans")) {
                DynamicObject loanBill = loanRow.getDynamicObject("e_loanbill");
                DynamicObject bondBill = loanBill == null ? null : bondBillMap.get(loanBill.getLong("id"));
                if (bondBill == null) {
                    continue;
                }
                addInvestRows(investEntry, bondBill, loanRow.getBigDecimal("e_repayamount"), amtPrecision);
            }
            // Only bills that gained rows are saved and counted. A bill whose bond bills have no
            // investors, or a zero invested total, stays empty and remains eligible on a later
            // run.
            if (!investEntry.isEmpty()) {
                changedBills.add(repayBill);
            }
        }
        if (!changedBills.isEmpty()) {
            // All changed bills are written in one save call.
            SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
        }
        logger.info("还款单投资人分录升级完成，更新单据数: {}", changedBills.size());
        return changedBills.size();
    }

    /**
     * 按投资金额比例分摊还款金额，最后一行取差额
     */
    private void addInvestRows(DynamicObjectCollection investEntry, DynamicObject bondBill, BigDecimal repayAmount,
                               int amtPrecision) {
        DynamicObjectCollection bondInvestors = bondBill.getDynamicObjectCollection("investor_entry");
        BigDecimal investSumAmt = bondInvestors.stream().map(o -> o.getBigDecimal("e_investamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Skipping an empty investor list or a zero total keeps divide() from dividing by zero. No
        // rows are added for such a loan row.
        if (bondInvestors.isEmpty() || investSumAmt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal allocatedAmt = BigDecimal.ZERO;
        for (int i = 0; i < bondInvestors.size(); i++) {
            DynamicObject investor = bondInvestors.get(i);
            BigDecimal investAmt = investor.getBigDecimal("e_investamount");
            // Each investor except the last gets repay × invest ÷ total, rounded half-up to the
            // currency precision, and the last gets what remains. For example, a repay amount of
            // 100.00 with three investors of 1 each at precision 2 gives 33.33, 33.33 and 100 −
            // 66.66 = 33.34, so the shares always add up to the repay amount.
            BigDecimal buybackAmt = i == bondInvestors.size() - 1 ? repayAmount.subtract(allocatedAmt)
                    : repayAmount.multiply(investAmt).divide(investSumAmt, amtPrecision, RoundingMode.HALF_UP);
            allocatedAmt = allocatedAmt.add(buybackAmt);

            DynamicObject row = investEntry.addNew();
            // seq is read after addNew, so numbering runs from 1 across all loan rows of the bill
            // rather than restarting for each bond bill.
            row.set("seq", investEntry.size());
            row.set("e_bondbillno", bondBill);
            // Stores the id of the investor's row in the bond bill, linking the new row back to
            // its source investor.
            row.set("e_investentryid", investor.getLong("id"));
            row.set("e_investortype", investor.get("e_investortype"));
            row.set("e_investorid", investor.get("e_investorid"));
            row.set("e_investorname", investor.get("e_investorname"));
            row.set("e_investamount", investAmt);
            row.set("e_avalinvestamt", investor.get("e_avalinvestamt"));
            row.set("e_buybackamt", buybackAmt);
        }
    }

    private int getAmtPrecision(DynamicObject repayBill) {
        DynamicObject currency = repayBill.getDynamicObject("currency");
        // 默认保留两位小数
        return currency != null && currency.getDynamicObjectType().getProperties().containsKey("amtprecision")
                ? currency.getInt("amtprecision") : 2;
    }
}
