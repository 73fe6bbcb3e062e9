/*
 * Credit-limit use of loan contracts. A contract holds credit through credit use records
 * (cfm_credituse) kept by CreditLimitServiceHelper: one for its own credit limit ("creditlimit",
 * entry row 0) and one per syndicate row that names a bank's credit limit. A draft save occupies
 * the credit in advance (taking it over from the loan application where that held the same
 * limit), an initialization save occupies and confirms it, un-auditing goes back to the draft
 * state, and reversing an initialization gives the credit up.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * createCreditUse manages the head use (entry id 0), creditBizSave manages the row uses, and
 * creditBizSubmit runs both and then confirms all of them.
 */
public class CreditLimitHelper {

    /**
     * Use records are looked up by sourcebillid and sourcebillentryid, where entry id 0 marks the
     * contract's own use.
     */
    private static final String CREDIT_USE = "cfm_credituse";

    /**
     * Source type recorded when a use is taken over from a loan application.
     */
    private static final String LOAN_APPLY = "cfm_loan_apply";

    /** 合同自身授信的占用记录对应的分录行 */
    private static final Set<Long> HEAD_ROW = Collections.singleton(0L);

    /**
     * 合同自身授信（creditlimit）的占用：按合同金额占用，借款申请在同一授信上的占用转入合同；
     * isPreUse为预占，否则同时确认。未选授信时取消原有占用，改选授信时先取消原授信上的占用。
     */
    public static void createCreditUse(DynamicObject contract, boolean isPreUse) {
        // Use records are keyed on the contract id, so a new contract gets its id before any
        // query; otherwise it would search with 0.
        ensureId(contract);
        DynamicObject creditLimit = contract.getDynamicObject("creditlimit");
        // The existing head use is fetched only to see whether it sits on another limit.
        DynamicObject headUse = QueryServiceHelper.queryOne(CREDIT_USE, "id,creditlimit",
                new QFilter("sourcebillid", "=", contract.getLong("id")).and("sourcebillentryid", "=", 0L).toArray());
        // The head use is cancelled when the limit was cleared or changed. For example, a use on
        // limit 11 with the contract now on 12 cancels on 11, then occupies 12. With the same
        // limit there is no cancel, and the current amount goes straight to autoUseCreditLimit.
        if (headUse != null && (creditLimit == null || headUse.getLong("creditlimit") != creditLimit.getLong("id"))) {
            CreditLimitServiceHelper.cancelCreditLimit(contract, HEAD_ROW, isPreUse);
        }
        if (creditLimit == null) {
            return;
        }
        // The head use is for the contract amount, with entry id 0 and the creditor as the
        // financial organisation.
        CreditLimitUseBean bean = newUseBean(contract, creditLimit, contract.getBigDecimal("amount"), 0L, contract.getLong("creditor"));
        DynamicObject loanApply = contract.getDynamicObject("loanapply");
        if (loanApply != null) {
            // The use is taken over only when the loan application's limit equals the contract's.
            takeOverFrom(bean, loanApply);
        }
        CreditLimitServiceHelper.autoUseCreditLimit(bean);
        if (!isPreUse) {
            // Only the head row is confirmed, dated bizdate or today.
            CreditLimitServiceHelper.confirmCreditLimit(contract, HEAD_ROW, false, confirmDate(contract));
        }
    }

