/*
 * Applies a correction to existing pre-interest bills: each bill's unwritten-off balance is raised
 * (supplementary interest) or lowered (write-off) by an amount taken from the operation variables,
 * and a new audited, confirmed bill recording that amount is cloned from it. process reloads the
 * bills and dispatches on confirmtype to doSupInt or doWriteOff. Both paths hand their clones to
 * batchSave, which strips batch-bill links, saves the clones, links each one back to its original
 * and registers the new ids in the voucher whitelist for audit. The changed originals are
 * persisted only after batchSave has run.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 跟单更正
 */
public class PreInstBillCorrectService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // confirmtype chooses the correction path; param_preintbillids is a JSON object parsed
        // into a Map whose entries are looked up by each bill's primary key value to get its
        // amount.
        String confirmType = (String) this.getOperationVariable().get("confirmtype");
        String dataStr = (String) this.getOperationVariable().get("param_preintbillids");
        Map dataMap = EmptyUtil.isNoEmpty(dataStr) ? JSON.parseObject(dataStr, Map.class): null;
        // With no type or no amounts, the operation returns without changing or saving any bill.
        if(EmptyUtil.isEmpty(confirmType) || CollectionUtils.isEmpty(dataMap)){
            return;
        }
        // The bills are reloaded by primary key, so later changes and clones work on freshly
        // loaded entities; dataEntities must not be empty because its first element supplies the
        // entity type.
        Object[] ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataEntities[0].getDynamicObjectType().getName());
        dataEntities = TmcDataServiceHelper.load(ids, dataEntityType);
        // A confirm type that is neither supplementary nor write-off changes nothing, and the
        // reloaded bills are updated unchanged.
        if(PreIntOperateTypeEnum.isSupInt(confirmType)){
            this.doSupInt(dataEntities, dataMap);
        }else if(PreIntOperateTypeEnum.isWriteOffInt(confirmType)){
            this.doWriteOff(dataEntities, dataMap);
        }
        // Persists the new nowriteoffamt and writeoffstatus values of the originals after their
        // clones were saved.
        SaveServiceHelper.update(dataEntities);
    }

    /**
     * Raises each original's balance by its supplementary amount and clones a SUPINT record of it;
     * for example a balance of 100 with an amount of 30 becomes 130, and the clone carries
     * supintamt 30.
     */
    private void doSupInt(DynamicObject[] preIntBills, Map dataMap) {
        List<DynamicObject> newPreIntBills = new ArrayList<>(preIntBills.length);
        Date currentDate = DateUtils.getCurrentDate();
        for(DynamicObject preIntBill: preIntBills){
            // A bill absent from the map gets "0"; a value that is not a number makes the
            // BigDecimal constructor throw, which aborts the whole operation.
            String writeOffAmtStr = Optional.ofNullable(dataMap.get(preIntBill.getPkValue())).map(r -> String.valueOf(r)).orElse("0");
            BigDecimal supIntAmt = new BigDecimal(writeOffAmtStr);
            // Only an amount that EmptyUtil does not treat as empty changes the bill and produces
            // a clone.
            if(!EmptyUtil.isEmpty(supIntAmt)){
                //未核销额度
                BigDecimal noWriteOffAmt = preIntBill.getBigDecimal("nowriteoffamt");
                preIntBill.set("nowriteoffamt", noWriteOffAmt.add(supIntAmt));
                // The clone is taken after the balance update, so it carries the increased
                // nowriteoffamt.
                DynamicObject newPreInt = clonePreIntBill(preIntBill);
                newPreInt.set("supintamt", supIntAmt);
                newPreInt.set("operatetype", PreIntOperateTypeEnum.SUPINT.getValue());
                newPreInt.set("businessdate", currentDate);
                newPreInt.set("isvoucher", "0");
                newPreInt.set("isinit", "0");
                newPreIntBills.add(newPreInt);
            }
        }
        batchSave(newPreIntBills);
    }

    /**
     * Lowers each original's balance by its write-off amount and sets its status from what
     * remains: 100 minus 40 leaves 60 and PART_WRITEOFF, 100 minus 100 leaves 0 and WRITEOFF, and
     * 100 minus 120 leaves -20, which is also WRITEOFF because only a positive remainder counts as
     * partial.
     */
    private void doWriteOff(DynamicObject[] preIntBills, Map dataMap) {
        List<DynamicObject> newPreIntBills = new ArrayList<>(preIntBills.length);
        Date currentDate = DateUtils.getCurrentDate();
        for(DynamicObject preIntBill: preIntBills){
            String writeOffAmtStr = Optional.ofNullable(dataMap.get(preIntBill.getPkValue())).map(String::valueOf).orElse("0");
            BigDecimal writeOffAmt = new BigDecimal(writeOffAmtStr);
            if(!EmptyUtil.isEmpty(writeOffAmt)){
                //未核销额度
                BigDecimal noWriteOffAmt = preIntBill.getBigDecimal("nowriteoffamt");
                BigDecimal newNoWriteOffAmt = noWriteOffAmt.subtract(writeOffAmt);
                preIntBill.set("nowriteoffamt", newNoWriteOffAmt);
                String writeOffStatus = newNoWriteOffAmt.compareTo(BigDecimal.ZERO) > 0
                        ? WriteOffStatusEnum.PART_WRITEOFF.getValue() : WriteOffStatusEnum.WRITEOFF.getValue();
                preIntBill.set("writeoffstatus",writeOffStatus);

                // The clone copies the updated original, but clonePreIntBill then overrides its
                // writeoffstatus with WRITEOFF.
                DynamicObject newPreInt = clonePreIntBill(preIntBill);
                newPreInt.set("writeoffamt", writeOffAmt);
                newPreInt.set("operatetype", PreIntOperateTypeEnum.WRITEOFFINT.getValue());
                newPreInt.set("businessdate", currentDate);
                newPreInt.set("isvoucher", "0");
                newPreInt.set("isinit", "0");
                newPreIntBills.add(newPreInt);
            }
        }
        batchSave(newPreIntBills);
    }

    /**
     * Copies the bill and resets it as a new record: audited, billno cleared, creation time and
     * creator set to now and the current user, written off and confirmed. Callers set isvoucher
     * again after this returns.
     */
    private DynamicObject clonePreIntBill(DynamicObject preIntBill) {
        DynamicObject newPreInt = TmcDataServiceHelper.clone(preIntBill);
        newPreInt.set("billstatus", BillStatusEnum.AUDIT.getValue());
        newPreInt.set("billno", null);
        newPreInt.set("createtime", new Date());
        newPreInt.set("creator", RequestContext.get().getCurrUserId());
        newPreInt.set("writeoffstatus", WriteOffStatusEnum.WRITEOFF.getValue());
        newPreInt.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
        // batchSave reads this field as the source id when it links the clone back to its
        // original.
        newPreInt.set("writeoffpreintbillid", preIntBill.getPkValue());
        newPreInt.set("isvoucher", Boolean.FALSE);
        return newPreInt;
    }

    /**
     * 生成单据
     * @param newPreIntBills 需要生成的单据
     */
    private void batchSave(List<DynamicObject> newPreIntBills){
        // With no clones, nothing is saved, linked or whitelisted.
        if(EmptyUtil.isEmpty(newPreIntBills)){
            return;
        }
        //移除批次利息付息单关联信息
        this.removeBatchRelation(newPreIntBills);
        String entityName = newPreIntBills.get(0).getDynamicObjectType().getName();
        // The steps that follow read each clone's id as the link target, so they depend on the
        // clones having ids once this save returns.
        TmcOperateServiceHelper.execOperate("save", entityName, newPreIntBills.toArray(new DynamicObject[]{}), OperateOption.create());
        // Each pair is (original bill id, new clone id) within the same entity, which is why the
        // same name is passed as both source and target below.
        List<Pair<Long, Long>> srcTarIds = newPreIntBills.stream()
                .map(v -> Pair.of(v.getLong("writeoffpreintbillid"), v.getLong("id")))
                .collect(Collectors.toList());
        //生成botp
        TmcBotpHelper.batchSaveRelation(entityName,entityName,srcTarIds);

        //凭证白名单处理
        Set<Long> billIds = srcTarIds.stream().map(o -> o.getRight()).collect(Collectors.toSet());
        // Maps each new bill id to its org id; if an id repeats, the later org wins.
        Map<Long, Long> billIdToSorgMap = newPreIntBills.stream()
                .filter(o ->  billIds.contains(o.getLong("id")))
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getDynamicObject("org").getLong("id"), (v1, v2) -> v2));

        // Registers the new ids for the audit operation in the voucher whitelist, each with its
        // org.
        VoucherHelper.voucherWhiteListOpe(entityName, "audit", new ArrayList<>(billIdToSorgMap.keySet()), billIdToSorgMap,true);
    }

    /**
     * 移除批次利息付息单关联信息
     * @param newPreIntBills
     */
    private void removeBatchRelation(List<DynamicObject> newPreIntBills){
        // Lineage rows whose source table id equals the main table of cfm_intbill_batch_pre are
        // removed in place from each clone's billhead_lk collection; all other rows stay.
        long batchBillTableId = EntityMetadataCache.loadMainTableDefine("cfm_intbill_batch_pre").getTableId();
        for(DynamicObject newPreIntBill: newPreIntBills){
            DynamicObjectCollection entry = newPreIntBill.getDynamicObjectCollection("billhead_lk");
            entry.removeIf(v -> v.getLong("billhead_lk_stableid") == batchBillTableId);
        }
    }
}
