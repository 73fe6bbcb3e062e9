/*
 * Message texts of the financing business validators and save handlers. BizResourceFactory picks
 * the resource that fits a bill's data source; this base class holds the wording of the financing
 * module's own bills (提款单, 还款单, 付息单), and IfmBizResource overrides the texts that read
 * differently for bills of the settlement center.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each getter returns one text through ResManager.loadKDString under its own resource ID. A text
 * with %s placeholders is returned unformatted: its callers fill it with String.format (row numbers
 * counted from 1, dates as yyyy-MM-dd, bill numbers). The two getters that take a parameter fill
 * it themselves.
 */
public abstract class AbstractBizResource {

    /**
     * Resource project passed to every loadKDString call. It is protected, so a subclass can load
     * its own texts under the same project. The IDs here run from AbstractBizResource_0 to _180 in
     * declaration order, so a new text here would take AbstractBizResource_181.
     */
    protected static final String SYSTEM_TYPE = "tmc-cfm-common";

    // ---- 确认、取消确认与反审核 ----
    public String getConfirmStatus() {
        // Rejects confirming a bill whose confirm status is not 待确认. It has no placeholder and can
        // be shown as returned.
        return ResManager.loadKDString("确认状态为待确认的单据才能确认。", "AbstractBizResource_0", SYSTEM_TYPE);
    }

    public String getConfirmSameSourceError() {
        // Confirmation applies only to bills that come from another system. This text rejects one
        // whose source is the current system.
        return ResManager.loadKDString("单据来源于当前系统，不需要确认。", "AbstractBizResource_1", SYSTEM_TYPE);
    }

    public String getConfirmStatusError() {
        // Counterpart of getConfirmStatus: only a bill already confirmed can have its confirmation
        // cancelled.
        return ResManager.loadKDString("确认状态为已确认的单据才能取消确认。", "AbstractBizResource_2", SYSTEM_TYPE);
    }

    public String getUnConfirmOutGroupData() {
        // Cancelling confirmation is refused when the loan was made by a unit outside the group.
        return ResManager.loadKDString("外部单位放款的单据不能取消确认。", "AbstractBizResource_3", SYSTEM_TYPE);
    }

    public String getUnConfirmSameSourceData() {
        return ResManager.loadKDString("单据来源于当前系统，不能取消确认。", "AbstractBizResource_4", SYSTEM_TYPE);
    }

    public String getUnauditConfirmStatus() {
        // Unaudit is allowed only while the confirm status is still 待确认.
        return ResManager.loadKDString("确认状态不是待确认，不能反审核。", "AbstractBizResource_5", SYSTEM_TYPE);
    }

    // ---- 贷款合同 ----
    public String getCbStatusError() {
        return ResManager.loadKDString("合同为已审核状态才能进行此操作。", "AbstractBizResource_6", SYSTEM_TYPE);
    }

    public String getCbContractStatusIngError() {
        // Two contract states pass this rule: 已登记 and 执行中. Unaudit in getCbUnauditContractStatus
        // allows only 已登记.
        return ResManager.loadKDString("合同状态为已登记或执行中才能进行此操作。", "AbstractBizResource_7", SYSTEM_TYPE);
    }

    public String getCbUnauditContractStatus() {
        return ResManager.loadKDString("合同状态为已登记才能反审核。", "AbstractBizResource_8", SYSTEM_TYPE);
    }

    public String getCbUnauditContractInit() {
        // Points the user to un-initializing in the initialization bill instead of unauditing the
        // generated contract.
        return ResManager.loadKDString("初始化生成的合同不能反审核，请在初始化单中反初始化。", "AbstractBizResource_9", SYSTEM_TYPE);
    }

    public String getCbIslimitCheck() {
        return ResManager.loadKDString("限制性条款为是时，限制性条款说明不能为空。", "AbstractBizResource_10", SYSTEM_TYPE);
    }

    public String getCbClientorgNotNull() {
        return ResManager.loadKDString("委托贷款的委托方不能为空。", "AbstractBizResource_11", SYSTEM_TYPE);
    }

    public String getCbEnddateMin() {
        // End date must be strictly later, so an end date equal to the start date fails this rule.
        return ResManager.loadKDString("结束日期必须晚于开始日期。", "AbstractBizResource_12", SYSTEM_TYPE);
    }

    public String getCbSigndateMin() {
        // Start date may equal the sign date; only an earlier start date is rejected.
        return ResManager.loadKDString("开始日期不能早于签约日期。", "AbstractBizResource_13", SYSTEM_TYPE);
    }

    public String getCbIntereStrateNotNull() {
        // Applies only to the fixed and agreed rate types. A floating rate is covered by
        // getReferenceRateNotNull instead.
        return ResManager.loadKDString("利率类型为固定利率或协定利率时，年利率不能为空。", "AbstractBizResource_14", SYSTEM_TYPE);
    }

    public String getCreditorCanNotNull() {
        return ResManager.loadKDString("债权人不能为空。", "AbstractBizResource_15", SYSTEM_TYPE);
    }

    public String checkCreditorNoData() {
        // getCreditorCanNotNull covers an empty creditor; this text covers a creditor that was
        // entered but whose data does not exist.
        return ResManager.loadKDString("债权人数据不存在，请重新填写债权人。", "AbstractBizResource_16", SYSTEM_TYPE);
    }

    public String getInbLoanorgSame() {
        return ResManager.loadKDString("债权人不能与借款组织相同。", "AbstractBizResource_17", SYSTEM_TYPE);
    }

    public String mustInputCreditorAcct() {
        return ResManager.loadKDString("关联方贷款且债权人类型为内部单位时，贷款人银行账号不能为空。", "AbstractBizResource_18", SYSTEM_TYPE);
    }

    public String getLoanFundOrgNotNull() {
        return ResManager.loadKDString("借款人不能为空。", "AbstractBizResource_19", SYSTEM_TYPE);
    }

