/*
 * Message texts for bills of the settlement center (data source ifm). The center lends to its
 * member units, so its bills read 放款单, 本金收回单 and 收息单 where the financing module's own
 * bills read 提款单, 还款单 and 付息单; only the texts that differ are overridden here. It also
 * holds the texts of the batch interest un-audit check on downstream receipt and payment bills.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Every text is loaded through ResManager.loadKDString under its own key, IfmBizResource_0 to
 * IfmBizResource_53 in file order, together with SYSTEM_TYPE from the base class. The Chinese
 * literal is the default shown when the key has no translation. Translations are found by key, so
 * keys must stay unique and unchanged: reusing or renumbering one would attach another message's
 * translation. Texts not overridden here keep the base class wording, the same as CfmBizResource
 * returns.
 */
public class IfmBizResource extends AbstractBizResource {

    public String getExistTargetBillError() {
        return ResManager.loadKDString("存在下游单据，不能反审核：", "IfmBizResource_0", SYSTEM_TYPE);
    }

    /** 依次为: 下游单据名称、下游单据编号（以逗号分隔）。 */
    public String getExistTargetBillDetail() {
        // Each part ends with a full-width semicolon, so parts can be placed one after another.
        // For example, a bill name and "A001,A002" give "name：A001,A002；".
        return ResManager.loadKDString("%s：%s；", "IfmBizResource_1", SYSTEM_TYPE);
    }

    @Override
    public String getDrawAmtLessThanZero() {
        // This text and the next four word the amount and date rules for the loan amount entered
        // with the contract. The amount must be above zero, no more than the contract amount, and
        // equal to the syndicate loan total. The due date must not be before the start date. A
        // fixed repayment must not exceed the loan amount.
        return ResManager.loadKDString("同步放款的放款金额要大于0。", "IfmBizResource_2", SYSTEM_TYPE);
    }

    @Override
    public String getDrawAmtLargeThanAmt() {
        return ResManager.loadKDString("同步放款的放款金额不能大于合同金额。", "IfmBizResource_3", SYSTEM_TYPE);
    }

    @Override
    public String getDrawAmtNotEqLoanAmt() {
        return ResManager.loadKDString("同步放款的放款金额必须等于银团信息的贷款金额合计。", "IfmBizResource_4", SYSTEM_TYPE);
    }

    @Override
    public String getStartInstDateLessThanEndDate() {
        return ResManager.loadKDString("同步放款的到期日期不能早于起息日期。", "IfmBizResource_5", SYSTEM_TYPE);
    }

    @Override
    public String getPayAmtLargeThanDrawAmt() {
        return ResManager.loadKDString("固定还款金额不能大于同步放款的放款金额。", "IfmBizResource_6", SYSTEM_TYPE);
    }

    @Override
    public String checkYkxActIntAmtLessDrawAmt() {
        // For interest deducted in advance (预扣息), the actual interest must stay below the loan
        // amount. The same figure cannot serve as both the interest and the amount lent.
        return ResManager.loadKDString("结息方式为预扣息时，实付利息必须小于放款金额。", "IfmBizResource_7", SYSTEM_TYPE);
    }

    /** %s: 合同的数据来源名称。 */
    @Override
    public String checkBondLimit() {
        return ResManager.loadKDString("来源于%s的放款单占用的担保额度可用金额不足，不能激活。", "IfmBizResource_8", SYSTEM_TYPE);
    }

    @Override
    public String getPlanDrawDateNull() {
        // This text and the four after it cover the lending plan. A plan date must be set and must
        // fall within the contract dates, each plan amount must be above zero, and the plan total
        // must not exceed the contract amount.
        return ResManager.loadKDString("放款计划的计划放款日期不能为空。", "IfmBizResource_9", SYSTEM_TYPE);
    }

    @Override
    public String getPlanDrawDateMin() {
        // The returned text still holds %s, where the contract start date goes. Its sibling for
        // the end date works the same way.
        return ResManager.loadKDString("计划放款日期不能早于合同开始日期%s。", "IfmBizResource_10", SYSTEM_TYPE);
    }

    @Override
    public String getPlanDrawDateMax() {
        return ResManager.loadKDString("计划放款日期不能晚于合同结束日期%s。", "IfmBizResource_11", SYSTEM_TYPE);
    }

    @Override
    public String getPlanDrawAmountNull() {
        return ResManager.loadKDString("计划放款金额必须大于0。", "IfmBizResource_12", SYSTEM_TYPE);
    }

    @Override
    public String getSumPlanDrawAmountMax() {
        return ResManager.loadKDString("计划放款金额合计不能大于合同金额。", "IfmBizResource_13", SYSTEM_TYPE);
    }

    @Override
    public String initBillRateloanrateadjuststyleCanNotNull() {
        return ResManager.loadKDString("放款信息的利率调整方式不能为空。", "IfmBizResource_14", SYSTEM_TYPE);
    }

