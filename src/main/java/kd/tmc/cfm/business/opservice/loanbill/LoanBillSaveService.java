/*
 * Saves loan bills through a chain of five batch handlers: general, bond, init, ISC and Fl. Around
 * the chain, beforeProcess normalizes no-fixed-term information. process first sets the values
 * that must be saved and clears rate fields that do not fit the bill's interest type. Every phase
 * attaches a shared handle parameter, built from the operation variables and result, if none is
 * set yet. It then calls the matching chain phase: doBeforeProcess, doProcess or doBeforeCommit.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveByBondHandler;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveByFlHandler;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveByInitHandler;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveFromIscHandler;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveHandler;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveParam;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandlerChain;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.InterestTypeEnum;

/**
 * 借款单保存：依次执行保存处理链中的各个处理器
 */
public class LoanBillSaveService extends AbstractTmcBizOppService {

	/**
	 * Built once per service instance in the constructor; its handle parameter stays empty until
	 * the first phase calls setHandleParam.
	 */
	private BusinessBatchHandlerChain handlerChain = null;
	
	/**
	 * Creates the parameter only when none is set, so whichever phase runs first builds it from
	 * the variables and result it sees, and later phases reuse the same object.
	 */
	private void setHandleParam() {
		if(null == handlerChain.getHandleParam())
			handlerChain.setHandleParam(
					new BusinessHandleParam(new LoanBillSaveParam(this.getOperationVariable(), this.getOperationResult()), null));
	}
	
	/**
	 * Each handler is registered as its own one-element array, in the fixed order general, bond,
	 * init, ISC, Fl.
	 */
	public 	LoanBillSaveService() {
		handlerChain = new BusinessBatchHandlerChain();
		handlerChain.addHandler(new BusinessBatchHandler[]{new LoanBillSaveHandler()})
		.addHandler(new BusinessBatchHandler[]{new LoanBillSaveByBondHandler()})
		.addHandler(new BusinessBatchHandler[]{new LoanBillSaveByInitHandler()})
		.addHandler(new BusinessBatchHandler[]{new LoanBillSaveFromIscHandler()})
		.addHandler(new BusinessBatchHandler[]{new LoanBillSaveByFlHandler()});
	}
	
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(20);
        //应还款本金
        sic.add("notrepayamount");
        //原币放款金额
        sic.add("amount");
        sic.add("billstatus");
        sic.add("drawamount");
        //业务日期
        sic.add("bizdate");
        //起息日
        sic.add("startintdate");
        //接收日期
        sic.add("receivedate");
        //到期日
        sic.add("expiredate");
        //贷款利率
        sic.add("loanrate");
        sic.add("accountbank");
        //已还款金额
        sic.add("repayamount");
        //已还利息
        sic.add("payinterestamount");
        //结息日
        sic.add("endpreinstdate");
        //初始结息日
        sic.add("initendpreinstdate");
        sic.add("renewalexpiredate");
        sic.add("overduedate");
        sic.add("interesttype");
        sic.add("ratetype");
        sic.add("ratedeadline");
        sic.add("ratesign");
        sic.add("ratefloatpoint");
        sic.add("floorrate");
        sic.add("rateadjuststyle");
        sic.add("rateadjustdate");
        sic.add("rateadjustcycle");
        sic.add("creditlimit");
        sic.add("confirmstatus");
        sic.add("confirmer");
        sic.add("confirmtime");
        sic.add("datasource");
        sic.add("sourcebillid");
        sic.add("org");
        sic.add("creditorg");
        sic.add("registorg");
        sic.add("textdebtor");
        sic.add("productfactory");
        sic.add("isinit");//初始化判断
        sic.add("lendernature");
        sic.add("creditor");
        sic.add("creditortype");
        sic.add("textcreditor");
        sic.add("debtortype");
        sic.add("debtor");
        sic.add("loancontractbill");
        //结算中心状态
        sic.add("settlestatus");
        sic.add("drawway");
        //贷款类别
        sic.add("loantype");
        //参贷分销
        sic.add("underwriter_entry");
        sic.add("underwriter_entry.e_underwritertype");
        sic.add("underwriter_entry.e_isbookrunner");
        sic.add("underwriter_entry.e_underwriteratio");
        sic.add("underwriter_entry.e_underwriteamount");
        sic.add("underwriter_entry.e_underwriter");
        sic.add("issetpluspoint");
        sic.add("condition_entry_er");
        //期限  
        sic.add("isnofixedterm");
        sic.add("issofrrate");
        sic.add("iscallcompint");
        //计息方式
        sic.add("intcalmethod");
        //日历
        sic.add("workcalendar");
        //浮动利率调整日规则
        sic.add("rateresetadjustrule");
        sic.add("stageplan");
        sic.add("repaymentway");
        sic.add("workcalendar");
        sic.add("currency");
        sic.add("fixedRepayAmount");
        //起息日期
        sic.add("startintdate");
        sic.add("term");
        //还款计划
        sic.add("repayplan_entry");
        sic.add("repayplan_entry.exrepaymentdate");
        sic.add("repayplan_entry.exrepaymentdate");
        sic.add("repayplan_entry.exdrawamount");
        sic.add("repayplan_entry.erepayamount");
        sic.add("repayplan_entry.enotrepayamount");
        sic.add("repayplan_entry.repayaccount");
        sic.add("repayplan_entry.repaymentmodifier");
        sic.add("repayplan_entry.repaymentmodifytime");
        sic.add("repayplan_entry.repaystate");
        sic.add("repayplan_entry.seq");
        return sic;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        // The parameter must exist before the chain's first phase runs.
        this.setHandleParam();
        //处理期限  
        CfmBillCommonHelper.dealNoTermInfo(dataEntities);
        // The helper above works on the extended entities, but the chain takes plain
        // DynamicObjects, so each entity is unwrapped in order.
        DynamicObject[] loanBills = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        this.handlerChain.doBeforeProcess(loanBills);
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    	// Runs before the chain, so every handler sees the values that must be saved and the rate
    	// fields already cleared.
    	CfmBillCommonHelper.setNeedSaveFieldValue(dataEntities);
    	clearFieldValueOnSave(dataEntities);
    	this.setHandleParam();
    	this.handlerChain.doProcess(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The base beforeCommit runs before the handlers' own beforeCommit.
        super.beforeCommit(dataEntities);
        this.setHandleParam();
		this.handlerChain.doBeforeCommit(dataEntities);
    }

