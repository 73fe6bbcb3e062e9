/*
 * Contract change application helper (cfm_contract_apply and its counterparts): on audit the
 * application's changed values are written to the loan contract it refers to ("loancontractbill"),
 * after the contract as it was is kept as a change-history snapshot, and a changed amount is
 * occupied anew on the contract's credit limit; taking the application back
 * restores the contract from that snapshot. Either way the contract's guarantee uses are saved
 * anew from its guarantee rows. The application's attachments follow it onto the
 * contract and are removed with it.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;

/**
 * The two update methods work as a pair: updateContractInfo stores a history snapshot before
 * changing the contract, and revertContract takes the latest snapshot back through
 * genDelChangeHistory.
 */
public class ContractApplyHelper {

    /**
     * Used only by queryLoanContractBill. loadContract uses the entity of the application's
     * contract reference instead.
     */
    private static final String LOAN_CONTRACT = "cfm_loancontractbill";

    /** 申请单可变更的合同表头字段 */
    private static final List<String> CHANGE_HEAD_PROPS = Arrays.asList("contractno", "contractname", "accountbank",
            "loaneracctbank", "guarantee", "region", "description", "settleintmode", "stageplan",
            "interestsettledplan", "repaymentway", "amount");

    /** 申请单可变更的合同分录（整体替换）；银团分录按银行更新出资金额（见 changeBankShares），还原时整体替换 */
    private static final List<String> CHANGE_ENTRIES = Arrays.asList("entry_gcontract", "entry_project",
            "entry_letterofgua", "entry_rentplan");

    /**
     * The syndicate entry is kept outside CHANGE_ENTRIES because it is merged by bank on audit but
     * replaced whole on restore.
     */
    private static final String BANK_ENTRY = "banksyndicate_entry";

    /**
     * 按id查询借款合同，fields为需要的字段
     */
    public static DynamicObject queryLoanContractBill(Object contractId, String fields) {
        // fields is passed through to loadSingle, so only those properties are loaded.
        return BusinessDataServiceHelper.loadSingle(contractId, LOAN_CONTRACT, fields);
    }

    /**
     * 合同不在变更中时的状态：未提款为已登记，已提款未结清为执行中，已提款且已结清为已结束
     */
    public static String getContractStatus(DynamicObject contract) {
        // A zero drawn amount gives REGISTERED whatever closeoffdate holds. For example,
        // drawamount 100 with a closeoffdate gives DONE, and without one gives EXECUTING.
        if (contract.getBigDecimal("drawamount").signum() == 0) {
            return ContractStatusEnum.REGISTERED.getValue();
        }
        return contract.getDate("closeoffdate") != null ? ContractStatusEnum.DONE.getValue() : ContractStatusEnum.EXECUTING.getValue();
    }

    /**
     * 申请单审核（或确认）后更新借款合同：留存合同变更前版本，写入变更后的表头字段与分录，合同金额变化
     * 同步到未提款金额并按新金额占用授信，合同退出变更中状态，申请单附件同步到合同，申请单业务状态为已处理。
     * 申请单只在内存中修改，由调用方保存。
     */
    public static void updateContractInfo(DynamicObject[] applyBills) {
        List<DynamicObject> contracts = new ArrayList<>(applyBills.length);
        for (DynamicObject applyBill : applyBills) {
            DynamicObject contract = loadContract(applyBill);
            // The snapshot is taken from the contract as loaded, before copyChange, so that
            // revertContract can later bring back exactly these values.
            BillChangeHistoryHelper.addChangeHistory((Long) applyBill.getPkValue(), applyBill.getDataEntityType().getName(),
                    applyBill.getString("billno"), "", contract.getString("billno"), contract);
            // Kept to tell, after copyChange, whether the amount changed and credit must be
            // occupied again.
            BigDecimal formerAmount = contract.getBigDecimal("amount");
            copyChange(applyBill, contract, false);
            // 合同金额变更后，合同占用的授信按新金额占用（提交时已校验可用额度）
            if (contract.getBigDecimal("amount").compareTo(formerAmount) != 0 && contract.getDynamicObject("creditlimit") != null
                    && CreditLimitHelper.getCreditUseBill(contract.getPkValue(), contract.getDataEntityType().getName()) != null) {
                // isPreUse true re-occupies through createCreditUse. This runs only when the
                // contract has a credit limit and already has a credit use record.
                CreditLimitHelper.createCreditUse(contract, true);
            }
            // Recomputing the status from drawamount and closeoffdate is what takes the contract
            // out of UPDATING.
            contract.set("contractstatus", getContractStatus(contract));
            contracts.add(contract);
            applyBill.set("bizstatus", ApplyBizStatusEnum.DONE.getValue());
            // Attachments are attached to the contract by its id, under the contract's entity
            // name.
            TmcAttachmentHelper.setAttachments(applyBill, contract.getDataEntityType().getName(), contract.getLong("id"));
        }
        // The contracts of all applications are saved together after the loop, followed by their
        // guarantee uses.
        saveContracts(contracts);
    }

