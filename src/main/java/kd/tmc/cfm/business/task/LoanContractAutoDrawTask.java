/*
 * Scheduled task that runs the autodraw operation on loan contracts that have a due, pending
 * drawdown plan. It first gathers the ids of blocked contracts: those with loan bills not yet
 * audited or not confirmed, and those with draw applications still in apply, handling or
 * not-handled status. It then loads audited, confirmed contracts in registered or executing
 * status. Each contract that is not blocked and has a due plan gets one autodraw call, and the
 * result is logged without failing the task.
 */
package kd.tmc.cfm.business.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 合同自动提款调度任务
 */
public class LoanContractAutoDrawTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(LoanContractAutoDrawTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("开始自动提款调度任务, param={}。", SerializationUtils.toJsonString(paramMap));
        List<Long> contractIds = getContractIdsByLoan();
        // Ids from both queries share one list; duplicates do not matter because the list is only
        // used for contains lookups.
        contractIds.addAll(getContractIdsByApply());
        DynamicObject[] contractBills = getContractBills();
        for (DynamicObject contractBill : contractBills) {
            // A blocked contract is skipped entirely, even if it has due plans.
            if (contractIds.contains(contractBill.getLong("id"))) {
                continue;
            }
            // 计划提款状态为待记录，计划提款日期小于等于当前日期
            DynamicObjectCollection drawPlans = contractBill.getDynamicObjectCollection("drawdownplan_entry");
            if (EmptyUtil.isEmpty(drawPlans)) {
                continue;
            }
            // A plan matches when its draw state is "0" and its plan date is set and on or before
            // today. With today the 10th, a pending plan dated the 12th does not match, but one
            // dated the 8th does. Only the presence of a match matters; the plan itself is not
            // passed on.
            Optional<DynamicObject> firstPlan = drawPlans.stream()
                    .filter(dp -> "0".equals(dp.getString("e_drawstate")))
                    .filter(dp -> EmptyUtil.isNoEmpty(dp.getDate("e_plandrawdate"))
                            && dp.getDate("e_plandrawdate").compareTo(DateUtils.getCurrentDate()) <= 0).findFirst();
            if (firstPlan.isPresent()) {
                // Running without throwing lets one failing contract leave the remaining contracts
                // processed.
                OperationResult autoDraw = TmcOperateServiceHelper.execOperateWithoutThrow("autodraw", contractBill.getDataEntityType().getName(), new Object[]{contractBill.getPkValue()}, OperateOption.create());
                buildLog(autoDraw);
            }
        }
        logger.info("结束自动提款调度任务。");
    }

    private DynamicObject[] getContractBills() {
        // 查询已审核、已确认且登记或执行中的合同
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())
                .and(new QFilter("contractstatus","in", Arrays.asList(LoanContractStatusEnum.REGISTERED.getValue(),LoanContractStatusEnum.EXECUTING.getValue())));
        // The drawdown plan entry fields are selected because the plan filter in execute reads
        // them.
        String selects = "id, billno, drawdownplan_entry, drawdownplan_entry.e_drawstate, drawdownplan_entry.e_plandrawdate";
        DynamicObject[] contractBills = TmcDataServiceHelper.load("cfm_loancontractbill", selects, filter.toArray());
        return contractBills;
    }

    private List<Long> getContractIdsByLoan() {
        // 支用单未审核或者未业务确认
        QFilter filter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()).or("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue());
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill", "loancontractbill", filter.toArray());
        List<Long> contractIds = loanBills.stream().map(o -> o.getLong("loancontractbill")).collect(Collectors.toList());
        return contractIds;
    }

    private List<Long> getContractIdsByApply() {
        // 放款申请未处理完成
        QFilter filter = new QFilter("businessstatus", "in", Arrays.asList(ApplyBusinessStatusEnum.APPLY.getValue(),
                                                ApplyBusinessStatusEnum.HANDING.getValue(),
                                                ApplyBusinessStatusEnum.NOTHAND.getValue()));
        DynamicObjectCollection drawApplyBills = QueryServiceHelper.query("cfm_draw_apply", "loancontractbill", filter.toArray());
        List<Long> contractIds = drawApplyBills.stream().map(o -> o.getLong("loancontractbill")).collect(Collectors.toList());
        return contractIds;
    }

    /**
     * Logs the success count, validation message, overall message and sponsor of one operation
     * result; getValidateResult must not return null.
     */
    private void buildLog(OperationResult result) {
        logger.info("合同自动结清调度");
        logger.info("成功条数" + result.getSuccessPkIds().size());
        logger.info("校验信息" + result.getValidateResult().getMessage());
        logger.info("总信息" + result.getMessage());
        logger.info("总信息" + result.getSponsor());
        logger.info("执行完成时间" + DateUtils.getCurrentTime());
    }

    /**
     * 是否支持周期任务重调度
     */
    @Override
    public boolean isSupportReSchedule(){
        // Lets the scheduler reschedule this periodic task.
        return true;
    }
}
