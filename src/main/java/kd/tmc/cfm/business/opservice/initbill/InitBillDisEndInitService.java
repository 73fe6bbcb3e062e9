/*
 * Reverses the initialization of loan init bills and removes every bill that initialization
 * generated. Each init bill is first saved back to the initializing status and the saved bill
 * status. The loan contracts linked by initid are then found, and through them the loan bills,
 * repayment, interest, pre-interest and extension bills. These are deleted with the deleteinit
 * operation in dependency order: interest and pre-interest first, then repayments after their
 * returned credit and guarantee use are reversed, then loan bills after their occupied credit and
 * bond limits are released, then extensions, and last the contracts after their credit use is
 * reversed. Entity names for the whole batch come from the first bill's type and data source, and
 * syndicated loan rows are finally refilled with bank rows and saved.
 */
package kd.tmc.cfm.business.opservice.initbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.InitStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BondLimitHelper;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 撤销已初始化单据
 */
public class InitBillDisEndInitService extends AbstractTmcBizOppService{
    private static Log logger = LogFactory.getLog(InitBillDisEndInitService.class);
    /**
     * Fields loaded for the loan bills found under the contracts; creditlimit is read by
     * cancelCreditLimit when each loan bill's occupied credit is released.
     */
    private static final String[] DRAW_PROPS = new String[]{"id","creditlimit","billno","repayplan_entry.id","interest_entry.id","interest_entry.interest_subentry.id","e_creditlimit"};
    private static final String[] LOAN_PROPS = new String[]{"billno","id"};
    private static final String[] PAY_INIT_PROPS = new String[]{"id","billno","entrys.id"};
    private static final String[] EXPEND_PROPS = new String[]{"id","billno","loanbilllist.id"};
    /**
     * Repayment fields read by cancelReturnCreditLimit: the loans entry with its e_loanbill link,
     * and loantype, which picks the bond or non-bond path.
     */
    private static final String[] REPAY_PROPS = new String[]{"loans","loantype","loans.e_loanbill","billno","datasource"};
    /**
     * Loan bill fields loaded per repayment row in cancelReturnCreditLimit for non-bond loans;
     * loancontractbill is needed by queryLoanContractBill when the loan bill has no credit limit
     * of its own.
     */
    private static final String LoanFields = "id,loancontractbill,creditlimit,billno,currency";
    /**
     * Bond loan bill fields loaded for the same purpose, so the investor entries' credit limits
     * can be tested.
     */
    private static final String bondFields = "id,investor_entry.e_creditlimit";

