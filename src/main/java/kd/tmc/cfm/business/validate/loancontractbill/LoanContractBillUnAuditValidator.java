/*
 * Decides which audited loan contracts may be unaudited by running a chain of filters. Each filter
 * receives only the entities that passed the previous one and adds an error message for each
 * entity it drops. validate first keeps audited, non-initial, permitted entities. It then builds a
 * map from contract id to a finance-lease flag, which both the status check and the
 * downstream-bill check read. Later steps query draw, change and extension applications linked to
 * the remaining contracts and reject any contract that has one.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.constant.CfmEntityConst;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 合同反审核校验器
 */
public class LoanContractBillUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the fields loaded for each entity so that the checks below can read them from the data
     * entity.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> selector = new ArrayList<>();
        selector.add("isinit");//是否期初
        selector.add("lendernature"); //贷款方性质
        selector.add("datasource");//单据来源
        selector.add("confirmstatus");	//确认状态
        selector.add("billstatus");	//单据状态
        selector.add("contractstatus");	//合同状态
        selector.add("creditorg");	//债权方
        selector.add("org");	//机构
        selector.add("productfactory");	//金融产品要素
        selector.add("creditortype");
        selector.add("debtortype");
        selector.add("loantype");
        selector.add("rateadjustcycletype");//利率调整周期

        return selector;
    }

    /**
     * Order matters: validateBillHead runs before the finance-lease map is built, so only the
     * entities it kept are looked up. Each later step takes only the previous step's survivors, so
     * a contract rejected early gets only that one message.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntities);
        if(dataEntityList.isEmpty()){
            return;
        }
        // The type name of the first surviving entity is used as the entity type for the whole
        // batch.
        String entityName = dataEntityList.get(0).getDataEntity().getDataEntityType().getName();
        Map<Long,Boolean> finLeaseTypeMap = isFinLeaseType(dataEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList()),entityName);

        dataEntityList = validateBillStatus(dataEntityList,finLeaseTypeMap);
        dataEntityList = validateHasTargetBill(dataEntityList,finLeaseTypeMap);
        dataEntityList = validateDrawApply(dataEntityList);
        dataEntityList = validateChangeApply(dataEntityList);
        dataEntityList = validateHasExtendApply(dataEntityList);
    }

    /**
     * Keeps the entities whose state allows unaudit. Contracts whose creditor is the settlement
     * center, or for which BusinessHelper.isOutGroup is true, are judged by contract status; all
     * others are judged by confirm status. For example, an in-group contract with another creditor
     * type and a confirm status other than waiting-confirm is rejected.
     */
    private List<ExtendedDataEntity> validateBillStatus(List<ExtendedDataEntity> dataEntities, Map<Long,Boolean> finLeaseTypeMap) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject loanContractBill = dataEntity.getDataEntity();
            String creditorType = loanContractBill.getString("creditortype");
            //确认状态
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType) || BusinessHelper.isOutGroup(loanContractBill)) {
                //合同状态 非融资租赁的合同仅已登记状态可反审核
                String contractStatus = loanContractBill.getString("contractstatus");
                // isFinLeaseType put every id of the batch into the map, with false unless the
                // lease-contract query matched it.
                Boolean isFinLeaseType = finLeaseTypeMap.get(loanContractBill.getLong("id"));
                // Finance-lease contracts skip the contract-status rule; all other contracts must
                // be in registered status.
                if(!isFinLeaseType && !LoanContractStatusEnum.isRegistered(contractStatus)){
                    this.addErrorMessage(dataEntity, getBizResource(loanContractBill).getCbUnauditContractStatus());
                    continue;
                }
            }else if (!ConfirmStatusEnum.isWaitconfirm(loanContractBill.getString("confirmstatus"))) {
                this.addErrorMessage(dataEntity, getBizResource(loanContractBill).getUnauditConfirmStatus());
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验合同是否存在下游单据，如果合同已下推了下游单据，不能反审核
     */
    private List<ExtendedDataEntity> validateHasTargetBill(List<ExtendedDataEntity> dataEntities, Map<Long,Boolean> finLeaseTypeMap) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        String entityName = dataEntities.get(0).getDataEntity().getDataEntityType().getName();
        List<DynamicObject> contractBills = dataEntities.stream().map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        List<Long> billIds = contractBills.stream().map(d->d.getLong("id"))
                .collect(Collectors.toList());
        // Downstream bills of these two entity types never block unaudit; the set has room for the
        // rent receipt type added below.
        Set<String> excludeTargetEntitys = new HashSet<>(3);
        excludeTargetEntitys.add("ifm_rectransbill");
        excludeTargetEntitys.add("ifm_transhandlebill");
        Map<Long,String> checkMap;
        // 下游融资租赁，筛选融资租赁的合同
        if(CfmEntityConst.isLeaseContractBill(entityName)){
            checkMap = new HashMap<>(8);
            List<Long> notFinLeaseBillIds = billIds.stream()
                    .filter(d->!finLeaseTypeMap.get(d))
                    .collect(Collectors.toList());
            if(EmptyUtil.isNoEmpty(notFinLeaseBillIds)){
                checkMap.putAll(BusinessHelper.checkTargetBills(entityName,
                        notFinLeaseBillIds,excludeTargetEntitys,null));
            }
            List<Long> finLeaseBillIds = billIds.stream()
                    .filter(finLeaseTypeMap::get)
                    .collect(Collectors.toList());
            if(EmptyUtil.isNoEmpty(finLeaseBillIds)) {
                // This is added after the non-finance-lease query has run, so that query still
                // treats fl_receiptbill as a blocking downstream bill.
                excludeTargetEntitys.add("fl_receiptbill");//租金收款单
                checkMap.putAll(BusinessHelper.checkTargetBills(entityName, finLeaseBillIds, excludeTargetEntitys, null));
            }
        }else {
            // Every other entity type checks all ids in one call with only the two base
            // exclusions.
            checkMap = BusinessHelper.checkTargetBills(entityName, billIds, excludeTargetEntitys, null);
        }
        for(ExtendedDataEntity dataEntity :dataEntities){
            // A non-empty message for the bill id means a blocking downstream bill exists; the
            // message returned by checkTargetBills is reported unchanged.
            String msg = checkMap.get(BusinessHelper.getBillId(dataEntity));
            if(EmptyUtil.isNoEmpty(msg)){
                this.addErrorMessage(dataEntity,msg);
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * First filter of the chain. It drops non-audited entities without any message. It rejects
     * initial-balance contracts except on the fl_leasecontractbill_init type. It also rejects
     * contracts with a settlement-center creditor when the batch type is cfm_loancontractbill.
     */
    private List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities){
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        // The settlement-center check compares against this first entity's type name, while the
        // initial-balance check reads each entity's own type name.
        String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanContractBill = dataEntity.getDataEntity();
            if (!BillStatusEnum.isAudit(loanContractBill.getString("billstatus"))) {
                continue;
            }
            //是否初始化
            if(loanContractBill.getBoolean("isinit")
                    && !"fl_leasecontractbill_init".equals(loanContractBill.getDataEntityType().getName())){
                this.addErrorMessage(dataEntity,getBizResource(loanContractBill).getCbUnauditContractInit());
                continue;
            }
            String creditorType = loanContractBill.getString("creditortype");
            //是否是结算中心的合同
            if(CreditorTypeEnum.isSettleCenter(creditorType) && "cfm_loancontractbill".equals(entityName)){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("债权人为结算中心的合同不支持反审核。","LoanContractBillUnAuditValidator_1", "tmc-cfm-business",new Object[0]));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * The message resource is chosen by the bill's datasource value, so the wording of each error
     * follows where the contract came from.
     */
    private AbstractBizResource getBizResource(DynamicObject contractBill){
        return new BizResourceFactory().getBizResource(contractBill.getString("datasource"));
    }

    /**
     * Returns an entry for every given contract, defaulting to false, so that callers can look up
     * any id. Only on lease contract entity types are contracts with a finance-lease loantype
     * checked against fl_leasecontractbill. A contract is flagged only if its id is found with
     * finproduct.financeleasetype equal to financelease, or with isinit set. For example, ids 1
     * and 2 both have a finance-lease loantype but only 2 matches, which gives {1=false, 2=true}.
     */
    private Map<Long,Boolean> isFinLeaseType(List<DynamicObject> contractBills,String entityName){
        Map<Long,Boolean> result = new HashMap<>(contractBills.size());
        contractBills.forEach(d->result.put(d.getLong("id"),false));
        if(!CfmEntityConst.isLeaseContractBill(entityName)){
            return result;
        }
        contractBills = contractBills.stream()
                .filter(d->LoanTypeEnum.isFinLease(d.getString("loantype")))
                .collect(Collectors.toList());
        if(contractBills.isEmpty()){
            return result;
        }
        List<Long> contractIds = contractBills.stream()
                .map(d->d.getLong("id"))
                .collect(Collectors.toList());
        QFilter qFilter = new QFilter("id","in",contractIds);
        QFilter financeleaseFilter = new QFilter("finproduct.financeleasetype","=","financelease")
                .or("isinit","=","1");
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fl_leasecontractbill",
                qFilter.and(financeleaseFilter).toArray(),null,-1);
        for (Object id : idList) {
            // The keys are cast to Long so that they replace the false entries put in under
            // getLong("id").
            result.put((Long)id,true);
        }
        return result;
    }

    /**
     * 校验合同下是否存在提款申请单
     */
    private List<ExtendedDataEntity> validateDrawApply(List<ExtendedDataEntity> dataEntities) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> contractIds = dataEntities.stream().map(d->d.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // One query loads every draw application that references any remaining contract. The rows
        // are grouped by contract id into lists of bill numbers, so a contract with applications
        // A1 and A2 gets one message listing "A1,A2".
        QFilter applyFilter = new QFilter("loancontractbill","in",contractIds);
        DynamicObjectCollection drawApplyBills = QueryServiceHelper.query("cfm_draw_apply",
                "loancontractbill,billno",applyFilter.toArray());
        Map<Long,List<String>> drawApplyMap = drawApplyBills.stream().collect(Collectors.groupingBy(d->d.getLong("loancontractbill"),
                Collectors.mapping(d->d.getString("billno"),Collectors.toList())));
        for(ExtendedDataEntity dataEntity :dataEntities){
            List<String> billnos = drawApplyMap.get(dataEntity.getDataEntity().getLong("id"));
            if(EmptyUtil.isNoEmpty(billnos)){
                this.addErrorMessage(dataEntity,CfmBusinessResourceEnum.LoanContractBillUnAuditValidator_2.loadKDString(String.join(",",billnos)));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * Rejects contracts that still have linked change applications in cfm_contract_apply, listing
     * their bill numbers joined by commas in the message.
     */
    private List<ExtendedDataEntity> validateChangeApply(List<ExtendedDataEntity> dataEntities) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> contractIds = dataEntities.stream().map(d->d.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        QFilter applyFilter = new QFilter("loancontractbill","in",contractIds);
        // The variable names say drawApply, but these rows come from cfm_contract_apply.
        DynamicObjectCollection drawApplyBills = QueryServiceHelper.query("cfm_contract_apply",
                "loancontractbill,billno",applyFilter.toArray());
        Map<Long,List<String>> drawApplyMap = drawApplyBills.stream().collect(Collectors.groupingBy(d->d.getLong("loancontractbill"),
                Collectors.mapping(d->d.getString("billno"),Collectors.toList())));
        for(ExtendedDataEntity dataEntity :dataEntities){
            List<String> billnos = drawApplyMap.get(dataEntity.getDataEntity().getLong("id"));
            if(EmptyUtil.isNoEmpty(billnos)){
                this.addErrorMessage(dataEntity,CfmBusinessResourceEnum.LoanContractBillUnAuditValidator_3.loadKDString(String.join(",",billnos)));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验合同下是否存在展期申请单
     */
    private List<ExtendedDataEntity> validateHasExtendApply(List<ExtendedDataEntity> dataEntities) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> contractIds = dataEntities.stream().map(d->d.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // Last filter of the chain; rejections are recorded through addErrorMessage, so validate
        // does not need the returned list.
        QFilter applyFilter = new QFilter("loancontractbill","in",contractIds);
        DynamicObjectCollection extendApplyBills = QueryServiceHelper.query("cfm_extendapplybill",
                "loancontractbill,billno",applyFilter.toArray());
        Map<Long,List<String>> extendApplyMap = extendApplyBills.stream().collect(Collectors.groupingBy(d->d.getLong("loancontractbill"),
                Collectors.mapping(d->d.getString("billno"),Collectors.toList())));
        for(ExtendedDataEntity dataEntity :dataEntities){
            List<String> billnos = extendApplyMap.get(dataEntity.getDataEntity().getLong("id"));
            if(EmptyUtil.isNoEmpty(billnos)){
                this.addErrorMessage(dataEntity,CfmBusinessResourceEnum.LoanContractBillUnAuditValidator_4.loadKDString(String.join(",",billnos)));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }
}
