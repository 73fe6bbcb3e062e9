/*
 * For each bill, unaudits the matching contract on the other side of the link: an investment
 * contract for a loan contract, and the reverse. The current bill's return reason is copied onto
 * the loaded counterpart first. If that unaudit fails, processing stops with a business exception
 * that holds all error messages.
 */
package kd.tmc.cfm.business.opservice.loancontractbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 反写单据状态
 */
public class LoanContractBillBackService extends AbstractTmcBizOppService {

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject data : dataEntities) {

			OperateOption option = OperateOption.create();
			// The nested unaudit runs with the variable back set to back in its operate option.
			option.setVariableValue("back", "back");
			// 反审核对方合同
			String entityName = data.getDataEntityType().getName();
			if ("cim_invest_contract".equals(entityName)) {
				entityName = "cfm_loancontractbill";
			} else if ("cfm_loancontractbill".equals(entityName)) {
				entityName = "cim_invest_contract";
			}
			// The counterpart is loaded by the current bill's own id under the swapped entity
			// name; any other entity name loads from that same entity.
			DynamicObject loaded = TmcDataServiceHelper.loadSingle(data.getLong("id"), entityName);
			if (EmptyUtil.isNoEmpty(loaded) && EmptyUtil.isNoEmpty(data.get("returnreason"))) {
				loaded.set("returnreason", data.get("returnreason"));
			}
			OperationResult result = TmcOperateServiceHelper.execOperate("unaudit", entityName, new DynamicObject[] { loaded }, option);
			List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
			if (!result.isSuccess()) {
				List<String> errorMessages = new ArrayList<>(errorInfos.size());
				for (IOperateInfo iOperateInfo : errorInfos) {
					errorMessages.add(iOperateInfo.getMessage());
				}
				// Error and validation messages are joined one per line into a single exception.
				throw new KDBizException(String.join("\n", errorMessages));
			}
		}
	}
}
