/*
 * Loan contract helper of the financing module: field handling on save, the credit-limit rules of
 * a contract, the numbering of its draw plan, the form a contract of a data source may be operated
 * on, and the confirm flag (isconfirm) of the loan application (cfm_loan_apply) a contract is
 * linked to through "loanapply".
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;

/**
 * Static helpers without state besides two constant entity names. The methods that load
 * applications write with `SaveServiceHelper.update`, while the others only change the contracts
 * passed in.
 */
public class CfmContractBillHelper {

    private static final String LOAN_APPLY = "cfm_loan_apply";

    private static final String BOND_CONTRACT = "cfm_loancontract_bo";

    /**
     * 保存时转化字段值：登记组织默认业务组织；按利率类型清除不适用的浮动利率字段；非同步放款清除同步占用授信；
     * 放款对象、借款人名称按所选基础资料回填
     */
    public static void dealFieldValueOnSave(DynamicObject[] contracts) {
        for (DynamicObject contract : contracts) {
            // A contract with no registering org takes its business org.
            if (contract.getDynamicObject("registorg") == null) {
                contract.set("registorg", contract.getDynamicObject("org"));
            }
            if (InterestTypeEnum.isFloat(contract.getString("interesttype"))) {
                // Floating-rate contracts keep the cycle fields only when the adjust style is
                // cycle, and clear them for every other style.
                if (!RateAdjustStyleEnum.CYCLE.getValue().equals(contract.getString("rateadjuststyle"))) {
                    contract.set("rateadjustcycle", 0);
                    contract.set("rateadjustcycletype", null);
                    contract.set("rateadjustdate", null);
                }
            } else {
                // Fixed-rate contracts lose every floating-rate field, and the floor rate is set
                // to zero rather than null.
                contract.set("rateadjuststyle", null);
                contract.set("referencerate", null);
                contract.set("rateadjustcycle", 0);
                contract.set("rateadjustcycletype", null);
                contract.set("rateadjustdate", null);
                contract.set("ratesign", null);
                contract.set("ratefloatpoint", null);
                contract.set("floorrate", BigDecimal.ZERO);
            }
            if (!contract.getBoolean("issyncdraw")) {
                // The synchronized credit limit is cleared when the contract does not draw
                // synchronously.
                contract.set("synccreditlimit", null);
            }
            fillPartyName(contract, "creditortype", "creditor", "textcreditor");
            fillPartyName(contract, "debtortype", "debtor", "textdebtor");
        }
    }

    /** 对方有对应基础资料时，名称文本取基础资料名称 */
    private static void fillPartyName(DynamicObject contract, String typeField, String idField, String textField) {
        // A null form id means the party type has no base data, and an id of 0 means no party was
        // chosen. Either way the text is kept.
        String formId = CreditorTypeEnum.getFormIdByValue(contract.getString(typeField));
        long partyId = contract.getLong(idField);
        if (formId == null || partyId == 0L) {
            return;
        }
        // If the base data row is no longer found, the name text is left unchanged.
        DynamicObject party = QueryServiceHelper.queryOne(formId, "id,name", new QFilter("id", "=", partyId).toArray());
        if (party != null) {
            contract.set(textField, party.getString("name"));
        }
    }