    public String getTextDebtorCheck() {
        return ResManager.loadKDString("借款人数据不存在，请重新填写借款人。", "AbstractBizResource_20", SYSTEM_TYPE);
    }

    public String getTextDebtorsCheck() {
        // Used when a borrower entered by name matches more than one record, so the borrower
        // cannot be resolved.
        return ResManager.loadKDString("存在多个同名的借款人，请重新填写借款人。", "AbstractBizResource_21", SYSTEM_TYPE);
    }

    public String getInterestSettledPlanNotNull() {
        return ResManager.loadKDString("结息方式为按计划结息时，结息计划不能为空。", "AbstractBizResource_22", SYSTEM_TYPE);
    }

    public String getStagePlanNotNull() {
        return ResManager.loadKDString("当前还款方式下，分期还款计划不能为空。", "AbstractBizResource_23", SYSTEM_TYPE);
    }

    public String checkGuaranteeEntry() {
        return ResManager.loadKDString("占用的授信额度关联了担保合同，请先填写担保信息。", "AbstractBizResource_24", SYSTEM_TYPE);
    }

    public String getDrawAmtLessThanZero() {
        // A draw amount of exactly zero also fails, since the amount must be greater than 0.
        return ResManager.loadKDString("同步提款的提款金额要大于0。", "AbstractBizResource_25", SYSTEM_TYPE);
    }

    public String getDrawAmtLargeThanAmt() {
        return ResManager.loadKDString("同步提款的提款金额不能大于合同金额。", "AbstractBizResource_26", SYSTEM_TYPE);
    }

    public String getDrawAmtNotEqLoanAmt() {
        // The synchronous draw amount must equal the sum of the syndicate loan amounts. A
        // difference in either direction is rejected.
        return ResManager.loadKDString("同步提款的提款金额必须等于银团信息的贷款金额合计。", "AbstractBizResource_27", SYSTEM_TYPE);
    }

    public String getDrawAmtNotlargeConamt() {
        // One %s: the syndicate row whose loan amount exceeds its committed amount.
        return ResManager.loadKDString("银团信息第%s行的贷款金额不能大于承担金额。", "AbstractBizResource_28", SYSTEM_TYPE);
    }

    public String getStartInstDateLessThanEndDate() {
        return ResManager.loadKDString("同步提款的到期日期不能早于起息日期。", "AbstractBizResource_29", SYSTEM_TYPE);
    }

    public String getPayAmtLargeThanDrawAmt() {
        return ResManager.loadKDString("固定还款金额不能大于同步提款的提款金额。", "AbstractBizResource_30", SYSTEM_TYPE);
    }

    public String checkYkxActIntAmt() {
        // getYkx texts come in a pair: first the actual interest must be present, then it must be
        // strictly less than the draw amount.
        return ResManager.loadKDString("结息方式为预扣息时，实付利息不能为空。", "AbstractBizResource_31", SYSTEM_TYPE);
    }

    public String checkYkxActIntAmtLessDrawAmt() {
        return ResManager.loadKDString("结息方式为预扣息时，实付利息必须小于提款金额。", "AbstractBizResource_32", SYSTEM_TYPE);
    }

    /** %s: 合同的数据来源名称。 */
    public String checkContractBillsOpSite() {
        return ResManager.loadKDString("该合同来源于%s，请在来源系统中操作。", "AbstractBizResource_33", SYSTEM_TYPE);
    }

    /** %s: 合同编号。 */
    public String checkIsHandEndContract() {
        return ResManager.loadKDString("合同%s未手工终结，不能激活。", "AbstractBizResource_34", SYSTEM_TYPE);
    }

    /** %s: 合同的数据来源名称。 */
    public String checkBondLimit() {
        return ResManager.loadKDString("来源于%s的提款单占用的担保额度可用金额不足，不能激活。", "AbstractBizResource_35", SYSTEM_TYPE);
    }

    /** %s: 合同编号。 */
    public String getIbUnOpContractByHandEnd() {
        return ResManager.loadKDString("合同%s已手工终结，不能进行此操作。", "AbstractBizResource_36", SYSTEM_TYPE);
    }

    public String getPlanDrawDateNull() {
        return ResManager.loadKDString("提款计划的计划提款日期不能为空。", "AbstractBizResource_37", SYSTEM_TYPE);
    }

    public String getPlanDrawDateMin() {
        // One %s: the contract start date. A plan date equal to it passes.
        return ResManager.loadKDString("计划提款日期不能早于合同开始日期%s。", "AbstractBizResource_38", SYSTEM_TYPE);
    }

    public String getPlanDrawDateMax() {
        // One %s: the contract end date. A plan date equal to it passes.
        return ResManager.loadKDString("计划提款日期不能晚于合同结束日期%s。", "AbstractBizResource_39", SYSTEM_TYPE);
    }

    public String getPlanDrawAmountNull() {
        // A planned amount of 0 is rejected as well as a negative one.
        return ResManager.loadKDString("计划提款金额必须大于0。", "AbstractBizResource_40", SYSTEM_TYPE);
    }

    public String getSumPlanDrawAmountMax() {
        // The limit is on the sum of all plan rows, not on each row.
        return ResManager.loadKDString("计划提款金额合计不能大于合同金额。", "AbstractBizResource_41", SYSTEM_TYPE);
    }

    // ---- 利率 ----
    public String getRateTypeNotNull() {
        return ResManager.loadKDString("利率类型不能为空。", "AbstractBizResource_42", SYSTEM_TYPE);
    }

    public String getReferenceRateNotNull() {
        // Reference rate and adjustment style (next getter) are both required only when the rate
        // type is floating.
        return ResManager.loadKDString("利率类型为浮动利率时，参考利率不能为空。", "AbstractBizResource_43", SYSTEM_TYPE);
    }