    @Override
    public String getLoanRateAdjustCycleTypeNotNull() {
        return ResManager.loadKDString("放款信息的利率调整周期类型不能为空。", "IfmBizResource_15", SYSTEM_TYPE);
    }

    @Override
    public String getLoanRateAdjustCycleNotNull() {
        return ResManager.loadKDString("放款信息的利率调整周期不能为空。", "IfmBizResource_16", SYSTEM_TYPE);
    }

    @Override
    public String checkExtLoanBillHasUnauditInt() {
        return ResManager.loadKDString("调整的放款单存在未完成的收息业务，不能反审核。", "IfmBizResource_17", SYSTEM_TYPE);
    }

    @Override
    public String getLbSubmitHaveRateAdjustBill() {
        return ResManager.loadKDString("存在放款单创建后审核的利率调整单，请先进行利率调整处理。", "IfmBizResource_18", SYSTEM_TYPE);
    }

    @Override
    public String getHaveRateAdjustBillCannotDO() {
        return ResManager.loadKDString("放款单已进行利率调整，不能反审核。", "IfmBizResource_19", SYSTEM_TYPE);
    }

    @Override
    public String getHaveRateAdjustBillCannotDO2(String adjustBillNo) {
        // This is the only method here that takes an argument. It passes adjustBillNo to
        // loadKDString as the value for %s, so the result comes back complete, e.g. RA001 gives
        // "放款单存在利率调整单RA001，不能反审核。".
        return ResManager.loadKDString("放款单存在利率调整单%s，不能反审核。", "IfmBizResource_20", SYSTEM_TYPE, adjustBillNo);
    }

    @Override
    public String getHasExtendBillCannotDO() {
        return ResManager.loadKDString("放款单已展期，不能反审核。", "IfmBizResource_21", SYSTEM_TYPE);
    }

    /** %s: 还款日期校验不通过时的提示内容。 */
    @Override
    public String getRepaydateCompare() {
        return ResManager.loadKDString("收回日期应晚于或等于最近收回日：%s。", "IfmBizResource_22", SYSTEM_TYPE);
    }

    @Override
    public String getLoansEntrysNotNull() {
        // The texts from here through the 本金收回单 rules use the settlement center's "recall" (收回)
        // wording where the financing module speaks of repayment.
        return ResManager.loadKDString("本金收回明细不能为空。", "IfmBizResource_23", SYSTEM_TYPE);
    }

    @Override
    public String checkEntryNoData() {
        return ResManager.loadKDString("本金收回明细中的放款单不能为空。", "IfmBizResource_24", SYSTEM_TYPE);
    }

    @Override
    public String getLoanStatus() {
        return ResManager.loadKDString("放款单必须为已审核且已确认状态。", "IfmBizResource_25", SYSTEM_TYPE);
    }

    @Override
    public String getRbRepaydateMin() {
        return ResManager.loadKDString("收回日期必须晚于放款单的放款日期。", "IfmBizResource_26", SYSTEM_TYPE);
    }

    @Override
    public String getRbActinterestError() {
        return ResManager.loadKDString("收取利息时，实收利息必须大于0。", "IfmBizResource_27", SYSTEM_TYPE);
    }

    @Override
    public String getRbPayinterestDateMin() {
        // The %s takes the last interest collection date, which the recall date must not precede.
        return ResManager.loadKDString("收回日期不能早于上次收息日%s。", "IfmBizResource_28", SYSTEM_TYPE);
    }

    @Override
    public String getRepayAmountSumCompare() {
        return ResManager.loadKDString("本金收回明细的收回金额合计必须等于收回金额。", "IfmBizResource_29", SYSTEM_TYPE);
    }

    @Override
    public String getRbLastRepayInst() {
        // Shown when a recall clears the remaining principal but interest collection for the
        // period is not ticked.
        return ResManager.loadKDString("本次收回将收清剩余本金，请勾选本期收取利息。", "IfmBizResource_30", SYSTEM_TYPE);
    }

    @Override
    public String getRbEndinstdateMinNew() {
        // The %s takes the date up to which the loan bill's interest is settled. Recall bills
        // dated on or before it are the ones this text refuses to un-audit.
        return ResManager.loadKDString("放款单已结息至%s，收回日期不晚于该日期的本金收回单不能反审核。", "IfmBizResource_31", SYSTEM_TYPE);
    }

    @Override
    public String getRbUnauditContractinit() {
        return ResManager.loadKDString("初始化生成的本金收回单不能进行此操作。", "IfmBizResource_32", SYSTEM_TYPE);
    }

    @Override
    public String getSuretyRepayAmtLessAndEqualsRepayAmt() {
        return ResManager.loadKDString("保证金抵扣金额合计必须小于等于收回金额。", "IfmBizResource_33", SYSTEM_TYPE);
    }

