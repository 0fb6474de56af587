package net.dornerex.veiled.client.hosting.admission;

import net.dornerex.veiled.client.hosting.HostAccessPage;

/** Drawer dedicated to pending private admissions. */
public final class PendingAdmissionsDrawer extends HostAccessPage {
	/**
	 * Shares the caller's access model, so decisions here match the main page.
	 */
	public PendingAdmissionsDrawer(HostAccessModel access) { super(access, true); }
}