    public String getRateAdjustStyleNotNull() {
        return ResManager.loadKDString("利率类型为浮动利率时，利率调整方式不能为空。", "AbstractBizResource_44", SYSTEM_TYPE);
    }

    public String getRatesignNotNull() {
        return ResManager.loadKDString("利率浮动符号不能为空。", "AbstractBizResource_45", SYSTEM_TYPE);
    }

    public String getRatefloatPointCanNotLessThanZero() {
        // A float point of exactly 0 passes; only negative values are rejected.
        return ResManager.loadKDString("利率浮动点不能小于0。", "AbstractBizResource_46", SYSTEM_TYPE);
    }

    public String getRateadjustDateNotNull() {
        return ResManager.loadKDString("利率调整方式为按周期调整时，首次利率调整日不能为空。", "AbstractBizResource_47", SYSTEM_TYPE);
    }

    public String getRateadjustDateRange() {
        // Contract-level check: the first adjustment date must lie within the borrowing term.
        // getLoanRateadjustDateRange is the loan-bill form: before the expiry date.
        return ResManager.loadKDString("首次利率调整日必须在借款期限之内。", "AbstractBizResource_48", SYSTEM_TYPE);
    }

    public String getLoanRateadjustDateRange() {
        return ResManager.loadKDString("首次利率调整日必须早于到期日期。", "AbstractBizResource_49", SYSTEM_TYPE);
    }

    public String getRateAdjustCycleNotNull() {
        // For cycle adjustment the cycle must be filled and greater than 0.
        return ResManager.loadKDString("利率调整方式为按周期调整时，利率调整周期不能为空且必须大于0。", "AbstractBizResource_50", SYSTEM_TYPE);
    }

    public String getRateAdjustCycleTypeNotNull() {
        return ResManager.loadKDString("利率调整方式为按周期调整时，利率调整周期类型不能为空。", "AbstractBizResource_51", SYSTEM_TYPE);
    }

    public String getRateAdjustCycleCanNotLessThanZero() {
        return ResManager.loadKDString("利率调整周期不能小于0。", "AbstractBizResource_52", SYSTEM_TYPE);
    }

    public String initBillRateloanrateadjuststyleCanNotNull() {
        return ResManager.loadKDString("提款信息的利率调整方式不能为空。", "AbstractBizResource_53", SYSTEM_TYPE);
    }

    public String getLoanRateAdjustCycleTypeNotNull() {
        return ResManager.loadKDString("提款信息的利率调整周期类型不能为空。", "AbstractBizResource_54", SYSTEM_TYPE);
    }

    public String getLoanRateAdjustCycleNotNull() {
        return ResManager.loadKDString("提款信息的利率调整周期不能为空。", "AbstractBizResource_55", SYSTEM_TYPE);
    }

    public String getInitRateAdjustStyleNotNull() {
        // Row-level forms of the rate checks for initialization: one %s each, the row number.
        return ResManager.loadKDString("第%s行的利率调整方式不能为空。", "AbstractBizResource_56", SYSTEM_TYPE);
    }

    public String getInitReferenceRateNotNull() {
        return ResManager.loadKDString("第%s行的参考利率不能为空。", "AbstractBizResource_57", SYSTEM_TYPE);
    }

    public String getInitRateadjustDateNotNull() {
        return ResManager.loadKDString("第%s行的首次利率调整日不能为空。", "AbstractBizResource_58", SYSTEM_TYPE);
    }

    public String getInitRateAdjustDatCheck() {
        // One %s: the row. The first adjustment date for the extension must fall between the
        // original expiry and the extended expiry.
        return ResManager.loadKDString("第%s行的展期首次利率调整日必须在到期日与展期到期日之间。", "AbstractBizResource_59", SYSTEM_TYPE);
    }

    public String getInitExtRateTypeNotNull() {
        return ResManager.loadKDString("展期利率类型不能为空。", "AbstractBizResource_60", SYSTEM_TYPE);
    }

    public String getExtReferenceRateNotNull() {
        return ResManager.loadKDString("展期利率类型为浮动利率时，展期参考利率不能为空。", "AbstractBizResource_61", SYSTEM_TYPE);
    }

    public String getInitExtRateAdjustStyleNotNull() {
        return ResManager.loadKDString("展期利率类型为浮动利率时，展期利率调整方式不能为空。", "AbstractBizResource_62", SYSTEM_TYPE);
    }

    public String checkExtLoanBillHasUnauditInt() {
        // Blocks unaudit while a loan bill touched by the adjustment still has unfinished interest
        // business.
        return ResManager.loadKDString("调整的提款单存在未完成的付息业务，不能反审核。", "AbstractBizResource_63", SYSTEM_TYPE);
    }

    /** %s: 利率调整单的数据来源名称。 */
    public String checkRateAdjustOpSite() {
        return ResManager.loadKDString("该利率调整单来源于%s，请在来源系统中操作。", "AbstractBizResource_64", SYSTEM_TYPE);
    }

    // ---- 展期 ----
    /** %1$s、%2$s: 允许范围的起止日期（yyyy-MM-dd）。 */
    public String getEbBizDateOut() {
        return ResManager.loadKDString("展期日期必须在%1$s至%2$s之间。", "AbstractBizResource_65", SYSTEM_TYPE);
    }

    /** %s: 原到期日（yyyy-MM-dd）。 */
    public String getEbExpiredateMin() {
        return ResManager.loadKDString("展期后到期日不能早于原到期日%s。", "AbstractBizResource_66", SYSTEM_TYPE);
    }

    public String getInbRenewaldateNotNull() {
        // The extension date and the post-extension expiry date (next getter) are each required on
        // their own.
        return ResManager.loadKDString("展期日期不能为空。", "AbstractBizResource_67", SYSTEM_TYPE);
    }

