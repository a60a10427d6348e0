/*
 * A value of one time-series bucket, keyed by module, param, entity, category and time. Later
 * values for the same bucket are summed into it with a running count, so the mean is value /
 * count. Equality ignores the totals, so a hash set can find the instance that collects a bucket.
 */
package com.zoho.instrument;

import java.util.Objects;

/**
 * One time-series value: a module's param for an entity and category at a time. TSHandler adds
 * the values of one minute into one instance.
 */
public class ParamVO {
    private final String moduleName;
    private final String param;
    private final String entity;
    private final String category;
    private long time;
    private double value;
    /**
     * Starts at 1 because the constructor already carries one value.
     */
    private int count = 1;
    private int policy;
    private boolean addInServiceSummary;

    public ParamVO(String moduleName, String param, String entity, String category, long time, double value) {
        this.moduleName = moduleName;
        this.param = param;
        this.entity = entity;
        this.category = category;
        this.time = time;
        this.value = value;
    }

    /**
     * Adding 4 to an instance built with 2 leaves value 6 and count 2. The method is synchronized
     * so that adds from several threads are all counted.
     */
    public synchronized void addValue(double value) {
        this.value += value;
        count++;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getParam() {
        return param;
    }

    public String getEntity() {
        return entity;
    }

    public String getCategory() {
        return category;
    }

    public long getTime() {
        return time;
    }

    /**
     * time is part of equals and hashCode. Change it only on an instance that is not held in a
     * hash set or map, or lookups will miss it.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public synchronized double getValue() {
        return value;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized void setCount(int count) {
        this.count = count;
    }

    public int getPolicy() {
        return policy;
    }

    public void setPolicy(int policy) {
        this.policy = policy;
    }

    public boolean getAddInServiceSummary() {
        return addInServiceSummary;
    }

    public void setAddInServiceSummary(boolean addInServiceSummary) {
        this.addInServiceSummary = addInServiceSummary;
    }

    /**
     * The bucket: module name, param, entity, category and time. Value, count, policy and the
     * flag are left out.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParamVO)) {
            return false;
        }
        ParamVO other = (ParamVO) obj;
        // Objects.equals lets any of the four strings be null.
        return time == other.time && Objects.equals(moduleName, other.moduleName) && Objects.equals(param, other.param)
                && Objects.equals(entity, other.entity) && Objects.equals(category, other.category);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal buckets hash alike.
        return Objects.hash(moduleName, param, entity, category, time);
    }
}
