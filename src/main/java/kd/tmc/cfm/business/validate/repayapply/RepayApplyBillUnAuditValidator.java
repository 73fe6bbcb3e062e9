/*
 * Blocks un-auditing a repayment application while any downstream repayment bill linked through
 * repayapplyf7 has left the saved state. getSelector adds billstatus and datasource so that
 * validate can read them. validate then runs one query per bill and picks the error text by data
 * source.
 */
package kd.tmc.cfm.business.validate.repayapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 还款申请单 反审核校验器
 */
public class RepayApplyBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list rather than replacing it, so whatever the parent selects
        // stays selected.
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("datasource");
        return sic;
    }


    /**
     * <pre>
     *     只能在下游没有还款（付）单或单是暂存状态，才能反审核
     * </pre>
     * @param dataEntities
     * @throws KDBizException
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject currentBill = extendedDataEntity.getDataEntity();
            // 查询对应还款（付）单状态
            QFilter applyFilter = new QFilter("repayapplyf7", "=", currentBill.getPkValue());
            // Runs one query per bill being un-audited and fetches only id and billstatus, since
            // the status is all the check needs.
            DynamicObjectCollection repayBills = QueryServiceHelper.query("cfm_repaymentbill",
                    "id,billstatus", applyFilter.toArray());
            // 全部是暂存状态才能反审核
            boolean isAllSaveStauts = repayBills.stream().allMatch(o -> BillStatusEnum.SAVE.getValue().equals(o.getString("billstatus")));
            // allMatch is true on an empty result, so a bill with no downstream repayment bills
            // passes. Three saved bills and one submitted bill fail the check.
            if (!isAllSaveStauts) {
                // Bills whose datasource equals the FL value get the rent-payment wording. Any
                // other or empty source gets the repayment-bill wording.
                String dataSource = currentBill.getString("datasource");
                // 按数据来源给出不同的提示信息
                if (EmptyUtil.equals(dataSource, DataSourceEnum.FL.getValue())) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能在下游没有租金支付单或者租金支付单是暂存状态下反审核。","RepayApplyBillUnAuditValidator_2","tmc-cfm-business"));
                } else {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能在下游没有还款单或者还款单是暂存状态下反审核。","RepayApplyBillUnAuditValidator_1","tmc-cfm-business"));
                }
            }
        }
    }
}