    public String getInbRenewalexpiredateNotNull() {
        return ResManager.loadKDString("展期后到期日不能为空。", "AbstractBizResource_68", SYSTEM_TYPE);
    }

    // ---- 提款单 ----
    public String getLoanStatusNotClose() {
        // Submission is refused once the contract has ended.
        return ResManager.loadKDString("合同已结束，不能提交。", "AbstractBizResource_69", SYSTEM_TYPE);
    }

    public String getLoantypeNotNull() {
        return ResManager.loadKDString("贷款分类不能为空。", "AbstractBizResource_70", SYSTEM_TYPE);
    }

    public String getLoanerAcctBankNotNull() {
        return ResManager.loadKDString("贷款人银行账号不能为空。", "AbstractBizResource_71", SYSTEM_TYPE);
    }

    public String getBondAcctBankNotNull() {
        return ResManager.loadKDString("募集资金账号不能为空。", "AbstractBizResource_72", SYSTEM_TYPE);
    }

    public String getLoanAcctBankNotNull() {
        return ResManager.loadKDString("贷款账号不能为空。", "AbstractBizResource_73", SYSTEM_TYPE);
    }

    public String getAcctBankNotNull() {
        return ResManager.loadKDString("收款账号不能为空。", "AbstractBizResource_74", SYSTEM_TYPE);
    }

    public String getLbSubmitCreditLimitNotNull() {
        // The credit limit on the contract is required only when the creditor type is financial
        // institution.
        return ResManager.loadKDString("债权人类型为金融机构时，合同的授信额度不能为空。", "AbstractBizResource_75", SYSTEM_TYPE);
    }

    public String getLbSubmitHaveRateAdjustBill() {
        // States the case that RateAdjustBillRepository.getAuditDateLargeCreateTime reports as
        // true for a loan bill: an audited contract rate adjustment whose audit date is after the
        // loan bill's createtime.
        return ResManager.loadKDString("存在提款单创建后审核的利率调整单，请先进行利率调整处理。", "AbstractBizResource_76", SYSTEM_TYPE);
    }

    public String getLbSCheduleSaveCheck() {
        // Worded as a notice, not a rejection: it says the repayment schedule has already been
        // re-sorted by repayment date.
        return ResManager.loadKDString("还款计划的还款日期顺序不正确，已按还款日期重新排序。", "AbstractBizResource_77", SYSTEM_TYPE);
    }

    public String getHaveRateAdjustBillCannotDO() {
        return ResManager.loadKDString("提款单已进行利率调整，不能反审核。", "AbstractBizResource_78", SYSTEM_TYPE);
    }

    public String getHaveRateAdjustBillCannotDO2(String adjustBillNo) {
        // adjustBillNo fills the single %s with the number of the rate adjustment bill that blocks
        // the unaudit.
        return ResManager.loadKDString("提款单存在利率调整单%s，不能反审核。", "AbstractBizResource_79", SYSTEM_TYPE, adjustBillNo);
    }

    public String getHasExtendBillCannotDO() {
        return ResManager.loadKDString("提款单已展期，不能反审核。", "AbstractBizResource_80", SYSTEM_TYPE);
    }

    public String getBillGenTypeMsg() {
        // Loan bills generated by settlement-center lending must be unaudited in the settlement
        // center, not here.
        return ResManager.loadKDString("该提款单由结算中心放款生成，不能反审核，请在结算中心操作。", "AbstractBizResource_81", SYSTEM_TYPE);
    }

    public String getCbUnauditLoanDrawType() {
        return ResManager.loadKDString("关联贷款的提款类型不是已提款，不能反审核。", "AbstractBizResource_82", SYSTEM_TYPE);
    }

    // ---- 还款单 ----
    /** %s: 还款日期校验不通过时的提示内容。 */
    public String getRepaydateCompare() {
        // One %s: the latest repayment date. A repayment on that same date passes.
        return ResManager.loadKDString("还款日期应晚于或等于最近还款日：%s。", "AbstractBizResource_83", SYSTEM_TYPE);
    }

    /** %s: 行权日校验不通过时的提示内容。 */
    public String getPowerdateCompare() {
        return ResManager.loadKDString("还款日期应晚于或等于最近行权日：%s。", "AbstractBizResource_84", SYSTEM_TYPE);
    }

    public String getLoansEntrysNotNull() {
        return ResManager.loadKDString("还款明细不能为空。", "AbstractBizResource_85", SYSTEM_TYPE);
    }

    public String checkEntryNoData() {
        // getLoansEntrysNotNull rejects a repayment with no entries; this text rejects an entry
        // whose loan bill is empty.
        return ResManager.loadKDString("还款明细中的提款单不能为空。", "AbstractBizResource_86", SYSTEM_TYPE);
    }

    public String getLoanStatus() {
        // Both conditions must hold: the loan bill must be audited and also confirmed.
        return ResManager.loadKDString("提款单必须为已审核且已确认状态。", "AbstractBizResource_87", SYSTEM_TYPE);
    }

    public String getRbRepaydateMin() {
        // Strictly later: a repayment dated on the lending date fails.
        return ResManager.loadKDString("还款日期必须晚于提款单的放款日期。", "AbstractBizResource_88", SYSTEM_TYPE);
    }

    public String getRbActinterestError() {
        // Applies only when interest is being paid; the actual interest must then exceed 0.
        return ResManager.loadKDString("支付利息时，实付利息必须大于0。", "AbstractBizResource_89", SYSTEM_TYPE);
    }

    public String getRbPayinterestDateMin() {
        // One %s: the last interest payment date. A repayment dated that same day passes.
        return ResManager.loadKDString("还款日期不能早于上次付息日%s。", "AbstractBizResource_90", SYSTEM_TYPE);
    }

    public String getRepayAmountSumCompare() {
        return ResManager.loadKDString("还款明细的还款金额合计必须等于还款金额。", "AbstractBizResource_91", SYSTEM_TYPE);
    }

