/*
 * Manages the pre-pay interest bill that belongs to a Ykx loan bill through each stage of the loan
 * bill's life. On audit it pushes an interest bill from the loan bill through BOTP, fills it from
 * the first interest plan row, then submits and audits it. On confirm it business-confirms that
 * bill. On unaudit or unconfirm it unaudits and deletes the bill and removes the BOTP link.
 * Rollback unaudits and resubmits the loan bill itself. Every operation runs with an OperateOption
 * that carries OP_VAR_YKX set to the loan bill id, and each step keeps the loan bill's endinstdate
 * in line with whether the interest bill exists.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.operate.InterestBillOperate;
import kd.tmc.cfm.common.operate.LoanBillOperate;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class LoanBillYkxServiceHelper {

    /**
     * Option variable key. getOperateOption sets its value to the loan bill id as a string;
     * isYkxOp checks only that the key is present, not its value.
     */
    public static final String OP_VAR_YKX = "ykx_fromLoanBill";

    private static final Log log = LogFactory.getLog(LoanBillYkxServiceHelper.class);

    /**
     * Returns null when the bill is skipped by checkIsYkx or when the interest plan or its
     * subentries are empty. Returns a synthetic success when a pre-pay interest bill already
     * exists. Otherwise it returns the result of the submit, or of the audit if the submit
     * succeeded.
     */
    public static OperationResult auditLoanBillForYkx(DynamicObject loanBill){
        if(checkIsYkx(loanBill)) {
            return null;
        }
        long loanBillId = loanBill.getLong("id");
        log.info("开始生成预扣息利息单, loanbillId: {}",loanBillId);
        DynamicObjectCollection intEntry = loanBill.getDynamicObjectCollection("interest_entry");
        if(EmptyUtil.isEmpty(intEntry)){
            log.info("付息计划为空,无法生成预扣息利息单, loanbillId: {}",loanBillId);
            return null;
        }
        DynamicObjectCollection intBills = InterestBillRepository.queryPrePayInterestBills(Collections.singletonList(loanBillId),false);
        // If a pre-pay interest bill already exists, no second one is pushed. Only endinstdate is
        // copied from the first bill found, so repeating the call does not create duplicates.
        if(EmptyUtil.isNoEmpty(intBills)) {
            log.info("已经生成过预扣息利息单, loanbillId: {}",loanBillId);
            //保存提款单时候，只更新【最后付息日】
            DynamicObject interestBill = intBills.get(0);
            loanBill.set("endinstdate",interestBill.getDate("endinstdate"));
            return getSuccessOperationResult();
        }
        boolean isSettler = false;
        String loanType = loanBill.getString("loantype");
        String dataSource = loanBill.getString("datasource");
        // The BOTP source/target pair normally depends on loan type and data source. For
        // ifm_loanbill entities it is forced to ifm_loanbill to ifm_interestbill, and isSettler is
        // set when the creditor type is the settle center.
        Pair<String, String> intBotpPair = BatchIntBillHelper.getIntBotpPair(loanType, dataSource);
        if(loanBill.getDataEntityType().getName().equals("ifm_loanbill")){
            intBotpPair = Pair.of("ifm_loanbill","ifm_interestbill");
            isSettler = loanBill.getString("creditortype").equals(CreditorTypeEnum.SETTLECENTER.getValue());
        }
        // The push needs only the source entity type and id, so a fresh object carrying just the
        // id stands in for the source. Only interestBills[0] is used afterwards.
        DynamicObject sourceBill = TmcDataServiceHelper.newDynamicObject(intBotpPair.getLeft());
        sourceBill.set("id",loanBill.getLong("id"));
        DynamicObject[] interestBills = TmcBotpHelper.push(sourceBill,intBotpPair.getRight());
        //取第一条计息计划
        DynamicObject interestBill = interestBills[0];
        // Only the first interest plan row feeds the interest bill. Its interestcalamount becomes
        // predictinstamt.
        DynamicObject intPlan = intEntry.get(0);
        //预扣息利息单的单据分类为预扣息
        interestBill.set("instbillctg", InterestbillctgEnum.PREPAYINT.getValue());
        //预扣息利息单的业务日期为提款单的业务日期
        interestBill.set("bizdate",loanBill.getDate("bizdate"));
        //预测付息金额(计划付息总金额)
        BigDecimal intAmt = intPlan.getBigDecimal("interestcalamount");
        DynamicObjectCollection intPlanEntrys = intPlan.getDynamicObjectCollection("interest_subentry");
        // The interest bill has already been pushed at this point, but returning here means it is
        // never submitted.
        if(EmptyUtil.isEmpty(intPlanEntrys)){
            log.info("付息计划的测算明细为空,无法生成预扣息利息单, loanbillId: {}",loanBillId);
            return null;
        }
        Date intEndDate = intPlan.getDate("intenddate");
        //最后付息日
        interestBill.set("endinstdate",intEndDate);
        //预测付息总金额
        interestBill.set("predictinstamt",intAmt);
        //实际付息总金额
        BigDecimal ykxActIntAmt = loanBill.getBigDecimal("payedintamount");
        // The actual amount is the loan bill's payedintamount. Because convertrate is fixed at 1,
        // convertintamt equals it: for example, 1200 gives a convertintamt of 1200.
        interestBill.set("actualinstamt",ykxActIntAmt);
        //折人民币金额
        //人民币利息
        interestBill.set("convertrate",BigDecimal.ONE);
        interestBill.set("convertintamt",ykxActIntAmt);
        // For bank loans, actualinstamt is spread into s_repayinst across the slentryentity rows.
        // Only rows whose s_loanbillno is set take part.
        if (LoanTypeEnum.isBanksLoan(interestBill.getString("loantype"))) {
            DynamicObjectCollection slBankEntrys = interestBill.getDynamicObjectCollection("slentryentity");
            List<DynamicObject> slBankEntryList = (List) slBankEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno"))).collect(Collectors.toList());
            BatchIntBillHelper.setSlBankEntryAmount(slBankEntryList, interestBill.getBigDecimal("actualinstamt"), "s_repayinst", interestBill.getDynamicObject("currency"),
                    true);
        }

        DynamicObjectCollection entrys = interestBill.getDynamicObjectCollection("entrys");
        // Each subentry of the first plan row becomes one detail row on the interest bill.
        for (DynamicObject intPlanEntry : intPlanEntrys) {
            buildIntPlanEntry(intPlanEntry,entrys);
        }
        log.info("开始提交生成的预扣息利息单, loanbillId: {}",loanBillId);
        OperateOption option = getOperateOption(loanBillId);
        OperationResult opResult = InterestBillOperate.submit(interestBills,option);
        log.info("结束提交生成的预扣息利息单,提交结果: {}, loanbillId: {}", opResult, loanBillId);
        if(!isSuccess(opResult)){
            return opResult;
        }
        // The first successful primary key is taken as the interest bill id. This relies on the
        // submit having saved the single pushed bill.
        Object interestBillId = opResult.getSuccessPkIds().toArray()[0];
        log.info("开始审核生成的预扣息利息单, loanbillId: {}",loanBillId);
        opResult = InterestBillOperate.audit(new Object[]{interestBillId}, interestBill.getDataEntityType().getName(), option);
        log.info("结束审核生成的预扣息利息单,审核结果: {}, loanbillId: {}", opResult, loanBillId);
        // endinstdate is written only when the audit succeeds. On a failed audit the submitted
        // interest bill stays in place, and the failing result is returned to the caller.
        if(isSuccess(opResult)) {
            loanBill.set("endinstdate", intEndDate);
        }
        // For settle center creditors, a BOTP link from cfm_loanbill is saved to the interest
        // bill. This happens whatever the audit result was.
        if(isSettler) {
            TmcBotpHelper.saveRelation("cfm_loanbill", loanBillId, interestBill.getDataEntityType().getName(), (Long)interestBillId);
        }
        log.info("结束生成预扣息利息单, loanbillId: {}, interestBillId: {}", loanBillId,interestBillId);
        return opResult;
    }

    /**
     * Copies one interest plan subentry into a new detail row. seq is always 1. instamt and
     * totalint both come from interestamount.
     */
    private static DynamicObject buildIntPlanEntry(DynamicObject intPlanEntry,DynamicObjectCollection entrys){
        //预扣息按一笔利息电子单的利息计划新增一条利息电子单明细行
        DynamicObject intDetail = entrys.addNew();
        intDetail.set("seq",1);
        intDetail.set("inststartdate",intPlanEntry.get("intereststartdate"));
        intDetail.set("instenddate",intPlanEntry.getDate("interestenddate"));
        intDetail.set("instdays",intPlanEntry.get("interestdate"));
        intDetail.set("instprincipalamt",intPlanEntry.get("interestbalance"));
        intDetail.set("rate",intPlanEntry.get("interestrate"));
        intDetail.set("ratetrandays",intPlanEntry.get("interestdays"));
        intDetail.set("instamt",intPlanEntry.get("interestamount"));
        intDetail.set("instctg",intPlanEntry.get("interestway"));
        intDetail.set("floatrate",intPlanEntry.get("floatrate"));
        intDetail.set("floatint",intPlanEntry.get("floatint"));
        intDetail.set("totalint",intPlanEntry.get("interestamount"));
        intDetail.set("lasttotalint",intPlanEntry.get("lasttotalint"));
        intDetail.set("curtotalint",intPlanEntry.get("curtotalint"));
        intDetail.set("confirmratedate",intPlanEntry.get("confirmratedate"));
        intDetail.set("lookdays",intPlanEntry.get("lookdays"));
        return intDetail;
    }

    /**
     * Uses the same skip rule as the audit. If any interest bill already exists for the loan bill,
     * nothing is undone and null is returned. Otherwise the loan bill is unaudited and, only if
     * that succeeds, submitted again. The last result is returned.
     */
    public static OperationResult rollbackLoanBillForYkx(DynamicObject loanBill){
        if(checkIsYkx(loanBill)) {
            return null;
        }
        long loanBillId = loanBill.getLong("id");
        log.info("生成预扣息利息单失败,开始反审核提款单: loanbillId:{}",loanBillId);
        OperateOption option =  getOperateOption(loanBillId);
        if(InterestBillRepository.isExistByLoanBillId(loanBillId)) {
            log.info("生成预扣息利息单失败,反审核提款单结果:利息单已经生成, loanbillId: {}",loanBillId);
            return null;
        }
        OperationResult opResult = LoanBillOperate.unaudit(new Object[]{loanBillId},option);
        log.info("生成预扣息利息单失败,结束反审核提款单,反审核结果: {}, loanbillId: {}", opResult, loanBillId);
        if (isSuccess(opResult)) {
            log.info("生成预扣息利息单失败,开始反审核后提交提款单: loanbillId:{}", loanBillId);
            //生成利息单失败，尝试后提交提款单
            opResult = LoanBillOperate.submit(new Object[]{loanBillId}, option);
            log.info("生成预扣息利息单失败,反审核后提交提款单,提交结果: {}, loanbillId: {}", opResult, loanBillId);
        }
        return opResult;
    }

    /**
     * Returns true when the caller should skip: either LoanBillHelper.isYkx is false or the
     * confirm status is not yet-confirmed. Returns false only for a Ykx bill that is already
     * confirmed.
     */
    private static boolean checkIsYkx(DynamicObject loanBill){
        if(!LoanBillHelper.isYkx(loanBill)) {
            return true;
        }
        if(!ConfirmStatusEnum.isYetconfirm(loanBill.getString("confirmstatus"))) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the other entry points, this does no Ykx check. It returns null when no pre-pay
     * interest bill exists.
     */
    public static OperationResult confirmLoanBillForYkx(DynamicObject loanBill){
        long loanBillId = loanBill.getLong("id");
        DynamicObjectCollection interestBills =
            InterestBillRepository.queryPrePayInterestBills(Collections.singletonList(loanBillId),false);
        if(EmptyUtil.isEmpty(interestBills)) {
            return null;
        }
        //结算中心需要处理应收交易单中的【实收金额】
        //实收金额=提款金额-实收利息
        if (loanBill.getString("creditortype").equals(CreditorTypeEnum.SETTLECENTER.getValue())){
            // Only the first receivable transaction bill sourced from this loan bill is updated.
            // Its actrecamt becomes drawamount minus payedintamount, for example 10000 - 300 =
            // 9700.
            DynamicObject[] recTransBills = BusinessDataServiceHelper.load("ifm_rectransbill","actrecamt",new QFilter("sourcebillid","=",loanBillId).toArray());
            if(EmptyUtil.isNoEmpty(recTransBills)){
                recTransBills[0].set("actrecamt",loanBill.getBigDecimal("drawamount").subtract(loanBill.getBigDecimal("payedintamount")));
                SaveServiceHelper.update(recTransBills);
            }
        }
        // Bills that are already confirmed are filtered out. If none remain, a synthetic success
        // is returned, so calling this twice is harmless.
        Long[] interestBillIds = interestBills.stream().filter(i -> !ConfirmStatusEnum.isYetconfirm(i.getString("confirmstatus"))).map(i -> i.getLong("id")).collect(Collectors.toList()).toArray(new Long[0]);
        if(EmptyUtil.isEmpty(interestBillIds)) {
            return getSuccessOperationResult();
        }
        log.info("开始确认生成的预扣息利息单, loanbillId: {}",loanBillId);
        OperateOption option =  getOperateOption(loanBillId);
        OperationResult opResult = InterestBillOperate.businessConfirm(interestBillIds, option);
        log.info("结束确认生成的预扣息利息单,审核结果: {}, loanbillId: {}", opResult, loanBillId);
        return opResult;
    }

    /**
     * When no pre-pay interest bill exists, only endinstdate is cleared. Otherwise all found bills
     * are unaudited and then deleted, stopping if the unaudit fails.
     */
    public static OperationResult unAuditLoanBillForYkx(DynamicObject loanBill){
        if(!LoanBillHelper.isYkx(loanBill)) {
            return null;
        }
        long loanBillId = loanBill.getLong("id");
        DynamicObjectCollection interestBills =
            InterestBillRepository.queryPrePayInterestBills(Collections.singletonList(loanBillId),false);
        if(EmptyUtil.isEmpty(interestBills)){
            //撤销提款单时候，只清空【最后付息日】
            loanBill.set("endinstdate",null);
            return getSuccessOperationResult();
        }
        OperateOption option = getOperateOption(loanBillId);
        Long[] interestBillIds = interestBills.stream().map(i -> i.getLong("id")).collect(Collectors.toList()).toArray(new Long[0]);
        log.info("开始反审核生成的预扣息利息单, loanbillId: {}",loanBillId);
        OperationResult opResult = InterestBillOperate.unaudit(interestBillIds,option);
        log.info("结束反审核生成的预扣息利息单,反审核结果: {}, loanbillId: {}", opResult, loanBillId);
        if(!isSuccess(opResult)) {
            return opResult;
        }
        log.info("开始删除生成的预扣息利息单, loanbillId: {}",loanBillId);
        opResult = InterestBillOperate.delete(interestBillIds,option);
        log.info("结束删除生成的预扣息利息单,删除结果: {}, loanbillId: {}", opResult, loanBillId);
        //删除关联关系
        deleteRelation(loanBill, interestBillIds);
        if(isSuccess(opResult)) {
            loanBill.set("endinstdate",null);
        }
        return opResult;
    }

    public static OperationResult unConfirmLoanBillForYkx(DynamicObject loanBill){
        if(!LoanBillHelper.isYkx(loanBill)) {
            return null;
        }
        long loanBillId = loanBill.getLong("id");
        DynamicObjectCollection interestBills =
            InterestBillRepository.queryPrePayInterestBills(Collections.singletonList(loanBillId),true);
        if(EmptyUtil.isEmpty(interestBills)){
            //撤销提款单时候，只清空【最后付息日】
            loanBill.set("endinstdate",null);
            return getSuccessOperationResult();
        }
        OperateOption option = getOperateOption(loanBillId);
        log.info("开始取消确认生成的预扣息利息单, loanbillId: {}",loanBillId);
        //目前没有取消确认的操作，先反审核然后再删除
        Long[] interestBillIds =
            interestBills.stream().map(i -> i.getLong("id")).collect(Collectors.toList()).toArray(new Long[0]);
        log.info("开始反审核生成的预扣息利息单, loanbillId: {}",loanBillId);
        OperationResult opResult = InterestBillOperate.unaudit(interestBillIds,option);
        log.info("结束反审核生成的预扣息利息单,反审核结果: {}, loanbillId: {}", opResult, loanBillId);
        if(!isSuccess(opResult)) {
            return opResult;
        }
        log.info("开始删除生成的预扣息利息单, loanbillId: {}",loanBillId);
        opResult = InterestBillOperate.delete(interestBillIds,option);
        log.info("结束删除生成的预扣息利息单,删除结果: {}, loanbillId: {}", opResult, loanBillId);
        //删除关联关系
        TmcBotpHelper.deleteRation("ifm_interestbill", loanBillId, interestBillIds);
        if(isSuccess(opResult)) {
            loanBill.set("endinstdate",null);
        }
        return opResult;
    }

    /**
     * Used where there is nothing to do, so that callers checking isSuccess treat the case as a
     * success rather than the null skip.
     */
    private static OperationResult getSuccessOperationResult(){
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    private static OperateOption getOperateOption(long loanBillId){
        OperateOption option = OperateOption.create();
        // Every interest bill and loan bill operation started here carries this WF flag and the
        // OP_VAR_YKX loan bill id.
        option.setVariableValue("WF", "TRUE");
        option.setVariableValue(OP_VAR_YKX, String.valueOf(loanBillId));
        return option;
    }

    /**
     * A null result counts as failure. The public entry points return null when they skip.
     */
    public static boolean isSuccess(OperationResult opResult) {
        return opResult != null && opResult.isSuccess();
    }

    public static boolean isYkxOp(OperateOption option) {
        return option.containsVariable(OP_VAR_YKX);
    }

    /**
     * Maps the loan bill's data source to the interest bill entity name used for the BOTP link. An
     * unrecognised data source gives an empty name, and then no relation is deleted.
     */
    private static void deleteRelation(DynamicObject loanBill, Long[] interestBillIds) {
        String dataSource = loanBill.getString("datasource");
        long loanBillId = loanBill.getLong("id");
        String entityName;
        if (DataSourceEnum.isIfm(dataSource)) {
            entityName = "ifm_interestbill";
        } else if (DataSourceEnum.isCfm(dataSource)) {
            entityName = "cfm_interestbill";
        } else if (DataSourceEnum.isInvest(dataSource)) {
            entityName = "cim_invest_interestbill";
        } else {
            entityName = "";
        }
        // 利息单实体名不为空才执行删除botp关系
        if(EmptyUtil.isNoEmpty(entityName)) {
            TmcBotpHelper.deleteRation(entityName,	loanBillId,	interestBillIds);
        }
    }

}