    /**
     * 申请单反审核后将借款合同还原为留存的变更前版本，合同回到变更中状态，申请单业务状态回到申请中。
     * 没有留存版本的合同只改状态。申请单只在内存中修改，由调用方保存。
     */
    public static void revertContract(DynamicObject[] applyBills) {
        List<DynamicObject> contracts = new ArrayList<>(applyBills.length);
        for (DynamicObject applyBill : applyBills) {
            DynamicObject contract = loadContract(applyBill);
            // Returns the stored version for the contract, or null when there is none.
            DynamicObject lastVersion = BillChangeHistoryHelper.genDelChangeHistory(contract.getPkValue(),
                    contract.getDataEntityType().getName());
            if (lastVersion != null) {
                BigDecimal formerAmount = contract.getBigDecimal("amount");
                // isRestore true replaces the syndicate rows whole instead of merging by bank.
                copyChange(lastVersion, contract, true);
                // 合同金额还原后，合同占用的授信按还原后的金额占用
                if (contract.getBigDecimal("amount").compareTo(formerAmount) != 0 && contract.getDynamicObject("creditlimit") != null
                        && CreditLimitHelper.getCreditUseBill(contract.getPkValue(), contract.getDataEntityType().getName()) != null) {
                    CreditLimitHelper.createCreditUse(contract, true);
                }
            }
            // The status is set to UPDATING whether or not a stored version was found.
            contract.set("contractstatus", ContractStatusEnum.UPDATING.getValue());
            contracts.add(contract);
            applyBill.set("bizstatus", ApplyBizStatusEnum.APPLYING.getValue());
        }
        saveContracts(contracts);
    }

    /**
     * 删除申请单同步到借款合同上的附件
     */
    public static void deleteAttachmentHelp(DynamicObject[] applyBills) {
        for (DynamicObject applyBill : applyBills) {
            // The contract reference must be set. Attachments are removed by the application's
            // entity and key and by the contract's.
            DynamicObject contractF7 = applyBill.getDynamicObject("loancontractbill");
            TmcAttachmentHelper.deleteAttachment(applyBill.getDataEntityType().getName(), applyBill.getPkValue(),
                    contractF7.getDataEntityType().getName(), contractF7.getPkValue());
        }
    }

    /**
     * 保存合同，并按合同的担保合同分录重新保存担保占用（单据类型同合同保存：银行贷款、银团贷款为
     * cfm_loancontract_bl_l，其他为合同实体）
     */
    private static void saveContracts(List<DynamicObject> contracts) {
        // The contracts are saved before the guarantee uses are rebuilt from their guarantee rows.
        DynamicObject[] bills = contracts.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(bills);
        String[] formIds = new String[bills.length];
        for (int i = 0; i < bills.length; i++) {
            String loanType = bills[i].getString("loantype");
            // Bank and syndicated loans use cfm_loancontract_bl_l; every other loan type uses the
            // contract's own entity name.
            formIds[i] = LoanTypeEnum.isBankLoan(loanType) || LoanTypeEnum.isBanksLoan(loanType)
                    ? "cfm_loancontract_bl_l" : bills[i].getDataEntityType().getName();
        }
        GuaranteeUseHelper.saveGuaranteeUse(bills, formIds);
    }

