/*
 * Draws loan contracts by their draw plan (run by the auto-draw task). Each pending plan row
 * (e_drawstate "0") planned for today or earlier is marked as recorded ("1") and the contract is
 * saved; then each such row becomes a loan bill pushed from the contract, as a draw application is
 * pushed, with the row's date, amount and draw account, and saved, submitted and audited through the loan bill
 * operations.
 */
package kd.tmc.cfm.business.opservice.loancontractbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.operate.LoanBillOperate;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 合同自动提款服务
 */
public class LoanContractBillAutoDrawService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("notdrawamount");
        selector.add("drawdownplan_entry");
        selector.add("drawdownplan_entry.e_drawstate");
        selector.add("drawdownplan_entry.e_plandrawdate");
        selector.add("drawdownplan_entry.e_plandrawamt");
        selector.add("drawdownplan_entry.e_drawacctbank");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Date today = DateUtils.getCurrentDate();
        for (DynamicObject contractBill : dataEntities) {
            // 计划提款状态为待记录，计划提款日期小于等于当前日期
            List<DynamicObject> drawPlans = contractBill.getDynamicObjectCollection("drawdownplan_entry").stream()
                    .filter(dp -> "0".equals(dp.getString("e_drawstate")))
                    .filter(dp -> EmptyUtil.isNoEmpty(dp.getDate("e_plandrawdate"))
                            && dp.getDate("e_plandrawdate").compareTo(today) <= 0)
                    .collect(Collectors.toList());
            if (drawPlans.isEmpty()) {
                continue;
            }
            drawPlans.forEach(dp -> dp.set("e_drawstate", "1"));
            // Saved before the draws, so that what the loan bill operations store on the contract
            // is not overwritten by this copy.
            SaveServiceHelper.save(new DynamicObject[]{contractBill});
            for (DynamicObject drawPlan : drawPlans) {
                draw(contractBill, drawPlan);
            }
        }
    }

    private void draw(DynamicObject contractBill, DynamicObject drawPlan) {
        Date drawDate = drawPlan.getDate("e_plandrawdate");
        BigDecimal drawAmount = drawPlan.getBigDecimal("e_plandrawamt");
        DynamicObject[] loanBills = TmcBotpHelper.push(contractBill, "cfm_loanbill");
        DynamicObject loanBill = loanBills[0];
        loanBill.set("bizdate", drawDate);
        loanBill.set("startintdate", drawDate);
        loanBill.set("drawamount", drawAmount);
        loanBill.set("convertdrawamt", drawAmount);
        loanBill.set("convertrate", BigDecimal.ONE);
        loanBill.set("notdrawamount", contractBill.getBigDecimal("notdrawamount"));
        loanBill.set("rateadjustdate", drawDate);
        // 提款计划的提款账户为收款账户
        if (drawPlan.getDynamicObject("e_drawacctbank") != null) {
            loanBill.set("accountbank", drawPlan.getDynamicObject("e_drawacctbank"));
        }
        LoanBillOperate.save(loanBills, OperateOption.create());
        Object[] loanBillIds = {loanBill.getPkValue()};
        TmcOperateServiceHelper.execOperate("submit", "cfm_loanbill", loanBillIds, OperateOption.create());
        TmcOperateServiceHelper.execOperate("audit", "cfm_loanbill", loanBillIds, OperateOption.create());
    }
}
