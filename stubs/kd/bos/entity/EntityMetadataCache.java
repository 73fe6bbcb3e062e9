/*
 * Host platform stand-in: entity types by name (schema-less, see DynamicObjectType) and their main
 * tables.
 */
package kd.bos.entity;

import kd.bos.host.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Store.get().type(entity);
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return new TableDefine(Store.get().tableId(entity));
    }

    /** The main table of an entity. */
    public static class TableDefine {
        private final long tableId;

        TableDefine(long tableId) {
            this.tableId = tableId;
        }

        public long getTableId() {
            return tableId;
        }
    }
}
