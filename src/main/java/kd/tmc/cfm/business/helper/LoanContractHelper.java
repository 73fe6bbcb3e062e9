/*
 * Loan contract helpers shared by the contract save service and the save and submit validators.
 * setCreditorInfo completes a contract's creditor fields from one another: the creditor id from
 * the creditor name, the name from the id's base data when the name is empty, and, for an
 * internal-unit creditor, the creditor org (the unit itself). getValidateLetterOfGuaMsg checks the
 * letter-of-guarantee rows (entry_letterofgua.letterofguarantee): a letter may appear on one row
 * only and may back no other contract of the same entity. It returns the messages of all failing
 * rows joined by line breaks, or an empty string when every row passes; rows without a letter are
 * skipped.
 */
package kd.tmc.cfm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 贷款合同公共方法
 */
public class LoanContractHelper {

    private static final String SYSTEM_TYPE = "tmc-cfm-business";

    /**
     * 校验保函信息：同一保函只能录入一行，且不能已被其它合同关联
     * @param dataEntity 合同
     * @return 提示信息，校验通过时为空字符串
     */
    public static String getValidateLetterOfGuaMsg(ExtendedDataEntity dataEntity) {
        DynamicObject contractBill = dataEntity.getDataEntity();
        DynamicObjectCollection letterOfGuaEntrys = contractBill.getDynamicObjectCollection("entry_letterofgua");
        List<String> msgs = new ArrayList<>(2);
        // 保函id -> 首次出现的行号（从1开始）
        Map<Long, Integer> letterRowMap = new HashMap<>(letterOfGuaEntrys.size());
        for (int i = 0; i < letterOfGuaEntrys.size(); i++) {
            DynamicObject letterOfGua = letterOfGuaEntrys.get(i).getDynamicObject("letterofguarantee");
            if (EmptyUtil.isEmpty(letterOfGua)) {
                continue;
            }
            Integer firstRow = letterRowMap.putIfAbsent(letterOfGua.getLong("id"), i + 1);
            if (firstRow != null) {
                msgs.add(ResManager.loadKDString("保函信息第%1$s行与第%2$s行的保函重复。", "LoanContractHelper_0",
                        SYSTEM_TYPE, i + 1, firstRow));
            }
        }
        if (letterRowMap.isEmpty()) {
            return String.join("\n", msgs);
        }
        // 其它合同的保函信息
        QFilter filter = new QFilter("entry_letterofgua.letterofguarantee", "in", letterRowMap.keySet())
                .and("id", "!=", contractBill.getLong("id"));
        DynamicObjectCollection otherContracts = QueryServiceHelper.query(contractBill.getDataEntityType().getName(),
                "billno, entry_letterofgua.letterofguarantee letterofguarantee", filter.toArray());
        Map<Long, String> usedLetterMap = new HashMap<>(otherContracts.size());
        for (DynamicObject otherContract : otherContracts) {
            usedLetterMap.putIfAbsent(otherContract.getLong("letterofguarantee"), otherContract.getString("billno"));
        }
        for (Map.Entry<Long, Integer> letterRow : letterRowMap.entrySet()) {
            String contractNo = usedLetterMap.get(letterRow.getKey());
            if (contractNo != null) {
                msgs.add(ResManager.loadKDString("保函信息第%1$s行的保函已被其它合同“%2$s”关联。", "LoanContractHelper_1",
                        SYSTEM_TYPE, letterRow.getValue(), contractNo));
            }
        }
        return String.join("\n", msgs);
    }

    /**
     * 设置债权人信息：按名称补债权人id、按id补债权人名称，内部单位债权人的债权组织为该单位
     * @param contractBill 合同
     */
    public static void setCreditorInfo(DynamicObject contractBill) {
        LoanBillHelper.setCreditorId(contractBill);
        String creditorType = contractBill.getString("creditortype");
        String formId = CreditorTypeEnum.getFormIdByValue(creditorType);
        long creditorId = contractBill.getLong("creditor");
        if (formId == null || creditorId == 0L) {
            return;
        }
        DynamicObject creditor = TmcDataServiceHelper.loadSingleFromCache(creditorId, formId);
        if (creditor == null) {
            return;
        }
        if (EmptyUtil.isEmpty(contractBill.getString("textcreditor"))) {
            contractBill.set("textcreditor", creditor.getString("name"));
        }
        if (CreditorTypeEnum.isInnerUnit(creditorType)) {
            contractBill.set("creditorg", creditor);
        }
    }
}