    /**
     * 合同改选（或清空）了借款申请时，原申请单的确认标识按其余已审核合同重新计算
     */
    public static void resetApplyBillConfirmStatus(DynamicObject[] contracts) {
        List<DynamicObject> changedApplies = new ArrayList<>();
        for (DynamicObject contract : contracts) {
            long contractId = contract.getLong("id");
            // An unsaved contract (id 0) has no stored application to compare with.
            if (contractId == 0L) {
                continue;
            }
            // The former application is read from the database, so this must run before the
            // contract is saved; after saving, the stored and current values match and nothing is
            // reset.
            DynamicObject stored = QueryServiceHelper.queryOne(contract.getDataEntityType().getName(), "id,loanapply",
                    new QFilter("id", "=", contractId).toArray());
            long formerApplyId = stored == null ? 0L : stored.getLong("loanapply");
            DynamicObject currentApply = contract.getDynamicObject("loanapply");
            // The contract is skipped when it had no former application or still points at the
            // same one.
            if (formerApplyId == 0L || (currentApply != null && formerApplyId == currentApply.getLong("id"))) {
                continue;
            }
            DynamicObject formerApply = BusinessDataServiceHelper.loadSingleFromCache(formerApplyId, LOAN_APPLY);
            if (formerApply == null) {
                continue;
            }
            // The former application stays confirmed only if another audited contract still
            // references it.
            boolean confirmed = QueryServiceHelper.exists(contract.getDataEntityType().getName(),
                    new QFilter("loanapply", "=", formerApplyId).and("id", "!=", contractId)
                            .and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).toArray());
            formerApply.set("isconfirm", confirmed);
            changedApplies.add(formerApply);
        }
        if (!changedApplies.isEmpty()) {
            // All changed applications are written in one update, and none at all when nothing
            // changed.
            SaveServiceHelper.update(changedApplies.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 设置合同所关联借款申请单的确认标识
     */
    public static void setLoanApplyBillConfirmStatus(DynamicObject[] contracts, boolean confirmed) {
        // The `Set` collapses contracts sharing one application into one load.
        Set<Object> applyIds = new HashSet<>();
        for (DynamicObject contract : contracts) {
            DynamicObject apply = contract.getDynamicObject("loanapply");
            if (apply != null) {
                applyIds.add(apply.getPkValue());
            }
        }
        if (applyIds.isEmpty()) {
            return;
        }
        // Only the id and `isconfirm` are loaded, and every application gets the same flag.
        DynamicObject[] applies = BusinessDataServiceHelper.load(LOAN_APPLY, "id,isconfirm",
                new QFilter("id", "in", applyIds).toArray());
        for (DynamicObject apply : applies) {
            apply.set("isconfirm", confirmed);
        }
        SaveServiceHelper.update(applies);
    }

    /**
     * 提款计划按计划提款日期排序（无日期的排最后）并重排序号；未填提款状态的计划为未提款（"0"）
     */
    public static void setDrawPlanOrder(DynamicObject[] contracts) {
        for (DynamicObject contract : contracts) {
            DynamicObjectCollection drawPlans = contract.getDynamicObjectCollection("drawdownplan_entry");
            // The entries are copied first because the collection is cleared and refilled below.
            List<DynamicObject> sorted = new ArrayList<>(drawPlans);
            // Plans without a date sort last. `List.sort` is stable, so plans with equal dates
            // keep their entry order.
            sorted.sort(Comparator.comparing(plan -> plan.getDate("e_plandrawdate"),
                    Comparator.nullsLast(Comparator.<Date>naturalOrder())));
            drawPlans.clear();
            // Sequence numbers restart at 1 in sorted order.
            int seq = 1;
            for (DynamicObject plan : sorted) {
                plan.set("seq", seq++);
                String drawState = plan.getString("e_drawstate");
                if (drawState == null || drawState.isEmpty()) {
                    // A null or empty draw state becomes `"0"`. Existing states are kept.
                    plan.set("e_drawstate", "0");
                }
                drawPlans.add(plan);
            }
        }
    }

    /**
     * 合同可否占用授信：融资租赁，或融资模型的【合同占用授信】为是；放款对象为其他类型时不可
     */
    public static boolean mayUseCreditLimit(DynamicObject contract) {
        // A party type of other returns false before the product factory is read.
        if (CreditorTypeEnum.OTHER.getValue().equals(contract.getString("creditortype"))) {
            return false;
        }
        DynamicObject productFactory = contract.getDynamicObject("productfactory");
        // A finance lease qualifies even without a product factory. Otherwise the factory's
        // `isloancommit` flag decides.
        return LoanTypeEnum.isFinLease(contract.getString("loantype"))
                || (productFactory != null && productFactory.getBoolean("isloancommit"));
    }

    /**
     * 合同是否必须占用授信：可占用授信、融资模型要求授信，且放款对象为金融机构（银团贷款为参贷行）
     */
    public static boolean mustUseCreditLimit(DynamicObject contract) {
        DynamicObject productFactory = contract.getDynamicObject("productfactory");
        // Credit use is mandatory only when it is allowed and the product factory asks for credit
        // limits.
        if (!mayUseCreditLimit(contract) || productFactory == null || !productFactory.getBoolean("iscreditlimit")) {
            return false;
        }
        String creditorType = contract.getString("creditortype");
        // A syndicated loan qualifies whatever the creditor type. Otherwise only bank or
        // financial-institution creditors qualify.
        return LoanTypeEnum.isBanksLoan(contract.getString("loantype"))
                || CreditorTypeEnum.BANK.getValue().equals(creditorType)
                || CreditorTypeEnum.FINORG.getValue().equals(creditorType);
    }

    /**
     * 是否在合同暂存时预占授信：银行借款、银团借款，放款对象不是结算中心或其他
     */
    public static boolean creditPreUse(String loanType, String creditorType) {
        // Both a settle-center creditor and an other creditor turn off pre-use, even for a loan
        // type that matches.
        return LoanTypeEnum.isLoanOrSloan(loanType)
                && !CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)
                && !CreditorTypeEnum.OTHER.getValue().equals(creditorType);
    }

    /**
     * 该来源的合同能否在当前单据（表单）上操作：合同只能在其来源应用的合同单据上操作，
     * 债券发行的合同只在债券合同（cfm_loancontract_bo）上
     */
    public static boolean isCanOpContract(String dataSource, String contractFormId) {
        // The bond check comes first, so bond-issued contracts are tied to the single bond form
        // whatever its prefix.
        if (DataSourceEnum.isBond(dataSource)) {
            return BOND_CONTRACT.equals(contractFormId);
        }
        if (DataSourceEnum.isIfm(dataSource)) {
            return contractFormId.startsWith("ifm_");
        }
        if (DataSourceEnum.isInvest(dataSource)) {
            return contractFormId.startsWith("cim_");
        }
        if (DataSourceEnum.isFl(dataSource)) {
            return contractFormId.startsWith("fl_");
        }
        // Any other source uses cfm contract forms, excluding the bond contract form.
        return contractFormId.startsWith("cfm_") && !BOND_CONTRACT.equals(contractFormId);
    }
}
