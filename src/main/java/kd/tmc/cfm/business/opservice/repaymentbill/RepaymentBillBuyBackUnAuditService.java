/*
 * Reverses the bond buy-back audit of repayment bills. Both phases keep only bond-type bills, sort
 * them by bizdate with missing dates last, and pass them with the OPERATE_TYPE operation variable
 * to `BondBuyBackAuditSdkService`. `process` calls `doProcess(false)`, and `beforeCommit` calls
 * `doBeforeCommit` on a new instance, mirroring the audit service except for that direction flag.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.service.repay.BondBuyBackAuditSdkService;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class RepaymentBillBuyBackUnAuditService extends AbstractTmcBizOppService {

	/**
	 * Lists the same fields as the audit service, because the same service reads them in the
	 * reverse direction.
	 */
	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("loantype");
		sic.add("loans");
		sic.add(String.join(".", "loans", "e_loanbill"));
		sic.add(String.join(".", "loans", "e_repayamount"));
		sic.add("bizdate");
		sic.add("isbuyback");
		sic.add("isredeem");
		sic.add("isbuyandresell");
		sic.add("loancontractbill");
		sic.add("buyback_entry");
		sic.add(String.join(".", "buyback_entry","e_investentryid"));
		sic.add(String.join(".", "buyback_entry", "e_bondbillno"));
		sic.add(String.join(".", "buyback_entry", "e_buybackamt"));
		return sic;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		Map<String, String> opMap = this.getOperationVariable();
		// May be null when the operation sets no OPERATE_TYPE. It is passed to the service
		// unchanged.
		String operateKey = opMap.get("OPERATE_TYPE");
		// 反审核处理
		List<DynamicObject> repayBills = Arrays.stream(dataEntities)
				.filter(o -> LoanTypeEnum.isBond(o.getString("loantype")))
				.sorted(Comparator.comparing(d -> d.getDate("bizdate"),
						Comparator.nullsLast(Comparator.naturalOrder())))
				.collect(Collectors.toList());
		// Non-bond bills were already dropped, so the service may receive an empty list.
		BondBuyBackAuditSdkService service = new BondBuyBackAuditSdkService(repayBills,operateKey);
		// `false` selects the un-audit direction of the shared service.
		service.doProcess(false);
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		// The base class's commit work runs first.
		super.beforeCommit(dataEntities);
		Map<String, String> opMap = this.getOperationVariable();
		String operateKey = opMap.get("OPERATE_TYPE");
		// 反审核处理
		List<DynamicObject> repayBills = Arrays.stream(dataEntities)
				.filter(o -> LoanTypeEnum.isBond(o.getString("loantype")))
				.sorted(Comparator.comparing(d -> d.getDate("bizdate"),
						Comparator.nullsLast(Comparator.naturalOrder())))
				.collect(Collectors.toList());
		// Rebuilt with the same filter and order as in `process`, since no state is kept between
		// the two phases.
		BondBuyBackAuditSdkService service = new BondBuyBackAuditSdkService(repayBills,operateKey);
		service.doBeforeCommit();

	}
}
