/*
 * Reverses the write-off of pre-accrued interest bills. process reloads the selected bills and
 * clones each one into a reversing bill of the same entity type. It then submits and audits those
 * clones, saves the updated originals, and writes back the last accrual date on their source
 * bills. Each original and its clone get the same batch id and red write-off status, and the
 * clone's writeoffpreintbillid points back to the original.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.constant.CfmBizConstant;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.IntBillWriteOffHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc 预提利息撤销核销业务服务类
 */
public class PreInterestBillRedWriteOffService extends AbstractTmcBizOppService{

    @Override
    public List<String> getSelector() {
        // Adds the three fields the write-off reads to the fields the operation loads.
        List<String> selectors = super.getSelector();
        selectors.add("writeoffpreintbillid");
        selectors.add("sourcebillid");
        selectors.add("nowriteoffamt");
        return selectors;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //源单id集合
        Set<Object> loanBillIds = new HashSet<>(0);

        //单据主键
        Object[] pks = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        // The first entity's type is used for the whole batch, so the array must not be empty and
        // all bills must share one entity type.
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(dataEntities[0].getDynamicObjectType().getName());
        DynamicObject[] preInts = TmcDataServiceHelper.load(pks, entityType);
        //需要生成的逆向预提单
        List<DynamicObject> redWriteOffPreInt = new ArrayList<>(dataEntities.length);

        //获取当前用户
        Long userId = RequestContext.get().getCurrUserId();

        //获取核销批次
        String batchNoParam = (String)getOperationVariable().get(CfmBizConstant.PARAM_REDWRITEOFFBATCH);
        // An absent or empty batch parameter gives batch id 0, and a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        long batchNoId = EmptyUtil.isEmpty(batchNoParam) ? 0 : Long.parseLong(batchNoParam);
        // Read once, so every reversing bill in the batch gets the same business date.
        Date currentDate = DateUtils.getCurrentDate();

        for (DynamicObject preInt : preInts) {
            //生成逆向预提单
            DynamicObject newPreInt = TmcDataServiceHelper.clone(preInt);
            // The clone is taken before the original is changed below, so it copies the original's
            // values; the link and bill number are blanked so they are not carried over.
            newPreInt.set("billhead_lk", null);
            newPreInt.set("billno", "");
            // The accrued amount is scaled by Constants._ONE rather than copied as is.
            newPreInt.set("actpreinstamt", Constants._ONE.multiply(preInt.getBigDecimal("actpreinstamt")));
            newPreInt.set("billstatus", BillStatusEnum.SAVE.getValue());
            newPreInt.set("writeoffpreintbillid", preInt.getPkValue());
            newPreInt.set("operatetype", PreIntOperateTypeEnum.REVERSEINT.getValue());
            // This must run before the original's nowriteoffamt is zeroed below; with 300
            // outstanding, the clone gets writeoffamt 300 and nowriteoffamt 0.
            newPreInt.set("writeoffamt",preInt.get("nowriteoffamt"));
            newPreInt.set("nowriteoffamt", BigDecimal.ZERO);
            newPreInt.set("createtime", new Date());
            newPreInt.set("creator", TmcDataServiceHelper.loadSingleFromCache(userId, "bos_user"));
            newPreInt.set("writeoffstatus", WriteOffStatusEnum.RED_WRITEOFF.getValue());
            newPreInt.set("batchnoid", batchNoId);

            // Voucher flags and eassrcid are reset so none of the original's voucher state carries
            // over, and isinit "0" marks the clone as not an opening bill.
            newPreInt.set("eassrcid", "");
            newPreInt.set("isvoucher", Boolean.FALSE);
            newPreInt.set("iscfmvoucher", Boolean.FALSE);
            newPreInt.set("businessdate", currentDate);
            newPreInt.set("isinit", "0");
            redWriteOffPreInt.add(newPreInt);

            //更新原预提利息单核销状态及本次未核销金额
            preInt.set("writeoffstatus", WriteOffStatusEnum.RED_WRITEOFF.getValue());
            preInt.set("writeoffamt", preInt.get("nowriteoffamt"));
            preInt.set("nowriteoffamt", BigDecimal.ZERO);
            preInt.set("modifier", userId);
            preInt.set("modifytime", new Date());
            preInt.set("batchnoid", batchNoId);

            // Ids go into a set, so several bills from one source bill cause a single write-back
            // for that source.
            loanBillIds.add(preInt.getLong("sourcebillid"));
        }

        OperateOption opOption = OperateOption.create();
        // Only the presence of this key matters; PreInterestBillSaveParam.isFromRedWriteOff tests
        // for it.
        opOption.setVariableValue("redwriteoffop", "redwriteoffop");
        //提交并审核逆向预提单
        OperationResult submitRes = TmcOperateServiceHelper.execOperate("submit"
                , dataEntities[0].getDataEntityType().getName(),
                redWriteOffPreInt.toArray(new DynamicObject[0]), opOption);
        // Only clones that submitted successfully are audited.
        List<Object> redWriteOffPreIntPkIds = submitRes.getSuccessPkIds();
        TmcOperateServiceHelper.execOperate("audit", dataEntities[0].getDataEntityType().getName(), redWriteOffPreIntPkIds.toArray(), opOption);
        // The originals are saved whatever the outcome of the submit and audit of their clones.
        SaveServiceHelper.save(preInts);

        //回写存款预提的上次计息日
        String entityTypeName = entityType.getName();
        if(BatchIntBillHelper.isDepostPreInt(entityTypeName)){
            IntBillWriteOffHelper.writeBackDepositLastPreIntDate(loanBillIds, entityTypeName);
        }else{
            //回写借款单的上次计息日
            IntBillWriteOffHelper.writeBackLastPreIntDate(loanBillIds);
        }

    }

}
