/*
 * Calculates interest for each interest bill from its source loan bill. All loan bills are loaded
 * in one query. For each bill, the start date is adjusted by the loan's head rule and the end date
 * is derived from bizdate by the end-date rule. Pay-principal-and-interest bills calculate on the
 * amount repaid for this loan in the linked repayment bill. Other bills calculate over the
 * start–end period, with overdue interest if calcoverint is set. A non-empty result is written to
 * the predicted amount, the actual and converted amounts (only when actual is empty), the detail
 * entries and the optional year-rate fields.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款计息单计息服务
 * 还本付息单：按还款单中对应拆借单的还款金额计算利息
 * 其他计息单：按计息开始日至结息日计算利息
 */
public class InterestCalService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("predictinstamt");
        selector.add("actualinstamt");
        selector.add("endinstdate");
        selector.add("entrys");
        selector.add("billstatus");

        selector.add("entrys.seq");
        selector.add("inststartdate");
        selector.add("instenddate");
        selector.add("instdays");
        selector.add("instprincipalamt");
        selector.add("rate");
        selector.add("ratetrandays");
        selector.add("benchmarkrate");
        selector.add("benchmarkint");
        selector.add("instamt");
        selector.add("floatrate");
        selector.add("floatint");

        selector.add("totalint");
        selector.add("lasttotalint");
        selector.add("curtotalint");
        selector.add("confirmratedate");
        selector.add("lookdays");
        selector.add("instctg");
        selector.add("datasource");
        selector.add("calcoverint");
        selector.add("isinit");
        selector.add("convertrate");
        selector.add("convertintamt");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Distinct ids, so a loan bill shared by several interest bills is loaded once.
        Set<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        Map<Long, DynamicObject> loanBillMap = TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill", loanBillIds);

        for (DynamicObject interestEntity : dataEntities) {
            Long sourcebillid = interestEntity.getLong("sourcebillid");
            DynamicObject loanBill = loanBillMap.get(sourcebillid);

            // Used only in the non-repayment branch. Under the no-head rule the start date is
            // shifted by DateUtils.getLastDay(startDate, 1); otherwise it is kept as is.
            Date beginDate = getStartinstdateByRule(loanBill, interestEntity.getDate("startinstdate"));//根据算头规则处理计息开始日
            Date endDate = interestEntity.getDate("bizdate");//业务日期为结息日
            // Because the end-date rule adjusts bizdate, the period may not be a whole month.
            endDate = InterestCalcHelper.getEndIntDate(loanBill, endDate);//根据结息日规则处理  所以这里的计息期间有可能不是一整个月

            IntBillExtInfo intBill;
            // 还本付息单，统一计算预计应付
            if (InterestbillctgEnum.isPayprinandinte(interestEntity.getString("instbillctg"))) {
                long repaymentId = interestEntity.getLong("repaymentid");
                // Loads only the loans entries with their loan bill and repay amount.
                DynamicObject repaymentBill = RepaymentBillRepository.loadSingle(repaymentId, "id, loans, e_loanbill, e_repayamount");
                DynamicObjectCollection repayLoanEntrys = repaymentBill.getDynamicObjectCollection("loans");
                // Adds up every entry that points to this loan bill. For example, entries of 100
                // and 50 give 150, and no matching entry gives zero.
                BigDecimal repayAmt = repayLoanEntrys.stream().filter(o -> o.getDynamicObject("e_loanbill").getLong("id") == sourcebillid).map(o -> o.getBigDecimal("e_repayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);//此拆借单对应的还本处理
                intBill = InterestCalcHelper.callInt(loanBill, endDate, repayAmt);
            } else {
                InterestCalcRequest request = InterestCalcRequest.build(loanBill, beginDate, endDate, false).setCalcOverInt(interestEntity.getBoolean("calcoverint"));
                intBill = InterestCalcHelper.callInt(request);
            }
            // Nothing on the bill changes when the calculation returns nothing or returns no
            // details.
            if (EmptyUtil.isNoEmpty(intBill) && EmptyUtil.isNoEmpty((Object) intBill.getDetails())) {
                interestEntity.set("predictinstamt", intBill.getAmount());
                // An actual amount already entered is kept. In that case convertintamt is not
                // recalculated either.
                if (EmptyUtil.isEmpty(interestEntity.getBigDecimal("actualinstamt"))) {
                    interestEntity.set("actualinstamt", intBill.getAmount());
                    BigDecimal convertRate = interestEntity.getBigDecimal("convertrate");
                    // A rate of zero or less counts as 1. For example, an amount of 1000 with rate
                    // 0 gives convertintamt 1000, and with rate 7.1 gives 7100.
                    convertRate = convertRate.compareTo(BigDecimal.ZERO) > 0 ? convertRate : BigDecimal.ONE;
                    interestEntity.set("convertintamt", intBill.getAmount().multiply(convertRate));
                }

                DynamicObjectCollection entrys = interestEntity.getDynamicObjectCollection("entrys");
                // Writes the calculated detail rows into the bill's entrys, using the loan bill
                // for the extra fields.
                InterestCalcHelper.addDetail(entrys, intBill.getExtDetails(), loanBill);   
                
                // The year-rate fields exist only on some entity types, so each one is checked
                // before it is set. intyearrate comes from the actual amount and preintyearrate
                // from the predicted one.
                if(interestEntity.containsProperty("intyearrate")) {
                    interestEntity.set("intyearrate", intBill.calcIntYearRate(interestEntity.getBigDecimal("actualinstamt")));
                }
                if (interestEntity.containsProperty("preintyearrate")) {
                    interestEntity.set("preintyearrate", intBill.calcIntYearRate(interestEntity.getBigDecimal("predictinstamt")));
                }
                
            }
        }
    }

    /*
     不算头时按规则调整计息开始日
     */
    private Date getStartinstdateByRule(DynamicObject loanBill, Date startDate) {
        IntHTRuleEnum intHTRule = CfmBillCommonHelper.getIntHTRule(loanBill);//算不算头
        // Only the no-head rule moves the date.
        if (IntHTRuleEnum.isNoHead(intHTRule.getValue()))
            return DateUtils.getLastDay(startDate,1);

        return startDate;

    }
}
