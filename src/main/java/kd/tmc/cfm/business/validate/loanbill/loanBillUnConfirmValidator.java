/*
 * Blocks cancelling confirmation of loan bills. Every bill passes without checks when the comefrom
 * option variable is bizdealbill. Otherwise bills go through a chain in which each step keeps only
 * the previous step's survivors and records one error per rejected bill. The chain runs head
 * checks that apply only to bills whose creditor is not the settle center, then the inherited
 * apply-loan and repay-apply checks, then a downstream bill lookup. Under some confirm-blocking
 * settings, that lookup's pay-bill filter is narrowed so pay bills stop blocking.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class loanBillUnConfirmValidator extends LoanBillUnAuditOrComfirmValidator {

    /**
     * 此处只添加校验需要使用到的字段
     * @return 字段key列表
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        // This list differs from the un-audit validator's by adding settleintmode and leaving out
        // confirmstatus, renewalexpiredate and isnofixedterm.
        List<String> sic = new ArrayList<>(20);
        sic.add("contractbillno");
        sic.add("loancontractbill");
        sic.add("ratetype");
        sic.add("ratedeadline");
        sic.add("ratesign");
        sic.add("ratefloatpoint");
        sic.add("rateadjuststyle");
        sic.add("rateadjustdate");
        sic.add("rateadjustcycle");
        sic.add("renewalinterestrate");
        sic.add("amount");
        sic.add("drawamount");
        sic.add("interesttype");
        sic.add("referencerate");
        sic.add("clientorg");
        sic.add("repaymentway");
        sic.add("stageplan");
        sic.add("ratetype");
        sic.add("renewalinteresttype");
        sic.add("expiredate");
        sic.add("bizdate");
        sic.add("datasource");
        sic.add("loantype");
        sic.add("loaneracctbank");
        sic.add("accountbank");
        sic.add("productfactory");
        sic.add("ratehistory_entry");
        sic.add("isinit");
        sic.add("lendernature");
        sic.add("creditorg");
        sic.add("creditor");
        sic.add("creditortype");
        sic.add("textcreditor");
        sic.add("debtortype");
        sic.add("debtor");
        sic.add("textdebtor");
        sic.add("loancontractbill");
        sic.add("settleintmode");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // When the comefrom variable is absent, the value is null, the equals test fails and
        // validation runs.
        String variableValue = (String)getOption().getVariables().get("comefrom");
        if("bizdealbill".equals(variableValue)){
            return;
        }

        // 校验单据头相关必录项
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntities);

        // 外部贷款:关联的银行贷款若有申请借款单,不可以取消确认
        dataEntityList = validateHasApplyLoanBill(dataEntityList);
        // 外部贷款:关联的银行贷款在本地已生成本息还款单, 不允许取消确认
        dataEntityList = validateHasRepayApplyBill(dataEntityList);

        // 判断是否被放款单、付息单生成
        dataEntityList = validateHasTargetBill(dataEntityList);
    }

    /**
     * 校验单据头
     * @param dataEntities
     * @return 已处理的单据数据
     */
    @Override
    protected List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> dataEntitys = super.validateBillHead(dataEntities);
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();

            boolean isSettleCenter = CreditorTypeEnum.SETTLECENTER.getValue().equals(loanBill.getString("creditortype"));
            // Settle-center bills skip all three checks below and are always kept by this method.
            if(!isSettleCenter) {
                // 判断是否是集团内部贷款数据(外部单位放款)，如果是则不允许反审核
                if (BusinessHelper.isOutGroup(loanBill)) {
                    this.addErrorMessage(dataEntity, getBizResource(loanBill).getUnConfirmOutGroupData());
                    continue;
                }
                // 判断是否来源于当前系统，如果是则不允许取消确认,流程化开启时可数贷单可取消
                if (BusinessHelper.isSameSource(loanBill.getDataEntityType().getName(), loanBill.getString("datasource"))
                        && (!"cim_invest_loanbill".equals(loanBill.getDataEntityType().getName())
                            || !CfmBillSDKHelper.isBlockAutoConfirm())) {
                    this.addErrorMessage(dataEntity, getBizResource(loanBill).getUnConfirmSameSourceData());
                    continue;
                }
                // 不是已确认状态不能取消确认
                if (!ConfirmStatusEnum.isYetconfirm(loanBill.getString("confirmstatus"))) {
                    this.addErrorMessage(dataEntity, getBizResource(loanBill).getConfirmStatusError());
                    continue;
                }
            }
            dataEntityList.add(dataEntity);
        }

        return dataEntityList;
    }

    /**
     * 被下游单据引用的贷款单不能取消确认
     * @param dataEntities
     * @return
     */
    private List<ExtendedDataEntity> validateHasTargetBill(List<ExtendedDataEntity> dataEntities) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 批量查询放款单，付息单
        List<DynamicObject> loanBills = dataEntities.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());

        Map<Long, String> checkMap = BusinessHelper
                .checkTargetBillForInnerLoan(loanBills, getFilterMap(loanBills));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A blank or missing message for the bill's id means no blocking downstream bill was
            // found.
            String msg = checkMap.get(dataEntity.getDataEntity().getLong("id"));
            if (EmptyUtil.isNotBlank(msg)) {
                this.addErrorMessage(dataEntity, msg);
                continue;
            }
            dataEntityList.add(dataEntity);
        }

        return dataEntityList;
    }

    /**
     * 获取查询条件
     * @return
     */
    private Map<String, QFilter> getFilterMap(List<DynamicObject> loanBills) {
        Map<String, QFilter> filterMap = new HashMap<>(4);

        // 有被还款单引用的单据不能取消确认，同时校验还款单和流程中的还款单
        QFilter payBillFilter = new QFilter("billstatus", "not in", Arrays.asList("G", "F"));
        // The loan type, the SDK setting and the entity name all come from the first bill and
        // apply to the whole batch. validateHasTargetBill only calls this with a non-empty list.
        String loanType = loanBills.get(0).getString("loantype");
        // The pay-bill check is switched off when the SDK pre-check is on for the first bill, or
        // when the batch is a cfm_loanbill with auto confirm blocked and a link-lend or entrust
        // loan type.
        if(CfmBillSDKHelper.isUseSdkBlockConfirm(loanBills.get(0))
                || ("cfm_loanbill".equals(loanBills.get(0).getDynamicObjectType().getName()) && CfmBillSDKHelper.isBlockAutoConfirm()
                    && (LoanTypeEnum.isLinklend(loanType) || LoanTypeEnum.isEntrustLoan(loanType)))
        ) {
            // Adding id = 0 leaves only a record whose id is 0 able to match, so other pay bills
            // no longer block cancelling.
            payBillFilter.and("id", "=", 0L);
        }
        filterMap.put(CfmEntityEnum.CAS_PAYBILL.getValue(), payBillFilter);

        // 只校验本地的付息单
        QFilter intFilter = new QFilter("instbillctg", "!=", InterestbillctgEnum.PREPAYINT.getValue());
        // Interest bills in the prepay-interest category are left out, and the interest entity key
        // is chosen from the first bill's data source.
        Pair<String, String> intBotpPair = BatchIntBillHelper.getBatchIntBotpPair(loanBills.get(0).getString("datasource"));
        filterMap.put(intBotpPair.getValue(), intFilter);
        return filterMap;
    }
}
