/*
 * Runs the audit of bond buy-back repayment bills. Both phases keep only bond-type bills, sort
 * them by bizdate with missing dates last, and pass them with the OPERATE_TYPE operation variable
 * to `BondBuyBackAuditSdkService`. `process` calls `doProcess(true)`, and `beforeCommit` calls
 * `doBeforeCommit` on a new service instance, so no service state carries over between the two
 * phases.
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

/**
 * 还款单回购审核业务
 */
public class RepaymentBillBuyBackAuditService extends AbstractTmcBizOppService {


	/**
	 * Loads the buy-back fields, the loans entries and the buy-back entries that the audit service
	 * reads from each bill.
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
		// May be null when the operation sets no OPERATE_TYPE. It is passed to the service as is.
		Map<String, String> opMap = this.getOperationVariable();
		String operateKey = opMap.get("OPERATE_TYPE");
		// 审核处理
		List<DynamicObject> repayBills = Arrays.stream(dataEntities)
				.filter(o -> LoanTypeEnum.isBond(o.getString("loantype")))
				.sorted(Comparator.comparing(d -> d.getDate("bizdate"),
						Comparator.nullsLast(Comparator.naturalOrder())))
				.collect(Collectors.toList());
		// Non-bond bills were already filtered out, so the service may receive an empty list.
		BondBuyBackAuditSdkService service = new BondBuyBackAuditSdkService(repayBills, operateKey);
		// `true` selects the audit direction. The un-audit service passes `false`.
		service.doProcess(true);
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		// The base class's commit work runs before the buy-back commit step.
		super.beforeCommit(dataEntities);
		Map<String, String> opMap = this.getOperationVariable();
		String operateKey = opMap.get("OPERATE_TYPE");
		// 审核处理
		List<DynamicObject> repayBills = Arrays.stream(dataEntities)
				.filter(o -> LoanTypeEnum.isBond(o.getString("loantype")))
				.sorted(Comparator.comparing(d -> d.getDate("bizdate"),
						Comparator.nullsLast(Comparator.naturalOrder())))
				.collect(Collectors.toList());
		// Rebuilt from the input array rather than reused from `process`, with the same filter and
		// order.
		BondBuyBackAuditSdkService service = new BondBuyBackAuditSdkService(repayBills, operateKey);
		service.doBeforeCommit();
	}
}
