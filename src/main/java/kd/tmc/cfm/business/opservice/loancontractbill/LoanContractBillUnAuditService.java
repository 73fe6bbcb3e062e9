/*
 * Reverses approval of loan contract bills. For each bill it clears the confirmation info, resets
 * the status to registered and releases credit-limit usage where the bill may use a credit limit.
 * It then resets the settle status for settlement-center creditors and rebuilds the
 * guaranteed-contract entry from guarantee-use records. The "back" operation variable separates a
 * plain unaudit from reverse association, which also reloads the counterpart bill before releasing
 * credit. Guarantee rows are grouped by creditor type plus creditor, their amounts recomputed from
 * the contract or per-bank amounts, then saved through GuaranteeUseHelper. beforeCommit marks the
 * linked loan application bills as unconfirmed.
 */
package kd.tmc.cfm.business.opservice.loancontractbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.constant.CfmEntityConst;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 借款合同撤销服务
 */
public class LoanContractBillUnAuditService extends AbstractTmcBizOppService {
    /**
     * Columns queried from gm_guaranteeuse; index 0 (gsrcbillid) is the filter key and index 2
     * (gcontract) the guarantee contract id throughout, so reordering the array changes both
     * queries and the matching logic.
     */
    private final String[] GUARANTEE_USE_PROPS = new String[]{"gsrcbillid", "gcomment", "gcontract", "gamount", "gcontract.amount"
            ,"gcontract.currency","gratio","gexchrate","gcreditortype","gcreditor","gcreditortext"};

