/*
 * Releases guarantee-item use for every repayment bill passed in, when it is confirmed. No bill is
 * filtered out.
 */
package kd.tmc.cfm.business.opservice.guaranteeuse;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 确认时释放担保品占用
 */
public class GuaranteeUseReturnOnConfirmService extends AbstractTmcBizOppService {

	/**
	 * Loads the same loan, syndicated, investor and buyback repayment fields, so the release
	 * helper sees the rows it needs.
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
		// Every entity goes to the helper unchanged, even an empty array.
		RepaymentbillHelper.returnGuaranteeUse(dataEntities);
	}

}
