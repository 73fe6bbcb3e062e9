/*
 * Prepares loan contracts on save. Shared helpers first fill required fields, convert values,
 * reset the linked application's confirm status and number the draw plan. Each contract then gets
 * creditor info, lender nature and a term computed from its start and end dates. Limit handling
 * depends on the byInit operation variable. An initialisation save submits limit use directly,
 * while a normal save of a bill not yet submitted or audited resets the undrawn amount and, where
 * pre-use applies, creates and saves limit use. Before commit the application confirm status is
 * set, and after processing attachments are handled, with extra handling for initialisation.
 */
package kd.tmc.cfm.business.opservice.loancontractbill;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.helper.LoanContractHelper;
import kd.tmc.cfm.common.enums.DrawWayEnum;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存贷款合同
 * 1、初始化保存：创建额度使用单
 * 2、常规保存：处理字段值，需要时创建额度使用单并保存额度使用
 */
public class LoanContractBillSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Fields loaded for the helpers and the per-contract steps; the syndicate entry columns
        // e_creditlimit, e_bank and e_bankrole feed the entry-level limit calls.
        List<String> selector = super.getSelector();
        selector.add("notdrawamount");
        selector.add("returnreason");
        selector.add("currency");
        selector.add("amount");
        selector.add("registorg");
        selector.add("datasource");
        selector.add("lendernature");
        selector.add("org");
        selector.add("sourcebillid");
        selector.add("lenderapplyno");
        selector.add("datasource");
        selector.add("rateadjustcycletype");
        selector.add("creditorg");
        selector.add("creditor");
        selector.add("creditortype");
        selector.add("textcreditor");
        selector.add("debtortype");
        selector.add("debtor");
        selector.add("textdebtor");
        selector.add("finproduct");
        selector.add("productfactory");
        selector.add("creditlimit");
        selector.add("loanapply");
        selector.add("e_creditlimit");
        selector.add("e_bank");
        selector.add("e_bankrole");
        selector.add("loantype");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("iscycleloan");
        selector.add("drawway");
        selector.add("issyncdraw");
        selector.add("synccreditlimit");
        selector.add("isnofixedterm");
        selector.add("billstatus");
        selector.add("isinit");
        selector.add("floorrate");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 1、设置必须字段值
        CfmBillCommonHelper.setNeedSaveFieldValue(dataEntities);
        // 2、转化保存数据中的字段值
        CfmContractBillHelper.dealFieldValueOnSave(dataEntities);
        // 3、更新申请单确认状态
        CfmContractBillHelper.resetApplyBillConfirmStatus(dataEntities);
        // 4、设置提款计划单内序号
        CfmContractBillHelper.setDrawPlanOrder(dataEntities);

        // byInit counts only when it is exactly the string "true"; any other value, or no value at
        // all, means a normal save.
        boolean isByInit = "true".equals(operationVariable.get("byInit"));
        for (DynamicObject contractDO : dataEntities) {
            LoanContractHelper.setCreditorInfo(contractDO);
            CfmBillCommonHelper.setLenderNature(contractDO);
            String loanType = contractDO.getString("loantype");
            // 设置期限
            Date startDate = contractDO.getDate("startdate");
            Date endDate = contractDO.getDate("enddate");
            // The term is written only when both dates are present; otherwise the stored term
            // stays as it was.
            if (EmptyUtil.isNoEmpty(startDate) && EmptyUtil.isNoEmpty(endDate)) {
                String term = DateUtils.getDiff_ymd(startDate, endDate);
                contractDO.set("term", term);
            }
            // Contracts that may not use a limit have creditlimit cleared before any limit call,
            // so the calls below see no contract-level limit.
            if (!CfmContractBillHelper.mayUseCreditLimit(contractDO)) {
                contractDO.set("creditlimit", null);
            }
            // 初始化保存时，创建额度使用单
            if (isByInit) {
                // An initialisation save submits limit use with no application bill, takes entry
                // limits from banksyndicate_entry.e_creditlimit and skips the status check below.
                CreditLimitHelper.creditBizSubmit(contractDO, null, "banksyndicate_entry", "e_creditlimit");
            } else {
                String billStatus = contractDO.getString("billstatus");
                // Submitted or audited bills skip the undrawn amount reset and all limit use
                // changes.
                if (BillStatusEnum.isSubmit(billStatus) || BillStatusEnum.isAudit(billStatus)) {
                    // 已提交，已审核状态，不处理额度使用单
                    continue;
                }
                // Every draft save resets the undrawn amount to the full contract amount.
                contractDO.set("notdrawamount", contractDO.getBigDecimal("amount"));
                // 如果是一次性提款
                if (DrawWayEnum.ONCE.getValue().equals(contractDO.getString("drawway"))) {
                    contractDO.set("iscycleloan", false);
                }
                // 需要提前占用额度时
                if (CfmContractBillHelper.creditPreUse(loanType, contractDO.getString("creditortype"))) {
                    // 创建额度使用单
                    CreditLimitHelper.createCreditUse(contractDO, true);
                    // 额度使用保存
                    DynamicObject applyBillF7 = contractDO.getDynamicObject("loanapply");
                    // The linked application is reloaded with only id and creditlimit; with no
                    // application, null is passed to creditBizSave.
                    DynamicObject applyBill = applyBillF7 != null ? TmcDataServiceHelper.loadSingle(applyBillF7.getPkValue(), "cfm_loan_apply", "id,creditlimit") : null;
                    CreditLimitHelper.creditBizSave(contractDO, applyBill, "banksyndicate_entry", "e_creditlimit");
                }
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // Runs after process and just before commit, setting the linked applications' confirm
        // status with the false flag.
        CfmContractBillHelper.setLoanApplyBillConfirmStatus(dataEntities, false);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // 初始化附件生成
        boolean isByInit = "true".equals(operationVariable.get("byInit"));
        // Attachments for initialisation are generated first, and the general attachment handling
        // then runs for every save.
        if (isByInit) {
            CfmAttachmentHelper.dealInit2ContractBillAttach(dataEntities);
        }
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }
}
