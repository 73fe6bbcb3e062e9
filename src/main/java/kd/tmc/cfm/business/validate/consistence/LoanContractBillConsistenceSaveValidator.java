/*
 * Checks a bank loan contract bill at save time for consistency between related fields. validate
 * keeps only bills whose datasource is "cfm" and whose entity type is cfm_loancontractbill, then
 * runs each check on them in turn. Every check reads the bill from the same ExtendedDataEntity and
 * only adds error messages, so one bill can collect several errors in a single save. getSelector
 * extends the superclass's field list with fields these checks read.
 */
package kd.tmc.cfm.business.validate.consistence;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**   
 *  银行借款合同保存一致性检验服务.
 */
public class LoanContractBillConsistenceSaveValidator extends ConsistenceSaveValidator{

	@Override
	public List<String> getSelector() {
		// Starts from the superclass's list and appends the fields read by the checks below.
		List<String> selector = super.getSelector();
		selector.add("creditortype");
		selector.add("interestrate");
		selector.add("repaymentway");
		selector.add("loantype");
		selector.add("interesttype");
		selector.add("rateadjustdate");
		selector.add("startdate");
		selector.add("issofrrate");
		selector.add("iscallcompint");
		selector.add("productfactory");
		selector.add("banksyndicate_entry");
		selector.add("workcalendar");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for(ExtendedDataEntity entity : dataEntity){
			DynamicObject loanContract = entity.getDataEntity();
			String dataSource = loanContract.getString("datasource");
			String entityName = loanContract.getDataEntityType().getName();
			// Bills from another data source or of another entity type are skipped without any
			// error.
			if (!dataSource.equals("cfm") || !entityName.equals("cfm_loancontractbill")) {
				continue;
			}
			// The checks are independent and none stops the ones after it, so a bill failing
			// several rules gets one message per failed rule.
			this.validateLoanType(entity);
			this.validateRepayment(entity);
			this.validateIntCalMethod(entity);
			this.validateSettleIntMode(entity);
			this.validateRateAdjustDate(entity);
			this.validateInterestType(entity);
			//校验银团信息
			this.validateBankSyndicateEntry(entity);

		}
	}

	protected void validateSettleIntMode(ExtendedDataEntity dataEntity) {
		DynamicObject loanContract = dataEntity.getDataEntity();
		// Maps each repayment way to the one settle interest mode it allows. The map is rebuilt on
		// every call.
		Map<String, String> repaymentWaySettleIntModeMap = new HashMap<>();
		repaymentWaySettleIntModeMap.put(RepaymentWayEnum.bqhblsbq.getValue(), SettleIntModeEnum.lsbq.getValue());
		repaymentWaySettleIntModeMap.put(RepaymentWayEnum.dqhblsbq.getValue(), SettleIntModeEnum.lsbq.getValue());
		repaymentWaySettleIntModeMap.put(RepaymentWayEnum.debx.getValue(), SettleIntModeEnum.lsbq.getValue());
		repaymentWaySettleIntModeMap.put(RepaymentWayEnum.debj.getValue(), SettleIntModeEnum.lsbq.getValue());
		repaymentWaySettleIntModeMap.put(RepaymentWayEnum.dbdx.getValue(), SettleIntModeEnum.lsbq.getValue());
		repaymentWaySettleIntModeMap.put(RepaymentWayEnum.bqhbdqhx.getValue(), SettleIntModeEnum.gdpljx.getValue());
		repaymentWaySettleIntModeMap.put(RepaymentWayEnum.dqhbdqhx.getValue(), SettleIntModeEnum.gdpljx.getValue());

		String settleIntMode = loanContract.getString("settleintmode");
		String repaymentWay = loanContract.getString("repaymentway");
		// zdyhk is exempt from the rule. A repayment way missing from the map looks up null, which
		// never equals the mode, so that bill always fails. For example, dqhbdqhx requires gdpljx,
		// so a bill with settleintmode lsbq is rejected.
		if(!repaymentWay.equals(RepaymentWayEnum.zdyhk.getValue())
				&& !settleIntMode.equals(repaymentWaySettleIntModeMap.get(repaymentWay))){
			this.addErrorMessage(dataEntity, ResManager.loadKDString("“还款方式”与“结息方式”不匹配，请检查。",
					"LoanContractBillSaveValidator_40", "tmc-cfm-business", new Object[0]));
		}
	}

