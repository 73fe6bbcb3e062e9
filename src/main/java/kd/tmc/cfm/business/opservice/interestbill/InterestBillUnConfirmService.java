/*
 * Cancels the confirmation of interest bills, undoing InterestBillConfirmService: each bill goes
 * back to waiting for confirmation, gives its accruals back what its write-off took, and is saved;
 * before commit their distinct source loan bills get one interest write-back.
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
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 借款计息单取消确认服务
 */
public class InterestBillUnConfirmService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("confirmstatus");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("writeoffstatus");
        selector.add("loantype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject intBill : dataEntities) {
            BusinessHelper.clearConfirmInfoForUnAudit(intBill);
            LoanBillHelper.autoUnWriteOff(intBill);
        }
        // Saved here, so the write-back before commit no longer counts these bills.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        Set<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        boolean isbond = Arrays.stream(dataEntities).anyMatch(o ->
                o.getDynamicObjectType().getProperties().containsKey("loantype") && LoanTypeEnum.isBond(o.getString("loantype")));
        LoanWriteBackHelper.asyncWriteBack(LoanWriteParam.build(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST).setBond(isbond));
    }
}
