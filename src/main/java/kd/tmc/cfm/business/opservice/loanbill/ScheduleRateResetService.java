/*
 * For each selected loan bill, triggers a repayment plan write-back through LoanWriteBackHelper,
 * marked as coming from a schedule. getSelector adds loantype so that the bond check can read it.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ScheduleRateResetService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("loantype");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            Long loanBillId = dataEntity.getLong("id");
            // The bond flag passed to the write-back is derived from loantype.
            boolean isbond = LoanTypeEnum.isBond(dataEntity.getString("loantype"));
            LoanWriteBackHelper.writeBack(LoanWriteParam.build(loanBillId, LoanWBTypeEnum.REPAYPLAN)//生成还款计划
                .setFromSch(true).setBond(isbond));
        }

    }

}
