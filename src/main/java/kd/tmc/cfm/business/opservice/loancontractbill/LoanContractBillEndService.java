/*
 * Closes loan contracts, one at a time. For each contract it first releases credit limit by one of
 * three routes: the contract's own limit, per-entry syndicate limits, or the limit held by the
 * linked loan application. It then marks the contract closed and ended by hand, with the current
 * close time, and closes out every downstream draw bill whose draw type is not already close-out.
 * The draw bill pass loads repayment and audited guarantee-use records in bulk and sets each
 * bill's close and clear dates. It also collects limit-release requests for one batch call and
 * returns guarantee usage. Draw bills are saved per contract inside the loop, and all contracts
 * are saved together afterwards.
 */
package kd.tmc.cfm.business.opservice.loancontractbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.helper.SuretyServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BondLimitHelper;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 贷款合同终止：释放额度，关闭合同，并将下游提款单置为核销
 */
public class LoanContractBillEndService extends AbstractTmcBizOppService {

    private static final String COMMA_CHAR = ",";
    private static final String PERIOD_CHAR = ".";
    /**
     * Fields loaded from the loan application that is found by bill number when its limit is
     * returned.
     */
    private static final String [] LOAN_APPLY_PROP = {"id", "billno", "amount", "creditlimit"};
    /**
     * Field list for bond draw bills; the dotted names load the investor entry columns that
     * dealBondCreditLimit reads.
     */
    private static final String [] LOAN_BOND_PROP = {"id", "drawtype", "ishandend", "creditlimit", "drawamount", "occupybondlimit","closeoffdate",
            "cleardate", "creditortype", "creditor", "notrepayamount",
            String.join(PERIOD_CHAR, "investor_entry", "e_creditlimit"), String.join(PERIOD_CHAR, "investor_entry", "e_creditamt"),
            String.join(PERIOD_CHAR, "investor_entry", "e_investamount")};
    /**
     * Field list for ordinary draw bills, including the syndicate entry bank limit that
     * dealDownLoanLimit filters on.
     */
    private static final String [] CFM_LOAN_PROP = {"id", "drawtype", "ishandend", "datasource", "creditlimit", "closeoffdate",
            "cleardate", "drawamount", "creditortype", "creditor", "notrepayamount", "banksyndicate_entry.e_bankcreditlimit"};

    @Override
    public List<String> getSelector() {
        // Adds the contract fields that process and the release methods read or set, so they are
        // loaded before process runs; the banksyndicate_entry columns feed the per-entry syndicate
        // release.
        List<String> selector = super.getSelector();
        selector.add("contractstatus");
        selector.add("ishandend");
        selector.add("creditlimit");
        selector.add("drawamount");
        selector.add("lenderapplyno");
        selector.add("loantype");
        selector.add("amount");
        selector.add("closeoffdate");
        selector.add("issyncdraw");
        selector.add("banksyndicate_entry");
        selector.add("banksyndicate_entry.e_creditlimit");
        selector.add("banksyndicate_entry.e_shareamount");
        return selector;
    }

    /**
     * The three release branches exclude each other: a contract-level limit wins, then the
     * syndicate loan type, then the loan application. creditLimitFlag records whether the contract
     * itself released a limit. The loan-application branch always leaves it false, and the
     * syndicate branch may return false.
     */
    public void process(DynamicObject[] contractBills) throws KDException {
        for(DynamicObject info : contractBills) {
            // 释放额度
            boolean creditLimitFlag = false;
            if (null != info.get("creditlimit")) {
                // 来源于额度占用，单据释放额度
                returnCreditLimit(info);
                creditLimitFlag = true;
            } else if (LoanTypeEnum.BANKSLOAN.getValue().equals(info.get("loantype")))  {
                // 银团贷款，根据分录额度释放，
                creditLimitFlag = returnBanksLoanCreditLimit(info);
            } else {
                // 向贷款申请单中返还额度
                returnLoanApplyCreditLimit(info);
            }
            // 修改签约单状态为已关闭
            info.set("contractstatus", LoanContractStatusEnum.CLOSED.getValue());
            info.set("closeoffdate", new Date());
            info.set("ishandend", true);
            // 下游提款写入放还事项
            dealDownLoadBill(info, creditLimitFlag);
            SuretyServiceHelper.updateSuretyStatus(info, LoanContractStatusEnum.CLOSED.getValue());
        }
        // Contracts are saved in one call only after every contract's draw bills, limit releases
        // and guarantee returns have been issued inside the loop.
        SaveServiceHelper.save(contractBills);
    }

