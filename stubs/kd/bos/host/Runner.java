/*
 * Host platform stand-in: the start. It does the host's part and no more: loads a JSON data file
 * into the store, then runs one of
 *   DATA.json ENTITY OPERATION ID[,ID...] [name=value ...]     an operation through the registry
 *   DATA.json task CLASS [name=value ...]                      a scheduled task with a parameter map
 *   DATA.json service APP SERVICE METHOD [ENTITY:ID[,ID...]]   a registered micro-service method
 * and prints the result (with its message) and every bill it stored or removed, as JSON. --out=FILE writes the whole
 * store back out in the data file's form, so that a next run goes on from it; --user=ID sets the
 * request context's user (1 by default).
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        List<String> words = new ArrayList<>();
        String out = null;
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        for (String arg : args) {
            if (arg.startsWith("--out=")) {
                out = arg.substring(6);
            } else if (arg.startsWith("--user=")) {
                context.setCurrUserId(Long.parseLong(arg.substring(7)));
            } else {
                words.add(arg);
            }
        }
        if (words.size() < 3) {
            System.err.println("usage: DATA.json ENTITY OPERATION ID[,ID] [name=value ...] | DATA.json task CLASS [name=value ...]"
                    + " | DATA.json service APP SERVICE METHOD [ENTITY:ID,...]  [--out=FILE] [--user=ID]");
            System.exit(2);
        }
        RequestContext.set(context);
        Store store = Store.get();
        store.loadJson(JSON.parseObject(new String(Files.readAllBytes(Paths.get(words.get(0))), StandardCharsets.UTF_8),
                Feature.OrderedField));
        JSONObject before = store.toJson();

        JSONObject output = new JSONObject(true);
        if ("task".equals(words.get(1))) {
            Map<String, Object> params = new LinkedHashMap<>(variables(words.subList(3, words.size())));
            AbstractTask task = (AbstractTask) Class.forName(words.get(2)).getDeclaredConstructor().newInstance();
            task.execute(context, params);
            output.put("task", words.get(2));
        } else if ("service".equals(words.get(1))) {
            List<Object> params = new ArrayList<>();
            for (String word : words.subList(5, words.size())) {
                params.add(bills(word));
            }
            Object returned = DispatchServiceHelper.invokeBizService("tmc", words.get(2), words.get(3), words.get(4),
                    params.toArray());
            output.put("returned", returned);
        } else {
            OperateOption option = OperateOption.create();
            variables(words.subList(4, words.size())).forEach(option::setVariableValue);
            Object[] ids = words.size() > 3 ? ids(words.get(3)) : new Object[0];
            output.put("result", result(OperationServiceHelper.executeOperate(words.get(2), words.get(1), ids, option)));
        }
        output.put("stored", changes(before, store.toJson()));
        System.out.println(JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
        if (out != null) {
            Files.write(Paths.get(out), JSON.toJSONString(store.toJson(), SerializerFeature.PrettyFormat)
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> variables(List<String> words) {
        Map<String, String> variables = new LinkedHashMap<>();
        for (String word : words) {
            int equals = word.indexOf('=');
            if (equals <= 0) {
                throw new IllegalArgumentException("not name=value: " + word);
            }
            variables.put(word.substring(0, equals), word.substring(equals + 1));
        }
        return variables;
    }

    private static Object[] ids(String text) {
        String[] parts = text.split(",");
        Object[] ids = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Long.parseLong(parts[i].trim());
        }
        return ids;
    }

    private static DynamicObject[] bills(String word) throws IOException {
        int colon = word.indexOf(':');
        String entity = word.substring(0, colon);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids(word.substring(colon + 1))) {
            DynamicObject bill = Store.get().load(entity, id);
            if (bill == null) {
                throw new IOException("no bill " + entity + " " + id);
            }
            bills.add(bill);
        }
        return bills.toArray(new DynamicObject[0]);
    }

    private static JSONObject result(OperationResult result) {
        JSONObject json = new JSONObject(true);
        json.put("success", result.isSuccess());
        json.put("successPkIds", result.getSuccessPkIds());
        json.put("message", result.getMessage());
        JSONArray messages = new JSONArray();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getLevel() + " " + (info.getPkValue() == null ? "" : info.getPkValue() + " ") + info.getMessage());
        }
        json.put("messages", messages);
        return json;
    }

    /** The bills, by entity, that differ between the two forms of the store; removed ones as ids. */
    private static JSONObject changes(JSONObject before, JSONObject after) {
        JSONObject changes = new JSONObject(true);
        for (String entity : after.keySet()) {
            Map<Object, Object> old = byId(before.getJSONArray(entity));
            JSONArray changed = new JSONArray();
            for (Object bill : after.getJSONArray(entity)) {
                Object id = ((JSONObject) bill).get("id");
                if (!JSON.toJSONString(bill).equals(JSON.toJSONString(old.remove(id)))) {
                    changed.add(bill);
                }
            }
            old.keySet().forEach(id -> changed.add(new JSONObject(true).fluentPut("id", id).fluentPut("removed", true)));
            if (!changed.isEmpty()) {
                changes.put(entity, changed);
            }
        }
        for (String entity : before.keySet()) {
            if (!after.containsKey(entity)) {
                JSONArray removed = new JSONArray();
                byId(before.getJSONArray(entity)).keySet()
                        .forEach(id -> removed.add(new JSONObject(true).fluentPut("id", id).fluentPut("removed", true)));
                changes.put(entity, removed);
            }
        }
        return changes;
    }

    private static Map<Object, Object> byId(JSONArray bills) {
        Map<Object, Object> byId = new LinkedHashMap<>();
        if (bills != null) {
            for (Object bill : bills) {
                byId.put(((JSONObject) bill).get("id"), bill);
            }
        }
        return byId;
    }
}
