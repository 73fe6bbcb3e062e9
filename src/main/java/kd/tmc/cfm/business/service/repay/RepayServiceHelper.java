/*
 * Releases or restores credit-limit occupation when repayment bills are repaid or the repayment is
 * cancelled, and hands the result to CreditLimitServiceHelper in one batch call. Each entry point
 * splits the bills by datasource and loantype into loan bills (cfm_loanbill with their contracts)
 * and bond bills (cfm_loanbill_bond). It loads the referenced loans, bonds and contracts in bulk,
 * then builds one ReturnCreditLimitInfo per loan, contract or bond that actually holds credit.
 * Repay paths sort bills by confirmtime and decide whether each bill is the final repayment, which
 * is marked through the isLast flag. Audited cfm_credituse rows decide both whether a bill
 * occupied credit and which entity name is reported.
 */
package kd.tmc.cfm.business.service.repay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepayServiceHelper {
    /**
     * 查询贷款信息字段
     */
    private static final String SELECT_LOANBILL_FIELDS = String.join(",",
            "id",
            "creditlimit",
            "datasource",
            "loancontractbill",
            "banksyndicate_entry",
            "banksyndicate_entry.e_bankcreditlimit",
            "banksyndicate_entry.e_shareamount",
            "drawamount",
            "currency",
            "productfactory",
            "productfactory.isloancommit");
    /**
     * Bond fields read by returnCreditLimitFromBond; investor_entry columns give the per-investor
     * credit limit used to match buyback amounts.
     */
    private static final String SELECT_BOND_PROP =
            "id,billno,currency,notrepayamount,drawamount," +
                    "investor_entry.e_creditlimit,investor_entry.e_investamount,investor_entry.e_avalinvestamt";

    /**
     * 还款单还款-释放额度
     * 单据来源于融资属性：资金管理，融资中心，非债券
     */
    public static void returnCreditLimit(List<DynamicObject> repayBills) {
        // A null or empty list does nothing, so no batch call is made.
        if(EmptyUtil.isEmpty(repayBills)){
            return;
        }
        List<DynamicObject> repayBillBondList = new ArrayList<>(repayBills.size());
        List<DynamicObject> repayBillList = new ArrayList<>(repayBills.size());
        for(DynamicObject repayBill : repayBills){
            String dataSource = repayBill.getString("datasource");
            // The bond loantype is checked first, whatever the datasource; other bills go to the
            // loan route when they come from the four financing sources, and bills matching
            // neither are ignored.
            // 债券还款
            if(LoanTypeEnum.isBond(repayBill.getString("loantype"))){
                repayBillBondList.add(repayBill);
            }else {
                if(DataSourceEnum.isCfm(dataSource) || DataSourceEnum.isFl(dataSource) || DataSourceEnum.isInvest(dataSource)
                        || DataSourceEnum.isIfm(dataSource)){
                    repayBillList.add(repayBill);
                }
            }
        }

        // 单据来源于融资属性：资金管理，非债券
        if(!repayBillList.isEmpty()){
            returnCreditLimitFromCfm(repayBillList);
        }
        // 债券还款
        if(!repayBillBondList.isEmpty()){
            returnCreditLimitFromBond(repayBillBondList);
        }
    }

    public static void returnCreditLimit(DynamicObject repayBill) {
        returnCreditLimit(Collections.singletonList(repayBill));
    }

    /**
     * Releases credit for loan-based repayments: every loan and contract is loaded once, one param
     * list is built across all bills, then a single batchRreturnCreditLimit call is made.
     */
    public static void returnCreditLimitFromCfm(List<DynamicObject> repayBills) {
        Map<Long, Set<Long>> repayLoanBillIdMap = getRepayLoanBillIdMap(repayBills);
        Set<Long> loanBillIds = new HashSet<>(10);
        // Union of loan ids across all bills, so each loan is loaded once even when several repay
        // bills share it.
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        String loanSelectProps = String.join(",",
                "amount",
                "notrepayamount",
                "creditlimit",
                "datasource",
                "loancontractbill",
                "banksyndicate_entry",
                "banksyndicate_entry.e_bankcreditlimit",
                "banksyndicate_entry.e_shareamount",
                "banksyndicate_entry.e_bank",
                "drawamount",
                "currency",
                "productfactory",
                "productfactory.isloancommit");
        Map<Long, DynamicObject> loanBillMap =
                TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill", loanSelectProps, loanBillIds);

        // 判断贷款合同是否使用了额度
        Set<Long> contractIds = loanBillMap.values().stream()
                .filter(o -> o.getDynamicObject("loancontractbill") != null)
                .map(t -> t.getLong("loancontractbill.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> contractMap = getContractMap(contractIds);

        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(repayBills.size());
        // 循环生成回退额度参数
        repayBills = repayBills.stream().sorted(Comparator.comparing(o -> o.getDate("bizdate"))).
                sorted(Comparator.comparing(o -> o.getDate("confirmtime"))).collect(Collectors.toList());
        // 判断当前的还款单是否是最后一笔还款的单据
        Map<Long, Long> loanIdToRepayIdMap = new HashMap<>(repayBills.size());

        for (DynamicObject repayBill : repayBills) {
            // Always present, because the map was built from the same bill list.
            Set<Long> loanBillIdSet = repayLoanBillIdMap.get(repayBill.getLong("id"));
            // 判断当前的还款单是否是最后一笔还款的单据
            loanIdToRepayIdMap.putAll(loanBillIdSet.stream()
                    .collect(Collectors.toMap(d -> d, d -> repayBill.getLong("id"))));
            List<DynamicObject> loandBills = loanBillMap.values().stream()
                    .filter(d -> loanBillIdSet.contains(d.getLong("id")))
                    .collect(Collectors.toList());
            List<ReturnCreditLimitInfo> returnCreditLimit = getReturnCreditLimitParam(repayBill, loandBills, contractMap);
            paramList.addAll(returnCreditLimit);
        }
        if (paramList.size() > 0) {
            for (ReturnCreditLimitInfo returnCreditLimitInfo : paramList) {
                // A param keeps isLast only when its repay bill is the latest one for at least one
                // of its loans. Example: bills A then B both repay loan 9; the map holds 9→B, so
                // A's param is reset to not last even if it computed zero outstanding.
                if (returnCreditLimitInfo.isLast() && !loanIdToRepayIdMap.containsValue(returnCreditLimitInfo.getBizBillId())) {
                    returnCreditLimitInfo.setLast(false);
                }
            }
            CreditLimitServiceHelper.batchRreturnCreditLimit(paramList);

        }
    }

    public static void returnCreditLimitFromCfm(DynamicObject repayBill) {
        returnCreditLimitFromCfm(Collections.singletonList(repayBill));
    }

    /**
     * Builds release params for one repay bill over its loans. For each loan it chooses the credit
     * holder (the loan, its syndicate entries, or its contract), the amount or per-entry amounts
     * to release, and whether nothing remains outstanding.
     */
    private static List<ReturnCreditLimitInfo> getReturnCreditLimitParam(
            DynamicObject repayBill, List<DynamicObject> loandBills, Map<Long, DynamicObject> contractMap){
        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(loandBills.size());
        DynamicObjectCollection entrys = repayBill.getDynamicObjectCollection("loans");
        // Stays empty unless the bill is a banks loan, so for other loan types no syndicate entry
        // amounts are ever collected.
        Map<Long, BigDecimal> slBankAmountMap = new HashMap<>();

        // Collectors.toMap without a merge function throws on duplicate keys, so each loan may
        // appear only once in the bill's loans entry.
        Map<Long, BigDecimal> repayMap = entrys.stream().collect(Collectors.toMap(
                v -> v.getLong("e_loanbill.id"), v -> v.getBigDecimal("e_repayamount")));
        // Contract-currency converted amounts, used instead of e_repayamount when credit is
        // released on the contract.
        Map<Long, BigDecimal> repayConTractMap = entrys.stream().collect(Collectors.toMap(
                v -> v.getLong("e_loanbill.id"), v -> v.getBigDecimal("e_convertrepayamt")));
        // isinit is read only when the bill's entity type declares it; other bill types are
        // treated as not initial.
        boolean initRepay = repayBill.getDataEntityType().getProperties().containsKey("isinit") && repayBill.getBoolean("isinit");

        Map<Long, BigDecimal> repayAmountMap = new HashMap<>(loandBills.size());
        // For initial repayments the outstanding amount is recomputed from all recorded repayments
        // rather than taken from notrepayamount.
        if(initRepay){
            Set<Long> loanBillIds = loandBills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            repayAmountMap = getRepayAmount(loanBillIds);
        }

        // 循环处理贷款单
        for(DynamicObject loandBill :loandBills) {

            // Per-bank repaid amounts for this loan from slentryentity, keyed by bank id; rows
            // without a loan or amount are skipped and a repeated bank keeps the later row's
            // amount (e.g. 100 then 50 gives 50).
            if (LoanTypeEnum.isBanksLoan(repayBill.getString("loantype"))) {
                DynamicObjectCollection slBankEntry = repayBill.getDynamicObjectCollection("slentryentity");
                slBankAmountMap = slBankEntry.stream()
                        .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno")) &&
                                (o.getDynamicObject("s_loanbillno")).getLong("id")== loandBill.getLong("id") && EmptyUtil.isNoEmpty(o.getBigDecimal("s_repayamount")))
                        .collect(Collectors.toMap(o -> o.getDynamicObject("s_bank").getLong("id"),
                                o -> o.getBigDecimal("s_repayamount"), (v1, v2) -> v2));
            }

            long creditUseSourceBillId = loandBill.getLong("id");
            // Defaults point at the loan itself; the contract branch below may replace id, entity
            // name, outstanding amount and return amount.
            BigDecimal returnAmt = repayMap.get(creditUseSourceBillId);
            String entityName = getLoanEntityName(loandBill.getString("datasource"));

            BigDecimal notRepayAmount = loandBill.getBigDecimal("notrepayamount");
            Map<Long, BigDecimal> entryReturnAmtMap = null;
            DynamicObjectCollection bankSyndicateEntry = loandBill.getDynamicObjectCollection("banksyndicate_entry");
            // Syndicate entries of the loan that occupy their own credit limit.
            List<DynamicObject> loanbillCreditLimitEntry = bankSyndicateEntry.stream()
                    .filter(o -> o.getDynamicObject("e_bankcreditlimit") != null)
                    .collect(Collectors.toList());
            // 判断是否需要更新合同
            boolean isContractCreditLimit = false;
            // && binds tighter than ||: the contract is examined when the loan has neither a
            // creditlimit nor entry credit, or when no audited credit-use bill exists for the
            // loan.
            if (EmptyUtil.isEmpty(loandBill.get("creditlimit")) && EmptyUtil.isEmpty(loanbillCreditLimitEntry) || !isCreditUse(loandBill.getLong("id"), null)) {
                // 贷款信息获取合同
                 DynamicObject loandContract = loandBill.getDynamicObject("loancontractbill");
                 if (EmptyUtil.isNoEmpty(loandContract)) {
                     DynamicObject contract = contractMap.get(loandContract.getLong("id"));
                     // contractMap holds the contracts of every loan that has one, so the
                     // contract is in the map here.
                     DynamicObject creditLimit = contract.getDynamicObject("creditlimit");
                     bankSyndicateEntry = contract.getDynamicObjectCollection("banksyndicate_entry");
                     List<DynamicObject> entryCredList = bankSyndicateEntry.stream()
                             .filter(o -> o.getDynamicObject("e_creditlimit") != null)
                             .collect(Collectors.toList());
                     if (EmptyUtil.isNoEmpty(entryCredList) || EmptyUtil.isNoEmpty(creditLimit)) {
                         isContractCreditLimit = true;
                         // 判断额度是否为自动循环。额度自动循环的合同，合同不生成合同额度使用单。
                         // 是否同步支用，同步支用的合同，需要判断是否使用了合同额度。生成了合同额度使用单的，需要更新合同
                         if(contract.getBoolean("iscycleloan") || ( contract.getBoolean("issyncdraw") && !isCreditUse(contract.getLong("id"), null))){
                             continue;
                         }
                     }
                     // Remaining contract exposure is undrawn plus unrepaid; e.g. 300 unrepaid and
                     // 0 undrawn gives 300, while 0 and 0 makes this the last release.
                     notRepayAmount = contract.getBigDecimal("notrepayamount")
                             .add(contract.getBigDecimal("notdrawamount"));
                     entityName = getConEntityName(loandBill.getString("datasource"));
                     creditUseSourceBillId = loandContract.getLong("id");
                     // 使用合同折算还款金额
                     returnAmt = repayConTractMap.get(loandBill.getLong("id"));
                     // Example: contract amount 1000, recorded repayments 400 and 600 sum to 1000,
                     // so notRepayAmount becomes 0 and the release is marked last.
                     if(initRepay){
                         BigDecimal repayEdAmount = repayAmountMap.getOrDefault(loandBill.getLong("id"),BigDecimal.ZERO) ;
                         notRepayAmount = contract.getBigDecimal("amount").subtract(repayEdAmount);
                     }

                     // 如果合同有银团额度，需要更新合同下的银团额度
                     if (EmptyUtil.isNoEmpty(entryCredList)) {
                         entryReturnAmtMap = new HashMap<>(entryCredList.size());

                         for (DynamicObject entryCred : entryCredList) {
                             BigDecimal shareAmount = entryCred.getBigDecimal("e_shareamount");
                             if (EmptyUtil.isEmpty(shareAmount)) {
                                 continue;
                             }
                             DynamicObject bank = entryCred.getDynamicObject("e_bank");
                             if (!EmptyUtil.isEmpty(bank) && slBankAmountMap.containsKey(bank.getLong("id")) && !EmptyUtil.isEmpty(bank.getLong("id"))) {
                                 entryReturnAmtMap.put(entryCred.getLong("id"), slBankAmountMap.get(bank.getLong("id")));
                             }
                         }
                     }
                 }
             }
             // 合同未占用额度且贷款有银团额度时，使用贷款的额度
             if (!isContractCreditLimit && EmptyUtil.isNoEmpty(loanbillCreditLimitEntry)) {
                 entryReturnAmtMap = new HashMap<>(loanbillCreditLimitEntry.size());
                 creditUseSourceBillId = loandBill.getLong("id");
                 entityName = getLoanEntityName(loandBill.getString("datasource"));
                 notRepayAmount = loandBill.getBigDecimal("notrepayamount");
                 returnAmt = repayMap.get(creditUseSourceBillId);

                 for (DynamicObject entryCred : loanbillCreditLimitEntry) {
                     BigDecimal shareAmount = entryCred.getBigDecimal("e_shareamount");
                     if (EmptyUtil.isEmpty(shareAmount)) {
                         continue;
                     }
                     DynamicObject bank = entryCred.getDynamicObject("e_bank");
                     if (!EmptyUtil.isEmpty(bank) && slBankAmountMap.containsKey(bank.getLong("id")) && !EmptyUtil.isEmpty(bank.getLong("id"))) {
                         entryReturnAmtMap.put(entryCred.getLong("id"), slBankAmountMap.get(bank.getLong("id")));
                     }
                 }
             }
            // 贷款和合同都没有额度，不生成释放额度参数
            if (!EmptyUtil.isNoEmpty(loandBill.get("creditlimit")) && !EmptyUtil.isNoEmpty(loanbillCreditLimitEntry) && !isContractCreditLimit) {
                 continue;
             }

            // 构建释放额度参数
            ReturnCreditLimitInfo returnInfo =getReturnInfo(repayBill);
            // 如果合同有银团额度，需要更新合同下的银团额度，没有的话只需要更新合同金额
            if (entryReturnAmtMap != null) {
                returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
            }else {
                returnInfo.setReturnAmt(returnAmt);
            }
            returnInfo.setId(creditUseSourceBillId);
            returnInfo.setEntityName(entityName);
            // Zero outstanding marks the final release; the caller may still clear this flag by
            // comparing repay bill order.
            returnInfo.setLast(notRepayAmount.compareTo(BigDecimal.ZERO) == 0);
            returnInfo.setReturnBillId(creditUseSourceBillId);
            returnInfo.setBizBillId(repayBill.getLong("id"));
            paramList.add(returnInfo);
        }

        if(paramList.isEmpty()){
            return paramList;
        }
        // Replaces entity names with the source type recorded on active credit-use bills, when one
        // exists.
        updateEntiryName(paramList);
        return paramList ;
    }

    /**
     * 债券还款-释放额度
     */
    public static void returnCreditLimitFromBond(List<DynamicObject> repayBills) {
        Map<Long, Set<Long>> repayLoanBillIdMap = getRepayLoanBillIdMap(repayBills);
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        Map<Long, DynamicObject> loanBillMap =
                TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill_bond", SELECT_BOND_PROP, loanBillIds);

        // 释放额度参数
        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(10);
        // 循环生成回退额度参数
        repayBills = repayBills.stream().sorted(Comparator.comparing(o -> o.getDate("bizdate"))).
                sorted(Comparator.comparing(o -> o.getDate("confirmtime"))).collect(Collectors.toList());
        // 判断当前的还款单是否是最后一笔还款的单据
        Map<Long, Long> loanIdToRepayIdMap = new HashMap<>(repayBills.size());

        for (DynamicObject repayBill : repayBills) {
            long repayBillId = repayBill.getLong("id");
            Set<Long> loanBillIdSet = repayLoanBillIdMap.get(repayBillId);
            // 判断当前的还款单是否是最后一笔还款的单据
            loanIdToRepayIdMap.putAll(loanBillIdSet.stream()
                    .collect(Collectors.toMap(d -> d, d -> repayBill.getLong("id"))));
            List<DynamicObject> bondBills = loanBillMap.values().stream()
                    .filter(d -> loanBillIdSet.contains(d.getLong("id")))
                    .collect(Collectors.toList());
            List<ReturnCreditLimitInfo> returnCreditLimitParamForBond =
                    getReturnCreditLimitParamForBond(repayBill, bondBills);
            // getReturnCreditLimitParamForBond returns null when the bill has no buyback amounts,
            // hence this check.
            if(EmptyUtil.isNoEmpty(returnCreditLimitParamForBond)){
                paramList.addAll(returnCreditLimitParamForBond);
            }
        }
        if(EmptyUtil.isNoEmpty(paramList)){
            for (ReturnCreditLimitInfo returnCreditLimitInfo : paramList) {
                if (returnCreditLimitInfo.isLast() && !loanIdToRepayIdMap.containsValue(returnCreditLimitInfo.getBizBillId())) {
                    returnCreditLimitInfo.setLast(false);
                }
            }
            CreditLimitServiceHelper.batchRreturnCreditLimit(paramList);
        }
    }

    public static void returnCreditLimitFromBond(DynamicObject repayBill) {
        returnCreditLimitFromBond(Collections.singletonList(repayBill));
    }

    /**
     * Builds one param per bond whose investor entries both occupy credit and received a buyback
     * amount on this repay bill.
     */
    private static List<ReturnCreditLimitInfo> getReturnCreditLimitParamForBond(
            DynamicObject repayBill, List<DynamicObject> bondBills){
        DynamicObjectCollection repayInvestrEntrys = repayBill.getDynamicObjectCollection("buyback_entry");
        // 构建还款金额
        Map<String, BigDecimal> repayEntryReturnAmtMap = new HashMap<>(repayInvestrEntrys.size());
        // Buyback amounts are keyed by bond id and investor entry id joined with an underscore,
        // e.g. bond 101 entry 7 gives "101_7"; rows without an amount are dropped.
        for(DynamicObject investEntry : repayInvestrEntrys){
            long bondId = investEntry.getLong("e_bondbillno.id");
            long entryId = investEntry.getLong("e_investentryid");
            BigDecimal buybackAmt = investEntry.getBigDecimal("e_buybackamt");
            if(EmptyUtil.isNoEmpty(buybackAmt)){
                repayEntryReturnAmtMap.put(bondId+"_"+entryId, buybackAmt);
            }
        }
        // Returns null, not an empty list, when nothing was bought back.
        if(EmptyUtil.isEmpty(repayEntryReturnAmtMap)){
            return null;
        }

        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(bondBills.size());

        boolean initRepay = repayBill.getDataEntityType().getProperties().containsKey("isinit")
                && repayBill.getBoolean("isinit");
        Set<Long> bondBillIds = bondBills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        Map<Long, BigDecimal> repayAmountMap = new HashMap<>();
        if(initRepay){
            repayAmountMap = getRepayAmount(bondBillIds);
        }

        for(DynamicObject bondBill :bondBills){
            DynamicObjectCollection investEntries = bondBill.getDynamicObjectCollection("investor_entry");

            Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>(investEntries.size());
            for (DynamicObject investEntry : investEntries) {
                // The same composite key is rebuilt from the bond id and the investor entry's own
                // id to find its buyback amount.
                BigDecimal returnAmt = repayEntryReturnAmtMap.get(bondBill.getLong("id")
                        + "_" + investEntry.getLong("id"));
                long eCreditlimit = investEntry.getLong("e_creditlimit.id");
                // 有还款金额且分录占用了额度
                if(EmptyUtil.isNoEmpty(returnAmt) && EmptyUtil.isNoEmpty(eCreditlimit)){
                    entryReturnAmtMap.put(investEntry.getLong("id"), returnAmt);
                }
            }

            // Bonds with no credit-holding entry repaid here get no param.
            if(EmptyUtil.isEmpty(entryReturnAmtMap)){
                continue;
            }
            ReturnCreditLimitInfo returnInfo =getReturnInfo( repayBill);
            returnInfo.setId(bondBill.getLong("id"));
            // The entity name comes from the loaded bond's type; updateEntiryName is not applied
            // on this path.
            returnInfo.setEntityName(bondBill.getDataEntityType().getName());
            BigDecimal notRepayAmt = bondBill.getBigDecimal("notrepayamount");
            // Initial repayment: outstanding is drawamount minus all recorded repayments, e.g. 500
            // drawn and 500 repaid gives 0, so this is the last release.
            if(initRepay){
                BigDecimal repayEdAmount = repayAmountMap.getOrDefault(bondBill.getLong("id"),BigDecimal.ZERO) ;
                notRepayAmt = bondBill.getBigDecimal("drawamount").subtract(repayEdAmount);
            }
            boolean isLast = notRepayAmt.compareTo(BigDecimal.ZERO) == 0;
            returnInfo.setLast(isLast);
            returnInfo.setReturnBillId(bondBill.getLong("id"));
            returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
            paramList.add(returnInfo);
        }
        return paramList ;
    }

    // 构建返还额度参数信息
    public static ReturnCreditLimitInfo getReturnInfo(DynamicObject bill) {
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        param.setPreOccupy(false);
        param.setPreEntityName(bill.getDynamicObjectType().getName());
        param.setBizBillId(bill.getLong("id"));
        param.setReturnTime(bill.getDate("bizdate"));
        return param;
    }

    /**
     * Loads contracts by id for the loan paths; an empty id set avoids any query and yields an
     * empty map.
     */
    private static Map<Long, DynamicObject> getContractMap(Set<Long> contractIds) {
        if (EmptyUtil.isEmpty(contractIds)) {
            return Collections.emptyMap();
        }
        String selectProps = String.join(",",
                "creditlimit",
                "notrepayamount",
                "notdrawamount",
                "e_bank",
                "e_shareamount",
                "amount",
                "e_creditlimit",
                "iscycleloan",
                "issyncdraw");
        return TmcDataServiceHelper.loadDataAndMapById("cfm_loancontractbill", selectProps, contractIds);
    }

    /**
     * 取消还款-更新额度
     */
    public static void batchCancelReturnCreditLimit(List<DynamicObject> repayBills) {
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }
        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(repayBills.size());
        List<DynamicObject> bondRepayBillList = new ArrayList<>(10);
        List<DynamicObject> repayBillList = new ArrayList<>(10);
        for (DynamicObject repayBill : repayBills) {
            String dataSource = repayBill.getString("datasource");
            String loanType = repayBill.getString("loantype");
            // Unlike returnCreditLimit, loantype is tested first here, so a bond bill is treated
            // as bond whatever its datasource.
            if(LoanTypeEnum.isBond(loanType)){
                bondRepayBillList.add(repayBill);
            }else {
                if (DataSourceEnum.isCfm(dataSource) || DataSourceEnum.isFl(dataSource)
                        || DataSourceEnum.isInvest(dataSource) || DataSourceEnum.isIfm(dataSource)) {
                    repayBillList.add(repayBill);
                }
            }
        }
        // 生成取消返还额度参数-债券
        buildCreditParamBond(bondRepayBillList,paramList);

        // 生成取消返还额度参数-贷款
        buildCreditParamCfm(repayBillList,paramList);

        // 调用框架接口返还额度
        if (!paramList.isEmpty()) {
            CreditLimitServiceHelper.batchCancelReturnCreditLimit(paramList);
        }
    }

    public static void batchCancelReturnCreditLimit(DynamicObject repayBill) {
        batchCancelReturnCreditLimit(Collections.singletonList(repayBill));
    }

    // 生成返还额度参数-债券
    private static void buildCreditParamBond(List<DynamicObject> repayBills,List<ReturnCreditLimitInfo> paramList) {
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }
        Map<Long, Set<Long>> repayLoanBillIdMap = getRepayLoanBillIdMap(repayBills);
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        // Only bonds with at least one investor entry above zero credit limit id are returned.
        QFilter qFilter = new QFilter("id", "in",loanBillIds).and("investor_entry.e_creditlimit",">",0L);
        DynamicObjectCollection bondBillColls = QueryServiceHelper.query("cfm_loanbill_bond",
                "id,billno,investor_entry.e_creditlimit", qFilter.toArray());
        if(bondBillColls.isEmpty()){
            return;
        }
        for (DynamicObject repayBill : repayBills) {
            long repayBillId = repayBill.getLong("id");
            Set<Long> loanBillIdSet = repayLoanBillIdMap.get(repayBillId);

            // Rows are matched per bond id, so a bond returned as several rows yields one param
            // per row.
            List<DynamicObject> bondBills = bondBillColls.stream()
                    .filter(d -> loanBillIdSet.contains(d.getLong("id")))
                    .collect(Collectors.toList());
            for (DynamicObject bondBill : bondBills) {
                long loanBillId = bondBill.getLong("id");
                // 构建参数
                ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
                param.setId(loanBillId);
                param.setEntityName("cfm_loanbill_bond");
                param.setPreOccupy(false);
                param.setReturnBillId(loanBillId);
                param.setBizBillId(repayBillId);
                paramList.add(param);
            }
        }
    }

    /**
     * 获取还款单的贷款单的id map(key:还款单Id，value：贷款单Id集合)
     */
    public static Map<Long, Set<Long>> getRepayLoanBillIdMap(List<DynamicObject> repayBills) {
        // Every bill gets an entry, even one whose loans entry is empty, so callers can look up
        // any bill id without a null result.
        Map<Long, Set<Long>> repayLoanBillIdMap = new HashMap<>(10);
        for (DynamicObject repayBill : repayBills) {
            Set<Long> loanBillIdSet = repayBill.getDynamicObjectCollection("loans").stream()
                    .map(o -> o.getLong("e_loanbill.id")).collect(Collectors.toSet());
            repayLoanBillIdMap.put(repayBill.getLong("id"), loanBillIdSet);
        }
        return repayLoanBillIdMap;
    }


    /**
     * Like getRepayLoanBillIdMap but keeps only loans flagged e_ispayinst, and omits bills with no
     * such loan.
     */
    public static Map<Long, Set<Long>> getIsPayIntRepayLoanBillIdMap(List<DynamicObject> repayBills) {
        Map<Long, Set<Long>> repayLoanBillIdMap = new HashMap<>(10);
        for (DynamicObject repayBill : repayBills) {
            Set<Long> loanIds = repayBill.getDynamicObjectCollection("loans").stream()
                    .filter(d -> d.getBoolean("e_ispayinst")).map(d -> d.getLong("e_loanbill.id"))
                    .collect(Collectors.toSet());
            if(EmptyUtil.isNoEmpty(loanIds)){
                repayLoanBillIdMap.put(repayBill.getLong("id"), loanIds);
            }
        }
        return repayLoanBillIdMap;
    }

    /**
     * 生成取消返还额度参数-贷款
     */
    private static void buildCreditParamCfm(List<DynamicObject> repayBills,List<ReturnCreditLimitInfo> paramList) {
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }
        Map<Long, Set<Long>> repayLoanBillIdMap = getRepayLoanBillIdMap(repayBills);
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill", SELECT_LOANBILL_FIELDS,
                new QFilter("id", "in", loanBillIds).toArray());

        // Same selection as the repay path: contracts are loaded for every loan that has
        // one.
        Set<Long> contractIds = Arrays.stream(loanBills)
                .filter(o -> o.getDynamicObject("loancontractbill") != null)
                .map(t -> t.getLong("loancontractbill.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> contractMap = getContractMap(contractIds);

        for (DynamicObject repayBill : repayBills) {
            long repayBillId = repayBill.getLong("id");

            Set<Long> loanBillIdSet = repayLoanBillIdMap.get(repayBillId);
            List<DynamicObject> loanBillList = Arrays.stream(loanBills)
                    .filter(d -> loanBillIdSet.contains(d.getLong("id")))
                    .collect(Collectors.toList());
            buildCreditParamCfm(paramList, repayBillId, loanBillList, contractMap);
        }
    }

    /**
     * Decides per loan whether credit was released on the loan or on its contract and appends a
     * cancel param for it; id and entityName are always assigned before being used.
     */
    private static void buildCreditParamCfm(List<ReturnCreditLimitInfo> paramList, long repayBillId,
                                            List<DynamicObject> LoanBills, Map<Long, DynamicObject> contractMap) {
        Long id = null;
        String entityName = null;

        for (DynamicObject loanBill : LoanBills) {
            DynamicObjectCollection bankSyndicateEntry = loanBill.getDynamicObjectCollection("banksyndicate_entry");
            List<DynamicObject> entryCredList = bankSyndicateEntry.stream()
                    .filter(o -> o.getDynamicObject("e_bankcreditlimit") != null)
                    .collect(Collectors.toList());
            boolean isReturn = false;
            // Same precedence as the repay path: the contract is used when the loan has no credit
            // of its own, or when the loan has no audited credit-use bill.
            if (!EmptyUtil.isNoEmpty(loanBill.get("creditlimit")) && !EmptyUtil.isNoEmpty(entryCredList) ||  !isCreditUse(loanBill.getLong("id"), null)) {
                DynamicObject contractBill = loanBill.getDynamicObject("loancontractbill");
                // A loan without a contract is skipped, since there is nothing else to restore.
                if (EmptyUtil.isEmpty(contractBill)) {
                    continue;
                }
                long loanContractId = contractBill.getLong("id");
                DynamicObject contract = contractMap.get(loanContractId);
                // Contract creditlimit alone is enough; syndicate entry credit on the contract
                // counts only with an audited credit-use bill on the contract.
                if (EmptyUtil.isNoEmpty(contract.getDynamicObject("creditlimit"))) {
                    isReturn = true;
                } else {
                    bankSyndicateEntry = contract.getDynamicObjectCollection("banksyndicate_entry");
                    entryCredList      = bankSyndicateEntry.stream()
                            .filter(o -> o.getDynamicObject("e_creditlimit") != null).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(entryCredList) && isCreditUse(contract.getLong("id"), null)) {
                        isReturn = true;
                    }
                }
                entityName = getConEntityName(loanBill.getString("datasource"));
                id  =  contract.getLong("id");
            }else {
                // Loan with its own credit in use: restore on the loan itself.
                isReturn = true;
                entityName = getLoanEntityName(loanBill.getString("datasource"));
                id  =  loanBill.getLong("id");
            }
            if (isReturn) {
                // 构建释放额度参数
                ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
                param.setId(id);
                param.setEntityName(entityName);
                param.setPreOccupy(false);
                param.setReturnBillId(id);
                param.setBizBillId(repayBillId);
                paramList.add(param);
            }
        }
        // Runs once per repay bill over the whole shared list, so earlier params, bond ones
        // included, are renamed again each time.
        updateEntiryName(paramList);
    }
    /**
     * Looks up audited cfm_credituse rows not released for the params' ids and, where found,
     * overwrites each param's entity name with the row's sourcetype; duplicate source ids keep the
     * last row returned.
     */
    private static void updateEntiryName(List<ReturnCreditLimitInfo> paramList) {
        if(paramList.isEmpty()){
            return;
        }
        Set<Long> bizIds = paramList.stream().map(o -> o.getId()).collect(Collectors.toSet());
        DynamicObjectCollection creditUseBills = QueryServiceHelper.query("cfm_credituse", "sourcetype,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", bizIds).and("billstatus", "=",
                        BillStatusEnum.AUDIT.getValue()).and("isrelease","=","0")});
        Map<Long, String> billTypeMap =
                creditUseBills.stream().collect(Collectors.toMap(o -> o.getLong("sourcebillid"),
                        v -> v.getString("sourcetype"), (v1, v2) -> v2));
        for (ReturnCreditLimitInfo info : paramList){
            String entityName = billTypeMap.get(info.getId());
            if(EmptyUtil.isNoEmpty(entityName)){
                info.setEntityName(entityName);
            }
        }
    }

    /**
     * 根据来源，获取贷款单的实体
     */
    private static  String getLoanEntityName(String dataSource) {
        // Maps a datasource to its loan entity; any source not listed, FL included, yields null.
        Map<String, String> entityMap = new HashMap<>();
        entityMap.put(DataSourceEnum.CFM.getValue(), "cfm_loanbill");
        entityMap.put(DataSourceEnum.INVEST.getValue(), "cim_invest_loanbill");
        entityMap.put(DataSourceEnum.IFM.getValue(), "ifm_loanbill");
        return entityMap.get(dataSource);
    }

    /**
     * 根据来源，获取合同的实体
     */
    private static String getConEntityName(String dataSource) {
        // Maps a datasource to its contract entity, covering FL as well as the loan sources.
        Map<String, String> entityMap = new HashMap<>();
        entityMap.put(DataSourceEnum.CFM.getValue(), "cfm_loancontractbill");
        entityMap.put(DataSourceEnum.INVEST.getValue(), "cim_invest_contract");
        entityMap.put(DataSourceEnum.IFM.getValue(), "ifm_loancontractbill");
        entityMap.put(DataSourceEnum.FL.getValue(), "fl_leasecontractbill");
        return entityMap.get(dataSource);
    }

    /**
     * True when an audited cfm_credituse bill exists for the source bill; entryIds narrows the
     * check to those entries, but every call here passes null.
     */
    private static boolean isCreditUse(long billid, Set<Long> entryIds){
        QFilter filter = new QFilter("sourcebillid", "=", billid).and("billstatus", "=", BillStatusEnum.AUDIT
                .getValue());
        if(EmptyUtil.isNoEmpty(entryIds)){
            filter.and("sourcebillentryid","in",entryIds);
        }
        return QueryServiceHelper.exists("cfm_credituse", new QFilter[]{filter});
    }

    /**
     * Sums every recorded repayment amount per loan across cfm_repaymentbill rows, filtered only
     * by loan id; e.g. rows 400 and 600 for loan 9 give 9→1000.
     */
    private static Map<Long, BigDecimal> getRepayAmount(Set<Long> bondBillIds) {
        if(EmptyUtil.isEmpty(bondBillIds)){
            return new HashMap<>();
        }
        DynamicObjectCollection repayBills = QueryServiceHelper.query("cfm_repaymentbill",
                "loans.e_loanbill loanbillid,loans.e_repayamount repayamount",
                new QFilter[]{new QFilter("loans.e_loanbill", "in", bondBillIds)});
        return repayBills.stream().collect(Collectors.toMap(o -> o.getLong("loanbillid"),
                o -> o.getBigDecimal("repayamount"), BigDecimal::add));
    }
}
