/*
 * Checks an extension bill when it is saved, and skips every check when the operation's byInit
 * variable is "true". ExtendHelper.isExtendAllowed runs first for each bill, and only an allowed
 * bill goes on to the term, interest rate, loan entry, in-flight application and extension date
 * checks. The datasource field selects an AbstractBizResource, which supplies the texts for the
 * rate and loan messages. The product factory, or its default, decides whether an extension may
 * run longer than the original term. opName, validateLoanBill and validateOnWayApply are not
 * private, so a subclass can change them.
 */
package kd.tmc.cfm.business.validate.extendbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.DefaultProductFactoryHelper;
import kd.tmc.cfm.common.helper.ExtendHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ExtendBillSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Starts from the parent's selector and adds each header field and loanbilllist entry
		// field that the checks below read.
		List<String> selector = super.getSelector();
		selector.add("ratetype");
		selector.add("ratedeadline");
		selector.add("ratesign");
		selector.add("ratefloatpoint");
		selector.add("renewalinteresttype");
		selector.add("rateadjuststyle");
		selector.add("rateadjustcycle");
		selector.add("loanbilllist");
		selector.add("datasource");
		selector.add("loanbilllist.drawbillno");
		selector.add("loanbilllist.lrenewalexpiredate");
		selector.add("loanbilllist.isrenewal");
		selector.add("loanbilllist.expiredate");
		selector.add("loanbilllist.loandate");
		selector.add("loanbilllist.exrateadjustdate");
		selector.add("loanbilllist.e_prevrenewalexpiredate");
		selector.add("loanbilllist.interesttype");
		selector.add("loanbilllist.lreferencerate");
		selector.add("loanbilllist.loanrate");
		selector.add("loanbilllist.lisadjustinterestrate");
		selector.add("productfactory");
		selector.add("renewalexpiredate");
		selector.add("enddate");
		selector.add("prevrenewalexpiredate");
		selector.add("startdate");
		selector.add("referencerate");
		//利率调整周期类型
		selector.add("rateadjustcycletype");
		selector.add("isadjustinterestrate");
		selector.add("loantype");
		//展期日期
		selector.add("bizdate");
		return selector;
	}
	
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		// 如果流程来源为初始化流程，则跳过校验
		if ("true".equals(getOption().getVariableValue("byInit", "false"))) {
			return;
		}

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject extendBill = dataEntity.getDataEntity();
			// Left tells whether the bill may be extended and right gives the reason when it may
			// not; a refused bill gets only that message and none of the later checks.
			Pair<Boolean, String> result = ExtendHelper.isExtendAllowed(extendBill, "extend");
			if (!result.getLeft()) {
				addErrorMessage(dataEntity, result.getRight());
			} else {
				// 校验期限
				this.validateTerm(dataEntity, extendBill);
				// The resource is picked by datasource and is passed to both the interest rate
				// check and the loan bill check for their message texts.
				AbstractBizResource bizResource = new BizResourceFactory()
						.getBizResource(extendBill.getString("datasource"));
				// 校验利率设置
				this.validateInterestRate(dataEntity, extendBill, bizResource);
				// 借款合同校验
				validateLoanBill(dataEntity, extendBill, bizResource);
				// 校验是否存在在途申请
				validateOnWayApply(dataEntity, extendBill);
				//校验展期日期
				validateBizDateRange(dataEntity, extendBill);
			}
		}
	}

	/**
	 * 校验期限是否小于(金融工厂是否允许超合同期限)
	 *
	 * @param dataEntity
	 * @param extendBill
	 */
	private void validateTerm(ExtendedDataEntity dataEntity, DynamicObject extendBill) {
		DynamicObject pfDO = DefaultProductFactoryHelper.getProductFactoryOrDefault(extendBill);
		Date renewalExpireDate = extendBill.getDate("renewalexpiredate");
		if (renewalExpireDate != null) {
			// If the product factory forbids going over term, the span from contract end to the
			// new expiry may not exceed the span from contract start to end; a contract span of
			// 365 with an extension span of 400 gives an error, while 365 passes.
			if (!pfDO.getBoolean("iscanoverterm")) {
				Date contractEndDate = extendBill.getDate("enddate");
				Date contractStartDate = extendBill.getDate("startdate");
				int contractDiffDays = DateUtils.getDiffDays(contractStartDate, contractEndDate);
				int extendDiffDays = DateUtils.getDiffDays(contractEndDate, renewalExpireDate);
				if (extendDiffDays > contractDiffDays) {
					addErrorMessage(dataEntity, ResManager.loadKDString("合同所选融资模型不允许展期期限超过借款期限，请修改展期后到期日期。",
							"ExtendBillSaveValidator_01", "tmc-cfm-business", new Object[0]));
				}
			}
			Date prevRenewalExpireDate = extendBill.getDate("prevrenewalexpiredate");
			// Subtracting one makes a getDiffDays result of 0 fail: a result of 0 becomes -1 and
			// gives an error, and a result of 1 becomes 0 and passes.
			int renewalDateDiffDays = DateUtils.getDiffDays(prevRenewalExpireDate, renewalExpireDate) - 1;
			if (renewalDateDiffDays < 0) {
				addErrorMessage(dataEntity, ResManager.loadKDString("展期后到期日必须大于等于展期前到期日。",
						"ExtendBillSaveValidator_02", "tmc-cfm-business", new Object[0]));
			}
		}
	}

	private void validateInterestRate(ExtendedDataEntity dataEntity, DynamicObject extendBill,
			AbstractBizResource bizResource) {
		// The rate checks apply only when the extension adjusts the interest rate, and the checks
		// below cover only a floating renewal rate.
		if (!extendBill.getBoolean("isadjustinterestrate")) {
			return;
		}
		if (InterestTypeEnum.FLOAT.getValue().equals(extendBill.getString("renewalinteresttype"))) {
			// opName returns "save" in this class, so these required-field checks are skipped here
			// and run only when an override of opName returns "submit".
			if (!"submit".equals(opName())) {
				return;
			}
			if (EmptyUtil.isEmpty(extendBill.getString("rateadjuststyle"))) {
				addErrorMessage(dataEntity, bizResource.getRateAdjustStyleNotNull());
			}
			if (EmptyUtil.isEmpty(extendBill.getString("ratesign"))) {
				addErrorMessage(dataEntity, bizResource.getRatesignNotNull());
			}
			if (EmptyUtil.isEmpty(extendBill.getDynamicObject("referencerate"))) {
				addErrorMessage(dataEntity, bizResource.getReferenceRateNotNull());
			}
			// The cycle fields are required only for the cycle adjust style.
			if (RateAdjustStyleEnum.CYCLE.getValue().equals(extendBill.getString("rateadjuststyle"))) {
				String rateAdjustCycleType = extendBill.getString("rateadjustcycletype");
				if (EmptyUtil.isEmpty(rateAdjustCycleType)) {
					addErrorMessage(dataEntity, bizResource.getRateAdjustCycleTypeNotNull());
				}
				BigDecimal rateAdjustCycle = extendBill.getBigDecimal("rateadjustcycle");
				// A missing, zero or negative cycle is rejected: 0 makes compareTo return 0 and
				// fails, while 3 makes it return -1 and passes.
				if (EmptyUtil.isEmpty(rateAdjustCycle) || BigDecimal.ZERO.compareTo(rateAdjustCycle) >= 0) {
					addErrorMessage(dataEntity, bizResource.getRateAdjustCycleNotNull());
				}
			}
		}
	}

	/**
	 * @Description: 对借款合同的校验
	 * @param dataEntity
	 * @param extendBill
	 * @param bizResource
	 */
	protected void validateLoanBill(ExtendedDataEntity dataEntity, DynamicObject extendBill,
			AbstractBizResource bizResource) {
		DynamicObjectCollection entrys = extendBill.getDynamicObjectCollection("loanbilllist");
		for (DynamicObject entry : entrys) {
			String loanBillNo = entry.getString("drawbillno");
			// A bond data source needs a reference rate on floating entries, and a non-zero loan
			// rate on other entries that adjust their rate.
			if (LoanTypeEnum.isBond(extendBill.getString("datasource"))) {
				if (InterestTypeEnum.isFloat(entry.getString("interesttype"))) {
					if (EmptyUtil.isEmpty(entry.getString("lreferencerate"))) {
						addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtendBillSaveValidator_08.loadKDString());
					}
				} else {
					// compareTo compares by numeric value, so a stored rate of 0.00 also counts as
					// zero.
					if (new BigDecimal(0).compareTo(entry.getBigDecimal("loanrate")) == 0
							&& entry.getBoolean("lisadjustinterestrate")) {
						addErrorMessage(dataEntity,
								CfmBusinessResourceEnum.ExtendBillSaveValidator_07.loadKDString(loanBillNo));
					}
				}
			}
			// Only entries marked for renewal get the date checks, and the rate adjust date is
			// checked even when the new expiry is empty.
			if (entry.getBoolean("isrenewal")) {
				Date renewalExpireDate = entry.getDate("lrenewalexpiredate");
				Date prevRenewalExpireDate = entry.getDate("e_prevrenewalexpiredate");
				checkRateAdjustDate(dataEntity, entry);
				if (renewalExpireDate != null) {
					int diffDays = DateUtils.getDiffDays(prevRenewalExpireDate, renewalExpireDate);
					// Unlike the header check, a result of zero days fails here too, so the
					// entry's new expiry must give a positive difference from its previous expiry.
					if (diffDays <= 0) {
						addErrorMessage(dataEntity,
								CfmBusinessResourceEnum.ExtendBillSaveValidator_03.loadKDString(loanBillNo));
					}
					// The over-term rule is checked for each entry against that loan's own span
					// from loandate to expiredate; with a span of 180, an extension difference of
					// 200 gives an error.
					DynamicObject pfDO = DefaultProductFactoryHelper.getProductFactoryOrDefault(extendBill);
					if (!pfDO.getBoolean("iscanoverterm")) {
						Date loandate = entry.getDate("loandate");
						Date expiredate = entry.getDate("expiredate");
						int loanDiffDate = DateUtils.getDiffDays(loandate, expiredate);
						if (diffDays > loanDiffDate) {
							addErrorMessage(dataEntity,
									CfmBusinessResourceEnum.ExtendBillSaveValidator_04.loadKDString(loanBillNo));
						}
					}
				} else {
					// A renewal entry with no new expiry gets an error that names its draw bill
					// number.
					addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtendBillSaveValidator_05.loadKDString(loanBillNo));
				}
			}
		}
	}

	/**
	 * Keeps the rate adjust date between the previous expiry and the new expiry, with both ends
	 * allowed; an empty adjust date skips the check.
	 */
	private void checkRateAdjustDate(ExtendedDataEntity dataEntity, DynamicObject entry) {
		// 利率调整日
		Date rateAdjustDate = entry.getDate("exrateadjustdate");
		if (EmptyUtil.isEmpty(rateAdjustDate)) {
			return;
		}

		// 展期后到期日
		Date renewalExpireDate = entry.getDate("lrenewalexpiredate");
		// 上一期到期日
		Date prevRenewalExpireDate = entry.getDate("e_prevrenewalexpiredate");

		// 利率调整日期等于或晚于展期前到期日,等于或早于展期后到期日
		if (rateAdjustDate.compareTo(prevRenewalExpireDate) < 0) {
			addErrorMessage(dataEntity,
					CfmBusinessResourceEnum.ExtendBillSaveValidator_09.loadKDString(entry.getString("drawbillno")));
		}
		// The upper bound is checked only when the new expiry is set, because validateLoanBill
		// already reports a missing one.
		if (EmptyUtil.isNoEmpty(renewalExpireDate) && rateAdjustDate.compareTo(renewalExpireDate) > 0) {
			addErrorMessage(dataEntity,
					CfmBusinessResourceEnum.ExtendBillSaveValidator_10.loadKDString(entry.getString("drawbillno")));
		}
	}

	/**
	 * validateInterestRate reads this name to decide whether the floating-rate fields are
	 * required.
	 */
	protected String opName() {
		return "save";
	}

	/**
	 * @Description: 展期申请校验是否存在在途。
	 * @param dataEntity
	 * @param extendBill
	 */
	protected void validateOnWayApply(ExtendedDataEntity dataEntity, DynamicObject extendBill) {
		DynamicObjectCollection entrys = extendBill.getDynamicObjectCollection("loanbilllist");
		// 收集所有展期前借款合同。
		Set<String> loanIds = entrys.stream().map(o -> o.getString("drawbillno")).collect(Collectors.toSet());
		// 查询是否存在在途申请单。
		DynamicObjectCollection onWayApplys = LoanBillApplyHelper.queryOnWayApply(loanIds);
		// Only the billno of the first in-flight application is reported, however many are found.
		if (onWayApplys.size() > 0) {
			addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtendBillSaveValidator_11
					.loadKDString(onWayApplys.get(0).getString("billno")));
		}
	}

	/**
	 * 校验展期日期
	 * 
	 * @param dataEntity
	 * @param extApplyBill
	 */
	private void validateBizDateRange(ExtendedDataEntity dataEntity, DynamicObject extApplyBill) {
		Date bizDate = extApplyBill.getDate("bizdate");
		Date startDate = extApplyBill.getDate("startdate");
		Date endDate = extApplyBill.getDate("prevrenewalexpiredate");
		// An empty bizdate passes; otherwise getDiffDays from startdate must be at least 1 and
		// from the previous expiry at most 1, and the message shows both bounds as yyyy-MM-dd.
		if (EmptyUtil.isNoEmpty(bizDate)
				&& (DateUtils.getDiffDays(startDate, bizDate) < 1 || DateUtils.getDiffDays(endDate, bizDate) > 1)) {
			addErrorMessage(dataEntity,
					String.format(new BizResourceFactory().getBizResource("").getEbBizDateOut(),
							DateUtils.formatString(startDate, "yyyy-MM-dd"), DateUtils.formatString(endDate, "yyyy-MM-dd")));
		}
	}
}
