/*
 * Reverses the approval of repayment bills. process sorts the bills newest business date first and
 * resets the linked repayment applications. It then clears confirmation data along one of two
 * routes, chosen by the "back" operation variable. Each bill returns to the saved status with no
 * payment bill, and settlement fields are reset for settlement-centre creditors. Bond bills then
 * go through bond-limit processing, and interest bills matched to the repayments are unaudited,
 * unsubmitted and deleted. beforeCommit runs later in the same operation: it queues one
 * asynchronous repayment write-back covering every referenced loan bill, and cancels returned
 * credit limit for auto-confirmed bills whose creditor is not the settlement centre.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BondLimitHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 融资还款单反审核服务类
 *
 */
public class RepaymentBillUnAuditService extends AbstractTmcBizOppService{

	/**
	 * Fields that process, beforeCommit and their helpers read or set are listed here, so they are
	 * loaded with the bills being unaudited; a field used below but missing from this list will
	 * not be present on the loaded bill.
	 */
	@Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loans");
        selector.add("e_ispayinst");
        selector.add("e_loanbill");
        selector.add("e_repayamount");
        selector.add("repayapplyf7");
        selector.add("billno");
        selector.add("paybill");
        selector.add("confirmstatus");
        selector.add("lendernature");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("creditortype");
        selector.add("settlestatus");
        selector.add("loantype");
        selector.add("creditorg");
        selector.add("org");
        selector.add("datasource");
        selector.add("bizdate");
        selector.add("bankcheckflag");
        selector.add("bitbackinfo");

