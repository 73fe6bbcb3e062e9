/*
 * Undoes the manual closing of loan contracts. For each contract it first cancels the credit-limit
 * return at one level: the contract's own limit, the syndicated branch limits, or the limit of the
 * linked loan application. It then reopens every downstream loan bill that was manually ended,
 * recomputing its draw status, and collects the bond-limit, credit-limit and guarantee-use
 * cancellations so they are sent in batches. Finally it resets the contract's end flag, status and
 * close-off date, and all contracts are saved together. A flag from the first step decides whether
 * non-bond loan bills must also cancel their own credit return.
 */
package kd.tmc.cfm.business.opservice.loancontractbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.helper.SuretyServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BondLimitHelper;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanContractBillActiveService extends AbstractTmcBizOppService {

    private static final String COMMA_CHAR = ",";
    private static final String PERIOD_CHAR = ".";

    /**
     * Fields read from the cfm_loan_apply record that is found by the contract's lender
     * application number; its amount is the value passed when cancelling that record's limit
     * return.
     */
    private static final String[] LOAN_APPLY_PROP = {"id", "billno", "amount", "creditlimit"};

    /**
     * Selector for bond loan bills, joined with commas. Besides the status and repayment fields,
     * it loads occupybondlimit and drawamount for the bond-limit change, and the investor entries'
     * credit-limit fields for the bond credit return.
     */
    private static final String[] LOAN_BOND_PROP = {"id", "drawtype", "repayamount", "notrepayamount", "calculaterateamount",
            "lastrepaydate", "lastpayinstdate", "ishandend", "creditlimit", "billno", "drawamount",
            "datasource", "occupybondlimit", "org", "bizdate", "expiredate",
            "currency", "closeoffdate", "cleardate", "banksyndicate_entry.e_bankcreditlimit",
            String.join(PERIOD_CHAR, "investor_entry", "e_creditlimit"),
            String.join(PERIOD_CHAR, "investor_entry", "e_creditamt"),
            String.join(PERIOD_CHAR, "investor_entry", "e_investamount")};

    /**
     * Selector for ordinary loan bills, joined with commas; it includes datasource, which sets the
     * entity name of a credit return, and the branch credit limit of each syndicate entry.
     */
    private static final String[] CFM_LOAN_PROP = {"id", "drawtype", "repayamount", "notrepayamount", "calculaterateamount"
            , "lastrepaydate", "lastpayinstdate", "ishandend", "datasource", "creditlimit", "closeoffdate", "cleardate", "billno",
            "banksyndicate_entry.e_bankcreditlimit"};

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("contractstatus");
        selectors.add("ishandend");
        selectors.add("creditlimit");
        selectors.add("lenderapplyno");
        selectors.add("loantype");
        selectors.add("closeoffdate");
        selectors.add("issyncdraw");
        selectors.add("banksyndicate_entry");
        selectors.add("banksyndicate_entry.e_creditlimit");
        selectors.add("banksyndicate_entry.e_creditamt");
        return selectors;
    }

    @Override
    public void process(DynamicObject[] contractBills) throws KDException {
        // Each contract is handled in full, including saving its downstream loan bills, before the
        // next one starts; the contracts themselves are saved only once, after the loop.
        for (DynamicObject contract : contractBills) {
            //反审核银企联额度
            boolean creditLimitFlag = false;
            // The order matters. A limit on the contract header takes precedence. Branch limits
            // are tried only for bank-syndicate loans that have no header limit. The loan
            // application's limit is the fallback.
            if (null != contract.get("creditlimit")) {
                cancelReturnCreditLimit(contract);
                creditLimitFlag = true;
            } else if (LoanTypeEnum.BANKSLOAN.getValue().equals(contract.get("loantype"))) {
                //银团贷款还需要反审核分行额度
                creditLimitFlag = cancelReturnBanksLoanCreditLimit(contract);
            } else {
                cancelLoanApplyCreditLimit(contract);
            }

            //取消手动结束，修改合同状态
            String contractStatus = LoanContractStatusEnum.EXECUTING.getValue();
            //反审核下游借款单有关信息
            DynamicObject[] downLoanBills = getDownLoadBills(contract);
            // For an empty array nothing is changed or saved, and only an empty guarantee list is
            // passed on.
            dealDownLoadBill(downLoanBills, creditLimitFlag);
            // For example, a contract that no bill references through sourcebillid goes back to
            // REGISTERED, while one with any such bill, ended or not, becomes EXECUTING.
            if (EmptyUtil.isEmpty(downLoanBills)) {
                contractStatus = LoanContractStatusEnum.REGISTERED.getValue();
            }
            contract.set("ishandend", false);
            contract.set("contractstatus", contractStatus);
            contract.set("closeoffdate", null);
            // The surety status follows the new contract status and is set before the contracts
            // are saved.
            SuretyServiceHelper.updateSuretyStatus(contract, contractStatus);
        }
        SaveServiceHelper.save(contractBills);
    }

    private boolean cancelReturnBanksLoanCreditLimit(DynamicObject contract) {
        DynamicObjectCollection bankEntries = contract.getDynamicObjectCollection("banksyndicate_entry");
        // Only syndicate entries that carry a branch credit limit take part; if there are none,
        // the method returns false.
        List<DynamicObject> entryCredList = bankEntries.stream()
                .filter(entry -> entry.getDynamicObject("e_creditlimit") != null)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(entryCredList)) {
            // Returning false leaves the credit return to the downstream loan bills.
            return false;
        }

        //同步提款时，授信使用单须已审核
        boolean isSynLoan = contract.getBoolean("issyncdraw");
        if (isSynLoan) {
            // The credit-use bill is looked up by the contract id and entity name. If it is
            // missing or not audited, the method returns false without cancelling anything.
            DynamicObject creditUseBill = CreditLimitHelper.getCreditUseBill(contract.getLong("id"), contract.getDataEntityType().getName());
            if (EmptyUtil.isEmpty(creditUseBill) || !BillStatusEnum.isAudit(creditUseBill.getString("billstatus"))) {
                return false;
            }
        }

        // The map is keyed by entry id, and each value is that entry's e_creditamt. For example,
        // two limited entries with amounts 300 and 200 give {id1=300, id2=200}.
        Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>(entryCredList.size());
        for (DynamicObject entryCred : entryCredList) {
            entryReturnAmtMap.put(entryCred.getLong("id"), entryCred.getBigDecimal("e_creditamt"));
        }

        // getReturnInfo sets a non-pre-occupied return dated today. The id, return bill id and
        // business bill id all end up as the contract's id.
        ReturnCreditLimitInfo returnInfo = getReturnInfo(contract);
        returnInfo.setId(contract.getLong("id"));
        returnInfo.setEntityName(contract.getDataEntityType().getName());
        returnInfo.setReturnBillId(contract.getLong("id"));
        returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
        CreditLimitServiceHelper.cancelReturnCreditLimit(returnInfo);
        return true;
    }

    //获取取消退还额度参数
    private ReturnCreditLimitInfo getReturnInfo(DynamicObject bill) {
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        param.setPreOccupy(false);
        param.setPreEntityName(bill.getDynamicObjectType().getName());
        // The primary key is cast to Long, so this assumes a long key.
        param.setBizBillId((Long) bill.getPkValue());
        param.setReturnTime(DateUtils.getCurrentDate());
        return param;
    }

    //反审核额度
    private void cancelLoanApplyCreditLimit(DynamicObject bill) {
        String lenderApplyNo = bill.getString("lenderapplyno");
        // A contract with no lender application number has no application limit to restore.
        if (EmptyUtil.isEmpty(lenderApplyNo)) {
            return;
        }
        DynamicObject loanApply = TmcDataServiceHelper.loadSingle("cfm_loan_apply", String.join(COMMA_CHAR, LOAN_APPLY_PROP),
                new QFilter[]{new QFilter("billno", "=", lenderApplyNo)});
        // Nothing happens when no application has that bill number or when the found application
        // has no credit limit.
        if (null != loanApply && null != loanApply.get("creditlimit")) {
            CreditLimitServiceHelper.cancelReturnCreditLimit(bill, loanApply, true, loanApply.getBigDecimal("amount"), bill.getLong("id"));
        }
    }

    //反审核下游借款单，creditLimitFlag 表示合同是否已处理授信额度
    private void dealDownLoadBill(DynamicObject[] downLoanBills, boolean creditLimitFlag) {
        //反审核银企联额度
        List<ReturnCreditLimitInfo> paramList = new ArrayList<>(downLoanBills.length);
        List<GuaranteeUseReturnBean> returnList = new ArrayList<>();
        for (DynamicObject downLoanBill : downLoanBills) {
            //1.放款状态修改
            if (downLoanBill.getBoolean("ishandend")) {
                //部分还款
                String loanStatus = DrawTypeEnum.PARTPAYMENT.getValue();
                BigDecimal repayAmount = downLoanBill.getBigDecimal("repayamount");
                //未还款
                BigDecimal notRepayAmount = downLoanBill.getBigDecimal("notrepayamount");
                Date lastRepayDate = downLoanBill.getDate("lastrepaydate");
                Date lastPayInstDate = downLoanBill.getDate("lastpayinstdate");
                boolean isPayLastInst = false;
                // isPayLastInst is true only when both dates exist and the last interest payment
                // is on or after the last repayment.
                if (EmptyUtil.isNoEmpty(lastRepayDate) && EmptyUtil.isNoEmpty(lastPayInstDate)) {
                    if (lastPayInstDate.compareTo(lastRepayDate) >= 0) {
                        isPayLastInst = true;
                    }
                }
                boolean isAllRepay = notRepayAmount.compareTo(BigDecimal.ZERO) == 0;
                // The first match wins. A repaid amount of 0 gives DRAWED. With repaid 100 and
                // outstanding 0, the status is ALLPAYMENT if interest was last paid before the
                // last repayment and CLOSEOUT otherwise. With outstanding above 0, the PARTPAYMENT
                // default stays.
                if (repayAmount.compareTo(BigDecimal.ZERO) == 0) {
                    //已放款
                    loanStatus = DrawTypeEnum.DRAWED.getValue();
                } else if (!isPayLastInst && isAllRepay) {
                    loanStatus = DrawTypeEnum.ALLPAYMENT.getValue();
                } else if (isPayLastInst && isAllRepay) {
                    loanStatus = DrawTypeEnum.CLOSEOUT.getValue();
                }

                //非债券借款单取占用了分行额度的银团分录
                List<DynamicObject> entryList = LoanBillHelper.isBond(downLoanBill) ? new ArrayList<>() :
                        (List<DynamicObject>) downLoanBill.getDynamicObjectCollection("banksyndicate_entry").stream()
                                .filter(entry -> EmptyUtil.isNoEmpty(entry.getDynamicObject("e_bankcreditlimit")))
                                .collect(Collectors.toList());
                // Bond bills always take the bond path, whatever the contract flag.
                if (LoanBillHelper.isBond(downLoanBill)) {
                    dealActiveBondLimit(downLoanBill, paramList);
                } else if (!creditLimitFlag && (null != downLoanBill.get("creditlimit") || EmptyUtil.isNoEmpty(entryList))) {
                    //合同未处理授信额度时，由借款单取消退还额度
                    paramList.add(getReturnCreditLimitInfo(downLoanBill));
                }

                //清空借款单部分数据
                downLoanBill.set("drawtype", loanStatus);
                downLoanBill.set("closeoffdate", null);
                // The clear date is kept only when nothing is outstanding.
                if (!isAllRepay) {
                    downLoanBill.set("cleardate", null);
                }
                downLoanBill.set("ishandend", false);
                returnList.add(LoanBillHelper.cancelReturnGuaranteeUseBuilder(downLoanBill));
            }
        }
        if (EmptyUtil.isNoEmpty(downLoanBills)) {
            // The reopened bills are saved before the batched credit-limit and guarantee-use
            // cancellations are sent.
            SaveServiceHelper.save(downLoanBills);
        }
        //批量反审核银企联额度
        if (!paramList.isEmpty()) {
            CreditLimitServiceHelper.batchCancelReturnCreditLimit(paramList);
        }
        GuaranteeUseHelper.cancelReturnGuaranteeUse(returnList);
    }

    //反审核额度参数
    private ReturnCreditLimitInfo getReturnCreditLimitInfo(DynamicObject bill) {
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        param.setId((Long) bill.getPkValue());
        // An unknown data source gives a null entity name, which is kept unless a credit-use bill
        // is found.
        param.setEntityName(getLoanEntityName(bill.getString("datasource")));
        // The credit-use bill is looked up with no entity name, and its sourcetype replaces the
        // name derived from the data source.
        DynamicObject creditUseBill = CreditLimitHelper.getCreditUseBill(bill.getLong("id"), null);
        if (EmptyUtil.isNoEmpty(creditUseBill)) {
            param.setEntityName(creditUseBill.getString("sourcetype"));
        }
        param.setPreOccupy(false);
        param.setReturnBillId(bill.getLong("id"));
        param.setBizBillId(bill.getLong("id"));
        return param;
    }

    //按数据来源获取借款单实体名
    private static String getLoanEntityName(String dataSource) {
        // The map is rebuilt on every call; a data source not in it yields null.
        Map<String, String> entityMap = new HashMap<>(8);
        entityMap.put(DataSourceEnum.CFM.getValue(), "cfm_loanbill");
        entityMap.put(DataSourceEnum.INVEST.getValue(), "cim_invest_loanbill");
        entityMap.put(DataSourceEnum.IFM.getValue(), "ifm_loanbill");
        entityMap.put(DataSourceEnum.BOND.getValue(), "cfm_loanbill_bond");
        return entityMap.get(dataSource);
    }

    //处理债券额度恢复等
    private void dealActiveBondLimit(DynamicObject bill, List<ReturnCreditLimitInfo> returnCreditLimitList) {
        //如果使用债券额度
        if (null != bill.get("occupybondlimit")) {
            //存在隔离，占用债券额度恢复的时候，体现对象和实际对象应当切换
            bill.getDynamicObjectType().setExtendName(bill.getDataEntityType().getName());
            // The bill's draw amount is passed as the amount for the change of the occupied bond
            // limit.
            BondLimitHelper.changeLimitOnSubmit(bill, bill.getDynamicObject("occupybondlimit").getPkValue(),
                    bill.getBigDecimal("drawamount"));
        }
        // The bond credit return is considered whether or not a bond limit was occupied.
        dealActiveBondCreditLimit(bill, returnCreditLimitList);
    }

    //反审核合同额度
    private void cancelReturnCreditLimit(DynamicObject bill) {
        CreditLimitServiceHelper.cancelReturnCreditLimit(bill, bill, false, bill.getLong("id"), true);
    }

    //手动结束 债券额度处理
    private void dealActiveBondCreditLimit(DynamicObject bill, List<ReturnCreditLimitInfo> returnCreditLimitList) {
        DynamicObjectCollection investEntries = bill.getDynamicObjectCollection("investor_entry");
        // Only investor entries with a credit limit count; with none, no credit return is queued
        // for the bond bill.
        long creditLimitEntries = investEntries.stream().filter(investEntry -> investEntry.getDynamicObject("e_creditlimit") != null).count();
        if (creditLimitEntries < 1) {
            return;
        }
        returnCreditLimitList.add(getReturnCreditLimitInfo(bill));
    }

    //获取下游借款单
    private DynamicObject[] getDownLoadBills(DynamicObject contractBill) {
        // Downstream bills are those whose sourcebillid equals the contract's primary key. A
        // cfm_loancontract_bo contract loads bond loan bills; every other entity loads
        // cfm_loanbill.
        QFilter qFilter = new QFilter("sourcebillid", "=", contractBill.getPkValue());
        if ("cfm_loancontract_bo".equals(contractBill.getDataEntityType().getName())) {
            return TmcDataServiceHelper.load("cfm_loanbill_bond", String.join(COMMA_CHAR, LOAN_BOND_PROP), qFilter.toArray());
        } else {
            return TmcDataServiceHelper.load("cfm_loanbill", String.join(COMMA_CHAR, CFM_LOAN_PROP), qFilter.toArray());
        }
    }
}
