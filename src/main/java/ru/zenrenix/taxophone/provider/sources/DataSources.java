/*
 * Mutable holder that groups four independently set values (a CrewInfo, CrewGroups, JsonRecord and
 * TimedRecord) so they can be passed around as one object. Each getter returns the reference last
 * given to the matching setter, without copying it.
 */
package ru.zenrenix.taxophone.provider.sources;

import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;

public class DataSources {
    private CrewInfo cacheSource;
    private CrewGroups dataSource;
    private JsonRecord networkSource;
    private TimedRecord addressSource;

    /**
     * Leaves all four fields null, so every getter returns null until its setter has been called.
     */
    public DataSources() {
    }

    public CrewInfo getCacheSource() {
        return cacheSource;
    }

    public void setCacheSource(CrewInfo cacheSource) {
        this.cacheSource = cacheSource;
    }

    public void setDataSource(CrewGroups dataSource) {
        this.dataSource = dataSource;
    }

    public void setNetworkSource(JsonRecord networkSource) {
        this.networkSource = networkSource;
    }

    public void setAddressSource(TimedRecord addressSource) {
        this.addressSource = addressSource;
    }

    public CrewGroups getDataSource() {
        return dataSource;
    }

    public JsonRecord getNetworkSource() {
        return networkSource;
    }

    public TimedRecord getAddressSource() {
        return addressSource;
    }
}
