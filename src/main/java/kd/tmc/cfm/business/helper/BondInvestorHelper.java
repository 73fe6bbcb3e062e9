/*
 * Keeps bond loan bills and their loan contracts in step with repayment bills that repay, redeem,
 * buy back or resell bonds. updateBondLoanBillInfo adds each repayment bill's amounts to the
 * header totals and investor entries of the initial bond bill on audit, and subtracts them
 * otherwise; a resale bill is first mapped to its initial bill. updateBondLoanBillOtherInfo then
 * takes each initial bill together with its audited resale bills and resets the draw type and the
 * last repayment date. writebackInitBondPlanBill adds up the bills' converted totals into their
 * loan contracts. Each public method loads, changes and saves its own records, so calls share no
 * state apart from the static logger.
 */
package kd.tmc.cfm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * All members are static, and a call keeps nothing between invocations.
 */
public class BondInvestorHelper {

	private static Log logger = LogFactory.getLog(BondInvestorHelper.class);

	/**
	 * 删除授信额度占用
	 * 
	 * @param billid
	 * @param investEntrys
	 * @param limitFied
	 */
	public static Set<Long> deleteCreditLimitUse(long billid, DynamicObjectCollection investEntrys, String limitFied) {
		// With an empty or absent entry collection the set stays empty, but the delete call below
		// still runs with it.
		Set<Long> investLimitIds = new HashSet<>();
		if (EmptyUtil.isNoEmpty(investEntrys)) {
			// Only entries whose limitFied reference is set are kept, and the set holds the entry
			// ids, not the credit limit ids.
			investLimitIds = investEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject(limitFied)))
					.map(o -> o.getLong("id")).collect(Collectors.toSet());
		}
		CreditLimitServiceHelper.deleteCreditLimitUse(billid, investLimitIds);
		return investLimitIds;
	}

	/**
	 * 更新债转贷款单保本还息相关信息
	 * 
	 * @param repayBill
	 * @param isAudit
	 */
	public static void updateBondLoanBillInfo(DynamicObject repayBill, boolean isAudit) {
		// 初始化债转贷款单可卖出金额MAP <债转贷款单ID,还款总金额>
		Map<Long, BigDecimal> intiBondRepayAmountMap = new HashMap<>();
		// 初始化债转贷款单投资分录MAP <债转贷款单ID+_+初始化债转贷款单投资分录ID,投资分录业务金额>
		Map<String, BigDecimal> repayinvestEntryBizAmountMap = new HashMap<>();

		DynamicObjectCollection loanEntrys = repayBill.getDynamicObjectCollection("loans");
		// Sums repayment per initial bond bill. For example, rows of 100 against bill A and 50
		// against resale bill B whose initbondnof7 is A give {A: 150}.
		for (DynamicObject loanEntry : loanEntrys) {
			DynamicObject loanbillF7 = loanEntry.getDynamicObject("e_loanbill");
			// e_loanbill可能为空
			if (loanbillF7 == null) {
				continue;
			}
			// 初始化债转贷款单可卖出金额处理
			long bondBillId = loanbillF7.getLong("id");
			boolean resellBond = loanbillF7.getBoolean("resellbond");
			if (resellBond) {
				bondBillId = loanbillF7.getLong("initbondnof7.id");
			}
			intiBondRepayAmountMap.put(bondBillId, intiBondRepayAmountMap.getOrDefault(bondBillId, BigDecimal.ZERO)
					.add(loanEntry.getBigDecimal("e_repayamount")));
		}

		DynamicObjectCollection repayInvestorEntrys = repayBill.getDynamicObjectCollection("buyback_entry");
		// The key pairs the bond bill id with the investor entry id, so it can be matched to the
		// loaded entries below.
		for (DynamicObject repayInvestorEntry : repayInvestorEntrys) {
			// 投资分录业务金额
			String key = repayInvestorEntry.getLong("e_bondbillno.id") + "_"
					+ repayInvestorEntry.getLong("e_investentryid");
			// A duplicate key keeps the last row's buyback amount instead of adding the two
			// together.
			repayinvestEntryBizAmountMap.put(key, repayInvestorEntry.getBigDecimal("e_buybackamt"));
		}

		// The loan bills as referenced are collected, then the initial bills they map to are
		// added, so a resale bill and its initial bill are both loaded.
		Set<Long> noInitloanids = loanEntrys.stream().filter(loanEntry -> loanEntry.getDynamicObject("e_loanbill") != null).map(loanEntry -> loanEntry.getDynamicObject("e_loanbill").getLong("id")).collect(Collectors.toSet());
		noInitloanids.addAll(intiBondRepayAmountMap.keySet());

		DynamicObject[] bondBills = TmcDataServiceHelper.load("cfm_loanbill_bond",
				"id,resellableamt,buybacktotalamt,reselltotalamt,canceltotalamt,redeemtotalamt,"
						// buybackedamt回购金额 canceltotalamt取消金额
						+ "investor_entry.e_yetrepayamt,investor_entry.e_yetredeemamt,investor_entry.e_buybackedamt,investor_entry.e_avalinvestamt,"
						// 投资金额
						+ "investor_entry.e_investamount",
				new QFilter("id", "in", noInitloanids).toArray());

		// 获得保本票据或者无本金需要反写的发行单字段
		List<String> initBondWriteBackProps = getInitBondWriteBackHeadProps(repayBill);
		// 获得保本票据或者无本金需要反写的投资字段
		String initBondWriteBackEntryProps = getInitBondWriteBackEntryProps(repayBill);

		for (DynamicObject bondBill : bondBills) {
			// 初始化债贷款单更新
			Long bondBillId = bondBill.getLong("id");
			// Only bills that are keys of the repayment map get header write-back. A resale bill
			// that is loaded only through its own id finds nothing here.
			BigDecimal repayAmount = intiBondRepayAmountMap.get(bondBillId); // 还款金额
			logger.info("发行单:" + bondBillId + " 还款金额:" + repayAmount);
			if (EmptyUtil.isNoEmpty(repayAmount)) {
				for (String initBondWriteBackProp : initBondWriteBackProps) {
					// 获得发行单反写字段的当前值
					BigDecimal writeBackAmount = bondBill.getBigDecimal(initBondWriteBackProp);
					logger.info("发行单:" + bondBillId + " 反写金额:" + initBondWriteBackProp + " " + writeBackAmount);
					// A missing or negative current value is treated as zero before the repayment
					// is applied.
					writeBackAmount = writeBackAmount == null || BigDecimal.ZERO.compareTo(writeBackAmount) > 0
							? BigDecimal.ZERO
							: writeBackAmount;
					// Audit adds the repayment; any other call reverses it. Example on reversal:
					// current 80 and repayment 150 give -70, which is stored as 0.
					if (isAudit) {
						bondBill.set(initBondWriteBackProp, writeBackAmount.add(repayAmount));
					} else {
						BigDecimal subtractAmt = writeBackAmount.subtract(repayAmount);
						bondBill.set(initBondWriteBackProp,
								subtractAmt.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : subtractAmt);
					}
				}
			}

			// 更新初始化债转贷款单投资分录
			DynamicObjectCollection bondInvestorEntrys = bondBill.getDynamicObjectCollection("investor_entry");

			for (DynamicObject bondInvestorEntry : bondInvestorEntrys) {
				// This matches a buyback row only when that row names this bill and this entry id,
				// in the same form as the key built earlier.
				String key = "" + bondBillId + "_" + bondInvestorEntry.getLong("id");
				BigDecimal repayinvestEntryBizAmount = repayinvestEntryBizAmountMap.get(key);
				logger.info("投资分录:" + key + " 业务金额:" + repayinvestEntryBizAmount);
				if (EmptyUtil.isNoEmpty(repayinvestEntryBizAmount)) {
					// 获得初始化债转贷款单反写字段值
					BigDecimal writeBackEntryAmount = bondInvestorEntry.getBigDecimal(initBondWriteBackEntryProps);
					logger.info("投资分录:" + key + " 反写金额:" + initBondWriteBackEntryProps + " " + writeBackEntryAmount);
					writeBackEntryAmount = writeBackEntryAmount == null
							|| BigDecimal.ZERO.compareTo(writeBackEntryAmount) > 0 ? BigDecimal.ZERO
									: writeBackEntryAmount;
					if (isAudit) {
						bondInvestorEntry.set(initBondWriteBackEntryProps,
								writeBackEntryAmount.add(repayinvestEntryBizAmount));
					} else {
						BigDecimal subtractAmt = writeBackEntryAmount.subtract(repayinvestEntryBizAmount);
						bondInvestorEntry.set(initBondWriteBackEntryProps,
								subtractAmt.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : subtractAmt);
					}

					// 可投金额 = 投资金额 - 已兑付 - 已赎回 - 已回购
					BigDecimal investAmount = nvl(bondInvestorEntry.getBigDecimal("e_investamount"));
					BigDecimal yetrepayAmt = nvl(bondInvestorEntry.getBigDecimal("e_yetrepayamt"));
					BigDecimal yetredeemAmt = nvl(bondInvestorEntry.getBigDecimal("e_yetredeemamt"));
					BigDecimal buybackedAmt = nvl(bondInvestorEntry.getBigDecimal("e_buybackedamt"));
					// Example: invested 1000, repaid 200, redeemed 100, bought back 300 gives 400
					// available; a negative result is stored as 0.
					BigDecimal avalinvestAmt = investAmount.subtract(yetrepayAmt).subtract(yetredeemAmt)
							.subtract(buybackedAmt);
					logger.info("投资分录:" + key + " investAmount=" + investAmount + ",yetrepayAmt=" + yetrepayAmt
							+ ",yetredeemAmt=" + yetredeemAmt + ",buybackedAmt=" + buybackedAmt + ",avalinvestAmt="
							+ avalinvestAmt);
					bondInvestorEntry.set("e_avalinvestamt",
							avalinvestAmt.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : avalinvestAmt);
				}
			}
		}
		// Every loaded bill is saved, including bills that did not change.
		SaveServiceHelper.save(bondBills);
	}

	/**
	 * 更新债转贷款单因为还款而更新的字段
	 * @param repayBill
	 */
	public static void updateBondLoanBillOtherInfo(DynamicObject repayBill) {
		// 还本单中初始化债转贷款单ID的集合
		DynamicObjectCollection loanEntrys = repayBill.getDynamicObjectCollection("loans");
		Set<Long> bondIds = new HashSet<>(loanEntrys.size());
		// Entries are mapped to initial bills in the same way as in updateBondLoanBillInfo, so
		// resale bills are reached through their initial bill.
		for (DynamicObject loanEntry : loanEntrys) {
			DynamicObject loanbillF7 = loanEntry.getDynamicObject("e_loanbill");
			// e_loanbill可能为空
			if (loanbillF7 == null) {
				continue;
			}
			// 债转贷款单ID的集合
			long bondBillId = loanbillF7.getLong("id");
			boolean resellBond = loanbillF7.getBoolean("resellbond");
			if (resellBond) {
				bondBillId = loanbillF7.getLong("initbondnof7.id");
			}
			bondIds.add(bondBillId);
		}

		// The filter loads audited initial bills together with the resale bills that point to
		// them, so each group below is complete.
		QFilter allbondFilter = new QFilter("id", "in", bondIds).or("initbondnof7", "in", bondIds)
				.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		DynamicObject[] allBondBills = TmcDataServiceHelper.load("cfm_loanbill_bond",
				"id,bizdate,resellableamt,lastpowerdate,endinstdate,lastrepaydate,"
						+ "resellbond,initbondnof7,drawtype,notrepayamount,repayamount",
				allbondFilter.toArray());
		//将查询出来的债券按初始化债转贷款单分组
		Collection<Set<DynamicObject>> groups = getGroupBondsIdMap(allBondBills);
		List<DynamicObject> needSaveBills = new ArrayList<>();
		for (Set<DynamicObject> groupBonds : groups) {
			// 查询出当前相同初始化债券单所对应债转贷款单所有的还款单
			Set<Long> allBondIds = groupBonds.stream().map(o->o.getLong("id")).collect(Collectors.toSet());
			QFilter repayQfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
					.and("loans.e_loanbill", "in", allBondIds);
			DynamicObjectCollection repayBills = QueryServiceHelper.query(CfmEntityEnum.REPAYMENTBILL.getValue(),
					"bizdate",repayQfilter.toArray());
			//查询还款单的最大日期
			Date lastMaxRepayDate = repayBills.stream().map(o -> o.getDate("bizdate")).max(Date::compareTo).orElse(null);
			// 需要判断回售时间跟还款单时间取最大值 lastpowerdate
			Date maxResllDate = groupBonds.stream().filter(o -> o.getBoolean("resellbond"))
					.map(o -> o.getDate("bizdate")).max(Date::compareTo).orElse(null);
			// The later of the latest resale date and the latest repayment date wins. A resale
			// date alone is used when there is no repayment date. When both are null,
			// lastpowerdate is set to null.
			if (EmptyUtil.isNoEmpty(maxResllDate) && EmptyUtil.isNoEmpty(lastMaxRepayDate)
					&& maxResllDate.compareTo(lastMaxRepayDate) > 0) {
				lastMaxRepayDate = maxResllDate;
			} else if (EmptyUtil.isEmpty(lastMaxRepayDate) && EmptyUtil.isNoEmpty(maxResllDate)) {
				lastMaxRepayDate = maxResllDate;
			}

			// Every bill in the group gets the same lastpowerdate, but only non-resale bills get a
			// new draw type.
			for (DynamicObject bill : groupBonds) {
				//判断非回售单
				if (!bill.getBoolean("resellbond")) {// 回售单不做指定处理
					// 可卖出金额为0且分组中未还款金额都为0,则表示全部还款|结清;其他则表示部分还款
					if (bill.getBigDecimal("resellableamt").compareTo(BigDecimal.ZERO) == 0
							&& groupBonds.stream().allMatch(o -> o.getBigDecimal("notrepayamount").compareTo(BigDecimal.ZERO) == 0)) {
						// 已还最后一期则为结清,否则为全部还款
						bill.set("drawtype", LoanWriteBackHelper.isPayLastInst(bill) ? 
								DrawTypeEnum.CLOSEOUT.getValue() : DrawTypeEnum.ALLPAYMENT.getValue());
					} else {
						//设置一种默认放款状态值
						String drawType = DrawTypeEnum.PARTPAYMENT.getValue();
						//已还款金额为0，则设置为已提款
						BigDecimal repayAmount = bill.getBigDecimal("repayamount");
						// A bill not fully repaid is partly repaid, unless nothing has been repaid
						// yet; in that case it reverts to drawn.
						if(repayAmount.compareTo(BigDecimal.ZERO)==0){
							drawType = DrawTypeEnum.DRAWED.getValue();
						}
						bill.set("drawtype", drawType);
					}
				}
				bill.set("lastpowerdate", lastMaxRepayDate);
				needSaveBills.add(bill);
			}
		}
		// Skips the save call when no group was loaded.
		if(EmptyUtil.isNoEmpty(needSaveBills)) {
			SaveServiceHelper.save(needSaveBills.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 按初始化债转贷款单分组：回售单取initbondnof7.id，否则取自身ID
	 * @param allBondBills
	 * @return
	 */
	public static Collection<Set<DynamicObject>> getGroupBondsIdMap(DynamicObject[] allBondBills){
		// Example: initial bill 7 and a resale bill with initbondnof7 7 share key 7 and form one
		// set. The map keys are dropped and only the sets are returned.
		return Arrays.stream(allBondBills)
			.collect(Collectors.groupingBy(bill -> (bill.getBoolean("resellbond")?bill.getLong("initbondnof7.id"):bill.getLong("id")), 
						Collectors.toSet()))
			.values();
	}

	/**
	 * 获得保本票据或者无本金需要反写的发行单字段
	 * 
	 * @param repayBill
	 * @return
	 */
	private static List<String> getInitBondWriteBackHeadProps(DynamicObject repayBill) {
		// Redeem takes priority over buyback. A bill with neither flag returns an empty list, so
		// the caller writes back no header fields.
		List<String> initBondWriteBackProps = new ArrayList<>(2);
		if (repayBill.getBoolean("isredeem")) {
			initBondWriteBackProps.add("redeemtotalamt");
		} else if (repayBill.getBoolean("isbuyback") && repayBill.getBoolean("isbuyandresell")) {
			initBondWriteBackProps.add("buybacktotalamt");
			initBondWriteBackProps.add("resellableamt");
		} else if (repayBill.getBoolean("isbuyback") && !repayBill.getBoolean("isbuyandresell")) {
			initBondWriteBackProps.add("buybacktotalamt");
			initBondWriteBackProps.add("canceltotalamt");
		}
		return initBondWriteBackProps;
	}

	/**
	 * 获得保本票据或者无本金需要反写的投资分录字段
	 * 
	 * @param repayBill
	 * @return
	 */
	private static String getInitBondWriteBackEntryProps(DynamicObject repayBill) {
		// The repaid field is the default; redeem takes priority over buyback, and they choose the
		// redeemed and bought-back fields.
		String initBondWriteBackProps = "e_yetrepayamt";
		if (repayBill.getBoolean("isredeem")) {
			initBondWriteBackProps = "e_yetredeemamt";
		} else if (repayBill.getBoolean("isbuyback")) {
			initBondWriteBackProps = "e_buybackedamt";
		}
		return initBondWriteBackProps;
	}

	/**
	 * 反写初始化债转贷款计划单相关字段
	 * 
	 * @param loanContractBillIds
	 */
	public static void writebackInitBondPlanBill(List<Long> loanContractBillIds) {
		// Contract totals are rebuilt from all bond bills linked to each contract, not adjusted by
		// a difference, so calling this twice gives the same result.
		DynamicObject[] loanContractBills = TmcDataServiceHelper.load("cfm_loancontract_bo",
				"id,currency,resellableamt,buybacktotalamt,canceltotalamt,reselltotalamt,redeemtotalamt",
				new QFilter("id", "in", loanContractBillIds).toArray());

		DynamicObjectCollection bondBills = QueryServiceHelper.query("cfm_loanbill_bond",
				"id,loancontractbill,convertrate,resellableamt,buybacktotalamt,"
						+ "canceltotalamt,reselltotalamt,redeemtotalamt",
				new QFilter("loancontractbill", "in", loanContractBillIds).toArray());
		// For each contract, every total is summed after multiplying by the bill's convertrate.
		// Example: buyback 100 at rate 1 and 50 at rate 2 give 200.
		Map<Long, BigDecimal[]> amountMap = bondBills.stream()
				.collect(Collectors.groupingBy(o -> o.getLong("loancontractbill"), 
						Collectors.collectingAndThen(Collectors.toList(), list -> {
					BigDecimal buyback1 = BigDecimal.ZERO;
					BigDecimal reSell1 = BigDecimal.ZERO;
					BigDecimal redeem1 = BigDecimal.ZERO;
					BigDecimal cancel1 = BigDecimal.ZERO;
					BigDecimal resellable1 = BigDecimal.ZERO;
					for (DynamicObject bill : list) {
						BigDecimal convertRate = bill.getBigDecimal("convertrate");
						buyback1 = buyback1.add(bill.getBigDecimal("buybacktotalamt").multiply(convertRate));
						reSell1 = reSell1.add(bill.getBigDecimal("reselltotalamt").multiply(convertRate));
						redeem1 = redeem1.add(bill.getBigDecimal("redeemtotalamt").multiply(convertRate));
						cancel1 = cancel1.add(bill.getBigDecimal("canceltotalamt").multiply(convertRate));
						resellable1 = resellable1.add(bill.getBigDecimal("resellableamt").multiply(convertRate));
					}
					// The array order (buyback, resell, redeem, cancel, resellable) must match the
					// unpacking below.
					return new BigDecimal[] { buyback1, reSell1, redeem1, cancel1, resellable1 };
				})));
		for (DynamicObject contractBill : loanContractBills) {
			long contractBillId = contractBill.getLong("id");
			DynamicObject currencyDoF7 = contractBill.getDynamicObject("currency");
			// A contract with no linked bond bills gets all totals reset to zero.
			BigDecimal[] amounts = amountMap.getOrDefault(contractBillId, new BigDecimal[] { BigDecimal.ZERO,
					BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
			BigDecimal buyback = amounts[0], reSell = amounts[1], redeem = amounts[2], cancel = amounts[3],
					resellable = amounts[4];
			// Rounding happens only when the currency is set and has an amtprecision property;
			// otherwise the converted sums are stored unrounded. Example: 123.456 at precision 2
			// becomes 123.46 with HALF_UP.
			if (EmptyUtil.isNoEmpty(currencyDoF7) && currencyDoF7.getDynamicObjectType().getProperties().containsKey("amtprecision")) {
				int amtprecision = currencyDoF7.getInt("amtprecision");
				buyback = buyback.setScale(amtprecision, RoundingMode.HALF_UP);
				reSell = reSell.setScale(amtprecision, RoundingMode.HALF_UP);
				redeem = redeem.setScale(amtprecision, RoundingMode.HALF_UP);
				cancel = cancel.setScale(amtprecision, RoundingMode.HALF_UP);
				resellable = resellable.setScale(amtprecision, RoundingMode.HALF_UP);
			}
			contractBill.set("buybacktotalamt", buyback);
			contractBill.set("reselltotalamt", reSell);
			contractBill.set("redeemtotalamt", redeem);
			contractBill.set("canceltotalamt", cancel); // loanbill_bond.canceltotalamt
			contractBill.set("resellableamt", resellable); // loanbill_bond.resellableamt
		}
		// Saves all loaded contracts at once after every total is set.
		SaveServiceHelper.save(loanContractBills);
	}

	/**
	 * 去除null
	 * 
	 * @param value
	 * @return
	 */
	private static BigDecimal nvl(BigDecimal value) {
		// Lets missing entry amounts take part in the subtraction as zero instead of throwing.
		return value == null ? BigDecimal.ZERO : value;
	}

}
