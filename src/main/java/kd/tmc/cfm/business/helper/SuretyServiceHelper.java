/*
 * Sends a bill's business status to the remote surety service, which updates the surety debt entry
 * identified by bill id and entity name.
 */
package kd.tmc.cfm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;

public class SuretyServiceHelper { 
	
	/**
	 * 更新担保状态
	 * @param bill          单据
	 * @param bizStatus     业务状态
	 */
	public static void updateSuretyStatus(DynamicObject bill, String bizStatus) {
		String entityName = bill.getDataEntityType().getName();
		// Loan contract bills are reported under the cfm_loancontract_bl_l entity name; every
		// other entity name passes through unchanged.
		if ("cfm_loancontractbill".equals(entityName)) {
			entityName = "cfm_loancontract_bl_l";
		}
		updateSuretyStatusById(entityName, bill.getLong("id"), bizStatus);
	}
	
	public static void updateSuretyStatusById(String entityName, Long billId, String bizStatus) {
		SuretyDebtEntryStatusInfo param = new SuretyDebtEntryStatusInfo();
		param.setId(billId);
		param.setEntityName(entityName);
		param.setBizStatus(bizStatus);
		// Invoked through the dispatch service; any return value is ignored.
		DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "updateDebtStatus", new Object[]{param});
	}
	
}
