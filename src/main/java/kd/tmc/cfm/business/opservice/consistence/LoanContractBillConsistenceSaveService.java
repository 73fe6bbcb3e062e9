/*
 * Runs when loan contract bills from the "cfm" data source are saved. It fills the creditor id
 * and, when synchronous drawdown is off, resets every synchronous-drawdown field. The selector
 * lists each of those fields so the resets act on loaded properties.
 */
package kd.tmc.cfm.business.opservice.consistence;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class LoanContractBillConsistenceSaveService extends AbstractTmcBizOppService {

    /**
     * Extends the base selection with the creditor fields and the full synchronous-drawdown block
     * that isNotSyncDraw may reset.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("creditortype");
        selector.add("textcreditor");
        selector.add("creditor");
        selector.add("billstatus");
        selector.add("businessstatus");
        selector.add("issyncdraw");
        selector.add("syncdrawcurrency");
        selector.add("syncdrawamount");
        selector.add("syncdrawdate");
        selector.add("startintdate");
        selector.add("syncterm");
        selector.add("expiredate");
        selector.add("synccreditlimit");
        selector.add("irr");
        selector.add("payedintamount");
        selector.add("fixedrepayamount");
        selector.add("syncbillstatus");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            String dataSource = dataEntity.getString("datasource");
            String entityName = dataEntity.getDataEntityType().getName();
            // Only bills whose data source is "cfm" and whose entity is cfm_loancontractbill reach
            // the creditor and drawdown steps.
            if (!dataSource.equals("cfm") || !entityName.equals("cfm_loancontractbill")) {
                continue;
            }
            //放款对象
            LoanBillHelper.setCreditorId(dataEntity);
            isNotSyncDraw(dataEntity);// 非同步放款时，将放款字段全部清空
        }
    }

    /**
     * When issyncdraw is false, this clears the synchronous-drawdown block. The numeric fields
     * (drawn amount, irr, paid interest and fixed repayment) are set to zero and the rest to null.
     * A bill switched away from synchronous drawdown therefore keeps no earlier values. When
     * issyncdraw is true nothing changes.
     */
    private void isNotSyncDraw(DynamicObject dataEntity) {
        boolean isSyncDraw= dataEntity.getBoolean("issyncdraw");
        if(!isSyncDraw){
            dataEntity.set("syncdrawcurrency",null);
            dataEntity.set("syncdrawamount",BigDecimal.ZERO);
            dataEntity.set("syncdrawdate",null);
            dataEntity.set("startintdate",null);
            dataEntity.set("syncterm",null);
            dataEntity.set("expiredate",null);
            dataEntity.set("synccreditlimit",null);
            dataEntity.set("irr",BigDecimal.ZERO);
            dataEntity.set("payedintamount",BigDecimal.ZERO);
            dataEntity.set("fixedrepayamount",BigDecimal.ZERO);
            dataEntity.set("syncbillstatus",null);
        }
    }
}