    @Override
    public String getIbUnauditContractinit() {
        return ResManager.loadKDString("初始化生成的收息单不能进行此操作。", "IfmBizResource_34", SYSTEM_TYPE);
    }

    /** %s: 在途利息单据编号，以逗号分隔。 */
    @Override
    public String getIbSubmitOnlyoneValidator() {
        return ResManager.loadKDString("放款单存在在途的收息单%s，请先处理。", "IfmBizResource_35", SYSTEM_TYPE);
    }

    @Override
    public String getIbRePayBiz() {
        return ResManager.loadKDString("收息单的收息类型与已处理的收息单不一致，不能反审核。", "IfmBizResource_36", SYSTEM_TYPE);
    }

    @Override
    public String getIbUnConfirmPayIntBill() {
        return ResManager.loadKDString("收息单的收息类型与已处理的收息单不一致，不能取消确认。", "IfmBizResource_37", SYSTEM_TYPE);
    }

    @Override
    public String getUnAuditOrConfirmPayIntBill() {
        return ResManager.loadKDString("放款单已结清，本息收回生成的收息单不能反审核或取消确认。", "IfmBizResource_38", SYSTEM_TYPE);
    }

    @Override
    public String getPbUnauditCheck() {
        return ResManager.loadKDString("预提单已被收息单冲销，不能反审核。", "IfmBizResource_39", SYSTEM_TYPE);
    }

    @Override
    public String getInbEndLoanNotNull() {
        return ResManager.loadKDString("放款信息不能为空。", "IfmBizResource_40", SYSTEM_TYPE);
    }

    @Override
    public String getInbEndinitNolbill() {
        // This text and the next report that no bill number could be produced from the coding rule
        // during initialization, for the loan bill and the recall bill respectively.
        return ResManager.loadKDString("放款单编号生成失败，请检查编码规则。", "IfmBizResource_41", SYSTEM_TYPE);
    }

    @Override
    public String getInbEndinitNorbill() {
        return ResManager.loadKDString("本金收回单编号生成失败，请检查编码规则。", "IfmBizResource_42", SYSTEM_TYPE);
    }

    @Override
    public String getInbRepayamountCheck() {
        // The %s in this text and in the next two takes a row number, read as "第3行" for row 3.
        return ResManager.loadKDString("第%s行的已还本金不能大于放款金额。", "IfmBizResource_43", SYSTEM_TYPE);
    }

    @Override
    public String getLbDrawamountChecksum() {
        return ResManager.loadKDString("放款金额合计不能大于合同金额。", "IfmBizResource_44", SYSTEM_TYPE);
    }

    @Override
    public String getInbExdrawamountCheck() {
        return ResManager.loadKDString("第%s行还款计划的还款金额合计必须等于放款金额。", "IfmBizResource_45", SYSTEM_TYPE);
    }

    @Override
    public String getShareAmtNotEqualContractMsg() {
        return ResManager.loadKDString("第%s行的银团份额金额合计必须等于放款金额。", "IfmBizResource_46", SYSTEM_TYPE);
    }

    @Override
    public String getInbDisendinit1bill() {
        // This text through the last one lists the reasons a contract or loan bill cannot be
        // un-initialized. Each reason is a bill that exists but was not made by initialization, or
        // a change application or batch bill.
        return ResManager.loadKDString("合同存在非初始化生成的放款单，不能反初始化。", "IfmBizResource_47", SYSTEM_TYPE);
    }

    @Override
    public String getInbDisendinitRbill() {
        return ResManager.loadKDString("放款单存在非初始化生成的本金收回单，不能反初始化。", "IfmBizResource_48", SYSTEM_TYPE);
    }

    @Override
    public String getInbDisendinitIbILL() {
        return ResManager.loadKDString("放款单存在非初始化生成的收息单，不能反初始化。", "IfmBizResource_49", SYSTEM_TYPE);
    }

    @Override
    public String getInbDisendinitPbill() {
        return ResManager.loadKDString("放款单存在非初始化生成的预提单，不能反初始化。", "IfmBizResource_50", SYSTEM_TYPE);
    }

    @Override
    public String getContractLoanChangeApplyCheckMsg() {
        return ResManager.loadKDString("放款单存在变更申请单，不能反初始化。", "IfmBizResource_51", SYSTEM_TYPE);
    }

    @Override
    public String getBatchInstCheckMsg() {
        return ResManager.loadKDString("放款单存在批量收息单，不能反初始化。", "IfmBizResource_52", SYSTEM_TYPE);
    }

    @Override
    public String getBatchPreInstCheckMsg() {
        return ResManager.loadKDString("放款单存在批量预提单，不能反初始化。", "IfmBizResource_53", SYSTEM_TYPE);
    }
}
