/*
 * Confirms interest bills (run by repayment confirmation for the interest bills of its
 * pay-interest rows): each bill gets its confirm info and is saved; before commit their distinct
 * source loan bills get one interest write-back, and each bill is auto written off using the
 * "settleinfo" operation variable, as the audit does for an auto-confirmed bill.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 借款计息单确认服务
 */
public class InterestBillConfirmService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.addAll(InterestServiceHelper.getAuditSelector());
        selector.add("endinstdate");
        selector.add("writeoffstatus");
        selector.add("loantype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        BusinessHelper.fillConfirmInfo(Arrays.asList(dataEntities));
        // Saved here, so the write-back before commit counts these bills as confirmed.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        Set<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        boolean isbond = Arrays.stream(dataEntities).anyMatch(o ->
                o.getDynamicObjectType().getProperties().containsKey("loantype") && LoanTypeEnum.isBond(o.getString("loantype")));
        LoanWriteBackHelper.asyncWriteBack(LoanWriteParam.build(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST).setBond(isbond));
        String settleInfoStr = (String) this.getOperationVariable().get("settleinfo");
        for (DynamicObject intBill : dataEntities) {
            LoanBillHelper.autoWriteOff(intBill, settleInfoStr);
        }
    }
}
