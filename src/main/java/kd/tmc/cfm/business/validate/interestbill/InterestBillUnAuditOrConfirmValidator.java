/*
 * Provides shared checks for unauditing or unconfirming interest bills. Each check adds an error
 * to every bill that fails and returns the bills that pass. A subclass chains the checks, so a
 * bill stops at its first failure and later checks see only the survivors. The head check takes
 * the raw array. The later checks return an empty input unchanged, which spares them a query.
 * Message texts come from a resource chosen per bill through getBizResource.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.repository.LoanContractBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 结息单反审核、反确认校验基类
 * 各校验方法返回过滤后的数据，供子类继续校验
 */
public abstract class InterestBillUnAuditOrConfirmValidator extends AbstractTmcBizOppValidator {

    /**
     * 基本信息校验
     * (期初单据校验)
     * (数据来源校验)
     * (已确认状态校验)
     * @return 过滤后的列表
     */
    protected List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        // Any non-empty value of this option turns off the data-source check below.
        String ykxFlag = (String) getOption().getVariables().get("ykx_fromLoanBill");
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject interestBill = dataEntity.getDataEntity();
            // Opening bills are rejected first and receive no other head checks.
            if (interestBill.getBoolean("isinit")) {
                addErrorMessage(dataEntity, getBizResource(interestBill).getIbUnauditContractinit());
            } else {
                String dataSource = interestBill.getString("datasource");
                // A bill from the ifm data source may be unaudited only through the
                // ifm_interestbill entity, unless the option above is set.
                if (EmptyUtil.isEmpty(ykxFlag) && DataSourceEnum.isIfm(dataSource) && !"ifm_interestbill".equals(interestBill.getDataEntityType().getName())) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.InterestBillUnAuditValidator_0.loadKDString());
                } else if (CfmBillSDKHelper.isUseSdkBlockConfirm(interestBill)
                        && "unaudit".equals(getOperateKey())
                        && ConfirmStatusEnum.isYetconfirm(interestBill.getString("confirmstatus"))) {
                    // This blocks only the unaudit operation, and only when confirmation is held
                    // through the SDK and the bill is already confirmed; unconfirm is not stopped
                    // here.
                    addErrorMessage(dataEntity, getBizResource(interestBill).getUnauditConfirmStatus());
                } else {
                    dataEntityList.add(dataEntity);
                }
            }
        }
        return dataEntityList;
    }

    /**
     * 协定合同是否已结束校验
     * @param dataEntities 校验前列表
     * @return 校验后列表
     */
    protected List<ExtendedDataEntity> validateLoanContract(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // Contract numbers are deduplicated and blanks are dropped, so a single query covers every
        // bill.
        Set<String> contractNos = dataEntities.stream()
                .map(d -> d.getDataEntity().getString("contractbillno"))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        // Only contracts that are both closed and flagged ishandend block the operation; a
        // contract closed any other way does not.
        QFilter qFilter = new QFilter("billno", "in", contractNos)
                .and("contractstatus", "=", LoanContractStatusEnum.CLOSED.getValue())
                .and("ishandend", "=", Boolean.TRUE);
        DynamicObjectCollection contractBills = LoanContractBillRepository.queryByFilter(qFilter, "id,billno");
        // When no matching contract exists, every bill passes and the input list is returned as
        // is.
        if (contractBills.isEmpty()) {
            return dataEntities;
        }
        // If two contracts share a number, the merge function keeps the first, so toMap does not
        // throw.
        Map<String, DynamicObject> contractNoMap = contractBills.stream().collect(
                Collectors.toMap(d -> d.getString("billno"), d -> d, (d1, d2) -> d1));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject interestBill = dataEntity.getDataEntity();
            DynamicObject contractBill =
                    contractNoMap.get(interestBill.getString("contractbillno"));
            if (EmptyUtil.isNoEmpty(contractBill)) {
                addErrorMessage(dataEntity,
                        String.format(getBizResource(interestBill).getIbUnOpContractByHandEnd(), contractBill.getString("billno")));
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 提起还款或反确认付款类型和之前单据是否一致校验
     * @param dataEntities 校验前列表
     * @return 校验后列表
     */
    protected List<ExtendedDataEntity> validatePayCorAndInt(List<ExtendedDataEntity> dataEntities,
                                                            boolean isUnConfirm) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<DynamicObject> interestBills =
                dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The helper returns a flag per interest bill id, and false marks a bill whose pay type
        // does not agree with earlier bills.
        Map<Long, Boolean> checkMap = InterestValidateHelper.checkPayCorAndInt(interestBills);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject interestBill = dataEntity.getDataEntity();
            if (!checkMap.get(interestBill.getLong("id"))) {
                AbstractBizResource bizResource = getBizResource(interestBill);
                addErrorMessage(dataEntity,
                        !isUnConfirm ? bizResource.getIbRePayBiz() : bizResource.getIbUnConfirmPayIntBill());
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 付款方式为还本付息时借据状态校验
     * @param dataEntities 校验前列表
     * @return 校验后列表
     */
    protected List<ExtendedDataEntity> validateLoanBill(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        Set<String> loanBillNos = dataEntities.stream()
                .map(d -> d.getDataEntity().getString("loanbillno")).collect(Collectors.toSet());
        DynamicObjectCollection loanBills = LoanBillRepository.getLoanBillByNos(loanBillNos,
                "id, billno, drawtype, notrepayamount");
        // Maps each loan bill number to whether its draw type is closeout.
        Map<String, Boolean> loanBillMap = loanBills.stream()
                .collect(Collectors.toMap(d -> d.getString("billno"), d -> DrawTypeEnum.isCloseout(d.getString("drawtype"))));
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject interestBill = dataEntity.getDataEntity();
            // Only bills that pay principal together with interest are checked; every other bill
            // passes. Such a bill is rejected when its loan bill is closed out.
            if (InterestValidateHelper.isPayprinandinte(interestBill)) {
                if (loanBillMap.get(interestBill.getString("loanbillno"))) {
                    AbstractBizResource bizResource = getBizResource(interestBill);
                    addErrorMessage(dataEntity, bizResource.getUnAuditOrConfirmPayIntBill());
                    continue;
                }
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * Protected, so a subclass can choose resources differently.
     */
    protected AbstractBizResource getBizResource(DynamicObject interestBill) {
        return BusinessHelper.getBizResource(interestBill);
    }
}
