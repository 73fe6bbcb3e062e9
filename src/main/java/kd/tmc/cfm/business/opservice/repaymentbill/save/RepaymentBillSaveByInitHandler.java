/*
 * Completes repayment bills created from an initialisation repayment plan, and applies only when
 * the save parameter's isByInit flag is set. doProcess reads the JSON plan from the
 * "repaysubentry" variable and marks each bill confirmed and audited by the current user. It
 * numbers the bill through the code rule of the entity that matches its datasource, then copies
 * the plan's date, amounts, interest and bank onto the header and the first loan entry.
 * doBeforeCommit rereads the same plan plus "lastrepaydate", links IFM bills to their loan bills,
 * fills confirmation info, returns credit limit for each loan entry and generates interest bills
 * where the plan has interest. It finishes by returning guarantee use for the whole batch.
 */
package kd.tmc.cfm.business.opservice.repaymentbill.save;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.common.bean.RepayPlanBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepaymentBillSaveByInitHandler extends AbstractBusinessBatchHandler {

	/**
	 * Properties loaded from the loan ledger in returnCreditLimit; creditlimit, notrepayamount,
	 * loancontractbill, investor_entry and bizdate are read from it there.
	 */
	private static String[] selectProps = {"amount", "currency", "bizdate", "drawamount",
			"billno", "notrepayamount", "creditlimit", "loancontractbill", "investor_entry", "e_creditlimit"};

	public void doProcess(DynamicObject[] dataEntities, BusinessHandleParam param) {
		doByInitOnProcess(dataEntities, (RepaymentBillSaveParam)param.getInParam());
	}

	/**
	 * One plan is parsed once and applied to every bill in the batch.
	 */
	private void doByInitOnProcess(DynamicObject[] dataEntities, RepaymentBillSaveParam param) {
		Map<String, String> operationVariable = param.getOperationVariable();
		String repayPlanStr = operationVariable.get("repaysubentry");
		RepayPlanBean repayPlanBean = SerializationUtils.fromJsonString(repayPlanStr, RepayPlanBean.class);
		DynamicObjectCollection entrys;
		for (DynamicObject repayment : dataEntities) {
			String dataSource = repayment.getString("datasource");
			// IFM-sourced bills get the ACCEPT settlement status; bills from other sources keep
			// their existing settlestatus.
			if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
				repayment.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
			}
			AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
			// 确认信息及审核信息
			repayment.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
			repayment.set("confirmer", RequestContext.get().getCurrUserId());
			repayment.set("confirmtime", DateUtils.getCurrentTime());
			repayment.set("billstatus", BillStatusEnum.AUDIT.getValue());
			repayment.set("auditor", RequestContext.get().getCurrUserId());
			repayment.set("auditdate", DateUtils.getCurrentTime());

			//单据编号生成
			String entityName = repayment.getDynamicObjectType().getName();
			String mainOrgField = MetadataServiceHelper.getDataEntityType(entityName).getMainOrg();
			// The number uses the entity name derived from datasource, not the bill's own type,
			// and the org value comes from the field the metadata declares as main org, so that
			// org must be set. An empty number aborts the save with the datasource's resource
			// message.
			String codeNumber = CodeRuleHelper.generateNumber(getRepayMentEntityName(repayment), repayment, repayment.getDynamicObject(mainOrgField).getPkValue().toString(), "");
			if(StringUtils.isEmpty(codeNumber)) {
				throw new KDBizException(bizResource.getInbEndinitNorbill());
			}
			repayment.set("billno", codeNumber);

			//表头字段赋值
			repayment.set("bizdate", repayPlanBean.getExrepaymentdate());
			repayment.set("description", repayPlanBean.getRepaymentdesc());
			BigDecimal repayAmount = repayPlanBean.getExdrawamount();
			repayment.set("amount", repayAmount);
			// totalamt is principal plus actual interest; for example, a plan amount of 1000 with
			// actual interest 35 gives amount 1000 and totalamt 1035. Lock and need-pay amounts
			// start at zero.
			repayment.set("totalamt", repayAmount.add(repayPlanBean.getActualInst()));
			repayment.set("lockpayamt", BigDecimal.ZERO);
			repayment.set("needpayamt", BigDecimal.ZERO);
			repayment.set("accountbank", repayPlanBean.getLoadAcctBank());
			repayment.set("isinit", Boolean.TRUE);
			entrys = repayment.getDynamicObjectCollection("loans");
			// Only the first loan entry receives the plan values, and an empty entry list skips
			// this step. The converted repay amount equals the repay amount, and the converted
			// interest equals the actual interest.
			if (EmptyUtil.isNoEmpty(entrys)) {
				entrys.get(0).set("e_repayamount", repayAmount);
				entrys.get(0).set("e_convertrepayamt", repayAmount);
				entrys.get(0).set("e_ispayinst", repayPlanBean.isPayInst());
				entrys.get(0).set("e_actintamt", repayPlanBean.getActualInst());
				entrys.get(0).set("e_convertactintamt", repayPlanBean.getActualInst());
				entrys.get(0).set("e_combineinst", "0");
			}
			// These calls run after the first entry is filled, so they see the e_repayamount and
			// e_actintamt values just set, each paired with its s_ field.
			RepaymentbillHelper.setSlBankRepayDefaultEntrys(repayment, "e_repayamount", "s_repayamount");
			RepaymentbillHelper.setSlBankRepayDefaultEntrys(repayment, "e_actintamt", "s_repayinst");
		}
	}

	/**
	 * IFM maps to ifm_repaymentbill and INVEST to cim_invest_repaybill; any other datasource,
	 * including null, falls back to cfm_repaymentbill.
	 */
	private String getRepayMentEntityName(DynamicObject repayBill) {
		String dataSource = repayBill.getString("datasource");
		if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
			return "ifm_repaymentbill";
		} else if (DataSourceEnum.INVEST.getValue().equals(dataSource)) {
			return "cim_invest_repaybill";
		}
		return "cfm_repaymentbill";
	}

	@Override
	public void doBeforeCommit(DynamicObject[] dataEntities, BusinessHandleParam param) {
		Map<String, String> operationVariable = ((RepaymentBillSaveParam)param.getInParam()).getOperationVariable();
		String repayPlanStr = operationVariable.get("repaysubentry");
		String repayDateStr = operationVariable.get("lastrepaydate");
		// lastrepaydate is optional and uses yyyy-MM-dd; when it is absent, isLast is false for
		// every bill.
		Date lastRepayDate = EmptyUtil.isNoEmpty(repayDateStr) ? DateUtils.stringToDate(repayDateStr, "yyyy-MM-dd") : null;
		RepayPlanBean repayPlanBean = SerializationUtils.fromJsonString(repayPlanStr, RepayPlanBean.class);
		for (DynamicObject repayment : dataEntities) {
			long repayId = repayment.getLong("id");
			if (DataSourceEnum.IFM.getValue().equals(repayment.getString("datasource"))) {

				// IFM bills are reloaded as ifm_repaymentbill to read their loan entries, and each
				// entry must reference a loan bill. The relation is saved from cfm_loanbill to
				// cfm_repaymentbill under that repayment id.
				DynamicObject repayBill = TmcDataServiceHelper.loadSingle(Long.valueOf(repayId), "ifm_repaymentbill");
				DynamicObjectCollection entrys = repayBill.getDynamicObjectCollection("loans");
				List<Long> loanBillIds = entrys.stream().map(o ->
						o.getDynamicObject("e_loanbill").getLong("id")).collect(Collectors.toList());
				TmcBotpHelper.saveRelation("cfm_loanbill", loanBillIds, "cfm_repaymentbill", Long.valueOf(repayId));
			}
			BusinessHelper.fillConfirmInfo(repayment);
			// 归还授信额度
			returnCreditLimit(repayment,(lastRepayDate !=null && lastRepayDate.compareTo(repayment.getDate("bizdate")) == 0));
			// Interest bills are generated only when the plan has an interest plan, then once for
			// each loan entry whose e_ispayinst is true.
			if (EmptyUtil.isNoEmpty(repayPlanBean.getInstPlan())) {
				repayment.getDynamicObjectCollection("loans").stream().filter(row -> row.getBoolean("e_ispayinst"))
						.forEach(row -> InitBillHelper.generateInterestBillForRepayment(repayment, row, repayPlanBean, operationVariable));
			}
		}
		RepaymentbillHelper.returnGuaranteeUse(dataEntities);
	}
	
	/**
	 * Entries without a loan bill are skipped. The ledger entity is cfm_loanbill,
	 * cfm_loanbill_bond for bond loan types, or ifm_loanbill for IFM data, which overrides the
	 * bond choice. A ledger with its own credit limit first has its use confirmed if needed, then
	 * the entry's repay amount is returned; the final flag is true only when notrepayamount is
	 * empty and isLast. Otherwise, credit held on investor or contract syndicate rows goes through
	 * RepayServiceHelper with a fresh copy of the repayment, once per such entry.
	 */
	private void returnCreditLimit(DynamicObject repay, boolean isLast) {
		for(DynamicObject entry : repay.getDynamicObjectCollection("loans")) {
			DynamicObject entryLoanBill = entry.getDynamicObject("e_loanbill");
			
			if(EmptyUtil.isEmpty(entryLoanBill)) {
				continue;
			}
			String entityName = "cfm_loanbill";
			if(LoanTypeEnum.isBond(repay.getString("loantype"))){
				entityName = "cfm_loanbill_bond";
			}
			// 融资台账实体
			String datasource = repay.getString("datasource");
			if (DataSourceEnum.isIfm(datasource)) {
				entityName = "ifm_loanbill";
			}
			DynamicObject loanBill = TmcDataServiceHelper.loadSingle(entryLoanBill.getPkValue(), entityName, String.join(",", selectProps));
			boolean isHasCreditLimit = investorHasCreditLimit(loanBill);
			if(EmptyUtil.isNoEmpty(loanBill.get("creditlimit"))) {
				initConfirmCreditLimit(loanBill);
				BigDecimal repayAmount = entry.getBigDecimal("e_repayamount");
				CreditLimitServiceHelper.returnCreditLimit(repay, loanBill, false, repayAmount, (Long)repay.getPkValue(),
						EmptyUtil.isEmpty(loanBill.getBigDecimal("notrepayamount")) && isLast, repay.getDate("bizdate"));
			}else {
				// 投资方分录或合同银团分录有额度时归还
				if(isHasCreditLimit || CreditLimitHelper.isEntryCredit(queryLoanContractBill(loanBill),
						"banksyndicate_entry", "e_creditlimit")){
					RepayServiceHelper.returnCreditLimit(
							BusinessDataServiceHelper.loadSingle(repay.getPkValue(), repay.getDataEntityType().getName()));
				}
			}
		}
	}

	/**
	 * 台账没有已审核的额度使用记录时，确认额度占用
	 */
	private void initConfirmCreditLimit(DynamicObject loanBill) {
		// If an audited cfm_credituse record already has this ledger as its source, nothing is
		// done; otherwise the ledger's credit is confirmed as of its bizdate before the return.
		boolean isHasConfirmUse = QueryServiceHelper.exists("cfm_credituse",
				new QFilter[] { new QFilter("sourcebillid", "=", loanBill.getPkValue())
				.and("billstatus", "=", BillStatusEnum.AUDIT.getValue()) });
		if(isHasConfirmUse) {
			return;
		}
		CreditLimitServiceHelper.confirmCreditLimit(loanBill, null, false, loanBill.getDate("bizdate"));
	}
	
	/**
	 * True when the ledger type has investor_entry and at least one row has e_creditlimit set;
	 * ledger types without that property return false.
	 */
	private boolean investorHasCreditLimit(DynamicObject loanBill) {
		if(loanBill.containsProperty("investor_entry")) {
			DynamicObjectCollection bankSyndicateEntry = loanBill.getDynamicObjectCollection("investor_entry");
			List<DynamicObject> entryCredList = bankSyndicateEntry.stream().filter(o ->  o.getDynamicObject("e_creditlimit") != null).collect(Collectors.toList());
			if(EmptyUtil.isNoEmpty(entryCredList)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Loads only e_shareamount and e_creditlimit from the contract referenced by loancontractbill;
	 * a ledger without a contract, or an empty load result, makes this fail.
	 */
	private DynamicObject queryLoanContractBill(DynamicObject loanBill) {
		// 借款合同单
		DynamicObject[] loanConArr = TmcDataServiceHelper.load("cfm_loancontractbill", String.join(",",
				new String[] { "e_shareamount", "e_creditlimit" }),
				new QFilter[] { new QFilter("id", "=", loanBill.getDynamicObject("loancontractbill").getPkValue()) });
		DynamicObject loanContractBill = loanConArr[0];
		return loanContractBill;
	}
	
	public boolean doFilter(DynamicObject[] dynamicObjects , BusinessHandleParam param) {
		return ((RepaymentBillSaveParam)param.getInParam()).isByInit();
	}
}
