/*
 * Write-back of an audited rate-adjustment bill (cfm_rateadjustbill) to its loan contract and
 * draw bills. It is the exact counterpart of RateAdjustBillUnAuditService: every field the
 * un-audit restores from the before values is set here from the after values under the same
 * conditions, the interest type before an adjust-to-float change is kept on the bill as
 * beforeinteresttype, and each adjusted draw bill gets one rate history row (ratehistory_entry)
 * whose rh_rateadjno is the adjustment's billno.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.enums.BondTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利率调整单审核反写合同及借款单
 */
public class CfmRateAdjustWriteBackHelper {

    /**
     * Entity of the loan contract; the contract is loaded in full under this name and saved only
     * when the adjustment element is the contract.
     */
    private static final String CONTRACT_ENTITY = "cfm_loancontractbill";

    /**
     * Entity of the draw bills; its metadata type is handed to BusinessDataServiceHelper.load, so
     * the whole bills, ratehistory_entry included, are loaded for write-back and save.
     */
    private static final String LOAN_ENTITY = "cfm_loanbill";

    /**
     * 反写利率调整结果：按调整要素反写合同（仅调整合同时）及参与调整的借款单，并保存。
     * 调整单自身的 beforeinteresttype 随审核一并保存。
     *
     * @param adjustBills       审核的利率调整单
     * @param operationVariable 审核操作的参数（反写本身不依赖其中的值）
     */
    public static void writeback(DynamicObject[] adjustBills, Map<String, String> operationVariable) {
        // Each adjustment bill is processed on its own: its contract is written and saved first,
        // then its draw bills are loaded, written and saved in one call.
        for (DynamicObject adjustBill : adjustBills) {
            // Only the ADJUSTCONTRACT element writes the contract. Any other element leaves the
            // contract untouched and also stops the draw bills from being switched to float below.
            boolean isAdjustContract = AdjustEleEnum.ADJUSTCONTRACT.getValue().equals(adjustBill.getString("adjustele"));
            boolean isAdjustToFloat = adjustBill.getBoolean("isadjusttofloat");
            // The reference carries the contract's values as they were loaded with the adjustment
            // bill. It is read before the contract is reloaded and changed, so interestType is the
            // pre-adjustment type.
            DynamicObject contractRef = adjustBill.getDynamicObject("loancontractbill");
            // 利率类型取调整前合同上的值，债券按债券类型重算，与反审核一致
            String interestType = contractRef == null ? null : contractRef.getString("interesttype");
            // Set only when a contract is referenced and the bill converts to float. An empty
            // contract interest type is stored as FIXED, so the bill always holds a concrete type.
            if (contractRef != null && isAdjustToFloat) {
                adjustBill.set("beforeinteresttype", EmptyUtil.isEmpty(interestType) ? InterestTypeEnum.FIXED.getValue() : interestType);
            }

            // Rows taking part must be flagged lisadjust and must point to a draw bill. A flagged
            // row without a draw bill is skipped, because its primary key is needed to load the
            // bill.
            List<DynamicObject> entrys = new ArrayList<>(8);
            for (DynamicObject entry : adjustBill.getDynamicObjectCollection("entry")) {
                if (entry.getBoolean("lisadjust") && entry.getDynamicObject("ldrawbill") != null) {
                    entrys.add(entry);
                }
            }

            // The contract is reloaded by its primary key, and the loaded bill is written and
            // saved, not the reference.
            if (isAdjustContract && contractRef != null) {
                DynamicObject contractBill = BusinessDataServiceHelper.loadSingle(contractRef.getPkValue(), CONTRACT_ENTITY);
                // For the contract, the type comes from the freshly loaded bill. For a bond data
                // source it is derived from bondtype instead: a FLOATRATEBOND contract is treated
                // as FLOAT even if its interesttype says fixed.
                String contractIntType = contractBill.getString("interesttype");
                // The contract test uses the adjustment bill's datasource. The draw-bill test
                // below uses each draw bill's own loantype.
                if (DataSourceEnum.isBond(adjustBill.getString("datasource"))) {
                    contractIntType = reCalInterestType(contractBill, contractIntType);
                }
                writeBackContract(adjustBill, contractBill, contractIntType, isAdjustToFloat);
                SaveServiceHelper.save(new DynamicObject[]{contractBill});
            }

            // Without qualifying rows only the contract is written, and no draw bill is loaded.
            if (entrys.isEmpty()) {
                continue;
            }
            // distinct() loads a draw bill once even when several rows refer to it.
            Object[] loanIds = entrys.stream().map(e -> e.getDynamicObject("ldrawbill").getPkValue()).distinct().toArray();
            DynamicObject[] drawBills = BusinessDataServiceHelper.load(loanIds,
                    EntityMetadataCache.getDataEntityType(LOAN_ENTITY));
            for (DynamicObject drawBill : drawBills) {
                // Each loaded bill's key came from some row, so a match exists. When several rows
                // name the same draw bill, reduce keeps the last one, and only that row's values
                // are written and recorded.
                DynamicObject entry = entrys.stream()
                        .filter(e -> Objects.equals(e.getDynamicObject("ldrawbill").getPkValue(), drawBill.getPkValue()))
                        .reduce((first, second) -> second).orElse(null);
                // The base type is the contract's pre-adjustment type, not the draw bill's own
                // interesttype. Without a contract it is null, which fails the fixed test and
                // leads to the float path.
                String loanIntType = interestType;
                if (contractRef != null && LoanTypeEnum.isBond(drawBill.getString("loantype"))) {
                    loanIntType = reCalInterestType(contractRef, loanIntType);
                }
                // AGREE is handled like FIXED: only the loan rate is written.
                boolean isFixed = InterestTypeEnum.FIXED.getValue().equals(loanIntType)
                        || InterestTypeEnum.AGREE.getValue().equals(loanIntType);
                // 仅调整合同时才转浮动，调整借据时按原利率类型反写
                boolean toFloat = isAdjustContract && isAdjustToFloat;
                // With a fixed or agreed type and no conversion, only the loan rate is written.
                // Otherwise the float elements are written, all of them when converting. For
                // example, adjusting draw bills with isadjusttofloat set on a fixed-rate loan
                // gives toFloat false, so the fixed path is taken.
                if (isFixed && !toFloat) {
                    writeBackLoanByFixed(entry, drawBill);
                } else {
                    writeBackLoanByFloat(entry, drawBill, toFloat);
                    if (toFloat) {
                        drawBill.set("interesttype", InterestTypeEnum.FLOAT.getValue());
                        // The row's adjust style and adjust date take precedence, each falling
                        // back to the adjustment bill's header value when the row leaves it empty.
                        drawBill.set("rateadjuststyle", EmptyUtil.isNoEmpty(entry.getString("loanrateadjuststyle"))
                                ? entry.getString("loanrateadjuststyle") : adjustBill.getString("rateadjuststyle"));
                        drawBill.set("rateadjustdate", entry.getDate("lrateadjustdate") != null
                                ? entry.getDate("lrateadjustdate") : adjustBill.getDate("rateadjustdate"));
                    }
                }
                // Called after the write-back, so the history row's interest type, reference rate,
                // sign and float point are the adjusted values.
                addRateHistory(adjustBill, entry, drawBill);
            }
            // All draw bills of this adjustment are saved in one call, after the contract save.
            SaveServiceHelper.save(drawBills);
        }
    }

