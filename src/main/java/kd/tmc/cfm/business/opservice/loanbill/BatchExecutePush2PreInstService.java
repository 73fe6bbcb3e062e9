/*
 * Builds one preint batch interest bill for each selected loan bill and works out the interest
 * accrued since the last accrual. The cut-off date comes from the operation variables. The built
 * bills are saved in one call per entity, then optionally submitted and audited. process fills
 * batchBillIds when submit or audit is requested, and handlerException later reads it to unsubmit
 * and delete those bills. That makes process the producer of the shared state and handlerException
 * its consumer.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.enums.BillTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 执行推预提接口
 *
 */
public class BatchExecutePush2PreInstService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(BatchExecutePush2PreInstService.class);
	/**
	 * Instance state shared between process and handlerException. It holds the ids of bills saved
	 * on the submit or audit path, so a failed operation can remove them.
	 */
	protected List<Object> batchBillIds = new ArrayList<>();
	
	/**
	 * 获取必要信息
	 */
	@Override
	public List<String> getSelector(){
		// Every property that process and isInvestType read from the data entities is listed here
		// so the framework loads it. A property read there but missing here would not be loaded.
		List<String> selector = super.getSelector();
		//基本信息
		selector.add("id");
		selector.add("org");
		selector.add("textdebtor");
		selector.add("textcreditor");
		selector.add("billno");
		selector.add("currency");
		selector.add("loancontractbill");

		selector.add("endpreinstdate");
		selector.add("startintdate");
		selector.add("notrepayamount");
		selector.add("lastrepaydate");

		selector.add("loantype");
		selector.add("datasource");
		//选单用
		selector.add("creditortype");
		selector.add("lendernature");
		selector.add("creditortype");
		selector.add("loaneracctbank");
		selector.add("creditorg");
		
		return selector;
	}

	/**
	 * 执行推预提接口
	 */
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// preperiod and preenddayparam feed CfmBillCommonHelper.calculateDate, and
		// preinstbillstatus decides how far the saved bills are pushed. auto is only logged.
		String preperiod = (String)operationVariable.get("preperiod");
		String preinstbillstatus = (String)operationVariable.get("preinstbillstatus");
		String autoPre = (String)operationVariable.get("auto");
		String preEndDayParam = (String)operationVariable.get("preenddayparam");
		
		logger.info("期间:preperiod={},状态:preinstbillstatus={}, 自动预提:autoPre={},预提结束天={}",
				preperiod, preinstbillstatus, autoPre, preEndDayParam);
		// Without these variables the cut-off falls back to day 31 with period thismonth.
		if(EmptyUtil.isEmpty(preEndDayParam)) {
			preEndDayParam = "31";
		}
		if(EmptyUtil.isEmpty(preperiod)) {
			preperiod = "thismonth"; 
		}
		
		String calIntEndate_Unittest = (String)operationVariable.get("calIntEndate_unittest");
		String calcOverIntStr = (String)operationVariable.get("calcoverint");
		//默认预提是计算逾期利息
		boolean calcOverInt = EmptyUtil.isEmpty(calcOverIntStr) || ("true".equalsIgnoreCase(calcOverIntStr));
		List<DynamicObject> batchPreObjList = new ArrayList<>(dataEntities.length);
		// Set for each loan bill: the ifm entity for an ifm-sourced loan bill, otherwise the cfm
		// entity. Save, submit and audit then run once per entity.
		String entity = "cfm_intbill_batch_pre";
		//业务日期默认当前日期
		Date currentDate = DateUtils.getCurrentDate();
		for(DynamicObject data : dataEntities) {
			// 存在待业务处理的【批量借款计息单】，则不允许生成借款计息明细
			boolean isExistBatchLoanBill = validateOnWayBill(data, true);
			if(isExistBatchLoanBill) {
				continue;
			}
			//如果是间接融资,用ifm_intbill_batch_pre
			entity = "cfm_intbill_batch_pre";
			if(DataSourceEnum.isIfm(data.getString("datasource"))) {
				entity = "ifm_intbill_batch_pre";
			}
			DynamicObject batchPreObj = BusinessDataServiceHelper.newDynamicObject(entity);
			String mainOrgField = BatchIntBillHelper.getMainOrgFeild(data);
			// The bill number comes from the code rule for the entity, keyed by the id of the loan
			// bill's main org.
			String codeNumber = CodeRuleServiceHelper.getNumber(entity, batchPreObj, data.getDynamicObject(mainOrgField).getPkValue().toString());
			batchPreObj.set("billno", codeNumber);
			batchPreObj.set("operateType", PreIntOperateTypeEnum.PREINT.getValue());
			batchPreObj.set("creator", RequestContext.get().getCurrUserId());
			batchPreObj.set("createtime", new Date());
			batchPreObj.set("bizdate", currentDate);
			batchPreObj.set("businessdate", currentDate);
			batchPreObj.set("issettleadd", Boolean.FALSE);
			batchPreObj.set("billstatus", BillStatusEnum.SAVE.getValue());
			batchPreObj.set("org", data.getDynamicObject(mainOrgField));
			batchPreObj.set("biztype", BillTypeEnum.PREINT.getValue());  //预提 preint
			//确定计息单的数据来源
			boolean investType = isInvestType(data);
			String dataSource = data.getString("datasource");
			if(investType) {
				dataSource = DataSourceEnum.INVEST.getValue();
			} else {
				dataSource = DataSourceEnum.isInvest(dataSource) ? DataSourceEnum.CFM.getValue() : dataSource;
			}
			String loanType = data.getString("loantype");
			//业务类型和来源
			batchPreObj.set("loantype", loanType);
			batchPreObj.set("datasource", dataSource);
			batchPreObj.set("interesttype", "preint");
			//如果是间接融资需要根据借据的结算中心进行构造
			if(DataSourceEnum.isIfm(data.getString("datasource"))) {
				// An ifm batch bill takes its settlement center from the ifm loan bill with the
				// same id.
				DynamicObject loanBill = TmcDataServiceHelper.loadSingle("ifm_loanbill", "id, settlecenter",
						new QFilter[] {new QFilter("id", "=", data.getLong("id"))});
				batchPreObj.set("settlecenter", loanBill.get("settlecenter"));
				batchPreObj.set("interesttype", "preint");
			}
			batchPreObj.set("comment", "auto");
			Boolean isAuto=true;
			batchPreObj.set("isauto", isAuto);
			//单据体的借据信息
			DynamicObjectCollection entryList = batchPreObj.getDynamicObjectCollection("entry");
			DynamicObject entry = entryList.addNew();
			
			//借据ID
			entry.set("loanbillid", data.getPkValue());
			entry.set("company", data.getDynamicObject("org"));
			entry.set("textdebtor", data.getString("textdebtor"));
			entry.set("textcreditor", data.getString("textcreditor"));
			entry.set("loannum", data.getString("billno"));
			entry.set("currency", data.getDynamicObject("currency"));
			// Accrual resumes the day after the last accrual end. For example, a loan accrued
			// through day 15 starts on day 16. A loan never accrued starts at its interest start
			// date.
			Date startDate = data.getDate("endpreinstdate");
			if(EmptyUtil.isNoEmpty(startDate)) {
				startDate = DateUtils.getNextDay(startDate, 1);
			} else {
				startDate = data.getDate("startintdate");
			}
			entry.set("startdate", startDate);
			// Priority for the cut-off: first the test variable parsed as yyyy-MM-dd, then the
			// calculated task date, then the current date. getEndIntDate then adjusts the result
			// against the loan bill.
			Date endDate = currentDate;
			//传入截息日时直接使用
			if(EmptyUtil.isNoEmpty(calIntEndate_Unittest)) {
				endDate = DateUtils.stringToDate(calIntEndate_Unittest, "yyyy-MM-dd");
			} else {
				//根据预提参数和当前日期获取截息日
				Date taskEndDate = CfmBillCommonHelper.calculateDate(currentDate, preperiod, preEndDayParam);
				if(EmptyUtil.isNoEmpty(taskEndDate)) {
					endDate = taskEndDate;
				}
			}
			endDate = InterestCalcHelper.getEndIntDate(data, endDate);
			// The preint date is the day after the cut-off, so a cut-off on day 31 gives a preint
			// date of day 32 in calendar terms, which is the next month's first day.
			batchPreObj.set("preintdate", DateUtils.getNextDay(endDate, 1)); //预提日期，结束时间+1；
			entry.set("enddate", endDate);
			//截息日不早于起息日
			if(EmptyUtil.isEmpty(endDate) || EmptyUtil.isEmpty(startDate)	|| endDate.compareTo(startDate) < 0) {
				continue;
			}
			//以下计算利息
			DynamicObject fullLoanBill = InterestCalcHelper.getLoanBill(data.getLong("id"));			
			//构造计息请求并计算利息
			InterestCalcRequest request = InterestCalcRequest.build
					(fullLoanBill, startDate, DateUtils.getNextDay(endDate, 1), true).setCalcOverInt(calcOverInt);
			IntBillExtInfo intBill = InterestCalcHelper.callInt(request);
			// When no result comes back, the entry is still saved but carries no interest, rate or
			// days.
			if(EmptyUtil.isNoEmpty(intBill)) {
				// 利息费用
				entry.set("interestamt", intBill.getAmount());  
				entry.set("actualinstamt", intBill.getAmount());   
				entry.set("intdetail", intBill);
				entry.set("intdetail_tag", SerializationUtils.toJsonString(intBill));
				List<IntBillDetailInfo> details = intBill.getDetails();
				// Rate and principal come from the first detail only, while the days are summed
				// over all details. For example, details of 10 and 20 days give 30.
				entry.set("rate", details.get(0).getRate());
				entry.set("principle", details.get(0).getPrinciple());
				int days = details.stream().mapToInt(IntBillDetailInfo::getDays).sum();
				entry.set("intdays", days);
			}
			entry.set("loancontractbillno", data.getDynamicObject("loancontractbill").getString("number"));
			entry.set("contractnum", data.getDynamicObject("loancontractbill").getString("contractno"));
			batchPreObjList.add(batchPreObj);
		}
		// The built bills are saved in one operation per entity, and only when at least one was built for it.
		for(String saveEntity : new String[] {"cfm_intbill_batch_pre", "ifm_intbill_batch_pre"}) {
			entity = saveEntity;
			DynamicObject[] saveObjs = batchPreObjList.stream().filter(v -> saveEntity.equals(v.getDynamicObjectType().getName())).toArray(DynamicObject[]::new);
			if(saveObjs.length == 0) {
				continue;
			}
			OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", entity, saveObjs, OperateOption.create(), true);
			// "submit" means save then submit. "audit" also sets WF and audits after the submit.
			// Any other value leaves the bills saved.
			if("submit".equals(preinstbillstatus) || "audit".equals(preinstbillstatus)) {
				// Only bills that saved successfully are recorded, and only on the submit or audit
				// path.
				batchBillIds.addAll(operationResult.getSuccessPkIds());
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("auto", "true");
				if("audit".equals(preinstbillstatus)) {
					operateOption.setVariableValue("WF", "TRUE");
				}
				OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", entity, operationResult.getSuccessPkIds().toArray(), operateOption, true);
				// Audit runs only when the whole submit succeeded, and it uses the ids the submit
				// reported as successful.
				if("audit".equals(preinstbillstatus) && submitResult.isSuccess()) {
					TmcOperateServiceHelper.execOperate("audit", entity, submitResult.getSuccessPkIds().toArray(), operateOption, true);
				}
				
			}
		}
	}

	@Override
	public void handlerException(DynamicObject[] dataEntities) throws KDException {
		// The recorded bills still in saved or submitted status are looked up, so audited bills
		// are left alone. Submitted ones are unsubmitted first, then every bill found is deleted.
		super.handlerException(dataEntities);
		for(String entity : new String[] {"cfm_intbill_batch_pre", "ifm_intbill_batch_pre"}) {
			if(EmptyUtil.isNoEmpty(batchBillIds)) {
				QFilter filter = new QFilter("id", "in", batchBillIds).and("billstatus", "in", new String[] {
						BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.SAVE.getValue()});
				DynamicObjectCollection batchBills = QueryServiceHelper.query(entity, "id,billstatus", filter.toArray());
				Object[] submitIds = batchBills.stream().filter(v -> BillStatusEnum.isSubmit(v.getString("billstatus")))
						.map(r -> r.get("id")).toArray();
				if(EmptyUtil.isNoEmpty(submitIds)) {
					TmcOperateServiceHelper.execOperate("unsubmit", entity, submitIds, OperateOption.create(), true);
				}
				Object[] ids = batchBills.stream().map(v -> v.get("id")).toArray();
				if(EmptyUtil.isNoEmpty(ids)) {
					TmcOperateServiceHelper.execOperate("delete", entity, ids, OperateOption.create(), true);
				}
			}
		}
	}

	/**
	 * 借据是否存在未审核完成的【批量计息单】
	 */
	protected boolean validateOnWayBill(DynamicObject loanBill, boolean isPreInt) {
		// Looks for any batch bill that is not audited, has an entry pointing at this loan bill,
		// and has biztype preint, or loan when isPreInt is false.
		QFilter qfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
		// 列表借据信息为当前借款
		qfilter.and(new QFilter("entry.loanbillid", "=", loanBill.getPkValue()));
		String bizType = isPreInt ? "preint" : "loan";
 		qfilter.and(new QFilter("biztype", "=", bizType));
		return TmcDataServiceHelper.exists("cfm_intbill_batch_pre", qfilter.toArray())
				|| TmcDataServiceHelper.exists("ifm_intbill_batch_pre", qfilter.toArray());
	}

	/**
	 * Invest-sourced loans count as invest unless they are in-group and the loaded type is not
	 * cim_invest_loanbill. CFM loans count only when they are in-group link or entrusted loans of
	 * that type. Every other source gives false.
	 */
	private boolean isInvestType(DynamicObject loanBill) {
		boolean isInvest = false;
		String dataSource = loanBill.getString("datasource");
		// 投资来源
		if(DataSourceEnum.isInvest(dataSource)) {
			String lenderNature = loanBill.getString("lendernature");
			// 集团内贷款
			if(LenderNatureEnum.INGROUP.getValue().equals(lenderNature)) {
				// In-group invest counts only when the loan bill entity is cim_invest_loanbill.
				isInvest = loanBill.getDynamicObjectType().getName().equals("cim_invest_loanbill");
			} else {
				// 对外投资仍然构造投资
				isInvest = true;
			}
		} else if(DataSourceEnum.isCfm(dataSource)) {
			//资金系统：集团内联动借款或委托贷款，按借据类型判断是否构造投资
			String loanType = loanBill.getString("loantype");
			String lenderNature = loanBill.getString("lendernature");
			// Both a loan type of link or entrust and an in-group lender are required before the
			// entity type is checked.
			if((LoanTypeEnum.isLinklend(loanType) || LoanTypeEnum.isEntrustLoan(loanType))
					&& LenderNatureEnum.INGROUP.getValue().equals(lenderNature)) {
				isInvest = loanBill.getDynamicObjectType().getName().equals("cim_invest_loanbill");
			}
		}
		return isInvest;
	}

}