    /**
     * Adds the init bill fields read later: loantype, the loan entry with its bank rows and the
     * syndicate entry for resetBankLoans, currency for the share amount calculation, and
     * datasource for getEntityMap.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("loanentry");
        sic.add("gmsubentry");
        sic.add("gmsubentry.gcreditguarantee");
        sic.add("loanentry.repayamount");
        sic.add("loanentry.drawamount");
        sic.add("loanentry.loanbillno");
        sic.add("loanentry.occupybondlimit");
        sic.add("loantype");
        sic.add("drawamount");

        sic.add("bankrole");
        sic.add("bank");
        sic.add("bankroleentry");
        sic.add("shareamount");
        sic.add("banksyndicate_entry");
        sic.add("e_bankrole");
        sic.add("e_bank");
        sic.add("e_shareamount");
        sic.add("currency");
        sic.add("datasource");
        return sic;
    }


    public void process(DynamicObject[] dataEntities) throws KDException {

        // Collects the init bill ids, because the contracts generated from them carry these ids in
        // initid.
        List<Long> initPkList = new ArrayList<>(dataEntities.length);
        for (DynamicObject initBill : dataEntities) {
            initPkList.add((Long) initBill.getPkValue());//初始化单id
            //初始化单据状态更改为init状态
            initBill.set("initstatus", InitStatusEnum.INITING.getValue());
            initBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        // The status change is saved before anything is queried, so it persists even when no
        // generated contract is found and the method returns early.
        SaveServiceHelper.save(dataEntities);//保存初始化状态和单据状态

        DynamicObjectCollection contractBills = QueryServiceHelper.query("cfm_loancontractbill", String.join(",", LOAN_PROPS), new QFilter[]{new QFilter("initid", "in", initPkList)});
        if (EmptyUtil.isEmpty(contractBills)){
            return;//没有初始化生成的放款合同单，则不再处理
        }
        List<Long> contractPkList = new ArrayList<>(contractBills.size());//初始化放款合同单id集合
        for (DynamicObject contractBill : contractBills) {contractPkList.add(contractBill.getLong("id"));}//初始化放款合同单id集合

        //根据初始化放款合同单id取放款单数据
        //根据数据源分别查出放款单
        String loanBillEntity = "cfm_loanbill";
        // The loan bill entity follows the first init bill's entity: bond init bills use the bond
        // loan bill, ifm init bills use the ifm loan bill, and anything else uses cfm_loanbill;
        // the whole batch is read from that one entity.
        if (EmptyUtil.isNoEmpty(dataEntities) && "cfm_initbill_bond".equals(dataEntities[0].getDataEntityType().getName()))
            loanBillEntity = "cfm_loanbill_bond";
        else if("ifm_initbill".equals(dataEntities[0].getDataEntityType().getName()))
            loanBillEntity = "ifm_loanbill";
        // Loan bills are tied to contracts through sourcebillid, so every loan bill whose source
        // is one of the generated contracts is loaded.
        DynamicObject[] loanBills = TmcDataServiceHelper.load(loanBillEntity, String.join(",", DRAW_PROPS), new QFilter[]{new QFilter("sourcebillid", "in", contractPkList)});//放款单
        // These three stay null when no loan bill is found, and each later block checks them
        // before use.
        DynamicObjectCollection interestBills = null;//计息单
        DynamicObjectCollection preInterestBills = null;//预提计息
        DynamicObject[] repaymentBills = null;//还款单
        if (!EmptyUtil.isEmpty(loanBills)){
            List<Long> loanPkList = new ArrayList<>(loanBills.length);
            for (DynamicObject loanBill : loanBills) {
                loanPkList.add((Long) loanBill.getPkValue());
            }
            //根据数据源分别查出还款单
            String repayEntity = "cfm_repaymentbill";
            if (EmptyUtil.isNoEmpty(dataEntities) && "ifm_initbill".equals(dataEntities[0].getDataEntityType().getName()))
                repayEntity = "ifm_repaymentbill";
            // Repayment bills are found through their loan rows, which point to any of the loan
            // bills; ifm init bills read ifm_repaymentbill instead.
            repaymentBills = TmcDataServiceHelper.load(repayEntity, String.join(",", REPAY_PROPS), new QFilter[]{new QFilter("loans.e_loanbill", "in", loanPkList)});
            // Interest and pre-interest bills are linked to loan bills through sourcebillid; only
            // ids and bill numbers are queried, since these bills are only deleted.
            interestBills = QueryServiceHelper.query("cfm_interestbill", String.join(",", PAY_INIT_PROPS), new QFilter[]{new QFilter("sourcebillid", "in", loanPkList)});
            preInterestBills = QueryServiceHelper.query("cfm_preinterestbill", String.join(",", PAY_INIT_PROPS), new QFilter[]{new QFilter("sourcebillid", "in", loanPkList)});
        }
        // Extension bills hang directly off the contracts, so they are looked up even when no loan
        // bill exists.
        DynamicObjectCollection extendBills = QueryServiceHelper.query("cfm_contractextendbill", "id", new QFilter[]{new QFilter("sourcebillid", "in", contractPkList)});//合同展期单

        // The target entities for deleteinit come from the first init bill's data source; for
        // example, an ifm data source maps interest to ifm_interestbill.
        Map<String, String> entityMap = getEntityMap(dataEntities[0]);

        OperateOption create = OperateOption.create();
        // Marks the deleteinit operations as run by initialization reversal; the same option
        // object is passed to each delete below except the repayment delete.
        create.setVariableValue("byInit", "true");
        
        //先删除计息、还款
        if (!EmptyUtil.isEmpty(interestBills)) {
            // A set keeps each interest bill id once for the delete.
            Set<Long> interestPks = new HashSet<>(interestBills.size());
            for (DynamicObject interestBill : interestBills) {
                interestPks.add(interestBill.getLong("id"));
            }
            // For ifm init bills, batch interest bills whose entries reference these interest
            // bills are deleted before the interest bills themselves.
            if ("ifm_initbill".equals(dataEntities[0].getDynamicObjectType().getName())) {
                //应付计息--应付批量计息生成的计息单
                QFilter filter = new QFilter("entry.intbillid", "in", interestPks);
                DynamicObject[] batchIntBills = TmcDataServiceHelper.load("ifm_intbill_batch_loan", "id", filter.toArray());
                TmcOperateServiceHelper.execOperate("deleteinit", "ifm_intbill_batch_loan", batchIntBills, create);//初始化删除
            }
            TmcOperateServiceHelper.execOperate("deleteinit", entityMap.get("interest"), interestPks.toArray(), create);
        }
        if(EmptyUtil.isNoEmpty(preInterestBills)){
            // Pre-interest bills need no other handling, so their ids go straight to deleteinit.
            Object[] ids = preInterestBills.stream().map(v -> v.get("id")).toArray();
            TmcOperateServiceHelper.execOperate("deleteinit", entityMap.get("preInterest"), ids, create);
        }
        
        if (!EmptyUtil.isEmpty(repaymentBills)) {
            // Credit returned by each repayment is reversed while the repayment and its loan bills
            // still exist, because cancelReturnCreditLimit reloads those loan bills.
            for(DynamicObject repaymentBill : repaymentBills){//授信用途-还款 释放授信额度
                this.cancelReturnCreditLimit(repaymentBill);
            }
            Set<Long> repaymentPks = new HashSet<>(repaymentBills.length);
            for (DynamicObject repaymentBill : repaymentBills) {
                Long repayId = (Long) repaymentBill.getPkValue();
                repaymentPks.add(repayId);
            }

            // Guarantee use returned by the repayments is also reversed before the repayments are
            // deleted.
            RepaymentbillHelper.cancelReturnGuaranteeUse(repaymentBills);
            logger.info("---delete repaymentDelBills--------------" + repaymentBills.length);
            // Repayments are removed before loan bills, since they reference the loan bills
            // through their loans entry.
            TmcOperateServiceHelper.execOperate("deleteinit", entityMap.get("repayment"), repaymentPks.toArray(),OperateOption.create());//还款单删除
        }
        
        if (!EmptyUtil.isEmpty(loanBills)) {
            // Each loan bill's occupied credit is released before the bill is deleted.
            for(DynamicObject loanBill : loanBills){//释放放款单占用的授信额度
                this.cancelCreditLimit(loanBill);
            }
            Set<Long> loanPks = new HashSet<>(loanBills.length);
            for (DynamicObject loanBill : loanBills) {
                loanPks.add((Long) loanBill.getPkValue());
            }

            // For bond init bills, the loan bills are reloaded with the full bond loan bill type,
            // so the bond limit change for reversing initialization reads all fields, not only
            // DRAW_PROPS.
            if ("cfm_initbill_bond".equals(dataEntities[0].getDynamicObjectType().getName())){
                DynamicObject[] loanDelBills = TmcDataServiceHelper.load(loanPks.toArray(), EntityMetadataCache.getDataEntityType("cfm_loanbill_bond"));
                for (DynamicObject loanDelBill : loanDelBills) {
                    BondLimitHelper.changeLimitOnInitBillBondReverseInit(loanDelBill);
                }
            }
            logger.info("---delete loanDelBills--------------" + loanPks.size());
            TmcOperateServiceHelper.execOperate("deleteinit", entityMap.get("loanBill"), loanPks.toArray(), create);//初始化删除
        }
        
        if (!EmptyUtil.isEmpty(extendBills)) {
            Set<Long> extendPks = new HashSet<>(extendBills.size());
            for (DynamicObject extendBill : extendBills) {
                extendPks.add(extendBill.getLong("id"));
            }
            logger.info("---delete extendDelBills--------------" + extendPks.size());
            TmcOperateServiceHelper.execOperate("deleteinit", "cfm_contractextendbill", extendPks.toArray(), create);//初始化删除
        }

        //还原授信额度
        DynamicObject[] contractDelBills = TmcDataServiceHelper.load(contractPkList.toArray(), EntityMetadataCache.getDataEntityType("cfm_loancontractbill"));
        // Each contract's credit business use is reversed before the contract is deleted;
        // contracts go last because all the other bills point to them.
        for (DynamicObject contractDelBill : contractDelBills) {
            CreditLimitHelper.creditBizUnAudit(contractDelBill);
        }
        logger.info("---delete contractDelBills--------------" + contractDelBills.length);
        TmcOperateServiceHelper.execOperate("deleteinit", "cfm_loancontractbill", contractPkList.toArray(), create);//初始化删除
        
        //重置数据
        this.resetBankLoans(dataEntities);
    }
    
    /**
     * Restores bank rows on syndicated loan init bills after the generated bills are gone, then
     * saves all init bills again.
     */
    private void resetBankLoans(DynamicObject[] dataEntities){
        for(DynamicObject initBill : dataEntities){
            String loanType = initBill.getString("loantype");
            // Only syndicated loan types are changed; other init bills are saved unchanged.
            if(LoanTypeEnum.isBanksLoan(loanType)){
                DynamicObjectCollection contractBankLoans = initBill.getDynamicObjectCollection("banksyndicate_entry");
                DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
                DynamicObject currency = initBill.getDynamicObject("currency");
                for(DynamicObject loanRow : loanEntry){
                    DynamicObjectCollection bankLoanEntry = loanRow.getDynamicObjectCollection("bankroleentry");
                    // Loan rows that already have bank entries are left as they are, and only
                    // empty ones are rebuilt.
                    if(EmptyUtil.isNoEmpty(bankLoanEntry)){
                        continue;
                    }
                    // One bank row is added per syndicate entry, copying its bank role and bank;
                    // for example, three syndicate banks give three rows.
                    for(DynamicObject bankLoan : contractBankLoans){
                        DynamicObject addNew = bankLoanEntry.addNew();
                        addNew.set("bankrole", bankLoan.getString("e_bankrole"));
                        addNew.set("bank", bankLoan.get("e_bank"));
                    }
                    // The new rows' amounts are then computed from the loan row, the syndicate
                    // entries and the bill currency.
                    InitBillHelper.calcSubBankLoanAmt(loanRow, contractBankLoans, currency);
                }
            }
        }
        SaveServiceHelper.save(dataEntities);
    }

