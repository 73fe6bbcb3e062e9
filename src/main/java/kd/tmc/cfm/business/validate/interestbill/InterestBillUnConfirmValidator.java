/*
 * Validates unconfirming a standard interest bill. The whole check is skipped when the
 * repaymentFlag option is "true". Otherwise the bills pass in turn through its own head check, the
 * closed-contract check, a helper-driven unconfirm business check, the pay-type consistency check
 * with the unconfirm message, and the loan draw-type check. Each step receives only the bills that
 * passed the one before.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 标准结息单反确认校验器
 */
public class InterestBillUnConfirmValidator extends InterestBillUnAuditOrConfirmValidator {

    @Override
    public List<String> getSelector() {
        // Adds the head fields that the inherited checks and the helpers read to the fields loaded
        // for each bill.
        List<String> sic = super.getSelector();
        sic.add("instbillctg");
        sic.add("loanbillno");
        sic.add("sourcebillid");
        sic.add("repaymentid");
        sic.add("id");
        sic.add("billstatus");
        sic.add("isinit");
        sic.add("lendernature");
        sic.add("datasource");
        sic.add("confirmstatus");
        sic.add("datasource");
        sic.add("creditortype");
        sic.add("debtortype");
        sic.add("contractbillno");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The default is "false", so only the exact text "true" skips all checks.
        if ("true".equals(getOption().getVariableValue("repaymentFlag", "false"))) {
            return;
        }
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntities);
        dataEntityList = validateLoanContract(dataEntityList);
        dataEntityList = validateOnUnConfirm(dataEntityList);
        // TRUE makes a pay-type mismatch report the unconfirm message rather than the repayment
        // message.
        dataEntityList = validatePayCorAndInt(dataEntityList, Boolean.TRUE);
        dataEntityList = validateLoanBill(dataEntityList);
    }

    @Override
    protected List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject interestBill = dataEntity.getDataEntity();
            if (interestBill.getBoolean("isinit")) {
                addErrorMessage(dataEntity, getBizResource(interestBill).getIbUnauditContractinit());
            } else if (!ConfirmStatusEnum.isYetconfirm(interestBill.getString("confirmstatus"))){
                addErrorMessage(dataEntity, getBizResource(interestBill).getConfirmStatusError());
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * [反确认单据]业务校验，存在错误或警告信息的单据不再继续校验
     * @param dataEntities 校验前列表
     * @return 校验后列表
     */
    private List<ExtendedDataEntity> validateOnUnConfirm(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<DynamicObject> interestBills =
                dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The helper returns an entry only for bills that have a problem, so a bill missing from
        // the map passes.
        Map<Long, ValidateBean> validateBeanMap = InterestValidateHelper.validateOnUnConfirm(interestBills, Boolean.FALSE);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long interestBillId = dataEntity.getDataEntity().getLong("id");
            ValidateBean validateBean = validateBeanMap.get(interestBillId);
            if (validateBean != null) {
                // The level follows isError, but a warning also removes the bill from every later
                // check, as the method comment states.
                addMessage(dataEntity, validateBean.getErrorInfo(), validateBean.isError() ? ErrorLevel.Error : ErrorLevel.Warning);
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

}