	protected void validateLoanType(ExtendedDataEntity entity) {
		DynamicObject loanContract = entity.getDataEntity();
		String loanType = loanContract.getString("loantype");
		// An empty loan type passes this check.
		if(EmptyUtil.isEmpty(loanType)){
			return;
		}
		if(LoanTypeEnum.isBond(loanType)){
			this.addErrorMessage(entity,ResManager.loadKDString("银行借款合同的“借款类型”不包含“债券发行”。",
					"LoanContractBillSaveValidator_46", "tmc-cfm-business", new Object[0]));
		}
	}

	/**
	 * 银团信息分录校验
	 * @param entity
	 */
	private void validateBankSyndicateEntry(ExtendedDataEntity entity) {
		DynamicObject loanContract = entity.getDataEntity();
		DynamicObjectCollection bankSyndicateEntry = loanContract.getDynamicObjectCollection("banksyndicate_entry");
		String loanType = loanContract.getString("loantype");
		if(EmptyUtil.isEmpty(loanType)){
			return;
		}
		// Syndicate entries are allowed only for loan types that isBanksLoan accepts. An empty
		// entry list always passes, and an empty loan type returned above before this test.
		if(!LoanTypeEnum.isBanksLoan(loanType) && EmptyUtil.isNoEmpty(bankSyndicateEntry)){
			this.addErrorMessage(entity,ResManager.loadKDString("“借款类型”不为“银团贷款”时，银团信息分录应为空。",
					"LoanContractBillSaveValidator_45", "tmc-cfm-business", new Object[0]));
		}
	}

	/**
	 * 利率类型校验
	 * @param entity
	 */
	private void validateInterestType(ExtendedDataEntity entity) {
		DynamicObject loanContract = entity.getDataEntity();
		String interestType = loanContract.getString("interesttype");
		boolean isSofrRate = loanContract.getBoolean("issofrrate");
		boolean isCallCompInt = loanContract.getBoolean("iscallcompint");
		// An empty interest type passes even when the SOFR or compound-interest flag is on.
		if(EmptyUtil.isEmpty(interestType)){
			return;
		}
		// A fixed interest type rejects the bill if either flag is on. Other interest types pass
		// whatever the flags are.
		if(InterestTypeEnum.isFixed(interestType) && (isSofrRate || isCallCompInt)){
			this.addErrorMessage(entity,ResManager.loadKDString("当“利率类型”为“固定利率”时，“SOFR利率”和“复利计息”不能打开。",
					"LoanContractBillSaveValidator_43", "tmc-cfm-business", new Object[0]));
		}
	}

	/**
	 * 首次利率确定日校验
	 * @param entity
	 */
	private void validateRateAdjustDate(ExtendedDataEntity entity) {
		DynamicObject loanContract = entity.getDataEntity();
		boolean isSofr = loanContract.getBoolean("issofrrate");
		boolean isCallCompInt = loanContract.getBoolean("iscallcompint");
		// Both date rules apply only when the SOFR and compound-interest flags are both on.
		// Otherwise the method adds nothing.
		if(isSofr && isCallCompInt){
			Date rateAdjustDate = loanContract.getDate("rateadjustdate");
			Date startDate = loanContract.getDate("startdate");
			// If either date is missing, neither the ordering rule nor the work-day rule runs.
			if(EmptyUtil.isAnyoneEmpty(rateAdjustDate, startDate)){
				return;
			}
			// A rate adjust date equal to the start date passes. A date even one day later fails.
			if(rateAdjustDate.compareTo(startDate)>0){
				this.addErrorMessage(entity,ResManager.loadKDString("当“SOFR利率”打开且“复利计息”打开时，“首次利率确定日”应早于或等于“合同开始日”。",
						"LoanContractBillSaveValidator_41", "tmc-cfm-business", new Object[0]));
			}
			// The work-day rule still runs after the ordering rule has failed, so both messages
			// can be added together.
			DynamicObjectCollection workCalendar = loanContract.getDynamicObjectCollection("workcalendar");
			if(EmptyUtil.isEmpty(workCalendar)){
				return;//日历不存在，不再判断。
			}
			// The work-day test reads the bill's own workcalendar entries, and an empty calendar
			// skips it above.
			if(!WorkCalendarHelper.isWorkDay(workCalendar, rateAdjustDate)){
				this.addErrorMessage(entity,ResManager.loadKDString("当“SOFR利率”打开且“复利计息”打开时,“首次利率确定日”应选择工作日。",
						"LoanContractBillSaveValidator_42", "tmc-cfm-business", new Object[0]));
			}
		}
	}
}