    /**
     * 债券借款的利率类型由债券类型决定：固定利率债券为固定利率，浮动利率债券为浮动利率；
     * 未设债券类型时保持传入的利率类型。
     */
    public static String reCalInterestType(DynamicObject contractBill, String interestType) {
        // bondtype is read from whatever object is passed. The callers pass either the loaded
        // contract or the contract reference on the adjustment bill.
        String bondType = contractBill.getString("bondtype");
        if (BondTypeEnum.FLOATRATEBOND.getValue().equals(bondType)) {
            return InterestTypeEnum.FLOAT.getValue();
        }
        if (BondTypeEnum.FIXEDRATEBOND.getValue().equals(bondType)) {
            return InterestTypeEnum.FIXED.getValue();
        }
        // Any other bond type, empty included, returns the input unchanged, which may be null.
        return interestType;
    }

    /**
     * 合同反写：转浮动时改为浮动利率并写入调整方式、调整日及全部浮动要素；固定/协定利率写合同利率；
     * 浮动利率写变化了的浮动要素。
     */
    private static void writeBackContract(DynamicObject adjustBill, DynamicObject contractBill, String interestType,
                                          boolean isAdjustToFloat) {
        // Conversion to float wins over the contract's current type. Adjust style and date come
        // from the header only, and every float element is forced.
        if (isAdjustToFloat) {
            contractBill.set("interesttype", InterestTypeEnum.FLOAT.getValue());
            contractBill.set("rateadjuststyle", adjustBill.getString("rateadjuststyle"));
            contractBill.set("rateadjustdate", adjustBill.getDate("rateadjustdate"));
            writeBackContractByFloat(adjustBill, contractBill, true);
        } else if (InterestTypeEnum.FIXED.getValue().equals(interestType) || InterestTypeEnum.AGREE.getValue().equals(interestType)) {
            BigDecimal interestRate = adjustBill.getBigDecimal("interestrate");
            BigDecimal afterInterestRate = adjustBill.getBigDecimal("afterinterestrate");
            if (afterInterestRate.compareTo(interestRate) != 0) {
                contractBill.set("interestrate", afterInterestRate);
            }
        } else {
            // Any other type, an empty one included, is treated as float.
            writeBackContractByFloat(adjustBill, contractBill, false);
        }
    }