    /** 申请单所变更的合同（按引用的合同实体加载整单） */
    private static DynamicObject loadContract(DynamicObject applyBill) {
        DynamicObject contractF7 = applyBill.getDynamicObject("loancontractbill");
        // The contract is loaded in full by its key, under the entity of the reference.
        return BusinessDataServiceHelper.loadSingle(contractF7.getPkValue(), contractF7.getDataEntityType().getName());
    }

    /**
     * 将来源（申请单，或还原时的留存版本）的可变更字段写到合同上，合同金额的变化同步到未提款金额
     */
    private static void copyChange(DynamicObject source, DynamicObject contract, boolean isRestore) {
        // The amount difference must be taken before the head loop overwrites amount. For example,
        // contract 1000 with notdrawamount 400 and source 1200 gives a change of 200, so
        // notdrawamount becomes 600.
        if (source.containsProperty("amount")) {
            BigDecimal amountChange = source.getBigDecimal("amount").subtract(contract.getBigDecimal("amount"));
            contract.set("notdrawamount", contract.getBigDecimal("notdrawamount").add(amountChange));
        }
        for (String prop : CHANGE_HEAD_PROPS) {
            // containsProperty lets the source be either the application or a stored snapshot. A
            // field the source lacks stays as it is on the contract.
            if (source.containsProperty(prop)) {
                contract.set(prop, source.get(prop));
            }
        }
        for (String entry : CHANGE_ENTRIES) {
            if (source.containsProperty(entry)) {
                // An entry present on the source replaces the contract's rows whole.
                copyRows(source.getDynamicObjectCollection(entry), contract.getDynamicObjectCollection(entry));
            }
        }
        if (isRestore) {
            // On restore the syndicate rows are replaced whole, so banks added during audit by
            // changeBankShares are dropped.
            copyRows(source.getDynamicObjectCollection(BANK_ENTRY), contract.getDynamicObjectCollection(BANK_ENTRY));
        } else if (source.containsProperty(BANK_ENTRY)) {
            changeBankShares(source.getDynamicObjectCollection(BANK_ENTRY), contract.getDynamicObjectCollection(BANK_ENTRY));
        }
    }

    /** 分录整体替换为来源分录的行（新行，不带来源行id与子分录） */
    private static void copyRows(DynamicObjectCollection sourceRows, DynamicObjectCollection targetRows) {
        // Target rows are cleared and rebuilt as new rows. Ids are skipped, so rows get new ids,
        // and nested collections are skipped, so the new rows have no subentries.
        targetRows.clear();
        for (DynamicObject sourceRow : sourceRows) {
            DynamicObject row = targetRows.addNew();
            for (IDataEntityProperty prop : sourceRow.getDynamicObjectType().getProperties()) {
                Object value = sourceRow.get(prop.getName());
                if (!"id".equals(prop.getName()) && !(value instanceof DynamicObjectCollection)) {
                    row.set(prop.getName(), value);
                }
            }
        }
    }

    /**
     * 银团分录：按银行更新出资金额，合同上没有的银行新增一行；合同行上的授信等其他字段保留
     */
    private static void changeBankShares(DynamicObjectCollection sourceRows, DynamicObjectCollection contractRows) {
        for (DynamicObject sourceRow : sourceRows) {
            // Rows are matched on e_bank.id and the first match wins. A new row gets only the
            // bank, the role and the share amount.
            long bankId = sourceRow.getLong("e_bank.id");
            DynamicObject contractRow = contractRows.stream().filter(row -> row.getLong("e_bank.id") == bankId)
                    .findFirst().orElse(null);
            if (contractRow == null) {
                contractRow = contractRows.addNew();
                contractRow.set("e_bank", sourceRow.get("e_bank"));
                contractRow.set("e_bankrole", sourceRow.get("e_bankrole"));
            }
            // The share amount is written even when unchanged.
            contractRow.set("e_shareamount", sourceRow.get("e_shareamount"));
        }
    }
}
