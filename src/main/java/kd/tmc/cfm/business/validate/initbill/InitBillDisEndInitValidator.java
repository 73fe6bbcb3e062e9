/*
 * Blocks reversing the initialization of init bills that are not in the inited state or that
 * downstream business documents still depend on. validate first checks each bill's initstatus. It
 * then finds loan contracts whose initid points at the bills and walks from each contract through
 * its applications, non-initial extension bills and loan bills, down to the repayment, interest,
 * accrual, unified-loan, change and batch-notice documents of those loan bills. Every check adds
 * an error to the entity instead of throwing. Messages come from a resource object chosen per bill
 * by its datasource. Each chain of checks stops at the first dependent document it finds, so a
 * bill gets at most one dependency error besides a possible status error.
 */
package kd.tmc.cfm.business.validate.initbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.InitStatusEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 初始化单反初始化校验
 */
public class InitBillDisEndInitValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds initstatus and datasource to the loaded fields, because both checks read them from the
     * entity and the datasource selects the message resource.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("initstatus");
        sic.add("datasource");
        return sic;
    }

    /**
     * Both checks always run over all entities, so one bill can collect a status error and a
     * dependency error in the same pass.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 校验初始化状态
        validateInitStatus(dataEntities);
        // 校验是否存在下游单据
        validateContract(dataEntities);
    }

    /**
     * 校验初始化单状态
     */
    private void validateInitStatus(ExtendedDataEntity[] dataList) {
        for(ExtendedDataEntity dataEntity:dataList){
            DynamicObject initBill = dataEntity.getDataEntity();

            // 根据来源动态获取资源项
            AbstractBizResource bizResource = getBizResource(initBill);
            String initStatus = initBill.getString("initstatus");

            // Only the exact INITED value passes; any other status, including an empty one, is
            // reported.
            if (!InitStatusEnum.INITED.getValue().equals(initStatus)) {
                addErrorMessage(dataEntity, bizResource.getInbDisendinitInitstatus());
            }
        }
    }

    /**
     * 校验存在下游引用的单据
     */
    private void validateContract(ExtendedDataEntity[] dataList) {
        // Gathers the primary keys of all bills so that one query finds every referencing
        // contract; bills with an empty key are left out.
        Object[] idArr = Arrays.stream(dataList).map(ExtendedDataEntity::getDataEntity)
                .map(DataEntityBase::getPkValue)
                .filter(EmptyUtil::isNoEmpty).toArray();
        DynamicObjectCollection contractColl = QueryServiceHelper.query("cfm_loancontractbill",
                "id,initid", new QFilter[]{
                        new QFilter("initid", "in", idArr)
                });

        // When no contract points at any of the bills, there are no downstream documents to check.
        if (EmptyUtil.isEmpty(contractColl)) {
            return;
        }

        // Indexes contracts by initid. Collectors.toMap throws IllegalStateException if two
        // contracts share the same initid, so at most one contract per init bill is expected.
        Map<Object, DynamicObject> contractMap = contractColl.stream()
                .collect(Collectors.toMap(v -> v.get("initid"), Function.identity()));

        for (ExtendedDataEntity dataEntity : dataList) {
            DynamicObject initBill = dataEntity.getDataEntity();
            AbstractBizResource bizResource = getBizResource(initBill);
            Long initId = (Long)initBill.getPkValue();

            DynamicObject contractBill = contractMap.get(initId);
            // Bills without a contract in the map have nothing downstream and pass this check.
            if (EmptyUtil.isEmpty(contractBill)) {
                continue;
            }
            // The same contract filter is tried against each application type in turn. The first
            // type that has a matching document sets the error, and the checks after it are
            // skipped.
            QFilter filter = new QFilter("loancontractbill", "=", contractBill.get("id"));
            if (hasNewBizBill("cfm_contract_apply", filter)) {
                addErrorMessage(dataEntity, bizResource.getContractChangeApplyCheckMsg());
            } else if (hasNewBizBill("cfm_extendapplybill", filter)) {
                addErrorMessage(dataEntity, bizResource.getContractExtendApplyCheckMsg());
            } else if (hasNewBizBill("cfm_rateadjustbill", filter)) {
                addErrorMessage(dataEntity, bizResource.getContractRateAdjustCheckMsg());
            } else if (hasNewBizBill("cfm_draw_apply",filter)) {
                addErrorMessage(dataEntity, bizResource.getContractLoanApplyCheckMsg());
            } else if (hasNewBizBill("cfm_repayapplybill", filter)) {
                addErrorMessage(dataEntity, bizResource.getContractRepayApplyCheckMsg());
            } else {
                // 校验是否存在非初始化的展期单并校验借款单及其下游单据
                filter.and("isinit", "=", Boolean.FALSE);
                if (hasNewBizBill("cfm_contractextendbill", filter)) {
                    addErrorMessage(dataEntity, bizResource.getExtendDisendinitbill());
                } else {
                    // Loan bills drawn from the contract are found through their sourcebillid,
                    // which holds the contract id.
                    DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill",
                            String.join(",", "id", "isinit"), new QFilter[]{
                                    new QFilter("sourcebillid", "=", contractBill.get("id"))
                            });
                    if (!EmptyUtil.isEmpty(loanBills)) {
                        // Any loan bill not marked isinit blocks at once. Only when every loan
                        // bill is an initial one are their own downstream documents checked. For
                        // example, loan bills A (init) and B (not init) give an error, while A and
                        // B both init go on to validateLoanBill with both ids.
                        boolean anyMatch = loanBills.stream().anyMatch(v -> !v.getBoolean("isinit"));
                        if (anyMatch) {
                            addErrorMessage(dataEntity, bizResource.getInbDisendinit1bill());
                        } else {
                            validateLoanBill(dataEntity, loanBills);
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验借款单下游关联单据
     */
    private void validateLoanBill(ExtendedDataEntity dataEntity, DynamicObjectCollection loanBills) {
        AbstractBizResource bizResource = getBizResource(dataEntity.getDataEntity());
        // The ids of all the contract's initial loan bills are checked together, so a dependent
        // document on any one of them blocks the whole init bill.
        Object[] idArr = loanBills.stream().map(v -> v.getLong("id")).toArray();
        // 借款单存在下游单据时，不允许反初始化
        QFilter qFilter = new QFilter("loans.e_loanbill", "in", idArr)
                .and("isinit", "=", "0");
        // Repayment bills refer to loan bills through their loans entry. Only repayments not
        // created during initialization count.
        if(hasNewBizBill("cfm_repaymentbill", qFilter)) {
            addErrorMessage(dataEntity, bizResource.getInbDisendinitRbill());
            return;
        }

        qFilter = new QFilter("sourcebillid", "in", idArr)
                .and("isinit", "=", "0");
        if(hasNewBizBill("cfm_interestbill",qFilter)) {
            addErrorMessage(dataEntity, bizResource.getInbDisendinitIbILL());
            return;
        }

        qFilter = new QFilter("sourcebillid", "in", idArr)
                .and("isinit", "=", "0");
        if(hasNewBizBill("cfm_preinterestbill",qFilter)) {
            addErrorMessage(dataEntity, bizResource.getInbDisendinitPbill());
            return;
        }

        // Looks for other loan bills whose unify-loan entry lists one of these loan bills. The
        // error names them by bill number joined with commas, such as two matches giving "X,Y".
        qFilter = new QFilter("unifyloanfrom_entry.e_loanbillid", "in", idArr);
        DynamicObjectCollection unifyCols = QueryServiceHelper.query("cfm_loanbill",
                "billno", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(unifyCols)) {
            String billNos = unifyCols.stream().map(r -> r.getString("billno"))
                    .collect(Collectors.joining(","));
            addErrorMessage(dataEntity, bizResource.getExistsUnifyRelation(billNos));
            return;
        }

        // 借款单存在变更申请单时，不允许反初始化
        qFilter = new QFilter("loanbill", "in", idArr);
        if (hasNewBizBill("cfm_apply_loanbill",qFilter)) {
            addErrorMessage(dataEntity, bizResource.getContractLoanChangeApplyCheckMsg());
            return;
        }
        // 借款单存在还款申请时，不允许反初始化
        qFilter = new QFilter("loans.e_loanbill", "in", idArr);
        if (hasNewBizBill("cfm_repayapplybill", qFilter)) {
            addErrorMessage(dataEntity, bizResource.getContractRepayApplyCheckMsg());
            return;
        }
        // 借款单存在付息通知单时，不允许反初始化
        qFilter = new QFilter("entry.loanbillid", "in", idArr)
                .and("interesttype", "!=", "preint");
        // Must run before the exists query so that, for ifm_initbill, notices tied to initial
        // interest bills are already excluded.
        addExcludeInitDataFilter(dataEntity, qFilter, idArr);
        if (hasNewBizBill("cfm_intbill_batch_loan", qFilter)) {
            addErrorMessage(dataEntity, bizResource.getBatchInstCheckMsg());
            return;
        }
        // 借款单存在预提通知单时，不允许反初始化
        qFilter = new QFilter("entry.loanbillid", "in", idArr)
                .and("interesttype", "=", "preint");
        // Accrual batch notices are told apart from payment notices only by interesttype being
        // preint, the reverse of the filter above.
        if (hasNewBizBill("cfm_intbill_batch_pre", qFilter)) {
            addErrorMessage(dataEntity, bizResource.getBatchPreInstCheckMsg());
        }
    }

    /**
     * 判断是否存在下游单据
     * @param entityName 下游实体
     * @param filter 过滤条件
     * @return true:存在; false:不存在
     */
    private boolean hasNewBizBill(String entityName,QFilter filter) {
        // Uses an existence query, so only the presence of a matching row matters, not how many
        // there are.
        return QueryServiceHelper.exists(entityName, new QFilter[]{filter});
    }

    /**
     * 获取初始化单对应来源的业务资源辅助类
     */
    private AbstractBizResource getBizResource(DynamicObject initBill) {
        // A new factory is made on each call, and the resource returned depends only on the bill's
        // datasource string.
        return new BizResourceFactory().getBizResource(initBill.getString("datasource"));
    }

    /**
     * 添加排除初始化利息单数据的过滤
     */
    private void addExcludeInitDataFilter(ExtendedDataEntity dataEntity, QFilter qFilter, Object[] idArr) {
        String entityName = dataEntity.getDataEntity().getDataEntityType().getName();
        // The exclusion applies only when the bill's entity type is ifm_initbill; for other types
        // the filter is left as it was.
        if (EmptyUtil.equals(entityName,"ifm_initbill")) {
            // 获取初始化利息单
            QFilter instFilter = new QFilter("sourcebillid","in",idArr)
                    .and("isinit","=","1");
            // Collects the ids of interest bills created during initialization from these loan
            // bills. A limit of -1 is passed, and no ordering is given.
            List<Object> instIdArr = QueryServiceHelper.queryPrimaryKeys(
                    "cfm_interestbill",instFilter.toArray(),null,-1);

            if (EmptyUtil.isNoEmpty(instIdArr)) {
                // Adds the condition to the caller's filter object, so the later exists query
                // skips notices whose entries point at these interest bills.
                qFilter.and(new QFilter("entry.intbillid","not in",instIdArr));
            }
        }
    }

}
