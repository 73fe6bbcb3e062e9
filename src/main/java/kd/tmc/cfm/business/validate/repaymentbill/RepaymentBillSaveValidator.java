/*
 * Runs the save-time checks for repayment bills unless the operation is marked as initialization
 * or carries op_from_isc, in which case nothing is checked. Otherwise bills pass through the head,
 * same-contract and entry checks in turn. Already-audited survivors are then compared with their
 * rows in cfm_repaymentbill on currency, totalamt and needpayamt. getSelector lists the head and
 * entry fields these checks read.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepaymentBillSaveValidator extends RepaymentBillSaveOrSubmitValidator{

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("loans");
		selector.add("loans.e_loanbill");
		selector.add("loans.e_ispayinst");
		selector.add("loans.e_actintamt");
		selector.add("loans.e_notrepayamount");
		selector.add("loans.e_repayamount");
		selector.add("loans.e_calintamt");
		selector.add("amount");
		selector.add("bizdate");
		selector.add("datasource");
		selector.add("productfactory");
		selector.add("billstatus");
		selector.add("loancurrency");
		selector.add("totalamt");
		selector.add("needpayamt");
		selector.add("loantype");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		// The default "false" means a missing variable runs the checks; only the exact string
		// "true" skips them.
		if ("true".equals(this.getOption().getVariableValue("byInit", "false"))) {
			return;
		}
		// The variable only has to be present to skip; its value is not read.
		if (this.getOption().containsVariable("op_from_isc")) {
			return;
		}
		// Each step receives only the bills that passed the one before.
		List<ExtendedDataEntity> dataEntityList =validateRepaymentHead(dataEntities);
		dataEntityList =validateIsOnSameContractBill(dataEntityList);
		dataEntityList =validateLoanEntrys(dataEntityList);
		validateIsAudit(dataEntityList);
	}

	private void validateIsAudit(List<ExtendedDataEntity> dataEntityList) {
		// Only bills that survived the earlier steps and whose billstatus is the audit value are
		// compared.
		List<ExtendedDataEntity> dataEntities = dataEntityList.stream().filter(o -> BillStatusEnum.isAudit(o.getDataEntity().getString("billstatus"))).collect(Collectors.toList());
		if (EmptyUtil.isEmpty(dataEntities)){
			return;
		}
		// 已审核的单据，币别、交易金额、应付金额需与库中一致
		Set<Long> billIds = dataEntities.stream().map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toSet());
		// One query loads the stored values for all audited bills at once.
		DynamicObjectCollection queryColls = QueryServiceHelper.query("cfm_repaymentbill", "id,loancurrency,totalamt,needpayamt",
				new QFilter[]{new QFilter("id", "in", billIds)});
		// If an id appears twice, the later row wins instead of toMap throwing.
		Map<Long, DynamicObject> repayBillMap = queryColls.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (v1, v2) -> v2));

		for (ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject data = dataEntity.getDataEntity();
			DynamicObject dbRepayBill = repayBillMap.get(data.getLong("id"));
			// A bill with no stored row is not compared.
			if (EmptyUtil.isEmpty(dbRepayBill)){
				continue;
			}
			// A missing currency counts as a mismatch. These checks do not stop at the first
			// failure, so one bill can collect up to three errors.
			if (EmptyUtil.isEmpty(data.getDynamicObject("loancurrency"))
			|| data.getDynamicObject("loancurrency").getLong("id") != dbRepayBill.getLong("loancurrency")){
				addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSaveValidator_0.loadKDString());
			}
			// compareTo ignores scale, so 10.0 and 10.00 count as equal.
			if (data.getBigDecimal("totalamt").compareTo(dbRepayBill.getBigDecimal("totalamt")) != 0){
				addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSaveValidator_1.loadKDString());
			}
			if (data.getBigDecimal("needpayamt").compareTo(dbRepayBill.getBigDecimal("needpayamt")) != 0){
				addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSaveValidator_2.loadKDString());
			}
		}
	}
}
