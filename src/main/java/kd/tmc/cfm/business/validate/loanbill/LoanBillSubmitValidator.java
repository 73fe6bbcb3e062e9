/*
 * Validates loan bills on submit by first running the save validation and then a chain of
 * submit-only checks. Each step returns only the bills that passed it, and the next step receives
 * that list. A bill rejected by one step is therefore skipped by all later steps and gets at most
 * one error from this chain. The order is: header checks (contract status, interest settled up
 * front, account banks), credit limit, pending rate adjustments, and finally the syndicated-loan
 * bank rows.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.RateAdjustBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * <p> 提交校验器
 * 1、校验合同未关闭
 * 2、校验实际结息额不能大于等于放款金额
 * 3、校验放款账户等信息不能为空
 * 4、校验授信额度及利率调整单
 * 5、联合贷校验各银行提款金额和
 *
 */
public class LoanBillSubmitValidator extends LoanBillSaveValidator {

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Bills that get errors from the save validation are not removed here; all of them still
        // enter validateBillHead.
        super.validate(dataEntitys);
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntitys);
        dataEntityList = validateCreditLimit(dataEntityList);
        dataEntityList = validateAuditDateLargeCreateTime(dataEntityList);
        dataEntityList = validatorBankCateEntry(dataEntityList);
    }

    /**
     * Returns the bills that passed the header checks. Each failure adds one error and skips the
     * rest of that bill's checks.
     */
    private List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanBillDO = dataEntity.getDataEntity();
            AbstractBizResource bizResource = getBizResource(loanBillDO);
            DynamicObject contractF7 = loanBillDO.getDynamicObject("loancontractbill");
            // A bill with no contract is accepted immediately, so the interest and account-bank
            // checks below never run for it.
            if (EmptyUtil.isEmpty(contractF7)) {
                dataEntityList.add(dataEntity);
                continue;
            } else if (LoanContractStatusEnum.isClosed(contractF7.getString("contractstatus"))) {
                addErrorMessage(dataEntity, bizResource.getLoanStatusNotClose());
                continue;
            }
            // This check applies only in the up-front-interest mode with a start rate set.
            // payedintamount must then be present and strictly below drawamount. For example, a
            // draw of 1000 with 1000 paid is rejected, and 999 paid passes.
            if(SettleIntModeEnum.isYkx(loanBillDO.getString("settleintmode")) && EmptyUtil.isNoEmpty(loanBillDO.getBigDecimal("startloanrate"))){
                BigDecimal payIntAmt = loanBillDO.getBigDecimal("payedintamount");
                if(EmptyUtil.isEmpty(payIntAmt)){
                    addErrorMessage(dataEntity, bizResource.checkYkxActIntAmt());
                    continue;
                }else if(payIntAmt.compareTo(loanBillDO.getBigDecimal("drawamount")) >= 0){
                    addErrorMessage(dataEntity, bizResource.checkYkxActIntAmtLessDrawAmt());
                    continue;
                }
            }
            // 非投资，付款开户银行不能为空
            String dataSource = loanBillDO.getString("datasource");
            // Invest-sourced bills need a loan type and a lender account bank. Every other source
            // needs a payment account bank instead.
            if(DataSourceEnum.isInvest(dataSource)){
                if(loanBillDO.getString("loantype").isEmpty()){
                    // 投资货款，货款分类不能为空
                    addErrorMessage(dataEntity, bizResource.getLoantypeNotNull());
                    continue;
                }

                DynamicObject loanerAcctBank = loanBillDO.getDynamicObject("loaneracctbank");
                if (EmptyUtil.isEmpty(loanerAcctBank)) {
                    addErrorMessage(dataEntity, bizResource.getLoanerAcctBankNotNull());
                    continue;
                }
            }else{
                DynamicObject accountBank = loanBillDO.getDynamicObject("accountbank");
                if (EmptyUtil.isEmpty(accountBank)) {
                    // The missing-bank message is chosen in order: bond loan type first, then the
                    // ifm data source, otherwise a generic message.
                    if(LoanTypeEnum.isBond(loanBillDO.getString("loantype"))){
                        addErrorMessage(dataEntity, bizResource.getBondAcctBankNotNull());
                    }else if(DataSourceEnum.isIfm(dataSource)){
                        addErrorMessage(dataEntity, bizResource.getLoanAcctBankNotNull());
                    }else{
                        addErrorMessage(dataEntity, bizResource.getAcctBankNotNull());
                    }
                    continue;
                }
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * Runs two passes. The first checks that the syndicate share amounts add up to the draw
     * amount. The second checks each bank row against the contract amount and the bank's
     * not-yet-drawn amount. Bills whose loantype is not SL pass straight through.
     */
    private List<ExtendedDataEntity> validatorBankCateEntry(List<ExtendedDataEntity> dataEntitys){
        if (EmptyUtil.isEmpty(dataEntitys)) {
            return dataEntitys;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        List<ExtendedDataEntity> dataEntities = new ArrayList<>(dataEntitys.size());
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            if(!BizTypeEnum.isSL(loanBill.getString("loantype"))){
                dataEntityList.add(dataEntity);
            }else{
                // 校验每笔贷款联合贷明细"分行合同小计"之和应该等于提款金额
                BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
                DynamicObjectCollection bankCateEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");
                // Null share amounts are skipped. For example, rows of 300, 700 and null sum to
                // 1000. compareTo ignores scale, so 1000.00 matches a draw of 1000.
                BigDecimal totalAmount = bankCateEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getBigDecimal("e_shareamount")))
                        .map(o -> o.getBigDecimal("e_shareamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if(drawAmount.compareTo(totalAmount) != 0){
                    String defaultStr = ResManager.loadKDString("提款金额", "LoanBillSubmitValidator_0", "tmc-cfm-business", new Object[0]);
                    // The error names the field by its metadata display name, and uses the
                    // localized "提款金额" text only when no display name exists.
                    LocaleString drawAmountLoacl = ((IDataEntityProperty) loanBill.getDataEntityType().getProperties().get("drawamount")).getDisplayName();
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillSubmitValidator_1.loadKDString(drawAmountLoacl != null ? drawAmountLoacl.getLocaleValue() : defaultStr));
                }else{
                    dataEntities.add(dataEntity);
                }
            }
        }
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntityList;
        }
        // Grouping is used only to collect the distinct contract ids, so the not-drawn amounts are
        // fetched in one call for all bills.
        Map<Long, List<ExtendedDataEntity>> loanBillGroupMap = dataEntities.stream().collect(
                Collectors.groupingBy(d -> d.getDataEntity().getLong("loancontractbill.id")));
        // The result maps each contract id to a map of bank id to that bank's not-yet-drawn
        // amount.
        Map<Long,Map<Long, BigDecimal>> contractDrawAmountMap = LoanBillHelper.getSlBankNotdrawamount(loanBillGroupMap.keySet());
        for (ExtendedDataEntity dataEntity: dataEntities) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            long contractId = loanBill.getLong("loancontractbill.id");
            Map<Long, BigDecimal> slBankNotdrawamountMap = contractDrawAmountMap.get(contractId);
            // When a contract has no per-bank data, the bill is accepted without any row checks.
            if (EmptyUtil.isEmpty(slBankNotdrawamountMap)) {
                dataEntityList.add(dataEntity);
                continue;
            }
            boolean isBreak = false;
            DynamicObjectCollection bankCateEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");
            // Rows are checked in order and the first failing row stops the loop. i + 1 reports
            // the row as a 1-based number.
            for (int i = 0; i < bankCateEntrys.size(); i++) {
                DynamicObject bankCateEntry = (DynamicObject) bankCateEntrys.get(i);
                BigDecimal shareAmount = bankCateEntry.getBigDecimal("e_shareamount");
                BigDecimal conAmount = bankCateEntry.getBigDecimal("e_contractamount");
                // A row's share may not exceed its contract amount, for example contract 500 with
                // share 600 fails. Rows with a null share skip this check.
                if(shareAmount != null && conAmount.compareTo(shareAmount) < 0){
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillSubmitValidator_2.loadKDString(i + 1));
                    isBreak = true;
                    break;
                }
                DynamicObject bank = bankCateEntry.getDynamicObject("e_bank");
                if(bank != null){
                    // A bank missing from the map counts as zero not drawn, so any positive share
                    // for it fails. For example, 500 not drawn against a share of 600 reports 500.
                    BigDecimal bankNotDrawAmount = slBankNotdrawamountMap.getOrDefault(bank.getLong("id"), BigDecimal.ZERO);
                    if(shareAmount != null && shareAmount.compareTo(bankNotDrawAmount) > 0){
                        DynamicObject currency = loanBill.getDynamicObject("currency");
                        // The reported amount is scaled to the currency's amount precision, or to
                        // 2 places when the bill has no currency.
                        int amtPrecision = currency != null ? currency.getInt("amtprecision") : 2;
                        addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillSubmitValidator_3.loadKDString(i + 1,bankNotDrawAmount.setScale(amtPrecision)));
                        isBreak = true;
                        break;
                    }
                }
            }
            if(!isBreak){
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    private List<ExtendedDataEntity> validateCreditLimit(List<ExtendedDataEntity> dataEntitys) {
        // Only the first bill is tested for bond type, and a bond result skips this check for the
        // whole list.
        if (EmptyUtil.isEmpty(dataEntitys) || LoanBillHelper.isBond(dataEntitys.get(0).getDataEntity())) {
            return dataEntitys;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBillDO = dataEntity.getDataEntity();
            DynamicObject productFactory = loanBillDO.getDynamicObject("productfactory");
            DynamicObject contractbill = loanBillDO.getDynamicObject("loancontractbill");
            //融资机构为金融机构时才需要校验授信
            boolean isCreditLimit = EmptyUtil.isEmpty(productFactory) || productFactory.getBoolean("iscreditlimit");
            // An error is raised only when a credit limit is required, the bill has a contract
            // without a credit limit, and the creditor type is bd_finorginfo. All other bills pass.
            if (isCreditLimit && EmptyUtil.isNoEmpty(contractbill) && EmptyUtil.isEmpty(contractbill.getDynamicObject("creditlimit")) &&
                    "bd_finorginfo".equals(loanBillDO.getString("creditortype"))) {
                addErrorMessage(dataEntity, getBizResource(loanBillDO).getLbSubmitCreditLimitNotNull());
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 校验放款单是否需先进行利率调整单处理，需处理时不能提交
     */
    private List<ExtendedDataEntity> validateAuditDateLargeCreateTime(List<ExtendedDataEntity> dataEntitys) {
        if (EmptyUtil.isEmpty(dataEntitys) || LoanBillHelper.isBond(dataEntitys.get(0).getDataEntity())) {
            return dataEntitys;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        List<DynamicObject> loanBills = dataEntitys.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The repository returns a flag per loan bill id, looked up in one call for the whole
        // list. true means a rate adjustment must be processed before the bill can be submitted.
        Map<Long, Boolean> map = RateAdjustBillRepository.getAuditDateLargeCreateTime(loanBills);
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBillDO = dataEntity.getDataEntity();
            if (map.get(loanBillDO.getLong("id"))) {
                addErrorMessage(dataEntity, getBizResource(loanBillDO).getLbSubmitHaveRateAdjustBill());
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

}
