/*
 * Sets the confirmation state of pre-interest bills during audit according to loan type. Entrust
 * and link-lend bills are confirmed with the current user and time when isAutoConfirm allows it or
 * the operation is a reverse; otherwise they are set to wait for confirmation. Bank, banks and
 * bond bills are always confirmed. Every confirmed bill goes through
 * LoanBillHelper.autoRedWriteOffOneSelf, and confirmed PREINT bills of the first group also get
 * opposite botp relations. Bills of any other loan type are left unchanged.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.AutoConfirmParamEnum;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmSysParamHelper;
import kd.tmc.cfm.common.helper.DealBotpRelationHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 预提利息单审核类
 */
public class PreInterestBillAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("datasource");
        selector.add("org");
        selector.add("creditorg");
        selector.add("creator");
        selector.add("calcoverint");
        selector.add("confirmstatus");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("loantype");
        selector.add("loanbillno");
        selector.add("batchnoid");
        selector.add("creditortype");
        selector.add("datasource");
        selector.add("bizdate");
        selector.add("operatetype");
        selector.add("sourcebillid");
        selector.add("debtortype");
        selector.add("textcreditor");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> operationVariable = this.getOperationVariable();
        OperateOption option = OperateOption.create();
        operationVariable.forEach(option::setVariableValue);
        for (DynamicObject preInterestBill : dataEntities) {
            if (LoanTypeEnum.isEntrustLoan(preInterestBill.getString("loantype")) || LoanTypeEnum.isLinklend(preInterestBill.getString("loantype"))) {
                String operateType = preInterestBill.getString("operatetype");
                // A reverse bill is confirmed whatever the organisation's auto-confirm setting.
                if (isAutoConfirm(preInterestBill) || PreIntOperateTypeEnum.isReverseInt(operateType)) {
                    preInterestBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
                    preInterestBill.set("confirmer", RequestContext.get().getCurrUserId());
                    preInterestBill.set("confirmtime", DateUtils.getCurrentTime());

                    List<DynamicObject> params = new ArrayList<>();
                    params.add(preInterestBill);
                   // Only a PREINT operation type creates the opposite botp relation; other types
                   // skip it.
                   if (PreIntOperateTypeEnum.isPreInt(operateType)) {
                       DealBotpRelationHelper.creatOppositeBotpRelation(params);
                   }
                   // The red write-off runs after the confirmation fields are set.
                   LoanBillHelper.autoRedWriteOffOneSelf(preInterestBill);
                } else {
                    //确认状态改成待确认
                    preInterestBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
                }
            } else if(LoanTypeEnum.isBankLoan(preInterestBill.getString("loantype"))
            || LoanTypeEnum.isBanksLoan(preInterestBill.getString("loantype"))
            || LoanTypeEnum.isBond(preInterestBill.getString("loantype"))){
                // Bank, banks and bond loans skip the auto-confirm parameter check entirely.
                preInterestBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
                preInterestBill.set("confirmer", RequestContext.get().getCurrUserId());
                preInterestBill.set("confirmtime", DateUtils.getCurrentTime());
                LoanBillHelper.autoRedWriteOffOneSelf(preInterestBill);
            }
        }
    }

    /**
     * @Description 是否自动确认,通过资金组织的参数
     * 
     * 0、资金组织为空时，直接自动确认
     * 1、判断数据来源是否是投资类型，如果是投资类，则取当前组织的资金组织的自动确认参数
     * 2、判断该资金组织是否有自动确认参数，如果没有，则为人工确认（待确认）
     * 3、如果有自动确认参数，则判断当前业务类型是否为自动确认，如果是则为自动确认，否则还是待确认
     * 
     * @param preInterestBill
     * @return
     */
    private boolean isAutoConfirm(DynamicObject preInterestBill) {
        // The org field comes from CfmBillCommonHelper based on data source and creditor type. An
        // INVEST bill reads the combo values of parameter cfm001 for that org, and any other bill
        // reads cim001. The result is true only when the entity is one of the two pre-interest
        // entities and the values contain the PREINTEREST value.
        String dataSource = preInterestBill.getString("datasource");
        String creditorType = preInterestBill.getString("creditortype");
        String orgFieldName = CfmBillCommonHelper.getFundOrgFieldName(dataSource, false, creditorType);
        String entityName = preInterestBill.getDataEntityType().getName();
        DynamicObject org = preInterestBill.getDynamicObject(orgFieldName);
        if(EmptyUtil.isEmpty(org)){
            return true;
        }
        // When the parameter yields no values, the set stays empty and the bill is not
        // auto-confirmed.
        Set<String> autoOps = new HashSet<>(5);
        if(DataSourceEnum.INVEST.getValue().equals(dataSource)){
            autoOps.addAll(CfmSysParamHelper.getParameterComboxs(org.getLong("id"), "cfm001"));
        }else{
            autoOps.addAll(CfmSysParamHelper.getParameterComboxs(org.getLong("id"), "cim001"));
        }
        // Any other entity returns false even when the PREINTEREST value is present.
        if((CfmEntityEnum.PREINTERESTBILL.getValue().equals(entityName) || CfmEntityEnum.CIM_PREINTERESTBILL.getValue().equals(entityName))
                && autoOps.contains(AutoConfirmParamEnum.PREINTEREST.getValue())){
            return true;
        }
        return false;
    }
}
