/*
 * Checks the save of a batch interest registration for loan bills that already have work in
 * progress. For each batch bill with a non-manual data source and a loan type, it gathers one loan
 * bill id and one interest detail number per entry row and passes them to validateOnWayBill. That
 * method first looks for other batch bills of the same business type that are still being
 * processed and share a loan bill. When isPreInt is false, it then looks for standard interest
 * bills on those loans that are processing or awaiting confirmation. Each hit adds an error to the
 * whole batch bill, not to a single row.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.BillStatusHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * 批量结息登记保存校验抽象类
 */
public abstract class AbstractBillBatchSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the entry rows, their loan bill ids and the head fields that validate reads to the
     * fields loaded for the bills being validated.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("entry.loanbillid");
        selector.add("intdetailnum");
        selector.add("operateType");
        selector.add("interesttype");
        selector.add("loantype");
        selector.add("datasource");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity intExtend : dataEntity) {
            DynamicObject intBatchBill = intExtend.getDataEntity();

            String loantype = intBatchBill.getString("loantype");
            String datasource = intBatchBill.getString("datasource");
            // Manual bills, and bills with no data source or no loan type, skip the in-progress
            // check entirely.
            if (EmptyUtil.isNoEmpty(datasource) && !"hand".equals(datasource) && EmptyUtil.isNoEmpty(loantype)){
                DynamicObjectCollection batchEntryIntBills = intBatchBill.getDynamicObjectCollection("entry");

                List<Object> loanBillIds = new ArrayList<>(batchEntryIntBills.size());
                List<String> intBillNos = new ArrayList<>(batchEntryIntBills.size());
                for (DynamicObject intBill : batchEntryIntBills) {
                    // Lists follow row order and keep duplicates; a loan bill that appears on two
                    // rows is queried twice but reported once.
                    loanBillIds.add(intBill.getLong("loanbillid"));
                    intBillNos.add(intBill.getString("intdetailnum"));
                }
                validateOnWayBill(intExtend, loanBillIds, intBillNos, datasource);
            }
        }
    }

    /**
     * 存在在途数据校验
     */
    protected void validateOnWayBill(ExtendedDataEntity intExtend, List<Object> loanBillIds, List<String> intBillNos, String datasource) {
        String entityName = intExtend.getDataEntity().getDynamicObjectType().getName();
        // These statuses count as not being processed for this bill's own entity type. The filter
        // below keeps only bills whose status falls outside the list, meaning bills still in
        // progress.
        List<String> notInProcessStatus = BillStatusHelper.getCustomSceneStatusList("notInProcess", entityName); // 非处理态
        QFilter qfilter = new QFilter("billstatus", "not in", notInProcessStatus);
        qfilter.and(new QFilter("entry.loanbillid", "in", loanBillIds));

        // Only batches of the same business type conflict: "preint" when the subclass reports
        // pre-accrual, otherwise "loan".
        String bizType = isPreInt() ? "preint" : "loan";
        qfilter.and(new QFilter("biztype", "=", bizType)); // 同类型业务类型才校验
        // An unsaved bill has no primary key, so only a saved bill needs to exclude itself;
        // without this, saving a bill again would report it as its own conflict.
        if (EmptyUtil.isNoEmpty(intExtend.getDataEntity().getPkValue())) {
            qfilter.and(new QFilter("id", "!=", intExtend.getDataEntity().getPkValue())); // 排除自己
        }

        DynamicObjectCollection batchEntryBills = QueryServiceHelper.query("cfm_intbill_batch_pre",
                "entry.id,entry.loanbillid", qfilter.toArray());
        Set<Long> illegalBillIds = new HashSet<>();
        // Rows are filtered again so that only loan bill ids belonging to this batch are reported.
        // The set collapses a loan that several other batches share into one entry.
        batchEntryBills.stream()
                .filter(v -> loanBillIds.contains(v.get("entry.loanbillid")))
                .forEach(v -> illegalBillIds.add(v.getLong("entry.loanbillid")));
        if (!EmptyUtil.isEmpty(illegalBillIds)) {
            // The tip shows loan bill numbers, not ids, joined with commas.
            DynamicObjectCollection loanBills = LoanBillRepository.queryLoanBillByIds(illegalBillIds, "billno");
            String billnos = loanBills.stream().map(d -> d.getString("billno")).collect(Collectors.joining(","));
            addErrorMessage(intExtend, getExistOnWayDataTip(billnos));
        }

        // Only loan-type batches also check standard interest bills; pre-accrual batches stop
        // after the batch check.
        if (!isPreInt()) {
            QFilter ingFilter = new QFilter("sourcebillid", "in", loanBillIds);
            // Interest bills whose numbers are already in this batch are excluded, so the batch's
            // own details are not counted as conflicts. An empty list adds no condition.
            if (intBillNos.size() > 0) {
                ingFilter.and("billno", "not in", intBillNos);
            }
            notInProcessStatus = BillStatusHelper.getCustomSceneStatusList("notInProcess", "cfm_interestbill"); // 非处理态--标准结息
            // A standard interest bill conflicts if its status is still in progress, or if its
            // confirm status is waiting for confirmation or registering, even when its bill status
            // is final.
            QFilter statusFilter = new QFilter("billstatus", "not in", notInProcessStatus).
                    or("confirmstatus", "in", Arrays.asList(ConfirmStatusEnum.WAITCONFIRM.getValue(),
                        ConfirmStatusEnum.REGISTRYING.getValue()));
            DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("cfm_interestbill",
                    "billno", new QFilter[]{ingFilter, statusFilter});
            if (submitInterestBills.size() >= 1) {
                // The message template comes from the resource chosen by the data source and
                // receives the comma-joined interest bill numbers.
                AbstractBizResource bizResource = new BizResourceFactory().getBizResource(datasource);
                List<String> batchBillnos = submitInterestBills.stream().map(o -> o.getString("billno"))
                        .collect(Collectors.toList());
                addErrorMessage(intExtend, String.format(bizResource.getIbSubmitOnlyoneValidator(), String.join(",", batchBillnos)));
            }
        }
    }

    /**
     * Fills the placeholder with the loan bill numbers that validateOnWayBill joins with commas.
     */
    public String getExistOnWayDataTip(String loanNum) {
        return ResManager.loadKDString("%s存在正在处理的批量预提操作，请先完成后再操作。", "AbstractBillBatchSaveValidator_0", "tmc-cfm-business", loanNum);
    }

    /**
     * True selects the "preint" business type and skips the standard interest bill check; false
     * selects "loan" and runs both checks.
     */
    public abstract boolean isPreInt();

}
