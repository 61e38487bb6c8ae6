/*
 * Stand-in for UpdateCheckerResult of the UpdateChecker library (com.rampo.updatechecker), which is
 * not served: the callbacks an UpdateChecker reports its result to.
 */
package com.rampo.updatechecker;

public interface UpdateCheckerResult {

	void foundUpdateAndShowIt(String versionDownloadable);

	void foundUpdateAndDontShowIt(String versionDownloadable);

	void returnUpToDate(String versionDownloadable);

	void returnMultipleApksPublished();

	void returnNetworkError();

	void returnAppUnpublished();

	void returnStoreError();
}
