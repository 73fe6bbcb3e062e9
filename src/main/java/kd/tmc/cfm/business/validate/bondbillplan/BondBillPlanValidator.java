/*
 * Validates bond issue plans, but only those marked for synchronous issuing. validate reads the
 * fields listed by getSelector. For each such plan it runs three checks in turn: the floating-rate
 * settings, the investor entries, and the synchronous issue amounts, prices and dates. Every check
 * only appends error messages to the entity, so one plan can collect several messages and no check
 * stops the others.
 */
package kd.tmc.cfm.business.validate.bondbillplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BondBillPlanValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Field paths loaded for each entity. The investor_entry sub-fields use the entry.field
		// form, so each entry row carries its amount, type, name and id.
		List<String> selectorList = new ArrayList<>(20);
		selectorList.add("issyncdraw");
		selectorList.add("productfactory");
		selectorList.add("interesttype");
		selectorList.add("referencerate");
		selectorList.add("rateadjuststyle");
		selectorList.add("ratefloatpoint");
		selectorList.add("ratesign");
		selectorList.add("rateadjustdate");
		selectorList.add("expiredate");//到期日
		selectorList.add("rateadjustcycletype");
		selectorList.add("rateadjustcycle");
		selectorList.add("syncbizdate");
		selectorList.add("startintdate");
		selectorList.add("expiredate");
		selectorList.add("issyncdraw");
		selectorList.add("amount");
		selectorList.add("syncdrawamount");
		selectorList.add("fixedrepayamount");
		selectorList.add("syncfeedeductamt");
		selectorList.add("syncpublishprice");
		selectorList.add("syncticketamt");
		selectorList.add("issyncfeededuct");
		selectorList.add("investor_entry");
		selectorList.add("investor_entry.e_investamount");
		selectorList.add("investor_entry.e_investortype");
		selectorList.add("investor_entry.e_investorname");
		selectorList.add("investor_entry.e_investorid");

		return selectorList;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		// Built once per batch, this supplies the bond-specific error texts that the floating-rate
		// checks use.
		AbstractBizResource bizResource = new BizResourceFactory().getBizResource(DataSourceEnum.BOND.getValue());

		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject bondPlan = dataEntity.getDataEntity();
			// Plans not marked for synchronous issuing skip every check below and get no error.
			if (!bondPlan.getBoolean("issyncdraw")) {
				continue;
			}
			// 校验浮动利率
			validateFloatRate(dataEntity, bondPlan, bizResource);
			//校验投资人分录
			validateInvestEntry(dataEntity, bondPlan);

			validateSyncDrawInfo(dataEntity);
		}
	}

	/**
	 * Applies only when the plan has no product factory or its factory is interest-bearing, and
	 * then only to floating interest. Each missing setting adds its own message.
	 */
	private void validateFloatRate(ExtendedDataEntity dataEntity, DynamicObject loanContract, AbstractBizResource bizResource) {
		DynamicObject productFactory = loanContract.getDynamicObject("productfactory");
		// 产品要素为空时，或者产品要素计息时
		if (EmptyUtil.isEmpty(productFactory) || productFactory.getBoolean("iscallint")) {
			// 利率类型：浮动利率时
			if(InterestTypeEnum.FLOAT.getValue().equals(loanContract.getString("interesttype"))){
				if (EmptyUtil.isEmpty(loanContract.getString("interesttype"))) {
					addErrorMessage(dataEntity, bizResource.getRateTypeNotNull());
				}
				if (EmptyUtil.isEmpty(loanContract.getDynamicObject("referencerate"))) {
					addErrorMessage(dataEntity, bizResource.getReferenceRateNotNull());
				}
				if (EmptyUtil.isEmpty(loanContract.getString("rateadjuststyle"))) {
					addErrorMessage(dataEntity, bizResource.getRateAdjustStyleNotNull());
				}
				// A rate sign is required only when a float point is filled in.
				if (EmptyUtil.isNoEmpty(loanContract.getBigDecimal("ratefloatpoint"))
						&& EmptyUtil.isEmpty(loanContract.getString("ratesign"))) {
					addErrorMessage(dataEntity, bizResource.getRatesignNotNull());
				}
				// 利率调整方式：周期调整时
				if (RateAdjustStyleEnum.CYCLE.getValue().equals(loanContract.getString("rateadjuststyle"))) {
					Date rateAdjustDate = loanContract.getDate("rateadjustdate");
					if (EmptyUtil.isEmpty(rateAdjustDate)) {
						addErrorMessage(dataEntity, bizResource.getRateadjustDateNotNull());
					} else {
						Date endDate = loanContract.getDate("expiredate");
						// compareTo >= 0 rejects an adjust date on the expiry date as well as a
						// later one, so the date must fall strictly before expiry.
						if (rateAdjustDate.compareTo(endDate) >= 0) {
							addErrorMessage(dataEntity, bizResource.getLoanRateadjustDateRange());
						}

					}
					String rateAdjustCycleType = loanContract.getString("rateadjustcycletype");
					BigDecimal rateAdjustCycle = loanContract.getBigDecimal("rateadjustcycle");
					// Both the cycle length and its unit must be present; if either is missing,
					// one shared message is added.
					if (EmptyUtil.isEmpty(rateAdjustCycle) || EmptyUtil.isEmpty(rateAdjustCycleType)) {
						addErrorMessage(dataEntity, bizResource.getRateAdjustCycleNotNull());
					}
				}
			}
		}
	}


	/**
	 * Compares the investors against the synchronous issue amount, syncdrawamount, not the total
	 * amount, and flags repeated investors. An empty entry list skips both checks.
	 */
	private void validateInvestEntry(ExtendedDataEntity dataEntity, DynamicObject bondPlan) {

		BigDecimal amount = bondPlan.getBigDecimal("syncdrawamount");

		DynamicObjectCollection investEntrys = bondPlan.getDynamicObjectCollection("investor_entry");
		if (EmptyUtil.isNoEmpty(investEntrys)) {
			// Sums e_investamount over all rows. For example, rows of 600 and 500 give 1100, which
			// exceeds a syncdrawamount of 1000 and adds the error.
			BigDecimal investTotalAmt = investEntrys.stream()
					.map(o -> o.getBigDecimal("e_investamount"))
					.reduce(BigDecimal::add)
					.get();
			if (investTotalAmt.compareTo(amount) > 0) {
				addErrorMessage(dataEntity, ResManager.loadKDString("主要投资人的合计金额不能大于发行金额，请修改。", "BondBillSaveValidator_0", "tmc-cfm-business", new Object[0]));
			}
			Set<String> investSet = new HashSet<>(investEntrys.size());
			for (int i = 0; i < investEntrys.size(); i++) {
				DynamicObject investEntry = investEntrys.get(i);
				String investType = investEntry.getString("e_investortype");
				// Investors of the OTHER type are told apart by their typed name and all others by
				// the investor id. The type is prefixed, so equal values under different types
				// don't clash.
				String prop = CreditorTypeEnum.OTHER.getValue().equals(investType) ? "e_investorname" : "e_investorid";
				String key = investType + investEntry.get(prop);
				// Only repeats are flagged: if rows 1 and 3 share a key, row 3 gets the message
				// with its 1-based number and row 1 gets none.
				if (investSet.contains(key)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("第%s行投资人重复，请修改。", "BondBillSaveValidator_1", "tmc-cfm-business", new Object[]{i + 1}));
				} else {
					investSet.add(key);
				}
			}
		}
	}

	private void validateSyncDrawInfo(ExtendedDataEntity dataEntity) {
		// Reads the plan from the entity itself and checks the synchronous issue figures one by
		// one, each failure adding its own message.
		DynamicObject loanContract = dataEntity.getDataEntity();
		BigDecimal amount = loanContract.getBigDecimal("amount");
		BigDecimal syncDrawAmount = loanContract.getBigDecimal("syncdrawamount");
		// Zero or negative amounts fail. A value above amount also fails, so with amount 5000 a
		// syncdrawamount of 6000 adds the second message.
		if (syncDrawAmount.compareTo(BigDecimal.ZERO) <= 0) {
			addErrorMessage(dataEntity, ResManager.loadKDString("同步发行的发行金额要大于0。","BondBillPlanValidator_0", "tmc-cfm-business", new Object[0]));
		}
		if (syncDrawAmount.compareTo(amount) > 0) {
			addErrorMessage(dataEntity, ResManager.loadKDString("同步发行的发行金额不能大于发行总额。","BondBillPlanValidator_1", "tmc-cfm-business", new Object[0]));
		}
		BigDecimal fixedRepayAmount = loanContract.getBigDecimal("fixedrepayamount");
		// Checked only when a fixed repayment amount is present.
		if (EmptyUtil.isNoEmpty(fixedRepayAmount) && fixedRepayAmount.compareTo(syncDrawAmount) > 0) {
			addErrorMessage(dataEntity, ResManager.loadKDString("固定还款金额不能大于发行金额。","BondBillPlanValidator_2", "tmc-cfm-business", new Object[0]));
		}

		BigDecimal syncPublishPrice = loanContract.getBigDecimal("syncpublishprice");
		if (EmptyUtil.isEmpty(syncPublishPrice)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("请填写发行价格。","BondBillPlanValidator_3", "tmc-cfm-business", new Object[0]));
		}

		BigDecimal syncTicketAmt = loanContract.getBigDecimal("syncticketamt");
		if (EmptyUtil.isEmpty(syncTicketAmt)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("请填写票面金额。","BondBillPlanValidator_4", "tmc-cfm-business", new Object[0]));
		}

		Date syncBizDate = loanContract.getDate("syncbizdate");
		Date syncStartIntDate = loanContract.getDate("startintdate");
		Date expireDate = loanContract.getDate("expiredate");

		// Date order is checked only when both dates are present. after is strict, so an issue
		// date on the expiry day passes.
		if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(syncBizDate)){
			if(syncBizDate.after(expireDate)){
				addErrorMessage(dataEntity, ResManager.loadKDString("发行日期不能大于到期日期。","BondBillPlanValidator_5", "tmc-cfm-business", new Object[0]));
			}
		}

		if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(syncStartIntDate)){
			if(syncStartIntDate.after(expireDate)){
				addErrorMessage(dataEntity, ResManager.loadKDString("起息日不能晚于到期日。","BondBillPlanValidator_6", "tmc-cfm-business", new Object[0]));
			}
		}

		Boolean isFeeDuduct = loanContract.getBoolean("issyncfeededuct");
		BigDecimal feeDeductAmt = loanContract.getBigDecimal("syncfeedeductamt");
		// With fee deduction on, the amount must be present, not negative and strictly below
		// syncdrawamount: with 1000 issued, 999 passes and 1000 fails.
		if(isFeeDuduct){
			if(EmptyUtil.isEmpty(feeDeductAmt) || feeDeductAmt.compareTo(BigDecimal.ZERO) < 0 || feeDeductAmt.compareTo(syncDrawAmount) >= 0){
				addErrorMessage(dataEntity, ResManager.loadKDString("费用抵扣金额必须大于0且小于发行金额。","BondBillPlanValidator_7", "tmc-cfm-business", new Object[0]));
			}
		}
	}
}
