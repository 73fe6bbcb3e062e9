/*
 * Test support: each test starts on an empty store with a request context, loads its bills from a
 * JSON data file (the runner's form) and runs operations the way the host runs them, through the
 * registry.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public abstract class BizTestSupport {

    /**
     * Inherited by every test subclass and run before each test. Clearing the store and setting a
     * fresh context with user id 1 keeps one test's bills out of the next.
     */
    @BeforeEach
    void emptyStore() {
        Store.get().clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        RequestContext.set(context);
    }

    /** Loads src/test/resources/data/NAME.json, or the project's data/NAME.json, into the store. */
    protected static void load(String name) {
        try {
            URL resource = BizTestSupport.class.getResource("/data/" + name + ".json");
            // The classpath copy wins. Otherwise data/NAME.json is resolved against the working
            // directory, and if neither exists readAllBytes throws an IOException, rethrown as
            // IllegalStateException.
            byte[] bytes = Files.readAllBytes(resource != null ? Paths.get(resource.toURI()) : Paths.get("data", name + ".json"));
            // OrderedField keeps the JSON's field order when it is parsed.
            Store.get().loadJson(JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an operation on stored bills with name=value variables. */
    protected static OperationResult run(String entity, String operation, long id, String... variables) {
        OperateOption option = OperateOption.create();
        for (String variable : variables) {
            // Splits at the first '=', so "a=b=c" sets a to "b=c". A variable without '=' makes
            // indexOf return -1 and substring throw.
            int equals = variable.indexOf('=');
            option.setVariableValue(variable.substring(0, equals), variable.substring(equals + 1));
        }
        return OperationServiceHelper.executeOperate(operation, entity, new Object[]{id}, option);
    }

    protected static DynamicObject bill(String entity, long id) {
        return Store.get().load(entity, id);
    }

    /** Changes a stored bill: field, value, field, value ... */
    protected static void change(String entity, long id, Object... fieldsAndValues) {
        // Arguments come in field-value pairs, and an odd count fails on the last index. Saving
        // afterwards makes later loads and operations see the change.
        DynamicObject bill = bill(entity, id);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            bill.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    protected static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "1.00" matches 1. A non-BigDecimal actual fails with
        // ClassCastException.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    protected static String day(Date date) {
        // A null date gives null, so a test can compare an unset date field directly.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    protected static Date date(String day) {
        return DateUtils.stringToDate(day, "yyyy-MM-dd");
    }

    protected static List<String> messages(OperationResult result) {
        // Collects the messages of all error and validation infos of the result, in the order they
        // are returned.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