    /**
     * 分录授信的预占：分录行选了授信（limitField）的，按该行出资金额（e_shareamount）占用，融资方为该行银行；
     * 借款申请（applyBill，可为null）在同一授信上的占用转入该行。行已删除或已清空授信的，取消其占用。
     */
    public static void creditBizSave(DynamicObject contract, DynamicObject applyBill, String entryName, String limitField) {
        ensureId(contract);
        DynamicObjectCollection rows = contract.getDynamicObjectCollection(entryName);
        Set<Long> usedRows = new HashSet<>();
        for (DynamicObject row : rows) {
            DynamicObject creditLimit = row.getDynamicObject(limitField);
            if (creditLimit == null) {
                continue;
            }
            // A row without an id gets one so its use can refer to it. The id is set in memory
            // only, so the contract must be saved with it for later lookups to match.
            if (row.getLong("id") == 0L) {
                row.set("id", DB.genLongId(entryName));
            }
            DynamicObject rowUse = QueryServiceHelper.queryOne(CREDIT_USE, "id,creditlimit",
                    new QFilter("sourcebillid", "=", contract.getLong("id")).and("sourcebillentryid", "=", row.getLong("id")).toArray());
            // Unlike the head use, a row use is cancelled here only on a changed limit. Rows
            // without a limit are skipped above and handled by the dropped-row pass below.
            if (rowUse != null && rowUse.getLong("creditlimit") != creditLimit.getLong("id")) {
                CreditLimitServiceHelper.cancelCreditLimit(contract, Collections.singleton(row.getLong("id")), true);
            }
            DynamicObject bank = row.getDynamicObject("e_bank");
            // The row's amount is its share amount, and its financial organisation is the row's
            // bank, or 0 without one.
            CreditLimitUseBean bean = newUseBean(contract, creditLimit, row.getBigDecimal("e_shareamount"),
                    row.getLong("id"), bank == null ? 0L : bank.getLong("id"));
            if (applyBill != null) {
                takeOverFrom(bean, applyBill);
            }
            CreditLimitServiceHelper.autoUseCreditLimit(bean);
            usedRows.add(row.getLong("id"));
        }
        Set<Long> droppedRows = new HashSet<>();
        // Any row use whose row no longer holds credit is cancelled, whether the row was deleted
        // or its limit cleared. For example, if uses exist for rows 101 and 102 and only 101
        // remains, {102} is cancelled.
        for (DynamicObject use : QueryServiceHelper.query(CREDIT_USE, "sourcebillentryid",
                new QFilter("sourcebillid", "=", contract.getLong("id")).and("sourcebillentryid", "!=", 0L).toArray())) {
            if (!usedRows.contains(use.getLong("sourcebillentryid"))) {
                droppedRows.add(use.getLong("sourcebillentryid"));
            }
        }
        if (!droppedRows.isEmpty()) {
            CreditLimitServiceHelper.cancelCreditLimit(contract, droppedRows, true);
        }
    }

    /**
     * 初始化保存：合同自身授信与分录授信占用后一并确认（确认日期为合同业务日期）
     */
    public static void creditBizSubmit(DynamicObject contract, DynamicObject applyBill, String entryName, String limitField) {
        // Both the head use and the row uses must exist before the confirm with a null row set,
        // which covers all rows.
        createCreditUse(contract, true);
        creditBizSave(contract, applyBill, entryName, limitField);
        CreditLimitServiceHelper.confirmCreditLimit(contract, null, false, confirmDate(contract));
    }

    /**
     * 合同反审核：暂存时即预占授信的合同（见 CfmContractBillHelper.creditPreUse），其占用回到预占；
     * 其他合同取消占用
     */
    public static void creditBizUnSubmit(DynamicObject contract) {
        // Contracts that do not pre-use at draft save lose all uses. For the others, each use is
        // reset to SAVE without a confirm date and updated directly.
        if (!CfmContractBillHelper.creditPreUse(contract.getString("loantype"), contract.getString("creditortype"))) {
            CreditLimitServiceHelper.cancelCreditLimit(contract, null, false);
            return;
        }
        DynamicObject[] uses = BusinessDataServiceHelper.load(CREDIT_USE, "id,billstatus,confirmdate",
                new QFilter("sourcebillid", "=", contract.getLong("id")).toArray());
        for (DynamicObject use : uses) {
            use.set("billstatus", BillStatusEnum.SAVE.getValue());
            use.set("confirmdate", null);
        }
        SaveServiceHelper.update(uses);
    }

    /**
     * 反初始化删除合同前取消合同的全部授信占用（转入的占用退回借款申请）
     */
    public static void creditBizUnAudit(DynamicObject contract) {
        // A null row set cancels every use of the contract.
        CreditLimitServiceHelper.cancelCreditLimit(contract, null, false);
    }

