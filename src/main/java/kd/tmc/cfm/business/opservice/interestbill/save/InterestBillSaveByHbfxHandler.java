/*
 * Fills an interest bill being saved from a repayment request with values passed as string
 * operation variables, then recomputes its expected interest from the source loan bill. doFilter
 * limits the handler to saves flagged as repayment-driven, and doProcess fills each bill in turn;
 * nothing happens before commit. Interest dates set early are provisional: when the interest
 * calculation returns a result, its begin and end dates replace them.
 */
package kd.tmc.cfm.business.opservice.interestbill.save;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmSecondFieldDevHelper;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利息付息单，还本付息处理器
 */
public class InterestBillSaveByHbfxHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        InterestBillSaveParam inParam = (InterestBillSaveParam) param.getInParam();
        Map<String, String> operationVariable = inParam.getOperationVariable();
        for (DynamicObject interestEntity : bizBills) {
            doPayprinandinteBotp(interestEntity, operationVariable);
        }
    }
    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {

    }

    private void doPayprinandinteBotp(DynamicObject interestEntity, Map<String, String> operationVariable) {

        interestEntity.set("instbillctg", InterestbillctgEnum.PAYPRINANDINTE.getValue()); //利息单分类=还本付息

        // Every value here comes from the operation variables as a string. repaymentId and
        // actinterest must be present and numeric, because Long.parseLong and new BigDecimal throw
        // otherwise, and bizDate is parsed as yyyyMMdd.
        interestEntity.set("combineinst", operationVariable.get("e_combineinst"));
        interestEntity.set("isrelcash", operationVariable.get("isrelcash"));
        // set 还本付息申请单id
        interestEntity.set("repaymentid", Long.parseLong(operationVariable.get("repaymentId")));
        //业务日期
        Date repaymentDate = DateUtils.stringToDate(operationVariable.get("bizDate"), "yyyyMMdd");
        interestEntity.set("bizdate", repaymentDate);

        // A save triggered by initialisation (byInit "true") creates the bill already audited; any
        // other value, including a missing one, leaves it submitted.
        String billStatus = BillStatusEnum.SUBMIT.getValue();
        if ("true".equals(operationVariable.get("byInit"))) {
            billStatus = BillStatusEnum.AUDIT.getValue();
        }
        interestEntity.set("billstatus", billStatus);

        //付息截止日期
        Date endinstdate = DateUtils.getLastDay(repaymentDate, 1);
        if (Boolean.parseBoolean(operationVariable.get("isFinleaseInit"))) {
            interestEntity.set("isinit", "1");
        }
        // This end date is derived from the repayment date and is overwritten below if the
        // interest calculation returns a result.
        interestEntity.set("endinstdate", endinstdate);


        //放款账户
        String accountBank = operationVariable.get("accountbank");
        // Both account variables are optional. A blank value leaves the field unchanged; otherwise
        // the id is loaded as an account reference.
        if (EmptyUtil.isNoEmpty(accountBank)) {
            DynamicObject accountBankF7 = TmcDataServiceHelper.loadSingle(Long.parseLong(accountBank), "bd_accountbanks", "id");
            interestEntity.set("instbankacct", accountBankF7);
        }
        //收款账户
        String loanerAcctBank = operationVariable.get("loaneracctbank");
        if (EmptyUtil.isNoEmpty(loanerAcctBank)) {
            DynamicObject loanerAcctBankF7 = TmcDataServiceHelper.loadSingle(Long.parseLong(loanerAcctBank), "bd_accountbanks", "id");
            interestEntity.set("loaneracctbank", loanerAcctBankF7);
        }
        //实际计息金额
        interestEntity.set("actualinstamt", new BigDecimal(operationVariable.get("actinterest")));
        // With a conversion rate of 1 the converted amount equals the actual amount: actinterest
        // "1250.50" puts 1250.50 in both fields.
        interestEntity.set("convertrate", BigDecimal.ONE);
        interestEntity.set("convertintamt", new BigDecimal(operationVariable.get("actinterest")));

        //放款单id
        Long sourcebillid = interestEntity.getLong("sourcebillid");
        DynamicObject loandBill = TmcDataServiceHelper.loadSingle(sourcebillid, "cfm_loanbill");
        // In the initialisation case startinstdate is not recomputed here, so the full-period
        // calculation below starts from whatever start date the bill already holds.
        if (!"true".equals(operationVariable.get("byInit"))) {
            Date startIntDate = CfmBillCommonHelper.getStartIntDate(loandBill);
            interestEntity.set("startinstdate", startIntDate);
        }
        CfmSecondFieldDevHelper.dealTarBillSecondDev(interestEntity, operationVariable);

        //利息付息银行拆分
        setInerestSlBankEntry(interestEntity, operationVariable.get("slbankamount"));

        //计算原币计息金额
        IntBillExtInfo intBill;
        // Expected interest is found in one of three ways. Loans whose repayment way passes
        // checkRepayWay take the schedule entry for the current repayment sequence. Otherwise, a
        // repayAmt that differs from the unpaid principal means a partial repayment, calculated up
        // to the business date on that amount. In every other case the whole unpaid principal is
        // calculated from the start date to the business date.
        if(RepaymentbillHelper.checkRepayWay(loandBill.getString("repaymentway"))){
            intBill = RepaymentbillHelper.getLoanRepayIntBillInfo(loandBill, RepaymentbillHelper.getRepaySeqNo(sourcebillid));
        }else {
            BigDecimal notRepayAmt = loandBill.getBigDecimal("notrepayamount");
            String repayAmtParam = operationVariable.get("repayAmt");
            // compareTo ignores scale, so repayAmt 100000.00 against unpaid 100000 counts as a
            // full repayment, while 40000 against 100000 takes the partial branch.
            if (EmptyUtil.isNoEmpty(repayAmtParam) && new BigDecimal(repayAmtParam).compareTo(notRepayAmt) != 0) {
                Date endDate = interestEntity.getDate("bizdate");
                intBill = InterestCalcHelper.callInt(loandBill, endDate, new BigDecimal(repayAmtParam));
            } else {
                Date beginDate = interestEntity.getDate("startinstdate");
                Date endDate = interestEntity.getDate("bizdate");
                intBill = InterestCalcHelper.callInt(InterestCalcRequest.build(loandBill, beginDate, endDate));
            }
        }
        // Without a calculation result the bill keeps the provisional dates and gets no predicted
        // amount.
        if (intBill == null)
            return;
        interestEntity.set("predictinstamt", intBill.getAmount());
        interestEntity.set("startinstdate", intBill.getBeginDate());
        interestEntity.set("endinstdate", intBill.getEndDate());
        //拆分期间--预计利息明细分录
        DynamicObjectCollection entrys = interestEntity.getDynamicObjectCollection("entrys");
        // Detail rows are appended to the existing entrys collection only when the result carries
        // details.
        if (EmptyUtil.isNoEmpty((Object) intBill.getDetails())) {
            InterestCalcHelper.addDetail(entrys, intBill.getExtDetails(), loandBill);
        }
    }

    @Override
    public boolean doFilter(DynamicObject[] dynamicObjects, BusinessHandleParam param) {
        return ((InterestBillSaveParam) param.getInParam()).isByHbfx();
    }

    /**
     * 利息付息银行拆分
     * @param interestEntity 利息单信息
     * @param slBankAmountMap 拆分金额
     */
    private void setInerestSlBankEntry(DynamicObject interestEntity, String slBankAmountMap){
        // 拆分的金额key为银行id，value为对应拆分的金额
        Map slAmountMap = (Map) JSON.parseObject(slBankAmountMap, Map.class);
        // When the parsed map is empty, the split entries are left as they are.
        if (EmptyUtil.isEmpty(slAmountMap))
            return;
        DynamicObjectCollection slBankEntrys = interestEntity.getDynamicObjectCollection("slentryentity");
        if(EmptyUtil.isEmpty(slBankEntrys) || EmptyUtil.isEmpty(slAmountMap)){
            return;
        }
        for(DynamicObject slBankEntry: slBankEntrys){
            DynamicObject bank = slBankEntry.getDynamicObject("s_bank");
            if(EmptyUtil.isEmpty(bank)){
                continue;
            }else {
                // Entries with no bank, or with no amount for their bank id, keep their previous
                // values.
                Object value = slAmountMap.get(bank.getLong("id"));
                if (EmptyUtil.isEmpty(value)) {
                    continue;
                }
                // Integer amounts are converted through their string form and BigDecimal amounts
                // are used as they are; any other value type writes zero. The same amount goes
                // into both the repay field and the converted field, matching the rate of 1 set on
                // the bill.
                BigDecimal intAmount = BigDecimal.ZERO;
                if(value instanceof Integer){
                    intAmount = new BigDecimal(String.valueOf(value));
                }else if(value instanceof BigDecimal){
                    intAmount = (BigDecimal) value;
                }
                slBankEntry.set("s_repayinst", intAmount);
                slBankEntry.set("s_convertintamt", intAmount);
            }
        }
    }
}
