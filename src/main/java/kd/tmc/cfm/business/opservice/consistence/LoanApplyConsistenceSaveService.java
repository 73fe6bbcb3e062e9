/*
 * Runs when loan application bills are saved. For each bill it fills the creditor id through
 * LoanBillHelper. Then, when the bill status is "A", it forces the business status to "1". The
 * selector lists the creditor and status fields so that both steps find them loaded.
 */
package kd.tmc.cfm.business.opservice.consistence;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 贷款申请单一致性校验服务
 */
public class LoanApplyConsistenceSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("creditortype");
        selector.add("textcreditor");
        selector.add("creditor");
        selector.add("billstatus");
        selector.add("businessstatus");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            //放款对象
            LoanBillHelper.setCreditorId(dataEntity);
            //一致性校验自动调整业务状态
            setBizState(dataEntity);
        }
    }

    /**
     * @Description 一致性校验自动调整业务状态 
     * @param dataEntity 单据
     */
    private void setBizState(DynamicObject dataEntity) {
        // Bills in any status other than "A" keep their business status unchanged.
        String billStatus = dataEntity.getString("billstatus");
        if ("A".equals(billStatus)) {
            dataEntity.set("businessstatus", "1");
        }
    }
}
