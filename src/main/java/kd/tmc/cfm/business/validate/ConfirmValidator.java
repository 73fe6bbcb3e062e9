/*
 * Checks bills before confirmation and flags every bill that may not be confirmed. getSelector
 * names the three fields that validate reads. validate then skips settlement-center bills and
 * applies a status check and a same-source check to the rest.
 */
package kd.tmc.cfm.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

/**
 * 确认校验器
 */
public class ConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        super.getSelector();
        // The list holds exactly the fields read in validate below.
        List<String> sic = new ArrayList<>();
        sic.add("confirmstatus");
        sic.add("datasource");
        sic.add("creditortype");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // One resource object supplies the text for both error messages, so it is created once for
        // the whole batch.
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource("");
        for(ExtendedDataEntity dataEntity : dataEntitys){
            DynamicObject bizBill = dataEntity.getDataEntity();
            String creditorType = bizBill.getString("creditortype");
            if(CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)){
                // 债权人类型为结算中心的不用校验
                continue;
            }
            // The status check and the source check are independent, so one bill can collect both
            // errors.
            String confirmstatus = bizBill.getString("confirmstatus");
            if(!ConfirmStatusEnum.isWaitconfirm(confirmstatus)){
                addErrorMessage(dataEntity, bizResource.getConfirmStatus());
            }
            String dataSource = bizBill.getString("datasource");
            String entityName = bizBill.getDataEntityType().getName();
            // The same-source check runs only when CfmBillSDKHelper says the SDK confirm block is
            // not in use. The bill's entity name and its datasource value are then compared by
            // BusinessHelper.isSameSource.
            if(!CfmBillSDKHelper.isUseSdkBlockConfirm(bizBill)) {
                if (BusinessHelper.isSameSource(entityName, dataSource)) {
                    addErrorMessage(dataEntity, bizResource.getConfirmSameSourceError());
                }
            }
        }
    }



}
