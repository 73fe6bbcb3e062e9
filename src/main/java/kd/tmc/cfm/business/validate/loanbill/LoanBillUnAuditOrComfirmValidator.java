/*
 * Shared checks for unauditing or unconfirming loan bills. Each check adds an error to every bill
 * that fails and returns the bills that pass, so a subclass chains them and a bill stops at its
 * first failure. validateBillHead takes the raw array and rejects opening-balance bills, bills of
 * a contract that was closed by hand, and, for unaudit under the SDK confirm block, bills already
 * confirmed. validateHasApplyLoanBill and validateHasRepayApplyBill reject bills that a business
 * handling apply bill or a repayment apply bill already refers to. Empty input is returned
 * unchanged, which spares the queries. Message texts come from the resource of the bill's data
 * source through getBizResource.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 提款单反审核、取消确认校验基类
 * 各校验方法返回过滤后的数据，供子类继续校验
 */
public abstract class LoanBillUnAuditOrComfirmValidator extends AbstractTmcBizOppValidator {

    private static final String SYSTEM_TYPE = "tmc-cfm-business";

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("isinit");
        sic.add("loancontractbill");
        sic.add("datasource");
        sic.add("creditortype");
        sic.add("confirmstatus");
        return sic;
    }

    /**
     * 基本信息校验
     * (期初单据校验)
     * (合同手工终结校验)
     * (已确认状态校验)
     * @return 过滤后的列表
     */
    protected List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // 初始化生成的提款单只能在初始化单中反初始化
            if (loanBill.getBoolean("isinit")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的提款单不能进行此操作，请在初始化单中反初始化。",
                        "LoanBillUnAuditOrComfirmValidator_0", SYSTEM_TYPE));
                continue;
            }
            // 合同已手工终结
            DynamicObject contractBill = loanBill.getDynamicObject("loancontractbill");
            if (EmptyUtil.isNoEmpty(contractBill)
                    && LoanContractStatusEnum.isClosed(contractBill.getString("contractstatus"))
                    && contractBill.getBoolean("ishandend")) {
                addErrorMessage(dataEntity, String.format(getBizResource(loanBill).getIbUnOpContractByHandEnd(), contractBill.getString("billno")));
                continue;
            }
            // Only the unaudit operation is blocked here, when confirmation is held through the
            // SDK and the bill is already confirmed.
            if (CfmBillSDKHelper.isUseSdkBlockConfirm(loanBill) && "unaudit".equals(getOperateKey())
                    && ConfirmStatusEnum.isYetconfirm(loanBill.getString("confirmstatus"))) {
                addErrorMessage(dataEntity, getBizResource(loanBill).getUnauditConfirmStatus());
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 提款单已有业务办理单（申请借款单）时不能反审核、取消确认
     * @param dataEntities 校验前列表
     * @return 校验后列表
     */
    protected List<ExtendedDataEntity> validateHasApplyLoanBill(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        // 投资贷款的业务办理单为cim_apply_loanbill
        Map<Long, String> applyBillNoMap = new HashMap<>(dataEntities.size());
        for (Map.Entry<String, Set<Long>> entry : groupIdsByEntity(dataEntities).entrySet()) {
            String applyEntity = "cim_invest_loanbill".equals(entry.getKey()) ? "cim_apply_loanbill" : "cfm_apply_loanbill";
            DynamicObjectCollection applyBills = QueryServiceHelper.query(applyEntity, "billno, loanbill",
                    new QFilter("loanbill", "in", entry.getValue()).toArray());
            applyBillNoMap.putAll(joinBillNos(applyBills, "loanbill"));
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String applyBillNos = applyBillNoMap.get(dataEntity.getDataEntity().getLong("id"));
            if (EmptyUtil.isNoEmpty(applyBillNos)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("提款单存在业务办理单%s，不能进行此操作。",
                        "LoanBillUnAuditOrComfirmValidator_1", SYSTEM_TYPE, applyBillNos));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 提款单已有还款申请单时不能反审核、取消确认
     * @param dataEntities 校验前列表
     * @return 校验后列表
     */
    protected List<ExtendedDataEntity> validateHasRepayApplyBill(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        // 债券的还款申请单为cfm_repayapplybill_bond
        Map<Long, String> repayApplyBillNoMap = new HashMap<>(dataEntities.size());
        for (Map.Entry<String, Set<Long>> entry : groupIdsByEntity(dataEntities).entrySet()) {
            String repayApplyEntity = "cfm_loanbill_bond".equals(entry.getKey()) ? "cfm_repayapplybill_bond" : "cfm_repayapplybill";
            // One row per loans entry; rows of entries for other loan bills are not looked up.
            DynamicObjectCollection repayApplyBills = QueryServiceHelper.query(repayApplyEntity,
                    "billno, loans.e_loanbill loanbillid",
                    new QFilter("loans.e_loanbill", "in", entry.getValue()).toArray());
            repayApplyBillNoMap.putAll(joinBillNos(repayApplyBills, "loanbillid"));
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String repayApplyBillNos = repayApplyBillNoMap.get(dataEntity.getDataEntity().getLong("id"));
            if (EmptyUtil.isNoEmpty(repayApplyBillNos)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("提款单存在还款申请单%s，不能进行此操作。",
                        "LoanBillUnAuditOrComfirmValidator_2", SYSTEM_TYPE, repayApplyBillNos));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * Protected, so a subclass can choose resources differently.
     */
    protected AbstractBizResource getBizResource(DynamicObject loanBill) {
        return BusinessHelper.getBizResource(loanBill);
    }

    /**
     * 按实体分组的提款单id
     */
    private Map<String, Set<Long>> groupIdsByEntity(List<ExtendedDataEntity> dataEntities) {
        return dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.groupingBy(
                d -> d.getDataEntityType().getName(),
                Collectors.mapping(d -> d.getLong("id"), Collectors.toSet())));
    }

    /**
     * 按提款单id汇总单据编号，以逗号分隔
     */
    private Map<Long, String> joinBillNos(DynamicObjectCollection rows, String loanBillIdField) {
        Map<Long, Set<String>> billNoMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            billNoMap.computeIfAbsent(row.getLong(loanBillIdField), k -> new LinkedHashSet<>()).add(row.getString("billno"));
        }
        Map<Long, String> result = new HashMap<>(billNoMap.size());
        billNoMap.forEach((id, billNos) -> result.put(id, String.join(",", billNos)));
        return result;
    }
}
