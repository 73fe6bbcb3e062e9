/*
 * Validates the activate operation on loan contracts, recording an error for each failing contract
 * instead of stopping the batch. For each contract it first asks CfmContractBillHelper whether
 * contracts of its data source may be operated on from the current form. It then requires the
 * contract to be hand-ended. Only for the cfm_loancontract_bo form does it go on to compare each
 * guarantee limit held by downstream loan bills, as totalled per limit by getDownLoadBills,
 * against that limit's available amount. Message texts come from the data-source-specific resource
 * returned by BizResourceFactory.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.BooleanUtils;

/**
 * <p>描述： 贷款合同激活校验器</p>
 */
public class LoanContractBillActiveValidator extends AbstractTmcBizOppValidator {

    private static final String CHECK_BOND_AMOUNT_FLAG = "checkBondAmount";
    private static final String COMMA_CHAR = ",";

    /**
     * Adds the fields that validate reads, so they are loaded on the entities being validated.
     */
    @Override
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("billno");
        sl.add("contractstatus");
        sl.add("datasource");
        sl.add("ishandend");
        return sl;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject contractBill = dataEntity.getDataEntity();
            String cDataSource = contractBill.getString("datasource");

            BizResourceFactory factory = new BizResourceFactory();
            AbstractBizResource cBizResource = factory.getBizResource(cDataSource);

            // The form id can be supplied as the operation variable CONTRACTBILL_FORMID. When it
            // is absent or empty, the entity's own type name is used.
            String contractBillFormId = (String) getOption().getVariables().get("CONTRACTBILL_FORMID");
            if (EmptyUtil.isEmpty(contractBillFormId)) {
                contractBillFormId = contractBill.getDataEntityType().getName();
            }
            // 该来源的合同不允许在当前单据上操作时提示
            if (!CfmContractBillHelper.isCanOpContract(cDataSource, contractBillFormId)) {
                this.addErrorMessage(dataEntity, String.format(cBizResource.checkContractBillsOpSite(), DataSourceEnum.getName(cDataSource)));
                // A contract that may not be operated on here gets only this one message, because
                // continue skips the remaining checks for it.
                continue;
            }
            String billno = contractBill.getString("billno");
            // 贷款合同是否手工终结
            boolean isHandEnd = contractBill.getBoolean("ishandend");
            // 未手工终结的合同不允许进行激活操作
            if (!isHandEnd) {
                // There is no continue here, so a contract that is not hand-ended still goes
                // through the guarantee-limit check and can collect both messages.
                this.addErrorMessage(dataEntity, String.format(cBizResource.checkIsHandEndContract(), billno));
            }

            // 仅 cfm_loancontract_bo 单据需要进行担保额度的校验
            if (!"cfm_loancontract_bo".equals(dataEntity.getDataEntity().getDataEntityType().getName())) {
                continue;
            }
            // 获取该合同下的所有下游借款单按担保额度id分组后的金额
            DataSet bondBills = getDownLoadBills(dataEntity);
            // Each row is one guarantee limit with its summed draw amount. For example, bills
            // drawing 100 and 50 against limit 5 give one row of 150. If limit 5 is not unlimited
            // and its availamt is 120, then 120 < 150 and the error is raised.
            try {
                while (null != bondBills && bondBills.hasNext()) {
                    Row bondBill = bondBills.next();
                    DynamicObject limit = TmcDataServiceHelper.loadSingle(bondBill.getLong("occupybondlimit"), "bdim_bond_limit", "availamt,isnolimit");
                    // 担保额度非不限额且可用金额小于借款单的担保金额时
                    if (!limit.getBoolean("isnolimit") && limit.getBigDecimal("availamt").compareTo(bondBill.getBigDecimal("drawamount")) < 0) {
                        this.addErrorMessage(dataEntity, String.format(cBizResource.checkBondLimit(), DataSourceEnum.getName(cDataSource)));
                    }
                }
            } finally {
                if (null != bondBills) {
                    bondBills.close();
                }
            }
        }
    }

    /**
     * 分组查询指定合同的所有下游借款单的担保额度及金额
     *
     * @param contractBill 合同单
     * @return 下游借款单的担保额度及担保金额
     */
    private DataSet getDownLoadBills(ExtendedDataEntity contractBill) {
        //获取下游单据的担保额度信息
        return QueryServiceHelper.queryDataSet(CHECK_BOND_AMOUNT_FLAG,
                "cfm_loanbill_bond",
                String.join(COMMA_CHAR, "occupybondlimit", "drawamount"),
                new QFilter[]{
                        new QFilter("sourcebillid", "=", contractBill.getDataEntity().getPkValue())
                                .and("ishandend", "=", String.valueOf(BooleanUtils.toInteger(true)))
                                .and("occupybondlimit", ">", 0L)
                },
                "drawamount")
                .groupBy(new String[]{"occupybondlimit"})
                .sum("drawamount")
                .finish();
    }


}
