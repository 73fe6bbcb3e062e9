/*
 * Blocks a repayment bill when the surety deposit amounts it deducts would overdraw the deposit
 * bill's surplusamount. It does nothing for the save operation. First it adds up the deduction
 * amounts of the whole batch per deposit bill and queries submitted release bills once for all of
 * those deposit bills. Then, for each bill that uses surety repayment, it queries the other
 * submitted repayment bills and compares the three amounts added together with the deposit's
 * surplus, row by row.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款单关联保证金在途校验
 */
public class RepaymentBillSuretyOnWayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the surety-entry fields and the deposit bill's surplusamount to the parent's
        // selector list.
        List<String> sic = super.getSelector();
        sic.add("issuretyrepay");
        sic.add("entry_surety");
        sic.add(String.join(".", "entry_surety", "suretyrepayamt"));
        sic.add(String.join(".", "entry_surety", "suretybill"));
        sic.add(String.join(".", "entry_surety", "suretybill", "surplusamount"));

        sic.add("totalamt");
        sic.add("amount");
        sic.add("datasource");
        sic.add("loans");
        sic.add("id");
        sic.add("loancontractbill");
        sic.add(String.join(".", "suretybill", "surplusamount"));
        return sic;
    }

    public void validate(ExtendedDataEntity[] repayBills) throws KDBizException {

        // A save runs no check, so this validator only acts on other operations such as submit.
        if ("save".equals(this.getOperateKey())){
            return;
        }
        
        // 按保证金存入单汇总本批还款单的保证金还款金额，多行相加
        Map<Long, BigDecimal> suretyRepayAmtMap = Arrays.stream(repayBills)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(o -> o.getBoolean("issuretyrepay"))
                .map(o -> o.getDynamicObjectCollection("entry_surety"))
                .flatMap(Collection::stream)
                .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("suretybill")))
                .collect(Collectors.groupingBy(o -> o.getDynamicObject("suretybill").getLong("id"),
                        Collectors.reducing(BigDecimal.ZERO, o -> o.getBigDecimal("suretyrepayamt"), BigDecimal::add)));

        if (EmptyUtil.isNoEmpty(suretyRepayAmtMap)) {
            // 保证金释放单数据：{保证金存入单id：释放金额}
            Map<Long, BigDecimal> releaseAmtMap = new HashMap<>(16);
            // The ids of all deposit bills used anywhere in the batch; both queries below filter
            // on this whole set.
            Set<Long> suretyIdSet = suretyRepayAmtMap.keySet();

            //  查询保证金释放单，范围：已提交
            QFilter ingReleaseFilter = new QFilter("suretybill.id","in",suretyIdSet)
                    .and(new QFilter("billstatus","=",BillStatusEnum.SUBMIT.getValue()));
            // Only release bills in submitted status are counted as amounts already in flight
            // against a deposit.
            DynamicObjectCollection releaseBills = QueryServiceHelper.query("fbd_suretyreleasebill", "id,amount,suretybill.id", ingReleaseFilter.toArray());

            if (EmptyUtil.isNoEmpty(releaseBills)) {
                // 释放单中：每个保证金存入单的释放金额总和
                 releaseAmtMap = releaseBills.stream()
                        .collect(Collectors.groupingBy(o -> o.getLong("suretybill.id"),
                                Collectors.reducing(BigDecimal.ZERO, o -> o.getBigDecimal("amount"), BigDecimal::add)));
            }

            for (ExtendedDataEntity repayBillEnxtend : repayBills) {
                DynamicObject repayBill = repayBillEnxtend.getDataEntity();
                // Bills without surety repayment are not checked, even if they have surety rows.
                if (repayBill.getBoolean("issuretyrepay")) {
                    //  查询其他还款单，范围：已提交，条件：关联相同保证金存入单，开启保证金还款=true，非本单Id
                    QFilter ingRepayFilter = new QFilter("entry_surety.suretybill","in",suretyIdSet)
                            .and(new QFilter("billstatus","=",BillStatusEnum.SUBMIT.getValue()))
                            .and(new QFilter("issuretyrepay","=",true))
                            .and(new QFilter("id","!=",repayBill.getLong("id")));
                    DynamicObjectCollection ingRepayBills = QueryServiceHelper.query("cfm_repaymentbill", "id,entry_surety.suretybill,entry_surety.suretyrepayamt", ingRepayFilter.toArray());

                    // 初始化还款单中：每个保证金存入单的还款总和
                    Map<Long, BigDecimal> otherRepayAmtMap = new HashMap<>(16);
                    if (EmptyUtil.isNoEmpty(ingRepayBills)) {
                        // 其他还款单中：每个保证金存入单的还款总和
                        otherRepayAmtMap = ingRepayBills.stream()
                                .collect(Collectors.groupingBy(o -> o.getLong("entry_surety.suretybill"),
                                        Collectors.reducing(BigDecimal.ZERO, o -> o.getBigDecimal("entry_surety.suretyrepayamt"), BigDecimal::add)));
                    }

                    DynamicObjectCollection sureties = repayBill.getDynamicObjectCollection("entry_surety");
                    for (DynamicObject suretyEntry : sureties){
                        BigDecimal thisRowSuretyRepayAmt = suretyEntry.getBigDecimal("suretyrepayamt");
                        DynamicObject suretyBillF7 = suretyEntry.getDynamicObject("suretybill");
                        // Rows with no deposit bill or an empty deduction amount are skipped.
                        if (EmptyUtil.isEmpty(suretyBillF7) || EmptyUtil.isEmpty(thisRowSuretyRepayAmt)){continue;}

                        long suretyId = suretyBillF7.getLong("id");
                        // 保证金存入单剩余金额
                        BigDecimal surplusAmount = suretyBillF7.getBigDecimal("surplusamount");

                        // This is the batch-wide total for the deposit bill, not the amount of
                        // this row alone. A missing map entry counts as zero.
                        BigDecimal suretyRepayAmt = suretyRepayAmtMap.get(suretyId) == null ? BigDecimal.ZERO : suretyRepayAmtMap.get(suretyId) ;
                        BigDecimal releaseIngAmt = releaseAmtMap.get(suretyId) == null ? BigDecimal.ZERO : releaseAmtMap.get(suretyId) ;
                        BigDecimal otherRepayAmt = otherRepayAmtMap.get(suretyId) == null ? BigDecimal.ZERO : otherRepayAmtMap.get(suretyId) ;

                        //  保证金还款金额 + 释放单金额 + 其他还款单金额 与 保证金存入单【剩余金额】对比，若超过，则阻断
                       if (suretyRepayAmt.add(releaseIngAmt).add(otherRepayAmt).compareTo(surplusAmount) > 0){
                           String billno = suretyBillF7.getString("number");
                           this.addErrorMessage(repayBillEnxtend, ResManager.loadKDString("当开启保证金抵扣时，保证金存入单%s本次可抵扣金额不足，请检查。","RepaymentBillSuretyOnWayValidator_01", "tmc-cfm-business", new Object[]{billno}));
                       }
                    }
                }
            }
        }
    }
}