    public String getRbLastRepayInst() {
        // When this repayment clears the remaining principal, paying interest in this period must
        // be ticked.
        return ResManager.loadKDString("本次还款将还清剩余本金，请勾选本期支付利息。", "AbstractBizResource_92", SYSTEM_TYPE);
    }

    public String getRbEndinstdateMinNew() {
        // One %s: the date the loan bill has settled interest up to. Unaudit is refused for
        // repayments dated on or before it.
        return ResManager.loadKDString("提款单已结息至%s，还款日期不晚于该日期的还款单不能反审核。", "AbstractBizResource_93", SYSTEM_TYPE);
    }

    public String getRbUnauditContractinit() {
        return ResManager.loadKDString("初始化生成的还款单不能进行此操作。", "AbstractBizResource_94", SYSTEM_TYPE);
    }

    public String getRepayBillGenTypeMsg() {
        return ResManager.loadKDString("该还款单由结算中心生成，不能反审核，请在结算中心操作。", "AbstractBizResource_95", SYSTEM_TYPE);
    }

    public String getSuretyRepayAmtLessAndEqualsRepayAmt() {
        // The surety deduction total may equal the repayment amount but not exceed it.
        return ResManager.loadKDString("保证金抵扣金额合计必须小于等于还款金额。", "AbstractBizResource_96", SYSTEM_TYPE);
    }

    // ---- 付息单与预提单 ----
    public String getIbUnauditContractinit() {
        // Initialization-generated interest bills are locked against these operations, as
        // initialization-generated repayments are by getRbUnauditContractinit.
        return ResManager.loadKDString("初始化生成的付息单不能进行此操作。", "AbstractBizResource_97", SYSTEM_TYPE);
    }

    /** %s: 在途利息单据编号，以逗号分隔。 */
    public String getIbSubmitOnlyoneValidator() {
        return ResManager.loadKDString("提款单存在在途的付息单%s，请先处理。", "AbstractBizResource_98", SYSTEM_TYPE);
    }

    public String getIbRePayBiz() {
        // Same condition with two operations: this text blocks unaudit, and
        // getIbUnConfirmPayIntBill blocks cancelling confirmation.
        return ResManager.loadKDString("付息单的付息类型与已处理的付息单不一致，不能反审核。", "AbstractBizResource_99", SYSTEM_TYPE);
    }

    public String getIbUnConfirmPayIntBill() {
        return ResManager.loadKDString("付息单的付息类型与已处理的付息单不一致，不能取消确认。", "AbstractBizResource_100", SYSTEM_TYPE);
    }

    public String getUnAuditOrConfirmPayIntBill() {
        // Once the loan bill is settled, interest bills produced by principal-and-interest
        // repayment can be neither unaudited nor unconfirmed.
        return ResManager.loadKDString("提款单已结清，还本付息生成的付息单不能反审核或取消确认。", "AbstractBizResource_101", SYSTEM_TYPE);
    }

    public String getPbUnauditCheck() {
        // Accrual bills: one already reversed by an interest bill cannot be unaudited, and only
        // the last one can be unaudited at all (next getter).
        return ResManager.loadKDString("预提单已被付息单冲销，不能反审核。", "AbstractBizResource_102", SYSTEM_TYPE);
    }

    public String getPbUnauditChecklast() {
        return ResManager.loadKDString("只能反审核最后一张预提单。", "AbstractBizResource_103", SYSTEM_TYPE);
    }

    // ---- 初始化：保存与结束初始化 ----
    public String getInbSaveInited() {
        // Saving is refused once the bill's initialization has finished.
        return ResManager.loadKDString("已初始化的单据不能保存。", "AbstractBizResource_104", SYSTEM_TYPE);
    }

    public String getInbStartdateNotNull() {
        return ResManager.loadKDString("开始日期不能为空。", "AbstractBizResource_105", SYSTEM_TYPE);
    }

    public String getInbEnddateNotNull() {
        return ResManager.loadKDString("结束日期不能为空。", "AbstractBizResource_106", SYSTEM_TYPE);
    }

    public String getInbEndLoanNotNull() {
        return ResManager.loadKDString("提款信息不能为空。", "AbstractBizResource_107", SYSTEM_TYPE);
    }

    public String getInbEndinitInitstatus() {
        // Ending initialization requires the status 初始化中. Un-initializing
        // (getInbDisendinitInitstatus) requires 已初始化.
        return ResManager.loadKDString("初始化状态为初始化中的单据才能结束初始化。", "AbstractBizResource_108", SYSTEM_TYPE);
    }

    public String getInbEndinitNolbill() {
        // The three number-generation texts differ only in bill kind: loan bill, repayment bill,
        // interest bill. Each points at the coding rule.
        return ResManager.loadKDString("提款单编号生成失败，请检查编码规则。", "AbstractBizResource_109", SYSTEM_TYPE);
    }

    public String getInbEndinitNorbill() {
        return ResManager.loadKDString("还款单编号生成失败，请检查编码规则。", "AbstractBizResource_110", SYSTEM_TYPE);
    }

    public String getInbEndinitNoibill() {
        return ResManager.loadKDString("利息单据编号生成失败，请检查编码规则。", "AbstractBizResource_111", SYSTEM_TYPE);
    }

    public String getInbStartdateCheck() {
        // Start of the per-row initialization dates. Each text carries one %s for the row, checked
        // against that row's value-start date (起息日).
        return ResManager.loadKDString("第%s行的计息开始日不能早于起息日。", "AbstractBizResource_112", SYSTEM_TYPE);
    }

    public String getInbReceivedateCheck() {
        return ResManager.loadKDString("第%s行的到账日不能早于起息日。", "AbstractBizResource_113", SYSTEM_TYPE);
    }