    /**
     * 单据是否有已确认的授信占用；entityName为空时不限来源实体
     */
    public static boolean isCreditUse(Object billId, String entityName) {
        // Only AUDIT records count as confirmed, so pre-occupied SAVE records give false.
        QFilter filter = new QFilter("sourcebillid", "=", billId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // A null or empty entityName drops the source-type filter.
        if (entityName != null && !entityName.isEmpty()) {
            filter.and("sourcetype", "=", entityName);
        }
        return QueryServiceHelper.exists(CREDIT_USE, filter.toArray());
    }

    /**
     * 单据的授信占用记录；entityName为空时不限来源实体，没有时为null
     */
    public static DynamicObject getCreditUseBill(Object billId, String entityName) {
        return CreditLimitServiceHelper.getCreditUseBill(billId, entityName);
    }

    /**
     * 单据分录中是否有行选了授信
     */
    public static boolean isEntryCredit(DynamicObject bill, String entryName, String limitField) {
        // Gives false for an empty entry.
        return bill.getDynamicObjectCollection(entryName).stream().anyMatch(row -> row.getDynamicObject(limitField) != null);
    }

    /**
     * 金融机构所属的银行类别id（bd_finorginfo.bank_cate）；未设银行类别时为金融机构自身id
     */
    public static Long getBankCateIdByFinOrgId(long finOrgId) {
        DynamicObject finOrg = QueryServiceHelper.queryOne("bd_finorginfo", "id,bank_cate",
                new QFilter("id", "=", finOrgId).toArray());
        // A missing record or a zero bank_cate falls back to finOrgId itself.
        long bankCateId = finOrg == null ? 0L : finOrg.getLong("bank_cate");
        return bankCateId != 0L ? bankCateId : finOrgId;
    }

    /** 合同占用授信的请求：合同（行）按amount占用creditLimit */
    private static CreditLimitUseBean newUseBean(DynamicObject contract, DynamicObject creditLimit, BigDecimal amount,
                                                 long entryId, long finOrgId) {
        String entityName = contract.getDataEntityType().getName();
        CreditLimitUseBean bean = new CreditLimitUseBean();
        bean.setPkId(contract.getLong("id"));
        bean.setEntityName(entityName);
        bean.setSourceBillEntryId(entryId);
        // Investment contracts take the org from debtor; all other contracts take it from org.id.
        boolean isInvest = "cim_invest_contract".equals(entityName);
        bean.setOrgId(isInvest ? contract.getLong("debtor") : contract.getLong("org.id"));
        bean.setFinOrgId(finOrgId);
        bean.setCurrencyId(contract.getLong("currency.id"));
        String loanType = contract.getString("loantype");
        // Entrust and link-lend loans use ORG as the credit fin type; every other loan type uses
        // FINORG.
        bean.setCreditFinType(LoanTypeEnum.isEntrustLoan(loanType) || LoanTypeEnum.isLinklend(loanType)
                ? CreditFinTypeEnum.ORG.getValue() : CreditFinTypeEnum.FINORG.getValue());
        DynamicObject finProduct = contract.getDynamicObject("finproduct");
        // Without a finproduct, the credit type is 0 and the variety is empty.
        bean.setCreditTypeId(finProduct != null ? finProduct.getLong("credittype.id") : 0L);
        bean.setCreditVariety(finProduct != null ? finProduct.getString("name") : "");
        bean.setCreditLimitId(creditLimit.getLong("id"));
        bean.setCreditLimitNo(creditLimit.getString("number"));
        // The business amount and the maximum amount are both the given amount, at a 100 ratio.
        bean.setBizAmt(amount);
        bean.setMaxAmt(amount);
        bean.setCreditRatio(Constants.ONE_HUNDRED);
        bean.setStartDate(contract.getDate("startdate"));
        bean.setEndDate(contract.getDate("enddate"));
        return bean;
    }

    /** 借款申请占用的是同一授信时，占用从借款申请转入 */
    private static void takeOverFrom(CreditLimitUseBean bean, DynamicObject loanApply) {
        // When the limits differ, the source stays unset and the use is not taken over.
        if (loanApply.getLong("creditlimit.id") == bean.getCreditLimitId()) {
            bean.setSourceBillId(loanApply.getLong("id"));
            bean.setSourceType(LOAN_APPLY);
        }
    }

    /** 新合同先取得id，占用记录据此指向合同 */
    private static void ensureId(DynamicObject contract) {
        if (contract.getLong("id") == 0L) {
            // The id is generated under the contract's entity name.
            contract.set("id", DB.genLongId(contract.getDataEntityType().getName()));
        }
    }

    private static Date confirmDate(DynamicObject contract) {
        // A missing business date falls back to the current date.
        Date bizDate = contract.getDate("bizdate");
        return bizDate != null ? bizDate : DateUtils.getCurrentDate();
    }
}
