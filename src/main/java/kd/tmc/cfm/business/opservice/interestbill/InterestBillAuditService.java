/*
 * Runs the audit step for interest bills: every bill is put back to waiting-for-confirmation, and
 * settlement-center bills get a settlement status. All other bills go through the auto-confirm
 * check, and those that pass get their confirm info filled in one batch. Before commit, the
 * auto-confirm bills are found again with isAutoConfirmBill, their distinct source loan bills get
 * one asynchronous interest write-back, and each bill is auto written off using the "settleinfo"
 * operation variable. Both phases read the "repayAutoConfirm" variable, so they agree only while
 * it stays unchanged during the operation.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款计息单审核服务
 */
public class InterestBillAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(InterestBillAuditService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Adds the shared audit fields, then the fields that process, beforeCommit and
        // isAutoConfirm read from each bill.
        selector.addAll(InterestServiceHelper.getAuditSelector());
        selector.add("creditortype");
        selector.add("settlestatus");
        selector.add("instbillctg");
        selector.add("sourcebillid");
        selector.add("datasource");
        selector.add("creditortype");
        selector.add("creditorg");
        selector.add("org");
        selector.add("loanbillno");
        selector.add("combineinst");
        selector.add("repaymentid");
        selector.add("isrelcash");
        selector.add("eassrcid");
        selector.add("bankcheckflag");
        selector.add("convertintamt");
        selector.add("loantype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Sized to the whole batch, although only bills whose creditor is not the settlement
        // center can be added.
        List<DynamicObject> autoConfirmBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject intBill : dataEntities) {
            // Set on every bill first, so each one starts as waiting for confirmation whatever
            // branch follows.
            intBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(intBill.getString("creditortype"))) {
                String entityName = intBill.getDataEntityType().getName();
                // The entity type decides the status: a cfm_interestbill goes to SUBMIT, and any
                // other entity type run through this service goes straight to ACCEPT.
                if ("cfm_interestbill".equals(entityName))
                    intBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
                else
                    intBill.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
            } else {
                // Settlement-center bills never reach this check, so they are never
                // auto-confirmed.
                if(isAutoConfirm(intBill)){
                    autoConfirmBills.add(intBill);
                }
            }

        }
        if(!autoConfirmBills.isEmpty()){
            // Fills confirm info in a single call, and only when at least one bill qualified.
            BusinessHelper.fillConfirmInfo(autoConfirmBills);
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The list built in process is local, so the same bills are picked again here.
        // isAutoConfirmBill repeats the creditor-type test from process.
        List<DynamicObject> interestBills = Arrays.stream(dataEntities).filter(this::isAutoConfirmBill).collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(interestBills)){
            // A set, so a loan bill shared by several interest bills is written back only once.
            Set<Long> loanBillIds = interestBills.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
            // The containsKey guard skips entity types without a loantype property. One bond bill
            // is enough to flag the whole write-back as bond.
            boolean isbond = interestBills.stream().anyMatch(o ->
                    o.getDynamicObjectType().getProperties().containsKey("loantype") && LoanTypeEnum.isBond(o.getString("loantype")));
            LoanWriteBackHelper.asyncWriteBack(LoanWriteParam.build(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST).setBond(isbond));
            // The value is passed on unchanged, even when the operation did not supply it.
            String settleInfoStr = (String) this.getOperationVariable().get("settleinfo");
            for (DynamicObject intBill : interestBills) {
                LoanBillHelper.autoWriteOff(intBill, settleInfoStr);
            }
        }

    }


    private boolean isAutoConfirmBill(DynamicObject intBill){
        // Must match the branch taken in process, or confirm info and write-off would cover
        // different bills.
        return !CreditorTypeEnum.SETTLECENTER.getValue().equals(intBill.getString("creditortype")) && isAutoConfirm(intBill);
    }

    /**
     * 判断是否自动确认
     */
    private boolean isAutoConfirm(DynamicObject intBill) {
        // Kept as a string: only the exact text "true" turns auto-confirm on for
        // pay-principal-and-interest bills, and an empty value falls back to the business
        // parameter.
        String repayAutoConfirm = (String) this.getOperationVariable().get("repayAutoConfirm");
        logger.info("repayAutoConfirm:"+repayAutoConfirm);
        String instBillCtg = intBill.getString("instbillctg");
        boolean autoConfirm = InterestbillctgEnum.isPayinterst(instBillCtg) && BusinessHelper.isAutoConfirm(intBill);// 付息单走拆借管理控制参数
        autoConfirm = autoConfirm || (InterestbillctgEnum.isPayprinandinte(instBillCtg) && "true".equals(repayAutoConfirm));// 还本付息单走还款单的控制参数
        autoConfirm = autoConfirm || (InterestbillctgEnum.isPayprinandinte(instBillCtg) && EmptyUtil.isEmpty(repayAutoConfirm) && BusinessHelper.isAutoConfirm(intBill));// 还本付息单走拆借管理控制参数兼容旧数据
        autoConfirm = autoConfirm || LoanBillHelper.isPrePayint(instBillCtg);//预收付利息单默认自动确认
        return autoConfirm;
    }
}