    /**
     * Clears rate-adjustment fields that do not apply. For FLOAT interest with a style other than
     * CYCLE, only the cycle fields are reset: for example, rateadjustcycle becomes 0 and
     * rateadjustcycletype and rateadjustdate become null, while referencerate and ratesign keep
     * their values. For any other interest type, including a missing one, every floating-rate
     * field is cleared and rateadjustcycle is set to 0.
     */
    private static void clearFieldValueOnSave(DynamicObject[] dataEntities) {
        for(DynamicObject dataEntity : dataEntities) {
            String intType = dataEntity.getString("interesttype");
            if(InterestTypeEnum.FLOAT.getValue().equals(intType)) {
                String adjuststyle = dataEntity.getString("rateadjuststyle");
                if(!RateAdjustStyleEnum.CYCLE.getValue().equals(adjuststyle)) {
                    dataEntity.set("rateadjustcycle", 0);
                    dataEntity.set("rateadjustcycletype", null);
                    dataEntity.set("rateadjustdate", null);
                }
            }else {
                dataEntity.set("rateadjuststyle", null);
                dataEntity.set("referencerate", null);
                dataEntity.set("rateadjustcycle", 0);
                dataEntity.set("rateadjustcycletype", null);
                dataEntity.set("rateadjustdate", null);
                dataEntity.set("ratesign", null);
                dataEntity.set("ratefloatpoint", null);
                // floorrate is cleared only when the bill's entity type has that property.
                if(dataEntity.containsProperty("floorrate"))
                    dataEntity.set("floorrate", null);
            }
        }
    }
}
