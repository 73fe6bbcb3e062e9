/*
 * Undoes the automatic write-off of interest bills (run by the interest bill unaudit): each bill
 * gives the accruals back what its write-off took, as recorded, and is no longer written off.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 借款计息单反核销服务
 */
public class InterestBillUnWriteOffService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("writeoffstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject intBill : dataEntities) {
            LoanBillHelper.autoUnWriteOff(intBill);
        }
    }
}
