/*
 * Reports that the device stayed offline too long and must sync its time online, with a fixed
 * code.
 */
package com.privofen.ncg2;

class Ncg2DeviceTimeIsNotSyncedByOnline extends Ncg2Exception {
	private static final long serialVersionUID = 1L;

	public Ncg2DeviceTimeIsNotSyncedByOnline() {
		super("The device has been offline too long; the time must be synced online", -268435191);
	}
}