    /**
     * Returns true only when a release request was sent. Only entries that carry e_creditlimit
     * take part, and each releases its own e_shareamount keyed by entry id. For example, two
     * limited entries sharing 600 and 400 give the map {entry1: 600, entry2: 400}.
     */
    private boolean returnBanksLoanCreditLimit(DynamicObject contract) {
        DynamicObjectCollection bankEntries = contract.getDynamicObjectCollection("banksyndicate_entry");
        List<DynamicObject> entryCredList = bankEntries.stream().filter(o -> o.getDynamicObject("e_creditlimit") != null).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(entryCredList)) {
            return false;
        }
        // 判断是否同步已使用了额度
        boolean isSynLoan = contract.getBoolean("issyncdraw");
        // For a contract that draws in sync, the release goes ahead only when CreditLimitHelper
        // reports a credit use for the contract id. Otherwise false is returned, so
        // dealDownLoadBill still releases each ordinary draw bill's own limit.
        if (isSynLoan) {
            boolean isConcreditUse = CreditLimitHelper.isCreditUse(contract.getLong("id"), null);
            if (!isConcreditUse) {
                return false;
            }
        }
        Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>(entryCredList.size());
        for (DynamicObject entryCred : entryCredList) {
            entryReturnAmtMap.put(entryCred.getLong("id"), entryCred.getBigDecimal("e_shareamount"));
        }
        ReturnCreditLimitInfo returnInfo = getReturnInfo(contract);
        returnInfo.setId(contract.getLong("id"));
        returnInfo.setEntityName(contract.getDataEntityType().getName());
        returnInfo.setLast(true);
        returnInfo.setReturnBillId(contract.getLong("id"));
        returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
        CreditLimitServiceHelper.returnCreditLimit(returnInfo);
        return true;
    }

    /**
     * Finds the loan application by the contract's lenderapplyno. If the application holds a
     * limit, its full amount is returned against it, with this contract's id as the returning
     * bill. A blank application number means no release.
     */
    private void returnLoanApplyCreditLimit(DynamicObject bill) {
        String lenderApplyNo = bill.getString("lenderapplyno");
        if (EmptyUtil.isEmpty(lenderApplyNo)) {
            return;
        }
        DynamicObject loanApply = TmcDataServiceHelper.loadSingle("cfm_loan_apply", String.join(COMMA_CHAR, LOAN_APPLY_PROP),
                new QFilter[] {new QFilter("billno", "=", lenderApplyNo)});
        if (null != loanApply && null != loanApply.get("creditlimit")) {
            CreditLimitServiceHelper.returnCreditLimit(bill, loanApply, true, loanApply.getBigDecimal("amount"), bill.getLong("id"));
        }
    }

    private void dealDownLoadBill(DynamicObject contractBill, boolean creditLimitFlag) {
        DynamicObject[] downLoanBills = getDrawBill(contractBill);
        Map<Long, BigDecimal> notRepayAmountMap = Arrays.stream(downLoanBills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill.getBigDecimal("notrepayamount")));
        List<GuaranteeUseReturnBean> returnList = new ArrayList<>(downLoanBills.length);
        // 关闭日期取还款单中最近的还款日期与当前日期中较晚者，无还款单时为当前日期
        Map<Long, List<DynamicObject>> repayBillMap = getRepayBillMap(downLoanBills);
        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(downLoanBills.length);
        Map<Long, List<DynamicObject>> gueestBillMap = getGueestBillMap(downLoanBills);
        for (DynamicObject bill : downLoanBills) {
            // CLOSEOUT is the draw type that getDrawBill filters out, so ending the same contract
            // again does not pick these bills up.
            bill.set("drawtype", DrawTypeEnum.CLOSEOUT.getValue());

            List<DynamicObject> repayBills = repayBillMap.get((bill.getLong("id")));
            Date currentDate = DateUtils.getCurrentDate();
            if (EmptyUtil.isNoEmpty(repayBills)) {
                // The close date is the later of today and the latest repayment bizdate. If today
                // is day 10 and the latest repayment is on day 15, both dates become day 15. A
                // latest repayment on day 5 leaves day 10, and a bill with no repayments keeps
                // today.
                DynamicObject repayBill = repayBills.stream().max(Comparator.comparing(o -> o.getDate("bizdate"))).orElse(null);// 拿最后一条记录
                Date repayDate = repayBill != null ? repayBill.getDate("bizdate") : currentDate;
                currentDate = currentDate.compareTo(repayDate) < 0 ? repayDate : currentDate;
            }
            bill.set("closeoffdate", currentDate);
            bill.set("cleardate", currentDate);
            bill.set("ishandend", true);
            // Bond bills always release their limits here, whatever creditLimitFlag says. Other
            // bills release only when the contract did not release its own limit, which keeps the
            // same limit from being returned twice.
            if (LoanBillHelper.isBond(bill)) {
                dealBondLimit(bill, paramList);
            }  else if (!creditLimitFlag) {
                dealDownLoanLimit(bill, paramList);
            }
            // Builds guarantee returns from the bill's audited guarantee-use rows; the map yields
            // null for bills that have none.
            returnList.addAll(LoanBillHelper.returnGuaranteeUseBuilder(bill, gueestBillMap.get(bill.getLong("id"))));
        }
        // The draw bills are saved before the batch limit release and the guarantee return run.
        if (EmptyUtil.isNoEmpty(downLoanBills)) {
            SaveServiceHelper.save(downLoanBills);
        }
        // Sends one batch request for all releases collected for this contract's draw bills.
        if (EmptyUtil.isNoEmpty(paramList)) {
            CreditLimitServiceHelper.batchRreturnCreditLimit(paramList);
        }
        GuaranteeUseHelper.returnGuaranteeUse(returnList);
    }



    /**
     * Builds one release request for the full drawamount. If the bill has its own creditlimit, the
     * request is added without an entry map. Otherwise, when syndicate entries carry a bank limit,
     * each such entry is mapped to the whole drawamount: drawamount 500 with two limited entries
     * gives {entry1: 500, entry2: 500}. With neither, nothing is added.
     */
    private void dealDownLoanLimit(DynamicObject bill, List<ReturnCreditLimitInfo> returnCreditLimitList) {
        // 额度释放
        ReturnCreditLimitInfo returnInfo = getReturnInfo(bill);
        returnInfo.setId(bill.getLong("id"));
        // The entity name comes from the datasource mapping first; a credit use bill found for
        // this draw bill replaces it with that bill's sourcetype.
        returnInfo.setEntityName(getLoanEntityName(bill.getString("datasource")));
        // 判断当前参考单据是否额度使用
        DynamicObject creditUseBill = CreditLimitHelper.getCreditUseBill(bill.getLong("id"), null);
        if (EmptyUtil.isNoEmpty(creditUseBill)) {
            returnInfo.setEntityName(creditUseBill.getString("sourcetype"));
        }
        returnInfo.setLast(true);
        returnInfo.setReturnBillId(bill.getLong("id"));
        returnInfo.setReturnAmt(bill.getBigDecimal("drawamount"));
        // 分录额度使用
        List<DynamicObject> entryList = bill.getDynamicObjectCollection("banksyndicate_entry").stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_bankcreditlimit"))).collect(Collectors.toList());
        if (null != bill.get("creditlimit")) {
            returnCreditLimitList.add(returnInfo);
            return;
        }
        if (EmptyUtil.isNoEmpty(entryList)) {
            Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>(entryList.size());
            for (DynamicObject entryCred : entryList) {
                entryReturnAmtMap.put(entryCred.getLong("id"), bill.getBigDecimal("drawamount"));
            }
            returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
            returnCreditLimitList.add(returnInfo);
        }
    }

    /**
     * Maps a datasource value to its draw bill entity name; an unmapped or null source gives null.
     */
    private static String getLoanEntityName(String dataSource) {
        Map<String, String> entityMap = new HashMap<>();
        entityMap.put(DataSourceEnum.CFM.getValue(), "cfm_loanbill");
        entityMap.put(DataSourceEnum.INVEST.getValue(), "cim_invest_loanbill");
        entityMap.put(DataSourceEnum.IFM.getValue(), "ifm_loanbill");
        return entityMap.get(dataSource);
    }

    /**
     * For a loop-type bond limit, BondLimitHelper adjusts the occupied limit as on delete; a
     * missing or other limit type skips that step. Investor entry limits are handled in either
     * case.
     */
    private void dealBondLimit(DynamicObject bill, List<ReturnCreditLimitInfo> returnCreditLimitList) {
        // 债券
        DynamicObject limit = bill.getDynamicObject("occupybondlimit");
        if (null != limit && "loop".equals(limit.getString("limittype"))) {
            BondLimitHelper.changeLimitOnDelete(bill, bill.getDynamicObject("occupybondlimit").getPkValue());
        }
        dealBondCreditLimit(bill, returnCreditLimitList);
    }

    /**
     * Each investor entry with e_creditlimit releases its e_investamount, keyed by entry id; with
     * no such entry, no request is added.
     */
    private void dealBondCreditLimit(DynamicObject bill, List<ReturnCreditLimitInfo> returnCreditLimitList) {
        DynamicObjectCollection investEntries = bill.getDynamicObjectCollection("investor_entry");
        List<DynamicObject> entryCredList = investEntries.stream().filter(o -> o.getDynamicObject("e_creditlimit") != null).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(entryCredList)) {
            return;
        }
        Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>(entryCredList.size());
        for (DynamicObject entryCred : entryCredList) {
            entryReturnAmtMap.put(entryCred.getLong("id"), entryCred.getBigDecimal("e_investamount"));
        }
        ReturnCreditLimitInfo returnInfo = getReturnInfo(bill);
        returnInfo.setId(bill.getLong("id"));
        returnInfo.setEntityName(bill.getDataEntityType().getName());
        returnInfo.setLast(true);
        returnInfo.setReturnBillId(bill.getLong("id"));
        returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
        returnCreditLimitList.add(returnInfo);
    }

    /**
     * Common base for every release request: it is not a pre-occupation, the prior entity and
     * business bill id come from the given bill, and the return time is today. Callers then set
     * the id, entity name, last flag and amounts.
     */
    private ReturnCreditLimitInfo getReturnInfo(DynamicObject bill) {
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        param.setPreOccupy(false);
        param.setPreEntityName(bill.getDynamicObjectType().getName());
        param.setBizBillId((Long) bill.getPkValue());
        param.setReturnTime(DateUtils.getCurrentDate());
        return param;
    }

    /**
     * Loads the contract's draw bills that are not yet closed out. Bond contracts
     * (cfm_loancontract_bo) read cfm_loanbill_bond with the bond fields, and every other contract
     * reads cfm_loanbill.
     */
    private DynamicObject[] getDrawBill(DynamicObject contractBill) {
        QFilter qFilter = new QFilter("sourcebillid", "=", contractBill.getPkValue())
                .and("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue());
        if ("cfm_loancontract_bo".equals(contractBill.getDataEntityType().getName())) {
            return TmcDataServiceHelper.load("cfm_loanbill_bond", String.join(COMMA_CHAR, LOAN_BOND_PROP), qFilter.toArray());
        }
        return TmcDataServiceHelper.load("cfm_loanbill", String.join(COMMA_CHAR, CFM_LOAN_PROP), qFilter.toArray());
    }

    private void returnCreditLimit(DynamicObject bill) {
        // Releases the contract's own limit for its drawamount, passing the contract as both the
        // business bill and the limit source.
        CreditLimitServiceHelper.returnCreditLimit(bill, bill, false, bill.getBigDecimal("drawamount"), bill.getLong("id"), true, DateUtils.getCurrentDate());
    }

    /**
     * 查询提款单对应的还款单，按提款单id分组
     */
    private Map<Long, List<DynamicObject>> getRepayBillMap(DynamicObject[] loanBills) {
        // Empty input skips the query and gives an empty map, so lookups by bill id return null.
        if (EmptyUtil.isEmpty(loanBills)) {
            return new HashMap<>();
        }
        Set<Long> loanIds = Arrays.stream(loanBills).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // Repayment bills are matched through their loans entry, with the entry's draw bill
        // aliased as loanbillid for grouping.
        DynamicObjectCollection repayBillColls = QueryServiceHelper.query("cfm_repaymentbill",
                 "loans.e_loanbill loanbillid,bizdate", new QFilter[]{new QFilter("loans.e_loanbill", "in", loanIds)});
        Map<Long, List<DynamicObject>> loanbillMap = repayBillColls.stream().collect(Collectors.groupingBy(obj -> obj.getLong("loanbillid"), Collectors.toList()));
        return loanbillMap;
    }

    private Map<Long, List<DynamicObject>> getGueestBillMap(DynamicObject[] loanBills) {
        if (EmptyUtil.isEmpty(loanBills)) {
            return new HashMap<>();
        }
        Set<Long> loanIds = Arrays.stream(loanBills).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // Only audited guarantee uses are read, and the rows are grouped by gsrcbillid so each
        // draw bill gets its own list.
        QFilter  filter = new QFilter("gsrcbillid", "in", loanIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection guaColls = QueryServiceHelper.query("gm_guaranteeuse", "id,gsrcbillid,gratio,gsrcbillbizamount,gcreditortype,gcreditor,return_entry.e_returnamount returnamount",  new QFilter[]{filter});
        return guaColls.stream().collect(Collectors.groupingBy(obj -> obj.getLong("gsrcbillid"), Collectors.toList()));
    }

}
