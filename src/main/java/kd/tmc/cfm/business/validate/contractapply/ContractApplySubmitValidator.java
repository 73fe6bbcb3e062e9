/*
 * Checks loan contract change applications on submit by passing them through a chain of steps in
 * validate. The steps are: basic amount checks, no unfinished draw or repayment bills on the
 * contract, credit limit use, per-bank syndicate shares against amounts already drawn, and whether
 * the draw plan allows an amount change. Each step takes the entities that passed the step before,
 * adds one error message to each entity that fails, and returns the rest, so an entity collects at
 * most one error. Each querying step fetches the rows for all remaining contracts in one batch and
 * groups them by contract id before it loops.
 */
package kd.tmc.cfm.business.validate.contractapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ContractApplySubmitValidator extends AbstractTmcBizOppValidator {
    /**
     * Only used to record the message from a failed credit limit check; the user sees a fixed
     * message instead.
     */
    private static final Log LOG = LogFactory.getLog(ContractApplySubmitValidator.class);

    @Override
    public List<String> getSelector(){
        // Adds the change entity fields that the validation steps read, on top of the parent's
        // list: the contract reference, amount, loan type, creditor fields and the syndicate entry
        // with its share and bank.
        List<String> selector = super.getSelector();
        // 合同单
        selector.add("loancontractbill");
        selector.add("loantype");
        selector.add("contractbillno");
        selector.add("amount");
        selector.add("creditortype");
        selector.add("creditor");
        selector.add("gcreditortype");
        selector.add("gcreditor");
        selector.add("banksyndicate_entry");
        // 银团分录对应字段
        selector.add("e_shareamount");
        selector.add("e_bank");
        return selector;
    }

    /**
     * Each step reassigns dataEntityList, so an entity rejected by one step never reaches a later
     * one. The cheap in-memory checks run first, and the database queries run only for entities
     * still passing. Results reach the user only through addErrorMessage.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException{
        List<ExtendedDataEntity> dataEntityList = validateSomeSimpleScene(dataEntity);
        // 校验是否存在在途放款单
        dataEntityList = validateExistDoingLoanBills(dataEntityList);
        // 校验是否存在在途还款单
        dataEntityList = validateExistDoingRepayBills(dataEntityList);
        // 校验授信
        dataEntityList = validatePreUseCredit(dataEntityList);
        // 校验银团数据
        dataEntityList = validateSlSceneEntryAmt(dataEntityList);
        // 校验放款计划能否修改
        dataEntityList = validateDrawPlanEntry(dataEntityList);
    }

    /**
     * Blocks an amount change when the contract still has draw plan entries whose e_drawstate is
     * "0". Changes that keep the contract amount pass without any query.
     */
    private List<ExtendedDataEntity> validateDrawPlanEntry(List<ExtendedDataEntity> dataEntityList) {
        if(EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        // 金额未发生变化，不校验
        List<ExtendedDataEntity> amtNotChgedList = dataEntityList.stream().filter(r -> r.getDataEntity().getBigDecimal("amount")
                .compareTo(r.getDataEntity().getDynamicObject("loancontractbill").getBigDecimal("amount")) == 0).collect(Collectors.toList());
        // Unchanged-amount entities pass directly; changed ones are added below only if their
        // contract has no such plan entry.
        List<ExtendedDataEntity> resultList = new ArrayList<>(amtNotChgedList);

        List<ExtendedDataEntity> amtChgedList = dataEntityList.stream().filter(r -> r.getDataEntity().getBigDecimal("amount")
                .compareTo(r.getDataEntity().getDynamicObject("loancontractbill").getBigDecimal("amount")) != 0).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(amtChgedList)) {
            return resultList;
        }
        List<Long> contractIdList = amtChgedList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(r -> r.getDynamicObject("loancontractbill")).map(r -> r.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", contractIdList);
        qFilter.and(new QFilter("drawdownplan_entry.e_drawstate", "=", "0"));
        // Because the filter is on an entry field, the query returns one row per matching plan
        // entry, each carrying the contract id and the entry id in drawdownplan_entry.
        DynamicObjectCollection drawPlanCols = QueryServiceHelper.query("cfm_loancontractbill","id,drawdownplan_entry,drawdownplan_entry.e_plandrawdate,drawdownplan_entry.e_plandrawamt",
                new QFilter[]{qFilter});

        // Groups entry ids by contract; for example, a contract with two matching plan rows maps
        // to a list of two ids. Contracts with none are absent, so get returns null for them.
        Map<Long, List<Long>> contractId2EntryMap = drawPlanCols.stream().collect(
                Collectors.groupingBy(r -> r.getLong("id"), Collectors.mapping(r -> r.getLong("drawdownplan_entry"), Collectors.toList())));
        for (ExtendedDataEntity extData : amtChgedList) {
            DynamicObject chgApply = extData.getDataEntity();
            List<Long> entryIdList = contractId2EntryMap.get(chgApply.getLong("loancontractbill.id"));
            // The first id is checked as well, so a grouped list that holds only an empty id does
            // not count as a plan entry.
            if (EmptyUtil.isNoEmpty(entryIdList) && EmptyUtil.isNoEmpty(entryIdList.get(0))) {
                String loanType = chgApply.getString("loantype");
                String msg = ResManager.loadKDString("合同放款计划不为空，不允许修改放款金额。","ContractApplySubmitValidator_6", "tmc-cfm-business");
                // Entrust and bank loans get the wording about draw plans and borrowed amounts;
                // every other loan type keeps the default message.
                if (LoanTypeEnum.isEntrustLoan(loanType) || LoanTypeEnum.isBankLoan(loanType)) {
                    msg = ResManager.loadKDString("合同提款计划不为空，不允许修改借款金额。","ContractApplySubmitValidator_7", "tmc-cfm-business");
                }
                addErrorMessage(extData, msg);
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

    /** 校验一些简单的场景 */
    private List<ExtendedDataEntity> validateSomeSimpleScene(ExtendedDataEntity[] dataEntity){
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        if(EmptyUtil.isEmpty(dataEntity)){
            return dataEntityList;
        }
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject chgApply = extData.getDataEntity();
            // 变更后的金额
            BigDecimal newAmt = chgApply.getBigDecimal("amount");
            DynamicObject contractBill = chgApply.getDynamicObject("loancontractbill");
            // An amount equal to the drawn amount passes; for example, 500 drawn allows a new
            // amount of 500 but not 499.
            BigDecimal drawAmt = contractBill.getBigDecimal("drawamount");
            // 如果金额小于已提款金额，则不允许提交
            if(newAmt.compareTo(drawAmt) < 0) {
                addErrorMessage(extData, ResManager.loadKDString("借款金额应大于已提款金额。","ContractApplySubmitValidator_3", "tmc-cfm-business"));
            }
            // 银团贷款，变更后的金额不等于银团分录的金额，则不允许提交
            else if(LoanTypeEnum.isBanksLoan(contractBill.getString("loantype"))) {
                // The syndicated branch is chosen by the loan type of the referenced contract, not
                // by the change entity's own loantype.
                DynamicObjectCollection slEntry = chgApply.getDynamicObjectCollection("banksyndicate_entry");
                // Sums e_shareamount over all syndicate rows, starting from zero. For example,
                // amount 1000 with shares 600 and 300 gives 900 and fails. An empty entry sums to
                // zero and passes only for an amount of 0.
                BigDecimal totalAmt = slEntry.stream().map(r -> r.getBigDecimal("e_shareamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                if (newAmt.compareTo(totalAmt) != 0) {
                    addErrorMessage(extData, ResManager.loadKDString("银团份额总金额不等于合同金额。","ContractApplySubmitValidator_4", "tmc-cfm-business"));
                }
                else {
                    // compareTo ignores scale, so 1000 and 1000.00 count as equal here.
                    dataEntityList.add(extData);
                }
            }
            else {
                dataEntityList.add(extData);
            }
        }
        return dataEntityList;
    }

    /** 校验银团分录的份额金额是否大于已提款的金额 */
    private List<ExtendedDataEntity> validateSlSceneEntryAmt(List<ExtendedDataEntity> dataEntityList) {
        if(EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        // 银团
        List<ExtendedDataEntity> slList = dataEntityList.stream()
                .filter(r -> LoanTypeEnum.isBanksLoan(r.getDataEntity().getString("loantype"))).collect(Collectors.toList());
        // 非银团
        List<ExtendedDataEntity> noSlList = dataEntityList.stream()
                .filter(r -> !LoanTypeEnum.isBanksLoan(r.getDataEntity().getString("loantype"))).collect(Collectors.toList());

        // Non-syndicated entities pass this step unchecked. Syndicated ones, judged by the change
        // entity's own loantype, are checked against draw bills that are both audited and
        // confirmed.
        List<ExtendedDataEntity> resultList = new ArrayList<>(noSlList);
        if(EmptyUtil.isEmpty(slList)) {
            return resultList;
        }

        List<Long> contractIdList = slList.stream().map(r -> r.getDataEntity())
                .map(r -> r.getDynamicObject("loancontractbill")).map(r -> r.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("loancontractbill", "in", contractIdList);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()));
        // Each result row is one syndicate row of a draw bill, aliased as bankid and rowdrawamt,
        // so a single draw bill yields several rows.
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill","loancontractbill,banksyndicate_entry.e_bank as bankid,banksyndicate_entry.e_shareamount as rowdrawamt",
                new QFilter[]{qFilter});
        // Groups the rows by contract so that each change only sees the draw bills of its own
        // contract.
        Map<Long, List<DynamicObject>> contractMap = loanBills.stream().collect(Collectors.groupingBy(r -> r.getLong("loancontractbill")));

        for (ExtendedDataEntity extData : slList) {
            DynamicObject chgApply = extData.getDataEntity();
            long contractId = chgApply.getLong("loancontractbill.id");
            List<DynamicObject> loanBillList = contractMap.get(contractId);
            // A contract with no audited, confirmed draw bill has nothing drawn per bank and
            // passes.
            if(EmptyUtil.isEmpty(loanBillList)) {
                resultList.add(extData);
                continue;
            }

            // 以银行id为条件，汇总每一个银行的份额金额
            Map<Long, BigDecimal> bankid2AmtMap = loanBillList.stream().collect(Collectors.groupingBy(r -> r.getLong("bankid"),
                    Collectors.mapping(r -> r.getBigDecimal("rowdrawamt"), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
            // 变更单中的份额信息 对比  已提款单的份额信息，如果变更时的金额小于提款的金额，则校验不通过
            DynamicObjectCollection slEntry = chgApply.getDynamicObjectCollection("banksyndicate_entry");
            // The per-bank total sums over all draw bills of the contract. For example, rows of
            // 200 and 150 for one bank give 350, so a new share of 300 for that bank fails while
            // 350 passes. A bank with nothing drawn gets null and is not compared.
            boolean isPass = true;
            for (DynamicObject row : slEntry) {
                BigDecimal newRowAmt = row.getBigDecimal("e_shareamount");
                BigDecimal allRowDrawAmt = bankid2AmtMap.get(row.getLong("e_bank.id"));
                if(EmptyUtil.isNoEmpty(allRowDrawAmt) && newRowAmt.compareTo(allRowDrawAmt) < 0) {
                    isPass = false;
                    // One bank whose share falls short is enough to reject the change; the
                    // remaining rows are skipped.
                    break;
                }
            }
            if(!isPass) {
                addErrorMessage(extData, ResManager.loadKDString("银团分录中每一行的份额金额应大于已提款金额，请检查。","ContractApplySubmitValidator_5", "tmc-cfm-business"));
            }
            else {
                resultList.add(extData);
            }
        }
        return resultList;
    }

    /** 校验授信占用 */
    private List<ExtendedDataEntity> validatePreUseCredit(List<ExtendedDataEntity> dataEntityList) {
        if(EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        // The type name of the first entity decides both the skip below and the contract entity
        // for every entity in the batch.
        String currentEntity = dataEntityList.get(0).getDataEntity().getDynamicObjectType().getName();
        // Applications of type fl_contract_apply skip the credit check and all pass.
        if("fl_contract_apply".equals(currentEntity)) {
            return dataEntityList;
        }
        // Only changes whose contract references a credit limit are checked; the rest pass
        // directly.
        List<ExtendedDataEntity> hasCreditList = dataEntityList.stream().filter(r -> EmptyUtil.isNoEmpty(r.getDataEntity()
                .getDynamicObject("loancontractbill").getDynamicObject("creditlimit"))).collect(Collectors.toList());
        List<ExtendedDataEntity> noCreditList = dataEntityList.stream().filter(r -> EmptyUtil.isEmpty(r.getDataEntity()
                .getDynamicObject("loancontractbill").getDynamicObject("creditlimit"))).collect(Collectors.toList());

        List<ExtendedDataEntity> resultList = new ArrayList<>(noCreditList);
        if(EmptyUtil.isEmpty(hasCreditList)) {
            return resultList;
        }
        // The contract entity name, derived from the prefix of the change entity's type, is used
        // both to load contracts and as the credit source type.
        String contractEntity = getContractEntity(currentEntity);
        // 查询出合同信息
        Set<Long> contractIdSet = hasCreditList.stream().map(r -> r.getDataEntity()).map(r -> r.getLong("loancontractbill.id")).collect(Collectors.toSet());
        // Collecting ids into a set removes duplicates when several changes target one contract;
        // only id and creditlimit are loaded.
        DynamicObject[] contractBills = TmcDataServiceHelper.load(contractEntity, "id,creditlimit",
                new QFilter[]{new QFilter("id", "in", contractIdSet)});
        Map<Long, DynamicObject> id2DynMap = Arrays.stream(contractBills).collect(Collectors.toMap(r -> r.getLong("id"), r -> r));

        for (ExtendedDataEntity extData : hasCreditList) {
            DynamicObject chgApply = extData.getDataEntity();
            DynamicObject contractBill = chgApply.getDynamicObject("loancontractbill");
            long contractId = contractBill.getLong("id");
            // 校验占用授信
            CreditLimitUseBean bean = new CreditLimitUseBean();
            // The contract serves as both the source bill and the key of the credit use. The
            // amount checked is the new amount from the application, not the contract's current
            // amount.
            bean.setSourceBillId(contractId);
            bean.setSourceType(contractEntity);
            bean.setPkId(contractId);
            bean.setOrgId(contractBill.getLong("org.id"));
            bean.setCurrencyId(contractBill.getDynamicObject("currency").getLong("id"));
            bean.setCreditLimitId(contractBill.getLong("creditlimit.id"));
            bean.setBizAmt(chgApply.getBigDecimal("amount"));

            // 授信类型取合同中的数据，而不是变更单中的数据
            DynamicObject dbcontract = id2DynMap.get(contractId);
            Optional<DynamicObject> creditTypeOp = Optional.ofNullable(dbcontract).map(r -> r.getDynamicObject("creditlimit"))
                    .map(r -> r.getDynamicObject("credittype"));
            // If the stored contract is missing, or has no credit limit or credit type, the bean
            // is sent without a credit type id.
            if(creditTypeOp.isPresent()) {
                bean.setCreditTypeId(creditTypeOp.get().getLong("id"));
            }

            // Asks the credit service whether the limit can cover the new amount. On failure, the
            // service message only goes to the log.
            CreditLimitF7ResBean result = CreditLimitServiceHelper.validataCreditLimitAmt(bean);
            if(!result.getSuccess()) {
                LOG.info(result.getMsg());
                addErrorMessage(extData, ResManager.loadKDString("授信占用失败，请检查可用额度后重新提交。","ContractApplySubmitValidator_2", "tmc-cfm-business"));
            }
            else {
                resultList.add(extData);
            }
        }
        return resultList;
    }

    /** 校验是否存在在进行中的还款 */
    private List<ExtendedDataEntity> validateExistDoingRepayBills(List<ExtendedDataEntity> dataEntityList) {
        if(EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<Long> contractIdList = dataEntityList.stream().map(r -> r.getDataEntity())
                .map(r -> r.getDynamicObject("loancontractbill")).map(r -> r.getLong("id")).collect(Collectors.toList());
        // Rejects a change while any repayment bill for the contract is in save or submit status.
        // The message names the contract by loancontractbill.number.
        Map<Long, String> con2DsMap = getContractId2DownstreamMap(contractIdList, "cfm_repaymentbill");

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject conApplyChg = extData.getDataEntity();
            String dbLoanBillNo = con2DsMap.get(conApplyChg.getLong("loancontractbill.id"));
            // Only the presence of a bill number matters; which bill it is makes no difference.
            if(EmptyUtil.isNoEmpty(dbLoanBillNo)) {
                addErrorMessage(extData, ResManager.loadKDString("%s合同有在途提款/还款，请完成后再变更。"
                        ,"ContractApplySubmitValidator_1", "tmc-cfm-business", conApplyChg.getString("loancontractbill.number")));
            }else {
                resultList.add(extData);
            }
        }
        return resultList;
    }

    /** 校验是否存在在进行中的放款 */
    private List<ExtendedDataEntity> validateExistDoingLoanBills(List<ExtendedDataEntity> dataEntityList) {
        if(EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<Long> contractIdList = dataEntityList.stream().map(r -> r.getDataEntity())
                .map(r -> r.getDynamicObject("loancontractbill")).map(r -> r.getLong("id")).collect(Collectors.toList());
        // Same check as for repayments, but against draw bills in cfm_loanbill; here the message
        // names the contract by the change entity's contractbillno.
        Map<Long, String> con2DsMap = getContractId2DownstreamMap(contractIdList, "cfm_loanbill");

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject conApplyChg = extData.getDataEntity();
            String dbLoanBillNo = con2DsMap.get(conApplyChg.getLong("loancontractbill.id"));
            if(EmptyUtil.isNoEmpty(dbLoanBillNo)) {
                addErrorMessage(extData, ResManager.loadKDString("%s合同有在途提款/还款，请完成后再变更。"
                        ,"ContractApplySubmitValidator_1", "tmc-cfm-business", conApplyChg.getString("contractbillno")));
            }else {
                resultList.add(extData);
            }
        }
        return resultList;
    }

    /**
     * Maps each contract id to the number of one downstream bill in save or submit status. When a
     * contract has several such bills, the merge function keeps the later row's number, so toMap
     * does not throw on duplicate keys. Contracts with no such bill are absent from the map.
     */
    private Map<Long,String> getContractId2DownstreamMap(List<Long> contractIdList, String downstreamEntity){
        QFilter qFilter = new QFilter("loancontractbill", "in", contractIdList);
        qFilter.and(new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue())));
        DynamicObjectCollection loanBills = QueryServiceHelper.query(downstreamEntity, "loancontractbill,billno", new QFilter[]{qFilter});
        return loanBills.stream().collect(Collectors.toMap(r -> r.getLong("loancontractbill"),
                r -> r.getString("billno"), (r1, r2) -> r2));
    }

    /** 取出合同单实体 */
    private String getContractEntity(String currentEntity){
        // For example, a type name starting with "ifm_" gives "ifm_loancontractbill", and a name
        // with neither prefix keeps this cfm default.
        String result = "cfm_loancontractbill";
        // 如果是投资变更，取出正确的合同单实体
        if (currentEntity.startsWith("cim_")){
            result = "cim_invest_contract";
        }
        // ifm 前缀的实体，取出对应的合同单实体
        else if (currentEntity.startsWith("ifm_")){
            result = "ifm_loancontractbill";
        }
        return result;
    }
}
