/*
 * Applies a loan business-handling apply bill to its loan bill, and can undo that later.
 * updateLoanBill first snapshots the loan bill through saveHistory. It then copies the editable
 * head fields and rebuilds the repayment and interest plan entries from the apply bill.
 * writeBackLoanBill restores the same fields and entries from that snapshot. Settlement-center
 * bills that are not yet confirmed only get status fields set, and their loan bill is left
 * untouched. Attachments follow the apply bill onto the loan bill and are deleted with it, and the
 * query methods find bills for one loan bill that are still in progress or were created after a
 * given time.
 */
package kd.tmc.cfm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.BillTypeEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanBillApplyHelper {
	
	/**
	 * Head fields that handling may change. The forward copy and the revert copy both iterate this
	 * list, so a field added here is applied and restored alike.
	 */
	public static final List<String> MODIFIABLE_HEAD_PROPS = new ArrayList<String>(8); 
	static {
		MODIFIABLE_HEAD_PROPS.add("term");    
		MODIFIABLE_HEAD_PROPS.add("startintdate");     
		MODIFIABLE_HEAD_PROPS.add("expiredate");    
		MODIFIABLE_HEAD_PROPS.add("handinstplan");
	}
	
	/**
	 * All changed loan bills are saved in one call after the loop. The apply bills are only
	 * changed in memory here and are not saved by this method.
	 */
	public static void updateLoanBill(DynamicObject[] dataEntities, final boolean isConfirm){
		List<DynamicObject> loanBillList = new ArrayList<DynamicObject>(dataEntities.length);
		for (DynamicObject applyBill : dataEntities) {
			// A bill waits only when both hold: the creditor is the settlement center and
			// isConfirm is false. Any other creditor type is written through at once, whatever
			// isConfirm is.
			if(CreditorTypeEnum.SETTLECENTER.getValue().equals(applyBill.getString("creditortype")) && !isConfirm){
				// 结算中心数据未确认前不回写贷款单
				
				applyBill.set("bizstatus", ApplyBusinessStatusEnum.HANDING.getValue());
				applyBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
				applyBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
			}else{
				// The investment apply entity maps to the investment loan bill; every other apply
				// entity uses cfm_loanbill.
				String entityName = "cfm_loanbill";

				// 投资贷款业务办理
				if ("cim_apply_loanbill".equals(applyBill.getDataEntityType().getName())){
					entityName = "cim_invest_loanbill";
				}

				// The lookup uses the stored loan bill number, whereas addAttachment and
				// writeBackLoanBill use the loanbill reference id.
				DynamicObject loanBill = BusinessDataServiceHelper.loadSingle(entityName, new QFilter[] {
						new QFilter("billno", QCP.equals, applyBill.get("loanbillno"))});

				// 在回写贷款之前，留存贷款单的修改前版本
				saveHistory(loanBill, applyBill);

				// 业务办理申请中可编辑字段赋值到贷款单
				for(String prop : MODIFIABLE_HEAD_PROPS){
					// Values are copied as they are, including empty ones, so an empty field on
					// the apply bill clears the loan bill field.
					loanBill.set(prop, applyBill.get(prop));
				}

				// 更新还本计划
				updateRepayPlan(loanBill, applyBill);

				// 更新付息计划
				updateInterestPlan(loanBill, applyBill);

				// Settle status stays SUBMIT in both branches; only bizstatus and confirmstatus
				// differ from the waiting case.
				applyBill.set("bizstatus", ApplyBusinessStatusEnum.HANDED.getValue());
				applyBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());

				// 更新确认状态
				applyBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());

				// The loan bill is only queued here. If a later bill throws, this method saves
				// none of the queued bills.
				loanBillList.add(loanBill);

				// Attachments are synced per bill, before the batch save below.
				addAttachment(applyBill); // 增加贷款变更附件
			}
		}
		// If every bill was waiting, an empty array is passed to save.
		SaveServiceHelper.save(loanBillList.toArray(new DynamicObject[0]));
	}
	/**
	 * 将业务办理单的附件同步到对应的贷款单
	 * @param changeBill
	 */
	private static void addAttachment(DynamicObject changeBill) {
		// The id comes from the apply bill's loanbill reference, not from the bill loaded by
		// number in updateLoanBill.
		long loanBillId = changeBill.getLong("loanbill.id");

		String changeEntity = changeBill.getDynamicObjectType().getName();	// 业务办理单实体
		// Same entity mapping as updateLoanBill.
		String loanEntity = "cim_apply_loanbill".equals(changeEntity) ? "cim_invest_loanbill" : "cfm_loanbill";  // 对应的贷款单
		TmcAttachmentHelper.setAttachments(changeBill, loanEntity, loanBillId);

		// A second target is used only when it is non-empty and differs from loanEntity, so the
		// same loan entity never receives the attachments twice.
		String oppositeEntity = TmcAttachmentHelper.getOppositeEntity(changeBill, changeBill.getDynamicObjectType().getName());  // 对方实体
		if (EmptyUtil.isNoEmpty(oppositeEntity) && !oppositeEntity.equals(loanEntity)){
			TmcAttachmentHelper.setAttachments(changeBill, oppositeEntity, loanBillId);
		}

	}

	/**
	 * 回写贷款单
	 * @param dataEntities
	 * @param isConfirm 是否已确认
	 */
	public static void loanWriteBack(DynamicObject[] dataEntities, final boolean isConfirm){
		// The condition is the negation of the waiting test in updateLoanBill. It always loads
		// cfm_loanbill, even for investment apply bills.
		for (DynamicObject applyBill : dataEntities) {
			if(!CreditorTypeEnum.SETTLECENTER.getValue().equals(applyBill.getString("creditortype")) || isConfirm){
				// 结算中心数据未确认前不回写贷款单
				DynamicObject loanBill = BusinessDataServiceHelper.loadSingle("cfm_loanbill", new QFilter[] {
						new QFilter("billno", QCP.equals, applyBill.get("loanbillno"))});
				Long loanBillId = loanBill.getLong("id");
				// Each loan bill is written back individually with a REPAYPLAN write parameter.
				// The setReSaveLoan, setFromIsc and setFromSch flags are all false, and the
				// already loaded bill is passed along.
				LoanWriteBackHelper.writeBack(LoanWriteParam.build(loanBillId, LoanWBTypeEnum.REPAYPLAN)
						.setReSaveLoan(false).setFromIsc(false).setFromSch(false), loanBill);
			}
		}
	}
	
	/**
	 * 保存贷款单修改前版本留存记录，在撤销时还原
	 * @param loanBill
	 * @param applyBill
	 */
	public static void saveHistory(DynamicObject loanBill, DynamicObject applyBill) {  
		// The record is keyed by the apply bill's primary key and entity name and carries both
		// bill numbers. The loan bill passed in must still hold its pre-change values.
		BillChangeHistoryHelper.addChangeHistory((Long)applyBill.getPkValue(), 
				applyBill.getDataEntityType().getName(), applyBill.getString("billno"), "", loanBill.getString("billno"), loanBill);
	}

	/**
	 * 撤销业务办理时将贷款单还原为上次留存版本
	 * @param dataEntities
	 * @param isConfirm 是否已确认
	 */
	public static void writeBackLoanBill(DynamicObject[] dataEntities, final boolean isConfirm){
		// This is the reverse of updateLoanBill. Waiting bills go back to HANDING and SUBMIT; all
		// others are restored from their snapshot and set to APPLY. Confirm status is not changed
		// here.
		List<DynamicObject> loanBillList = new ArrayList<DynamicObject>(dataEntities.length);
		for (DynamicObject applyBill : dataEntities) {
			if(CreditorTypeEnum.SETTLECENTER.getValue().equals(applyBill.getString("creditortype")) && !isConfirm){
				// 结算中心数据未确认前不回写贷款单
				applyBill.set("bizstatus", ApplyBusinessStatusEnum.HANDING.getValue());
				applyBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
			}else {
				// The loan bill is reached through the reference field rather than by number,
				// unlike updateLoanBill.
				DynamicObject loanBillF7 = applyBill.getDynamicObject("loanbill");	// 贷款单在变更单中为F7字段

				String changeEntity = applyBill.getDynamicObjectType().getName();	// 变更单的实体
				String entityName = "cfm_loanbill";
				// 投资贷款业务办理
				if ("cim_apply_loanbill".equals(applyBill.getDataEntityType().getName())){
					entityName = "cim_invest_loanbill";
				}
				// 根据贷款单id查询上次留存版本
				DynamicObject historyBill = BillChangeHistoryHelper.genDelChangeHistory(loanBillF7.getLong("id"), entityName);

				String loanEntity = "cim_apply_loanbill".equals(changeEntity) ? "cim_invest_loanbill" : "cfm_loanbill";
				// The entity is chosen by the same rule as entityName above, and the current loan
				// bill is loaded by the reference id.
				DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillF7.getLong("id"), loanEntity);
				// Overwrites the editable head fields and both plans with the snapshot's values.
				revertLastVersion(historyBill, loanBill);
				applyBill.set("bizstatus", ApplyBusinessStatusEnum.APPLY.getValue());

				loanBillList.add(loanBill);
			}
		}
		SaveServiceHelper.save(loanBillList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * 撤销业务办理单时还原贷款单主体信息
	 * @param historyBill
	 * @param loanBill
	 */
	private static void revertLastVersion(DynamicObject historyBill, DynamicObject loanBill) {
		// 留存版本中可编辑字段赋值到贷款单
		for(String prop : MODIFIABLE_HEAD_PROPS){
			// Same field list as the forward copy, so every field handling changed is restored.
			loanBill.set(prop, historyBill.get(prop));
		}

		// 更新还本计划
		updateRepayPlan(loanBill, historyBill);

		// 更新付息计划
		updateInterestPlan(loanBill, historyBill);			
	}

	/**
	 * 更新贷款单还本计划
	 * @param loanBill
	 * @param historyBill
	 */
	private static void updateRepayPlan(DynamicObject loanBill, DynamicObject historyBill) {
		// Called with the apply bill when applying and with the snapshot when reverting; the
		// parameter is named historyBill either way. The loan bill's rows are replaced by copies
		// of the source rows in source order.
		DynamicObjectCollection repayEntry_loan = loanBill.getDynamicObjectCollection("repayplan_entry");
		// Clearing first drops any rows that exist only on the loan bill; an empty source leaves
		// an empty plan.
		repayEntry_loan.clear();
		DynamicObjectCollection repayEntry_apply = historyBill.getDynamicObjectCollection("repayplan_entry");			

		// 更新还本计划
		int index = 0;
		for(DynamicObject repayEntry : repayEntry_apply){
			DynamicObject newRepayPlan = repayEntry_loan.addNew();
			// seq is renumbered from 0, e.g. three source rows become seq 0, 1 and 2 regardless of
			// their source seq. Fields not listed stay at their new-row defaults.
			newRepayPlan.set("seq", index ++);
			newRepayPlan.set("exrepaymentdate", repayEntry.get("exrepaymentdate"));
			newRepayPlan.set("exdrawamount", repayEntry.get("exdrawamount"));
			newRepayPlan.set("erepayamount", repayEntry.get("erepayamount"));
			newRepayPlan.set("enotrepayamount", repayEntry.get("enotrepayamount"));
			newRepayPlan.set("repaystate", repayEntry.get("repaystate"));
			newRepayPlan.set("repaymentdesc", repayEntry.get("repaymentdesc"));
			newRepayPlan.set("repayaccount", repayEntry.get("repayaccount"));
			newRepayPlan.set("repaymentmodifier", repayEntry.get("repaymentmodifier"));
			newRepayPlan.set("repaymentmodifytime", repayEntry.get("repaymentmodifytime"));
		}
	}

	/**
	 * 更新贷款单付息计划
	 * @param loanBill
	 * @param historyBill
	 */
	private static void updateInterestPlan(DynamicObject loanBill, DynamicObject historyBill) {
		// Works in two passes. The first copies the header rows and records each row's detail rows
		// by payment date. The second attaches those details to the new rows by matching that
		// date.
		DynamicObjectCollection interestEntry_loan = loanBill.getDynamicObjectCollection("interest_entry");				
		interestEntry_loan.clear();
		DynamicObjectCollection interestEntry_apply = historyBill.getDynamicObjectCollection("interest_entry");			

		// 更新付息计划
		// 用来保存付息日期和子表明细的映射关系
		Map<Date, DynamicObjectCollection> idSubEntryMap = new HashMap<Date, DynamicObjectCollection>(interestEntry_apply.size());				
		int index = 0;
		for(DynamicObject interestEntry : interestEntry_apply){
			DynamicObjectCollection intPlanDetails = interestEntry.getDynamicObjectCollection("interest_subentry");
			// Rows are keyed by payment date. If two source rows share a date, the later row's
			// details win and both new rows receive them.
			idSubEntryMap.put(interestEntry.getDate("interesdate"), intPlanDetails);

			DynamicObject newInterestPlan = interestEntry_loan.addNew();
			newInterestPlan.set("seq", index ++);

			newInterestPlan.set("intway", interestEntry.get("intway"));
			newInterestPlan.set("interestseq", interestEntry.get("interestseq"));
			newInterestPlan.set("intstartdate", interestEntry.getDate("intstartdate"));
			newInterestPlan.set("intenddate", interestEntry.getDate("intenddate"));
			newInterestPlan.set("interesdate", interestEntry.getDate("interesdate"));
			newInterestPlan.set("interestcalamount", interestEntry.get("interestcalamount"));
			newInterestPlan.set("intstate", interestEntry.get("intstate"));
			newInterestPlan.set("instdescription", interestEntry.get("instdescription"));
			newInterestPlan.set("intaccount", interestEntry.get("intaccount"));
		}

		// 遍历新的付息计划，根据付息日期，匹配回之前的明细信息
		int detailIndex = 0;
		// The new rows carry the same payment dates as the source rows, so each lookup below finds
		// its source's details.
		for(DynamicObject intPlanEntry : interestEntry_loan){
			DynamicObjectCollection interestSubEntrys = intPlanEntry.getDynamicObjectCollection("interest_subentry");
			interestSubEntrys.clear();

			// 获取对应的付息计划子表明细			
			DynamicObjectCollection intPlanDetails = idSubEntryMap.get(intPlanEntry.getDate("interesdate"));
			// A row whose date has no details keeps an empty sub-entry.
			if(EmptyUtil.isNoEmpty(intPlanDetails)){
				// Reset per row, so seq restarts inside each row, e.g. rows with 2 and 3 details
				// get 0,1 and 0,1,2.
				detailIndex = 0;
				for(DynamicObject intPlanDetail : intPlanDetails){
					DynamicObject intPlanDetailEntry = interestSubEntrys.addNew();
					intPlanDetailEntry.set("seq", detailIndex ++);
					intPlanDetailEntry.set("intereststartdate", intPlanDetail.get("intereststartdate"));
					intPlanDetailEntry.set("interestenddate", intPlanDetail.get("interestenddate"));
					intPlanDetailEntry.set("interestdate", intPlanDetail.get("interestdate"));
					intPlanDetailEntry.set("interestbalance", intPlanDetail.get("interestbalance"));
					intPlanDetailEntry.set("interestrate", intPlanDetail.get("interestrate"));
					intPlanDetailEntry.set("interestdays", intPlanDetail.get("interestdays"));
					intPlanDetailEntry.set("interestamount", intPlanDetail.get("interestamount"));
					intPlanDetailEntry.set("interestway", intPlanDetail.get("interestway"));
					intPlanDetailEntry.set("floatrate", intPlanDetail.get("floatrate"));
					intPlanDetailEntry.set("benchmarkrate", intPlanDetail.get("benchmarkrate"));
					intPlanDetailEntry.set("floatint", intPlanDetail.get("floatint"));
					intPlanDetailEntry.set("benchmarkint", intPlanDetail.get("benchmarkint"));
					intPlanDetailEntry.set("lasttotalint", intPlanDetail.get("lasttotalint"));
					intPlanDetailEntry.set("curtotalint", intPlanDetail.get("curtotalint"));
					intPlanDetailEntry.set("confirmratedate", intPlanDetail.get("confirmratedate"));
					intPlanDetailEntry.set("lookdays", intPlanDetail.get("lookdays"));
				}
			}	

		}		
	}
	
	/**
	 * 删除业务办理单同步到贷款单的附件
	 * @param dataEntities 
	 */
	public static void deleteAttachmentHelper(DynamicObject[] dataEntities) {
		// For each apply bill, loads the linked loan bill by its reference id and removes the
		// attachments this apply bill placed on it.
		for (DynamicObject applyBill : dataEntities) {
			
			String changeEntity = applyBill.getDynamicObjectType().getName();	// 变更单的实体
			String loanEntity = "cim_apply_loanbill".equals(changeEntity) ? "cim_invest_loanbill" : "cfm_loanbill";
			
			DynamicObject loanBillF7 = applyBill.getDynamicObject("loanbill");
			DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillF7.getLong("id"), loanEntity);
			
			deleteAttachment(changeEntity, applyBill, loanEntity, loanBill);
		}
		
	}
	
	/**
	 * 删除附件
	 * @param changeEntity
	 * @param applyBill
	 * @param loanEntity
	 * @param loanBill
	 */
	private static void deleteAttachment(String changeEntity, DynamicObject applyBill, String loanEntity, DynamicObject loanBill) {
		TmcAttachmentHelper.deleteAttachment(changeEntity, applyBill.getPkValue(), loanEntity, loanBill.getPkValue());
		
		// Inner-unit creditors also get the other loan entity cleaned, chosen as the opposite of
		// loanEntity, using the same loan bill key.
		if (CreditorTypeEnum.isInnerUnit(applyBill.getString("creditortype"))) {
			String oppositeEntity = "cim_invest_loanbill".equals(loanEntity) ? "cfm_loanbill" : "cim_invest_loanbill";	
			TmcAttachmentHelper.deleteAttachment(changeEntity, applyBill.getPkValue(), oppositeEntity, loanBill.getPkValue());
		}
		
	}

	/**
	 * 根据贷款单查询业务办理单
	 * @param loanBillId    贷款单ID
	 * @return
	 */
	public static DynamicObject queryApplyLoanBill(Long loanBillId){
		// Returns one apply bill with id and billno for the loan bill, with no status filter.
		return QueryServiceHelper.queryOne("cfm_apply_loanbill", "id, billno", new QFilter[]{new QFilter("loanbill", QCP.equals, loanBillId)});
	}
	
	/**
	 * 根据贷款单和业务办理查询在途业务办理单
	 * 	业务办理流程一张贷款单有多张业务办理单，需要排除本业务办理单
	 * @param loanBillId    贷款单ID
	 * @param applyBillId   业务办理单id
	 * @return
	 */
	public static DynamicObject queryOnWayApplyById(Long loanBillId, Long applyBillId){
		// A bill counts as in progress unless it is both HANDED and audited. For example, an
		// audited bill still HANDING matches. The bill identified by applyBillId is excluded.
		DynamicObject onWayApply = QueryServiceHelper.queryOne("cfm_apply_loanbill", "id, billno", new QFilter[]{
				new QFilter("loanbill", QCP.equals, loanBillId)
				.and(new QFilter("bizstatus", QCP.not_equals, ApplyBusinessStatusEnum.HANDED.getValue()).or(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue())))
				.and("id", QCP.not_equals, applyBillId)
		});

		return onWayApply;
	}
	
	/**
	 * 根据贷款单查询在途业务办理单
	 * @param loanBillId    贷款单ID
	 * @return
	 */
	public static DynamicObject queryOnWayApply(Long loanBillId){
		// Same in-progress test as above, without excluding any apply bill.
		DynamicObject onWayApply = QueryServiceHelper.queryOne("cfm_apply_loanbill", "id, billno", new QFilter[]{
				new QFilter("loanbill", QCP.equals, loanBillId)
				.and(new QFilter("bizstatus", QCP.not_equals, ApplyBusinessStatusEnum.HANDED.getValue()).or(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue())))
		});

		return onWayApply;
	}
	
	/**
	 * 根据贷款单编号查询在途业务办理单
	 * @param loanBillNo    贷款单编号
	 * @return
	 */
	public static DynamicObjectCollection queryOnWayApply(Set<String> loanBillNo){
		// Matches on loan bill numbers and returns every in-progress apply bill, not just one.
		DynamicObjectCollection onWayApplys = QueryServiceHelper.query("cfm_apply_loanbill", "id, billno", new QFilter[]{
				new QFilter("loanbillno", QCP.in, loanBillNo)
				.and(new QFilter("bizstatus", QCP.not_equals, ApplyBusinessStatusEnum.HANDED.getValue()).or(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue())))
		});
		
		return onWayApplys;
	}
	
	/**
	 * 根据贷款单ID查询在途业务办理单
	 * @param loanBillIds    贷款单ID
	 * @return
	 */
	public static DynamicObjectCollection queryOnWayApplyByIds(Collection<Long> loanBillIds){
		// Also selects loanbill, so callers can tell which loan bill each result belongs to.
		DynamicObjectCollection onWayApplys = QueryServiceHelper.query("cfm_apply_loanbill", "id, billno, loanbill", new QFilter[]{
				new QFilter("loanbill", QCP.in, loanBillIds)
				.and(new QFilter("bizstatus", QCP.not_equals, ApplyBusinessStatusEnum.HANDED.getValue()).or(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue())))
		});
		
		return onWayApplys;
	}
	
	/**
	 * 根据贷款单ID查询在途付息申请（手工贷款付息申请）单
	 * @param loanBillId    贷款单ID
	 * @return
	 */
	public static DynamicObject queryOnWayPayIntBatch(Long loanBillId){
		// Matches on the batch's entry rows and LOAN business type. Only audit status decides
		// in-progress here; confirm status is not checked.
		DynamicObject onWayPayIntBatch = QueryServiceHelper.queryOne("cfm_intbill_batch_loan","id, billno", new QFilter[]{
				new QFilter("entry.loanbillid", QCP.equals, loanBillId).and("biztype", QCP.equals, BillTypeEnum.LOAN.getValue()).and("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue())
		});
		
		return onWayPayIntBatch;
	}
	
	/**
	 * 根据贷款单ID查询在途付息（手工贷款付息）单
	 * @param loanBillId    贷款单ID
	 * @return
	 */
	public static DynamicObject queryOnWayPayInt(Long loanBillId){
		// In progress here means not audited or not yet confirmed.
		DynamicObject onWayPayInt = QueryServiceHelper.queryOne("cfm_interestbill", "id, billno", new QFilter[]{
				new QFilter("sourcebillid", QCP.equals, loanBillId)
				.and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue()).or(new QFilter("confirmstatus", QCP.not_equals, ConfirmStatusEnum.YETCONFIRM.getValue())))
		});
		
		return onWayPayInt;
	}
	
	/**
	 * 根据贷款单ID查询在途付息申请（贷款预提付息申请）单
	 * @param loanBillId    贷款单ID
	 * @return
	 */
	public static DynamicObject queryOnWayPreIntBatch(Long loanBillId){
		// Same rule as the manual batch query, but for the PREINT business type.
		DynamicObject onWayPreIntBatch = QueryServiceHelper.queryOne("cfm_intbill_batch_pre","id, billno", new QFilter[]{
				new QFilter("entry.loanbillid", QCP.equals, loanBillId).and(new QFilter("biztype", QCP.equals, BillTypeEnum.PREINT.getValue())).and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue()))
		});
		
		return onWayPreIntBatch;
	}
	
	/**
	 * 根据贷款单ID查询在途付息（贷款预提付息）单
	 * @param loanBillId    贷款单ID
	 * @return
	 */
	public static DynamicObject queryOnWayPreInt(Long loanBillId){
		// Same not-audited-or-unconfirmed rule as the interest bill query.
		DynamicObject onWayPreInt = QueryServiceHelper.queryOne("cfm_preinterestbill", "id, billno", new QFilter[]{
				new QFilter("sourcebillid", QCP.equals, loanBillId)
				.and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue()).or(new QFilter("confirmstatus", QCP.not_equals, ConfirmStatusEnum.YETCONFIRM.getValue())))
		});
		
		return onWayPreInt;
	}
	
	/**
	 * 根据贷款单ID查询在途还本申请单
	 * @param loanBillId    贷款单ID
	 * @return
	 */
	public static DynamicObject queryOnWayRepay(Long loanBillId){
		// Delegates the in-progress rule entirely to the repository.
		return RepaymentBillRepository.queryOnWayRepayByLoanId(loanBillId);
	}
	
	/**
	 * 根据贷款单ID查询在途利率调整单
	 * @param loanBillId    贷款单ID
	 * @return
	 */
	public static DynamicObject queryOnWayAdjust(Long loanBillId){
		// Only entry rows flagged for adjustment count, and only while the bill is unaudited;
		// confirm status is ignored.
		DynamicObject onWayAdjust = QueryServiceHelper.queryOne("cfm_rateadjustbill", "id, billno", new QFilter[]{
				new QFilter("entry.ldrawbill", QCP.equals, loanBillId).and("entry.lisadjust", QCP.equals, true)
				.and("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue())
		});
		
		return onWayAdjust;
	}
	
	/**
	 * 根据贷款单ID查询在途展期单
	 * @param loanBillId    贷款单ID
	 * @return
	 */
	public static DynamicObject queryOnWayExtend(Long loanBillId){
		// Only renewal rows count; in progress means not audited or not confirmed.
		DynamicObject onWayExtend = QueryServiceHelper.queryOne("cfm_contractextendbill", "id, billno", new QFilter[]{
				new QFilter("loanbilllist.drawbillid", QCP.equals, loanBillId)
				.and("loanbilllist.isrenewal", QCP.equals, true)
				.and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue()).or(new QFilter("confirmstatus", QCP.not_equals, ConfirmStatusEnum.YETCONFIRM.getValue())))
		});
		
		return onWayExtend;
	}
	
	/**
	 * 根据贷款单ID查询贷款单修改之后创建的付息批量申请单
	 * @param loanBillId    贷款单ID
	 * @param modifyTime    业务办理单的修改时间
	 * @return
	 */
	public static DynamicObject queryAfterChgPayIntBatch(Long loanBillId,Date modifyTime){
		// createtime >= modifyTime includes bills created at exactly that instant. No status
		// filter is applied, so audited bills match too.
		DynamicObject afterChgPayIntBatch = QueryServiceHelper.queryOne("cfm_intbill_batch_loan", "id, billno", new QFilter[]{
				new QFilter("entry.loanbillid", QCP.equals, loanBillId).and("createtime", QCP.large_equals, modifyTime)
				.and("biztype",QCP.equals, BillTypeEnum.LOAN.getValue())
		});
		
		return afterChgPayIntBatch;
	}
	
	/**
	 * 根据贷款单ID查询贷款单修改之后创建的付息单
	 * @param loanBillId    贷款单ID
	 * @param modifyTime    业务办理单的修改时间
	 * @return
	 */
	public static DynamicObject queryAfterChgPayInt(Long loanBillId,Date modifyTime){
		// Same inclusive time test, with no type or status filter.
		DynamicObject afterChgPayInt = QueryServiceHelper.queryOne("cfm_interestbill", "id, billno", new QFilter[]{
				new QFilter("sourcebillid", QCP.equals, loanBillId)
				.and("createtime", QCP.large_equals, modifyTime)
		});
		
		return afterChgPayInt;
	}
	
	/**
	 * 根据贷款单ID查询贷款单修改之后创建的预提付息批量申请单
	 * @param loanBillId    贷款单ID
	 * @param modifyTime    业务办理单的修改时间
	 * @return
	 */
	public static DynamicObject queryAfterChgPreIntBatch(Long loanBillId,Date modifyTime){
		// Inclusive time test limited to the PREINT business type.
		DynamicObject afterChgPreIntBatch = QueryServiceHelper.queryOne("cfm_intbill_batch_pre", "id, billno", new QFilter[]{
				new QFilter("entry.loanbillid",QCP.equals,loanBillId).and("createtime",QCP.large_equals,modifyTime)
				.and(new QFilter("biztype", QCP.equals, BillTypeEnum.PREINT.getValue()))
		});
				
		return afterChgPreIntBatch;
	}
	
	/**
	 * 根据贷款单ID查询贷款单修改之后创建的预提付息申请单
	 * @param loanBillId    贷款单ID
	 * @param modifyTime    业务办理单的修改时间
	 * @return
	 */
	public static DynamicObject queryAfterChgPreInt(Long loanBillId,Date modifyTime){
		// Inclusive time test on the source loan bill only.
		DynamicObject afterChgPreInt = QueryServiceHelper.queryOne("cfm_preinterestbill", "id, billno", new QFilter[]{
				new QFilter("sourcebillid", QCP.equals, loanBillId).and("createtime", QCP.large_equals, modifyTime)
				});
				
		return afterChgPreInt;
	}
	
	/**
	 * 根据贷款单ID查询贷款单修改之后创建的利率调整单
	 * @param loanBillId    贷款单ID
	 * @param modifyTime    业务办理单的修改时间
	 * @return
	 */
	public static DynamicObject queryAfterChgAdjust(Long loanBillId,Date modifyTime){
		// Only adjustment-flagged entry rows created at or after modifyTime.
		DynamicObject afterChgAdjust = QueryServiceHelper.queryOne("cfm_rateadjustbill", "id, billno", new QFilter[]{
				new QFilter("entry.ldrawbill", QCP.equals, loanBillId).and("entry.lisadjust", QCP.equals, true)
				.and("createtime", QCP.large_equals, modifyTime)
				});
				
		return afterChgAdjust;
	}
	
	/**
	 * 根据贷款单ID查询贷款单修改之后创建的展期单
	 * @param loanBillId    贷款单ID
	 * @param modifyTime    业务办理单的修改时间
	 * @return
	 */
	public static DynamicObject queryAfterChgExtend(Long loanBillId,Date modifyTime){
		// Only renewal rows created at or after modifyTime.
		DynamicObject afterChgExtend = QueryServiceHelper.queryOne("cfm_contractextendbill", "id, billno", new QFilter[]{
				new QFilter("loanbilllist.drawbillid", QCP.equals, loanBillId).and("loanbilllist.isrenewal", QCP.equals, true)
				.and("createtime", QCP.large_equals, modifyTime)
		});
		
		return afterChgExtend;
	}
}
