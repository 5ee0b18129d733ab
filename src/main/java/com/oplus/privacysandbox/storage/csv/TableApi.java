package com.oplus.privacysandbox.storage.csv;

import java.util.List;

import csv.EntityFilter;

/**
 * Update, query and delete operations on a table of entities of a given type.
 */
public interface TableApi {
    /**
     * Updates the entries matched by the filter with the new data.
     *
     * @param newData New data.
     */
    <T> void update(T newData, EntityFilter filter, Class<T> type);
    <T> List<T> query(EntityFilter entityFilter, Class<T> type);
    <T>void delete(EntityFilter entityFilter, Class<T> type);
}
