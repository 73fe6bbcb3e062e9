/*
 * One syndicated-loan (bank loan) share: the bank, its role and amount for a loan bill, and the
 * repayment or interest bill it is distributed on. The adjustment dialogs send a list of these as
 * the JSON operation variable "adjustbankloans" (property names are the JSON names); the static
 * helpers read that list and group it.
 */
package kd.tmc.cfm.common.bean;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银团借款信息
 */
public class BankLoansBean {

    /** 还款单id */
    private Long payId;
    /** 付息单id */
    private Long instId;
    /** 借款单id */
    private Long loanBillId;
    /** 银行id */
    private Long bankId;
    /** 银团角色 */
    private String bankRole;
    /** 金额 */
    private BigDecimal amount;

    public Long getPayId() {
        return payId;
    }

    /**
     * Each setter returns this, so transfer and groupByBank can build a bean in one chained
     * expression.
     */
    public BankLoansBean setPayId(Long payId) {
        this.payId = payId;
        return this;
    }

    public Long getInstId() {
        return instId;
    }

    public BankLoansBean setInstId(Long instId) {
        this.instId = instId;
        return this;
    }

    public Long getLoanBillId() {
        return loanBillId;
    }

    public BankLoansBean setLoanBillId(Long loanBillId) {
        this.loanBillId = loanBillId;
        return this;
    }

    public Long getBankId() {
        return bankId;
    }

    public BankLoansBean setBankId(Long bankId) {
        this.bankId = bankId;
        return this;
    }

    public String getBankRole() {
        return bankRole;
    }

    public BankLoansBean setBankRole(String bankRole) {
        this.bankRole = bankRole;
        return this;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BankLoansBean setAmount(BigDecimal amount) {
        this.amount = amount;
        return this;
    }

    /**
     * 银团分录行（bankroleentry：bankrole, bank, shareamount）转换为银团信息，无银行时银行id为空
     */
    public static BankLoansBean transfer(DynamicObject bankRoleRow) {
        // A row without a bank gives a bean whose bank id is null. The role and share amount are
        // still copied.
        DynamicObject bank = bankRoleRow.getDynamicObject("bank");
        return new BankLoansBean()
                .setBankId(bank == null ? null : bank.getLong("id"))
                .setBankRole(bankRoleRow.getString("bankrole"))
                .setAmount(bankRoleRow.getBigDecimal("shareamount"));
    }

    /**
     * 银团调整明细按付息单id分组
     */
    public static Map<Long, List<BankLoansBean>> getBankLoanMapByInstId(String bankLoanStr) {
        // Beans with a null instId are left out of the grouping.
        return groupBy(bankLoanStr, BankLoansBean::getInstId);
    }

    /**
     * 银团调整明细按还款单id分组
     */
    public static Map<Long, List<BankLoansBean>> getBankLoanMapByPayId(String bankLoanStr) {
        // Beans with a null payId are left out, as in getBankLoanMapByInstId.
        return groupBy(bankLoanStr, BankLoansBean::getPayId);
    }

    /**
     * 按 借款单id_银行id 汇总金额，同一借款单同一银行的多行合为一行
     */
    public static Map<String, BankLoansBean> groupByBank(List<BankLoansBean> bankLoans) {
        // The key joins the loan bill id and bank id as text, so null ids become "null" in the
        // key. For example, rows (loan 1, bank 5, 100), (1, 5, 50) and (1, 6, null) give "1_5"
        // with 150 and "1_6" with 0.
        Map<String, BankLoansBean> bankMap = new HashMap<>(bankLoans.size());
        for (BankLoansBean bankLoan : bankLoans) {
            String key = bankLoan.getLoanBillId() + "_" + bankLoan.getBankId();
            BankLoansBean sum = bankMap.get(key);
            if (sum == null) {
                // The first row of a key is copied into a new bean, so adding later rows never
                // changes the input beans. The payId, instId and role of that first row are kept.
                bankMap.put(key, new BankLoansBean().setPayId(bankLoan.getPayId()).setInstId(bankLoan.getInstId())
                        .setLoanBillId(bankLoan.getLoanBillId()).setBankId(bankLoan.getBankId())
                        .setBankRole(bankLoan.getBankRole()).setAmount(nvl(bankLoan.getAmount())));
            } else {
                // A null amount counts as zero, so a missing share never causes a
                // NullPointerException.
                sum.setAmount(sum.getAmount().add(nvl(bankLoan.getAmount())));
            }
        }
        return bankMap;
    }

    private static Map<Long, List<BankLoansBean>> groupBy(String bankLoanStr, Function<BankLoansBean, Long> key) {
        // Empty input returns the immutable empty map, so callers must not put into the result.
        if (EmptyUtil.isEmpty(bankLoanStr)) {
            return Collections.emptyMap();
        }
        // fastjson maps the JSON property names onto the bean's setters.
        List<BankLoansBean> bankLoans = JSON.parseArray(bankLoanStr, BankLoansBean.class);
        // Collectors.groupingBy throws on a null key, so beans without the chosen id are filtered
        // out first.
        return bankLoans.stream().filter(v -> Objects.nonNull(key.apply(v)))
                .collect(Collectors.groupingBy(key));
    }

    private static BigDecimal nvl(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
