/*
 * Validates the draw-down plan rows of a loan contract when it is saved. validate skips bond and
 * finance-lease loan types, contracts without plan rows, and contracts whose primary key is 0. It
 * rejects more than one row when the draw way is one-off. Otherwise it passes the rows to
 * checkDrawDateAmount together with a message resource chosen by datasource.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DrawWayEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description:  借款合同
 */
public class LoanContractDrawPlanSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Fields loaded for the checks, including the plan entry and its columns, which are addressed
     * as entry.column.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(10);
        selector.add("startdate");
        selector.add("enddate");
        selector.add("renewalexpiredate");
        selector.add("issyncdraw");
        selector.add("iscycleloan");
        selector.add("amount");
        selector.add("currency");
        selector.add("loantype");
        selector.add("datasource");
        selector.add("drawway");
        selector.add("drawdownplan_entry");
        selector.add("drawdownplan_entry" + "." + "seq");
        selector.add("drawdownplan_entry" + "." + "e_plandrawdate");
        selector.add("drawdownplan_entry" + "." + "e_plandrawamt");
        selector.add("drawdownplan_entry" + "." + "e_drawstate");
        selector.add("drawdownplan_entry" + "." + "e_drawacctbank");
        selector.add("drawdownplan_entry" + "." + "e_drawmodifier");
        selector.add("drawdownplan_entry" + "." + "e_drawmodifytime");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject contractBill = dataEntity.getDataEntity();
            // 融资租赁、债券发行的不走提款计划校验
            String loanType = contractBill.getString("loantype");
            if (BizTypeEnum.isBond(loanType) || BizTypeEnum.isFinLease(loanType)) {
                continue;
            }
            // 提款计划从表
            DynamicObjectCollection drawPlanEntry = contractBill.getDynamicObjectCollection("drawdownplan_entry");
            // An empty plan or a primary key of 0 ends the check for this contract without any
            // message.
            if (EmptyUtil.isEmpty(drawPlanEntry) || (Long) contractBill.getPkValue() == 0L) {
                continue;
            }
            String drawWay = contractBill.getString("drawway");
            // With a one-off draw way only a single plan row is allowed; a second row rejects the
            // contract before any date or amount check.
            if (DrawWayEnum.ONCE.getValue().equals(drawWay) && drawPlanEntry.size() > 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("提款/放款方式为一次性，只能有一笔计划。", "LoanContractDrawPlanSaveValidator_1", "tmc-cfm-business", new Object[0]));
                continue;
            }
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(contractBill.getString("datasource"));
            checkDrawDateAmount(dataEntity,contractBill, drawPlanEntry,bizResource);
        }
    }


    /**
     * 校验提款计划
     * 1.提款计划的日期在合同起止日期内
     * 2.提款计划金额必须大于0，非循环贷款时计划金额合计不能超过合同金额
     */
    private void checkDrawDateAmount(ExtendedDataEntity dataEntity,DynamicObject contractBill,DynamicObjectCollection drawPlanEntry,AbstractBizResource bizResource){
        Date contractStartDate = contractBill.getDate("startdate");
        Date contractEndDate = contractBill.getDate("enddate");
        // A renewal expiry date, when present, replaces enddate as the upper bound, so plan dates
        // up to the renewed expiry are accepted.
        Date renewalExpiredate = contractBill.getDate("renewalexpiredate");
        if(EmptyUtil.isNoEmpty(renewalExpiredate)){
            contractEndDate = renewalExpiredate;
        }
        BigDecimal sumDrawAmount = BigDecimal.ZERO;
        for (int i = 0; i < drawPlanEntry.size(); i++) {
            DynamicObject drawPlan = (DynamicObject) drawPlanEntry.get(i);
            Date planDrawDate = drawPlan.getDate("e_plandrawdate");
            // A row without a plan date stops the check of the remaining rows and also skips the
            // total check.
            if(EmptyUtil.isEmpty(planDrawDate)){
                this.addErrorMessage(dataEntity, bizResource.getPlanDrawDateNull());
                return;
            }
            // The date and amount checks do not stop the loop, so each offending row adds its own
            // messages and one row can add more than one.
            if(planDrawDate.before(contractStartDate)){
                this.addErrorMessage(dataEntity,String.format(bizResource.getPlanDrawDateMin(),DateUtils.formatString(contractStartDate,"yyyy-MM-dd")));
            }
            // The upper-bound check is skipped when neither enddate nor renewalexpiredate is set.
            if(EmptyUtil.isNoEmpty(contractEndDate) && planDrawDate.after(contractEndDate)){
                this.addErrorMessage(dataEntity,String.format(bizResource.getPlanDrawDateMax(),DateUtils.formatString(contractEndDate,"yyyy-MM-dd")));
            }
            BigDecimal planDrawAmt = drawPlan.getBigDecimal("e_plandrawamt");
            if(EmptyUtil.isEmpty(planDrawAmt) || planDrawAmt.compareTo(BigDecimal.ZERO) <= 0){
                this.addErrorMessage(dataEntity,bizResource.getPlanDrawAmountNull());
            }
            // Non-positive amounts still count toward the sum; only null amounts are left out. For
            // example, rows of 600 and 500 on a non-cycle contract of 1000 give a sum of 1100 and
            // the total-exceeds message.
            if(planDrawAmt != null){
                sumDrawAmount = sumDrawAmount.add(planDrawAmt);
            }
        }
        // Cycle loans may plan more in total than the contract amount.
        if(!contractBill.getBoolean("iscycleloan")
                && sumDrawAmount.compareTo(contractBill.getBigDecimal("amount")) > 0){
            this.addErrorMessage(dataEntity,bizResource.getSumPlanDrawAmountMax());
        }
    }
}
