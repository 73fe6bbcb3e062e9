/*
 * Audits loan fee-share bills and turns each one into one bill per unlocked schedule row. Only
 * bills whose day is 0 are handled. For interest-type shares, the bill's irr is copied onto the
 * source loan bill. Each bill's unlocked rows are then split into bills, the new bills are linked
 * to their loan bill and saved, and they are added to the voucher white list. The loan bills are
 * saved last.
 */
package kd.tmc.cfm.business.opservice.feeshare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ShareTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class FeeShareAuditService extends AbstractTmcBizOppService {
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// Bills with a nonzero day drop out here, and if none are left the method returns before
		// loading or saving anything.
		dataEntities = Arrays.stream(dataEntities).filter(o -> o.getInt("day") == 0).toArray(DynamicObject[]::new);
		if (EmptyUtil.isEmpty(dataEntities)) {
			return;
		}
		//设置年化收益率
		Set<Object> sbillID = Arrays.stream(dataEntities).map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
		
		// Loads only id and irr of the source loan bills, keyed by primary key so each fee-share
		// bill can find its loan.
		DynamicObject[] loands = TmcDataServiceHelper.load("cfm_loanbill", "id,irr", new QFilter[] { new QFilter("id", "in", sbillID) });
		Map<Object, DynamicObject> bondMap = Arrays.stream(loands)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, DynamicObject -> DynamicObject));
		for (DynamicObject bill : dataEntities) {
			Object sourceBillId = bill.get("sourcebillid");
			DynamicObject loand = bondMap.get(sourceBillId);
			// Only interest-type shares change the loan's irr. The change reaches the database
			// only through the save after the split.
			if (ShareTypeEnum.isInterest(bill.getString("freesharetype"))) {
				loand.set("irr", bill.get("irr"));
			}
		}
		setEntryToBill(dataEntities);
		SaveServiceHelper.save(loands);
	}

	/**
	 * The first unlocked row is written onto the bill itself. Every further unlocked row gets a
	 * cloned bill with a fresh id. For example, 3 unlocked rows give the original bill plus 2
	 * clones, 2 link pairs and 2 white-list entries.
	 */
	private void setEntryToBill(DynamicObject[] datas) {
		// 每条数据单据体转换
		// 每条信息生成一张独立的单据
		List<DynamicObject> dataList = new ArrayList<>();
		List<Pair<Long, Long>> srcTarIds = new ArrayList<>(datas.length);
		for (DynamicObject data : datas) {
			DynamicObjectCollection entryColls = data.getDynamicObjectCollection("entryentity");
			// Locked rows never produce a bill.
			List<DynamicObject> entrys = entryColls.parallelStream().filter(o -> !o.getBoolean("e_islock")).collect(Collectors.toList());
			if (EmptyUtil.isNoEmpty(entrys)) {
				DynamicObject entry = entrys.get(0);
				dataList.add(createBillFromEntry(entry, data));
				// Removing the row already used leaves exactly as many rows as new ids are needed.
				entrys.remove(entry);
			}
			// With no rows left, a count of 0 is requested and the loop below does not run.
			long[] idsArr = DB.genLongIds(data.getDynamicObjectType().getAlias(), entrys.size());
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				DynamicObject newBill = TmcDataServiceHelper.clone(data);
				newBill.set("id", idsArr[i]);
				// The clone drops its copied rows and keeps only the header fields set from its
				// own row.
				newBill.getDynamicObjectCollection("entryentity").clear();
				dataList.add(createBillFromEntry(entry, newBill));
				// Only the clones are recorded as converted from the loan bill, so the original
				// bill gets no link pair.
				srcTarIds.add(Pair.of(data.getLong("sourcebillid"), newBill.getLong("id")));
			}
			entrys.clear();
		}
		
		// 保存单据转换关联
		if (srcTarIds.size() > 0) {
			TmcBotpHelper.batchSaveRelation("cfm_loanbill", "cfm_loanfeeshare", srcTarIds);
		}	
		
		SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
		Set<Long> billIds = srcTarIds.stream().map(o -> o.getRight()).collect(Collectors.toSet());
		// Maps each cloned bill id to its org id. If an id appears twice, the later value is kept.
		Map<Long, Long> billIdToSorgMap = dataList.stream()
				.filter(o -> billIds.contains(o.getLong("id")))
				.collect(Collectors.toMap(k -> k.getLong("id"), 
						v -> v.getDynamicObject("org").getLong("id"), (v1, v2) -> v2));
		VoucherHelper.voucherWhiteListOpe("cfm_loanfeeshare", "audit",  new ArrayList<>(billIdToSorgMap.keySet()), billIdToSorgMap, true);
	}

	/**
	 * Copies the row's period, interest and amount fields and its day onto the bill header, and
	 * returns the same object changed in place.
	 */
	private DynamicObject createBillFromEntry(DynamicObject entry, DynamicObject data) {
		data.set("periodstartdate", entry.getDate("e_startdate"));
		data.set("periodenddate", entry.getDate("e_enddate"));
		data.set("accrualinterest",entry.getBigDecimal("e_accrualinterest"));
		data.set("payinterest", entry.getBigDecimal("e_payinterest"));
		data.set("shareamount", entry.getBigDecimal("e_shareamount"));
		data.set("adjustmentamount", entry.getBigDecimal("e_adjustmentamount"));
		data.set("actualamount", entry.getBigDecimal("e_actualamount"));
		data.set("day", entry.getInt("e_day"));
		return data;
	}
}
