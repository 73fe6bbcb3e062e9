/*
 * Host platform stand-in: runs an operation on bills of an entity as the registry file says (see
 * kd.bos.host.Registry): load the bills (or take the given ones), prepare the plug-ins, refuse a
 * bill whose status does not fit the platform's own operation (statusRefusal), run the
 * validators (a bill with an error is dropped, its messages go into the result), then
 * beforeExecuteOperationTransaction, and in one transaction beginOperationTransaction, the host's
 * own effect for the operation's kind (a save stamps createtime/modifytime, an audit auditdate, and
 * a bill stored without a number gets one, as the platform does; a save numbers it before the
 * plug-ins run) and endOperationTransaction, then
 * afterExecuteOperationTransaction. An exception in the transaction undoes what it stored and
 * calls rollbackOperation. A conversion key pushes the bills to its target entity and runs the
 * target's save with the same variables. The operation key is put into the variables as
 * OPERATE_TYPE.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.result.ValidateResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.host.Botp;
import kd.bos.host.Registry;
import kd.bos.host.Store;

public class OperationServiceHelper {

    public static final String OPERATE_TYPE = "OPERATE_TYPE";

    public static OperationResult executeOperate(String operationKey, String entity, Object[] billsOrIds,
                                                 OperateOption option) {
        OperateOption variables = option == null ? OperateOption.create() : option.copy();
        variables.setVariableValue(OPERATE_TYPE, operationKey);
        JSONObject operation = Registry.get().operation(entity, operationKey);
        List<DynamicObject> bills = bills(entity, billsOrIds);
        String target = operation.getString("target");
        if (target != null) {
            return convert(entity, bills, target, option);
        }
        OperationResult result = new OperationResult();
        result.setSponsor(String.valueOf(RequestContext.get().getCurrUserId()));
        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : Registry.get().classes(operation, "validators")) {
            AbstractValidator validator = create(name);
            validator.initialize(entity, operationKey, variables);
            validators.add(validator);
        }
        List<AbstractOperationServicePlugIn> services = new ArrayList<>();
        for (String name : Registry.get().classes(operation, "services")) {
            AbstractOperationServicePlugIn service = create(name);
            service.initialize(entity, operationKey, variables, result);
            services.add(service);
        }
        List<String> fieldKeys = new ArrayList<>();
        validators.forEach(v -> v.onPreparePropertys(fieldKeys));
        services.forEach(s -> s.onPreparePropertys(fieldKeys));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        ValidateResult refused = new ValidateResult();
        for (DynamicObject bill : bills) {
            String refusal = statusRefusal(operationKey, bill);
            if (refusal == null) {
                valid.add(new ExtendedDataEntity(bill));
            } else {
                refused.getAllErrorInfo().add(new OperateErrorInfo(refusal, ErrorLevel.Error, bill.getPkValue()));
            }
        }
        result.getValidateResult().addValidateError(refused);
        for (AbstractValidator validator : validators) {
            if (valid.isEmpty()) {
                break;
            }
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            try {
                validator.validate();
            } catch (RuntimeException e) {
                return failed(result, e);
            }
            valid.removeIf(validator::hasError);
            result.getValidateResult().addValidateError(validator.getValidateResult());
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] dataEntities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        int mark = Store.get().mark();
        try {
            numberSaved(operation, operationKey, dataEntities);
            services.forEach(s -> s.beforeExecuteOperationTransaction(valid));
            services.forEach(s -> s.beginOperationTransaction(dataEntities));
            effect(operation.getString("kind") != null ? operation.getString("kind") : operationKey, entity, dataEntities);
            services.forEach(s -> s.endOperationTransaction(dataEntities));
        } catch (RuntimeException e) {
            Store.get().rollback(mark);
            services.forEach(s -> s.rollbackOperation(dataEntities));
            return failed(result, e);
        }
        for (DynamicObject bill : dataEntities) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        services.forEach(s -> s.afterExecuteOperationTransaction(dataEntities));
        result.setSuccess(result.getValidateResult().getValidateErrors().stream()
                .flatMap(r -> r.getAllErrorInfo().stream()).noneMatch(i -> i.getLevel() != ErrorLevel.Warning));
        return result;
    }

    /** The platform's own operations: key, the status the bill needs, that status's name, the operation's name. */
    private static final String[][] STATUS_NEEDED = {{"submit", "A", "暂存", "提交"}, {"delete", "A", "暂存", "删除"},
            {"unsubmit", "B", "已提交", "撤销提交"}, {"audit", "B", "已提交", "审核"}, {"unaudit", "C", "已审核", "反审核"}};

    /** Why the platform refuses its own operation on the bill for its status (none is saved "A"), or null. */
    private static String statusRefusal(String operationKey, DynamicObject bill) {
        String status = bill.getString("billstatus");
        for (String[] needed : STATUS_NEEDED) {
            if (needed[0].equals(operationKey) && !needed[1].equals(status == null || status.isEmpty() ? "A" : status)) {
                return String.format("单据%s的状态不是%s，不能%s。", bill.getString("billno"), needed[2], needed[3]);
            }
        }
        return null;
    }

    private static OperationResult failed(OperationResult result, RuntimeException e) {
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        result.addErrorInfo(new OperateErrorInfo(message, ErrorLevel.Error, null));
        result.setMessage(message);
        result.setSuccess(false);
        return result;
    }

    /** The host's own part of an operation kind. */
    private static void effect(String kind, String entity, DynamicObject[] bills) {
        switch (kind) {
            case "save":
                for (DynamicObject bill : bills) {
                    if (bill.getString("billstatus") == null || bill.getString("billstatus").isEmpty()) {
                        bill.set("billstatus", "A");
                    }
                    if (bill.get("createtime") == null) {
                        bill.set("createtime", new Date());
                    }
                    bill.set("modifytime", new Date());
                }
                store(bills);
                break;
            case "submit":
                status(bills, "B");
                break;
            case "audit":
                for (DynamicObject bill : bills) {
                    bill.set("auditdate", new Date());
                }
                status(bills, "C");
                break;
            case "unsubmit":
            case "unaudit":
                status(bills, "A");
                break;
            case "delete":
            case "deleteinit":
                for (DynamicObject bill : bills) {
                    Store.get().delete(entity, bill.getPkValue());
                }
                break;
            default:
                break;
        }
    }

    private static void status(DynamicObject[] bills, String status) {
        for (DynamicObject bill : bills) {
            bill.set("billstatus", status);
        }
        store(bills);
    }

    /** A save numbers a bill without a number before the plug-ins run, as the platform does. */
    private static void numberSaved(JSONObject operation, String operationKey, DynamicObject[] bills) {
        if ("save".equals(operation.getString("kind") != null ? operation.getString("kind") : operationKey)) {
            for (DynamicObject bill : bills) {
                if (bill.getString("billno") == null || bill.getString("billno").isEmpty()) {
                    bill.set("billno", Store.get().nextNumber(bill.getDataEntityType().getName()));
                }
            }
        }
    }

    private static void store(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (bill.getString("billno") == null || bill.getString("billno").isEmpty()) {
                bill.set("billno", Store.get().nextNumber(bill.getDataEntityType().getName()));
            }
            Store.get().save(bill);
        }
    }

    private static OperationResult convert(String entity, List<DynamicObject> sources, String target, OperateOption option) {
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : sources) {
            targets.add(Botp.push(source, target));
        }
        return executeOperate("save", target, targets.toArray(), option);
    }

    private static List<DynamicObject> bills(String entity, Object[] billsOrIds) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object each : billsOrIds == null ? new Object[0] : billsOrIds) {
            if (each instanceof DynamicObject) {
                bills.add((DynamicObject) each);
            } else {
                DynamicObject bill = Store.get().load(entity, each);
                if (bill != null) {
                    bills.add(bill);
                }
            }
        }
        return bills;
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot create plug-in " + className, e);
        }
    }
}
