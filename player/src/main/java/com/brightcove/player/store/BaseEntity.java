package com.brightcove.player.store;

import io.requery.PreInsert;
import io.requery.PreUpdate;
import io.requery.Superclass;

/**
 * Base class which saves and
 * gets the entity created time and entity updated time
 */
@Superclass
public abstract class BaseEntity {
    protected long createTime;
    protected long updateTime;

    @PreInsert
    public void onBeforeInsert() {
        this.createTime = System.currentTimeMillis();
    }

    @PreUpdate
    public void onBeforeUpdate() {
        this.updateTime = System.currentTimeMillis();
    }

    public long getModifiedTime() {
        // An update time of zero means the entity was never updated, so the creation time is
        // reported instead.
        return updateTime == 0 ? createTime : updateTime;
    }
}
