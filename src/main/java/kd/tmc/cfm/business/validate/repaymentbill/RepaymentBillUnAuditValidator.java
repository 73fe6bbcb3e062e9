/*
 * Checks whether repayment bills may be un-audited, running a chain of batch validators over the
 * incoming entities. validate passes a working list through each stage, and every stage returns
 * only the entities it accepted, so a bill rejected in one stage gets one error and is not checked
 * again later. The stages check header fields, loan-entry dates, bills that are still accruing
 * interest, downstream target bills, bond-limit balances and interest bills. The entry-date and
 * bond-limit stages read the loan bill and bond limit data that the selector and the queries bring
 * in.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepaymentBillUnAuditValidator extends RepaymentBillUnAuditOrConfirmValidator {
    // Remaining loop-limit balances shared by all bond bills of one validate call.
    private Map<Long, BigDecimal> limitAvaliamtMap = new HashMap<>();

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list so that the loan entries, dates, source and creditor
        // fields read by the stages below are loaded on each bill; a field removed here would be
        // missing when a stage reads it.
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("loans");
        selector.add("loans.e_ispayinst");
        selector.add("loans.e_loanbill");
        selector.add("loans.e_repayamount");
        selector.add("isinit");
		selector.add("lendernature");
		selector.add("datasource");
		selector.add("confirmstatus");
		selector.add("billstatus");
        selector.add("creditortype");
		selector.add("debtortype");
		selector.add("bizdate");
		selector.add("loantype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The stage order matters: each stage only sees the survivors of the one before, so cheap
        // field checks run before the queries against other bills.
        List<ExtendedDataEntity> dataEntityList = Arrays.stream(dataEntities).collect(Collectors.toList());
		// 校验单据头字段
		dataEntityList = validateBillHead(dataEntityList);
		// 校验分录
		dataEntityList = validateLoanEntrys(dataEntityList);
		// 校验计息中
		dataEntityList = validateIngInterest(dataEntityList);
		// 校验下游单据
		dataEntityList = validateTargetBill(dataEntityList);
		//校验标准债券额度的可用余额
		dataEntityList = validateLimitRepayAmount(dataEntityList);
		// 校验是否允许反操作-结算中心通知单不判断
		dataEntityList = validateIsPayInt(dataEntityList);
    }

	/**
	 * Runs the interest-bill un-audit rules on everything except settlement-center notices; the
	 * bills excluded here are left out of the returned list as well.
	 */
	private List<ExtendedDataEntity> validateIsPayInt(List<ExtendedDataEntity> dataEntities) {
		if(EmptyUtil.isEmpty(dataEntities)){
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		// Drops bills that match all three settlement-center conditions in isSettleCenterBill, so
		// only the other bills have their interest bills collected.
		dataEntities = dataEntities.stream().filter(d -> !isSettleCenterBill(d.getDataEntity())).collect(Collectors.toList());
		DynamicObject[] interestBills = getInterestBills(dataEntities, null);
		if(EmptyUtil.isEmpty(interestBills)){
			return dataEntities;
		}
		// The helper returns, per interest bill id, a result bean; an empty map means nothing
		// objected, so the filtered list is returned unchanged.
		Map<Long, ValidateBean> validateBeanMap = InterestValidateHelper.validateOnUnAudit(Arrays.asList(interestBills));
		if(EmptyUtil.isEmpty(validateBeanMap)){
			return dataEntities;
		}
		dataEntityList.addAll(checkValidateIntBillResult(dataEntities, interestBills, validateBeanMap));
		return dataEntityList;
	}

	/**
	 * All three conditions must hold: creditor type is the settlement center, the data source
	 * counts as cfm, and the entity is cfm_repaymentbill itself rather than another entity type
	 * sharing these fields.
	 */
	private boolean isSettleCenterBill(DynamicObject repayBill) {
		return CreditorTypeEnum.SETTLECENTER.getValue().equals(repayBill.getString("creditortype"))
				&& DataSourceEnum.isCfm(repayBill.getString("datasource"))
				&& "cfm_repaymentbill".equals(repayBill.getDataEntityType().getName());
	}


	/**
	 * 分录校验
	 */
	private List<ExtendedDataEntity> validateLoanEntrys(List<ExtendedDataEntity> dataEntities) {
		// Each bill stops at its first failing entry, so at most one date error is added per bill
		// even if several loans would fail.
		if (EmptyUtil.isEmpty(dataEntities)) {
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill = dataEntity.getDataEntity();
			boolean isBreak = false;
			// bizdate is compared against each loan's dates; if it is null while a loan date is
			// set, compareTo throws a NullPointerException.
			Date repayDate = repayBill.getDate("bizdate");
			for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
				DynamicObject loanBillF7 = entry.getDynamicObject("e_loanbill");
				Date loanEndInstDate = loanBillF7.getDate("endinstdate");
				// For loans where LoanBillHelper.isYkx is false, un-audit is refused when the
				// repayment date is on or before the loan's endinstdate: equal dates also fail
				// because the test is <= 0.
				if (!LoanBillHelper.isYkx(loanBillF7) && loanEndInstDate != null && repayDate.compareTo(loanEndInstDate) <= 0) {
					addErrorMessage(dataEntity, String.format(getBizResource(repayBill).getRbEndinstdateMinNew(), DateUtils.formatString(loanEndInstDate, "yyyy-MM-dd")));
					isBreak = true;
					break;
				}
				Date lastRepayDate = loanBillF7.getDate("lastrepaydate");
				// Strictly earlier than lastrepaydate fails; a repayment dated exactly on
				// lastrepaydate passes this check.
				if (lastRepayDate != null && repayDate.compareTo(lastRepayDate) < 0) {
					addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillUnAuditValidator_2.loadKDString());
					isBreak = true;
					break;
				}
				DataEntityPropertyCollection loanBillF7Properties = loanBillF7.getDynamicObjectType().getProperties();
				// The containsKey guard keeps bond loan bills whose type has no lastpowerdate
				// property from failing when that field is read.
				if (LoanTypeEnum.isBond(loanBillF7.getString("loantype")) && loanBillF7Properties.containsKey("lastpowerdate")) {
					Date lastPowerDate = loanBillF7.getDate("lastpowerdate");
					if (lastPowerDate != null && repayDate.compareTo(lastPowerDate) < 0) {
						addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillUnAuditValidator_3.loadKDString());
						isBreak = true;
						break;
					}
				}
			}
			if (isBreak) {
				continue;
			}
			dataEntityList.add(dataEntity);
		}
		return dataEntityList;
	}

	/**
	 * 校验计息中
	 */
	private List<ExtendedDataEntity> validateIngInterest(List<ExtendedDataEntity> dataEntities) {
		if (EmptyUtil.isEmpty(dataEntities)) {
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		// One batch call covers all bills; the returned map holds a message only for bills whose
		// interest is being processed, and a missing or empty message lets the bill pass.
		List<DynamicObject> repayBills = BusinessHelper.getBills(dataEntities);
		Map<Long, String> validIngInterestMap = InterestValidateHelper.validIngInterest(repayBills);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			long repayBillId = BusinessHelper.getBillId(dataEntity);
			String intIntInfo = validIngInterestMap.get(repayBillId);
			if (EmptyUtil.isNoEmpty(intIntInfo)) {
				addErrorMessage(dataEntity, intIntInfo);
				continue;
			}
			dataEntityList.add(dataEntity);
		}
		return dataEntityList;
	}

	/**
	 * 校验下游单据
	 */
	private List<ExtendedDataEntity> validateTargetBill(List<ExtendedDataEntity> dataEntities) {
		if (EmptyUtil.isEmpty(dataEntities)) {
			return dataEntities;
		}
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		// Groups by creditortype so each group goes through one batch check. Collectors.groupingBy
		// throws if any bill has a null creditortype, and the survivors come back grouped by
		// creditor type rather than in input order.
		Map<String, List<ExtendedDataEntity>> creditorTypeMap = dataEntities.stream().collect(Collectors.groupingBy(d -> d.getDataEntity().getString("creditortype")));
		for (Map.Entry<String, List<ExtendedDataEntity>> entry : creditorTypeMap.entrySet()) {
			if (CreditorTypeEnum.SETTLECENTER.getValue().equals(entry.getKey())) {
				dataEntityList.addAll(validateForSettleCenter(entry.getValue()));
				continue;
			}
			dataEntityList.addAll(validateForNotSettleCenter(entry.getValue()));
		}
		return dataEntityList;
	}

	/**
	 * 校验非结算中心还款单
	 */
	private List<ExtendedDataEntity> validateForNotSettleCenter(List<ExtendedDataEntity> dataEntities) {
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		// The resource bundle is taken from the first bill and used for the whole group, so every
		// bill in the group gets messages from that bundle.
		AbstractBizResource bizResource = RepaymentBillValidatorHelper.getBizResource(dataEntities.get(0).getDataEntity());
		List<ExtendedDataEntity> outGroupDataEntitys = new ArrayList<>(dataEntities.size());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill = dataEntity.getDataEntity();
			// Out-of-group bills skip the confirm-status rule and are checked together in one
			// batch after the loop.
			if (BusinessHelper.isOutGroup(repayBill)) {
				outGroupDataEntitys.add(dataEntity);
				continue;
			}
			// In-group bills must still be waiting for confirmation; any other confirm status is
			// rejected before target bills are checked.
			if (!ConfirmStatusEnum.isWaitconfirm(repayBill.getString("confirmstatus"))) {
				addErrorMessage(dataEntity, bizResource.getUnauditConfirmStatus());
				continue;
			}
			// 集团内使用还款单确认
			if (CfmBillSDKHelper.isUseSdkBlockConfirm(repayBill)) {
				// Checks this single bill's downstream bills for the non-inner-loan case and
				// rejects it if the map holds a message for its id.
				Map<Long, String> validateMap = BusinessHelper.checkTargetBillForNotInnerLoan(Collections.singletonList(repayBill), null);
				String error = validateMap.get(repayBill.getLong("id"));
				if (EmptyUtil.isNoEmpty(error)) {
					addErrorMessage(dataEntity, error);
					continue;
				}
			}
			dataEntityList.add(dataEntity);
		}
		if (!outGroupDataEntitys.isEmpty()) {
			List<DynamicObject> settleRepayBills = outGroupDataEntitys.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
			Map<Long, String> validateMap = BusinessHelper.checkTargetBillForNotInnerLoan(settleRepayBills, null);
			// dataEntityList is passed in so checkValidateResult can add the out-of-group bills
			// that pass to the same result as the in-group ones.
			checkValidateResult(outGroupDataEntitys, validateMap, dataEntityList);
		}
		return dataEntityList;
	}

	/**
	 * 校验结算中心还款单
	 */
	private List<ExtendedDataEntity> validateForSettleCenter(List<ExtendedDataEntity> dataEntities) {
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
		AbstractBizResource bizResource = RepaymentBillValidatorHelper.getBizResource(dataEntities.get(0).getDataEntity());
		List<ExtendedDataEntity> settleCenterDataEntitys = new ArrayList<>(dataEntities.size());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject repayBill = dataEntity.getDataEntity();
			// Repayment bills that come from ifm as cfm_repaymentbill are rejected here without
			// any target-bill check.
			if (isInnerIfm(repayBill)) {
				addErrorMessage(dataEntity, bizResource.getRepayBillGenTypeMsg());
				continue;
			}
			settleCenterDataEntitys.add(dataEntity);
		}
		if (!settleCenterDataEntitys.isEmpty()) {
			List<DynamicObject> settleRepayBills = settleCenterDataEntitys.stream().map(ExtendedDataEntity::getDataEntity)
					.collect(Collectors.toList());
			// Unlike the non-settlement path, the remaining settlement-center bills are checked
			// with the inner-loan target-bill rule.
			Map<Long, String> validateMap = BusinessHelper.checkTargetBillForInnerLoan(settleRepayBills, null);
			checkValidateResult(settleCenterDataEntitys, validateMap, dataEntityList);
		}
		return dataEntityList;
	}

	/**
	 * 是否来源于内部金融的还款单
	 */
	private boolean isInnerIfm(DynamicObject repayBill) {
		return DataSourceEnum.isIfm(repayBill.getString("datasource")) && "cfm_repaymentbill".equals(repayBill.getDataEntityType().getName());
	}


    /**
     * 标准债券根据额度还款的话校验可用余额
     */
    private List<ExtendedDataEntity> validateLimitRepayAmount(List<ExtendedDataEntity> dataEntities) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<ExtendedDataEntity> bondDataEntitys = new ArrayList<>(dataEntities.size());
        // Non-bond bills pass straight through; only bond bills have their issuance-limit balance
        // checked.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 标准债权的才执行
            if(LoanTypeEnum.isBond(dataEntity.getDataEntity().getString("loantype"))){
                bondDataEntitys.add(dataEntity);
            }else{
                dataEntityList.add(dataEntity);
            }
        }
        if(bondDataEntitys.isEmpty()){
            return dataEntityList;
        }
        Set<Long> loanBillIds = RepaymentBillValidatorHelper.getLoanBillIds(bondDataEntitys);
        // Only bond loan bills that occupy a limit are fetched, so entries whose loan has no
        // occupybondlimit never add an amount to any limit.
        QFilter qFilter = new QFilter("id", "in", loanBillIds)
                .and(QFilter.isNotNull("occupybondlimit"));
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill_bond",
                "id,occupybondlimit,billno,drawamount", qFilter.toArray());
        Map<Long, DynamicObject> loanBillMap = loanBills.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        limitAvaliamtMap.clear();
        for (ExtendedDataEntity dataEntity : bondDataEntitys) {
            // The totals map is built per bill, so amounts are summed within one repayment bill
            // and never across bills.
            Map<Long, BigDecimal> limitRepayAmountMap = new HashMap<>(10);
            DynamicObject repayBill = dataEntity.getDataEntity();
            for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                Long loanBillId = entry.getLong("e_loanbill.id");
                BigDecimal repayamount = entry.getBigDecimal("e_repayamount");
				DynamicObject loanBill = loanBillMap.get(loanBillId);
				if(loanBill != null) {
					Long occupyBondLimitId = loanBill.getLong("occupybondlimit");
					if (EmptyUtil.isNoEmpty(occupyBondLimitId)) {
						// Sums repayment amounts per limit: two entries of 100 and 50 on loans
						// sharing limit L give L = 150, which is then compared with L's available
						// amount as a single figure.
						if (limitRepayAmountMap.containsKey(occupyBondLimitId)) {
							BigDecimal amount = limitRepayAmountMap.get(occupyBondLimitId);
							limitRepayAmountMap.put(occupyBondLimitId, amount.add(repayamount));
						} else {
							limitRepayAmountMap.put(occupyBondLimitId, repayamount);
						}
					}
				}
            }
            // The bill passes only if every loop limit it uses can take back its summed amount.
            if(validateLimitRepayAmount(dataEntity, limitRepayAmountMap)){
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    private boolean validateLimitRepayAmount(ExtendedDataEntity dataEntity, Map<Long, BigDecimal> limitRepayAmountMap) {
        // A bill with no limited loans has nothing to re-occupy and passes.
        if(limitRepayAmountMap.isEmpty()){
            return true;
        }
        boolean isSuccess = true;
        DynamicObjectCollection limits = QueryServiceHelper.query("bdim_bond_limit",
                "id, number,limittype,availamt,isnolimit", new QFilter("id", "in", limitRepayAmountMap.keySet()).toArray());
        Map<Long, DynamicObject> limitMap = limits.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        for (Map.Entry<Long, BigDecimal> entry : limitRepayAmountMap.entrySet()) {
            Long id = entry.getKey();
            BigDecimal amount = entry.getValue();
            DynamicObject limit = limitMap.get(id);
            String limittype =limit.getString("limittype");
            // 循环额度才需要反占用,普通额度不需要
            if(!"loop".equals(limittype) || limit.getBoolean("isnolimit")){
                continue;
            }
            // limitAvaliamtMap keeps what is left of a limit after an amount is taken from it, so
            // a later check against the same id would compare with the reduced balance instead of
            // the queried availamt.
            if(limitAvaliamtMap.containsKey(id)){
                BigDecimal availamt = limitAvaliamtMap.get(id);
                if(availamt.compareTo(amount) < 0){
					//反审核失败，发行额度%1$s可用额度不足，重新占用失败。
                    addMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，发行额度%1$s可用额度不足，重新占用失败。", "RepaymentBillUnAuditValidator_1", "tmc-cfm-business", new Object[0]), limit.getString("number")));
                    isSuccess = false;
                }else{
                    limitAvaliamtMap.put(id, availamt.subtract(amount));
                }
            }else{
                BigDecimal availamt = limit.getBigDecimal("availamt");
                // With availamt 120 and a summed amount of 150 the message is added and the bill
                // fails; with availamt 200 it passes and 50 is recorded as the remaining balance.
                // The loop continues after a failure, so every short limit is reported.
                if(availamt.compareTo(amount) < 0){
					//反审核失败，发行额度%1$s可用额度不足，重新占用失败。
                    addMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，发行额度%1$s可用额度不足，重新占用失败。", "RepaymentBillUnAuditValidator_1", "tmc-cfm-business", new Object[0]), limit.getString("number")));
                    isSuccess = false;
                }else{
                    limitAvaliamtMap.put(id, availamt.subtract(amount));
                }
            }
        }
        return isSuccess;
    }
}
