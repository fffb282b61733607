/*
 * Asks the user to pick the publisher company for the campaign from a combo box sorted by name,
 * ignoring case. OK stores the choice in the publisher model, disables both buttons while the
 * model saves, and then moves on to the product list. Cancel closes the window.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.card.OKCancelCard;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;

final class ChooseCompanyCard extends OKCancelCard
	{
	private final List<CompanyHandle> companies;
	private JComboBox companyCombo;

	ChooseCompanyCard(List<CompanyHandle> companies)
		{
		this.companies = companies;
		}
	
	@Override
	protected JComponent buildCenterContent()
		{
		// The companies are copied into a Vector and sorted, leaving the caller's list in its
		// original order.
		Vector sortedCompanies = new Vector<CompanyHandle>(companies);
		class CompComp implements Comparator<CompanyHandle>
			{
				public int compare(CompanyHandle a, CompanyHandle b)
					{
					return a.getName().compareToIgnoreCase(b.getName());
					}
			};
		Collections.sort(sortedCompanies, new CompComp());
		this.companyCombo = D20LF.Spcl.combo(sortedCompanies);
		JComponent content = LAF.Area.clear();
		content.add(LAF.Label.common("Please associate a Publisher with this Campaign:"), BorderLayout.NORTH);
		content.add(this.companyCombo, BorderLayout.SOUTH);
		return LAF.Area.Floating.both(content);
		}
	
	@Override
	protected void recognizeOK()
		{
		CompanyHandle selectedCompany = (CompanyHandle) this.companyCombo.getSelectedItem();
		final ProductPublisherWRP wrp = (ProductPublisherWRP)peekWRP();
		ProductPublisherModel model = wrp.peekModel();
		model.setCompany(selectedCompany);
		setEnabledOK(false);
		setEnabledCancel(false);
		// The product card is created without a connection, so it opens its own connection when it
		// synchronizes.
		wrp.saveModelAndProceed(new AllProductsCard());
		}

	@Override
	protected void recognizeCancel()
		{
		disposeWindow();
		}
	}
