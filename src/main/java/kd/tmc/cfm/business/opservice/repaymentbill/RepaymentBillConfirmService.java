/*
 * Confirms repayment bills. process stamps each bill's confirm info, marks the linked repayment
 * application as handed, points the pay-interest account of each related interest bill at this
 * repayment, and saves everything. It then runs the interest bills' business confirm and, for
 * SDK-confirmed surety repayments, the surety release. beforeCommit writes the repayments back to
 * their loan bills, returns credit limit, and returns guarantee use for SDK-confirmed bills before
 * the SDK surety pre-commit step. afterProcess handles attachments. Both SDK surety steps get the
 * same bills from doFilterSdk, in bizdate order.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.business.service.repay.SuretyRepayForSdkService;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepaymentBillConfirmService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(RepaymentBillConfirmService.class);
    /**
     * Interest bills loaded in process; the list lives on the service instance and is not cleared
     * between repayment bills, so each save in the loop writes every interest bill gathered so
     * far.
     */
    private List<DynamicObject> payInterests = new ArrayList<>(10);

    @Override
    public List<String> getSelector() {
        // Fields loaded for the bills; the entry_surety paths and issuretyrepay are read by
        // SuretyRepayForSdkService and doFilterSdk.
        List<String> sic = super.getSelector();
        sic.add("loans");
        sic.add("e_ispayinst");
        sic.add("repayapplyf7");
        sic.add("e_loanbill");
        sic.add("e_repayamount");
        sic.add("e_convertrepayamt");
        sic.add("amount");
        sic.add("confirmstatus");
        sic.add("confirmer");
        sic.add("confirmtime");
        sic.add("accountbank");
        sic.add("loaneracctbank");
        sic.add("datasource");
        sic.add("lendernature");
        sic.add("bizdate");
        sic.add("loantype");
        sic.add("slentryentity");
        sic.add("s_repayinst");
        sic.add("s_repayamount");
        sic.add("s_bank");
        sic.add("entry_surety");
        sic.add("billno");
        sic.add("issuretyrepay");
        sic.add("loancontractbill");
        sic.add(String.join(".", "entry_surety", "suretyrepayamt"));
        sic.add(String.join(".", "entry_surety", "suretybill"));
        return sic;
    }

    /**
     * Each bill is saved only after its confirm fields and application status are set;
     * confirmInterest then reads pay-interest entries from the same bills.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject repay : dataEntities) {
            //1.填充确认信息
            BusinessHelper.fillConfirmInfo(repay);
            //2.更新还款申请单状态
            CfmBillCommonHelper.updateApplyBizStatus(repay, "repayapplyf7", "cfm_repayapplybill",
                    ApplyBusinessStatusEnum.HANDED.getValue());
            //3.更新付息单的付息账户
            for (DynamicObject repayEntry : repay.getDynamicObjectCollection("loans")) {
                // Only loan entries flagged as paying interest have an interest bill to update.
                boolean ispayinst = repayEntry.getBoolean("e_ispayinst");
                DynamicObject loanBill = repayEntry.getDynamicObject("e_loanbill");
                if (ispayinst) {
                    // The interest bill is matched by this repayment's id and the entry's loan
                    // bill id, so each pay-interest entry maps to one interest bill.
                    QFilter instFilter = new QFilter("repaymentid", "=", repay.getPkValue())
                            .and(new QFilter("sourcebillid", "=", loanBill.getPkValue()));
                    DynamicObject interestBill = TmcDataServiceHelper.loadSingle("cfm_interestbill", String.join(",", InterestServiceHelper.getAuditSelector()),
                            instFilter.toArray());
                    // The interest bill takes its pay-interest account from the repayment bill
                    // before it is queued for saving.
                    InterestServiceHelper.updatePayIntAcct(interestBill, repay);
                    payInterests.add(interestBill);
                }
            }
            // Nothing is saved when no entry in the bills seen so far pays interest.
            if (!EmptyUtil.isEmpty(payInterests)) {
                SaveServiceHelper.save(payInterests.toArray(new DynamicObject[0]));
            }
        }
        // The repayment bills are saved after their interest bills and before interest
        // confirmation and the surety release run.
        SaveServiceHelper.save(dataEntities);
        List<DynamicObject> repayBills = Arrays.asList(dataEntities);
        // 确认利息单
        confirmInterest(repayBills);

        // Runs last in process so that the interest bills are already confirmed before surety
        // release.
        dealSuretyRepaySdkProcess(dataEntities);


    }

    /**
     * Ids are gathered into a set, so a loan bill used by several repayments in the batch is
     * written back once. For example, two bills whose entries both point to loan bill 7 give the
     * set {7}.
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        //2.还款确认操作时反写提款处理,以及计算利息操作
        Set<Long> loanBillIds = new HashSet<>(8);
        //获取提款单id

        List<DynamicObject> cancelList = new ArrayList<>(dataEntities.length);
        // 获取实体
        String repayEntity = dataEntities[0].getDynamicObjectType().getName();
        for (DynamicObject repayBill : dataEntities) {
            loanBillIds.addAll(repayBill.getDynamicObjectCollection("loans").stream()
                    .map(d -> d.getDynamicObject("e_loanbill").getLong("id"))
                    .collect(Collectors.toSet()));
            // Bills confirmed through the SDK are collected for the guarantee return below. Other
            // bills are left out.
            if (CfmBillSDKHelper.isUseSdkBlockConfirm(repayBill)) {
                cancelList.add(repayBill);
            }

        }
        logger.info("========还款处理执行确认操作时反写提款处理,及计算利息操作,提款单id: {}", loanBillIds);
        // The write-back is asynchronous and typed as a repayment, with one call for the whole
        // batch.
        LoanWriteBackHelper.asyncWriteBack(LoanWriteParam.build(new ArrayList(loanBillIds), LoanWBTypeEnum.REPAYMENT));
        // 还款金额反写授信额度，额度占用金额减少
        RepayServiceHelper.returnCreditLimit(Arrays.asList(dataEntities));
        //使用sdk确认的还款单，返还担保占用
        if (EmptyUtil.isNoEmpty(cancelList)) {
            // Runs only when at least one bill in the batch uses SDK confirmation.
            RepaymentbillHelper.returnGuaranteeUse(cancelList.toArray(new DynamicObject[0]));
        }

        // Uses the same SDK surety filter as the process step.
        dealSuretyRepaySdkBeforeCommit(dataEntities);

    }


    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);

        CfmAttachmentHelper.dealAttachment(dataEntities);

    }


    /**
     * Confirms the waiting interest bills created for pay-interest entries. The helper gives a map
     * from repayment id to loan bill ids. If the map or either id set is empty, nothing runs.
     */
    private void confirmInterest(List<DynamicObject> repayBills) {
        Map<Long, Set<Long>> repayLoanBillIdMap = RepayServiceHelper.getIsPayIntRepayLoanBillIdMap(repayBills);
        if (repayLoanBillIdMap.isEmpty()) {
            return;
        }
        List<Long> repayIds = new ArrayList<>(repayLoanBillIdMap.keySet());
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        if (repayIds.isEmpty() || loanBillIds.isEmpty()) {
            return;
        }
        // Only bills still waiting for confirmation are chosen, so already confirmed interest
        // bills are not confirmed again.
        QFilter instFilter = new QFilter("repaymentid", "in", repayIds)
                .and(new QFilter("sourcebillid", "in", loanBillIds)
                        .and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.WAITCONFIRM.getValue())));
        //付/收息单据ID
        List<Object> interestBillIds = QueryServiceHelper.queryPrimaryKeys("cfm_interestbill", instFilter.toArray(), null, -1);
        if (EmptyUtil.isNoEmpty(interestBillIds)) {
            OperateOption create = OperateOption.create();
            // The repaymentFlag variable tells the interest bill operation that it is being run
            // from repayment confirmation.
            create.setVariableValue("repaymentFlag", "true");
            String entity = "cfm_interestbill";
            // The target entity follows the first bill's type: cim_invest_repaybill goes to
            // cim_invest_interestbill, ifm_repaymentbill to ifm_interestbill, and anything else
            // stays on cfm_interestbill.
            String repayEntity = repayBills.get(0).getDataEntityType().getName();
            if ("cim_invest_repaybill".equals(repayEntity)) {
                entity = "cim_invest_interestbill";
            } else if ("ifm_repaymentbill".equals(repayEntity)) {
                entity = "ifm_interestbill";
            }
            OperationResult result = TmcOperateServiceHelper.execOperate("businessconfirm", entity,
                    interestBillIds.toArray(), create);
            // A failed confirm throws with the operation's message, which stops this confirmation
            // instead of leaving it partly done.
            if (!result.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("付息单/收息单“确认”失败，失败信息：%s","RepaymentBillConfirmService_1","tmc-cfm-business",new Object[0]),result.getMessage()));
            }
        }
    }

    private void dealSuretyRepaySdkProcess(DynamicObject[] dataEntities) {
        // Returns early when no bill is an SDK-confirmed surety repayment.
        List<DynamicObject> dedutionRepayBills = doFilterSdk(dataEntities);
        if (EmptyUtil.isEmpty(dedutionRepayBills)) {
            return;
        }
        SuretyRepayForSdkService service = new SuretyRepayForSdkService(dedutionRepayBills);
        service.doProcess();
    }

    private void dealSuretyRepaySdkBeforeCommit(DynamicObject[] dataEntities) {
        // Uses the same bill set as dealSuretyRepaySdkProcess.
        List<DynamicObject> dedutionRepayBills = doFilterSdk(dataEntities);
        if (EmptyUtil.isEmpty(dedutionRepayBills)) {
            return;
        }
        SuretyRepayForSdkService service = new SuretyRepayForSdkService(dedutionRepayBills);
        service.doBeforeCommit();
    }

    /**
     * Keeps bills flagged issuretyrepay that use SDK confirmation and sorts them by bizdate,
     * earliest first, so releases follow the order of repayment.
     */
    private List<DynamicObject> doFilterSdk(DynamicObject[] dataEntities) {
        return Arrays.stream(dataEntities)
                .filter(o -> o.getBoolean("issuretyrepay"))
                .filter(o -> CfmBillSDKHelper.isUseSdkBlockConfirm(o))
                .sorted(Comparator.comparing(d -> d.getDate("bizdate")))
                .collect(Collectors.toList());
    }


}
