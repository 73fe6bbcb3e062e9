/*
 * Tidies a loan bill's repayment plan on save. process sorts each bill's repay plan rows by
 * expected repayment date with a bubble sort, and sets a warning message whenever two neighbouring
 * rows are out of order. It then recomputes each row's unpaid amount as drawn minus repaid and
 * renumbers seq from 1 in date order. beforeCommit writes the bills' amounts back by id with
 * UPDATEAMOUNT, marked as coming from the schedule.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class LoanBillScheduleSaveService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(10);
        //未还款金额
        sic.add("enotrepayamount");
        sic.add("repayplan_entry");
        sic.add("repayplan_entry.exrepaymentdate");
        sic.add("repayplan_entry.seq");
        sic.add("repayplan_entry.e_underwriteamount");
        sic.add("repayplan_entry.e_underwriter");
        sic.add("repayplan_entry.exdrawamount");
        sic.add("repayplan_entry.erepayamount");
        sic.add("repayplan_entry.repaystate");
        return sic;
    }

    @Override
    public void process(DynamicObject[] loanbills) throws KDException {
        for (DynamicObject loanbill : loanbills) {
            DynamicObjectCollection repayplanEntryDC = loanbill.getDynamicObjectCollection("repayplan_entry");

            // The sort swaps entries of this array copy only; the collection keeps its order, and
            // the sorted order is recorded through seq below.
            DynamicObject[] repayPlans = repayplanEntryDC.toArray(new DynamicObject[0]);
            for(int i = 0; i < repayPlans.length - 1; i++)
            {
                //每次循环两两相邻的值比较，每次进行比较次数都会减一
                for(int j = 0; j < repayPlans.length - i - 1; j++)
                {
                    // Rows with equal dates are never swapped, so they keep their relative order.
                    Date date = repayPlans[j].getDate("exrepaymentdate");
                    Date nextdate = repayPlans[j+1].getDate("exrepaymentdate");
                    //比较相邻两个数，符合条件交换位置
                    if(date.after(nextdate))
                    {
                        //还款日期顺序不正确，给出提示并按日期排序
                        this.operationResult.setMessage(new BizResourceFactory().getBizResource("").getLbSCheduleSaveCheck());
                        //定义中间变量temp用来保存array[j]的值
                        DynamicObject temp=repayPlans[j];
                        //使较小的值在前
                        repayPlans[j]=repayPlans[j+1];
                        //将较大的值放在后面，实现交换数据
                        repayPlans[j+1]=temp;
                    }

                }
            }

            // Example: a row with exdrawamount 100 and erepayamount 30 gets enotrepayamount 70,
            // and the earliest-dated row gets seq 1.
            for (int j = 0; j < repayPlans.length; j++) {
                BigDecimal notrepayamount = repayPlans[j].getBigDecimal("exdrawamount").subtract(repayPlans[j].getBigDecimal("erepayamount"));
                repayPlans[j].set("enotrepayamount", notrepayamount);
                repayPlans[j].set("seq", j + 1);
            }

        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        List<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toList());
        // setFromSch(true) marks this amount write-back as started from the repayment schedule
        // save.
        LoanWriteBackHelper.writeBack(LoanWriteParam.build(loanBillIds, LoanWBTypeEnum.UPDATEAMOUNT).setFromSch(true));
    }

}