    public String getInbExpiredateCheck() {
        // Unlike the start and receive dates above, the expiry date must be strictly later than
        // the value-start date.
        return ResManager.loadKDString("第%s行的到期日必须晚于起息日。", "AbstractBizResource_114", SYSTEM_TYPE);
    }

    public String getInbRepayamountCheck() {
        // Repaid principal may equal the draw amount but not exceed it.
        return ResManager.loadKDString("第%s行的已还本金不能大于提款金额。", "AbstractBizResource_115", SYSTEM_TYPE);
    }

    public String getInbRepayadateNotNull() {
        // Repaid principal and its date go together. This text applies when the amount is above 0;
        // getRepayInfoCannotAllnull requires both to be filled together.
        return ResManager.loadKDString("第%s行已还本金大于0时，已还本日期不能为空。", "AbstractBizResource_116", SYSTEM_TYPE);
    }

    public String getInbRepayadateCheck() {
        return ResManager.loadKDString("第%s行的已还本日期必须晚于起息日。", "AbstractBizResource_117", SYSTEM_TYPE);
    }

    public String getRepayInfoCannotAllnull() {
        return ResManager.loadKDString("第%s行的已还本金与已还本日期必须同时填写。", "AbstractBizResource_118", SYSTEM_TYPE);
    }

    public String getInbEndinstdateCheck() {
        return ResManager.loadKDString("第%s行的已付息截止日不能早于起息日。", "AbstractBizResource_119", SYSTEM_TYPE);
    }

    public String getInbEndpreinstdateCheck() {
        // Accrual end date may not precede the paid-until date. getInbEndpreinstdateLdcheck bounds
        // it below by the value-start date as well.
        return ResManager.loadKDString("第%s行的预提截止日不能早于已付息截止日。", "AbstractBizResource_120", SYSTEM_TYPE);
    }

    public String getInbEndpreinstdateLdcheck() {
        return ResManager.loadKDString("第%s行的预提截止日不能早于起息日。", "AbstractBizResource_121", SYSTEM_TYPE);
    }

    public String getInbLoanexpiredateNotnull() {
        return ResManager.loadKDString("第%s行的展期到期日不能为空。", "AbstractBizResource_122", SYSTEM_TYPE);
    }

    public String getInbLoanexpiredateCheck() {
        // One %s: the row. The extended expiry may not be earlier than the original expiry.
        return ResManager.loadKDString("第%s行的展期到期日不能早于到期日。", "AbstractBizResource_123", SYSTEM_TYPE);
    }

    public String getInterestPublishPriceNotNull() {
        return ResManager.loadKDString("第%s行的发行价格不能为空。", "AbstractBizResource_124", SYSTEM_TYPE);
    }

    public String getLbDrawamountChecksum() {
        return ResManager.loadKDString("提款金额合计不能大于合同金额。", "AbstractBizResource_125", SYSTEM_TYPE);
    }

    public String getInbExrepaymentdateNotnull() {
        // Two %s in order: the row, then the repayment plan row. Example: String.format with 2 and
        // 3 reads 第2行还款计划第3行.
        return ResManager.loadKDString("第%s行还款计划第%s行的还款日期不能为空。", "AbstractBizResource_126", SYSTEM_TYPE);
    }

    public String getInbExdrawamountNotnull() {
        return ResManager.loadKDString("第%s行还款计划第%s行的还款金额不能为0。", "AbstractBizResource_127", SYSTEM_TYPE);
    }

    /** 依次为: 行号、还款计划行号、起息日、到期日（yyyy-MM-dd）。 */
    public String getInbExrepaymentdateCheck() {
        // The repayment date must be strictly after the value-start date and may equal the expiry
        // date.
        return ResManager.loadKDString("第%s行还款计划第%s行的还款日期应晚于起息日%s，且早于或等于到期日%s。", "AbstractBizResource_128", SYSTEM_TYPE);
    }

    /** 依次为: 行号、还款计划行号、上一行的还款日期（yyyy-MM-dd）。 */
    public String getInbExrepaymentdateMax() {
        return ResManager.loadKDString("第%s行还款计划第%s行的还款日期应晚于上一行的还款日期%s。", "AbstractBizResource_129", SYSTEM_TYPE);
    }

    public String getInbExdrawamountCheck() {
        // One %s: the row. The sum of that row's repayment plan must equal its draw amount
        // exactly.
        return ResManager.loadKDString("第%s行还款计划的还款金额合计必须等于提款金额。", "AbstractBizResource_130", SYSTEM_TYPE);
    }

    /** 依次为: 行号、以“、”连接的必录项名称（下面的 ...Label）。 */
    public String getMustInputMsg() {
        return ResManager.loadKDString("第%s行请填写：%s。", "AbstractBizResource_131", SYSTEM_TYPE);
    }

    public String getReferenceRateLabel() {
        // Plain labels with no placeholder or punctuation. Joined with 、, reference rate and
        // repayment way give 参考利率、还款方式 inside getMustInputMsg.
        return ResManager.loadKDString("参考利率", "AbstractBizResource_132", SYSTEM_TYPE);
    }

    public String getRepaymentWayLabel() {
        return ResManager.loadKDString("还款方式", "AbstractBizResource_133", SYSTEM_TYPE);
    }

    public String getStagePlanLabel() {
        return ResManager.loadKDString("分期还款计划", "AbstractBizResource_134", SYSTEM_TYPE);
    }

    public String getSettleIntModeLabel() {
        return ResManager.loadKDString("结息方式", "AbstractBizResource_135", SYSTEM_TYPE);
    }

    public String getInstSettledPlanLabel() {
        return ResManager.loadKDString("结息计划", "AbstractBizResource_136", SYSTEM_TYPE);
    }

    public String getInstAmountMustEqInstPlanAmountMsg() {
        // One %s: the row. The paid interest must equal the interest total of the settle plans
        // already paid.
        return ResManager.loadKDString("第%s行的已付利息必须等于已付款结息计划的利息金额合计。", "AbstractBizResource_137", SYSTEM_TYPE);
    }