    @Override
    public List<String> getSelector() {
        // Fields loaded onto each bill before process runs; every field read here or in the
        // private helpers, including the entry sub-fields, must be listed or the reads come back
        // empty.
        List<String> selector = super.getSelector();
        selector.add("loantype");
        selector.add("confirmstatus");
        selector.add("contractstatus");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("datasource");
        selector.add("lendernature");
        selector.add("org");
        selector.add("creditorg");
        selector.add("sourcebillid");
        selector.add("lenderapplyno");
        selector.add("textdebtor");
        selector.add("datasource");
        selector.add("textdebtor");
        selector.add("productfactory");
        selector.add("creditlimit");
        selector.add("loanapply");
        selector.add("creditortype");
        selector.add("creditor");
        selector.add("textcreditor");
        selector.add("settlestatus");
        selector.add("e_creditlimit");
        selector.add("debtortype");
        selector.add("startdate");
        selector.add("bizdate");
        selector.add("billno");
        selector.add("synccreditlimit");
        selector.add("amount");
        selector.add("enddate");
        selector.add("currency");
        selector.add("issyncdraw");
        selector.add("syncdrawamount");
        selector.add("banksyndicate_entry");
        selector.add("banksyndicate_entry" + "." + "e_bankrole");
        selector.add("banksyndicate_entry" + "." + "e_bank");
        selector.add("banksyndicate_entry" + "." + "e_creditlimit");
        selector.add("banksyndicate_entry" + "." + "e_loanamount");
        selector.add("banksyndicate_entry" + "." + "e_shareamount");
        selector.add("entry_gcontract");
        selector.add("entry_gcontract" + "." + "gcontract");
        selector.add("entry_gcontract" + "." + "gamount");
        selector.add("entry_gcontract" + "." + "gratio");
        selector.add("entry_gcontract" + "." + "gcontractamount");
        selector.add("entry_gcontract" + "." + "gcontractcurrency");
        selector.add("entry_gcontract" + "." + "gexchrate");
        selector.add("entry_gcontract" + "." + "gcomment");
        selector.add("entry_gcontract" + "." + "gsrcbillid");
        selector.add("entry_gcontract" + "." + "gsrcbilltype");
        selector.add("entry_gcontract" + "." + "gcreditortype");
        selector.add("entry_gcontract" + "." + "gcreditor");
        selector.add("entry_gcontract" + "." + "gcreditortext");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject contractDO : dataEntities) {
            // 区分撤销与反关联，清除确认信息
            if (EmptyUtil.isEmpty((String) getOperationVariable().get("back"))) {
                BusinessHelper.clearConfirmInfoForUnAudit(contractDO);
            } else {
                BusinessHelper.clearConfirmInfoForBack(contractDO);
            }
            // Status returns to REGISTER whatever it was before.
            contractDO.set("contractstatus", LoanContractStatusEnum.REGISTER.getValue());
            // 与授信相关的取消授信
            DynamicObject bizBill = contractDO;
            // Credit release is skipped for the fl_leasecontractbill_init entity even when the
            // bill may use a credit limit.
            if (CfmContractBillHelper.mayUseCreditLimit(contractDO) && !"fl_leasecontractbill_init".equals(bizBill.getDynamicObjectType().getName())) {
                // All property names of the bill's type joined with commas, so a reloaded
                // counterpart carries the same fields as the current bill.
                String fields = contractDO.getDataEntityType().getProperties().parallelStream().map(IDataEntityProperty::getName).collect(Collectors.joining(","));

                // This checks only that the key exists, unlike the value check above.
                if (getOperationVariable().containsKey("back")) {
                    // 反关联时，从对应的另一方单据重新加载
                    String entityName = "cfm_loancontractbill".equals(bizBill.getDataEntityType().getName()) ? "cim_invest_contract" : "cfm_loancontractbill";
                    bizBill = TmcDataServiceHelper.loadSingle(bizBill.getPkValue(), entityName, fields);
                }
                CreditLimitHelper.creditBizUnSubmit(bizBill);
            }

            String creditorType = contractDO.getString("creditortype");
            // Only settlement-center creditors get their settle status put back to ADDNEW.
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                contractDO.set("settlestatus", SettleCenterStatusEnum.ADDNEW.getValue());
            }
            // 重新生成担保债权
           resetSyncDrawContractGuaUse(contractDO);
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Runs after process has changed every bill in the batch, and before the changes are
        // committed.
        super.beforeCommit(dataEntities);
        //设置借款申请单确认为False
        CfmContractBillHelper.setLoanApplyBillConfirmStatus(dataEntities, false);
    }

    /**
     * 借款合同撤销后重新计算担保债权
     * @param loanContract 借款合同
     */
    private void resetSyncDrawContractGuaUse(DynamicObject loanContract) {
        // 综合授信与对应债权人信息map
        Map<Long, List<Map<String, Object>>> loanCreditLimitMap = new HashMap<>(8);
        // 银团贷款
        if (LoanTypeEnum.isBanksLoan(loanContract.getString("loantype"))) {
            // Syndicated loans collect creditor descriptors per entry credit limit; entries
            // lacking either a credit limit or a bank are skipped.
            DynamicObjectCollection bankSynEntry = loanContract.getDynamicObjectCollection("banksyndicate_entry");
            for (DynamicObject bankSynDo : bankSynEntry) {
                DynamicObject creditLimitDo = bankSynDo.getDynamicObject("e_creditlimit");
                DynamicObject bankDo = bankSynDo.getDynamicObject("e_bank");
                if (EmptyUtil.isEmpty(creditLimitDo) || EmptyUtil.isEmpty(bankDo)) {
                    continue;
                }
                // Several banks sharing one credit limit accumulate under that limit's id, e.g.
                // two entries on limit 100 give a list of two descriptors under key 100.
                List<Map<String, Object>> loanListTemp = loanCreditLimitMap.get(creditLimitDo.getLong("id"));
                if (loanListTemp == null) {
                    loanListTemp = new ArrayList<>(bankSynEntry.size());
                }
                Map<String, Object> map = new HashMap<>(3);
                map.put("gcreditortype", bankSynDo.getString("e_bankrole"));
                map.put("gcreditor",  bankDo.getLong("id"));
                map.put("gcreditortext", bankDo.getString("name"));
                loanListTemp.add(map);
                loanCreditLimitMap.put(creditLimitDo.getLong("id"), loanListTemp);
            }
        }else {
            // Lease contract bills read "creditlimit", others "synccreditlimit"; the single
            // descriptor comes from the header creditor fields and is kept in an immutable list,
            // which this path never appends to.
            DynamicObject loanContractCreditLimit = loanContract.getDynamicObject(CfmEntityConst.isLeaseContractBill(loanContract.getDataEntityType().getName()) ? "creditlimit" : "synccreditlimit");
            if (EmptyUtil.isNoEmpty(loanContractCreditLimit)) {
                Map<String, Object> map = new HashMap<>(3);
                map.put("gcreditortype",  loanContract.getString("creditortype"));
                map.put("gcreditor",  loanContract.getLong("creditor"));
                map.put("gcreditortext", loanContract.getString("textcreditor"));
                loanCreditLimitMap.put(loanContractCreditLimit.getLong("id"), Collections.singletonList(map));
            }
        }
        //需要重新生成的
        Set<Long> creditlimitGuaConIds = new HashSet<>();
        // Guarantee uses already recorded with this contract as their source bill.
        QFilter idFilter = new QFilter(GUARANTEE_USE_PROPS[0], "=", loanContract.getPkValue());
        DynamicObjectCollection gcs = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS), new QFilter[]{idFilter}, "id");
        //基于综合授信的引入被担保合同
        if (!loanCreditLimitMap.isEmpty()) {
            // Guarantee uses whose source bill is one of the collected credit limits, i.e.
            // guarantees introduced through the credit limit.
            DynamicObjectCollection creditGcs = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS), new QFilter(GUARANTEE_USE_PROPS[0], "in", loanCreditLimitMap.keySet()).toArray());
            for (DynamicObject creditGc : creditGcs) {
                // Id of the guarantee contract behind this credit-limit row, compared against
                // existing rows below.
                Long gContractId = creditGc.getLong(GUARANTEE_USE_PROPS[2]);
                //同一综合授信有多个银团与银团角色
                for (Map<String, Object> map : loanCreditLimitMap.get(creditGc.getLong(GUARANTEE_USE_PROPS[0]))) {
                    String creditorType = (String)map.get("gcreditortype");
                    Long creditor = (Long)map.get("gcreditor");
                    // A credit-limit row is skipped if an existing row already has the same
                    // guarantee contract and, for non-lease bills, the same creditor type and
                    // creditor; for lease bills a matching guarantee contract alone is enough.
                    if (gcs.stream().filter(e -> gContractId.equals(e.getLong(GUARANTEE_USE_PROPS[2])) &&
                            (CfmEntityConst.isLeaseContractBill(loanContract.getDataEntityType().getName()) || (EmptyUtil.isNoEmpty(creditorType) && creditorType.equals(e.getString("gcreditortype")) &&
                            creditor != null && creditor.equals(e.getLong("gcreditor"))))).count() > 0) {
                        continue;
                    }
                    // 债权人信息取综合授信对应的银行与角色
                    DynamicObject creditGcCopy = new DynamicObject(creditGc.getDynamicObjectType());
                    for (String prop : GUARANTEE_USE_PROPS) {
                        creditGcCopy.set(prop, creditGc.get(prop));
                    }
                    creditGcCopy.set("gcreditortype", creditorType);
                    creditGcCopy.set("gcreditor", creditor);
                    creditGcCopy.set("gcreditortext", map.get("gcreditortext"));
                    gcs.add(creditGcCopy);
                    // Marks the guarantee contract so its ratio is scaled by the credit ratio
                    // later.
                    creditlimitGuaConIds.add(gContractId);
                }
            }
        }

        // With no rows at all, entry_gcontract is left untouched and nothing is saved.
        if (EmptyUtil.isEmpty(gcs)) {
            return;
        } else {
            // A TreeMap keyed by creditor type concatenated with creditor id (type "A", creditor
            // 12 gives "A12") yields groups in sorted key order; rows with a zero ratio are
            // dropped.
            Map<String, List<DynamicObject>> sumGcMap = new TreeMap<>();
            for (DynamicObject gc : gcs) {
                if (BigDecimal.ZERO.compareTo(gc.getBigDecimal("gratio")) == 0) {
                    continue;
                }
                String creditorType = gc.getString("gcreditortype");
                Long creditor = gc.getLong("gcreditor");
                List<DynamicObject> gcTemp = sumGcMap.get(creditorType + creditor);
                if (gcTemp == null) {
                    gcTemp = new ArrayList<>(gcs.size());
                }
                gcTemp.add(gc);
                sumGcMap.put(creditorType + creditor, gcTemp);
            }

            // Per-bank base amounts, looked up below with the same type-plus-creditor key as the
            // groups.
            Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(loanContract.getDataEntityType().getName(), loanContract);

            // 清空被担保分录后按担保债权重新写入
            DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill(loanContract.getLong("id"), loanContract.getDataEntityType().getName());
            // Guarantee contract id to whether its guarantee is a credit guarantee; ids missing
            // from the result count as false.
            Map<Long, Boolean> creditMap = getCreditGuarantee(gcs.stream().map(a -> a.getLong("gcontract")).collect(Collectors.toSet()));
            DynamicObjectCollection guaUseCollection = loanContract.getDynamicObjectCollection("entry_gcontract");
            // Existing entry rows are discarded and the entry is rebuilt entirely from the grouped
            // rows.
            guaUseCollection.clear();
            BigDecimal amount = loanContract.getBigDecimal("amount");
            DynamicObject currency = loanContract.getDynamicObject("currency");
            for (Map.Entry<String, List<DynamicObject>> entry : sumGcMap.entrySet()) {
                List<DynamicObject> gcsList = entry.getValue();
                if (EmptyUtil.isEmpty(gcsList)) {
                    continue;
                }
                for (int i = 0; i < gcsList.size(); i++) {
                    DynamicObject gc = gcsList.get(i);
                    //判断是否有具体的银行与角色，有银行的以银行的金额为基数，其他以合同总金额为基数
                    BigDecimal bizAmount = bizAmountMap.containsKey(entry.getKey()) && creditMap.getOrDefault(gc.getLong("gcontract"), false) ? bizAmountMap.get(entry.getKey()) : amount;
                    BigDecimal gRatio = gc.getBigDecimal("gratio");
                    // 担保合同在综合授信的被担保引入列表中的，比例需要重新计算
                    if (creditlimitGuaConIds.contains(gc.getLong(GUARANTEE_USE_PROPS[2]))) {
                        // Scales by the credit use ratio, e.g. gratio 50 and creditratio 80 give
                        // 50 × 80 / 100 = 40; dividing by one hundred always terminates, so the
                        // unscaled divide cannot throw.
                        gRatio = EmptyUtil.isNoEmpty(creditUseBill) ? gRatio.multiply(creditUseBill.getBigDecimal("creditratio")).divide(Constants.ONE_HUNDRED) : gRatio;
                    }
                    // Rounded half-up to the currency's amount precision, e.g. base 1,000,000,
                    // ratio 40 and precision 2 give 400000.00.
                    BigDecimal gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                    // The new row is filled by the helper, which may also take it back out of the
                    // entry.
                    DynamicObject guaUseObject = guaUseCollection.addNew();
                    addGuaranteeUseObject(gc, guaUseObject, loanContract, gAmount, gRatio);
                }
            }

            // Bank and syndicated loans are saved under the entity name "cfm_loancontract_bl_l";
            // other bills use their own type name.
            GuaranteeUseHelper.saveGuaranteeUse(new DynamicObject[]{loanContract},
                    new String[]{LoanTypeEnum.isBankLoan(loanContract.getString("loantype")) || LoanTypeEnum.isBanksLoan(loanContract.getString("loantype")) ?
                            "cfm_loancontract_bl_l" : loanContract.getDataEntityType().getName()});
        }
    }

    /**
     * Queries each guarantee contract and maps its id to the creditguarantee flag of its
     * guarantee; ids are unique, so toMap sees no duplicate keys.
     */
    private static Map<Long, Boolean> getCreditGuarantee(Set<Long> gContractIdSet) {
        DynamicObjectCollection guaranteeVarCollection = QueryServiceHelper.query("gm_guaranteecontract", "id,guarantee,guarantee.creditguarantee"
                , new QFilter[]{new QFilter("id", "in", gContractIdSet)});
        return guaranteeVarCollection.stream().collect(Collectors.toMap(k -> k.getLong("id"), e -> e.getBoolean("guarantee.creditguarantee")));
    }

    /**
     * 添加被担保引入数据
     *
     * @param guaranteeUseBill       被担保引入表单 来自于担保债权合同数据
     * @param guaUseDynamicObject    被担保引入分录动态对象
     * @param loanContractBillDynObj 借款合同动态对象
     * @param gAmount 被担保金额
     * @param gRatio 被担保金额占比
     */
    private static void addGuaranteeUseObject(DynamicObject guaranteeUseBill, DynamicObject guaUseDynamicObject, DynamicObject loanContractBillDynObj, BigDecimal gAmount, BigDecimal gRatio) {
        // 获取担保引入分录对象
        DynamicObjectCollection guaUseCollection = loanContractBillDynObj.getDynamicObjectCollection("entry_gcontract");
        // Wraps the single row so the collection-based helper can check it.
        DynamicObjectCollection colls = new DynamicObjectCollection();
        colls.add(guaranteeUseBill);
        DynamicObject org= loanContractBillDynObj.getDynamicObject("org");
        // 获取担保合同的被担保人为当前组织的合同
        DynamicObjectCollection conBills = GuaranteeUseHelper.getConBillsByGuaranteedorg(colls,org!=null?org.getLong("id"):null);
        Set<Long> guaConIds = conBills.stream().map(o -> o.getLong("gcontract")).collect(Collectors.toSet());
        // 担保合同是否在符合条件的担保合同中（被担保引入）
        if (!guaConIds.contains(guaranteeUseBill.getLong("gcontract"))) {
                guaUseCollection.remove(guaUseDynamicObject);
        }
        // 写入分录数据
        DynamicObject currency = loanContractBillDynObj.getDynamicObject("currency");
        // The guarantee contract is set as an F7 reference loaded through the cache.
        DynamicObject guaRaContract = TmcDataServiceHelper.loadSingleFromCache("gm_guaranteecontract_f7", new QFilter[]{new QFilter("id", "=", guaranteeUseBill.getLong("gcontract"))});
        guaUseDynamicObject.set("gcontract", guaRaContract);
        guaUseDynamicObject.set("gamount", gAmount);
        guaUseDynamicObject.set("gratio", gRatio);
        guaUseDynamicObject.set("gcontractamount", guaranteeUseBill.getBigDecimal("gcontract.amount"));
        // Currency comes from the loan contract, not from the guarantee contract.
        guaUseDynamicObject.set("gcontractcurrency", currency);
        guaUseDynamicObject.set("gexchrate", guaranteeUseBill.getBigDecimal("gexchrate"));
        guaUseDynamicObject.set("gcomment", guaranteeUseBill.getString("gcomment"));
        // Source bill id and type now name the loan contract itself, including for rows copied
        // from credit-limit records.
        guaUseDynamicObject.set("gsrcbillid", loanContractBillDynObj.getLong("id"));
        guaUseDynamicObject.set("gsrcbilltype", loanContractBillDynObj.getDataEntityType().getName());
        // Lease contract bills get no creditor fields on their rows.
        if (!CfmEntityConst.isLeaseContractBill(loanContractBillDynObj.getDataEntityType().getName())) {
            guaUseDynamicObject.set("gcreditortype", guaranteeUseBill.getString("gcreditortype"));
            guaUseDynamicObject.set("gcreditor", guaranteeUseBill.getLong("gcreditor"));
            guaUseDynamicObject.set("gcreditortext", guaranteeUseBill.getString("gcreditortext"));
        }
    }

}
