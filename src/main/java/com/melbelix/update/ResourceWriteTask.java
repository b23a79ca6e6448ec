package com.melbelix.update;

import com.alveza.util.StateHolder;

final class ResourceWriteTask extends StateHolder {

	public ResourceWriteTask(ResourceUpdater updater, int id, byte[] data) {
		this.owner2 = updater;
		this.priority = 0;
		this.resourceId = id;
		this.data = data;
	}

    /**
     * Write the resource through the updater.
     *
     * @return always false.
     */
    @Override
    public final boolean execute(final StateHolder owner) {
		owner2.cacheResource(resourceId, data);
		return false;
	}

	byte[]	data;

	/**
	 * The resource id to write.
	 */
	int					resourceId;

	final ResourceUpdater	owner2;

}
