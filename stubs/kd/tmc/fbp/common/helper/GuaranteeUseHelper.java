/*
 * Replacement of the shared treasury base library: use of guarantee contracts by debt bills, kept
 * in the store.
 * - Guarantee contract, "gm_guaranteecontract": amount, currency, guarantee, the orgs it
 *   guarantees in the entry "entry_guaranteedorg" (field "guaranteedorg"), and, kept here,
 *   "usedamt" (what its uses hold) and "availamt" (amount - usedamt).
 * - Guarantee use, "gm_guaranteeuse", one per debt bill, guarantee contract and creditor:
 *   gsrcbillid/gsrcbilltype/gsrcbillno (the debt bill, by the form it was saved under), gcontract,
 *   gsrcbillbizamount (the debt amount guaranteed against), gamount, gratio, gexchrate (debt to
 *   contract currency), gcomment, gcreditortype/gcreditor/gcreditortext, debtorg, debtorgtext,
 *   debtcurrency, cparty, debtstartdate, debtenddate, billstatus ("A" saved, "C" confirmed),
 *   "returnamount" (given back so far) and the entry "return_entry": e_returnbillid,
 *   e_returnbilltype, e_returnbillno, e_returnamount, e_returndate.
 * A use holds gamount - returnamount, counted on its contract times gexchrate (when set).
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.util.DateUtils;

public class GuaranteeUseHelper {

    private static final String GUARANTEE_USE = "gm_guaranteeuse";
    private static final String GUARANTEE_CONTRACT = "gm_guaranteecontract";
    private static final String RETURN_ENTRY = "return_entry";
    private static final String USE_FIELDS = "id,gsrcbillid,gsrcbilltype,gsrcbillno,gcontract,gsrcbillbizamount,gamount,"
            + "gratio,gexchrate,gcomment,gcreditortype,gcreditor,gcreditortext,billstatus,returnamount";

    /** Stores the uses; they replace the earlier uses of their debt bills. */
    public static void saveGuaranteeUse(List<GuaranteeUseBean> uses) {
        Set<Long> srcBillIds = new LinkedHashSet<>();
        for (GuaranteeUseBean use : uses) {
            srcBillIds.add(use.getSrcBillId());
        }
        replaceUses(srcBillIds, uses);
    }

    /**
     * Stores the uses the bills list in their entry "entry_gcontract", under the given form
     * (formIds[i], or formIds[0] for all; the bill's entity when none); they replace the earlier
     * uses of the bills.
     */
    public static void saveGuaranteeUse(DynamicObject[] bills, String[] formIds) {
        Set<Long> srcBillIds = new LinkedHashSet<>();
        List<GuaranteeUseBean> uses = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            String formId = formIds == null || formIds.length == 0 ? null : formIds[i < formIds.length ? i : 0];
            srcBillIds.add(bill.getLong("id"));
            for (DynamicObject row : bill.getDynamicObjectCollection("entry_gcontract")) {
                if (row.getDynamicObject("gcontract") != null) {
                    uses.add(toBean(bill, formId == null ? bill.getDataEntityType().getName() : formId, row));
                }
            }
        }
        replaceUses(srcBillIds, uses);
    }

    /** Confirms the uses of the debt bills. */
    public static void confirmGuaranteeUse(List<Long> srcBillIds) {
        List<DynamicObject> uses = loadUses(new QFilter("gsrcbillid", "in", srcBillIds));
        for (DynamicObject use : uses) {
            use.set("billstatus", BillStatusEnum.AUDIT.getValue());
        }
        save(uses);
    }

    public static void confirmGuaranteeUse(DynamicObject[] bills) {
        List<Long> srcBillIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            srcBillIds.add(bill.getLong("id"));
        }
        confirmGuaranteeUse(srcBillIds);
    }

    /**
     * The debt amount per syndicate bank of the bill ("banksyndicate_entry"): share amount by
     * bank role + bank id, the key of the guarantee rows' creditor type + creditor.
     */
    public static Map<String, BigDecimal> getBankSyncMap(String entity, DynamicObject bill) {
        Map<String, BigDecimal> amounts = new HashMap<>();
        if (!bill.containsProperty("banksyndicate_entry")) {
            return amounts;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("banksyndicate_entry")) {
            DynamicObject bank = row.getDynamicObject("e_bank");
            String role = row.getString("e_bankrole");
            if (bank != null && role != null && !role.isEmpty()) {
                amounts.put(role + bank.getLong("id"), row.getBigDecimal("e_shareamount"));
            }
        }
        return amounts;
    }

    /** The guarantee uses recorded for the bills (e.g. credit limits), as query rows (gcontract as id). */
    public static DynamicObjectCollection getGuaranteeUseBills(Set<Long> srcBillIds) {
        return QueryServiceHelper.query(GUARANTEE_USE, USE_FIELDS, new QFilter[]{new QFilter("gsrcbillid", "in", srcBillIds)}, "id");
    }

    /** The rows whose guarantee contract ("gcontract") guarantees the org. */
    public static DynamicObjectCollection getConBillsByGuaranteedorg(DynamicObjectCollection guaranteeUses, Long orgId) {
        Set<Long> contractIds = new HashSet<>();
        for (DynamicObject row : guaranteeUses) {
            contractIds.add(row.getLong("gcontract"));
        }
        Set<Long> guaranteeing = new HashSet<>();
        for (DynamicObject contract : QueryServiceHelper.query(GUARANTEE_CONTRACT, "id", new QFilter[]{
                new QFilter("id", "in", contractIds).and("entry_guaranteedorg.guaranteedorg", "=", orgId)})) {
            guaranteeing.add(contract.getLong("id"));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(guaranteeUses.getDynamicObjectType());
        for (DynamicObject row : guaranteeUses) {
            if (orgId != null && guaranteeing.contains(row.getLong("gcontract"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The guarantee uses of the bill (e.g. a credit limit) whose contract guarantees the org. */
    public static DynamicObjectCollection getGuaconBills(Object srcBillId, Long orgId) {
        Set<Long> srcBillIds = new HashSet<>();
        srcBillIds.add(Long.valueOf(srcBillId.toString()));
        return getConBillsByGuaranteedorg(getGuaranteeUseBills(srcBillIds), orgId);
    }

    /** The guarantee contracts the bills referenced by billField (e.g. "loancontractbill") use. */
    public static Set<Long> collectGuaranteeContractIds(DynamicObject[] bills, String billField) {
        Set<Long> srcBillIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            srcBillIds.add(bill.getLong(billField + ".id"));
        }
        Set<Long> contractIds = new LinkedHashSet<>();
        for (DynamicObject use : getGuaranteeUseBills(srcBillIds)) {
            contractIds.add(use.getLong("gcontract"));
        }
        return contractIds;
    }

    /** Brings the used and available amounts of the guarantee contracts up to date. */
    public static void updateGuaranteeContractByIds(Set<Long> gContractIds) {
        List<DynamicObject> contracts = new ArrayList<>();
        for (Long contractId : gContractIds) {
            DynamicObject contract = BusinessDataServiceHelper.loadSingleFromCache(contractId, GUARANTEE_CONTRACT);
            if (contract == null) {
                continue;
            }
            BigDecimal used = BigDecimal.ZERO;
            for (DynamicObject use : loadUses(new QFilter("gcontract", "=", contractId))) {
                BigDecimal held = use.getBigDecimal("gamount").subtract(use.getBigDecimal("returnamount")).max(BigDecimal.ZERO);
                used = used.add(use.getBigDecimal("gexchrate").signum() == 0 ? held : held.multiply(use.getBigDecimal("gexchrate")));
            }
            contract.set("usedamt", used);
            contract.set("availamt", contract.getBigDecimal("amount").subtract(used));
            contracts.add(contract);
        }
        SaveServiceHelper.save(contracts.toArray(new DynamicObject[0]));
    }

    /** Gives back guarantee use: on each use meant, the amount (all still held when none), replacing the bill's earlier return. */
    public static void returnGuaranteeUse(List<GuaranteeUseReturnBean> returns) {
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (GuaranteeUseReturnBean giving : returns) {
            for (DynamicObject use : usesOf(giving, loaded)) {
                if (giving.getReturnBillId() != null) {
                    takeBack(use, giving.getReturnBillId());
                }
                BigDecimal held = use.getBigDecimal("gamount").subtract(use.getBigDecimal("returnamount")).max(BigDecimal.ZERO);
                BigDecimal amount = giving.getReturnAmount() == null ? held : giving.getReturnAmount().min(held);
                DynamicObject row = use.getDynamicObjectCollection(RETURN_ENTRY).addNew();
                row.set("e_returnbillid", giving.getReturnBillId());
                row.set("e_returnbilltype", giving.getReturnBillType());
                row.set("e_returnbillno", giving.getReturnBillNo());
                row.set("e_returnamount", amount);
                row.set("e_returndate", giving.getReturnDate() == null ? DateUtils.getCurrentDate() : giving.getReturnDate());
                use.set("returnamount", use.getBigDecimal("returnamount").add(amount));
            }
        }
        save(new ArrayList<>(loaded.values()));
    }

    /** Takes back what the return bill gave back of the uses meant (everything given back when no bill is named). */
    public static void cancelReturnGuaranteeUse(List<GuaranteeUseReturnBean> returns) {
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (GuaranteeUseReturnBean giving : returns) {
            for (DynamicObject use : usesOf(giving, loaded)) {
                takeBack(use, giving.getReturnBillId());
            }
        }
        save(new ArrayList<>(loaded.values()));
    }

    /** Removes the use's returns by the bill (all when none is named). */
    private static void takeBack(DynamicObject use, Long returnBillId) {
        DynamicObjectCollection rows = use.getDynamicObjectCollection(RETURN_ENTRY);
        rows.removeIf(row -> returnBillId == null || row.getLong("e_returnbillid") == returnBillId);
        BigDecimal returned = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            returned = returned.add(row.getBigDecimal("e_returnamount"));
        }
        use.set("returnamount", returned);
    }

    // ---- records

    private static void replaceUses(Collection<Long> srcBillIds, List<GuaranteeUseBean> beans) {
        Set<Long> contractIds = new LinkedHashSet<>();
        List<Object> oldIds = new ArrayList<>();
        for (DynamicObject old : loadUses(new QFilter("gsrcbillid", "in", srcBillIds))) {
            contractIds.add(old.getLong("gcontract.id"));
            oldIds.add(old.getPkValue());
        }
        DeleteServiceHelper.delete(GUARANTEE_USE, oldIds.toArray());
        List<DynamicObject> uses = new ArrayList<>(beans.size());
        for (GuaranteeUseBean bean : beans) {
            uses.add(toRecord(bean));
            contractIds.add(bean.getgContractId());
        }
        SaveServiceHelper.save(uses.toArray(new DynamicObject[0]));
        updateGuaranteeContractByIds(contractIds);
    }

    private static DynamicObject toRecord(GuaranteeUseBean bean) {
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject(GUARANTEE_USE);
        use.set("gsrcbillid", bean.getSrcBillId());
        use.set("gsrcbilltype", bean.getSrcBillType());
        use.set("gsrcbillno", bean.getSrcBillNo());
        use.set("gcontract", CreditLimitServiceHelper.ref(GUARANTEE_CONTRACT, bean.getgContractId()));
        use.set("gsrcbillbizamount", bean.getBizAmount());
        use.set("gamount", bean.getgAmount());
        use.set("gratio", bean.getgRatio());
        use.set("gexchrate", bean.getExchrate());
        use.set("gcomment", bean.getComment());
        use.set("gcreditortype", bean.getgCreditorType());
        use.set("gcreditor", bean.getgCreditor());
        use.set("gcreditortext", bean.getgCreditorText());
        use.set("debtorg", CreditLimitServiceHelper.ref("bos_org", bean.getDebtOrgId()));
        use.set("debtorgtext", bean.getDebtOrgText());
        use.set("debtcurrency", CreditLimitServiceHelper.ref("bd_currency", bean.getDebtCurrencyId()));
        use.set("cparty", bean.getCparty());
        use.set("debtstartdate", bean.getDebtStartDate());
        use.set("debtenddate", bean.getDebtEndDate());
        use.set("billstatus", BillStatusEnum.SAVE.getValue());
        use.set("returnamount", BigDecimal.ZERO);
        return use;
    }

    /** A use as a debt bill's guarantee row gives it. */
    private static GuaranteeUseBean toBean(DynamicObject bill, String formId, DynamicObject row) {
        DynamicObject org = bill.getDynamicObject(MetadataServiceHelper.getDataEntityType(bill.getDataEntityType().getName()).getMainOrg());
        DynamicObject currency = bill.getDynamicObject("currency");
        GuaranteeUseBean bean = new GuaranteeUseBean();
        bean.setSrcBillId(bill.getLong("id"));
        bean.setSrcBillType(formId);
        bean.setSrcBillNo(bill.getString("billno"));
        bean.setgContractId(row.getDynamicObject("gcontract").getLong("id"));
        bean.setBizAmount(bill.getBigDecimal("drawamount").signum() != 0 ? bill.getBigDecimal("drawamount") : bill.getBigDecimal("amount"));
        bean.setgAmount(row.getBigDecimal("gamount"));
        bean.setgRatio(row.getBigDecimal("gratio"));
        bean.setExchrate(row.getBigDecimal("gexchrate"));
        bean.setComment(row.getString("gcomment"));
        bean.setgCreditorType(row.getString("gcreditortype"));
        bean.setgCreditor(row.getLong("gcreditor"));
        bean.setgCreditorText(row.getString("gcreditortext"));
        bean.setDebtOrgId(org == null ? null : org.getLong("id"));
        bean.setDebtOrgText(org == null ? null : org.getString("name"));
        bean.setDebtCurrencyId(currency == null ? null : currency.getLong("id"));
        bean.setCparty(bill.getString("textcreditor"));
        bean.setDebtStartDate(bill.getDate("bizdate"));
        bean.setDebtEndDate(bill.getDate("expiredate") != null ? bill.getDate("expiredate") : bill.getDate("enddate"));
        return bean;
    }

    /** The uses the giving means, a use loaded before in the same call taken from loaded. */
    private static List<DynamicObject> usesOf(GuaranteeUseReturnBean giving, Map<Object, DynamicObject> loaded) {
        List<DynamicObject> uses = new ArrayList<>();
        for (DynamicObject use : giving.getgUseId() != null ? loadUses(new QFilter("id", "=", giving.getgUseId()))
                : loadUses(new QFilter("gsrcbillid", "=", giving.getSrcBillId()))) {
            uses.add(loaded.computeIfAbsent(use.getPkValue(), id -> use));
        }
        return uses;
    }

    private static List<DynamicObject> loadUses(QFilter filter) {
        List<DynamicObject> uses = new ArrayList<>();
        Collections.addAll(uses, BusinessDataServiceHelper.load(GUARANTEE_USE, USE_FIELDS, filter.toArray(), "id"));
        return uses;
    }

    /** Saves the uses and brings their contracts up to date. */
    private static void save(List<DynamicObject> uses) {
        SaveServiceHelper.save(uses.toArray(new DynamicObject[0]));
        Set<Long> contractIds = new LinkedHashSet<>();
        for (DynamicObject use : uses) {
            contractIds.add(use.getLong("gcontract.id"));
        }
        updateGuaranteeContractByIds(contractIds);
    }
}