    // ---- 初始化：单据规范 ----
    public String getEndPreInstDateCheck() {
        // The interest settle date may equal the accrual end date but not be after it.
        return ResManager.loadKDString("结息日期不能晚于预提截止日。", "AbstractBizResource_138", SYSTEM_TYPE);
    }

    public String getContractBasisNotMatchIntCalMethod() {
        // Contract-level check. getLoanBasisNotMatchIntCalMethodMsg is the same rule per row with
        // a %s.
        return ResManager.loadKDString("合同的计息基准与计息方式不匹配。", "AbstractBizResource_139", SYSTEM_TYPE);
    }

    public String getContractBankLoansNullMsg() {
        return ResManager.loadKDString("借款类型为银团贷款时，银团信息不能为空。", "AbstractBizResource_140", SYSTEM_TYPE);
    }

    public String getContractBankLoansIncompleteMsg() {
        // All three of role, bank and share amount are required on each syndicate row.
        return ResManager.loadKDString("银团信息的银行角色、银行和份额金额不能为空。", "AbstractBizResource_141", SYSTEM_TYPE);
    }

    /** 依次为: 行号、最后还款日期（yyyy-MM-dd）。 */
    public String getInstDateLargeRepayDateMsg() {
        // Two %s: the row, then the last repayment date. The rule applies only to rows whose
        // principal has been fully repaid.
        return ResManager.loadKDString("第%s行已还清本金，结息日期不能晚于最后还款日期%s。", "AbstractBizResource_142", SYSTEM_TYPE);
    }

    public String getLoanBasisNotMatchIntCalMethodMsg() {
        return ResManager.loadKDString("第%s行的计息基准与计息方式不匹配。", "AbstractBizResource_143", SYSTEM_TYPE);
    }

    public String getSettleIntModeNotMatchBulletPayRepaymentWayMsg() {
        // Repayment way decides the settle mode: bullet with interest at end needs 利随本清, and
        // bullet with periodic interest (next getter) needs 按计划结息.
        return ResManager.loadKDString("第%s行的还款方式为到期还本、利随本清时，结息方式必须为利随本清。", "AbstractBizResource_144", SYSTEM_TYPE);
    }

    public String getSettleIntModeNotMatchRegularPayInstRepayWayMsg() {
        return ResManager.loadKDString("第%s行的还款方式为到期还本、定期付息时，结息方式必须为按计划结息。", "AbstractBizResource_145", SYSTEM_TYPE);
    }

    public String getSettleIntModeNotMatchZeroRateMsg() {
        // With a zero rate, prepaid interest as the settle mode and any interest settle plan (next
        // getter) are both rejected.
        return ResManager.loadKDString("第%s行的利率为0时，结息方式不能为预扣息。", "AbstractBizResource_146", SYSTEM_TYPE);
    }

    public String getZeroRateNotSupportInstMsg() {
        return ResManager.loadKDString("第%s行的利率为0，不能录入结息计划。", "AbstractBizResource_147", SYSTEM_TYPE);
    }

    public String getPreInstDateLessStartInstDateMsg() {
        // Strictly later: an accrual end date equal to the interest start date fails.
        return ResManager.loadKDString("第%s行的预提截止日必须晚于计息开始日。", "AbstractBizResource_148", SYSTEM_TYPE);
    }

    public String getBankLoanMotMatchContractMsg() {
        return ResManager.loadKDString("第%s行的银团信息与合同的银团信息不一致。", "AbstractBizResource_149", SYSTEM_TYPE);
    }

    public String getShareAmtNotEqualContractMsg() {
        // One %s: the row. The syndicate share amounts on the row must equal its draw amount.
        // getBankLoanAmtNotMatchContactMsg then caps the sum over all rows per bank by the
        // contract.
        return ResManager.loadKDString("第%s行的银团份额金额合计必须等于提款金额。", "AbstractBizResource_150", SYSTEM_TYPE);
    }

    public String getBankLoanAmtNotMatchContactMsg() {
        return ResManager.loadKDString("各行的银团份额金额合计不能大于合同中对应银行的份额金额。", "AbstractBizResource_151", SYSTEM_TYPE);
    }

    public String getRepayDateRepeatMsg() {
        // Two %s: the row and the plan row whose repayment date repeats an earlier one.
        return ResManager.loadKDString("第%s行还款计划第%s行的还款日期重复。", "AbstractBizResource_152", SYSTEM_TYPE);
    }

    public String getZeroRateNotSupportRepayAndPrincipleMsg() {
        return ResManager.loadKDString("第%s行还款计划第%s行：利率为0时不能支付利息。", "AbstractBizResource_153", SYSTEM_TYPE);
    }

    public String getUnPayStateNotSupportRepayAndPrincipleMsg() {
        // A plan row that pays interest must have repay status 已付款.
        return ResManager.loadKDString("第%s行还款计划第%s行：支付利息的还款计划的还款状态必须为已付款。", "AbstractBizResource_154", SYSTEM_TYPE);
    }

    public String getRepayDateLessStarInstDateMsg() {
        return ResManager.loadKDString("第%s行还款计划第%s行：结息方式为预扣息时，还款日期必须晚于到期日期。", "AbstractBizResource_155", SYSTEM_TYPE);
    }

    public String getHasNoPrePayInstMsg() {
        // For prepaid interest there must be exactly one prepaid settle plan: none triggers this
        // text, and more than one triggers getMustHasOnePrePayInstMsg. Rows with another settle
        // mode may have none (getNotSupportPrePayInstMsg).
        return ResManager.loadKDString("第%s行的结息方式为预扣息，必须录入一条预扣息的结息计划。", "AbstractBizResource_156", SYSTEM_TYPE);
    }