    //回退授信额度
    private void cancelReturnCreditLimit(DynamicObject repay) {
        // Reverses the credit returned by one repayment, working once for each loan row it holds.
        DynamicObjectCollection loanEntrys = repay.getDynamicObjectCollection("loans");
        boolean isBond = LoanTypeEnum.isBond(repay.getString("loantype"));//是否为债券放款
        for (DynamicObject loanEntry : loanEntrys) {
            Long loanBillId = loanEntry.getDynamicObject("e_loanbill").getLong("id");
            // The loan bill entity follows the repayment: ifm repayments use ifm_loanbill,
            // otherwise bond loans use cfm_loanbill_bond and the rest use cfm_loanbill.
            String entityName = isBond?"cfm_loanbill_bond":"cfm_loanbill";
            if(repay.getDynamicObjectType().getName().equals("ifm_repaymentbill")) {
                entityName = "ifm_loanbill";
            }
            // Each loan bill is loaded on its own, with only the fields its branch needs.
            DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillId, entityName, isBond ? bondFields : LoanFields);
            // A bond loan counts as credit-backed if any investor entry has a credit limit, and in
            // that case the batch reversal runs for the whole repayment.
            if (isBond) {
                //当前放款是否含有授信并且释放授信
                if (CreditLimitHelper.isEntryCredit(loanBill, "investor_entry", "e_creditlimit")) {
                    RepayServiceHelper.batchCancelReturnCreditLimit(repay);
                }
            }else {
                // A loan bill with its own credit limit has the returned credit reversed directly,
                // with the repayment id as the business id.
                if(EmptyUtil.isNoEmpty(loanBill.get("creditlimit"))){
                    CreditLimitServiceHelper.cancelReturnCreditLimit(repay,loanBill,false,null, repay.getLong("id"));
                }else{//银团
                    // Without its own limit, the loan is treated as syndicated, and the contract's
                    // syndicate entries decide whether the batch reversal runs.
                    DynamicObject loanContractBill = queryLoanContractBill(loanBill);
                    if (CreditLimitHelper.isEntryCredit(loanContractBill, "banksyndicate_entry", "e_creditlimit")){
                        RepayServiceHelper.batchCancelReturnCreditLimit(repay);
                    }
                }
            }
        }
    }

    /**
     * Loads the contract referenced by the loan bill's loancontractbill, with only the syndicate
     * share amount and credit limit fields, and returns the first match.
     */
    private DynamicObject queryLoanContractBill(DynamicObject loanBill) {
        String[] loanContractBill = {"e_shareamount","e_creditlimit"};
        DynamicObject[] loanConArr = TmcDataServiceHelper.load("cfm_loancontractbill", String.join(",", loanContractBill),
                new QFilter[]{new QFilter("id", "=", loanBill.getDynamicObject("loancontractbill").getPkValue())});
        return loanConArr[0];
    }

    //放款单回退授信额度
    private void cancelCreditLimit(DynamicObject loanBill){
        // A loan bill with a header credit limit has that occupation released.
        if(EmptyUtil.isNoEmpty(loanBill.getDynamicObject("creditlimit"))){
            CreditLimitServiceHelper.cancelCreditLimit(loanBill, null,false);
        }
        // Bond loan bills may carry credit limits per investor entry, and the release runs when at
        // least one entry has one.
        if("cfm_loanbill_bond".equals(loanBill.getDynamicObjectType().getName()))//债券放款单多条授信
        {
            DynamicObjectCollection investEntrys = loanBill.getDynamicObjectCollection("investor_entry");
            // For example, three investor rows with one limit give a count of 1, which triggers
            // the release.
            long investLimit = investEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_creditlimit"))).count();
            if (investLimit > 0) {
                CreditLimitServiceHelper.cancelCreditLimit(loanBill, null,false);//解占后回退授信额度
            }
        }
    }


    /**
     * Maps the roles loanBill, interest, preInterest and repayment to entity names by data source:
     * ifm and invest each have their own set, bond swaps only the loan bill entity, and any other
     * value falls back to the cfm entities.
     */
    private Map<String,String> getEntityMap(DynamicObject initBill){
        Map<String,String> entityMap = new HashMap<>();
        String dataSource = initBill.getString("datasource");
        if(DataSourceEnum.isIfm(dataSource)){
            entityMap.put("loanBill", "ifm_loanbill");
            entityMap.put("interest", "ifm_interestbill");
            entityMap.put("preInterest", "ifm_preinterestbill");
            entityMap.put("repayment", "ifm_repaymentbill");
        }else if(DataSourceEnum.isInvest(dataSource)){
            entityMap.put("loanBill", "cim_invest_loanbill");
            entityMap.put("interest", "cim_invest_interestbill");
            entityMap.put("preInterest", "cim_preinterestbill");
            entityMap.put("repayment", "cim_invest_repaybill");

        }else if(DataSourceEnum.isBond(dataSource)){
            entityMap.put("loanBill", "cfm_loanbill_bond");
            entityMap.put("interest", "cfm_interestbill");
            entityMap.put("preInterest", "cfm_preinterestbill");
            entityMap.put("repayment", "cfm_repaymentbill");
        }else{
            entityMap.put("loanBill", "cfm_loanbill");
            entityMap.put("interest", "cfm_interestbill");
            entityMap.put("preInterest", "cfm_preinterestbill");
            entityMap.put("repayment", "cfm_repaymentbill");
        }
        return entityMap;
    }
}
