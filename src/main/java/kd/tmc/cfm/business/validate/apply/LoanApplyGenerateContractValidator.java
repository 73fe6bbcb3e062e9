/*
 * Decides whether each financing application may generate a loan contract. validate first collects
 * all bill ids and loads their existing contracts in one query through queryContract. It then
 * checks each bill's status and creditor type. If contracts already exist, it either rejects the
 * bill outright or, when the organisation's parameter allows repeated pushes, rejects it only once
 * the contracts cover the full applied amount.
 */
package kd.tmc.cfm.business.validate.apply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资申请，生成合同校验器
 */
public class LoanApplyGenerateContractValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The parent selector list is extended rather than replaced, so inherited fields stay
        // loaded.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billstatus");
        selector.add("creditortype");
        selector.add("org");
        selector.add("amount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Ids are gathered first so that contracts for the whole batch come from a single load
        // instead of one query per bill.
        Set<Long> ids =  Arrays.stream(dataEntity).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // 获取融资申请单已经生成的借款合同
        Map<Long, List<DynamicObject>> contractMap = queryContract(ids);
        // Errors accumulate: a bill that is both unaudited and settlement-center gets two messages
        // and still goes through the contract checks.
        for(ExtendedDataEntity data : dataEntity) {
            DynamicObject loanApply = data.getDataEntity();
            String billStatus = loanApply.getString("billstatus");
            String creditorType = loanApply.getString("creditortype");
            Long id = loanApply.getLong("id");
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(data, ResManager.loadKDString("只有审核态的融资申请单才允许生成借款合同。", "LoanApplyGenerateContractValidator_0", "tmc-cfm-business", new Object[]{}));
            }
            if(CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                addErrorMessage(data, ResManager.loadKDString("债权人类型为结算中心的不能直接生成合同。", "LoanApplyGenerateContractValidator_1", "tmc-cfm-business", new Object[]{}));
            }
            // A bill with no contracts in the map has nothing more to check once the status and
            // creditor checks have run.
            List<DynamicObject> loanContractList = contractMap.get(id);
            if(EmptyUtil.isEmpty(loanContractList)) {
                continue;
            }
            // 允许多次下推开关，参数控制
            DynamicObject mianOrgDy = loanApply.getDynamicObject("company");
            // The flag defaults to false, so a bill without a company never allows a second
            // contract once one exists.
            boolean isAllowManyPush = false;
            if(EmptyUtil.isNoEmpty(mianOrgDy)) {
                // The parameter cfm010 is read for the CFM application, scoped to the company's
                // id.
                isAllowManyPush = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.CFM.getId(), mianOrgDy.getLong("id"), "cfm010");
            }
            if(!isAllowManyPush) {
                // Numbers of all existing contracts are joined with commas into the message, for
                // example "LC001,LC002".
                String billNo = loanContractList.stream().map(o -> o.getString("billno")).collect(Collectors.joining(","));
                addErrorMessage(data, String.format(ResManager.loadKDString("已经生成了合同：%1s，不允许再次生成合同。", "LoanApplyGenerateContractValidator_2", "tmc-cfm-business", new Object[]{}), billNo));
            }
            // 允许多次生成的情况下，校验已生成合同金额合计是否已达到融资申请单金额
            else {
                // Existing contract amounts are summed from zero. Example: application 1000 with
                // contracts of 400 and 600 gives 1000, so compareTo returns 0 and the bill is
                // rejected. With only the 400 contract it passes.
                BigDecimal loanConAmount = loanContractList.stream().map(o -> o.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if(loanApply.getBigDecimal("amount").compareTo(loanConAmount) <= 0) {
                    String billNo = loanContractList.stream().map(o -> o.getString("billno")).collect(Collectors.joining(","));
                    addErrorMessage(data, String.format(ResManager.loadKDString("已经生成了合同：%1s，不允许再次生成合同。", "LoanApplyGenerateContractValidator_2", "tmc-cfm-business", new Object[]{}), billNo));
                }
            }

        }
    }

    /**
     * 查询已经生成的借款合同，按来源单据id分组
     * @param ids 融资申请单id
     * @return 来源单据id与借款合同的映射
     */
    private Map<Long, List<DynamicObject>> queryContract(Set<Long> ids) {
        // The empty map is returned when nothing is found, so callers get null from get for every
        // id.
        Map<Long, List<DynamicObject>> map = new HashMap<>(4);
        QFilter qFilter = new QFilter("sourcebillid", "in", ids.toArray());
        // Only the fields used for grouping, the message and the amount sum are loaded.
        DynamicObject[] loanContracts = TmcDataServiceHelper.load("cfm_loancontractbill", "id,sourcebillid,billno,amount", qFilter.toArray());
        if(EmptyUtil.isNoEmpty(loanContracts)) {
            // Contracts are grouped by the application they were pushed from, so each id maps to
            // all of its contracts.
            map = Arrays.stream(loanContracts).collect(Collectors.groupingBy(o -> o.getLong("sourcebillid")));
        }
        return map;
    }

}