    public String getNotSupportPrePayInstMsg() {
        return ResManager.loadKDString("第%s行的结息方式不是预扣息，不能录入预扣息的结息计划。", "AbstractBizResource_157", SYSTEM_TYPE);
    }

    public String getMustHasOnePrePayInstMsg() {
        return ResManager.loadKDString("第%s行只能录入一条预扣息的结息计划。", "AbstractBizResource_158", SYSTEM_TYPE);
    }

    public String getInstDateMustEqualExpireDateMsg() {
        // A prepaid settle plan's date must equal the expiry date, while the interest-paying plans
        // of that row must fall strictly after it (next getter).
        return ResManager.loadKDString("第%s行预扣息结息计划的结息日期必须等于到期日期。", "AbstractBizResource_159", SYSTEM_TYPE);
    }

    public String getInstDateMustLargeExpireDateMsg() {
        return ResManager.loadKDString("第%s行的结息方式为预扣息时，付息结息计划的结息日期必须晚于到期日期。", "AbstractBizResource_160", SYSTEM_TYPE);
    }

    public String getInstStateErrorMsg() {
        return ResManager.loadKDString("第%s行结息计划的付息状态必须为已付款。", "AbstractBizResource_161", SYSTEM_TYPE);
    }

    public String getInstDateMustLargeStartDateMsg() {
        // Two %s: the row and the settle plan row. The settle date must be strictly after the
        // interest start date.
        return ResManager.loadKDString("第%s行结息计划第%s行的结息日期必须晚于计息开始日期。", "AbstractBizResource_162", SYSTEM_TYPE);
    }

    public String getShareTypeMustSameMsg() {
        // One %s: the row. All expense rows under it must share one allocation method.
        return ResManager.loadKDString("第%s行费用明细的分摊方式必须一致。", "AbstractBizResource_163", SYSTEM_TYPE);
    }

    public String getPaymentWayCheck() {
        // Three repayment ways are rejected here: 等额本息, 等额本金 and 等本等息.
        return ResManager.loadKDString("还款方式不能为等额本息、等额本金或等本等息。", "AbstractBizResource_164", SYSTEM_TYPE);
    }

    public String getSettleIntModeCheck() {
        return ResManager.loadKDString("结息方式与还款方式不匹配。", "AbstractBizResource_165", SYSTEM_TYPE);
    }

    // ---- 初始化：反初始化 ----
    public String getInbDisendinitInitstatus() {
        // Un-initializing requires the status 已初始化.
        return ResManager.loadKDString("初始化状态为已初始化的单据才能反初始化。", "AbstractBizResource_166", SYSTEM_TYPE);
    }

    public String getContractChangeApplyCheckMsg() {
        // The following texts each name one kind of later document that blocks un-initializing:
        // change, extension, rate adjustment, loan and repayment applications.
        return ResManager.loadKDString("合同存在合同变更申请单，不能反初始化。", "AbstractBizResource_167", SYSTEM_TYPE);
    }

    public String getContractExtendApplyCheckMsg() {
        return ResManager.loadKDString("合同存在展期申请单，不能反初始化。", "AbstractBizResource_168", SYSTEM_TYPE);
    }

    public String getContractRateAdjustCheckMsg() {
        return ResManager.loadKDString("合同存在利率调整单，不能反初始化。", "AbstractBizResource_169", SYSTEM_TYPE);
    }

    public String getContractLoanApplyCheckMsg() {
        return ResManager.loadKDString("合同存在提款申请单，不能反初始化。", "AbstractBizResource_170", SYSTEM_TYPE);
    }

    public String getContractRepayApplyCheckMsg() {
        return ResManager.loadKDString("存在还款申请单，不能反初始化。", "AbstractBizResource_171", SYSTEM_TYPE);
    }

    public String getExtendDisendinitbill() {
        // These texts block un-initializing when bills not generated by initialization exist:
        // extensions, loan bills, repayments, interest bills and accrual bills.
        return ResManager.loadKDString("合同存在非初始化生成的展期单，不能反初始化。", "AbstractBizResource_172", SYSTEM_TYPE);
    }

    public String getInbDisendinit1bill() {
        return ResManager.loadKDString("合同存在非初始化生成的提款单，不能反初始化。", "AbstractBizResource_173", SYSTEM_TYPE);
    }

    public String getInbDisendinitRbill() {
        return ResManager.loadKDString("提款单存在非初始化生成的还款单，不能反初始化。", "AbstractBizResource_174", SYSTEM_TYPE);
    }

    public String getInbDisendinitIbILL() {
        return ResManager.loadKDString("提款单存在非初始化生成的付息单，不能反初始化。", "AbstractBizResource_175", SYSTEM_TYPE);
    }

    public String getInbDisendinitPbill() {
        return ResManager.loadKDString("提款单存在非初始化生成的预提单，不能反初始化。", "AbstractBizResource_176", SYSTEM_TYPE);
    }

    public String getExistsUnifyRelation(String billNos) {
        // billNos fills the single %s with the numbers of the linked unified-borrowing loan bills.
        return ResManager.loadKDString("提款单已被统借统还提款单%s关联，不能反初始化。", "AbstractBizResource_177", SYSTEM_TYPE, billNos);
    }

    public String getContractLoanChangeApplyCheckMsg() {
        return ResManager.loadKDString("提款单存在提款变更申请单，不能反初始化。", "AbstractBizResource_178", SYSTEM_TYPE);
    }

    public String getBatchInstCheckMsg() {
        // Batch interest bills and batch accrual bills (next getter) each block un-initializing of
        // the loan bill.
        return ResManager.loadKDString("提款单存在批量付息单，不能反初始化。", "AbstractBizResource_179", SYSTEM_TYPE);
    }

    public String getBatchPreInstCheckMsg() {
        return ResManager.loadKDString("提款单存在批量预提单，不能反初始化。", "AbstractBizResource_180", SYSTEM_TYPE);
    }
}
