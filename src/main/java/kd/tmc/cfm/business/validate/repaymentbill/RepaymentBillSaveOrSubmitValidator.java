/*
 * Provides the shared save and submit checks for repayment bills as a chain of filters over one
 * batch. validateRepaymentHead checks the head dates and that entries exist.
 * validateIsOnSameContractBill rejects bills whose loans span more than one contract.
 * validateLoanEntrys checks every referenced loan bill. Each step records errors on the failing
 * bills and returns only the passing ones, so the next step sees fewer bills and each bill gets at
 * most one error per step. Most message text comes from the resource object that getBizResource
 * picks for each bill.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc: 还款单保存/提交最外层校验
 */

public abstract class RepaymentBillSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

	/**
	 * 获取还款单
	 */
	protected List<DynamicObject> getRepayBills(List<ExtendedDataEntity> dataEntityList) {
		// Keeps the input order; the bare bills are handed to RepaymentBillValidatorHelper to
		// build the loan-bill map.
		return dataEntityList.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
	}

	protected List<ExtendedDataEntity> validateRepaymentHead(ExtendedDataEntity[] dataEntities){
		// Sized for the case where every bill passes.
		List<ExtendedDataEntity> dataEntityList=new ArrayList<>(dataEntities.length);
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill=dataEntity.getDataEntity();
			AbstractBizResource bizResource = getBizResource(repayBill);
			Date repayDate = repayBill.getDate("bizdate");
			// checkRepayDate is given the bill, its bizdate and the field name "lastrepaydate"; a
			// non-empty result means failure and is inserted into the resource's message template.
			String checkLastRepayDate = RepaymentbillHelper.checkRepayDate(repayBill,repayDate,"lastrepaydate");
			if(EmptyUtil.isNoEmpty(checkLastRepayDate)){
				addErrorMessage(dataEntity,String.format(bizResource.getRepaydateCompare(),checkLastRepayDate));
				// continue stops at the first head failure, so the bill gets one error and is not
				// passed on.
				continue;
			}
			String loanType = repayBill.getString("loantype");
			if (LoanTypeEnum.isBond(loanType)){
				// The lastpowerdate check applies only to bond loan types.
				String checkLastPowerDate = RepaymentbillHelper.checkRepayDate(repayBill,repayDate,"lastpowerdate");
				if(EmptyUtil.isNoEmpty(checkLastPowerDate)){
					addErrorMessage(dataEntity,String.format(bizResource.getPowerdateCompare(),checkLastPowerDate));
					continue;
				}
			}
			// A bill with no loan entries is dropped here.
			if(repayBill.getDynamicObjectCollection("loans").size() == 0){
				addErrorMessage(dataEntity, bizResource.getLoansEntrysNotNull());
				continue;
			}
			dataEntityList.add(dataEntity);
		}
		return dataEntityList;
	}

	/**
	 * 在融资同一合同项下
	 */
	protected List<ExtendedDataEntity> validateIsOnSameContractBill(List<ExtendedDataEntity> dataEntities){
		// An empty list is returned unchanged and no query is run.
		if (EmptyUtil.isEmpty(dataEntities)) {
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		// The map runs from repayment bill id to its loan bill ids; merging every set lets one
		// query serve the whole batch.
		Map<Long, Set<Long>> loanBillIdMap = RepaymentBillValidatorHelper.getLoanBillIdMap(getRepayBills(dataEntities));
		Set<Long> loanBillIds = new HashSet<>(10);
		loanBillIdMap.values().forEach(loanBillIds::addAll);
		DynamicObjectCollection loanBills = LoanBillRepository.queryLoanBillByIds(loanBillIds, "id, loancontractbill");

		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject repayBill = dataEntity.getDataEntity();
			Set<Long> loanBillIdSet=loanBillIdMap.get(repayBill.getLong("id"));

			// 存在多个合同
			long contractCount = loanBills.stream().filter(d -> loanBillIdSet.contains(d.getLong("id")))
				.map(d -> d.getLong("loancontractbill"))
				.distinct().count();
			// Counts the distinct contract ids among this bill's loan bills. Loans under contracts
			// 7, 7 and 9 count 2, and the bill is rejected. A single contract passes, and so does
			// a bill whose loan bills were not found, which counts 0.
			if (contractCount > 1) {
				addErrorMessage(dataEntity,
					ResManager.loadKDString("只能选择同一个合同下的单据进行还款，请重新选单。",
						"RepaymentBillSubmitValidator_2", "tmc-cfm-business"));
				continue;
			}
			dataEntityList.add(dataEntity);
		}
		return dataEntityList;
	}

	/**
	 * 校验还款单单据体
	 */
	protected List<ExtendedDataEntity> validateLoanEntrys(List<ExtendedDataEntity> dataEntities){
		if(EmptyUtil.isEmpty(dataEntities)){
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill=dataEntity.getDataEntity();
			// Set when an entry fails, so the bill is left out of the result after the inner loop.
			boolean isBreak = false;
			Date repayDate = repayBill.getDate("bizdate");

			for(DynamicObject entry : repayBill.getDynamicObjectCollection("loans")){

				// 借款单不能为空
				DynamicObject loanBillF7 = entry.getDynamicObject("e_loanbill");
				// Entries are checked in order, and the first failure ends checking for the whole
				// bill.
				if (EmptyUtil.isEmpty(loanBillF7)) {
					addErrorMessage(dataEntity, getBizResource(repayBill).checkEntryNoData());
					isBreak = true;
					break;
				}

				// 借款单据状态为已审核且已确认
				if (!BillStatusEnum.isAudit(loanBillF7.getString("status"))
					|| !ConfirmStatusEnum.isYetconfirm(loanBillF7.getString("confirmstatus"))){
					// The loan bill must be both audited and confirmed.
					addErrorMessage(dataEntity, getBizResource(repayBill).getLoanStatus());
					isBreak = true;
					break;
				}

				// 还款日期需大于贷款单据中的放款单>入账日期
				if(repayDate.compareTo(loanBillF7.getDate("bizdate")) <= 0){
					// A repayment date on or before the loan's bizdate fails, so the same day is
					// rejected and repayment must come strictly later.
					addErrorMessage(dataEntity,getBizResource(repayBill).getRbRepaydateMin());
					isBreak = true;
					break;
				}

				// An interest-paying entry with actual interest of zero or less fails unless the
				// operation option holds RepayApplyBillPush2Repay. For fl_rentpaybill this is only
				// a warning, and the bill's later checks still run.
				if (entry.getBoolean("e_ispayinst")
						&& entry.getBigDecimal("e_actintamt").compareTo(BigDecimal.ZERO) <= 0
						&& !getOption().containsVariable("RepayApplyBillPush2Repay")) {
					if ("fl_rentpaybill".equals(repayBill.getDataEntityType().getName())){
						addWarningMessage(dataEntity, ResManager.loadKDString("实付利息金额为0", "RepaymentBillSaveOrSubmitValidator_0", "tmc-cfm-business"));
					} else {
						// 付息时实付利息需大于0
						addErrorMessage(dataEntity, getBizResource(repayBill).getRbActinterestError());
						isBreak = true;
						break;
					}
				}

				// 校验上次结息日期
				String error = LoanBillHelper.verifyLastEntIntDate(loanBillF7, repayDate);
				// A non-empty result from verifyLastEntIntDate is used as the error text as it
				// stands.
				if (EmptyUtil.isNoEmpty(error)){
					addErrorMessage(dataEntity, error);
					isBreak = true;
					break;
				}

				// 还款日期需大于等于上次付息日
				Date lastPayInstDate = loanBillF7.getDate("lastpayinstdate");
				// Loans with no last interest-payment date skip this check; an equal date passes,
				// because only an earlier date fails.
				if(lastPayInstDate!=null){
					if(repayDate.compareTo(lastPayInstDate) < 0){
						addErrorMessage(dataEntity,
								String.format(getBizResource(repayBill).getRbPayinterestDateMin(), DateUtils.formatString(lastPayInstDate,"yyyy-MM-dd")));
						isBreak = true;
						break;
					}
				}

			}
			// Only bills whose every entry passed go on to the next step.
			if(!isBreak){
				dataEntityList.add(dataEntity);
			}
		}
		return dataEntityList;
	}


	/**
	 * Subclasses may override this to change where message text comes from; by default it
	 * delegates to the helper.
	 */
	protected AbstractBizResource getBizResource(DynamicObject repayBill){
		return RepaymentBillValidatorHelper.getBizResource(repayBill);
	}
}
