/*
 * Checks each audited accrued-interest bill before an un-audit and records errors against that
 * bill instead of throwing, so one bill can collect several messages. Bills in any other status
 * pass without checks. A reversal bill, or a bill that already has correction bills, is rejected
 * and nothing else is checked for it. Otherwise every remaining check runs: the charge link,
 * whether it is the newest open accrual for its loan, the confirm status (skipped when
 * isAutoConfirm says so), and the voucher flag for its entity type. getSelector loads every field
 * these checks and isAutoConfirm read.
 */
package kd.tmc.cfm.business.validate.preinterestbill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.AutoConfirmParamEnum;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmSysParamHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PreInstBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list, so the base fields stay loaded alongside the ones read
        // below.
        List<String> sic = super.getSelector();
        sic.add("id");
        sic.add("loanbillno");
        sic.add("billstatus");
        sic.add("prestenddate");
        sic.add("chargeinstid");
        sic.add("operatetype");
        sic.add("datasource");
        sic.add("confirmstatus");
        sic.add("org");
        sic.add("creditorg");
        sic.add("loantype");
        sic.add("creditortype");
        sic.add("isifmvoucher");
        sic.add("isvoucher");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // One resource with an empty key is built once and used for the shared messages of every
        // bill in the batch.
        AbstractBizResource cfmBizResource = new BizResourceFactory().getBizResource("");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject preInstEntity = dataEntity.getDataEntity();
            String billstatus = preInstEntity.getString("billstatus");
            // Only AUDIT bills are validated; any other status adds no error.
            if (BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                // 反审核的预提利息，操作类型不能为冲销预提利息
                if (PreIntOperateTypeEnum.REVERSEINT.getValue().equals(preInstEntity.getString("operatetype"))) {
                    // The else-if chain ends here for reversal bills, so a reversal gets only this
                    // one message.
                    addErrorMessage(dataEntity, ResManager.loadKDString("冲销预提利息不允许反审核。", "PreInstBillUnAuditValidator_0", "tmc-cfm-business", new Object[0]));
                }
                //校验是否生成了补提预提利息或者冲销预提利息
                else if (LoanBillHelper.existCorrectBill(preInstEntity.getPkValue())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("存在补提预提利息或冲销预提利息，不允许反审核。", "PreInstBillUnAuditValidator_2", "tmc-cfm-business", new Object[0]));
                } else {
                    Long chargeInstId = preInstEntity.getLong("chargeinstid");
                    // A nonzero chargeinstid blocks the un-audit. Unlike the two checks above,
                    // this one does not stop the checks below, so a bill can get several messages.
                    if (chargeInstId.intValue() != 0)
                        addErrorMessage(dataEntity, cfmBizResource.getPbUnauditCheck());
                    //只有最后一条预提利息才能进行反审核操作
                    if (!BatchIntBillHelper.isDepostPreInt(preInstEntity.getDataEntityType().getName())) {
                        // For entity types that isDepostPreInt rejects, finds the open
                        // (NO_WRITEOFF) PREINT bills of the same loan, newest prestartdate first
                        // with createtime breaking ties. Only the first row may be un-audited.
                        // Example: open accruals A starting in January and B starting in February;
                        // un-auditing A fails because B comes first.
                        String loanbillno = preInstEntity.getString("loanbillno");
                        QFilter loanbillnoFilter = new QFilter("loanbillno", "=", loanbillno);
                        loanbillnoFilter.and(new QFilter("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue()));
                        loanbillnoFilter.and(new QFilter("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue()));
                        DynamicObjectCollection preInterestBills = QueryServiceHelper.query("cfm_preinterestbill", "id",
                                new QFilter[]{loanbillnoFilter}, "prestartdate  desc, createtime desc");
                        // An empty result adds no error. Ids are compared with equals on the
                        // loaded objects.
                        if (EmptyUtil.isNoEmpty(preInterestBills) && !preInterestBills.get(0).get("id").equals(preInstEntity.getPkValue())) {
                            addErrorMessage(dataEntity, cfmBizResource.getPbUnauditChecklast());
                        }
                    }

                    // 确认状态校验 非自动确认
                    if (!this.isAutoConfirm(preInstEntity) && !ConfirmStatusEnum.YETRETURN.getValue().equals(preInstEntity.getString("confirmstatus")) &&
                            !ConfirmStatusEnum.WAITCONFIRM.getValue().equals(preInstEntity.getString("confirmstatus"))) {
                        // Reached only when confirmation is not automatic and confirmstatus is
                        // neither WAITCONFIRM nor YETRETURN.
                        addErrorMessage(dataEntity, ResManager.loadKDString("确认状态为待确认或已退回才允许反审核。", "PreInstBillUnAuditValidator_01", "tmc-cfm-business", new Object[0]));
                    }

                    // Each entity name checks a different voucher flag: cfm_preinterestbill uses
                    // isifmvoucher and ifm_preinterestbill uses isvoucher. Any other entity skips
                    // the voucher check.
                    String name = preInstEntity.getDataEntityType().getName();
                    if ("cfm_preinterestbill".equals(name) && preInstEntity.getBoolean("isifmvoucher")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("贷款利息预提记账处理已生成凭证，不允许反审核。", "PreInstBillUnAuditValidator_02", "tmc-cfm-business", new Object[0]));
                    } else if ("ifm_preinterestbill".equals(name) && preInstEntity.getBoolean("isvoucher")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("银行应付利息预提记账处理已生成凭证，不允许反审核。", "PreInstBillUnAuditValidator_04", "tmc-cfm-business", new Object[0]));
                    }
                }

            }
        }
    }

    /**
     * 是否自动确认
     *
     * @param preInterestBill 预提利息单
     * @return 是否自动确认
     */
    private boolean isAutoConfirm(DynamicObject preInterestBill) {

        // Loan types other than entrust or linklend always count as auto-confirm, so their confirm
        // status is never checked.
        if (LoanTypeEnum.isEntrustLoan(preInterestBill.getString("loantype")) || LoanTypeEnum.isLinklend(preInterestBill.getString("loantype"))) {
            // 数据源
            String dataSource = preInterestBill.getString("datasource");
            String creditorType = preInterestBill.getString("creditortype");
            // 资金组织字段
            String orgFieldName = CfmBillCommonHelper.getFundOrgFieldName(dataSource, false, creditorType);
            // 实体名称
            String entityName = preInterestBill.getDataEntityType().getName();
            //资金组织
            DynamicObject org = preInterestBill.getDynamicObject(orgFieldName);
            // A bill with no fund org is treated as auto-confirm and passes the confirm-status
            // check.
            if (EmptyUtil.isEmpty(org)) {
                return true;
            }
            Set<String> autoOps = new HashSet<>(5);
            // The INVEST data source reads the combobox values of parameter cfm001; every other
            // source reads cim001.
            if (DataSourceEnum.INVEST.getValue().equals(dataSource)) {
                autoOps.addAll(CfmSysParamHelper.getParameterComboxs(org.getLong("id"), "cfm001"));
            } else {
                autoOps.addAll(CfmSysParamHelper.getParameterComboxs(org.getLong("id"), "cim001"));
            }
            // Returns true only for the two pre-interest entity types when the parameter includes
            // the PREINTEREST option. Every other case falls through to false, and the caller then
            // checks confirm status.
            if ((CfmEntityEnum.PREINTERESTBILL.getValue().equals(entityName) || CfmEntityEnum.CIM_PREINTERESTBILL.getValue().equals(entityName)) &&
                    autoOps.contains(AutoConfirmParamEnum.PREINTEREST.getValue())) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
}