    /**
     * 浮动要素：调整前后不同（或转浮动）时写入调整后的值
     */
    private static void writeBackContractByFloat(DynamicObject adjustBill, DynamicObject contractBill, boolean isAdjustToFloat) {
        // Each element is written when it differs or when forced. Strings are compared with
        // Objects.equals, so null against null counts as unchanged; decimals use compareTo.
        if (isAdjustToFloat || !Objects.equals(adjustBill.getString("afterratesign"), adjustBill.getString("ratesign"))) {
            contractBill.set("ratesign", adjustBill.getString("afterratesign"));
        }
        if (isAdjustToFloat || adjustBill.getBigDecimal("afterratefloatpoint").compareTo(adjustBill.getBigDecimal("ratefloatpoint")) != 0) {
            contractBill.set("ratefloatpoint", adjustBill.getBigDecimal("afterratefloatpoint"));
        }
        if (isAdjustToFloat || !Objects.equals(adjustBill.getString("afterrateadjustkey"), adjustBill.getString("rateadjustkey"))) {
            // The source and target names differ: afterrateadjustkey goes to rateadjustcycletype,
            // and afterrateadjustval goes to rateadjustcycle.
            contractBill.set("rateadjustcycletype", adjustBill.getString("afterrateadjustkey"));
        }
        if (isAdjustToFloat || adjustBill.getBigDecimal("afterrateadjustval").compareTo(adjustBill.getBigDecimal("rateadjustval")) != 0) {
            contractBill.set("rateadjustcycle", adjustBill.getBigDecimal("afterrateadjustval"));
        }
        DynamicObject afterRefRate = adjustBill.getDynamicObject("afterrefrate");
        // Reference rates are compared by primary key through pk(). Two objects for the same rate
        // count as unchanged, while clearing the rate counts as a change and writes null.
        if (isAdjustToFloat || !Objects.equals(pk(afterRefRate), pk(adjustBill.getDynamicObject("refrate")))) {
            contractBill.set("referencerate", afterRefRate);
        }
        if (isAdjustToFloat || adjustBill.getBigDecimal("afterfloorrate").compareTo(adjustBill.getBigDecimal("floorrate")) != 0) {
            contractBill.set("floorrate", adjustBill.getBigDecimal("afterfloorrate"));
        }
    }

    /**
     * 借款单浮动要素：取分录上 l 前缀的调整前后值，规则同合同
     */
    private static void writeBackLoanByFloat(DynamicObject entry, DynamicObject drawBill, boolean isAdjustToFloat) {
        // Same element-by-element rule as the contract, reading the l-prefixed before and after
        // values of the entry row.
        if (isAdjustToFloat || !Objects.equals(entry.getString("afterlratesign"), entry.getString("lratesign"))) {
            drawBill.set("ratesign", entry.getString("afterlratesign"));
        }
        if (isAdjustToFloat || entry.getBigDecimal("afterlratefloatpoint").compareTo(entry.getBigDecimal("lratefloatpoint")) != 0) {
            drawBill.set("ratefloatpoint", entry.getBigDecimal("afterlratefloatpoint"));
        }
        if (isAdjustToFloat || !Objects.equals(entry.getString("afterlrateadjustkey"), entry.getString("lrateadjustkey"))) {
            drawBill.set("rateadjustcycletype", entry.getString("afterlrateadjustkey"));
        }
        if (isAdjustToFloat || entry.getBigDecimal("afterlrateadjustval").compareTo(entry.getBigDecimal("lrateadjustval")) != 0) {
            drawBill.set("rateadjustcycle", entry.getBigDecimal("afterlrateadjustval"));
        }
        DynamicObject afterLRefRate = entry.getDynamicObject("afterlrefrate");
        if (isAdjustToFloat || !Objects.equals(pk(afterLRefRate), pk(entry.getDynamicObject("lrefrate")))) {
            drawBill.set("referencerate", afterLRefRate);
        }
        if (isAdjustToFloat || entry.getBigDecimal("afterlfloorrate").compareTo(entry.getBigDecimal("lfloorrate")) != 0) {
            drawBill.set("floorrate", entry.getBigDecimal("afterlfloorrate"));
        }
    }

