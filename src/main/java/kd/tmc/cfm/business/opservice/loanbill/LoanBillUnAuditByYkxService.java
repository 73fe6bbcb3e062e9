/*
 * Unaudits loan bills one at a time through LoanBillYkxServiceHelper. A bill is stored with
 * SaveServiceHelper.update only when its returned OperationResult counts as a success. A failed
 * bill is left unsaved, and the loop goes on with the next one.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 反审核：逐张反审核借款单，成功后更新单据
 */
public class LoanBillUnAuditByYkxService extends AbstractTmcBizOppService {

	private static final Log log = LogFactory.getLog(LoanBillUnAuditByYkxService.class);
	
	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("amount");
		sic.add("bizdate");
		sic.add("expiredate");
		sic.add("settleintmode");
		sic.add("payedintamount");
		sic.add("endinstdate");
		sic.add("datasource");
		return sic;
	}

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    	for(DynamicObject loanBill : dataEntities) {
    		// Each bill gets its own result, so one failure does not stop the rest of the batch.
    		OperationResult opResult = LoanBillYkxServiceHelper.unAuditLoanBillForYkx(loanBill);
    		
    		if(LoanBillYkxServiceHelper.isSuccess(opResult)) {
        		SaveServiceHelper.update(loanBill);
    		}
    	}
    }
}
