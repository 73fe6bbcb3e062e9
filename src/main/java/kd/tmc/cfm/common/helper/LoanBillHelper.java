/*
 * Loan bill (draw bill) helper of the financing module: type checks, creditor id, syndicate
 * not-drawn amounts per bank, the write-off of interest accruals (recorded, so that it can be
 * undone), and the guarantee-use return requests of loan bills.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;

/**
 * Static helper with no state of its own, used for loan bills (draw bills) and the interest and
 * accrual bills that hang off them. The write-off pair shares one store: autoWriteOff writes one
 * cfm_intbill_writeoff row per accrual bill it reduces, and autoUnWriteOff reads those rows by
 * interest bill id, restores the amounts and deletes the rows, so an undo only has an effect after
 * a write-off of the same interest bill. Both pick the accrual entity through getPreIntEntity. The
 * syndicate methods share one private query that first sums bank shares and then subtracts live
 * draws. The guarantee methods build return beans for the caller and do not save anything.
 */
public class LoanBillHelper {

    /** 付息单核销预提利息单的记录（付息单、预提利息单、核销金额），反核销按记录恢复 */
    private static final String WRITEOFF_RECORD = "cfm_intbill_writeoff";

    /** 预提利息单实体（更正、冲销单与原单同实体） */
    private static final String[] PRE_INT_ENTITIES = {"cfm_preinterestbill", "ifm_preinterestbill", "cim_preinterestbill"};

    /**
     * 是否债券放款：债券放款单实体，或贷款类型为债券
     */
    public static boolean isBond(DynamicObject loanBill) {
        // The entity name is tested first, so any bill of the bond entity counts as a bond
        // whatever its loantype says.
        if ("cfm_loanbill_bond".equals(loanBill.getDataEntityType().getName())) {
            return true;
        }
        return LoanTypeEnum.isBond(loanBill.getString("loantype"));
    }

    /**
     * 是否预收付利息单类别
     */
    public static boolean isPrePayint(String instBillCtg) {
        return InterestbillctgEnum.isPrePayint(instBillCtg);
    }

    /**
     * 是否预扣息（结息方式为预扣息）的放款单
     */
    public static boolean isYkx(DynamicObject loanBill) {
        // A null bill gives false instead of throwing, so callers may pass a loan that was not
        // found.
        return loanBill != null && SettleIntModeEnum.isYkx(loanBill.getString("settleintmode"));
    }

    /**
     * 按放款对象名称回填放款对象id：有对应基础资料的债权人类型、未填id而填了名称时，按名称查找唯一的一条
     */
    public static void setCreditorId(DynamicObject bill) {
        String textCreditor = bill.getString("textcreditor");
        String formId = CreditorTypeEnum.getFormIdByValue(bill.getString("creditortype"));
        // A creditor id that is already set is never overwritten. A creditor type without a
        // base-data form, or a blank name, also leaves the bill unchanged.
        if (formId == null || textCreditor == null || textCreditor.trim().isEmpty() || bill.getLong("creditor") != 0L) {
            return;
        }
        DynamicObjectCollection creditors = QueryServiceHelper.query(formId, "id",
                new QFilter("name", "=", textCreditor.trim()).toArray());
        // Only an exact single match is used. If no creditor or two creditors share the trimmed
        // name, creditor stays 0.
        if (creditors.size() == 1) {
            bill.set("creditor", creditors.get(0).getLong("id"));
        }
    }