    /**
     * 固定利率借款单：写调整后借款利率；原为零利率（起息利率与调整前利率均为0）的借款单调为有息时，
     * 带上分录的结息方式和结息计划（反审核时据此清空）。
     */
    private static void writeBackLoanByFixed(DynamicObject entry, DynamicObject drawBill) {
        // Both row rates are expected to be set; only a real change of the loan rate is written.
        BigDecimal lLoanRate = entry.getBigDecimal("lloanrate");
        BigDecimal afterLLoanRate = entry.getBigDecimal("afterlloanrate");
        if (afterLLoanRate.compareTo(lLoanRate) != 0) {
            drawBill.set("loanrate", afterLLoanRate);
        }
        // Only a bill that started at zero interest and was zero before this row qualifies. For
        // example, 0 → 3.5 takes the row's settlement mode and plan, while 2.0 → 3.5 does not.
        if (BigDecimal.ZERO.compareTo(drawBill.getBigDecimal("startloanrate")) == 0
                && BigDecimal.ZERO.compareTo(lLoanRate) == 0 && afterLLoanRate.compareTo(BigDecimal.ZERO) > 0) {
            // The settlement mode is overwritten only when the row has one, but the plan is set
            // even when the row's plan is empty.
            if (EmptyUtil.isNoEmpty(entry.getString("lsettleintmode"))) {
                drawBill.set("settleintmode", entry.getString("lsettleintmode"));
            }
            drawBill.set("interestsettledplan", entry.getDynamicObject("linterestsettledplan"));
        }
    }

    /**
     * 借款单利率调整历史：本调整单的行先去掉再重记，反审核按 rh_rateadjno 删除
     */
    private static void addRateHistory(DynamicObject adjustBill, DynamicObject entry, DynamicObject drawBill) {
        String billNo = adjustBill.getString("billno");
        DynamicObjectCollection rateHistorys = drawBill.getDynamicObjectCollection("ratehistory_entry");
        // Dropping this adjustment's earlier row first means that writing the same adjustment back
        // again still leaves one history row per draw bill.
        rateHistorys.removeIf(row -> Objects.equals(billNo, row.getString("rh_rateadjno")));
        DynamicObject history = rateHistorys.addNew();
        history.set("rh_rateadjno", billNo);
        history.set("rh_rateadjid", adjustBill.getPkValue());
        // The row's effective date takes precedence, with the header's date as fallback.
        history.set("rh_effectdate", entry.getDate("ladjusteffectdate") != null
                ? entry.getDate("ladjusteffectdate") : adjustBill.getDate("adjusteffectdate"));
        // Type and float elements are read from the draw bill after write-back, while the before
        // and after rates come from the row.
        history.set("rh_interesttype", drawBill.getString("interesttype"));
        history.set("rh_beforerate", entry.getBigDecimal("lloanrate"));
        history.set("rh_afterrate", entry.getBigDecimal("afterlloanrate"));
        history.set("rh_referencerate", drawBill.getDynamicObject("referencerate"));
        history.set("rh_ratesign", drawBill.getString("ratesign"));
        history.set("rh_ratefloatpoint", drawBill.getBigDecimal("ratefloatpoint"));
    }

    /**
     * Null-tolerant primary key for comparing reference fields, so a missing reference compares as
     * null.
     */
    private static Object pk(DynamicObject object) {
        return object == null ? null : object.getPkValue();
    }
}
