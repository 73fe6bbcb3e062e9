/*
 * Provides shared steps for repayment-bill unaudit or confirm validators, which subclasses chain
 * together. validateBillHead drops bills rejected on head fields. getInterestBills loads interest
 * bills tied to the survivors' pay-interest loan entries. checkValidateIntBillResult maps
 * per-interest-bill findings back to their repayment bills. checkValidateResult applies a per-bill
 * error map. Each step passes on only the bills not yet rejected, so a bill gets at most one
 * message per step.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 还款单反审核/确认校验器
 */
public abstract class RepaymentBillUnAuditOrConfirmValidator extends AbstractTmcBizOppValidator {

    /**
     * Fields loaded for interest bills; repaymentid and sourcebillid are what
     * checkValidateIntBillResult groups and matches on.
     */
    private static final String[] INTEREST_PROPS = new String[] {"sourcebillid", "billno", "billstatus", "instbillctg",
        "lendernature", "repaymentid", "confirmstatus", "datasource", "creditortype", "debtortype"};

    /**
     * 校验单据头数据
     */
    protected List<ExtendedDataEntity> validateBillHead(List<ExtendedDataEntity> dataEntities) {
        // Empty input is returned unchanged rather than as a new list.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = (DynamicObject) dataEntity.getDataEntity();
            // Initial bills are rejected outright, and none of the later checks run for them.
            if (repayBill.getBoolean("isinit")) {
                addErrorMessage(dataEntity, getBizResource(repayBill).getRbUnauditContractinit());
                continue;
            }
            DynamicObject contractBillF7 = repayBill.getDynamicObject("loancontractbill");
            // Only a contract that is both closed and hand-ended blocks the operation; the message
            // is formatted with the contract number.
            if (EmptyUtil.isNoEmpty(contractBillF7)
                && LoanContractStatusEnum.isClosed(contractBillF7.getString("contractstatus"))
                && contractBillF7.getBoolean("ishandend")) {
                addErrorMessage(dataEntity, String.format(getBizResource(repayBill).getIbUnOpContractByHandEnd(), contractBillF7.getString("number")));
                continue;
            }
            // This applies only to the "unaudit" key, and only when SDK block-confirm is in use
            // and the bill is already confirmed.
            if (CfmBillSDKHelper.isUseSdkBlockConfirm(repayBill) && "unaudit".equals(getOperateKey())
                && ConfirmStatusEnum.isYetconfirm(repayBill.getString("confirmstatus"))) {
                addErrorMessage(dataEntity, getBizResource(repayBill).getUnauditConfirmStatus());
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验结果
     */
    protected void checkValidateResult(List<ExtendedDataEntity> dataEntities, Map<Long, String> validateMap, List<ExtendedDataEntity> dataEntityList) {
        // Bills are matched to validateMap by id. Survivors are appended to the caller's
        // dataEntityList rather than a new list, in input order.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long repayBillId = dataEntity.getDataEntity().getLong("id");
            String error = validateMap.get(repayBillId);
            if (EmptyUtil.isNoEmpty(error)) {
                addErrorMessage(dataEntity, error);
                continue;
            }
            dataEntityList.add(dataEntity);
        }
    }

    /**
     * 获取付息单据列表
     */
    protected DynamicObject[] getInterestBills(List<ExtendedDataEntity> dataEntities, QFilter qFilter) {
        // Only bills with at least one loan entry marked e_ispayinst contribute ids; bills without
        // one match no interest bill.
        Set<Long> repaymentBillIds = new HashSet<>(dataEntities.size());
        Set<Long> loanBillIds = new HashSet<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = (DynamicObject) dataEntity.getDataEntity();
            List<DynamicObject> payIntEntrys = repayBill.getDynamicObjectCollection("loans").stream()
                .filter(d -> d.getBoolean("e_ispayinst")).collect(Collectors.toList());
            if (!payIntEntrys.isEmpty()) {
                repaymentBillIds.add(repayBill.getLong("id"));
                payIntEntrys.forEach(d -> loanBillIds.add(d.getLong("e_loanbill.id")));
            }
        }
        // The two "in" conditions are independent, so a row may pair one bill's loan id with
        // another bill's id. checkValidateIntBillResult therefore re-matches rows by repaymentid
        // and by entry loan id.
        QFilter instFilter = (new QFilter("sourcebillid", "in", loanBillIds)).and(new QFilter("repaymentid", "in", repaymentBillIds));
        // An optional caller filter narrows the result further, joined with AND.
        if (qFilter != null) {
            instFilter.and(qFilter);
        }
        return TmcDataServiceHelper.load("cfm_interestbill", String.join(",", INTEREST_PROPS), instFilter.toArray());
    }

    /**
     * 校验付息单数据
     */
    protected List<ExtendedDataEntity> checkValidateIntBillResult(List<ExtendedDataEntity> dataEntities,
        DynamicObject[] interestBills, Map<Long, ValidateBean> validateBeanMap) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        Map<Long, List<DynamicObject>> interestBillMap = Arrays.stream(interestBills)
            .collect(Collectors.groupingBy(d -> d.getLong("repaymentid")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = (DynamicObject) dataEntity.getDataEntity();
            long repayBillId = repayBill.getLong("id");
            List<DynamicObject> interestBillList = interestBillMap.get(repayBillId);
            // A bill with no loaded interest bills passes this step unchanged.
            if (EmptyUtil.isEmpty(interestBillList)) {
                dataEntityList.add(dataEntity);
                continue;
            }
            boolean isBreak = false;
            // key-借款单Id
            Map<Long, DynamicObject> loanBillIdMap = interestBillList.stream()
                .collect(Collectors.toMap(d -> d.getLong("sourcebillid"), d -> d, (d1, d2) -> d1));
            for (DynamicObject enrty : repayBill.getDynamicObjectCollection("loans")) {
                if (!enrty.getBoolean("e_ispayinst")) {
                    continue;
                }
                DynamicObject interestBill = loanBillIdMap.get(enrty.getLong("e_loanbill.id"));
                if (interestBill == null) {
                    continue;
                }
                // validateBeanMap is keyed by interest bill id, and any entry means a finding. The
                // message is prefixed with the interest bill number and raised as Error or Warning
                // according to isError. Only the first finding per bill is reported.
                ValidateBean validateBean = validateBeanMap.get(interestBill.getLong("id"));
                if (validateBean != null) {
                    String msg = String.format(ResManager.loadKDString("付息处理单[%s]",
                        "RepaymentBillUnAuditValidator_0", "tmc-cfm-business", new Object[0]), interestBill.getString("billno"));
                    addMessage(dataEntity, msg + validateBean.getErrorInfo(),
                        validateBean.isError() ? ErrorLevel.Error : ErrorLevel.Warning);
                    isBreak = true;
                    break;
                }
            }
            // A bill with a finding is withheld from the result even when the finding is only a
            // warning.
            if (!isBreak) {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * A new factory is built on each call, and the resource is chosen by the bill's datasource.
     */
    protected AbstractBizResource getBizResource(DynamicObject repayBill) {
        return (new BizResourceFactory()).getBizResource(repayBill.getString("datasource"));
    }
}
