/*
 * Releases the guarantee-item use recorded for repayment bills, through RepaymentbillHelper. When
 * the operation type is unaudit and the bill uses SDK block confirmation, the bill is skipped. In
 * every other case each bill is processed.
 */
package kd.tmc.cfm.business.opservice.guaranteeuse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 取消担保品占用释放
 */
public class GuaranteeUseCancelReturnService extends AbstractTmcBizOppService {

	/**
	 * Adds the loan, repayment-amount, syndicated-bank, investor and buyback fields, so the
	 * repayment rows are loaded when the helper needs them.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("loans");
		selector.add("e_loanbill.id");
		selector.add("e_repayamount");
		
		selector.add("slentryentity");
		selector.add("s_loanbillno");
		selector.add("s_bankrole");
		selector.add("s_bank");
		selector.add("s_repayamount");
		selector.add("e_investortype");
		selector.add("e_investorid");
		selector.add("e_buybackamt");
		selector.add("buyback_entry");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		Map<String, String> opMap = this.getOperationVariable();
		List<DynamicObject> cancelList = new ArrayList<>(dataEntities.length);
		for (DynamicObject repay : dataEntities) {
			// For example, during unaudit a bill that uses SDK block confirmation is left out,
			// while any other operation type processes every bill.
			if (!"unaudit".equals(opMap.get("OPERATE_TYPE")) || !CfmBillSDKHelper.isUseSdkBlockConfirm(repay)) {
				cancelList.add(repay);
			}
		}
		// The helper is called only if at least one bill is left.
		if (EmptyUtil.isNoEmpty(cancelList)) {
			RepaymentbillHelper.cancelReturnGuaranteeUse(cancelList.toArray(new DynamicObject[0]));
		}
	}

}
