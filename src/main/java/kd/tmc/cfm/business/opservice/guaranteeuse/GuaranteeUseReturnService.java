/*
 * Releases guarantee-item use for repayment bills that are confirmed automatically.
 * Settlement-center bills are never released here.
 */
package kd.tmc.cfm.business.opservice.guaranteeuse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 担保品选择信息释放
 *
 */
public class GuaranteeUseReturnService extends AbstractTmcBizOppService {

	/**
	 * Adds the loan, repayment-amount, syndicated-bank, investor and buyback fields so they are
	 * loaded before process runs.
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
		// 自动确认的过滤结算中心的借款
		List<DynamicObject> returnRepayList = new ArrayList<>(dataEntities.length);
		// A bill is kept only when its creditor type is not settlement center and BusinessHelper
		// reports auto-confirm. Either failing condition skips it.
		for (DynamicObject repay : dataEntities) {
			String creditorType = repay.getString("creditortype");
			if (!CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType) 
					&& BusinessHelper.isAutoConfirm(repay)) {
				returnRepayList.add(repay);
			} 
		}
		// If no bill qualifies, the helper is not called.
		if (EmptyUtil.isNoEmpty(returnRepayList)) {
			RepaymentbillHelper.returnGuaranteeUse(returnRepayList.toArray(new DynamicObject[0]));
		}
	}

}
