/*
 * Audits loan bills and may confirm them at the same time. process marks each bill audited and
 * resets its confirmation to waiting. A bill with a settlement-center creditor gets a settle
 * status instead; any other bill that passes isAutoConfirm is marked drawn and collected.
 * Collected bills get their confirmation info filled and their linked draw applications set to
 * handled. beforeCommit runs the same isAutoConfirm test again, with the same "issyncdraw"
 * variable, and writes the qualifying bills back to their contracts and to related unify-loan
 * bills. afterProcess then handles attachments.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.helper.UnifyLoanRepayHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

public class LoanBillAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(LoanBillAuditService.class);

    /**
     * Extends the base selector with the keys this operation and its helpers read or set,
     * including the unify-loan entry columns used by the beforeCommit updates.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("drawtype");
        sic.add("sourcebillid");
        sic.add("confirmstatus");
        sic.add("lendernature");
        sic.add("loantype");
        sic.add("datasource");
        sic.add("creditorg");
        sic.add("org");
        sic.add("confirmer");
        sic.add("confirmtime");
        sic.add("accountbank");
        sic.add("loaneracctbank");
        //应付利息
        sic.add("calculaterateamount");
        //未还款金额
        sic.add("notrepayamount");
        //原币放款金额
        sic.add("amount");
        sic.add("drawamount");
        sic.add("productfactory");
        sic.add("isinit");
        sic.add("creditor");
        sic.add("creditortype");
        sic.add("textcreditor");
        sic.add("debtortype");
        sic.add("debtor");
        sic.add("textdebtor");
        sic.add("loancontractbill");
        sic.add("settlestatus");
        sic.add("currency");
        //业务日期
        sic.add("bizdate");
        //本位币放款金额
        sic.add("convertdrawamt");
        //汇率
        sic.add("convertrate");
        //计提利息金额
        sic.add("calculaterateamount");
        //未还款金额
        sic.add("notrepayamount");
        //贷款利率
        sic.add("loanrate");
        //起息日期
        sic.add("startintdate");
        //贷款期限
        sic.add("term");
        //到期日
        sic.add("expiredate");
        //统借统还
        sic.add("isunifyloanreturn");
        //统借统还子表，回写使用
        sic.add("unifyloanfrom_entry");
        sic.add("unifyloanfrom_entry.e_loanbillid");
        sic.add("unifyloanfrom_entry.e_useamt");
        sic.add("unifyloanfrom_entry.e_payamt");
        sic.add("unifyloanfrom_entry.e_notpayint");
        sic.add("unifyloanfrom_entry.e_payint");
        sic.add("unifyloanfrom_entry.e_useloanamt");
        sic.add("issofrrate");
        sic.add("iscallcompint");
        //计息方式
        sic.add("intcalmethod");
        //日历
        sic.add("workcalendar");
        //浮动利率调整日规则
        sic.add("rateresetadjustrule");
        sic.add("drawapplybill");
        //ABS
        sic.add("isabs");
        sic.add("absdate");
        sic.add("isnofixedterm");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the text "true" in any letter case turns sync draw on; a missing variable casts to
        // null, equalsIgnoreCase returns false, and sync draw stays off.
        boolean isSyncDraw = Boolean.TRUE.toString().equalsIgnoreCase((String) this.getOperationVariable().get("issyncdraw"));
        // Sized to the batch because, at most, every bill is auto-confirmed.
        List<DynamicObject> autoConfirmBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject loanBill : dataEntities){
            loanBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            //初始化确权状态：结算中心单据设置结算状态，其余满足条件的自动确权
            loanBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
            // Settlement-center bills never reach the auto-confirm branch; their settle status
            // depends on which entity type is being audited.
            if(CreditorTypeEnum.SETTLECENTER.getValue().equals(loanBill.getString("creditortype"))){
                String entityName = loanBill.getDataEntityType().getName();
                if ("cfm_loanbill".equals(entityName)) {
                    loanBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
                } else {
                    //非借款单时直接设为已接单
                    loanBill.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
                }
            }else if(isAutoConfirm(loanBill, isSyncDraw)) {
                // Auto-confirmed bills are treated as already drawn at audit time and are kept in
                // a list for the batch helpers below.
                loanBill.set("drawtype", DrawTypeEnum.DRAWED.getValue());
                autoConfirmBills.add(loanBill);
            }
            // Runs for every bill, whatever the confirm branch: a bond-sourced bill flagged isabs
            // takes its absdate from bizdate.
            if(DataSourceEnum.isBond(loanBill.getString("datasource")) && loanBill.getBoolean("isabs")){
                loanBill.set("absdate",loanBill.getDate("bizdate"));
            }
        }
        //自动确权时，关联的提款申请单处理状态更新为已处理
        if(!autoConfirmBills.isEmpty()) {
            //处理确权信息
            BusinessHelper.fillConfirmInfo(autoConfirmBills);
            // Only the draw applications referenced by auto-confirmed bills, through drawapplybill
            // on cfm_draw_apply, are set to HANDED.
            CfmBillCommonHelper.updateApplyBizStatus(autoConfirmBills, "drawapplybill", "cfm_draw_apply", ApplyBusinessStatusEnum.HANDED.getValue());
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        boolean isSyncDraw = Boolean.TRUE.toString().equalsIgnoreCase((String) this.getOperationVariable().get("issyncdraw"));
        // process keeps its auto-confirm list only locally, so the set is rebuilt here from the
        // bills and the same operation variable.
        List<DynamicObject> loanBills = Arrays.stream(dataEntities).filter(d -> isAutoConfirm(d, isSyncDraw)).collect(Collectors.toList());
        LoanWriteBackHelper.writeBack(LoanWriteParam.buildLoanBill(loanBills, LoanWBTypeEnum.UPDATECONTRACT));
        //更新统借统还关联的贷款单
        UnifyLoanRepayHelper.updateRelateLoanUnify(loanBills.toArray(new DynamicObject[0]));
    }

    /**
     * Returns false for a settlement-center creditor even though process already branches on it,
     * because beforeCommit calls this method directly on unfiltered bills.
     */
    private boolean isAutoConfirm(DynamicObject loanBill, boolean isSyncDraw) {
        //结算中心的单据不自动确权
        if(CreditorTypeEnum.SETTLECENTER.getValue().equals(loanBill.getString("creditortype"))){
            return false;
        }
        // Sync draw confirms any non-settlement-center bill; without it, BusinessHelper decides
        // from the bill's own fields.
        return isSyncDraw || BusinessHelper.isAutoConfirm(loanBill);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Attachments are handled only after the base afterProcess has run.
        super.afterProcess(dataEntities);
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }

}
