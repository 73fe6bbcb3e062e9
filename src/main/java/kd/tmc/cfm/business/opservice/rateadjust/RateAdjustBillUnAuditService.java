/*
 * Reverses a rate-adjustment bill on unaudit by putting the pre-adjustment values back onto the
 * loan contracts and draw bills it changed, then refreshing repayment plans. process sorts the
 * bills into three id-keyed maps plus a map for contract-only bills with no entries. Contract-only
 * bills are restored through reverseWriteBackContractWithoutDraw and saved first. Flagged draw
 * bills are then loaded, with their contracts when the element is ADJUSTCONTRACT, and
 * reWriteBackContractLoanBillOp restores each pair via the fixed and float helpers and drops this
 * bill's rate-history rows. Contracts are saved before draw bills, and beforeCommit requests a
 * REPAYPLAN write-back for the flagged draw bills.
 */
package kd.tmc.cfm.business.opservice.rateadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.CfmRateAdjustWriteBackHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: RateAdjustBillUnAuditService-调息反审核反写
 */
public class RateAdjustBillUnAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // beforeinteresttype is requested here so the reversal can restore the interest type a
        // contract or draw bill had before an adjust-to-float change.
        List<String> sic = new ArrayList(10);
        sic.add("adjustele");
        sic.add("afterrefrate");
        sic.add("afterrateadjustkey");
        sic.add("afterrateadjustval");
        sic.add("afterratesign");
        sic.add("afterinterestrate");
        sic.add("afterratefloatpoint");
        sic.add("adjusteffectdate");
        sic.add("loancontractbill");
        sic.add("ratefloatpoint");
        sic.add("ratesign");
        sic.add("refrate");
        sic.add("interestrate");
        sic.add("rateadjustkey");
        sic.add("rateadjustval");
        sic.add("isadjusttofloat");
        sic.add("rateadjuststyle");
        sic.add("rateadjustdate");
        sic.add("beforeinteresttype");
        sic.add("settleintmode");
        sic.add("interestsettledplan");
        sic.add("rateresetdays");
        sic.add("issofrrate");
        sic.add("floorrate");
        sic.add("afterfloorrate");
        sic.add("datasource");
        sic.add("entry");
        sic.add("entry.afterlloanrate");
        sic.add("entry.afterlratesign");
        sic.add("entry.lratefloatpoint");
        sic.add("entry.afterlratefloatpoint");
        sic.add("entry.ldrawbill");
        sic.add("entry.lisadjust");
        sic.add("entry.lratesign");
        sic.add("entry.lloanrate");
        sic.add("entry.lsettleintmode");
        sic.add("entry.linterestsettledplan");
        sic.add("entry.lrateadjustdate");
        sic.add("entry.lissofrrate");
        sic.add("entry.lrefrate");
        sic.add("entry.afterlrefrate");
        sic.add("entry.lrateadjustkey");
        sic.add("entry.lrateadjustval");
        sic.add("entry.afterlrateadjustkey");
        sic.add("entry.afterlrateadjustval");
        sic.add("entry.lfloorrate");
        sic.add("entry.afterlfloorrate");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The first three maps are keyed by draw bill id. Only draw bills in loanIdEntryMap are
        // loaded and reversed, and loanIdHeadMap gives each one its adjustment header.
        Map<Long, DynamicObject> loanIdEntryMap = new HashMap<>(16);
        Map<Long, DynamicObject> loanIdHeadMap = new HashMap<>(16);
        Map<Long, Long> loanIdContractIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> noDrawContractHeadMap = new HashMap<>(16);

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
            //没有借款变更单的处理
            if (EmptyUtil.isEmpty(entrys) || entrys.isEmpty()) {
                if (AdjustEleEnum.ADJUSTCONTRACT.getValue().equals(dataEntity.getString("adjustele"))) {
                    Long contractId = dataEntity.getDynamicObject("loancontractbill").getLong("id");
                    // If two such bills target the same contract, the later bill overwrites the
                    // earlier one in the map, and only the later one is reversed.
                    noDrawContractHeadMap.put(contractId, dataEntity);
                }
                continue;
            }
            for (DynamicObject entry : entrys) {
                // Only rows flagged lisadjust decide which draw bills are loaded and restored.
                if (entry.getBoolean("lisadjust")) {
                    loanIdHeadMap.put(entry.getDynamicObject("ldrawbill").getLong("id"), dataEntity);
                    loanIdEntryMap.put(entry.getDynamicObject("ldrawbill").getLong("id"), entry);
                }
                // The contract link is recorded for every row of a contract-level bill, flagged or
                // not. A contract reached only through unflagged rows is still loaded and saved,
                // but no field on it is changed.
                if (AdjustEleEnum.ADJUSTCONTRACT.getValue().equals(dataEntity.getString("adjustele"))) {
                    loanIdContractIdMap.put(entry.getDynamicObject("ldrawbill").getLong("id"), dataEntity.getDynamicObject("loancontractbill").getLong("id"));
                }
            }
        }

        if (EmptyUtil.isNoEmpty(noDrawContractHeadMap)) {
            // Every entry-less contract is loaded in one call, restored in memory, and saved as a
            // batch before any draw bill is touched.
            DynamicObject[] contractBills = TmcDataServiceHelper.load(noDrawContractHeadMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("cfm_loancontractbill"));
            for (DynamicObject contractBill : contractBills) {
                Long contractId = (Long) contractBill.getPkValue();
                DynamicObject adjustHeadInfo = noDrawContractHeadMap.get(contractId);
                reverseWriteBackContractWithoutDraw(adjustHeadInfo, contractBill);
            }
            SaveServiceHelper.save(contractBills);
        }
        // With no flagged rows, the work ends here, after any contract-only reversal has been
        // saved.
        if (EmptyUtil.isEmpty(loanIdEntryMap)) {
            return;
        }
        DynamicObject[] drawBills = TmcDataServiceHelper.load(loanIdEntryMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("cfm_loanbill"));
        if (EmptyUtil.isNoEmpty(loanIdContractIdMap)) {
            // Contracts are loaded once and matched to draw bill ids by primary key. Several draw
            // bills under one contract share the same loaded object, so their changes accumulate
            // on it before the single save.
            DynamicObject[] contractBills = TmcDataServiceHelper.load(loanIdContractIdMap.values().toArray(), EntityMetadataCache.getDataEntityType("cfm_loancontractbill"));
            Map<Long, DynamicObject> loanIdContractMap = new HashMap<>(16);
            for (Map.Entry<Long, Long> entry : loanIdContractIdMap.entrySet()) {
                Long loanId = entry.getKey();
                Long contractId = entry.getValue();
                for (DynamicObject contractBill : contractBills) {
                    if (contractBill.getPkValue().equals(contractId)) {
                        loanIdContractMap.put(loanId, contractBill);
                    }
                }
            }
            reWriteBackContractLoanBillOp(loanIdHeadMap, loanIdEntryMap, loanIdContractMap, drawBills);
            SaveServiceHelper.save(loanIdContractMap.values().toArray(new DynamicObject[0]));
        } else {
            // An empty map makes the contract lookup return null for every draw bill, so the
            // contract-side steps either skip or are never reached.
            reWriteBackContractLoanBillOp(loanIdHeadMap, loanIdEntryMap, new HashMap<>(), drawBills);
        }
        // Draw bills are saved after any contracts, so both sides of the reversal are persisted in
        // the same operation.
        SaveServiceHelper.save(drawBills);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);

        // Collects the same flagged draw bill ids as process and requests a REPAYPLAN refresh,
        // passing the ids and type directly rather than through LoanWriteParam.
        List<Long> loanIds = Arrays.stream(dataEntities)
                .map(o -> o.getDynamicObjectCollection("entry"))
                .flatMap(Collection::stream)
                .filter(o -> o.getBoolean("lisadjust"))
                .map(o -> o.getDynamicObject("ldrawbill").getLong("id"))
                .collect(Collectors.toList());

        if (EmptyUtil.isNoEmpty(loanIds)) {
            LoanWriteBackHelper.writeBack(loanIds, LoanWBTypeEnum.REPAYPLAN);
        }
    }

    /**
     * 反写借款单
     *
     * @param loanIdHeadMap
     * @param loanIdEntryMap
     * @param loanIdContractMap
     * @param drawBills
     */
    private void reWriteBackContractLoanBillOp(Map<Long, DynamicObject> loanIdHeadMap, Map<Long, DynamicObject> loanIdEntryMap,
                                               Map<Long, DynamicObject> loanIdContractMap, DynamicObject[] drawBills) {
        // Every loaded draw bill came from loanIdEntryMap's keys, so its header and entry lookups
        // find the values put there in process.
        for (DynamicObject drawBill : drawBills) {
            Long loanId = drawBill.getLong("id");
            DynamicObject adjustHeadInfo = loanIdHeadMap.get(loanId);
            DynamicObject adjustEntryInfo = loanIdEntryMap.get(loanId);
            DynamicObject loanContractBill = adjustHeadInfo.getDynamicObject("loancontractbill");
            boolean isAdjustToFloat = adjustHeadInfo.getBoolean("isadjusttofloat");
            // The interest type is read from the contract referenced on the adjustment header, not
            // from the separately loaded contract. Bond loans have it recomputed by the helper
            // before the branch is chosen.
            String interestType = loanContractBill.getString("interesttype");
            if (LoanTypeEnum.isBond(drawBill.getString("loantype"))) {//债券借款重新计算利率类型
                interestType = CfmRateAdjustWriteBackHelper.reCalInterestType(loanContractBill, interestType);
            }
            DynamicObject contractBill = loanIdContractMap.get(loanId);
            //调整要素
            if (AdjustEleEnum.ADJUSTCONTRACT.getValue().equals(adjustHeadInfo.getString("adjustele"))) {
                // For fixed or agreed rates, the contract's interestrate is reset to the
                // pre-adjustment value only when the adjustment changed it and a contract was
                // loaded. The draw bill is restored from its entry row.
                if (InterestTypeEnum.FIXED.getValue().equals(interestType) || InterestTypeEnum.AGREE.getValue().equals(interestType)) {
                    BigDecimal interestRate = adjustHeadInfo.getBigDecimal("interestrate");
                    BigDecimal afterInterestrRate = adjustHeadInfo.getBigDecimal("afterinterestrate");
                    if (afterInterestrRate.compareTo(interestRate) != 0) {
                        if (EmptyUtil.isNoEmpty(contractBill))
                            contractBill.set("interestrate", interestRate);
                    }
                    writeBackLoanByFixed(adjustEntryInfo, drawBill);
                } else {
                    writeBackContractByFloat(adjustHeadInfo, contractBill, isAdjustToFloat);
                    writeBackLoanByFloat(adjustEntryInfo, drawBill, isAdjustToFloat);
                    // Undoing an adjust-to-float change restores beforeinteresttype, falling back
                    // to FIXED when it is empty, on both bills. It also clears rateadjuststyle and
                    // rateadjustdate and turns israteadjustbyhand off on the draw bill.
                    if (isAdjustToFloat) {
                        String beforeInterestType = adjustHeadInfo.getString("beforeinteresttype");
                        beforeInterestType = EmptyUtil.isEmpty(beforeInterestType) ? InterestTypeEnum.FIXED.getValue()
                                : beforeInterestType;
                        contractBill.set("interesttype", beforeInterestType);
                        drawBill.set("interesttype", beforeInterestType);
                        contractBill.set("rateadjuststyle", null);
                        drawBill.set("rateadjuststyle", null);
                        contractBill.set("rateadjustdate", null);
                        drawBill.set("rateadjustdate", null);
                        drawBill.set("israteadjustbyhand", Boolean.FALSE);
                    }
                }
            } else {
                // Draw-only adjustments never touch the contract, and the float path runs with
                // isAdjustToFloat false, so only changed fields are restored.
                if (InterestTypeEnum.FIXED.getValue().equals(interestType) || InterestTypeEnum.AGREE.getValue().equals(interestType)) {
                    writeBackLoanByFixed(adjustEntryInfo, drawBill);
                } else {
                    writeBackLoanByFloat(adjustEntryInfo, drawBill, false);
                }
            }
            // Runs in every branch, so this bill's rows leave the draw bill's rate history whether
            // it is fixed or float.
            delLoanRateAdjustEntry(adjustHeadInfo, drawBill);
        }
    }

    /**
     * 浮动利率合同反写
     *
     * @param adjustHeadInfo
     * @param contractBill
     * @param isAdjustToFloat
     */
    private static void writeBackContractByFloat(DynamicObject adjustHeadInfo, DynamicObject contractBill, boolean
            isAdjustToFloat) {
        // 合同为空
        if (EmptyUtil.isEmpty(contractBill)) {
            // A null contract means no contract side exists for this draw bill, so nothing is
            // restored.
            return;
        }
        //利率符号
        String rateSign = adjustHeadInfo.getString("ratesign");
        String afterRateSign = adjustHeadInfo.getString("afterratesign");
        // Each field follows one rule: if the before and after values differ, the before value is
        // written back; if they match, the contract field is left as it is. With isAdjustToFloat,
        // the field is cleared instead: null for most fields, 0 for the cycle and ZERO for the
        // floor rate.
        if (!afterRateSign.equals(rateSign) || isAdjustToFloat) {
            contractBill.set("ratesign", isAdjustToFloat ? null : rateSign);
        }
        //浮动值
        BigDecimal rateFloatPoint = adjustHeadInfo.getBigDecimal("ratefloatpoint");
        BigDecimal afterRateFloatPoint = adjustHeadInfo.getBigDecimal("afterratefloatpoint");
        // compareTo ignores scale, so a floatpoint of 0.50 before and 0.5 after counts as
        // unchanged. A before value of 0.5 and an after value of 0.8 writes 0.5 back.
        if (afterRateFloatPoint.compareTo(rateFloatPoint) != 0 || isAdjustToFloat) {
            contractBill.set("ratefloatpoint", isAdjustToFloat ? null : rateFloatPoint);
        }
        //周期类型
        String rateAdjustKey = adjustHeadInfo.getString("rateadjustkey");
        String afterRateAdjustKey = adjustHeadInfo.getString("afterrateadjustkey");
        if (!afterRateAdjustKey.equals(rateAdjustKey) || isAdjustToFloat) {
            contractBill.set("rateadjustcycletype", isAdjustToFloat ? null : rateAdjustKey);
        }
        //周期值
        BigDecimal rateAdjustVal = adjustHeadInfo.getBigDecimal("rateadjustval");
        BigDecimal afterRateAdjustVal = adjustHeadInfo.getBigDecimal("afterrateadjustval");
        if (afterRateAdjustVal.compareTo(rateAdjustVal) != 0 || isAdjustToFloat) {
            contractBill.set("rateadjustcycle", isAdjustToFloat ? 0 : rateAdjustVal);
        }
        //参考利率
        DynamicObject refRate = adjustHeadInfo.getDynamicObject("refrate");
        DynamicObject afterRefRate = adjustHeadInfo.getDynamicObject("afterrefrate");
        // The reference rate is compared as DynamicObject, and when restored, only the before
        // rate's primary key is stored in referencerate.
        if (!afterRefRate.equals(refRate) || isAdjustToFloat) {
            contractBill.set("referencerate", isAdjustToFloat ? null : refRate.getPkValue());
        }
        //最低利率
        BigDecimal floorRate = adjustHeadInfo.getBigDecimal("floorrate");
        BigDecimal afterFloorRate = adjustHeadInfo.getBigDecimal("afterfloorrate");
        if (afterFloorRate.compareTo(floorRate) != 0 || isAdjustToFloat) {
            contractBill.set("floorrate", isAdjustToFloat ? BigDecimal.ZERO : floorRate);
        }
    }

    /**
     * 浮动利率借款反写
     *
     * @param adjustEntryInfo
     * @param drawBill
     * @param isAdjustToFloat
     */
    private static void writeBackLoanByFloat(DynamicObject adjustEntryInfo, DynamicObject drawBill, boolean isAdjustToFloat) {
        // Applies the same compare-then-restore-or-clear rule as writeBackContractByFloat, but to
        // the draw bill using the entry row's l-prefixed before and after values.
        String lRateSign = adjustEntryInfo.getString("lratesign");
        String afterLRateSign = adjustEntryInfo.getString("afterlratesign");
        if (!afterLRateSign.equals(lRateSign) || isAdjustToFloat) {
            drawBill.set("ratesign", isAdjustToFloat ? null : lRateSign);
        }
        //浮动值
        BigDecimal lrateFloatPoint = adjustEntryInfo.getBigDecimal("lratefloatpoint");
        BigDecimal afterLRateFloatPoint = adjustEntryInfo.getBigDecimal("afterlratefloatpoint");
        if (afterLRateFloatPoint.compareTo(lrateFloatPoint) != 0 || isAdjustToFloat) {
            drawBill.set("ratefloatpoint", isAdjustToFloat ? null : lrateFloatPoint);
        }
        //周期类型
        String lRateAdjustKey = adjustEntryInfo.getString("lrateadjustkey");
        String afterLRateAdjustKey = adjustEntryInfo.getString("afterlrateadjustkey");
        if (!afterLRateAdjustKey.equals(lRateAdjustKey) || isAdjustToFloat) {
            drawBill.set("rateadjustcycletype", isAdjustToFloat ? null : lRateAdjustKey);
        }
        //周期值
        BigDecimal lRateAdjustVal = adjustEntryInfo.getBigDecimal("lrateadjustval");
        BigDecimal afterLRateAdjustVal = adjustEntryInfo.getBigDecimal("afterlrateadjustval");
        if (afterLRateAdjustVal.compareTo(lRateAdjustVal) != 0 || isAdjustToFloat) {
            drawBill.set("rateadjustcycle", isAdjustToFloat ? 0 : lRateAdjustVal);
        }
        DynamicObject lRefRate = adjustEntryInfo.getDynamicObject("lrefrate");
        DynamicObject afterLRefRate = adjustEntryInfo.getDynamicObject("afterlrefrate");
        if (!afterLRefRate.equals(lRefRate) || isAdjustToFloat) {
            drawBill.set("referencerate", isAdjustToFloat ? null : lRefRate.getPkValue());
        }
        //最低利率
        BigDecimal lfloorRate = adjustEntryInfo.getBigDecimal("lfloorrate");
        BigDecimal afterLFloorRate = adjustEntryInfo.getBigDecimal("afterlfloorrate");
        if (afterLFloorRate.compareTo(lfloorRate) != 0 || isAdjustToFloat) {
            drawBill.set("floorrate", isAdjustToFloat ? BigDecimal.ZERO : lfloorRate);
        }
    }

    /**
     * 删除利率调整历史纪录中本次调整的历史纪录
     *
     * @param adjustInfo
     * @param drawBill
     */
    private void delLoanRateAdjustEntry(DynamicObject adjustInfo, DynamicObject drawBill) {
        // Removes every history row whose rh_rateadjno equals this bill's billno. For example,
        // rows numbered A, B and A for bill A lose both A rows and keep B.
        DynamicObjectCollection rateHistorys = drawBill.getDynamicObjectCollection("ratehistory_entry");
        String billno = adjustInfo.getString("billno");
        List<DynamicObject> delEntryObj = rateHistorys.stream()
                .filter(o -> billno.equals(o.getString("rh_rateadjno")))
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(delEntryObj)) {
            rateHistorys.removeAll(delEntryObj);
        }
    }

    /**
     * 固定利率借款反写
     *
     * @param adjustEntryInfo
     * @param drawBill
     */
    private void writeBackLoanByFixed(DynamicObject adjustEntryInfo, DynamicObject drawBill) {
        BigDecimal lLoanRate = adjustEntryInfo.getBigDecimal("lloanrate");
        BigDecimal afterLLoanRate = adjustEntryInfo.getBigDecimal("afterlloanrate");
        // The loan rate is put back only when the adjustment changed it; compareTo treats 4.0 and
        // 4.00 as equal.
        if (afterLLoanRate.compareTo(lLoanRate) != 0) {
            drawBill.set("loanrate", lLoanRate);
        }
        //起息利率为0且调整前借款利率为0时，清空结息计划
        if (BigDecimal.ZERO.compareTo(drawBill.getBigDecimal("startloanrate")) == 0
                && BigDecimal.ZERO.compareTo(lLoanRate) == 0) {
            if (RepaymentWayEnum.isZdyhk(drawBill.getString("repaymentway"))) {
                drawBill.set("settleintmode", SettleIntModeEnum.gdpljx.getValue());
            }
            drawBill.set("interestsettledplan", null);
        }
    }


    /**
     * 单据仅需要反写合同，且此合同不含借款单
     *
     * @param adjustHeadInfo 头部信息
     * @param contractBill   合同数据
     */
    private void reverseWriteBackContractWithoutDraw(DynamicObject adjustHeadInfo, DynamicObject contractBill) {
        // A contract missing from the loaded results is skipped.
        if (EmptyUtil.isEmpty(contractBill)) {
            return;
        }
        boolean isAdjustToFloat = adjustHeadInfo.getBoolean("isadjusttofloat");
        String interestType = contractBill.getString("interesttype");
        // Here bond status comes from the header's datasource, whereas
        // reWriteBackContractLoanBillOp checks the draw bill's loantype.
        if (DataSourceEnum.isBond(adjustHeadInfo.getString("datasource"))) {
            interestType = CfmRateAdjustWriteBackHelper.reCalInterestType(contractBill, interestType);
        }
        // The adjust-to-float case is checked first, so it applies whatever the current interest
        // type is. The interest type is restored and the style and date are cleared before the
        // float fields are cleared.
        if (isAdjustToFloat) {
            String beforeInterestType = adjustHeadInfo.getString("beforeinteresttype");
            beforeInterestType = EmptyUtil.isEmpty(beforeInterestType) ? InterestTypeEnum.FIXED.getValue()
                    : beforeInterestType;
            contractBill.set("interesttype", beforeInterestType);
            contractBill.set("rateadjuststyle", null);
            contractBill.set("rateadjustdate", null);

            writeBackContractByFloat(adjustHeadInfo, contractBill, isAdjustToFloat);
        } else if (InterestTypeEnum.FIXED.getValue().equals(interestType) || InterestTypeEnum.AGREE.getValue().equals(interestType)) {
            BigDecimal interestRate = adjustHeadInfo.getBigDecimal("interestrate");
            BigDecimal afterInterestRate = adjustHeadInfo.getBigDecimal("afterinterestrate");
            if (afterInterestRate.compareTo(interestRate) != 0) {
                contractBill.set("interestrate", interestRate);
            }
        } else {
            // For a float contract, each float field the adjustment changed is written back to its
            // before value.
            writeBackContractByFloat(adjustHeadInfo, contractBill, false);
        }

    }
}
