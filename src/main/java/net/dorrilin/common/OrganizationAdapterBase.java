package net.dorrilin.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Shared pieces of the organization lists.
 */
public class OrganizationAdapterBase {

	/**
	 * The row shown instead of one status row per organization when every organization shares the
	 * same status; it is drawn with {@code Organization.getStatusText(status, statusDescription,
	 * statusStartTime, true)}.
	 */
	public static class AllStatusRow {
		public final String status;
		public final String statusDescription;
		public final String statusStartTime;

		public AllStatusRow(@NonNull String status, @Nullable String statusDescription, @Nullable String statusStartTime) {
			this.status = status;
			this.statusDescription = statusDescription;
			this.statusStartTime = statusStartTime;
		}
	}
}
