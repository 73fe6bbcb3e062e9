/*
 * Holds save-time consistency checks. getSelector adds the creditor, repayment, interest-method,
 * basis and rate fields to the inherited selector. Two protected methods each read one entity and
 * add at most one message. validate itself adds no errors for the batch, so these checks run only
 * when called with an entity.
 */
package kd.tmc.cfm.business.validate.consistence;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ConsistenceSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Starts from the parent's field list and appends to it, so the inherited fields stay
		// loaded.
		List<String> selector = super.getSelector();
		selector.add("creditortype");
		selector.add("repaymentway");
		selector.add("settleintmode");
		selector.add("repaymentway");
		selector.add("intcalmethod");
		selector.add("basis");
		selector.add("interestrate");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

	}

	/**
	 * 校验“利息计算方法”
	 */
	protected void validateIntCalMethod(ExtendedDataEntity entity) {
		// Returns without a message when either the interest method or the basis is empty.
		// Otherwise it builds the allowed basis set for the method's group and flags a basis
		// outside it.
		DynamicObject loanContract = entity.getDataEntity();
		String intcalMethod = loanContract.getString("intcalmethod");
		List<String> basisList = new ArrayList<>(16);
		if (EmptyUtil.isEmpty(intcalMethod)) {
			return;
		}

		String basis = loanContract.getString("basis");
		if (EmptyUtil.isEmpty(basis)) {
			return;
		}

		// Total and compound methods allow only Actual/360 and Actual/365, so a 30/360 basis here
		// adds message 37. A method matching none of the three groups is not checked at all.
		if (IntCalMethodEnum.isTotalcallint(intcalMethod) || IntCalMethodEnum.isCompcallint(intcalMethod)) {
			basisList.add(BasisEnum.Actual_360.getValue());
			basisList.add(BasisEnum.Actual_365.getValue());
			if (!basisList.contains(basis)) {
				addErrorMessage(entity, ResManager.loadKDString("“利息计算方法”为“积数计息法”或“余额复利法”，计息基准应为“Actual/360”或“Actual/365”。",
						"LoanContractBillSaveValidator_37", "tmc-cfm-business", new Object[0]));
			}
		} else if (IntCalMethodEnum.isOnecallint(intcalMethod)) {
			basisList.add(BasisEnum.Actual_360.getValue());
			basisList.add(BasisEnum.Actual_365.getValue());
			basisList.add(BasisEnum.Actual_actual.getValue());
			basisList.add(BasisEnum.ISDA_Actual_actual.getValue());
			basisList.add(BasisEnum.ICMA_Actual_actual.getValue());
			basisList.add(BasisEnum.ICMA_Actual_360.getValue());
			basisList.add(BasisEnum.ICMA_Actual_365.getValue());
			basisList.add(BasisEnum.ISDA_Actual_365.getValue());
			basisList.add(BasisEnum.BUS_252.getValue());
			basisList.add(BasisEnum.Japanese_Actual_365.getValue());

			if (!basisList.contains(basis)) {
				addErrorMessage(entity, ResManager.loadKDString("“利息计算方法”为“逐笔计息法（按日）”，计息基准应为“Actual/360”、“Actual/365”、“Actual/actual”、“Actual/actual(ISDA)”、“Actual/actual(ICMA)”、“Actual/360(ICMA)”、“Actual/365(ICMA)”、“Actual/365(ISDA)”、“BUS/252”、“Actual/365(Japanese)”。",
						"LoanContractBillSaveValidator_38", "tmc-cfm-business", new Object[0]));
			}
		} else if (IntCalMethodEnum.isPeriodcallint(intcalMethod)) {
			basisList.add(BasisEnum.SIA_30_360.getValue());
			basisList.add(BasisEnum.BMA_30_360.getValue());
			basisList.add(BasisEnum.ISDA_30_360.getValue());
			basisList.add(BasisEnum.European_30_360.getValue());
			basisList.add(BasisEnum.ICMA_30_360.getValue());
			basisList.add(BasisEnum.DEP_30_360.getValue());
			if (!basisList.contains(basis)) {
				addErrorMessage(entity, ResManager.loadKDString("“利息计算方法”为“逐笔计息法（按期）”，计息基准应为“30/360(SIA)”、“30/360(BMA)”、“30/360(ISDA)”、“30/360(European)”、“30/360E(ICMA)”、“30/360(DEP)”。",
						"LoanContractBillSaveValidator_39", "tmc-cfm-business", new Object[0]));
			}
		}
	}

	/**
	 * 校验“还款方式”
	 */
	protected void validateRepayment(ExtendedDataEntity entity) {
		// Reads creditor type, rate and repayment way from the same entity. An empty repayment way
		// skips the check entirely.
		DynamicObject loanApply = entity.getDataEntity();
		String creditorType = loanApply.getString("creditortype");
		BigDecimal interestRate = loanApply.getBigDecimal("interestrate");
		String repaymentWay = loanApply.getString("repaymentway");
		if (EmptyUtil.isEmpty(repaymentWay)) {
			return;
		}
		List<String> comboItemValues = new ArrayList<>();
		comboItemValues.add(RepaymentWayEnum.debx.getValue());
		comboItemValues.add(RepaymentWayEnum.debj.getValue());
		comboItemValues.add(RepaymentWayEnum.dbdx.getValue());
		// Either condition is enough: with creditortype settlecenter, or with no interest rate
		// filled in, choosing debx, debj or dbdx adds the message. Any other repayment way passes.
		if (("settlecenter".equals(creditorType) || EmptyUtil.isEmpty(interestRate))
				&& comboItemValues.contains(repaymentWay)) {
			addErrorMessage(entity, ResManager.loadKDString("“债权人类型”为结算中心时，“还款方式”不能选择“等额本息”、“等额本金”、“等本等息”。",
					"LoanApplyBillSaveValidator_0", "tmc-cfm-business", new Object[0]));
		}
	}

}
