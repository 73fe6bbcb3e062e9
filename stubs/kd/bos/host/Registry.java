/*
 * Host platform stand-in: reads the module's registry file (host-registry.json on the class
 * path): per entity and operation key, the validators and operation services to run, the
 * operation's kind, or, for a conversion, the target entity; the field rules of conversions from
 * one entity to another; entities that share another entity's table; the micro-services per
 * app and service name.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Registry {

    private static final String FILE = "host-registry.json";

    private static final Registry INSTANCE = new Registry();

    private final JSONObject settings;

    private Registry() {
        try (InputStream in = Registry.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IllegalStateException(FILE + " is not on the class path");
            }
            int read;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            settings = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Registry get() {
        return INSTANCE;
    }

    /** The registration of an operation key on an entity, or an empty one. */
    public JSONObject operation(String entity, String operationKey) {
        JSONObject entities = settings.getJSONObject("operations");
        JSONObject operations = entities == null ? null : entities.getJSONObject(entity);
        JSONObject operation = operations == null ? null : operations.getJSONObject(operationKey);
        return operation == null ? new JSONObject() : operation;
    }

    public List<String> classes(JSONObject operation, String kind) {
        List<String> names = new ArrayList<>();
        JSONArray array = operation.getJSONArray(kind);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                names.add(array.getString(i));
            }
        }
        return names;
    }

    /** The class registered for a micro-service of an app, or null. */
    public String service(String app, String service) {
        JSONObject apps = settings.getJSONObject("services");
        JSONObject services = apps == null ? null : apps.getJSONObject(app);
        return services == null ? null : services.getString(service);
    }

    /** The field rules of a conversion from the source to the target entity, or empty ones. */
    public JSONObject conversion(String sourceEntity, String targetEntity) {
        JSONObject conversions = settings.getJSONObject("conversions");
        JSONObject rules = conversions == null ? null : conversions.getJSONObject(sourceEntity + ">" + targetEntity);
        return rules == null ? new JSONObject() : rules;
    }

    /**
     * The table an entity keeps its bills in: its own, or that of the entity whose table it
     * shares (a variant or selection form of it); bills are read as the entity asked for.
     */
    public String tableOf(String entity) {
        JSONObject tables = settings.getJSONObject("tables");
        String table = tables == null ? null : tables.getString(entity);
        return table == null ? entity : table;
    }
}
