/*
 * Computes the accrued interest of each pre-interest bill from the loan bill it came from. For
 * every bill it loads the loan bill by sourcebillid and shifts the period start when the loan's
 * head/tail rule is no-head. InterestCalcHelper then adjusts the end date and calculates the
 * interest. The result sets the predicted amount, fills the actual amount only when it is empty,
 * and adds calculation details to entrys. The service does not save the bills itself.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 预提单计算处理类
 */
public class PreInstCalService extends AbstractTmcBizOppService  {

    @Override
    public List<String> getSelector() {
        List<String> ias = super.getSelector();
        ias.add("sourcebillid");
        ias.add("predictpreinstamt");
        ias.add("actpreinstamt");
        ias.add("prestartdate");
        ias.add("prestenddate");
        ias.add("entrys");
        ias.add("inststartdate");
        ias.add("instenddate");
        ias.add("instdays");
        ias.add("instprincipalamt");
        ias.add("rate");
        ias.add("ratetrandays");
        ias.add("instamt");
        ias.add("instctg");
        ias.add("calcoverint");
        return ias;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject preInterestEntity : dataEntities) {
            Date prestartdate = preInterestEntity.getDate("prestartdate");
            Date endinstdate = preInterestEntity.getDate("prestenddate");
            Long sourcebillid = preInterestEntity.getLong("sourcebillid");
            // Each bill loads its own loan bill, so a batch issues one load per bill.
            DynamicObject loanBill = TmcDataServiceHelper.loadSingle(sourcebillid, "cfm_loanbill");
            IntHTRuleEnum intHTRule = CfmBillCommonHelper.getIntHTRule(loanBill);
            // For a no-head rule the start date goes through DateUtils.getLastDay(prestartdate, 1)
            // before the period is built; other rules use prestartdate as stored.
            if(IntHTRuleEnum.isNoHead(intHTRule.getValue())){
                prestartdate = DateUtils.getLastDay(prestartdate, 1);
            }

            // The end date passed on is the one InterestCalcHelper derives from the loan bill and
            // prestenddate, not prestenddate itself.
            endinstdate = InterestCalcHelper.getEndIntDate(loanBill,endinstdate);
            InterestCalcRequest request = InterestCalcRequest.build(loanBill, prestartdate, endinstdate, true)
                    .setCalcOverInt(preInterestEntity.getBoolean("calcoverint"));
            IntBillExtInfo intBill = InterestCalcHelper.callInt(request);
            //设置计提利息金额
            if(EmptyUtil.isNoEmpty(intBill)){
                preInterestEntity.set("predictpreinstamt",intBill.getAmount());
                // An actual amount that is already non-empty is kept; only an empty one takes the
                // calculated value.
                if(EmptyUtil.isEmpty(preInterestEntity.getBigDecimal("actpreinstamt"))){
                    preInterestEntity.set("actpreinstamt",intBill.getAmount());
                }
                DynamicObjectCollection interest_entry = preInterestEntity.getDynamicObjectCollection("entrys");
                // The shown code adds the calculation details to the existing entrys collection
                // without clearing it first.
                InterestCalcHelper.addDetail(interest_entry,intBill.getExtDetails());
            }
        }
    }

}