        return selector;
    }

	public void process(DynamicObject[] dataEntities) throws KDException {
        // 反审核时恢复还款申请状态为执行中
        List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted((d1, d2) -> d2.getDate("bizdate").compareTo(d1.getDate("bizdate"))).collect(Collectors.toList());
        CfmBillCommonHelper.updateApplyBizStatus(repayBills, "repayapplyf7", "cfm_repayapplybill", ApplyBusinessStatusEnum.HANDING.getValue());
        // 清空确认信息
        if(EmptyUtil.isEmpty((String) this.getOperationVariable().get("back"))) {
            BusinessHelper.clearConfirmInfoForUnAudit(repayBills);
        }else {
            BusinessHelper.clearConfirmInfoForBack(repayBills);
        }
        for(DynamicObject repay : repayBills) {
            // 修改单据状态为暂存，清空还款对应的付款单
            repay.set("billstatus", BillStatusEnum.SAVE.getValue());
            // paybill is cleared on every bill whatever its creditor type; only the settlement
            // fields depend on the creditor.
            repay.set("paybill", null);
            updateSettleStatus(repay);
        }
        // 释放债券额度占用
        updateBondLimit(repayBills);
        // 删除还款自动生成的付息单
		deleleInterest(repayBills);
	}

	/**
	 * Only bond loan-type bills take part, and an empty result returns early. Loan bill ids come
	 * from RepayServiceHelper's map of repayment id to loan bill ids, and only bond ledgers with
	 * occupybondlimit above zero are queried. Each loan entry whose loan bill is among those
	 * ledgers passes its e_repayamount and the ledger's occupied limit id to BondLimitHelper, so
	 * two entries on one loan bill produce two calls.
	 */
	private void updateBondLimit(List<DynamicObject> repayBills) {
		repayBills = repayBills.stream()
				.filter(d -> LoanTypeEnum.isBond(d.getString("loantype")))
				.collect(Collectors.toList());
		if (EmptyUtil.isEmpty(repayBills)) return;
		Map<Long, Set<Long>> repayLoanBillIdMap = RepayServiceHelper.getRepayLoanBillIdMap(repayBills);
		Set<Long> loanBillIds = new HashSet<>(10);
		repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
		QFilter qFilter = new QFilter("id", "in", loanBillIds)
				.and("occupybondlimit", ">", Long.valueOf(0L));
		DynamicObjectCollection loanBillBondColl = QueryServiceHelper.query("cfm_loanbill_bond",
				"id,occupybondlimit,billno,drawamount", qFilter.toArray());
		if (loanBillBondColl.isEmpty()) return;
		Map<Long, DynamicObject> loanBillBondMap = loanBillBondColl.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
		for (DynamicObject repayBill : repayBills) {
			for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
				long loanBillId = entry.getLong("e_loanbill.id");
				DynamicObject loanBillBond = loanBillBondMap.get(loanBillId);
				if (loanBillBond == null) continue;
				long occupyBondLimitId = loanBillBond.getLong("occupybondlimit");
				if (occupyBondLimitId == 0) continue;
				BigDecimal repayamount = entry.getBigDecimal("e_repayamount");
				BondLimitHelper.changeLimitOnRepaymentUnAudit(loanBillBond, occupyBondLimitId, repayamount);
			}
		}

	}

	// 结算中心类还款：还款单清空结算状态，其他单据结算状态重置为新增
    private void updateSettleStatus(DynamicObject repay) {
        String creditorType = repay.getString("creditortype");
        // Bills whose creditortype is not the settlement-centre value leave this method unchanged.
        if(CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            String entityName = repay.getDataEntityType().getName();

            // Only cfm_repaymentbill gets an empty settlestatus and a cleared bitbackinfo; every
            // other entity using this service goes back to ADDNEW and loses bankcheckflag.
            if("cfm_repaymentbill".equals(entityName)) {
                repay.set("settlestatus", "");
                repay.set("bitbackinfo", null);
            }else {
                repay.set("settlestatus", SettleCenterStatusEnum.ADDNEW.getValue());
                repay.set("bankcheckflag", null);
            }
        }
    }

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		// The same descending-bizdate order as in process is rebuilt, because beforeCommit
		// receives the unsorted array.
		List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted((d1, d2) -> d2.getDate("bizdate").compareTo(d1.getDate("bizdate"))).collect(Collectors.toList());
		Set<Long> loanBillIds = new HashSet<>(8);
		for(DynamicObject repayBill : repayBills) {
			// Every loan entry must reference a loan bill, or getLong on the null e_loanbill
			// throws; the set removes duplicates, so a loan bill repaid by several bills is
			// written back once.
			loanBillIds.addAll(repayBill.getDynamicObjectCollection("loans").stream().map(d -> d.getDynamicObject("e_loanbill").getLong("id")).collect(Collectors.toSet()));
		}
		// A single bond bill marks the whole batch's write-back as bond, even when other bills in
		// the batch are not bond loans.
		boolean isbond = repayBills.stream()
				.anyMatch(repayBill1 -> LoanTypeEnum.isBond(repayBill1.getString("loantype")));
		
		LoanWriteBackHelper.asyncWriteBack(LoanWriteParam.build(new ArrayList<>(loanBillIds), LoanWBTypeEnum.REPAYMENT).setBond(isbond));
		// 非结算中心且自动确认的还款单，取消归还授信额度
		RepayServiceHelper.batchCancelReturnCreditLimit(repayBills.stream()
				.filter(this::isAudotConfirm).collect(Collectors.toList()));
	}

	/**
	 * True only when the creditor is not the settlement centre and BusinessHelper reports the bill
	 * as auto-confirmed; only these bills reach batchCancelReturnCreditLimit.
	 */
	private boolean isAudotConfirm(DynamicObject repayBill) {
		return !CreditorTypeEnum.SETTLECENTER.getValue().equals(repayBill.getString("creditortype"))
				&& BusinessHelper.isAutoConfirm(repayBill);
	}

	/**
	 * 删除还款时自动生成的付息单
	 */
	private void deleleInterest(List<DynamicObject> repayBills) {
		// An interest bill matches when its repaymentid is one of the map's repayment ids and its
		// sourcebillid is one of the mapped loan bill ids; if either set is empty, nothing is
		// touched.
		Map<Long, Set<Long>> repayLoanBillIdMap = RepayServiceHelper.getIsPayIntRepayLoanBillIdMap(repayBills);
		List<Long> repayIds = new ArrayList<>(repayLoanBillIdMap.keySet());
		Set<Long> loanBillIds = new HashSet<>(10);
		repayLoanBillIdMap.values().forEach(loanBillIds::addAll);

		if (repayIds.isEmpty() || loanBillIds.isEmpty()) {
			return;
		}

		QFilter instFilter = new QFilter("repaymentid", "in", repayIds)
				.and(new QFilter("sourcebillid", "in", loanBillIds));

		DynamicObjectCollection interestBills = QueryServiceHelper.query("cfm_interestbill", "id,billstatus,loantype", instFilter.toArray());
		if (interestBills.isEmpty()) return;

		// The first bill's entity decides the interest-bill entity for the whole batch:
		// cim_invest_repaybill maps to cim_invest_interestbill, ifm_repaymentbill to
		// ifm_interestbill, and anything else to cfm_interestbill.
		String entityName = repayBills.get(0).getDataEntityType().getName();
		OperateOption create = OperateOption.create();
		// repaymentFlag "true" goes with every unaudit, unsubmit and delete call below.
		create.setVariableValue("repaymentFlag", "true");

		String interestBillEntity = "cfm_interestbill";
		if ("cim_invest_repaybill".equals(entityName)) {
			interestBillEntity = "cim_invest_interestbill";
		} else if ("ifm_repaymentbill".equals(entityName)) {
			interestBillEntity = "ifm_interestbill";
		}
		OperationResult opResult = null;

		// Status comes from the query, taken before any change. Audited bills are unaudited first,
		// submitted ones are then unsubmitted, and finally all matched ids are deleted with
		// "deleteinit". Any failed step throws KDBizException carrying the operation message,
		// which stops the later steps.
		List<Long> auditIntBillIds = interestBills.stream()
				// 审核的反审核
				.filter(d -> BillStatusEnum.isAudit(d.getString("billstatus")))
				.map(d -> d.getLong("id")).collect(Collectors.toList());
		if (!auditIntBillIds.isEmpty()) {
			opResult = TmcOperateServiceHelper.execOperateWithoutThrow("unaudit", interestBillEntity, auditIntBillIds.toArray(), create);
			if (null != opResult && !opResult.isSuccess()) {
				throw new KDBizException(String.format(ResManager.loadKDString("付息单/收息单“反审核”失败，失败信息：%s", "RepaymentBillUnAuditService_0", "tmc-cfm-business", new Object[0]), opResult.getMessage()));
			}
		}

		List<Long> submitIntBillIds = interestBills.stream()
				// 提交的反提交
				.filter(d -> BillStatusEnum.isSubmit(d.getString("billstatus"))).map(d -> d.getLong("id"))
				.collect(Collectors.toList());
		if (!submitIntBillIds.isEmpty()) {
			opResult = TmcOperateServiceHelper.execOperateWithoutThrow("unsubmit", interestBillEntity, submitIntBillIds.toArray(), create);
		}
		// When no submitted bills exist, opResult still holds the unaudit result or null, so this
		// check passes for them.
		if (null != opResult && !opResult.isSuccess()) {
			throw new KDBizException(String.format(ResManager.loadKDString("付息单/收息单“反审核”失败，失败信息：%s", "RepaymentBillUnAuditService_0", "tmc-cfm-business", new Object[0]), opResult.getMessage()));
		}
		List<Long> intBillIds = interestBills.stream()
				.map(d -> d.getLong("id"))
				.collect(Collectors.toList());
		opResult = TmcOperateServiceHelper.execOperateWithoutThrow("deleteinit", interestBillEntity , intBillIds.toArray(), create);
		if (null != opResult && !opResult.isSuccess()) {
			throw new KDBizException(String.format(ResManager.loadKDString("“删除”付息单/收息单失败，失败信息为：%s", "RepaymentBillUnAuditService_1", "tmc-cfm-business", new Object[0]), opResult.getMessage()));
		}
	}
}
