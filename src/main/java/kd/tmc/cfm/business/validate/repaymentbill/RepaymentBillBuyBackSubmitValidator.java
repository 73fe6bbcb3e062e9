/*
 * Checks the main investor buy-back entries of bond-type repayment bills before submission.
 * validate filters bills by loantype. checkInvestEntryInfo then runs checkAvalInvestEntry on every
 * investor row and, only if all rows pass, runs checkBizAndRepayAmt to compare per-bond totals
 * with the loan rows. checkAvalInvestEntry first calls getLastActBizAmtSumMap to total the
 * buy-back amounts already on other submitted or audited bills, so the row limits include amounts
 * still in flight. Errors are added to the entity rather than thrown.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 债券类还款单提交时校验主要投资人回售/赎回信息
 */
public class RepaymentBillBuyBackSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // Adds both bare field names and entry-qualified paths, so the loans and buyback_entry
        // columns read below are loaded.
        List<String> sic = super.getSelector();
        sic.add("buyback_entry");
        sic.add("loans");
        sic.add("e_repayamount");
        sic.add("e_notrepayamount");
        sic.add("e_convertrepayamt");
        sic.add("e_loanbill");
        sic.add("e_repayableamount");
        sic.add("isredeem");
        sic.add("isbuyandresell");
        sic.add("loantype");
        sic.add(String.join(".", "loans", "e_loanbill"));
        sic.add(String.join(".", "loans", "e_repayamount"));
        sic.add(String.join(".", "loans", "e_notrepayamount"));
        sic.add(String.join(".", "buyback_entry", "e_bondbillno"));
        sic.add(String.join(".", "buyback_entry", "e_investentryid"));
        sic.add(String.join(".", "buyback_entry", "e_buybackamt"));
        sic.add(String.join(".", "buyback_entry", "e_avalinvestamt"));
        sic.add(String.join(".", "buyback_entry", "e_investorid"));
        sic.add(String.join(".", "buyback_entry", "e_investamount"));
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedData : dataEntity) {
            DynamicObject repayBill = extendedData.getDataEntity();
            // Non-bond bills get no buy-back check at all.
            if (LoanTypeEnum.isBond(repayBill.getString("loantype"))){
                checkInvestEntryInfo(extendedData);
            }
        }
    }

    /**
     * 检查投资者信息
     *
     * @param dataEntity 数据对象扩展
     */
    private void checkInvestEntryInfo(ExtendedDataEntity dataEntity) {
        DynamicObject repayBill = dataEntity.getDataEntity();
        DynamicObjectCollection investEntries = repayBill.getDynamicObjectCollection("buyback_entry");
        // A bond bill with no investor rows passes.
        if (EmptyUtil.isEmpty(investEntries)){
            return;
        }
        // Any row error stops the per-bond checks. A row with a missing bond number therefore
        // never reaches the grouping, which reads the bond id of every row.
        if (!checkAvalInvestEntry(dataEntity, investEntries)){
            return;
        }
        checkBizAndRepayAmt(dataEntity, repayBill, investEntries);
    }

    /**
     * 校验还款金额与投资金额同一发行编号
     *
     * @param dataEntity
     * @param repayBill
     * @param investEntries
     */
    private void checkBizAndRepayAmt(ExtendedDataEntity dataEntity, DynamicObject repayBill, DynamicObjectCollection investEntries) {
        DynamicObjectCollection loans = repayBill.getDynamicObjectCollection("loans");
        //根据主要投资人的发行编号分组
        Map<Long, List<DynamicObject>> investorEntryMaps = investEntries.stream().collect(Collectors.groupingBy(d -> d.getLong("e_bondbillno" + ".id")));
        // Investor rows are grouped by bond id, and each loan row looks up its own bond's group.
        // Loan rows with no investors are skipped.
        for (DynamicObject loanInfoEntry : loans) {
            DynamicObject loanF7 = loanInfoEntry.getDynamicObject("e_loanbill");
            //发行编号的投资人汇总
            List<DynamicObject> thisInvestorEntrys = investorEntryMaps.get(loanF7.getLong("id"));
            if (EmptyUtil.isEmpty(thisInvestorEntrys)){
                continue;
            }
            // The buy-back amounts for one bond may not sum to more than that loan row's repay
            // amount. For example, investors buying back 30 and 50 against a repay amount of 70
            // fail.
            BigDecimal repayAmt = loanInfoEntry.getBigDecimal("e_repayamount");
            //本次还款/赎回/回售金额合计
            BigDecimal sumBuyBackAmt = thisInvestorEntrys.stream().map(d -> d.getBigDecimal("e_buybackamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //对超过总金额的进行错误提示
            if (sumBuyBackAmt.compareTo(repayAmt) > 0){
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发行编号（%s）下的主要投资人“本次还款/赎回/回售金额”总和应小于或等于发行信息的“还款金额”。","RepaymentBillBuyBackSubmitValidator_01","tmc-cfm-business"),loanF7.getString("number")));
            }
            //未还本金=（总金额-本次还款）
            BigDecimal subtractAmt = loanInfoEntry.getBigDecimal("e_notrepayamount").subtract(repayAmt);
            //主要投资人剩余投资金额金额
            BigDecimal allAvalInvestAmts = thisInvestorEntrys.stream().map(d -> d.getBigDecimal("e_avalinvestamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // subtractAmt is the principal still unpaid after this repayment, and the investors'
            // remaining amounts after their buy-backs must not exceed it. For example, unpaid 1000
            // and repay 200 leave 800. Remaining 900 minus buy-backs of 150 gives 750 and passes,
            // while remaining 1000 minus 150 gives 850 and fails.
            if (allAvalInvestAmts.subtract(sumBuyBackAmt).compareTo(subtractAmt) > 0){
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发行编号（%s）本次回售/赎回后的“未还本金”应大于或等于主要投资人的“剩余投资金额”总和，请再次确认主要投资者信息的“本次还款/赎回/回售金额”。",
                        "RepaymentBillBuyBackSubmitValidator_02","tmc-cfm-business"),loanF7.getString("number")));
            }
        }
    }


    /**
     * 校验回购金额是否大于剩余投资金额
     * @param dataEntity
     * @param investEntries
     */
    private boolean checkAvalInvestEntry(ExtendedDataEntity dataEntity, DynamicObjectCollection investEntries){
        // Keeps a result flag instead of returning early, so every faulty row gets its own
        // message, numbered from 1.
        boolean checkeResult = true;
        // Rows without a bond are left out of the query and are reported in the loop below.
        Set<Long> bondIds = investEntries.stream().filter(o -> o.getDynamicObject("e_bondbillno") != null).map(o -> o.getDynamicObject("e_bondbillno").getLong("id")).collect(Collectors.toSet());
        Map<String, BigDecimal> lastActBizAmtSumMap = getLastActBizAmtSumMap(bondIds,dataEntity.getDataEntity().getLong("id"));
        for (int i = 0; i < investEntries.size(); i++) {
            DynamicObject investEntry = investEntries.get(i);
            DynamicObject loanF7 = investEntry.getDynamicObject("e_bondbillno");
            if (EmptyUtil.isEmpty(loanF7)) {
                //发行编号不能为空
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("主要投资人/债权人信息分录的第%d行，“发行编号”不能为空。",
                        "RepaymentBillBuyBackSubmitValidator_03","tmc-cfm-business"), i + 1));
                checkeResult = false;
            }else{
                BigDecimal buyBackAmt = investEntry.getBigDecimal("e_buybackamt");
                BigDecimal avalInvestAmt = investEntry.getBigDecimal("e_avalinvestamt");
                // compareTo ignores scale, so equal amounts pass.
                if (buyBackAmt.compareTo(avalInvestAmt) > 0) {
                    //第X行投资者信息分录中“本次还款/赎回/回售金额”应小于或等于“剩余投资金额”。
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行投资者信息分录中“本次还款/赎回/回售金额”应小于或等于“剩余投资金额”。",
                            "RepaymentBillBuyBackSubmitValidator_04","tmc-cfm-business"), i + 1));
                    checkeResult = false;
                }

                // The key is the bond id and investor entry id joined by a comma, the same form
                // that getLastActBizAmtSumMap builds.
                String key = investEntry.getLong("e_bondbillno"+".id") +","+ investEntry.getLong("e_investentryid");
                BigDecimal lastActBizAmtSum = lastActBizAmtSumMap.get(key);
                // If no other submitted or audited bill has this key, the cumulative check is
                // skipped. Otherwise the other bills' amounts plus this row's amount must not
                // exceed the invest amount. For example, 400 already in flight plus 200 against an
                // invest amount of 500 fails.
                BigDecimal investAmount = investEntry.getBigDecimal("e_investamount");
                // 校验投资金额是否大于在途及审核通过金额之和
                if(EmptyUtil.isNoEmpty(lastActBizAmtSum) && lastActBizAmtSum.add(buyBackAmt).compareTo(investAmount)>0){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行投资者信息分录中“本次还款/赎回/回售金额”和在途及已审核的金额之和应小于或等于“投资金额”。",
                            "RepaymentBillBuyBackSubmitValidator_05","tmc-cfm-business"), i + 1));
                    checkeResult = false;
                }
            }
        }
        return checkeResult;
    }

    private static Map<String, BigDecimal> getLastActBizAmtSumMap(Set<Long> bondId,Long excludeRepayId) {
        // Finds other bills that reference any of these bonds and are submitted or audited.
        // Excluding this bill's id keeps its own amounts out of the sum, since its buyBackAmt is
        // added separately.
        QFilter filter = new QFilter("buyback_entry" + "." + "e_bondbillno", "in", bondId);
        filter.and("id", "!=", excludeRepayId);
        filter.and("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()));
        DynamicObjectCollection repaymentBills = QueryServiceHelper.query("cfm_repaymentbill",
                "id," + "buyback_entry" + "." + "e_bondbillno" +"," + "buyback_entry" + "." + "e_investentryid" +"," + "buyback_entry" + "." + "e_buybackamt",
                new QFilter[]{filter});
        Map<String, BigDecimal> investIdAndBkAmtMap = new HashMap<>(16);
        // Rows that share a bond and investor entry key are summed across bills. For example, rows
        // of 100 and 150 for the same key give 250.
        for (DynamicObject repaymentBill : repaymentBills) {
            //按发行编号和投资分录汇总回购金额
            String key = repaymentBill.getLong(("buyback_entry" + "." + "e_bondbillno"))+","+ repaymentBill.getLong(String.join(".","buyback_entry","e_investentryid"));
            BigDecimal buybackAmt = repaymentBill.getBigDecimal(String.join(".","buyback_entry","e_buybackamt"));
            if (investIdAndBkAmtMap.containsKey(key)){
                investIdAndBkAmtMap.put(key,investIdAndBkAmtMap.get(key).add(buybackAmt));
            }else {
                investIdAndBkAmtMap.put(key,buybackAmt);
            }
        }
        return investIdAndBkAmtMap;
    }

}
