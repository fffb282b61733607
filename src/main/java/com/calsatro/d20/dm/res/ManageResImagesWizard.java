/*
 * Wizard for reorganizing one category's images, starting on ReorganizeImageItemsPage. Committing
 * sends the entities last passed to inject to the RES service as the category's listing, then
 * signals a resource refresh.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.Collection;

public final class ManageResImagesWizard extends AbstractImagesWizard {
	private Collection<RESEntity> _entities;

	public ManageResImagesWizard(DM dm, String category) {
		super(dm, category);

		establishContent();
	}

	@Override
	protected WizardPage buildFirstPage() {
		return new ReorganizeImageItemsPage(this);
	}

	@Override
	protected String commitMsg() {
		return "Reorganizing images...";
	}

	void inject(Collection<RESEntity> entities) {
		_entities = entities;
	}

	@Override
	protected void commitWizard() throws UserVisibleException, UserCancelledException {
		// Any failure is shown in an error dialog instead of being thrown, so the commit continues
		// and the refresh below still runs.
		try {
			_dm.accessRES().updateListing(_category, _entities);
		} catch (Exception e) {
			D20LF.Dlg.showError(this, "An unexpected exception has occurred. Please contact Support.", e);
		}
		_dm.recognizeResourceRefresh();
	}

	@Override
	public String getTitle() {
		return "Manage " + ImageProvider.Categories.describe(_category) + " Images";
	}
}
