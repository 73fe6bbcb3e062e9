/*
 * Blocks un-auditing of a financing application while downstream documents still reference it.
 * Finance-lease applications are checked through BusinessHelper.checkTargetBills. All other
 * applications are checked by querying investment contracts whose source bill is this one.
 * Settlement-center applications whose business status is not "5" then get a further downstream
 * check, whose returned text becomes the error.
 */
package kd.tmc.cfm.business.validate.apply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资申请单反审核校验器
 */
public class LoanApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Parent fields are kept, and the two fields read directly in validate are added.
        List<String> selector = super.getSelector();
        selector.add("creditortype");
        selector.add("businessstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity entity : dataEntity) {
            DynamicObject data = entity.getDataEntity();
            // 如果融资申请单是融资租赁申请单，则校验下游是否有关联单据
            if("fl_financelease_apply".equals(data.getDataEntityType().getName())) {
                String checkTargetBillsMsg = BusinessHelper.checkTargetBills(data.getDataEntityType().getName(), data.getLong("id"));
                if(EmptyUtil.isNotBlank(checkTargetBillsMsg)) {
                    addErrorMessage(entity, ResManager.loadKDString("下游已有合同关联此融资租赁申请单，不能反审核。", "LoanApplyUnAuditValidator_1", "tmc-cfm-business", new Object[]{}));
                }
            }
            else {
                // 查询投资合同中是否有关联此申请单的合同
                DynamicObjectCollection dyColl = QueryServiceHelper.query("cim_invest_contract",
                        "billno",
                        new QFilter[]{new QFilter("sourcebillid", "=", data.getPkValue())});
                if (EmptyUtil.isNoEmpty(dyColl)) {
                    // Only the first matching investment contract's number is shown, even when
                    // several reference the bill.
                    addErrorMessage(entity, String.format(ResManager.loadKDString("合同号%s已关联此融资借款申请单，不能反审核。", "LoanApplyUnAuditValidator_0", "tmc-cfm-business", new Object[]{}), dyColl.get(0).getString("billno")));
                }
            }
            // 债权人类型为结算中心且业务状态不为5的，校验是否有下游单据关联
            String creditType = data.getString("creditortype");
            if(CreditorTypeEnum.SETTLECENTER.getValue().equals(creditType) && !"5".equals(data.getString("businessstatus"))) {
                // A finance-lease bill with a settlement-center creditor goes through
                // checkTargetBills a second time here and can receive both the fixed message and
                // this one.
                String checkTargetBillsMsg = BusinessHelper.checkTargetBills(data.getDataEntityType().getName(), data.getLong("id"));
                if(EmptyUtil.isNotBlank(checkTargetBillsMsg)) {
                    // The helper's non-blank return value is used directly as the message text.
                    addErrorMessage(entity, checkTargetBillsMsg);
                }
            }
        }
    }

}