    /**
     * 预提利息单是否已生成补提、核销或冲销预提利息单（其writeoffpreintbillid指向本单）
     */
    public static boolean existCorrectBill(Object preIntBillId) {
        // Returns true at the first entity that holds a bill whose writeoffpreintbillid equals the
        // given id, without querying the rest.
        for (String entity : PRE_INT_ENTITIES) {
            if (QueryServiceHelper.exists(entity, new QFilter("writeoffpreintbillid", "=", preIntBillId).toArray())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验上次结息日期：还款日期需晚于放款单的计息截止日（上次结息日），预扣息放款不校验。
     * 返回错误信息，通过时返回null。
     */
    public static String verifyLastEntIntDate(DynamicObject loanBill, Date repayDate) {
        // Null input and pre-deducted-interest loans pass with null, which means no error.
        if (loanBill == null || repayDate == null || isYkx(loanBill)) {
            return null;
        }
        Date endInstDate = loanBill.getDate("endinstdate");
        // Uses <= 0, so a repay date on the same day as endinstdate is rejected and the next day
        // passes. A loan with no endinstdate always passes.
        if (endInstDate != null && repayDate.compareTo(endInstDate) <= 0) {
            return ResManager.loadKDString("还款日期需晚于提款单%1$s的上次结息日%2$s。", "LoanBillHelper_0", "tmc-cfm-common",
                    loanBill.getString("billno"), new SimpleDateFormat("yyyy-MM-dd").format(endInstDate));
        }
        return null;
    }

    /**
     * 银团合同各参贷行的未提款金额：合同银团分录的出资金额减去该合同已提交、已审核提款单中该行的提款份额。
     *
     * @param contractId 合同id
     * @param excludeLoanBillId 不计入的提款单id（0不排除）
     * @return 银行id -> 未提款金额
     */
    public static Map<Long, BigDecimal> getSlBankNotdrawamount(long contractId, long excludeLoanBillId) {
        // A contract without syndicate entries is missing from the batch result. It comes back as
        // an empty map rather than null.
        Map<Long, BigDecimal> result = getSlBankNotdrawamount(Collections.singleton(contractId), excludeLoanBillId).get(contractId);
        return result == null ? new HashMap<>() : result;
    }

    /**
     * 批量取银团合同各参贷行的未提款金额
     *
     * @return 合同id -> (银行id -> 未提款金额)；没有银团分录的合同不在结果中
     */
    public static Map<Long, Map<Long, BigDecimal>> getSlBankNotdrawamount(Set<Long> contractIds) {
        // Passing 0 excludes no draw bill.
        return getSlBankNotdrawamount(contractIds, 0L);
    }

    private static Map<Long, Map<Long, BigDecimal>> getSlBankNotdrawamount(Set<Long> contractIds, long excludeLoanBillId) {
        Map<Long, Map<Long, BigDecimal>> result = new HashMap<>();
        if (contractIds == null || contractIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection shares = QueryServiceHelper.query("cfm_loancontractbill",
                "id, banksyndicate_entry.e_bank bank, banksyndicate_entry.e_shareamount amount",
                new QFilter("id", "in", contractIds).toArray());
        for (DynamicObject share : shares) {
            // Entries with no bank are skipped. A bank that appears in two entries gets its shares
            // added together.
            if (share.getLong("bank") != 0L) {
                result.computeIfAbsent(share.getLong("id"), k -> new HashMap<>())
                        .merge(share.getLong("bank"), share.getBigDecimal("amount"), BigDecimal::add);
            }
        }
        // If none of the contracts has syndicate shares, the draw query is not run.
        if (result.isEmpty()) {
            return result;
        }
        // 提款单经合同引用（loancontractbill）或来源单据（sourcebillid）指向合同
        QFilter loanFilter = new QFilter("loancontractbill", "in", result.keySet()).or("sourcebillid", "in", result.keySet())
                .and("billstatus", "in", new Object[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()});
        // Lets an edited draw bill leave its own saved shares out of the calculation.
        if (excludeLoanBillId != 0L) {
            loanFilter.and("id", "!=", excludeLoanBillId);
        }
        DynamicObjectCollection draws = QueryServiceHelper.query("cfm_loanbill",
                "id, loancontractbill.id contractid, sourcebillid, banksyndicate_entry.e_bank bank, banksyndicate_entry.e_shareamount amount",
                loanFilter.toArray());
        for (DynamicObject draw : draws) {
            // The contract comes from the contract reference, or from sourcebillid when that
            // reference is 0. This matches the two ways the filter links a draw to a contract.
            long contractId = draw.getLong("contractid") != 0L ? draw.getLong("contractid") : draw.getLong("sourcebillid");
            Map<Long, BigDecimal> bankAmounts = result.get(contractId);
            // Only banks listed in the contract's shares are reduced, and draws for other banks
            // are ignored. Example: a share of 1000 with submitted draws of 300 and 200 gives 500.
            // The result goes negative if the draws exceed the share.
            if (bankAmounts != null && bankAmounts.containsKey(draw.getLong("bank"))) {
                bankAmounts.merge(draw.getLong("bank"), draw.getBigDecimal("amount").negate(), BigDecimal::add);
            }
        }
        return result;
    }

    /**
     * 付息单确认后自动核销该笔放款已确认的预提利息：按预提开始日先后核销计息截止日前的预提；
     * 放款已结清（settleInfo中该付息单为true）时核销全部未核销预提，否则以实际利息为限。
     * 有核销时付息单的核销状态置为已核销，每笔核销记下付息单、预提利息单和金额。
     *
     * @param settleInfo JSON：付息单号 -> 放款是否结清
     */
    public static void autoWriteOff(DynamicObject intBill, String settleInfo) {
        // A blank settleInfo gives an empty map, so the loan counts as not settled.
        Map<String, Object> settleMap = settleInfo == null || settleInfo.trim().isEmpty()
                ? new HashMap<>() : JSON.parseObject(settleInfo);
        // A missing bill number turns into the string "null", which parses as false, so the loan
        // counts as not settled.
        boolean isSettled = Boolean.parseBoolean(String.valueOf(settleMap.get(intBill.getString("billno"))));
        String preIntEntity = getPreIntEntity(intBill.getDataEntityType().getName());

        // Candidates are audited accrual or supplementary accrual bills of the same loan that
        // still have an amount left to write off.
        QFilter filter = new QFilter("sourcebillid", "=", intBill.getLong("sourcebillid"))
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("operatetype", "in", new Object[]{PreIntOperateTypeEnum.PREINT.getValue(), PreIntOperateTypeEnum.SUPINT.getValue()})
                .and("writeoffstatus", "in", new Object[]{WriteOffStatusEnum.NO_WRITEOFF.getValue(), WriteOffStatusEnum.PART_WRITEOFF.getValue()});
        Date endInstDate = intBill.getDate("endinstdate");
        // If the loan is not settled, only accruals that start on or before the interest bill's
        // end date are eligible. If it is settled, every open accrual is eligible whatever its
        // dates.
        if (!isSettled && endInstDate != null) {
            filter.and("prestartdate", "<=", endInstDate);
        }
        // Sorted by prestartdate, so the earliest accruals are used up first.
        DynamicObject[] preIntBills = BusinessDataServiceHelper.load(preIntEntity,
                "id,nowriteoffamt,writeoffamt,writeoffstatus,prestartdate", filter.toArray(), "prestartdate");
        BigDecimal remain = intBill.getBigDecimal("actualinstamt");
        List<DynamicObject> changed = new ArrayList<>(preIntBills.length);
        List<DynamicObject> records = new ArrayList<>(preIntBills.length);
        for (DynamicObject preIntBill : preIntBills) {
            BigDecimal noWriteOffAmt = preIntBill.getBigDecimal("nowriteoffamt");
            // Example: actual interest 100 with open accruals of 60 and 70. The first takes 60 and
            // the second min(70, 40) = 40, which leaves 30 open on it. Any later accrual gets 0
            // and is skipped. A settled loan takes each full open amount and does not check
            // remain.
            BigDecimal amount = isSettled ? noWriteOffAmt : noWriteOffAmt.min(remain);
            if (amount.signum() <= 0) {
                continue;
            }
            writeOff(preIntBill, amount);
            remain = remain.subtract(amount);
            changed.add(preIntBill);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(WRITEOFF_RECORD);
            record.set("intbillid", intBill.getPkValue());
            record.set("preintbillid", preIntBill.getPkValue());
            record.set("writeoffamt", amount);
            records.add(record);
        }
        // Nothing is saved when no amount moved. Otherwise the accrual bills are saved, then the
        // records, and only then is the interest bill marked as written off.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            intBill.set("writeoffstatus", WriteOffStatusEnum.WRITEOFF.getValue());
            SaveServiceHelper.update(intBill);
        }
    }

    /**
     * 付息单反核销：按核销记录把核销金额还给各预提利息单，删除记录，付息单核销状态回到未核销。
     * 没有核销记录的付息单不变。
     */
    public static void autoUnWriteOff(DynamicObject intBill) {
        // The same filter is used later to delete exactly the records that were read here.
        QFilter[] recordFilter = new QFilter("intbillid", "=", intBill.getPkValue()).toArray();
        DynamicObject[] records = BusinessDataServiceHelper.load(WRITEOFF_RECORD, "preintbillid,writeoffamt", recordFilter);
        if (records.length == 0) {
            return;
        }
        Map<Long, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject record : records) {
            // Several records for one accrual bill are added up, so that bill is restored once
            // with the total.
            amounts.merge(record.getLong("preintbillid"), record.getBigDecimal("writeoffamt"), BigDecimal::add);
        }
        DynamicObject[] preIntBills = BusinessDataServiceHelper.load(getPreIntEntity(intBill.getDataEntityType().getName()),
                "id,nowriteoffamt,writeoffamt,writeoffstatus", new QFilter("id", "in", amounts.keySet()).toArray());
        for (DynamicObject preIntBill : preIntBills) {
            BigDecimal amount = amounts.get(preIntBill.getLong("id"));
            BigDecimal writeOffAmt = preIntBill.getBigDecimal("writeoffamt").subtract(amount);
            preIntBill.set("writeoffamt", writeOffAmt);
            preIntBill.set("nowriteoffamt", preIntBill.getBigDecimal("nowriteoffamt").add(amount));
            // An accrual that still holds write-offs from other interest bills goes back to partly
            // written off. One with nothing left goes back to not written off.
            preIntBill.set("writeoffstatus", writeOffAmt.signum() > 0
                    ? WriteOffStatusEnum.PART_WRITEOFF.getValue() : WriteOffStatusEnum.NO_WRITEOFF.getValue());
        }
        // The accrual bills are saved before the records are deleted. If the save fails, the
        // records stay and the undo can be run again.
        SaveServiceHelper.save(preIntBills);
        DeleteServiceHelper.delete(WRITEOFF_RECORD, recordFilter);
        intBill.set("writeoffstatus", WriteOffStatusEnum.NO_WRITEOFF.getValue());
        SaveServiceHelper.update(intBill);
    }

    /**
     * 预提利息单确认时自身红冲：未核销金额转为核销金额，核销状态置为已红冲。冲销预提利息单本身即
     * 冲销记录，总是红冲；预提、补提预提利息单仅当其预提期间已被放款结息覆盖（预提结束日不晚于
     * 放款计息截止日，该期利息已结算）时红冲。只改单据，由调用方保存。
     */
    public static void autoRedWriteOffOneSelf(DynamicObject preIntBill) {
        String operateType = preIntBill.getString("operatetype");
        // Reversal bills skip every check below and are always red-written-off.
        if (!PreIntOperateTypeEnum.isReverseInt(operateType)) {
            // Operate types other than accrual and supplementary accrual are left untouched.
            if (!PreIntOperateTypeEnum.isPreInt(operateType) && !PreIntOperateTypeEnum.isSupInt(operateType)) {
                return;
            }
            Date preEndDate = preIntBill.getDate("prestenddate");
            long loanBillId = preIntBill.getLong("sourcebillid");
            // Without an accrual end date or a loan id there is nothing to compare against, so the
            // bill is left as it is.
            if (preEndDate == null || loanBillId == 0L) {
                return;
            }
            DynamicObject loanBill = QueryServiceHelper.queryOne(getLoanEntity(preIntBill),
                    "id,endinstdate", new QFilter("id", "=", loanBillId).toArray());
            Date loanEndInstDate = loanBill == null ? null : loanBill.getDate("endinstdate");
            // An accrual whose end date is later than the loan's endinstdate stays open. An equal
            // date counts as covered. A loan that was not found, or has no endinstdate, also
            // leaves the bill open.
            if (loanEndInstDate == null || preEndDate.compareTo(loanEndInstDate) > 0) {
                return;
            }
        }
        // The whole open amount moves into the written-off amount. Only the object is changed
        // here, and the caller must save it.
        BigDecimal noWriteOffAmt = preIntBill.getBigDecimal("nowriteoffamt");
        preIntBill.set("writeoffamt", preIntBill.getBigDecimal("writeoffamt").add(noWriteOffAmt));
        preIntBill.set("nowriteoffamt", BigDecimal.ZERO);
        preIntBill.set("writeoffstatus", WriteOffStatusEnum.RED_WRITEOFF.getValue());
    }

    /**
     * In autoWriteOff the amount never exceeds nowriteoffamt, so the remainder is zero or
     * positive. The status is partly written off while any amount remains, and written off
     * otherwise.
     */
    private static void writeOff(DynamicObject preIntBill, BigDecimal amount) {
        BigDecimal noWriteOffAmt = preIntBill.getBigDecimal("nowriteoffamt").subtract(amount);
        preIntBill.set("writeoffamt", preIntBill.getBigDecimal("writeoffamt").add(amount));
        preIntBill.set("nowriteoffamt", noWriteOffAmt);
        preIntBill.set("writeoffstatus", noWriteOffAmt.signum() > 0
                ? WriteOffStatusEnum.PART_WRITEOFF.getValue() : WriteOffStatusEnum.WRITEOFF.getValue());
    }

    /** 付息单实体对应的预提利息单实体 */
    private static String getPreIntEntity(String intEntity) {
        if ("ifm_interestbill".equals(intEntity)) {
            return "ifm_preinterestbill";
        }
        if ("cim_invest_interestbill".equals(intEntity)) {
            return "cim_preinterestbill";
        }
        // Any interest entity not named above, including the financing one, maps to the financing
        // accrual entity.
        return "cfm_preinterestbill";
    }

    /** 预提利息单对应的放款单实体 */
    private static String getLoanEntity(DynamicObject preIntBill) {
        String preIntEntity = preIntBill.getDataEntityType().getName();
        if ("ifm_preinterestbill".equals(preIntEntity)) {
            return "ifm_loanbill";
        }
        if ("cim_preinterestbill".equals(preIntEntity)) {
            return "cim_invest_loanbill";
        }
        // isBond runs on the accrual bill itself. Its entity name is never the bond loan entity,
        // so the accrual's loantype decides which loan entity is used.
        return isBond(preIntBill) ? "cfm_loanbill_bond" : "cfm_loanbill";
    }

    /**
     * 手工结束放款时归还担保占用：放款单每条已审核担保占用归还其尚在占用的全部金额，归还单据即放款单本身。
     *
     * @param guaranteeUses 放款单的已审核担保占用（gm_guaranteeuse 查询行，可为null）
     */
    public static List<GuaranteeUseReturnBean> returnGuaranteeUseBuilder(DynamicObject loanBill, List<DynamicObject> guaranteeUses) {
        List<GuaranteeUseReturnBean> beans = new ArrayList<>();
        // A null list gives an empty list, so no guarantee use is returned.
        if (guaranteeUses == null) {
            return beans;
        }
        // Duplicate guarantee-use rows collapse to one bean, and the first-seen order is kept.
        Set<Long> useIds = new LinkedHashSet<>();
        guaranteeUses.forEach(use -> useIds.add(use.getLong("id")));
        for (Long useId : useIds) {
            GuaranteeUseReturnBean bean = buildReturnBean(loanBill);
            bean.setgUseId(useId);
            Date closeDate = loanBill.getDate("closeoffdate");
            // Uses the loan's close-off date, or the current time if that date is not set.
            bean.setReturnDate(closeDate != null ? closeDate : new Date());
            beans.add(bean);
        }
        return beans;
    }

    /**
     * 取消手工结束时撤回放款单自身归还的担保占用
     */
    public static GuaranteeUseReturnBean cancelReturnGuaranteeUseBuilder(DynamicObject loanBill) {
        // The bean identifies only the loan bill as both source and returning bill. It has no
        // guarantee-use id and no return date.
        return buildReturnBean(loanBill);
    }

    private static GuaranteeUseReturnBean buildReturnBean(DynamicObject loanBill) {
        GuaranteeUseReturnBean bean = new GuaranteeUseReturnBean();
        bean.setSrcBillId(loanBill.getLong("id"));
        bean.setReturnBillId(loanBill.getLong("id"));
        bean.setReturnBillType(loanBill.getDataEntityType().getName());
        bean.setReturnBillNo(loanBill.getString("billno"));
        return bean;
    }
}
