/*
 * Pushes each repayment application down into repayment bills and copies the application's
 * amounts, dates, payee, fee and interest values onto them. All of the application's loan bill ids
 * are pushed in one batch. The application's entity name picks the source and target bill types.
 * Each generated bill is linked back to the application, and each of its entries is matched to the
 * application entry for the same loan bill. The application is saved with a processing status
 * first. The generated bills are then saved through a "save" operation whose option carries a push
 * flag and any extension field values. If processing fails, the exception handler deletes
 * repayment bills that point at the failed applications.
 */
package kd.tmc.cfm.business.opservice.repayapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.tmc.cfm.extpoint.repayapply.IRepayApplyBillSecondDevFields;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款申请单下推生成还款单
 *
 */
public class RepayApplyBillPush2RepayService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(RepayApplyBillPush2RepayService.class);

    @Override
    public List<String> getSelector() {
        // Adds to the base field list the application header and entry fields that the push reads
        // and copies.
        List<String> selector = super.getSelector();
        selector.add("loans");
        selector.add("e_loanbill");
        selector.add("isratio");
        selector.add("isrelcash");
        selector.add("amount");
        selector.add("instamt");
        selector.add("totalamt");
        selector.add("e_repayamount");
        selector.add("e_ispayinst");
        selector.add("e_preintamt");
        selector.add("e_calintamt");
        selector.add("intdetail");
        selector.add("intdetail_tag");
        selector.add("e_combineinst");
        selector.add("loancontractbill");
        selector.add("prerepaydate");
        selector.add("businessstatus");
        selector.add("payeetype");
        selector.add("payee");
        selector.add("payeetext");
        selector.add("payeeaccttext");
        selector.add("payeebank");
        selector.add("accountbank");
        selector.add("isbuyback");
        selector.add("creator");
        selector.add("isfeeamtpay");
        selector.add("repayfeeamt");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Applications are pushed one at a time, and an exception from one stops the rest of the
        // batch.
        for (DynamicObject repayApplyBill : dataEntities) {
            doPush2RepayBill(repayApplyBill);
        }
    }

    /**
     * 自动调用还款申请下推还款单
     */
    private void doPush2RepayBill(DynamicObject repayApplyBill) {

        // 设置业务状态为处理中
        repayApplyBill.set("businessstatus",ApplyBusinessStatusEnum.HANDING.getValue());

        // 预计还款日期
        Date prePayDate = repayApplyBill.getDate("prerepaydate");
        // 是否比例
        boolean isRatio = repayApplyBill.getBoolean("isratio");
        // 是否还贷
        boolean isRelCash = repayApplyBill.getBoolean("isrelcash");
        // 还款本金
        BigDecimal repayAmt = repayApplyBill.getBigDecimal("amount");
        // 还款（含计息）
        BigDecimal repayAndInstAmt = repayApplyBill.getBigDecimal("totalamt");
        // 还款手续费
        DataEntityPropertyCollection properties = repayApplyBill.getDataEntityType().getProperties();
        // Only some application types define repayfeeamt and isfeeamtpay, so the property set is
        // checked first; when a field is absent its value falls back to zero or false.
        BigDecimal repayFeeAmt = properties.containsKey("repayfeeamt") ? repayApplyBill.getBigDecimal("repayfeeamt") : BigDecimal.ZERO;
        // 手续费是否优先本金偿还
        boolean isFeeAmtPay = properties.containsKey("isfeeamtpay") ? repayApplyBill.getBoolean("isfeeamtpay") : false;

        // The entries are also kept in a map keyed by loan bill id so pushed entries can be
        // matched back later; Collectors.toMap throws IllegalStateException if two entries
        // reference the same loan bill.
        DynamicObjectCollection loans = repayApplyBill.getDynamicObjectCollection("loans");
        // 还款申请单分录映射关系
        Map<Long, DynamicObject> loanIdPropMap = loans.stream().collect(Collectors.toMap(
                o -> o.getDynamicObject("e_loanbill").getLong("id"),
                Function.identity()));

        // Loan bill ids in entry order form the source ids of the single batch push.
        Object[] loanBillIds = loans.stream()
                .map(o -> o.getDynamicObject("e_loanbill").getLong("id"))
                .toArray();
        // Plain loan applications use these defaults; lease rent payment applications switch both
        // bill types, and bond applications change only the source type.
        String sourceBill = "cfm_loanbill";
        String targetBill = "cfm_repaymentbill";
        String entity = repayApplyBill.getDynamicObjectType().getName();
        if ("fl_rentpay_apply".equals(entity)) {
            sourceBill = "fl_receiptbill";
            targetBill = "fl_rentpaybill";
        } else if ("cfm_repayapplybill_bond".equals(entity)) {
            sourceBill = "cfm_loanbill_bond";
            targetBill = "cfm_repaymentbill";
        }
        DynamicObject[] repayBills = TmcBotpHelper.batchPush(loanBillIds, sourceBill, targetBill);

        // Field availability is read once from the first generated bill, because every bill comes
        // from the same push target; when nothing is generated it stays null and the loop body
        // never runs.
        DataEntityPropertyCollection repayProperties = EmptyUtil.isNoEmpty(repayBills) ? repayBills[0].getDataEntityType().getProperties() : null;
        for (DynamicObject repayBill : repayBills) {
            // 关联的还款申请单
            repayBill.set("repayapplyf7", repayApplyBill);

            repayBill.set("bizdate", prePayDate);
            repayBill.set("isratio", isRatio);
            repayBill.set("isrelcash", isRelCash);
            // 还款本金
            repayBill.set("amount", repayAmt);
            // 还款（含计息）
            repayBill.set("totalamt", repayAndInstAmt);

            //制单人
            repayBill.set("creator",repayApplyBill.getDynamicObject("creator"));

            //还款手续费、手续费是否优先本金偿还
            if (repayProperties != null && repayProperties.containsKey("repayfeeamt")) {
                // Fee fields are written only when the target bill type defines them.
                repayBill.set("repayfeeamt", repayFeeAmt);
            }
            if (repayProperties != null && repayProperties.containsKey("isfeeamtpay")) {
                repayBill.set("isfeeamtpay", isFeeAmtPay);
            }

            // 设置账户及租金计划信息
            if("fl_rentpay_apply".equals(entity)){
                // Lease bills receive the application's instamt, while every other type receives
                // the account bank instead.
                repayBill.set("instamt",repayApplyBill.getBigDecimal("instamt"));
            }else {
                repayBill.set("accountbank",repayApplyBill.getDynamicObject("accountbank"));
            }

            // 债券还款申请单带入还款单的收款人字段
            if ("cfm_repayapplybill_bond".equals(entity)) {
                // Payee fields and the buyback flag are copied only for bond applications.
                repayBill.set("payeetype", repayApplyBill.getString("payeetype"));
                repayBill.set("payee", repayApplyBill.getDynamicObject("payee"));
                repayBill.set("payeetext", repayApplyBill.getString("payeetext"));
                repayBill.set("payeeaccttext", repayApplyBill.getString("payeeaccttext"));
                repayBill.set("payeebank", repayApplyBill.getDynamicObject("payeebank"));
                repayBill.set("isbuyback",repayApplyBill.getBoolean("isbuyback"));
            }

            // Each pushed entry gets the values of the application entry with the same loan bill
            // id; the application's e_preintamt becomes the bill's e_actintamt.
            DynamicObjectCollection repayLoans = repayBill.getDynamicObjectCollection("loans");
            for (DynamicObject repayLoanInfo : repayLoans) {
                // 申请单分录
                DynamicObject repayApplyEntry = loanIdPropMap.get(repayLoanInfo.getDynamicObject("e_loanbill").getLong("id"));
                // 净还本金
                repayLoanInfo.set("e_repayamount",repayApplyEntry.getBigDecimal("e_repayamount"));
                // 原本币换算信息
                setConvertRepayAmt(repayLoanInfo,repayApplyEntry);
                // 是否还款计息
                repayLoanInfo.set("e_ispayinst",repayApplyEntry.getBoolean("e_ispayinst"));
                // 是否合并计息
                repayLoanInfo.set("e_combineinst",repayApplyEntry.getBoolean("e_combineinst"));
                // 实还利息
                repayLoanInfo.set("e_actintamt",repayApplyEntry.getBigDecimal("e_preintamt"));
                // 原计算利息总和
                repayLoanInfo.set("e_calintamt",repayApplyEntry.getBigDecimal("e_calintamt"));
                // 利息计算详情 和 计算详情标签
                repayLoanInfo.set("intdetail",repayApplyEntry.getString("intdetail"));
                repayLoanInfo.set("intdetail_tag",repayApplyEntry.getString("intdetail_tag"));
            }

            // 设置还款单的一些默认字段
            RepaymentbillHelper.setBondDefaultInfo(repayBill, new HashMap<>());
            // 默认将分录上的还款金额/实际利息设置为s_repayamount/s_repayinst新字段的值
            RepaymentbillHelper.setSlBankRepayDefaultEntrys(repayBill, "e_repayamount", "s_repayamount");
            // These copies run after the entry loop, so s_repayamount and s_repayinst take the
            // amounts just copied from the application.
            RepaymentbillHelper.setSlBankRepayDefaultEntrys(repayBill, "e_actintamt", "s_repayinst");
        }

        if (!EmptyUtil.isNoEmpty(repayBills)) {
            throw new KDBizException(ResManager.loadKDString("该还款单下推失败:未生成还款单。", "RepayApplyBillPush2RepayService_2", "tmc-cfm-business", new Object[0]));
        }
        // The application is saved, with its processing status, before any repayment bill is
        // saved.
        TmcDataServiceHelper.save(new DynamicObject[]{repayApplyBill});

        // 执行保存操作
        OperateOption option = OperateOption.create();
        // Extension field values must be on the option before the save operation below receives
        // it.
        dealRepayApplySecondDev(repayApplyBill,option);
        try {
            // The RepayApplyBillPush2Repay variable is set to "true" on the option handed to the
            // save.
            option.setVariableValue("RepayApplyBillPush2Repay", "true");
            // All generated bills are saved in one operation, and the entity name is taken from
            // the first bill.
            TmcOperateServiceHelper.execOperate("save", repayBills[0].getDataEntityType().getName(), repayBills, option);
        }catch (Exception e){
            logger.error(e);
            // Any failure is logged and rethrown as a business exception that carries the original
            // message.
            throw new KDBizException(ResManager.loadKDString("该还款单下推失败:%s。", "RepayApplyBillPush2RepayService_1", "tmc-cfm-business",new Object[]{e.getMessage()}));
        }
    }

    /**
     * 原本币还款金额和原本币实际利息
     * @param repayLoanInfo
     * @param repayApplyEntry
     */
    private void setConvertRepayAmt(DynamicObject repayLoanInfo,DynamicObject repayApplyEntry){
        // Converted amounts multiply by the loan bill's convertrate, with 1 used when the rate is
        // not positive; for example, repayment 100 at rate 6.5 gives 650, and interest 10 gives
        // 65.
        BigDecimal repayAmount = repayApplyEntry.getBigDecimal("e_repayamount");
        // 原本币还款金额
        repayLoanInfo.set("e_convertrepayamt",repayApplyEntry.getBigDecimal("e_repayamount"));
        DynamicObject loanBillF7 = repayApplyEntry.getDynamicObject("e_loanbill");
        BigDecimal convertRate = loanBillF7.getBigDecimal("convertrate");
        convertRate = convertRate.compareTo(BigDecimal.ZERO) > 0?convertRate:BigDecimal.ONE;
        // 原本币实还利息
        repayLoanInfo.set("e_convertactintamt",repayApplyEntry.getBigDecimal("e_preintamt").multiply(convertRate));
        // 原本币还款金额按折算汇率计算
        repayLoanInfo.set("e_convertrepayamt",repayAmount.multiply(convertRate));
        // 最后一次还款，计算其还款金额
        if(repayAmount.compareTo(loanBillF7.getBigDecimal("notrepayamount")) == 0){
            // When this repayment equals the loan's unpaid amount (compareTo ignores scale, so
            // 100.00 equals 100), the converted amount becomes convertdrawamt minus the amount
            // already repaid; for example, 6500 minus 5850 gives 650.
            BigDecimal yetRepayAmt = RepaymentBillRepository.getRepayAmountByLoanBillId(loanBillF7.getLong("id"));
            logger.info("最后一次还款，已还金额 yetRepayAmt="+yetRepayAmt);
            repayLoanInfo.set("e_convertrepayamt",loanBillF7.getBigDecimal("convertdrawamt").subtract(yetRepayAmt));
        }

    }

    @SuppressWarnings("unchecked")
    private void dealRepayApplySecondDev(DynamicObject repayApplyBill,OperateOption option){
        // The extension point is called in replace mode and null results are dropped.
        PluginProxy<IRepayApplyBillSecondDevFields> pluginProxy = PluginProxy.create(IRepayApplyBillSecondDevFields.class,
                "kd.sdk.tmc.cfm.extpoint.repayapply.IRepayApplyBillSecondDevFields.repayApplyBillSecondDevFields");
        List<Object> result = pluginProxy.callReplace(proxy -> proxy.repayApplyBillSecondDevFields(repayApplyBill))
                .stream().filter(Objects::nonNull).collect(Collectors.toList());
        logger.info(String.format("处理结果参数：%s",result));
        // Only the first non-null result is used; it is cast to a field map and stored as JSON in
        // the SecondDevFieldVal variable, and with no result the option is left unchanged.
        if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
            Map<String,Object> fields = (Map<String, Object>) result.get(0);
            option.setVariableValue("SecondDevFieldVal", JSON.toJSONString(fields));
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // After the base handling, cfm_repaymentbill records whose repayapplyf7 is among the
        // failed application ids are deleted.
        super.handlerException(dataEntities);
        Object[] applyids = Arrays.stream(dataEntities)
                .map(o -> o.getLong("id"))
                .toArray();
        DeleteServiceHelper.delete("cfm_repaymentbill", new QFilter[]{new QFilter("repayapplyf7", "in", applyids)});
        if (dataEntities.length > 0 && "fl_rentpay_apply".equals(dataEntities[0].getDynamicObjectType().getName())) {
            DeleteServiceHelper.delete("fl_rentpaybill", new QFilter[]{new QFilter("repayapplyf7", "in", applyids)});
        }
    }
}
